package com.quarifen.voicemailme.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * App-wide helpers.
 */
public class Global {
	public static final String TAG = "Global";

	/**
	 * Copies the device log into fileName under the app's external files folder, by running
	 * "logcat -d -f". Blocks until logcat is done, so call it off the main thread. A failure is
	 * logged, never thrown.
	 */
	public static void writeLog(String fileName) {
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.quarifen.voicemailme/files/");
		path.mkdirs();
		File logFile = new File(path, fileName);
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", logFile.getAbsolutePath()});
			int exitCode = process.waitFor();
			LOG.d(TAG, "writeLog(): " + logFile + "; logcat exit code = " + exitCode);
		} catch (IOException e) {
			LOG.e(TAG, "ERROR: writeLog(): " + e);
		} catch (InterruptedException e) {
			LOG.e(TAG, "ERROR: writeLog() interrupted: " + e);
			Thread.currentThread().interrupt();
		}
	}
}
