/*
 * Checks AchievementCalculator's grade and score rules against schemes loaded before each test.
 * Setup grants network permissions, initialises the app system and requests both the score and the
 * grade scheme. It then pumps the main looper until both callbacks have run. The tests feed
 * AchievementProgress values, with distances in metres, and read completed grade counts, per-kind
 * scores, and what is left when sent progress is added and excluded.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Grades and scores from the stand-in's schemes: distance grades at 0, 100, 1000 and 10000 km,
 * confirmation grades at 0, 10 and 100; points per whole km 1 (each kind), per vote 5, per
 * confirmation 10, for the upgrade 100.
 */
@RunWith(ProcessPerTestRunner.class)
public class AchievementCalculatorTest {
    private AchievementCalculator calculator;

    @Before
    public void loadSchemes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AntiRadarSystem.getInstance().init();
        calculator = AchievementCenter.defaultCenter().getCalculator();
        AtomicInteger loaded = new AtomicInteger();
        // Each callback counts whether or not it reports success, so a count of 2 proves both
        // loads finished, not that both succeeded.
        calculator.loadScoreSchemeWithHandlerAsync((successful, error) -> loaded.incrementAndGet());
        calculator.loadGradeSchemeWithHandler((successful, error) -> loaded.incrementAndGet());
        // Waits up to 200 rounds of 50 ms, about 10 s. Each round idles the main looper so that
        // callbacks posted there can run.
        for (int i = 0; i < 200 && loaded.get() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("both schemes load", 2, loaded.get());
    }

    @Test
    public void aGradeCountsOnceItsValueIsReachedInWholeKilometres() {
        // 99999 m is 99 whole km, short of the 100 km grade, so only the 0 grade counts; 100000 m
        // reaches the second grade.
        assertEquals(1, grades(99999, 0, 0, 0).getCompletedDistanceEntryCount());
        assertEquals(2, grades(100000, 0, 0, 0).getCompletedDistanceEntryCount());
        // All three kinds of distance add up to the grade.
        assertEquals(2, grades(50000, 30000, 20000, 0).getCompletedDistanceEntryCount());
        // 20000000 m is 20000 km, past the top 10000 km grade, so all four grades count and no
        // more.
        assertEquals(4, grades(20000000, 0, 0, 0).getCompletedDistanceEntryCount());

        // 9 confirmations fall short of the grade at 10, leaving only the 0 grade; 10 reaches the
        // second.
        assertEquals(1, grades(0, 0, 0, 9).getCompletedMobileDangerConfirmationEntryCount());
        assertEquals(2, grades(0, 0, 0, 10).getCompletedMobileDangerConfirmationEntryCount());
        assertFalse(grades(0, 0, 0, 0).isUpgradeCompleted());
        // The sixth constructor argument is the upgrade flag.
        assertTrue(calculator.calculateGradesForProgress(new AchievementProgress(0, 0, 0, 0, 0, true)).isUpgradeCompleted());
    }

    @Test
    public void eachKindOfDistanceScoresItsWholeKilometresAndTheUpgradeScoresOnce() {
        // Arguments in order: foreground, background and transferred distance in metres, then 3
        // votes, 2 confirmations and the upgrade.
        AchievementScoreCalculationResult score = calculator.calculateScoreForProgress(
                new AchievementProgress(1999, 1999, 1999, 3, 2, true));
        // Whole kilometres are taken per kind: 1999 m gives 1 each, so the total is 3, not the 5
        // that the summed 5997 m would give.
        assertEquals(3, score.getTotalDistanceScore());
        // 3 votes × 5 = 15, 2 confirmations × 10 = 20 and the upgrade 100, so the total is 3 + 15
        // + 20 + 100 = 138.
        assertEquals(15, score.getVoteScore());
        assertEquals(20, score.getMobileDangerConfirmationScore());
        assertEquals(100, score.getUpgradeScore());
        assertEquals(138, score.getTotalScore());

        // 999 m is 0 whole km, and with no votes, confirmations or upgrade nothing scores.
        assertEquals(0, calculator.calculateScoreForProgress(new AchievementProgress(999, 0, 0, 0, 0, false)).getTotalScore());
    }

    @Test
    public void sentProgressLeavesOnlyWhatCameAfterIt() {
        AchievementProgress sent = new AchievementProgress(1500, 0, 0, 1, 0, true);
        // Adds 800 m, so unsent holds 2300 m and the one vote.
        AchievementProgress unsent = sent.progressByAddingProgress(new AchievementProgress(800, 0, 0, 0, 0, false));
        // Excluding sent leaves 2300 − 1500 = 800 m and 1 − 1 = 0 votes.
        AchievementProgress left = unsent.progressByExcludingProgress(sent);
        assertEquals(800, left.getForegroundDistance(), 0);
        assertEquals(0, left.getVoteCount());
        // A sent upgrade is not sent again.
        assertFalse(left.isUpgraded());
        // Excluding a progress from itself leaves every field zero.
        assertTrue(sent.progressByExcludingProgress(sent).isZero());
    }

    /**
     * Votes are fixed at 0 and the upgrade is off, so only the distances and confirmations vary.
     */
    private AchievementGradeCalculationResult grades(double foreground, double background, double transferred, int confirmations) {
        return calculator.calculateGradesForProgress(new AchievementProgress(foreground, background, transferred, 0, confirmations, false));
    }
}
