/*
 * Keeps an in-memory spatial tree of dangers for one region and fills it from the region's local
 * binary file, a gzip resource bundled with the app, or a gzip file downloaded from a per-region
 * URL. Loading tries the local file first and falls back to the bundled resource; an optional
 * server pass then downloads, parses into a fresh tree, swaps it into the cache and writes it back
 * to the region's file. The multi-region update runs the same chain in parallel, one chain per
 * region, but swaps the cached tree only for the region currently loaded. The tree field is
 * replaced under the instance lock, and readers copy it to a local before querying. The delegate
 * is notified after each load stage.
 */
package com.draberel.antiradar.logic.database;

import android.content.Context;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;
import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.common.HttpExceptionLogger;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradar.logic.database.interfaces.DatabaseParser;
import com.draberel.antiradar.logic.database.interfaces.DatabaseUpdates;
import com.draberel.antiradar.logic.database.tree.DangersTree;
import com.draberel.antiradar.logic.database.tree.SizedTree;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import de.perschon.resultflow.Result;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static de.perschon.resultflow.Result.failure;
import static de.perschon.resultflow.Result.success;

public class ServerBinaryDatabase implements DatabaseInterface, DatabaseUpdates {
    /**
     * Set to true for the duration of checkAndUpdate and cleared on both of its return paths;
     * isBusy exposes it.
     */
    private boolean busy;
    /**
     * Set by load after a successful local, bundled or server result, and compared by reference in
     * isRegionLoaded.
     */
    private Region currentRegion;

    public boolean isRegionLoaded(Region region) {
        // A reference comparison, so a different Region object that merely prints the same would
        // not match; false whenever no region has been loaded yet.
        return currentRegion != null && currentRegion == region;
    }

    private final Context context;
    private final DatabaseParser parser;
    private DangersDataSourceDelegate delegate;
    /**
     * Null means nothing is loaded: isLoaded returns false and lookups return null. It is replaced
     * wholesale, never edited in place.
     */
    private SizedTree<Danger> tree;
    /**
     * Stamped with the current time at the start of every HEAD check in getUpdateDate.
     */
    private Date lastUpdateCheck;
    private Date serverFileModificationDate;
    private static final int UPDATE_CHECK_INTERVAL = 300;

    public ServerBinaryDatabase(Context context, DatabaseParser parser, DangersDataSourceDelegate delegate) {
        this.context = context;
        this.parser = parser;
        this.delegate = delegate;
    }

    public boolean isDownloaded(Region region) {
        // Checks the app's private files directory, the same place openFileInput and
        // openFileOutput use for this name.
        return getDatabaseFile(region).exists();
    }

    @Override
    public boolean isLoaded() {
        return tree != null;
    }

    @Override
    public UpdateInfo getDatabaseInfo() {
        return UpdateInfo.empty();
    }

    @Override
    public List<Danger> getDangersNearCoordinate(Coord coord, double radius) {
        // The field is read once into a local so that a concurrent purgeBase or tree swap between
        // the null check and the query cannot leave a null to dereference. Callers get null, not
        // an empty list, while nothing is loaded.
        SizedTree<Danger> tree = this.tree;
        if (tree == null)
            return null;
        return tree.itemsNearCoordinate(coord, radius);
    }

