/*
 * One leaderboard row: a display name, that user's AchievementProgress totals and a region code,
 * all fixed at construction and returned as they are.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

public class AchievementRatingTableEntry 
{
	private String name;
	private AchievementProgress progress;
	private int regionCode;
	
	public AchievementRatingTableEntry(String name,
			AchievementProgress progress, int regionCode) 
	{
		super();
		this.name = name;
		this.progress = progress;
		this.regionCode = regionCode;
	}

	public String getName() 
	{
		return name;
	}

	public AchievementProgress getProgress() 
	{
		return progress;
	}

	public int getRegionCode() 
	{
		return regionCode;
	}
	

	
}
