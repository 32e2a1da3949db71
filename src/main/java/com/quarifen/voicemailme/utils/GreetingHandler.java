/*
 * Sends the caller an SMS reply and, separately, plays a greeting followed by a tone.
 * greetingStart reads the preferences and checks the caller against a semicolon-separated number
 * list kept in filePhoneNumbers4MsgBlock.txt. Each new number is appended to that list, so a
 * number normally gets the SMS only on its first call. greetingStart and onCompletion both end in
 * GreetingHandleFinishedCB, which notifies the single listener set through registerCallback.
 * onCompletion depends on fields it does not set itself: the audio manager, the focus request
 * result and the saved speaker, volume and mode values that it restores.
 */
package com.quarifen.voicemailme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.quarifen.voicemailme.R;

public class GreetingHandler implements MediaPlayer.OnCompletionListener {
    Context context;
    AudioManager audioManager;
    MediaPlayer mpGreeting;
    MediaPlayer mpTone;

    /**
     * The Old values are the audio settings written back in onCompletion when the tone ends, so
     * they must hold the pre-playback state by then.
     */
    private boolean OldSpeakerStatus, NewSpeakerStatus;
    private int OldRingerVolumeValue, NewRingerVolumeValue, OldAudioMode;

    public static final String TAG = "GreetingHandler";
    GreetingAndToneFinishedCallback greetingAndToneFinishedCallBack;

    /**
     * Compared with AUDIOFOCUS_REQUEST_GRANTED in onCompletion; any other value, including the
     * default 0, skips player teardown and goes straight to the finished callback.
     */
    int audioManagerRequestFocusResult;
    AudioManager.OnAudioFocusChangeListener afChangeListener;

    SharedPreferences settings ;        // Used to store global preferences for the application
    boolean flag_disable_text ;

    public GreetingHandler(Context mycontext){
        LOG.d(TAG, "GreetingHandler(): context = " + mycontext);
        context = mycontext;
    }

