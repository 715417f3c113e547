package com.draberel.antiradarbasemodule.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tree.SizedTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The danger base job against the running stand-in server (seed/seed.json): the file downloaded
 * (HEAD, then GET), stored and parsed, and the cached and bundled files the load falls back on.
 */
@RunWith(ProcessPerTestRunner.class)
public class ServerBinaryDatabaseTest {
    private static final String SEED_DANGERS = "[MobileCamera 0, SpeedCamera 60, SpeedCameraEnd 60, StaticCamera 40, StaticCamera 60]";
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsStoresAndParsesTheServerFile() throws Exception {
        ServerBinaryDatabase database = load();

        assertTrue(database.isDownloaded());
        List<Danger> dangers = seedRoadDangers(database);
        assertEquals(SEED_DANGERS, describe(dangers));
        assertFalse(isBundled(dangers));
        // The two ends of the average-speed section name each other.
        Danger start = ofType(dangers, DangerType.SpeedCamera);
        Danger end = ofType(dangers, DangerType.SpeedCameraEnd);
        assertEquals(end.getObjectIdentifier(), start.getAverageSpeedRelationObjectIdentifer());
        assertEquals(start.getObjectIdentifier(), end.getAverageSpeedRelationObjectIdentifer());
    }

    @Test
    public void theServerFileIsDownloadedUnderALocaleWithOtherDigits() throws Exception {
        // Arabic writes numbers in its own digits unless the format names a locale.
        Locale.setDefault(new Locale("ar"));

        ServerBinaryDatabase database = load();

        assertTrue(database.isDownloaded());
        assertFalse(isBundled(seedRoadDangers(database)));
    }

    @Test
    public void aFileStoredTodayIsUsedAndAnOlderOneIsDownloadedAgain() throws Exception {
        // The app's clock (Robolectric's) reads today, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        File stored = app.getFileStreamPath("dangers_v13.bin");
        copyBundledFileTo(stored);
        assertTrue(isBundled(seedRoadDangers(load())));

        copyBundledFileTo(stored);
        assertTrue(stored.setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertFalse(isBundled(seedRoadDangers(load())));
    }

    @Test
    public void theBundledFileIsUsedWhenTheServerIsUnreachable() throws Exception {
        // Nothing listens on that port. The next start of the app reads the manifest's host again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("danger_db_host", "http://127.0.0.1:9");
        Config.getInstance().init(app);

        ServerBinaryDatabase database = load();

        assertFalse(database.isDownloaded());
        List<Danger> dangers = seedRoadDangers(database);
        assertEquals(SEED_DANGERS, describe(dangers));
        assertTrue(isBundled(dangers));
    }

    /** The disk fills up while the downloaded base is written: no part of the file stays to pass for today's download. */
    @Test
    public void aFileThatCannotBeWrittenWholeIsNotKept() throws Exception {
        ServerBinaryDatabase database = load(new BinaryDBParser() {
            @Override
            public void writeTreeToStream(SizedTree<Danger> tree, OutputStream file) {
                super.writeTreeToStream(tree, new FilterOutputStream(file) {
                    private int written;

                    @Override
                    public void write(int b) throws IOException {
                        if (++written > 100) {
                            throw new IOException("No space left on device");
                        }
                        super.write(b);
                    }
                });
            }
        });

        assertFalse(database.isDownloaded());
        // The dangers downloaded still serve this run.
        assertEquals(SEED_DANGERS, describe(seedRoadDangers(database)));
    }

    private ServerBinaryDatabase load() throws InterruptedException {
        return load(new BinaryDBParser());
    }

    /** Builds the database as DBManager does and loads it as DBManager.loadLocalDB does. */
    private ServerBinaryDatabase load(BinaryDBParser parser) throws InterruptedException {
        ServerBinaryDatabase database = new ServerBinaryDatabase(app, "dangers_v13", parser);
        CountDownLatch done = new CountDownLatch(1);
        database.load((success, error) -> done.countDown());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return database;
    }

    private void copyBundledFileTo(File file) throws Exception {
        try (InputStream input = app.getResources().openRawResource(R.raw.export);
             FileOutputStream output = new FileOutputStream(file)) {
            input.transferTo(output);
        }
    }

    /** The dangers within 3 km: the base answers whole quadtree leaves, which may reach far beyond. */
    private static List<Danger> seedRoadDangers(ServerBinaryDatabase database) {
        Coord road = new Coord(55.75, 37.63);
        List<Danger> result = new ArrayList<>();
        for (Danger danger : database.getDangersNearCoordinate(road, 3000)) {
            if (danger.getCoord().distanceTo(road) <= 3000) {
                result.add(danger);
            }
        }
        return result;
    }

    private static String describe(List<Danger> dangers) {
        List<String> result = new ArrayList<>();
        for (Danger danger : dangers) {
            result.add(danger.getType() + " " + danger.getSpeedLimit());
        }
        Collections.sort(result);
        return result.toString();
    }

    private static boolean isBundled(List<Danger> dangers) {
        for (Danger danger : dangers) {
            if (!danger.getObjectIdentifier().startsWith("bundled")) {
                return false;
            }
        }
        return true;
    }

    private static Danger ofType(List<Danger> dangers, DangerType type) {
        for (Danger danger : dangers) {
            if (danger.getType() == type) {
                return danger;
            }
        }
        return null;
    }
}
