/*
 * Immutable breakdown of an achievement score into six integer parts: three distance scores, a
 * vote score, a mobile danger confirmation score and an upgrade score. The two totals are computed
 * on each call, not stored.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

public class AchievementScoreCalculationResult 
{
	private int foregroundDistanceScore;
	private int backgroundDistanceScore;
	private int transferredDistanceScore;
	private int voteScore;
	private int mobileDangerConfirmationScore;
	private int upgradeScore;
	
	public AchievementScoreCalculationResult(int foregroundDistanceScore,
			int backgroundDistanceScore, int transferredDistanceScore,
			int voteScore, int mobileDangerConfirmationScore, int upgradeScore) {
		super();
		this.foregroundDistanceScore = foregroundDistanceScore;
		this.backgroundDistanceScore = backgroundDistanceScore;
		this.transferredDistanceScore = transferredDistanceScore;
		this.voteScore = voteScore;
		this.mobileDangerConfirmationScore = mobileDangerConfirmationScore;
		this.upgradeScore = upgradeScore;
	}

	public int getForegroundDistanceScore() 
	{
		return foregroundDistanceScore;
	}

	public int getBackgroundDistanceScore() 
	{
		return backgroundDistanceScore;
	}

	public int getTransferredDistanceScore() 
	{
		return transferredDistanceScore;
	}

	public int getVoteScore() 
	{
		return voteScore;
	}

	public int getMobileDangerConfirmationScore() 
	{
		return mobileDangerConfirmationScore;
	}

	public int getUpgradeScore() 
	{
		return upgradeScore;
	}

	/**
	 * Example: foreground 10, background 5 and transferred 2 give 17.
	 */
	public int getTotalDistanceScore()
	{
		return getForegroundDistanceScore() + getBackgroundDistanceScore() + getTransferredDistanceScore();
	}
	
	/**
	 * Continuing the example: 17 + votes 3 + confirmations 4 + upgrade 50 gives 74. The int sums
	 * wrap silently if they overflow.
	 */
	public int getTotalScore()
	{
		return getTotalDistanceScore() + getVoteScore() + getMobileDangerConfirmationScore() + getUpgradeScore();
	}
}
