package com.quarifen.voicemailme;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.quarifen.voicemailme.MsgsDataBase.MsgsContentProvider;
import com.quarifen.voicemailme.utils.GreetingHandler;
import com.quarifen.voicemailme.utils.MsgRecordingHandler;
import com.quarifen.voicemailme.utils.UtilsMiscellaneous;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    CallHost phone;

    @Before
    public void setUp() {
        AppHost.setUpContacts();
        AppHost.addContact("Grace Hopper", CallHost.CALLER);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("t_call", "3000").commit();
        phone = new CallHost();
        CallHost.sms().clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        CallHost.release();
    }

    void unansweredCall() throws Exception {
        phone.phoneStateBroadcast();
        phone.callState(TelephonyManager.CALL_STATE_RINGING);
        phone.passTime(3000);
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        final long recorded = recordedBytes();
        AppHost.waitUntil(new Callable<Boolean>() { // the caller leaves a message
            public Boolean call() {
                return recordedBytes() > recorded + 44 + 8000;
            }
        });
        phone.callState(TelephonyManager.CALL_STATE_IDLE);
    }

    static long recordedBytes() {
        long bytes = 0;
        for (File wav : recordings()) {
            bytes += wav.length();
        }
        return bytes;
    }

    static Cursor storedMsgs() {
        return AppHost.app().getContentResolver().query(MsgsContentProvider.CONTENT_URI, null, null, null, "_id");
    }

    static File[] recordings() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.quarifen.voicemailme/files");
        File[] wavs = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".wav");
            }
        });
        return wavs == null ? new File[0] : wavs;
    }

    /** Checks the WAV header of an 8000 Hz 16-bit mono recording and returns its data size. */
    static int wavDataSize(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(bytes.length - 44, header.getInt(40));
        return header.getInt(40);
    }

    static Notification msgNotification() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void anUnansweredCallBecomesAStoredMessage() throws Exception {
        unansweredCall();

        assertEquals(1, phone.acceptCalls);
        ShadowSmsManager.TextSmsParams sms = CallHost.sms().getLastSentTextMessageParams();
        assertEquals(CallHost.CALLER, sms.getDestinationAddress());
        assertEquals(UtilsMiscellaneous.getMsgFromGreetingsFile(AppHost.app()).trim(), sms.getText().trim());
        Cursor msgs = storedMsgs();
        assertEquals(1, msgs.getCount());
        msgs.moveToFirst();
        assertEquals(CallHost.CALLER, msgs.getString(msgs.getColumnIndex("phone_number")));
        assertTrue(msgs.getString(msgs.getColumnIndex("recorded_uri"))
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals("false", msgs.getString(msgs.getColumnIndex("read_flag")));
        msgs.close();
        assertEquals(1, recordings().length);
        assertTrue(wavDataSize(recordings()[0]) > 8000);
        List<String> nativeCommands = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JniAudioApis")) {
            nativeCommands.add(item.msg);
        }
        assertTrue(nativeCommands.containsAll(Arrays.asList("sendStartCommand(): NativeFix.nativeSetCMD() done",
                "sendStopCommand(): NativeFix.nativeSetCMD() done")));
        Notification notification = msgNotification();
        assertEquals("1 MISSED Call Msg(s)!!!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Grace Hopper", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        CallHost.sms().clearLastSentTextMessageParams();
        unansweredCall();

        assertEquals(2, phone.acceptCalls);
        assertNull(CallHost.sms().getLastSentTextMessageParams());
        assertEquals(2, storedMsgs().getCount());
        assertEquals("2 MISSED Call Msg(s)!!!", msgNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aCallAnsweredBeforeTcallLeavesNoMessage() throws Exception {
        phone.phoneStateBroadcast();
        phone.callState(TelephonyManager.CALL_STATE_RINGING);
        phone.passTime(1000);
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.passTime(5000);
        phone.callState(TelephonyManager.CALL_STATE_IDLE);

        assertEquals(0, phone.acceptCalls);
        assertNull(CallHost.sms().getLastSentTextMessageParams());
        assertEquals(0, storedMsgs().getCount());
    }

    @Test
    public void theGreetingGoesOnceToEachNumber() {
        GreetingHandler greeting = new GreetingHandler(AppHost.app());
        greeting.greetingStart(CallHost.CALLER);
        assertEquals(CallHost.CALLER, CallHost.sms().getLastSentTextMessageParams().getDestinationAddress());
        CallHost.sms().clearLastSentTextMessageParams();

        greeting.greetingStart("+1 555 123 4567");
        greeting.greetingStart("Number Unknown");
        assertNull(CallHost.sms().getLastSentTextMessageParams());

        greeting.greetingStart("+15557654321");
        assertEquals("+15557654321", CallHost.sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(CallHost.CALLER + ";+15557654321;\n",
                UtilsMiscellaneous.readFileString(AppHost.app(), "filePhoneNumbers4MsgBlock.txt"));
    }

    /**
     * Records with the given audio source until the recording ends, then stops it as the call's
     * end does; returns the results of the end and of the stop.
     */
    static List<Object[]> recordUntilItEnds(ShadowAudioRecord.AudioRecordSource source) throws Exception {
        ShadowAudioRecord.setSource(source);
        final List<Object[]> results = new ArrayList<Object[]>();
        MsgRecordingHandler recording = new MsgRecordingHandler(AppHost.app());
        recording.registerCallback(new MsgRecordingHandler.MsgRecordingCallBack() {
            public void msgRecordingCBReturn(boolean status, String szFailureCause, Uri uri) {
                results.add(new Object[]{status, szFailureCause, uri});
            }
        });
        recording.StartRecording();
        AppHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        recording.StopRecording();
        return results;
    }

    @Test
    public void aRecordingEndsAtTwoMinutesOrOnAnError() throws Exception {
        // a source that never waits fills two minutes at once
        List<Object[]> results = recordUntilItEnds(new ShadowAudioRecord.AudioRecordSource() {
        });
        assertEquals(true, results.get(0)[0]);
        assertEquals("AudioRecorderSuccessful", results.get(0)[1]);
        assertTrue(results.get(0)[2] != null);
        assertEquals(false, results.get(1)[0]);
        assertEquals(120 * 16000, wavDataSize(recordings()[0]));

        results = recordUntilItEnds(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return -3;
            }
        });
        assertEquals(false, results.get(0)[0]);
        assertEquals("AudioRecord read error -3", results.get(0)[1]);
        assertNull(results.get(0)[2]);

        // a file where the recordings' folder belongs: no recording can be set up
        File folder = recordings()[0].getParentFile();
        for (File wav : recordings()) {
            wav.delete();
        }
        folder.delete();
        folder.createNewFile();
        results = recordUntilItEnds(new ShadowAudioRecord.AudioRecordSource() {
        });
        assertEquals(false, results.get(0)[0]);
        assertEquals("Couldn't create recording audio file", results.get(0)[1]);
        assertEquals(false, results.get(1)[0]);
    }

    @Test
    public void eachCallStateReachesTheServiceOnce() {
        phone.phoneStateBroadcast();
        phone.phoneStateBroadcast(); // another call rang before
        int callStates = phone.callStates;
        phone.callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(callStates + 1, phone.callStates);
    }
}
