/*
 * Immutable outcome of a grade calculation. It holds how many distance grade entries and how many
 * mobile danger confirmation grade entries are completed, and whether the upgrade grade is
 * completed. The values are fixed by the constructor and only read through the getters.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

public class AchievementGradeCalculationResult 
{
	private int completedDistanceEntryCount;
	private int completedMobileDangerConfirmationEntryCount;
	private boolean upgradeCompleted;
	
	public AchievementGradeCalculationResult(int completedDistanceEntryCount,
			int completedMobileDangerConfirmationEntryCount, boolean upgradeCompleted) 
	{
		super();
		this.completedDistanceEntryCount = completedDistanceEntryCount;
		this.completedMobileDangerConfirmationEntryCount = completedMobileDangerConfirmationEntryCount;
		this.upgradeCompleted = upgradeCompleted;
	}

	public int getCompletedDistanceEntryCount() 
	{
		return completedDistanceEntryCount;
	}

	public int getCompletedMobileDangerConfirmationEntryCount() 
	{
		return completedMobileDangerConfirmationEntryCount;
	}

	public boolean isUpgradeCompleted() 
	{
		return upgradeCompleted;
	}
	
}
