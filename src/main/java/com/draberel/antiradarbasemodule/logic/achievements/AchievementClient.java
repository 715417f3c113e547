/*
 * Asynchronous contract for the achievement backend: each request takes a handler that later
 * receives the result together with an untyped error. It covers fetching and adding progress, the
 * score and grade schemes, region and world ratings, and the region list.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.util.List;

public interface AchievementClient {
    // Progress
    interface ProgressHandler {
        void onHandle(AchievementProgress progress, Object error);
    }
    void getProgressWithHandler(ProgressHandler handler);
    void addProgress(AchievementProgress progress, ProgressHandler handler);

    // Scheme
    interface ScoreSchemeHandler {
        void onHandle(AchievementScoreScheme scheme, Object error);
    }
    /**
     * AchievementCalculator treats a null scheme passed here as a failed load.
     */
    void getScoreSchemeWithHandler(ScoreSchemeHandler handler);

    // Rating
    interface RatingHandler {
        void onHandle(AchievementRatingTable table, Object error);
    }
    void getRegionRatingWithHandler(RatingHandler handler);
    void getWorldRatingWithHandler(RatingHandler handler);

    // Regions, grades, etc.
    interface RegionsHandler {
        void onHandle(List<AchievementRegion> regions, Object error);
    }
    void getRegionsWithHandler(RegionsHandler handler);

    interface GradeSchemeHandler {
        void onHandle(AchievementGradeScheme scheme, Object error);
    }
    void getGradeSchemeWithHandler(GradeSchemeHandler handler);
}
