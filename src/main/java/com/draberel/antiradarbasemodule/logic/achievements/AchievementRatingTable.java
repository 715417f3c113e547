/*
 * Immutable leaderboard view holding the list of top entries and the user's position, both fixed
 * at construction. The list is stored by reference.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.util.List;

public class AchievementRatingTable 
{
	private List<AchievementRatingTableEntry> topEntries;
	private int userPosition;
	
	public AchievementRatingTable(List<AchievementRatingTableEntry> topEntries, int userPosition) {
		super();
		this.topEntries = topEntries;
		this.userPosition = userPosition;
	}

	public List<AchievementRatingTableEntry> getTopEntries() 
	{
		return topEntries;
	}

	public int getUserPosition() 
	{
		return userPosition;
	}
	

}
