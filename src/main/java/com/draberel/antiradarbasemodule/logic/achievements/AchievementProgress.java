/*
 * Serializable counter set, used both as a running total and as a change: three kinds of distance,
 * a vote count, a mobile danger confirmation count and an upgraded flag. No instance is ever
 * modified: adding and excluding build new objects field by field. AchievementProgressSaver uses
 * adding to merge changes into the unsent progress, and excluding to remove a change once the
 * server has acknowledged it.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.io.Serializable;

public class AchievementProgress implements Serializable 
{
	private double foregroundDistance;
	private double backgroundDistance;
	private double transferredDistance;
	private int voteCount;
	private int mobileDangerConfirmationCount;
	private boolean upgraded;
	
	public AchievementProgress(double foregroundDistance,
			double backgroundDistance, double transferredDistance, int voteCount,
			int mobileDangerConfirmationCount, boolean upgraded) {
		super();
		this.foregroundDistance = foregroundDistance;
		this.backgroundDistance = backgroundDistance;
		this.transferredDistance = transferredDistance;
		this.voteCount = voteCount;
		this.mobileDangerConfirmationCount = mobileDangerConfirmationCount;
		this.upgraded = upgraded;
	}


	public double getForegroundDistance() 
	{
		return foregroundDistance;
	}


	public double getBackgroundDistance() 
	{
		return backgroundDistance;
	}


	public double getTransferredDistance() 
	{
		return transferredDistance;
	}


	public int getVoteCount() 
	{
		return voteCount;
	}


	public int getMobileDangerConfirmationCount() 
	{
		return mobileDangerConfirmationCount;
	}


	public boolean isUpgraded() 
	{
		return upgraded;
	}

	/**
	 * Exact comparison with 0 on the doubles, so a tiny leftover from subtracting doubles makes
	 * the result false. It is true only when every counter is 0 and upgraded is false.
	 */
	public boolean isZero()
	{
		if (getForegroundDistance() != 0) 
		{
			return false;
		}
		if (getBackgroundDistance() != 0) 
		{
			return false;
		}
		if (getTransferredDistance() != 0) 
		{
			return false;
		}
		if (getVoteCount() != 0) 
		{
			return false;
		}
		if (getMobileDangerConfirmationCount() != 0) 
		{
			return false;
		}
		if (isUpgraded()) 
		{
			return false;
		}
		return true;		
	}
	
	/**
	 * Sums only the three distances. Vote and confirmation counts are not included.
	 */
	public double getTotalDistance()
	{
		return getForegroundDistance() + getBackgroundDistance() + getTransferredDistance();
	}
		
	/**
	 * The argument must be non-null. Numbers add field by field, for example foreground 1200 + 300
	 * = 1500.
	 */
	public AchievementProgress progressByAddingProgress(AchievementProgress progress) 
	{
		double foregroundDistanceChange = getForegroundDistance() + progress.getForegroundDistance();	    			
		double backgroundDistanceChange = getBackgroundDistance() + progress.getBackgroundDistance();	    			
		double transferredDistanceChange = getTransferredDistance() + progress.getTransferredDistance();	    			
		int voteCountChange = getVoteCount() + progress.getVoteCount();
		int mobileDangerConfirmationCountChange = getMobileDangerConfirmationCount() + progress.getMobileDangerConfirmationCount();
		// Once either side is upgraded, the sum stays upgraded.
		boolean upgradedChange = isUpgraded() || progress.isUpgraded();
    			
		AchievementProgress changedProgress = new AchievementProgress(foregroundDistanceChange, backgroundDistanceChange, transferredDistanceChange, voteCountChange, mobileDangerConfirmationCountChange, upgradedChange);
		return changedProgress;
	}

	/**
	 * Subtracts field by field with no clamping, so the result can go below zero, for example
	 * foreground 300 - 1200 = -900.
	 */
	public AchievementProgress progressByExcludingProgress(AchievementProgress progress) 
	{
		double foregroundDistanceChange = getForegroundDistance() - progress.getForegroundDistance();	    			
		double backgroundDistanceChange = getBackgroundDistance() - progress.getBackgroundDistance();	    			
		double transferredDistanceChange = getTransferredDistance() - progress.getTransferredDistance();	    			
		int voteCountChange = getVoteCount() - progress.getVoteCount();
		int mobileDangerConfirmationCountChange = getMobileDangerConfirmationCount() - progress.getMobileDangerConfirmationCount();
		// The flag stays set only if this side is upgraded and the excluded side is not. Excluding
		// an acknowledged upgrade therefore clears it from the unsent progress.
		boolean upgradedChange = isUpgraded() && !progress.isUpgraded();
		
		AchievementProgress changedProgress = new AchievementProgress(foregroundDistanceChange, backgroundDistanceChange, transferredDistanceChange, voteCountChange, mobileDangerConfirmationCountChange, upgradedChange);
		return changedProgress;
	}
	
	
}
