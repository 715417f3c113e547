package com.draberel.antiradarbasemodule.logic.tracking.multiple_notification;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.util.List;

/**
 * Interface describing algorithm to notify user depending on
 * notification events
 */
public interface MultipleNotificationMode {
	
	/**
	 * Function checks if user should receive notification CURRENTLY
	 * @param mark current mark
	 * @param marks previous marks
	 * @return true if user should be notified
	 */
	boolean checkWithCurrentMark(MultipleNotificationMark mark, List<MultipleNotificationMark> marks);
	
	/**
	 * Function checks if the danger should be tracked for further notifications.
	 * Called when tracking starts.
	 * @param danger danger which is tracked
	 * @param mark current mark
	 * @return true if the danger should be tracked
	 */
	boolean checkWithDanger(Danger danger, MultipleNotificationMark mark);
	
}
