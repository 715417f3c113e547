package com.draberel.antiradarbasemodule.logic.common.tools;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Local midnight at the start of the given date's day.
	 */
	public static Date getDayStart(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
