package com.quarifen.voicemailme.utils;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public class UtilsDevice {

	/**
	 * The screen's current width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
