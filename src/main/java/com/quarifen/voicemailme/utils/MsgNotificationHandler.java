/*
 * Posts a status-bar notification for each missed-call message and keeps a running count of them.
 * StartNotification increments a counter stored as a string in the default shared preferences. It
 * then builds a notification whose title carries that count and whose tap opens MainActivity, and
 * posts it under one fixed ID. Finally it reports to the callback set by registerCallback. Because
 * the ID never changes, each new notification replaces the previous one rather than stacking.
 */
package com.quarifen.voicemailme.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarifen.voicemailme.MainActivity;
import com.quarifen.voicemailme.R;

public class MsgNotificationHandler {
    Context context;
    public static final String TAG =  "MsgNotificationHandler";

    //Notification vars
    private static final int MY_NOTIFICATION_ID = 1;
    private final CharSequence tickerText = "Missed call Msg received from ";
    private final CharSequence contentTitle = "MISSED Call Msg(s)!!!";
    private final CharSequence contentText = "Last call from: ";
    private Intent mNotificationIntent;
    private PendingIntent mContentIntent;

    MsgNotificationCallBack msgNotificationCallBack;

    public MsgNotificationHandler(Context mycontext){
        context = mycontext;
    }

    public void StartNotification(String incomingPhoneNumber) {
        mNotificationIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses and refreshes any matching PendingIntent, and FLAG_ONE_SHOT
        // lets the tap fire it only once.
        mContentIntent =  PendingIntent.getActivity(context, 0,
                mNotificationIntent,
                PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT
        );

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);          // Used to store global preferences for the application
        // The count is stored as a string; a stored value that is not an integer makes parseInt
        // throw before anything is shown.
        int mNotificationCount = Integer.parseInt(settings.getString("notification_count", "0"));
        mNotificationCount ++;
        // commit() writes synchronously, so the new count is saved before the notification is
        // built.
        settings.edit().putString("notification_count", String.valueOf(mNotificationCount)).commit();

        //Build and show notification
        Notification.Builder mNotificationBuilder;
        // With a stored count of 2, the title becomes "3 MISSED Call Msg(s)!!!" and the ticker
        // appends the caller's number to tickerText.
        mNotificationBuilder = new Notification.Builder(context)
                .setTicker(tickerText + incomingPhoneNumber)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(mNotificationCount + " " + contentTitle)
                .setContentIntent(mContentIntent)
                .setContentText(incomingPhoneNumber);
        //STATUS BAR NOTIFICATION
        NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(MY_NOTIFICATION_ID, mNotificationBuilder.build());


        // The callback receives true with no cause; this method has no failure report.
        if (msgNotificationCallBack != null) {
            //The notification has been shown; report it to the registered callback.
            msgNotificationCallBack.msgNotificationCBReturn(true, null);
        }//end if ( msgNotificationCallBack != null )
        else {
            LOG.e(TAG, "msgRecordingCallBack is NULL");
        }
    }

    /**
     * A later registration replaces the earlier callback.
     */
    public void registerCallback(MsgNotificationCallBack callbackClass) {
        LOG.d(TAG, "registerCallback()");
        msgNotificationCallBack = callbackClass;
    }

    public interface MsgNotificationCallBack {
        public void msgNotificationCBReturn(boolean status, String szFailureCause);
    }

}
