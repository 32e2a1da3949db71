/*
 * Drives one incoming call from ringing to a stored voice message, fed by call-state intents from
 * IncomingCallBR and by callbacks from its handlers. A first RINGING starts the Tcall countdown;
 * when it expires before the call is answered, AcceptCallActivity is launched, and a later intent
 * with "AcceptCallActivityFinished" set starts the greeting. The greeting callback starts
 * recording, an IDLE after OFFHOOK stops it, the recording callback inserts a row through
 * MsgsContentProvider and raises a notification, and the notification callback ends the service
 * either way. prevCallState, TcallRunning and the started and recording flags are shared across
 * these steps, and stopSelfService resets them.
 */
package com.quarifen.voicemailme;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.quarifen.voicemailme.MsgsDataBase.MsgsContentProvider;
import com.quarifen.voicemailme.activities.AcceptCallActivity;
import com.quarifen.voicemailme.utils.ContactsReadHandler;
import com.quarifen.voicemailme.utils.GreetingHandler;
import com.quarifen.voicemailme.utils.LOG;
import com.quarifen.voicemailme.utils.MsgNotificationHandler;
import com.quarifen.voicemailme.utils.MsgRecordingHandler;
import com.quarifen.voicemailme.utils.UtilsMiscellaneous;
import com.ixvevex.nativelibs.callrecording.JniAudioApis;

