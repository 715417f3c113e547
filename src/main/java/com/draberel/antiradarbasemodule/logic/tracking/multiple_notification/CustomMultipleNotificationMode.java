/*
 * Decides when a tracked danger gets a repeat notification, by combining a distance-based alert
 * with a single alert close to the danger. checkWithDanger must run first: it sets the two mode
 * flags from the danger's type, speed limit, shot type and flags and from a setting, and
 * checkWithCurrentMark reads those flags on each later mark. The distance path is handed to an
 * owned DistanceMultipleNotificationMode, whose threshold is also fixed in checkWithDanger.
 * notifiedUnderDanger records that the near alert has fired and suppresses it afterwards.
 */
package com.draberel.antiradarbasemodule.logic.tracking.multiple_notification;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerShotType;

import java.util.List;

/**
 * Multiple notification mode that notifies by distance and/or near the danger,
 * depending on the danger and additional settings
 */
public class CustomMultipleNotificationMode implements MultipleNotificationMode {
	
	private boolean notifyByDistance;
	private boolean notifyUnderDanger;
	private boolean notifiedUnderDanger;
	
	private DistanceMultipleNotificationMode distanceMode;
	
	public CustomMultipleNotificationMode() {
		distanceMode = new DistanceMultipleNotificationMode();
	}
	
	@Override
	public boolean checkWithCurrentMark(MultipleNotificationMark mark, List<MultipleNotificationMark> marks) {
		
		if (notifyByDistance) {
			boolean result = distanceMode.checkWithCurrentMark(mark, marks);
			if (result) {
				return result;
			}
		}
		
		// The near alert only fires within 100 of the danger, in the units of the mark distance.
		if (notifyUnderDanger && !notifiedUnderDanger && mark.getDistance() <= 100) {
			// Needs a non-empty list; the tracker stores the first mark before it starts feeding
			// updates.
			MultipleNotificationMark lastMark = marks.get(marks.size() - 1);
			// Fires only if the last stored mark is at least 30000 ms old; a mark stored 20 s ago
			// gives false, and the check is repeated on the next mark.
			notifiedUnderDanger = !(System.currentTimeMillis() - lastMark.getDate().getTime() < 30000);
			return notifiedUnderDanger;
		}
		
		return false;
	}
	
	@Override
	public boolean checkWithDanger(Danger danger, MultipleNotificationMark mark) {
		
		// The delegate is only asked when the type allows it, so its threshold is set only in that
		// case.
		notifyByDistance = shouldNotifyByDistanceForDanger(danger) && distanceMode.checkWithDanger(danger, mark);
		notifyUnderDanger = shouldNotifyNearDangerForDanger(danger);
		
		return notifyByDistance || notifyUnderDanger;
	}
	
	public DistanceMultipleNotificationMode getDistanceMode() {
		return distanceMode;
	}
	
	private boolean shouldNotifyByDistanceForDanger(Danger danger) {
		
		switch (danger.getType()) {
			case StaticCamera:
			case MobileCamera:
			case BadRoad:
				return true;
				
			case EmbeddedCamera:
			case RedLightCamera:
			case LaneControlCamera:
			case Ambush:
				// These camera types use the distance alert only when a speed limit is known.
				return !(danger.getSpeedLimit() == 0);
			default:
				return false;
		}
		
	}
	
	private boolean shouldNotifyNearDangerForDanger(Danger danger) {

		// With the backshot setting on, any shot type other than Front gets the near alert,
		// whatever its flags.
		if (danger.getShotType() != DangerShotType.Front && AntiRadarSystem.getInstance().getSettings().isSoundAdditionalNotificationForBackshotCamera()) {
			return true;
		}
		
		if (danger.hasFlag(DangerFlag.RoadsideControl) || danger.hasFlag(DangerFlag.OngoingControl) || danger.hasFlag(DangerFlag.LaneControl_Reserved) || danger.hasFlag(DangerFlag.CrosswalkControl) || danger.hasFlag(DangerFlag.PublicTransportControl) || danger.hasFlag(DangerFlag.CrossroadControl) || danger.hasFlag(DangerFlag.Parking)) {
			return true;
		}
		
		return false;
		
	}
	
}
