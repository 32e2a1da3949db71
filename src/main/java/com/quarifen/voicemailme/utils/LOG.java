/*
 * Static wrappers that pass a tag and a message straight to android.util.Log at the matching
 * level.
 */
package com.quarifen.voicemailme.utils;

import android.util.Log;

public class LOG {
	public static void i( String TAG, String strToLog )
	{
		Log.i(TAG, strToLog);
	}
	
	public static void d( String TAG, String strToLog )
	{
		Log.d(TAG, strToLog);
	}
	
	public static void e( String TAG, String strToLog )
	{
		Log.e(TAG, strToLog);
	}
	
	public static void v( String TAG, String strToLog )
	{
		Log.v(TAG, strToLog);
	}
	
	public static void w( String TAG, String strToLog )
	{
		Log.w(TAG, strToLog);
	}
}