public class IncomingCallService extends Service implements GreetingHandler.GreetingAndToneFinishedCallback,
		MsgRecordingHandler.MsgRecordingCallBack, MsgNotificationHandler.MsgNotificationCallBack
{
	public static final String TAG = "IncomingCallService";

	Context context;

	//Tcall implementation
	long TcallTimeOut = 12000;
	/**
	 * Countdown, in milliseconds of TcallTimeOut, that must finish before the service takes the
	 * call over; if the call goes off-hook while it still runs, the user answered and the service
	 * quits.
	 */
	CountDownTimer Tcall;

	String incomingPhoneNumber = null; // incoming number
	String incomingPhNumToBeStored = null; //caller number to store in database; "Unknown Number" is stored if it is empty
	String currCallState = null;       //current call state
	/**
	 * Kept as the string "NULL" rather than null because it is switched on, and a string switch
	 * needs a non-null value; stopSelfService puts it back to "NULL".
	 */
	String prevCallState = "NULL";       //previous call state

	boolean TcallRunning = false;

	GreetingHandler greetingHandler;
	MsgRecordingHandler msgRecordingHandler;
	MsgNotificationHandler msgNotificationHandler;

	/**
	 * Set by the first RINGING and required before an accept-finished intent may start the
	 * greeting.
	 */
	boolean isServiceStarted = false;
	/**
	 * Tells the IDLE-after-OFFHOOK case whether to stop a recording or just end the service.
	 */
	boolean isRecordingStarted = false;
	/**
	 * Once true, the state switches stop writing prevCallState, so the "NULL" reset made by
	 * stopSelfService is not overwritten in the same command.
	 */
	boolean stopSelfServiceCalled = false;

	public IncomingCallService()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		LOG.d(TAG, "onCreate()");
		isServiceStarted = false;
		isRecordingStarted = false;
		stopSelfServiceCalled = false;

		prevCallState = "NULL";
		context = getApplicationContext();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LOG.d(TAG, "onStartCommand(): intent = " + intent + "; startId = " + startId);
		// START_STICKY restarts deliver a null intent; it is only logged and startInForeground is
		// skipped.
		if (intent == null)
		{
			LOG.e(TAG, "intent is NULL");
		}
		else
		{
			//if intent is set from AcceptCall Activity, just send start recording signal
			if (intent.getBooleanExtra("AcceptCallActivityFinished", false) == true)
			{
				LOG.d(TAG, "AcceptCallActivityFinished started the service; isServiceStarted = " + isServiceStarted);
				if (isServiceStarted)
				{
					// Only valid after a RINGING has started the service; otherwise the intent is
					// out of order and the service ends.
					HandleAcceptCallFinished();
				}
				else
				{
					// This just indicates that SERVICE IS NOT STARTED -- WRONG STATE
					LOG.e(TAG, "ERROR: service was not started -- check");
					stopSelfService();
				}
			}

			//Enter here when AcceptCall Activity is not finished and BR sends start service with call state
			else
			{
				currCallState = intent.getStringExtra("CALL_STATE");
				incomingPhoneNumber = intent.getStringExtra("CallerPhoneNumber");
				LOG.d(TAG, "currCallState = " + currCallState + "; prevCallState = " + prevCallState + "; incomingPhoneNumber = " + incomingPhoneNumber + "; TcallRunning = " + TcallRunning);
				switch (currCallState){
					case "RINGING":
						switch (prevCallState){
							case "NULL":
								// Only the first RINGING captures the number to store, so repeated
								// RINGING updates leave it unchanged.
								incomingPhNumToBeStored = incomingPhoneNumber;
								startTcall();
								break;

							case "RINGING":
								LOG.d(TAG, "Do nothing, just ignore");
								break;

							case "IDLE":
								LOG.e(TAG, "ERROR: Wrong state");
								break;

							case "OFFHOOK":
								LOG.e(TAG, "ERROR: new incomingCall when already device in call (recording or anything might be ongoing in this service)");
								break;

							default:
								LOG.e(TAG, "ERROR: Invalid prevCallState=" + prevCallState);
								stopSelfService();
								break;
						}

						if (!isServiceStarted)
							isServiceStarted = true;
						else
							LOG.e(TAG, "RINGING: Service is already started");

						if(stopSelfServiceCalled == false)
							prevCallState = "RINGING";

						break;

					case "IDLE":
						switch (prevCallState){
							case "NULL":
								stopSelfService();
								break;

							case "RINGING":
								stopSelfService();
								break;

							case "OFFHOOK":
								// Recording starts only after the greeting callback, so IDLE
								// before that point means there is nothing to save.
								if (!isRecordingStarted)
								{
									//should not enter here
									LOG.d(TAG, "IDLE -- Recording NOT started yet; kill the service");
									stopSelfService();
								}
								else
								{
									if(msgRecordingHandler != null)
									{
										LOG.d(TAG, "IDLE -- Recording started already; Follow rest of messaging procedure");
										// Stopping leads to msgRecordingCBReturn, which continues
										// with the database insert and notification.
										msgRecordingHandler.StopRecording();
									}
									else LOG.e(TAG, "SOMETHING WRONG: msgRecordingHandler is null");
								}
								break;

							case "IDLE":
								LOG.e(TAG, "ERROR: Wrong state -- check");
								stopSelfService();
								break;

							default:
								LOG.e(TAG, "ERROR: Invalid prevCallState=" + prevCallState);
								stopSelfService();
								break;
						}

						if(stopSelfServiceCalled == false)
							prevCallState = "IDLE";

						break;

					case "OFFHOOK":
						switch (prevCallState){
							case "NULL":
								stopSelfService();
								break;

							case "RINGING":
								// Tcall still running means the user answered before the timeout;
								// once it has finished, the off-hook state belongs to the
								// accept-call flow and the service keeps running.
								if (TcallRunning)
								{
									stopSelfService();
								}
								else
								{
									LOG.d(TAG, "Tcall is not running, so let the service run");
								}
								break;

							case "OFFHOOK":
								//Do nothing, just let the service run
								break;

							case "IDLE":
								LOG.e(TAG, "ERROR: Wrong State -- see what happened");
								stopSelfService();
								break;

							default:
								LOG.e(TAG, "ERROR: Invalid prevCallState=" + prevCallState);
								stopSelfService();
								break;
						}

						if(stopSelfServiceCalled == false)
							prevCallState = "OFFHOOK";

						break;

					default:
						LOG.e(TAG, "ERROR: Wrong currCallState= " + currCallState + ";prevCallState=" + prevCallState);
						stopSelfService();
						break;
				}
			}

			// Runs for every non-null intent, including those where stopSelfService was already
			// called in this command.
			startInForeground();
		}

		return Service.START_STICKY;
	}

	private void startInForeground()
	{
		NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this).setOngoing(false).setSmallIcon(R.drawable.icon_animation);
		Notification notification = builder.build();
		// The fixed id 101 means repeated calls replace the same foreground notification instead
		// of adding new ones.
		startForeground(101, notification);
	}

	private void startTcall()
	{

		// Read the preference settings for TcallTimeOut delay
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preference is stored as a string of milliseconds, e.g. "12000" gives a 12-second
		// wait.
		String timerValue = prefs.getString("t_call", "12000");
		TcallTimeOut = Long.parseLong(timerValue);
		LOG.d(TAG, "startTcall(): TcallTimeOut = " + TcallTimeOut + ";TcallRunning=" + TcallRunning);

		if (TcallRunning == false)
		{
			// The interval equals the total time, so ticks serve only for logging and the real
			// work happens in onFinish.
			Tcall = new CountDownTimer(TcallTimeOut, TcallTimeOut)
			{
				public void onTick(long millisUntilFinished)
				{
					LOG.d(TAG, "Tcall - onTick");
				}

				public void onFinish()
				{
					LOG.d(TAG, "Tcall --- Timer Expired (onFinish()) -- TcallRunning set to False");

					// cancelTcall after launching the activity clears TcallRunning, so the next
					// OFFHOOK is treated as part of the accept-call flow rather than as a user
					// answer.
					handleIncomingCallBackground();
					cancelTcall();
				}
			}.start();

			TcallRunning = true;
			LOG.d(TAG, "TcallRunning set to TRUE");

			// With a zero timeout, cancelling here clears the TcallRunning flag set just above, so
			// a later OFFHOOK lets the service run.
			if (TcallTimeOut == 0)
			{
				cancelTcall();
			}
		}
	}

	private void cancelTcall()
	{
		LOG.d(TAG, "cancelTcall() --- Tcall=" + Tcall + ";TcallRunning=" + TcallRunning);
		if (Tcall != null)
		{
			Tcall.cancel();
			TcallRunning = false;
		}
	}

	private void stopSelfService()
	{
		LOG.d(TAG, "stopSelfService()");
		// The timer is cancelled before stopSelf so its onFinish cannot launch the accept activity
		// after the service has been told to stop.
		cancelTcall();
		isServiceStarted = false;
		isRecordingStarted = false;
		stopSelfServiceCalled = true;
		prevCallState = "NULL";
		stopSelf();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LOG.d(TAG, "onDestroy()");

		if(Tcall != null)
		{
			TcallRunning = false;
			Tcall.cancel();
		}

		isServiceStarted = false;
		isRecordingStarted = false;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		LOG.d(TAG, "onBind()");
		// Returning null makes the service start-only; all input arrives through onStartCommand.
		return null;
	}

	private void handleIncomingCallBackground()
	{
		LOG.d(TAG, "handleIncomingCallBackground(); incomingPhoneNumber = " + incomingPhoneNumber);
		Intent incomingCall = new Intent(this, AcceptCallActivity.class);
		// start the activity connect to the specified class
		incomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(incomingCall);
	}

	private void HandleAcceptCallFinished()
	{
		LOG.d(TAG, "HandleAcceptCallFinished()");

		//initialize JniAudioAPIS before recording (inbuilt lib)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			JniAudioApis audioApis = JniAudioApis.getInstance();
			audioApis.init();
		}

		//play greeting and tone
		greetingHandler = new GreetingHandler(this);
		greetingHandler.registerCallback(this);
		// Completion arrives in greetingAndToneFinishedCBReturn, which starts the recording.
		greetingHandler.greetingStart(incomingPhNumToBeStored);
	}

	@Override
	public void greetingAndToneFinishedCBReturn()
	{
		LOG.e(TAG, "greetingAndToneFinishedCBReturn() --- Received");

		msgRecordingHandler = new MsgRecordingHandler(getApplicationContext());
		msgRecordingHandler.registerCallback(this);

		// Set before StartRecording so that an IDLE arriving during recording stops it and saves
		// the message instead of ending the service.
		isRecordingStarted = true;
		msgRecordingHandler.StartRecording();
	}

	@Override
	public void msgRecordingCBReturn(boolean Success, String failureCause, Uri fileURI)
	{
		LOG.d(TAG, "msgRecordingCBReturn(); Success=" + Success + "; failureCause=" + failureCause + "; fileURI=" + fileURI);
		// A successful result without a file URI is handled as a failure.
		if ((Success == true) && (fileURI != null))
		{
			InsertRecordingInDatabase(fileURI);
		}
		else // if unsuccessful recording
		{
			Toast.makeText(context, "FAILED: " + failureCause, Toast.LENGTH_LONG).show();
			stopSelfService();
		}
	}

	private void InsertRecordingInDatabase(Uri fileURI)
	{
		LOG.d(TAG, "InsertRecordingInDatabase(): incomingPhNumToBeStored = " + incomingPhNumToBeStored);
		Long recordingTimeMillis = System.currentTimeMillis();

		// Null or empty numbers are stored as "Unknown Number", which then fails the phone-number
		// check below and is shown unchanged.
		if ((incomingPhNumToBeStored == null) || (incomingPhNumToBeStored.length() == 0))
			incomingPhNumToBeStored = "Unknown Number";

		if ((incomingPhNumToBeStored.length() == 0) && (fileURI.toString().length() == 0))
		{
			LOG.e(TAG, "incomingPhNumToBeStored.length() == 0 && fileURI.toString().length() == 0");
			stopSelfService();
		}

		ContentValues values = new ContentValues();
		values.put("phone_number", incomingPhNumToBeStored);
		// Stored as the decimal string of epoch milliseconds, and read_flag as the string "false".
		values.put("recorded_time_millis", recordingTimeMillis.toString());
		values.put("recorded_uri", fileURI.toString());
		values.put("read_flag", "false");

		getContentResolver().insert(MsgsContentProvider.CONTENT_URI, values);

		//looks up incomingPhNumToBeStored in contact database and replaces it with corresponding name accordingly
		//else retains the number as it is
		String phoneNumOrName = incomingPhNumToBeStored;
		if (UtilsMiscellaneous.isValidPhoneNumber(incomingPhNumToBeStored))
		{
			new ContactsReadHandler(context);
			// Replaces the number with a contact name for the notification text only; the database
			// row keeps the number.
			phoneNumOrName = ContactsReadHandler.getContactName(incomingPhNumToBeStored);
		}

		initiateNotification(phoneNumOrName);
	}

	private void initiateNotification(String phoneNumOrName)
	{
		LOG.d(TAG, "initiateNotification(): phoneNumOrName = " + phoneNumOrName);

		msgNotificationHandler = new MsgNotificationHandler(this);

		msgNotificationHandler.registerCallback(this);
		msgNotificationHandler.StartNotification(phoneNumOrName);
	}

	@Override
	public void msgNotificationCBReturn(boolean Success, String failureCause)
	{
		// Both outcomes end the service; failure also shows the cause in a long toast.
		if (Success == true)
		{
			LOG.d(TAG, "msgNotificationCBReturn() --- Success");
			stopSelfService();
		}
		else
		{
			Toast.makeText(context, "FAILED: " + failureCause, Toast.LENGTH_LONG).show();
			LOG.e(TAG, "ERROR: msgNotificationCBReturn() --- failed");
			stopSelfService();
		}
	}
}