    public Result<UpdateInfo, UpdateError> loadFromLocalFile(Region region) {
        // A missing file makes openFileInput throw FileNotFoundException, which lands in the catch
        // below and becomes PARSE_ERROR.
        try (FileInputStream fis = context.openFileInput(getDatabaseFile(region).getName());
             InputStream input = new BufferedInputStream(fis)) {
            // The cache is cleared before parsing, so lookups return null until the new tree is
            // set; on any exception it stays null.
            purgeBase();
            SizedTree<Danger> newTree = parser.treeFromStream(input);
            synchronized (this) {
                if (newTree != null) {
                    tree = newTree;
                } else {
                    tree = new SizedTree<>();
                    LogWriter.log("ServerBinaryDatabase. LoadFromLocalFile. delete file " + getDatabaseFile(region).getName());
                    getDatabaseFile(region).delete();
                }
            }
            // After the delete above, File.lastModified returns 0, so the reported date is the
            // epoch.
            return success(new UpdateInfo(new Date(getDatabaseFile(region).lastModified()), tree.getCount()));
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return failure(UpdateError.PARSE_ERROR);
    }

    @Override
    public void purgeBase() {
        synchronized (this) {
            tree = null;
        }
    }

    private File getDatabaseFile(Region region) {
        // The region's toString is the file stem, e.g. a region printing as X is stored as X.bin.
        String fileName = region.toString() + ".bin";
        return context.getFileStreamPath(fileName);
    }

    @Override
    public boolean isUpdateNeeded() {
        // Driven only by the user's auto-load setting, not by file age or server dates.
        return AntiRadarSystem.getInstance().getSettings().isDangerBaseAutoLoadEnabled();
    }

    public void update(Region[] regions, Consumer<Map<Region, Result<UpdateInfo, UpdateError>>> completion) {
        // Stays empty if the stream below throws, so completion always receives a map.
        Map<Region, Result<UpdateInfo, UpdateError>> result = Collections.emptyMap();
        try {
            // Each stage's flatMap runs only when the previous stage succeeded, so a region's
            // first failure, such as NO_UPDATES, becomes its map value. toConcurrentMap without a
            // merge function throws IllegalStateException when the array holds the same region
            // twice; that is caught below and leaves the map empty.
            result = Arrays.stream(regions)
                    .parallel()
                    .flatMap(region -> Stream.of(this.checkForUpdates(region))
                            .map(nothing -> nothing.flatMap(it -> this.streamFromServer(region))) // load
                            .map(stream -> stream.flatMap(it -> this.getDangersTree(region, it))) // parse stream
                            .map(tree -> tree.flatMap(it -> this.updateDangersTreeWithCondition(it, region, region1 -> this.isRegionLoaded(region1)))) // set tree to cache
                            .map(tree -> tree.flatMap(it -> this.writeTreeToFile(region, it))) // write to file
                            .map(r -> new AbstractMap.SimpleEntry<>(region, r))
                    )
                    .collect(Collectors.toConcurrentMap(e -> e.getKey(), e -> e.getValue()));
            LogWriter.log("ServerBinaryDatabase: load did end (regions=" + result.keySet().size() + ")");
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        // Both calls run even after an exception, so callers are never left waiting.
        delegate.onDangersLoaded();
        completion.accept(result);
    }

    private Result<Boolean, UpdateError> checkForUpdates(Region region) {
        // The region is not consulted; the answer comes solely from hasUpdates.
        if (hasUpdates()) {
            return success(true);
        }
        return failure(UpdateError.NO_UPDATES);
    }

    private Result<UpdateInfo, UpdateError> checkAndUpdate(Region region) {
        busy = true;
        // Called for its side effects, the HEAD request and the lastUpdateCheck stamp; the
        // returned date is not kept.
        getUpdateDate(region);
        if (hasUpdates()) {
            Result<UpdateInfo, UpdateError> r = loadFromServer(region);
            busy = false;
            return r;
        }
        busy = false;
        return failure(UpdateError.NO_UPDATES);
    }

    private interface OnUpdateCheckCompletion {
        void onComplete(HttpResponse result);
    }

    private Date getUpdateDate(Region region) {
        lastUpdateCheck = new Date();
        HttpResponse response = getHead(region);
        if (response != null && response.getHeaders() != null) {
            try {
                // A missing header makes get return null and the chained get(0) throw, which falls
                // into the catch and yields the current time.
                String lastModified = response.getHeaders().get("Last-Modified").get(0);
                // RFC 1123 header layout; Locale.US makes English day and month names parse on any
                // device locale.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                return format.parse(lastModified);
            } catch (Exception e) {
                LogWriter.logException(e);
            }
            return new Date();
        }
        return new Date();
    }

    private HttpResponse getHead(Region region) {
        String url = getFileUrl(region);
        HttpRequest request = new HttpRequest(url, new HttpExceptionLogger());
        // Same URL as the download, so only headers come back.
        request.setMethod("HEAD");
        return request.send();
    }

    /**
     * Null when no local file exists, otherwise the file's modification time.
     */
    private Date getLastUpdateDate(Region region) {
        if (!getDatabaseFile(region).exists()) {
            return null;
        }
        long time = getDatabaseFile(region).lastModified();
        return new Date(time);
    }

    private Result<InputStream, UpdateError> streamFromServer(Region region) {
        LogWriter.log("ServerBinaryDatabase: load dangers from server did start");
        final String url = getFileUrl(region);
        Result<InputStream, UpdateError> result = failure(UpdateError.FAILED_UPDATE);
        try {
            HttpRequest request = new HttpRequest(url, new HttpExceptionLogger());
            HttpResponse response = request.send();
            // The whole body is held in memory; a null or empty body leaves FAILED_UPDATE.
            if (response.getData() != null && response.getData().length != 0) {
                InputStream is = new ByteArrayInputStream(response.getData());
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not gzip throws IOException here and the result stays FAILED_UPDATE.
                result = success(new BufferedInputStream(new GZIPInputStream(is)));
            }
        } catch (NoClassDefFoundError | Exception e) {
            LogWriter.logException(e);
        }
        return result;
    }

    /**
     * Unlike streamFromServer, parses and writes the file in one step through
     * updateDbFileFromStream with writeToFile true.
     */
    private Result<UpdateInfo, UpdateError> loadFromServer(Region region) {
        LogWriter.log("ServerBinaryDatabase: load dangers from server did start");
        final String url = getFileUrl(region);
        Result<UpdateInfo, UpdateError> result = failure(UpdateError.FAILED_UPDATE);
        try {
            HttpRequest request = new HttpRequest(url, new HttpExceptionLogger());
            HttpResponse response = request.send();
            if (response.getData() != null && response.getData().length != 0) {
                InputStream is = new ByteArrayInputStream(response.getData());
                try {
                    result = updateDbFileFromStream(region, new BufferedInputStream(new GZIPInputStream(is)), true);
                } catch (IOException e) {
                    LogWriter.logException(e);
                }
            }
        } catch (NoClassDefFoundError | Exception e) {
            LogWriter.logException(e);
        }
        // apply runs the first lambda on success and the second on failure.
        result.apply(it -> {
            LogWriter.log("ServerBinaryDatabase: load dangers from server did end (" + it.getTotalCount() + ")");
        }, err -> {
            LogWriter.log("ServerBinaryDatabase: load dangers from server did end with error " + err);
        });
        return result;
    }

    private String getFileUrl(Region region) {
        return Config.getDBURL(region);
    }

    public DangersDataSourceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Never contacts the server.
     */
    public Result<UpdateInfo, UpdateError> load(Region region) {
        return load(region, false);
    }

    /**
     * The method holds the instance lock for the whole load, network included, so every
     * synchronized(this) tree swap elsewhere waits until it returns. shouldUpdate is unboxed below
     * and must not be null.
     */
    public synchronized Result<UpdateInfo, UpdateError> load(Region region, Boolean shouldUpdate) {
        Result<UpdateInfo, UpdateError> result = loadFromLocalFile(region)
                .flatMapFailure(it -> loadFromRaw(region));
        result.apply(it -> currentRegion = region, err -> {
        });
        // Fires before the server pass so callers can use local data while the download runs.
        getDelegate().onDangersLoaded();
        if (shouldUpdate) {
            // Replaces the local result; currentRegion is already set when the local load
            // succeeded. shouldUpdate is unboxed here and must not be null.
            result = Stream.of(this.checkForUpdates(region))
                    .map(nothing -> nothing.flatMap(it -> this.streamFromServer(region)))
                    .map(stream -> stream.flatMap(it -> this.getDangersTree(region, it)))
                    .map(tree -> tree.flatMap(it -> this.updateDangersTree(it)))
                    .map(tree -> tree.flatMap(it -> this.writeTreeToFile(region, it)))
                    .findFirst()
                    .get();
            // A second notification, sent only after a server pass.
            getDelegate().onDangersLoaded();
        }
        // On a failed server pass the tree loaded above stays cached, since the swap stage is
        // reached only after a successful parse; the failure is what gets returned.
        result.apply(it -> currentRegion = region, err -> {
        });
        return result;
    }

    private Result<UpdateInfo, UpdateError> loadFromRaw(Region region) {
        LogWriter.log("ServerBinaryDatabase: load dangers from raw did start");

        // The bundled resource id comes from the region.
        InputStream is = context.getResources().openRawResource(region.getDefaultBinary());

        BufferedInputStream bi = null;
        try {
            // A bad gzip header is logged and leaves bi null.
            bi = new BufferedInputStream(new GZIPInputStream(is));
        } catch (IOException e) {
            LogWriter.logException(e);
        }
        Result<UpdateInfo, UpdateError> result;
        try {
            // writeToFile is false, so any existing region file is deleted and no new file is
            // written from the bundled data.
            result = updateDbFileFromStream(region, bi, false);
        } finally {
            // Closing the buffered wrapper closes the stream beneath it; the raw stream is closed
            // directly only when wrapping failed.
            try {
                (bi != null ? bi : is).close();
            } catch (IOException e) {
                LogWriter.logException(e);
            }
        }
        if (!result.isSuccess()) {
            LogWriter.logException(new Exception("Failed to load from raw"));
        }
        return result;
    }

    private Result<UpdateInfo, UpdateError> updateDbFileFromStream(Region region, InputStream is, boolean writeToFile) {
        // A null or empty parse returns ZERO_DANGERS_COUNT without touching the cache or the file.
        List<Danger> dangers = parser.dangersFromStream(is);
        if (dangers != null && !dangers.isEmpty()) {
            // Lookups return null from here until the new tree is assigned below.
            purgeBase();
            SizedTree<Danger> tree = DangersTree.dangerSizedTree();
            tree.rebuildTree(dangers);
            if (getDatabaseFile(region).exists()) {
                LogWriter.log("Delete file " + getDatabaseFile(region).getName());
                // A failed delete is only logged.
                boolean deleted = getDatabaseFile(region).delete();
                if (!deleted) {
                    LogWriter.log("Failed to delete file");
                }
            }
            if (writeToFile) {
                // The write's own result is not passed on; the success returned below reflects
                // parsing only.
                writeTreeToFile(region, tree);
            }
            synchronized (this) {
                this.tree = tree;
            }
            // The date is the current time and the count is the parsed list size, not the file's
            // timestamp.
            return success(new UpdateInfo(new Date(), dangers.size()));
        }
        return failure(UpdateError.ZERO_DANGERS_COUNT);
    }

    /**
     * Fails with INPUT_STREAM_ERROR when the data lacks a valid gzip header.
     */
    private Result<InputStream, UpdateError> bufferedGzipStream(InputStream is) {
        InputStream bi = null;
        try {
            bi = new BufferedInputStream(new GZIPInputStream(is));
            return success(bi);
        } catch (IOException e) {
            LogWriter.logException(e);
            return Result.failure(UpdateError.INPUT_STREAM_ERROR);
        }
    }

    /**
     * Swaps unconditionally and passes the same tree on, so the next stage of the chain can write
     * it.
     */
    private Result<SizedTree<Danger>, UpdateError> updateDangersTree(SizedTree<Danger> tree) {
        synchronized (this) {
            this.tree = tree;
        }
        return Result.success(tree);
    }

    /**
     * In update the condition is isRegionLoaded, so downloading a region other than the one in
     * memory refreshes its file but leaves lookups untouched; the tree is passed on either way.
     */
    private Result<SizedTree<Danger>, UpdateError> updateDangersTreeWithCondition(SizedTree<Danger> tree, Region region, Predicate<Region> condition) {
        if (condition.test(region)) {
            synchronized (this) {
                this.tree = tree;
            }
        }
        return Result.success(tree);
    }

    /**
     * Builds a fresh tree without touching the cache or the file; a null or empty parse gives
     * ZERO_DANGERS_COUNT.
     */
    private Result<SizedTree<Danger>, UpdateError> getDangersTree(Region region, InputStream is) {
        List<Danger> dangers = parser.dangersFromStream(is);
        if (dangers != null && !dangers.isEmpty()) {
            SizedTree<Danger> tree = DangersTree.dangerSizedTree();
            tree.rebuildTree(dangers);
            return success(tree);
        }
        return failure(UpdateError.ZERO_DANGERS_COUNT);
    }

    private Result<UpdateInfo, UpdateError> writeTreeToFile(Region region, SizedTree<Danger> tree) {
        // Stays OUTPUT_STREAM_ERROR if opening the file throws; if flushing throws after the
        // parser returned, the parser's result is kept instead.
        Result<UpdateInfo, UpdateError> result = failure(UpdateError.OUTPUT_STREAM_ERROR);
        FileOutputStream out = null;
        try {
            deleteRegionDbFile(region);
            // The name matches getDatabaseFile, so isDownloaded and loadFromLocalFile find this
            // file. Without MODE_APPEND an existing file is overwritten.
            out = context.openFileOutput(getDatabaseFile(region).getName(), Context.MODE_PRIVATE);
            result = parser.writeTreeToStream(tree, new BufferedOutputStream(out));
            result.apply(it -> {
                LogWriter.log("ServerBinaryDatabase: load dangers from server did end (" + it.getTotalCount() + ")");
            }, err -> {
                LogWriter.log("ServerBinaryDatabase: load dangers from server did end with error " + err);
            });

            out.flush();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            // Closed in finally so a failed write does not leave the file handle open.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogWriter.logException(e);
                }
            }
        }
        return result;
    }

    private void deleteRegionDbFile(Region region) {
        if (getDatabaseFile(region).exists()) {
            LogWriter.log("Delete file " + getDatabaseFile(region).getName());
            // A failed delete is only logged; the following openFileOutput overwrites the file
            // anyway.
            boolean deleted = getDatabaseFile(region).delete();
            if (!deleted) {
                LogWriter.log("Failed to delete file");
            }
        }
    }

    private void sendLoadDidEndEvent(boolean success, UpdateError error, BiConsumer<Boolean, UpdateError> completion) {
    }

    @Override
    public boolean hasUpdates() {
        // A constant true, so checkForUpdates always succeeds and every update or load with
        // shouldUpdate downloads the file.
        return true;
    }
}
