package com.quarifen.voicemailme.utils;

import java.util.Locale;

/**
 * Formats durations for display.
 */
public class TimeUtility {

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; 65000 gives "01:05".
	 */
	public static String milliToString(int millis) {
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
