/*
 * Serializable set of six integer scoring parameters: weights for foreground, background and
 * transferred kilometres, for each vote and for each mobile danger confirmation, plus a fixed
 * point count for the upgrade. The constructor and getters are package-private, so only code in
 * this package can build or read a scheme. The class does no arithmetic itself.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import java.io.Serializable;

public class AchievementScoreScheme implements Serializable
{
	private int foregroundKilometerWeight;
	private int backgroundKilometerWeight;
	private int transferredKilometerWeight;
	private int voteWeight;
	private int mobileDangerConfirmationWeight;
	private int upgradePointCount;
	
	AchievementScoreScheme(int foregroundKilometerWeight,
			int backgroundKilometerWeight, int transferredKilometerWeight,
			int voteWeight, int mobileDangerConfirmationWeight,
			int upgradePointCount) {
		super();
		this.foregroundKilometerWeight = foregroundKilometerWeight;
		this.backgroundKilometerWeight = backgroundKilometerWeight;
		this.transferredKilometerWeight = transferredKilometerWeight;
		this.voteWeight = voteWeight;
		this.mobileDangerConfirmationWeight = mobileDangerConfirmationWeight;
		this.upgradePointCount = upgradePointCount;
	}

	int getForegroundKilometerWeight() 
	{
		return foregroundKilometerWeight;
	}

	int getBackgroundKilometerWeight() 
	{
		return backgroundKilometerWeight;
	}

	int getTransferredKilometerWeight() 
	{
		return transferredKilometerWeight;
	}

	int getVoteWeight() 
	{
		return voteWeight;
	}

	int getMobileDangerConfirmationWeight() 
	{
		return mobileDangerConfirmationWeight;
	}

	int getUpgradePointCount() 
	{
		return upgradePointCount;
	}

	
}
