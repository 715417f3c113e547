/*
 * Achievement progress storage backed by the app settings: sent and unsent progress are kept as
 * two separate values, each read and written through its own settings getter and setter, with no
 * caching in this class.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class AccountDefaultsAchievementLocalProgressStorage
        implements AchievementLocalProgressStorage {
    public AccountDefaultsAchievementLocalProgressStorage() {}

    public AchievementProgress getStoredSentProgress() {
        return AntiRadarSystem.getInstance().getSettings().getSentAchievementProgress();
    }

    public AchievementProgress getStoredUnsentProgress() {
        return AntiRadarSystem.getInstance().getSettings().getUnsentAchievementProgress();
    }

    public void storeSentProgress(AchievementProgress progress) {
        AntiRadarSystem.getInstance().getSettings().setSentAchievementProgress(progress);
    }

    public void storeUnsentProgress(AchievementProgress progress) {
        AntiRadarSystem.getInstance().getSettings().setUnsentAchievementProgress(progress);
    }
}
