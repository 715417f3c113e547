/*
 * Persists two achievement progress snapshots: the total the server last acknowledged, and the
 * local change not yet sent. AchievementProgressSaver reads both when loading and may get null
 * from either getter.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

public interface AchievementLocalProgressStorage 
{
	AchievementProgress getStoredSentProgress();
	AchievementProgress getStoredUnsentProgress();
	void storeSentProgress(final AchievementProgress sentProgress);
	void storeUnsentProgress(final AchievementProgress unsentProgress);
}
