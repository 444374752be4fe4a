package com.tx.extras;

import java.util.Date;

public class DateUtil {

	/**
	 * Whole days and the hours left over from begin to end, as {days, hours} (hours not
	 * zero-padded); null when end is before begin.
	 */
	public static String[] formatDuring(Date begin, Date end) {
		long ms = end.getTime() - begin.getTime();
		if (ms < 0) return null;
		long hours = ms / 3600000;
		return new String[] { String.valueOf(hours / 24), String.valueOf(hours % 24) };
	}
}
