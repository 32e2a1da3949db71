/*
 * Turns call-state changes into start requests for IncomingCallService, passing the caller number
 * and a "CALL_STATE" extra of RINGING, OFFHOOK or IDLE. onReceive first launches a background task
 * that writes logcat to "logcat.txt", then reads the "flag_disable_msg_service" preference and
 * returns early if it is set. Otherwise it swaps the static listener for a fresh one. That
 * listener re-reads the same preference on every state change, so disabling the service also
 * silences a listener that is already registered.
 */
package com.quarifen.voicemailme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quarifen.voicemailme.utils.Global;
import com.quarifen.voicemailme.utils.LOG;

/**
 * Receives the phone-state broadcasts and forwards every call-state change to IncomingCallService
 * as a "CALL_STATE" string. Each broadcast registers a new listener in place of the one before.
 */
public class IncomingCallBR extends BroadcastReceiver
{
	public static final String TAG = "IncomingCallBR";

	/**
	 * Set by onReceive and read later by the listener to load preferences and start the service;
	 * the listener uses whatever context the latest onReceive stored on this instance.
	 */
	Context context;

	SharedPreferences settings;

	boolean flag_disable_msg_service;

	Intent service;

	/**
	 * Static so that it outlives each receiver instance; onReceive needs the previous listener
	 * here to unregister it.
	 */
	static MyPhoneStateListener PhoneListener;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LOG.d(TAG, "onReceive()");
		this.context = context;

		//write logcat to file
		InitiateWritingLogIncomingCallBR initiateWritingLog = new InitiateWritingLogIncomingCallBR();
		// Started before the disable check, so the log is written even when the message service is
		// turned off.
		initiateWritingLog.execute("logcat.txt");

		//check if disabled
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		flag_disable_msg_service = settings.getBoolean("flag_disable_msg_service", false);

		LOG.d(TAG, "onReceive: flag_disable_msg_service = " + flag_disable_msg_service);

		if(flag_disable_msg_service) return;

		try
		{
			TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Unregistering with LISTEN_NONE first keeps a single active listener; otherwise every
			// broadcast would add one more and each state change would start the service several
			// times.
			if (PhoneListener != null)
				tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
			PhoneListener = new MyPhoneStateListener();
			tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		catch (Exception e)
		{
			// Any failure while getting the telephony service or registering is only logged, and
			// no listener change is retried.
			LOG.e(TAG, " " + e);
		}
	}

	String countryCode = null;

	private String getCountryCode(String phoneNumber)
	{
		return null;
	}

	private class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			flag_disable_msg_service = settings.getBoolean("flag_disable_msg_service", false);

			LOG.d(TAG, "onCallStateChanged: flag_disable_msg_service = " + flag_disable_msg_service + ", state = " + state);

			if(flag_disable_msg_service) return;

			// Keeps "CallerPhoneNumber" non-null for the service, which copies it as the number to
			// store.
			if(incomingNumber == null)
				incomingNumber = "Number Unknown";

			service = new Intent(context, IncomingCallService.class);
			service.putExtra("CallerPhoneNumber", incomingNumber);
			// False marks this intent as a call-state update, sending the service into its state
			// machine rather than the accept-call branch.
			service.putExtra("AcceptCallActivityFinished", false);

			switch (state)
			{
				case TelephonyManager.CALL_STATE_RINGING:
					//This code will execute when the phone has an incoming call
					LOG.d(TAG, "RINGING: incomingNumber: " + incomingNumber);

					service.putExtra("CALL_STATE", "RINGING");
					context.startService(service);
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					//This code will execute when the call is answered
					LOG.d(TAG, "OFFHOOK: incomingNumber: " + incomingNumber);

					service.putExtra("CALL_STATE", "OFFHOOK");
					context.startService(service);
					break;

				case TelephonyManager.CALL_STATE_IDLE:
					LOG.d(TAG, "IDLE: incomingNumber: " + incomingNumber);

					service.putExtra("CALL_STATE", "IDLE");
					context.startService(service);
					break;
				// Other states are only logged and no intent is sent.
				default:
					LOG.d(TAG, "UNKNOWN: state: " + state);
			}

		}
	}


	//------------------------------------------------------------------------------------------
	//  Inner class for writing the log to file
	//------------------------------------------------------------------------------------------
	private class InitiateWritingLogIncomingCallBR extends AsyncTask<String, Void, Void>
	{
		protected Void doInBackground(String... fileName)
		{
			// Only the first argument passed to execute is used.
			Global.writeLog(fileName[0]);
			return null;
		}

		protected void onPostExecute(Void unused)
		{
			LOG.d(TAG, "InitiateWritingLogMain: onPostExecute()");
		}
	}

}
