/*
 * Keeps a danger database that is downloaded as one binary file from a server, cached in
 * app-private storage and held in memory as a spatial tree for radius queries. load() decides the
 * source. If an update is due, it sends an HTTP HEAD request and then a GET for the file. If that
 * fails, it parses the cached file, and if that fails too it parses a bundled raw resource. Every
 * path that starts with load() or update() ends in sendLoadDidEndEvent, which clears the busy flag
 * set by checkAndUpdate and notifies the caller and then the delegate. The tree and databaseInfo
 * are replaced under the instance lock, and readers take a local copy of the tree reference.
 */
package com.draberel.antiradarbasemodule.logic.database;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;
import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.HttpExceptionLogger;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseParser;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseUpdates;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tree.DangersTree;
import com.draberel.antiradarbasemodule.logic.tree.SizedTree;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerBinaryDatabase implements DatabaseInterface, DatabaseUpdates {
    /**
     * Minimum gap between server checks, in seconds. It is multiplied by 1000L for millisecond
     * comparisons, so 300 gives 300000 ms, which is five minutes.
     */
    private static final int UPDATE_CHECK_INTERVAL = 300;

    /**
     * Set by checkAndUpdate and cleared only by sendLoadDidEndEvent, so it stays true while a
     * check-and-download chain is in flight.
     */
    private boolean busy;
    private Context context;
    private String fileIdentifier;
    private DatabaseInfo databaseInfo;
    private File databaseFile;
    /**
     * Set in askUpdates before the HEAD response arrives, so a failed or slow request still
     * throttles further checks for the full interval.
     */
    private Date lastUpdateCheck;
    private Date serverFileModificationDate;
    /**
     * Null means nothing is loaded. purgeBase nulls it before each parse, so queries made during a
     * reload see no data.
     */
    private SizedTree<Danger> tree;
    private DatabaseParser parser;
    private DangersDataSourceDelegate delegate;

    public ServerBinaryDatabase(Context context, String fileIdentifier, DatabaseParser parser) {
        this.context = context;
        this.fileIdentifier = fileIdentifier;
        this.parser = parser;
        
        // The file must be resolved before resetInfo, because the initial info date is the file's
        // modification time.
        this.databaseFile = createDatabaseFile();
        resetInfo();
    }

    /**
     * Проверяет, скачан ли файл базы
     */
    public boolean isDownloaded() {
        return databaseFile.exists();
    }

    /**
     * Проверяет, прочитана ли база в память устройства
     */
    @Override
    public boolean isLoaded() {
        return this.tree != null;
    }
    
    @Override
    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    @Override
    public List<Danger> getDangersNearCoordinate(Coord coordinate, double radius) {
        // Copies the field once so that a concurrent purgeBase cannot null it between the check
        // and the query; returns null rather than an empty list when nothing is loaded.
        SizedTree<Danger> tree = this.tree;
        if (tree == null) {
            return null;
        }
        return tree.itemsNearCoordinate(coordinate, radius);
    }

    @Override
    public void reloadBase(OnUpdateCompletion completion) {
        // Parses the cached file into memory. A missing file makes openFileInput throw, which is
        // reported as a parse error with result false. A parser that returns null installs an
        // empty tree and deletes the file, so the next call does not parse the same bytes again.
        String errorString = null;
        boolean result = false;

        try (FileInputStream fileInputStream = context.openFileInput(databaseFile.getName())) {
            BufferedInputStream bufferedStream = new BufferedInputStream(fileInputStream);
            
            purgeBase();
            SizedTree<Danger> tree = parser.treeFromStream(bufferedStream);
            
            synchronized (this) {
                if (tree != null) {
                    this.tree = tree;
                } else {
                    this.tree = new SizedTree<>();
                    databaseFile.delete();
                }
            }
            
            // Keeps the previous info date, which is the file time or the last download time, and
            // only refreshes the count.
            databaseInfo = new DatabaseInfo(getDatabaseInfo().getDate(), this.tree.getCount());
            // Tests the local parse result, not the field, so a null parse reports failure even
            // though an empty tree was installed.
            result = tree != null;
        } catch (Exception e) {
            errorString = "Parse base error";
            LogWriter.logException(e);
        }

        if (completion != null) {
            completion.onCompletion(result, errorString);
        }
    }

    @Override
    public void purgeBase() {
        synchronized (this) {
            tree = null;
        }
    }

    private File createDatabaseFile() {
        // The file is named after the identifier plus ".bin" in the app's private files directory;
        // for example, "base" maps to base.bin.
        String fileName = fileIdentifier + ".bin";
        return context.getFileStreamPath(fileName);
    }

    private void resetInfo() {
        databaseInfo = new DatabaseInfo(getLastUpdateDate(), 0);
    }

    /**
     * Returns false when auto-load is turned off in settings or when a check ran within the last
     * interval. Otherwise it returns true if no cached file exists or if the file was last
     * modified on a day other than today.
     */
    @Override
    public boolean isUpdateNeeded() {
        if (!AntiRadarSystem.getInstance().getSettings().isDangerBaseAutoLoadEnabled()) {
            return false;
        }

        // проверка не чаще раза в UPDATE_CHECK_INTERVAL секунд
        Date lastUpdateCheck = this.lastUpdateCheck;
        if (lastUpdateCheck != null && new Date().getTime() - lastUpdateCheck.getTime() < UPDATE_CHECK_INTERVAL * 1000L) {
            return false;
        }

        Date lastUpdateDate = getLastUpdateDate();
        if (lastUpdateDate == null) {
            return true;
        }

        return !DateUtils.isToday(lastUpdateDate.getTime());
    }

    @Override
    public boolean hasUpdates() {
        // Always answers yes, so checkAndUpdate downloads after every HEAD check that reaches its
        // callback.
        return true;
    }

    @Override
    public void update(OnUpdateCompletion completion) {
        // Wraps the caller's completion so that busy is cleared and the delegate is told, whatever
        // the outcome.
        checkAndUpdate(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean success, String error) {
                sendLoadDidEndEvent(success, error, completion);
            }
        });
    }

    @Override
    public void checkUpdates(DefaultCompletion completion) {
        Date lastUpdateCheck = this.lastUpdateCheck;
        // Inside the throttle window the completion runs at once with no request, and the caller
        // goes on to download anyway because hasUpdates is true.
        if (lastUpdateCheck != null && new Date().getTime() - lastUpdateCheck.getTime() < UPDATE_CHECK_INTERVAL * 1000L) {
            if (completion != null) {
                completion.onCompletion();
            }
        } else {
            askUpdates(completion);
        }
    }

    private void checkAndUpdate(OnUpdateCompletion completion) {
        // The order is: mark busy, then check (HEAD, possibly skipped), then download. The chain
        // must end in sendLoadDidEndEvent to reset busy.
        this.busy = true;

        checkUpdates(new DefaultCompletion() {
            @Override
            public void onCompletion() {
                if (hasUpdates()) {
                    loadFromServer(completion);
                } else {
                    if (completion != null) {
                        completion.onCompletion(true, "No updates");
                    }
                }
            }
        });
    }

    private void askUpdates(DefaultCompletion completion) {
        lastUpdateCheck = new Date();

        getHead(new OnUpdateCheckCompletion() {
            @Override
            public void onComplete(HttpResponse response) {
                // Reads Last-Modified in HTTP date format, for example "Tue, 03 Jun 2025 10:00:00
                // GMT", using Locale.US so that day and month names parse on any device locale. A
                // missing header or a parse failure is only logged, and the completion still runs.
                Map<String, List<String>> map = response.getHeaders();

                try {
                    List<String> list = map.get("Last-Modified");
                    String modifiedString = list.get(0);

                    Locale locale = Locale.US;
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", locale);
                    serverFileModificationDate = formatter.parse(modifiedString);

                } catch (Exception e) {
                    LogWriter.logException(e);
                }

                if (completion != null) {
                    completion.onCompletion();
                }
            }
        }); // getHead
    }

    private void getHead(final OnUpdateCheckCompletion completion) {
        String urlString = getFileUrl();

        HttpRequest httpRequest = new HttpRequest(urlString, new HttpExceptionLogger());
        httpRequest.setMethod("HEAD");

        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseHandler() {
            @Override
            public void onResponseDidReceive(HttpResponse response) {
                completion.onComplete(response);
            }
        });
    }

    private Date getLastUpdateDate() {
        // The file's modification time stands in for the last update date. Null means the file was
        // never downloaded or was deleted.
        if (!databaseFile.exists()) {
            return null;
        }

        long lastModify = databaseFile.lastModified();
        return new Date(lastModify);
    }

    private void loadFromServer(OnUpdateCompletion completion) {
        LogWriter.log("ServerBinaryDatabase: load dangers from server did start");

        String urlString = getFileUrl();

        try {
            HttpRequest httpRequest = new HttpRequest(urlString, new HttpExceptionLogger());

            httpRequest.sendAsynchronously(new HttpRequest.HttpResponseHandler() {
                @Override
                public void onResponseDidReceive(HttpResponse response) {
                    LogWriter.log("ServerBinaryDatabase: load dangers from server did end");

                    boolean successful = false;

                    // An empty or absent body counts as a failure without touching the current
                    // tree or the file.
                    if (response.getData() != null && response.getData().length != 0) {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(response.getData());
                        successful = updateDbFileFromStream(byteStream, true);
                    }

                    if (completion != null) {
                        completion.onCompletion(successful, successful ? null : "Failed to update from stream");
                    }
                }
            });
        } catch (NoClassDefFoundError | Exception e) {
            LogWriter.logException(e);

            if (completion != null) {
                completion.onCompletion(false, "Failed to update from server");
            }
        }
    }

    private String getFileUrl() {
        String url;
        // The host (scheme, name and port) comes from the manifest meta-data "danger_db_host".
        String host = Config.getInstance().getDangerDbHost();

        if (Config.getInstance().isDevelopMode()) {
            url = host + "/antiradar-dev-base/v%d/export.bin";
        } else {
            url = host + "/antiradar-base/v%d/export.bin";
        }

        // Fills the %d placeholder with 13, giving host + "/antiradar-base/v13/export.bin", or the
        // dev path when develop mode is on.
        return String.format(Locale.US, url, 13);
    }

    public DangersDataSourceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    private void sendLoadDidEndEvent(boolean success, String error, OnUpdateCompletion completion) {
        // Logs the count from databaseInfo, which reflects the last successful parse or download.
        LogWriter.log("ServerBinaryDatabase: load did end (count=" + getDatabaseInfo().getTotalCount() + ")");

        busy = false;

        // The caller is notified before the delegate. The delegate fires only on success.
        if (completion != null) {
            completion.onCompletion(success, error);
        }

        if (success && delegate != null) {
            delegate.onDangersLoaded();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void load(OnUpdateCompletion completion) {
        // The fallback chain is server, then cached file, then raw resource. A successful download
        // skips the local reads, and a failed one falls through to loadFromLocalFile.
        if (isUpdateNeeded()) {
            checkAndUpdate(new OnUpdateCompletion() {
                @Override
                public void onCompletion(boolean success, String error) {
                    if (!success) {
                        loadFromLocalFile(completion);
                    } else {
                        sendLoadDidEndEvent(true, error, completion);
                    }
                }
            });
        } else {
            loadFromLocalFile(completion);
        }
    }

    private void loadFromLocalFile(OnUpdateCompletion completion) {
        reloadBase(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean success, String error) {
                if (!success) {
                    loadFromRaw(completion);
                } else {
                    sendLoadDidEndEvent(true, error, completion);
                }
            }
        });
    }

    private void loadFromRaw(OnUpdateCompletion completion) {
        LogWriter.log("ServerBinaryDatabase: load dangers from raw did start");

        // The bundled export is parsed with toFile false, so no cache file is written from it. Any
        // existing cache file is still deleted once the stream yields dangers.
        InputStream stream = context.getResources().openRawResource(R.raw.export);
        boolean success = false;
        try (BufferedInputStream bufferedStream = new BufferedInputStream(stream)) {
            success = updateDbFileFromStream(bufferedStream, false);
        } catch (IOException e) {
            LogWriter.logException(e);
        }
        String errorString = null;

        if (!success) {
            errorString = "Failed to load from raw";
            LogWriter.logException( new Exception(errorString));
        }

        sendLoadDidEndEvent(success, errorString, completion);
    }

    /**
     * Returns false and leaves all state as it was when the parser yields null or an empty list.
     * On success it builds a fresh tree, deletes the old file, optionally writes the tree back
     * through the parser, then swaps in the tree and stamps databaseInfo with the current time and
     * list size.
     */
    private boolean updateDbFileFromStream(InputStream dataStream, boolean toFile) {
        DatabaseParser parser = this.parser;
        List<Danger> dangers = parser.dangersFromStream(dataStream);
        boolean success = false;

        if (dangers != null && dangers.size() > 0) {
            purgeBase();

            SizedTree<Danger> tree = DangersTree.dangerSizedTree();
            tree.rebuildTree(dangers);

            if (databaseFile.exists() && !databaseFile.delete()) {
                Log.d("ServerBinaryDatabase", "Failed to delete file");
            }

            if (toFile) {
                // A failed write leaves no file. The in-memory tree is still published and success
                // is returned.
                writeTreeToStream(tree);
            }

            synchronized (this) {
                this.tree = tree;
                databaseInfo = new DatabaseInfo(new Date(), dangers.size());
            }

            success = true;
        }

        return success;
    }

    private void writeTreeToStream(SizedTree<Danger> tree) {
        // Mode 0 is Context.MODE_PRIVATE, which overwrites the file. On any failure the partly
        // written file is deleted so that a later reloadBase does not parse truncated data.
        try (FileOutputStream stream = context.openFileOutput(databaseFile.getName(), 0)) {
            parser.writeTreeToStream(tree, stream);
        } catch (Exception e) {
            LogWriter.logException(e);
            databaseFile.delete();
        }
    }

    /**
     * Callback used to pass the HEAD response from getHead to askUpdates.
     */
    private interface OnUpdateCheckCompletion {
        void onComplete(HttpResponse response);
    }
}
