/*
 * Holds the grade layout: an ordered list of distance grade entries, a list of mobile danger
 * confirmation grade entries and a single upgrade entry. The lists are stored by reference and
 * returned as they are, so the caller owns them.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.util.List;

public class AchievementGradeScheme 
{
	private List<AchievementGradeEntry> distanceEntries;
	private List<AchievementGradeEntry> mobileDangerConfirmationEntries;
	private AchievementGradeEntry upgradeEntry;
	
	public AchievementGradeScheme(List<AchievementGradeEntry> distanceEntries,
			List<AchievementGradeEntry> mobileDangerConfirmationEntries,
			AchievementGradeEntry upgradeEntry) 
	{
		super();
		this.distanceEntries = distanceEntries;
		this.mobileDangerConfirmationEntries = mobileDangerConfirmationEntries;
		this.upgradeEntry = upgradeEntry;
	}

	public List<AchievementGradeEntry> getDistanceEntries() 
	{
		return distanceEntries;
	}

	public List<AchievementGradeEntry> getMobileDangerConfirmationEntries() 
	{
		return mobileDangerConfirmationEntries;
	}

	public AchievementGradeEntry getUpgradeEntry() 
	{
		return upgradeEntry;
	}
	

}
