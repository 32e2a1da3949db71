package com.quarifen.voicemailme;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quarifen.voicemailme.activities.AcceptCallActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of a call: the PHONE_STATE broadcast and the call states, the services and
 * activities that Android starts for the app, and an audio source that delivers the caller's voice
 * in real time.
 */
public class CallHost {
    public static final String CALLER = "+15551234567";

    /** How many times AcceptCallActivity ran, and how many call states reached the service. */
    public int acceptCalls = 0;
    public int callStates = 0;
    private ServiceController<IncomingCallService> service;
    private int startId = 0;

    public CallHost() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (i * 7);
                }
                try {
                    Thread.sleep(sizeInBytes / 16); // 8000 Hz, 16 bit: 16 bytes a millisecond
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    public static void release() {
        ShadowAudioRecord.clearSource();
    }

    public void phoneStateBroadcast() {
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CALLER));
        run();
    }

    public void callState(int state) {
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state, CALLER);
        run();
    }

    /** Lets the phone ring on for millis. */
    public void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * Does what Android does with what the app started: IncomingCallService is created once,
     * gets each intent and is destroyed when it stops itself; AcceptCallActivity is run.
     */
    public void run() {
        boolean started = true;
        while (started) {
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            Intent intent;
            while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
                started = true;
                if (intent.hasExtra("CALL_STATE")) {
                    callStates++;
                }
                if (service == null) {
                    service = Robolectric.buildService(IncomingCallService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
            intent = shadowOf(AppHost.app()).peekNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(AcceptCallActivity.class.getName())) {
                started = true;
                shadowOf(AppHost.app()).getNextStartedActivity();
                Robolectric.buildActivity(AcceptCallActivity.class, intent).setup();
                acceptCalls++;
            }
        }
    }

    public static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }
}