    public void greetingStart(String callersPhoneNumber){
        LOG.d(TAG, "greetingStart(): callerPhoneNumber = " + callersPhoneNumber);
        // Preferences are read on every call, so a change to flag_disable_text applies from the
        // next caller on.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        flag_disable_text = settings.getBoolean("flag_disable_text", false);

        if(!flag_disable_text) {
            // An empty number skips the SMS; a null number throws here before the finished
            // callback is reached.
            if (callersPhoneNumber.length() != 0) {
                if (UtilsMiscellaneous.isValidPhoneNumber(callersPhoneNumber)) {
                    // This check also records the number, so a later call from it gets no SMS even
                    // if this send fails.
                    if (!isPhoneNumberInMsgBlockFile(callersPhoneNumber)) {
                        // Send SMS with the message from the greetings file
                        String msg = UtilsMiscellaneous.getMsgFromGreetingsFile(context);

                        // A send failure is only shown as a toast and logged; the finished
                        // callback below still runs.
                        try {
                            SmsManager smsManager = SmsManager.getDefault();
                            smsManager.sendTextMessage(callersPhoneNumber, null, msg, null, null);
                            Toast.makeText(context, "Message Sent", Toast.LENGTH_LONG).show();

                        } catch (Exception ex) {
                            Toast.makeText(context, ex.getMessage().toString(),
                                    Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    LOG.e(TAG, "ERROR: SMS not sent because The phone number is not good");
                }
            } else {
                LOG.e(TAG, "ERROR: SMS not sent because The phone number is not good");
            }
        }
        else {
            //SMS is disabled in global preferences
            LOG.e(TAG, "Settings: flag_disable_text is enabled");
        }
        // Reached on every path above, so the listener hears back whether or not an SMS went out.
        GreetingHandleFinishedCB();
    }

    private boolean isPhoneNumberInMsgBlockFile(String callerPhoneNumber){
        String fileString = UtilsMiscellaneous.readFileString(context, "filePhoneNumbers4MsgBlock.txt");
        // Whitespace is stripped before matching, so "555 0100" is compared as "5550100".
        callerPhoneNumber = callerPhoneNumber.trim().replaceAll("\\s+", "").replaceAll("\\n", "");
        LOG.d(TAG, "isPhoneNumberInMsgBlockFile(): callerPhoneNumber = " + callerPhoneNumber);
        LOG.d(TAG, "isPhoneNumberInMsgBlockFile(): fileString = "+ fileString);
        // readFileString reports failures through these exact strings. A missing file is created
        // holding just this number, so the next call from it is matched.
        if(fileString.equals("ERROR=FILE_ERROR_FILE_NOT_FOUND")){
            // Create file
            fileString = callerPhoneNumber+";";
            UtilsMiscellaneous.saveIntoFile(context, fileString, "filePhoneNumbers4MsgBlock.txt");
            return false;
        }
        else if(fileString.equals("ERROR=FILE_ERROR_IO_EXCEPTION")) {
            //something got wrong. We won't allow more storage read/write in this case.
            return false;
        }
        else if(fileString.equals("ERROR=FILE_ERROR")) {
            //something got wrong. We won't allow more storage read/write in this case.
            return false;
        }
        else {
            fileString.trim();
            fileString.replaceAll("\\s+","");
            fileString = fileString.replaceAll("\\n", "");

            //Check number
            String[] phoneNumberInBlockList = fileString.split(";");

            LOG.d(TAG, "BlockPhoneNumberList Length = " + phoneNumberInBlockList.length);
            for(int i = 0; i< phoneNumberInBlockList.length; i++){
                LOG.d(TAG, "phoneNumberInBlockList["+i+"]=" + phoneNumberInBlockList[i]+ " -- "+ callerPhoneNumber);
                if(phoneNumberInBlockList[i].equalsIgnoreCase(callerPhoneNumber)){
                    //Number found in BlockList
                    LOG.d(TAG, "Number found in block list = " + phoneNumberInBlockList[i]);
                    return true;
                }
            }

            //This is a stranger call. Thus, we need to add this number to filePhoneNumbers4MsgBlock.txt
            String newBlockPhoneNumberListString = fileString + callerPhoneNumber+";";
            UtilsMiscellaneous.saveIntoFile(context, newBlockPhoneNumberListString, "filePhoneNumbers4MsgBlock.txt");
            return false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp){
        LOG.d(TAG, "onCompletion(): outside");

        // When the greeting ends, its player is released and the tone starts. This object listens
        // to the tone too, so this method runs again when the tone ends, and the listener is told
        // then.
        if(mp==mpGreeting && audioManagerRequestFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOG.d(TAG, "onCompletion(): mpGreeting");
            // The greeting player is released here and must not be used again; the tone gets a
            // fresh player.
            mpGreeting.pause();
            mpGreeting.stop();
            mpGreeting.release();

            mpTone = MediaPlayer.create(context, R.raw.leave_message_tone);

            mpTone.start();
            mpTone.setOnCompletionListener(this);
            return;
        }

        if(mp==mpTone && audioManagerRequestFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOG.d(TAG, "onCompletion(): mpTone");
            mpTone.pause();
            mpTone.stop();
            mpTone.release();
            // Restore the previous audio settings
            audioManager.setSpeakerphoneOn(OldSpeakerStatus);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, OldRingerVolumeValue, 0);
            audioManager.setMode(OldAudioMode);
            // Read back only for the log line below.
            NewSpeakerStatus = audioManager.isSpeakerphoneOn();
            // Focus is given up only after the settings are restored, using the listener held in
            // afChangeListener.
            audioManager.abandonAudioFocus(afChangeListener);
            LOG.e(TAG, "RESET: SpeakerStatus=" + NewSpeakerStatus + "; RingerVolume=" + OldRingerVolumeValue);
        }

        // Runs once a sequence: after the tone, or after the greeting when no tone follows.
        GreetingHandleFinishedCB();
    }

    public interface GreetingAndToneFinishedCallback {
        void greetingAndToneFinishedCBReturn();
    }

    /**
     * Without a registered listener the end of the sequence is only logged.
     */
    public void GreetingHandleFinishedCB() {
        if(greetingAndToneFinishedCallBack!=null){
            greetingAndToneFinishedCallBack.greetingAndToneFinishedCBReturn();
        }//end if ( greetingAndToneFinishedCallBack != null )
        else
            LOG.e(TAG,"greetingAndToneFinishedCallBack is NULL");
    }//end GreetingHandleFinishedCB

    /**
     * Only one listener is held; a later registration replaces the earlier one.
     */
    public void registerCallback(GreetingAndToneFinishedCallback callbackClass){
        greetingAndToneFinishedCallBack = callbackClass;
    }
}
