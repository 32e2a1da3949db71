package com.quarifen.voicemailme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;

import com.quarifen.voicemailme.IncomingCallService;
import com.quarifen.voicemailme.utils.LOG;

/**
 * Started by IncomingCallService when Tcall expires: takes the ringing call, finishes, and tells
 * the service with "AcceptCallActivityFinished" so that the greeting and recording go on.
 */
public class AcceptCallActivity extends Activity {
    public static final String TAG = "AcceptCallActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.d(TAG, "onCreate()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            try {
                telecomManager.acceptRingingCall();
            } catch (SecurityException e) {
                LOG.e(TAG, "ERROR: acceptRingingCall(): " + e);
            }
        }

        finish();

        Intent service = new Intent(this, IncomingCallService.class);
        service.putExtra("AcceptCallActivityFinished", true);
        startService(service);
    }
}
