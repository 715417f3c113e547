/*
 * Checks how the recorder storage estimates a part's size and frees space for the next one. Each
 * part is a real file of exactly 1,000,000 bytes, added to storage.getItems() oldest first.
 * clearPartsIfNeeded deletes unlocked parts from the front until the next part fits, and keeps
 * locked ones. The tests show it returns false when the locked parts alone still leave too little
 * space.
 */
package com.draberel.antiradarbasemodule.logic.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runner, though the storage here works only on files in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderStorageTest {
    /**
     * A fresh folder per test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A fresh, empty storage for each test.
     */
    private final RecorderStorage storage = new RecorderStorage();

    @Test
    public void thePartSizeCountsTheVideoBitRateOnly() {
        // Bits per second / 8 × 60 × minutes: 12,000,000 / 8 × 60 × 3 = 270,000,000 bytes, and
        // 160,000 / 8 × 60 × 1 = 1,200,000.
        assertEquals(270_000_000L, RecorderStorage.getEstimatedPartSize(12_000_000, 3));
        assertEquals(1_200_000L, RecorderStorage.getEstimatedPartSize(160_000, 1));
    }

    // Parts of 1,000,000 bytes in 4 MB (4,194,304 bytes) with a next part of 1,200,000: 2,994,304 bytes for the parts.

    @Test
    public void theOldestUnlockedPartsGoUntilTheNextPartFits() throws Exception {
        RecordStorageItem a = part("a", true), b = part("b", false), c = part("c", false), d = part("d", false);

        // Four parts make 4,000,000 bytes. Removing b leaves 3,000,000, still over 2,994,304.
        // Removing c leaves 2,000,000, which fits. The locked a is passed over and d stays.
        assertTrue(storage.clearPartsIfNeeded(4, 160_000, 1));
        assertEquals(Arrays.asList(a, d), storage.getItems());
        assertFalse(b.getFile().exists());
        assertFalse(c.getFile().exists());
        assertTrue(a.getFile().exists());
    }

    @Test
    public void lockedPartsStayWhenTheyAloneDoNotFit() throws Exception {
        RecordStorageItem a = part("a", true), b = part("b", false), c = part("c", true), d = part("d", true);

        // Once b is gone, 3,000,000 bytes remain in locked parts, over the 2,994,304 limit, so the
        // call reports that the next part does not fit.
        assertFalse(storage.clearPartsIfNeeded(4, 160_000, 1));
        assertEquals(Arrays.asList(a, c, d), storage.getItems());
        assertFalse(b.getFile().exists());
    }

    @Test
    public void nothingGoesWhileTheNextPartFits() throws Exception {
        List<RecordStorageItem> parts = Arrays.asList(part("a", false), part("b", false));

        // Two parts, 2,000,000 bytes, already fit, so the list is unchanged.
        assertTrue(storage.clearPartsIfNeeded(4, 160_000, 1));
        assertEquals(parts, storage.getItems());
    }

    private RecordStorageItem part(String name, boolean locked) throws Exception {
        File file = temp.newFile(name + ".mp4");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // setLength sets the file's size without writing data.
            data.setLength(1_000_000);
        }
        RecordStorageItem item = new RecordStorageItem(file, locked);
        // The order of part() calls sets the list order, which clearing walks from the front.
        storage.getItems().add(item);
        return item;
    }
}
