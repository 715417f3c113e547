/*
 * Turns achievement progress into scores and grades using two schemes fetched through an
 * AchievementClient; a scheme must be loaded before the matching calculate method returns anything
 * but null. Loading first checks the in-memory field, then stored settings (score scheme only),
 * then the client. Callers arriving while a request is in flight are queued and all notified when
 * it returns, so only one client request per scheme runs at a time.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;

import java.util.ArrayList;
import java.util.List;

public class AchievementCalculator
{
    /**
     * Called with successful true when a scheme is available; error is whatever the client passed,
     * and null on cache hits.
     */
    public interface AchievementSchemeLoadHandler {
        void onHandle(boolean successful, Object error);
    }
    private AchievementClient client;
    private AchievementScoreScheme scoreScheme;
    private AchievementGradeScheme gradeScheme;

    /**
     * Handlers waiting on an in-flight request; cleared after each response.
     */
    private ArrayList<AchievementSchemeLoadHandler> scoreSchemeHandlers;
    private ArrayList<AchievementSchemeLoadHandler> gradeSchemeHandlers;
    /**
     * Set while a client request is outstanding, so further calls only queue their handler.
     */
    private boolean loadingScoreScheme;
    private boolean loadingGradeScheme;

    public AchievementCalculator(AchievementClient client) {
        this.client = client;
        this.scoreSchemeHandlers = new ArrayList<>();
        this.gradeSchemeHandlers = new ArrayList<>();
    }

    public AchievementClient getClient() {
        return client;
    }

    public AchievementScoreScheme getScoreScheme() { return scoreScheme; }
    public AchievementGradeScheme getGradeScheme() { return gradeScheme; }

    public void loadScoreSchemeWithHandlerAsync(final AchievementSchemeLoadHandler handler)
    {
        LogWriter.log(this.getClass().getSimpleName() + " loadScoreSchemeWithHandlerAsync: submit");
        // Runs the lookup on ScheduledExecutor instead of the calling thread.
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadScoreSchemeWithHandler(handler);
            }
        });
    }

    private void loadScoreSchemeWithHandler(final AchievementSchemeLoadHandler handler)
    {
        if (scoreScheme != null) {
            if (handler != null) {
                handler.onHandle(true, null);
            }
            return;
        }

        // A scheme saved in settings by an earlier load satisfies the request without asking the
        // client.
        scoreScheme = storedScoreScheme();
        if (scoreScheme != null) {
            if (handler != null) {
                handler.onHandle(true, null);
            }
            return;
        }

        // A null handler is not queued but still triggers a load.
        if (handler != null) {
            scoreSchemeHandlers.add(handler);
        }

        if (loadingScoreScheme) {
            return;
        }

        loadingScoreScheme = true;

        client.getScoreSchemeWithHandler(new AchievementClient.ScoreSchemeHandler()
        {
            @Override
            public void onHandle(AchievementScoreScheme scheme, Object error)
            {
                loadingScoreScheme = false;

                // A null scheme leaves the field unset, so a later call asks the client again.
                if (scheme != null) {
                    scoreScheme = scheme;
                    storeScoreScheme(scheme);
                }

                if (!scoreSchemeHandlers.isEmpty()) {
                    for (AchievementSchemeLoadHandler h : scoreSchemeHandlers) {
                        // Each queued handler gets the same success flag and error.
                        h.onHandle(scheme != null, error);
                    }
                }
                scoreSchemeHandlers.clear();
            }
        });
    }

    /**
     * Same queue-and-notify flow as the score scheme, but on the caller's thread and without
     * stored settings, so each new instance asks the client again.
     */
    public void loadGradeSchemeWithHandler(final AchievementSchemeLoadHandler handler)
    {
        if (gradeScheme != null) {
            if (handler != null) {
                handler.onHandle(true, null);
            }
            return;
        }

        if (handler != null) {
            gradeSchemeHandlers.add(handler);
        }

        if (loadingGradeScheme) {
            return;
        }

        loadingGradeScheme = true;

        client.getGradeSchemeWithHandler(new AchievementClient.GradeSchemeHandler()
        {
            @Override
            public void onHandle(AchievementGradeScheme scheme, Object error)
            {
                loadingGradeScheme = false;

                // Assigned even when null, so after a failed load the next call retries.
                gradeScheme = scheme;

                if (!gradeSchemeHandlers.isEmpty()) {
                    for (AchievementSchemeLoadHandler h : gradeSchemeHandlers) {
                        h.onHandle(scheme != null, error);
                    }
                }
                gradeSchemeHandlers.clear();
            }
        });
    }

    public AchievementScoreCalculationResult calculateScoreForProgress(AchievementProgress progress)
    {
        // Null until loadScoreSchemeWithHandlerAsync has completed successfully.
        if (scoreScheme == null) {
            return null;
        }

        return scoreResultForProgress(progress);
    }

    public AchievementGradeCalculationResult calculateGradesForProgress(AchievementProgress progress)
    {
        if (gradeScheme == null) {
            return null;
        }

        return gradeResultForProgress(progress);
    }

    /**
     * Grade levels are counts of thresholds reached: distance in whole kilometres against the
     * distance entries, and mobile danger confirmations against the confirmation entries.
     */
    private AchievementGradeCalculationResult gradeResultForProgress(AchievementProgress progress)
    {
        List<AchievementGradeEntry> entries = gradeScheme.getDistanceEntries();
        List<AchievementGradeEntry> voteEntries = gradeScheme.getMobileDangerConfirmationEntries();

        // Truncated: 12999.0 becomes 12.
        int distance_KM = (int)(progress.getTotalDistance() / 1000.0);
        int distanceGrade = completedEntryCountForProgress(distance_KM, entries);
        int voteGrade = completedEntryCountForProgress(progress.getMobileDangerConfirmationCount(), voteEntries);

        AchievementGradeCalculationResult result = new AchievementGradeCalculationResult(distanceGrade, voteGrade, progress.isUpgraded());

        return result;
    }

    /**
     * Counts the leading entries whose value is at most progress, stopping at the first larger
     * one. With entries [10, 50, 100], progress 60 gives 2, 100 gives 3 and 5 gives 0; an empty
     * list gives 0.
     */
    private int completedEntryCountForProgress(int progress, List<AchievementGradeEntry> entries)
    {
        int index = 0;
        for (index = 0; index < entries.size(); index++) {
            AchievementGradeEntry entry = entries.get(index);
            if (progress < entry.getValue()) {
                break;
            }
        }
        return index;
    }

    /**
     * The score has six parts: three distances weighted per whole kilometre, votes and
     * confirmations times their weights, and a fixed bonus when upgraded.
     */
    private AchievementScoreCalculationResult scoreResultForProgress(AchievementProgress progress)
    {
        int foregroundScore = scoreForDistance(progress.getForegroundDistance(), scoreScheme.getForegroundKilometerWeight());
        int backgroundScore = scoreForDistance(progress.getBackgroundDistance(), scoreScheme.getBackgroundKilometerWeight());
        int transferredScore = scoreForDistance(progress.getTransferredDistance(), scoreScheme.getTransferredKilometerWeight());
        int voteScore = progress.getVoteCount() * scoreScheme.getVoteWeight();
        int confirmationScore = progress.getMobileDangerConfirmationCount() * scoreScheme.getMobileDangerConfirmationWeight();
        int upgradeScore = progress.isUpgraded() ? scoreScheme.getUpgradePointCount() : 0;

        AchievementScoreCalculationResult result = new AchievementScoreCalculationResult(foregroundScore, backgroundScore, transferredScore, voteScore, confirmationScore, upgradeScore);

        return result;
    }


    // Private methods

    private AchievementScoreScheme storedScoreScheme()
    {
        // Persisted scheme read back from settings; it may be null when none was stored.
        return AntiRadarSystem.getInstance().getSettings().getStoredAchievementScoreScheme();
    }

    private void storeScoreScheme(AchievementScoreScheme scheme)
    {
        AntiRadarSystem.getInstance().getSettings().setStoredAchievementScoreScheme(scheme);
    }

    /**
     * Kilometres are truncated before weighting: distance 2500 with weight 3 gives 2 * 3 = 6.
     */
    private int scoreForDistance(double distance, int weight)
    {
        // Weight for kilometer, so first convert distance to KM
        int score = (int)(distance / 1000.0) * weight;
        return score;
    }

}
