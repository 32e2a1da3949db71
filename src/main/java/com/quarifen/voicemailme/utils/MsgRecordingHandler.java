/*
 * Records audio to a file, registers a successful recording in MediaStore and reports the result.
 * Below API 23, StartRecording uses MediaRecorder to record AMR-NB into a 3GP file, falling back
 * to WAV if MediaRecorder.start fails. From API 23 on, it uses ExtAudioRecorder to write a WAV
 * file. Every outcome ends in stopRecordingAndSendCB: StopRecording, the two-minute limit, a
 * report from ExtAudioRecorder, or a setup failure. That method tears down whichever recorder
 * exists, deletes unusable files, inserts the kept file into MediaStore and calls the registered
 * MsgRecordingCallBack. The flags and file fields are shared across these paths, and each stop
 * clears them.
 */
package com.quarifen.voicemailme.utils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MsgRecordingHandler implements ExtAudioRecorder.ExtAudioRecorderCallBack {
    public static final String TAG =  "MsgRecordingHandler";
    Context context;
    MediaRecorder mediaRecorder;
    File recordedFile, recordedFileWav;
    /**
     * Assigned only by a successful stop; the callback receives whatever value it holds.
     */
    Uri recordedFileUri = null;
    /**
     * Chooses the status StopRecording reports; set by StartRecording and cleared on every stop.
     */
    boolean bRECORDING_ONGOING = false;
    /**
     * True only between a successful MediaRecorder.start() and the next stop, and guards the call
     * to stop().
     */
    boolean bRecordingStarted = false ;
    /**
     * Stamps temp file names from two-digit year to seconds plus zone offset; createTempFile adds
     * random digits, so names stay unique within one second.
     */
    DateFormat df = new SimpleDateFormat("yyMMddHHmmssZ");
    File path = null;
    ExtAudioRecorder extAudioRecorder = null;

    /**
     * Stays NONE unless a recorder's start() returned normally.
     */
    enum RecordingType {NONE, AMR, WAV};
    RecordingType recordingType = RecordingType.NONE;

    MsgRecordingCallBack msgRecordingCallBack;

    public MsgRecordingHandler(Context myContext){
        context = myContext;
        LOG.d(TAG, "MsgRecordingHandler()");
        bRECORDING_ONGOING = false;
    }

    public void StartRecording() {
        LOG.d(TAG, "StartRecording()");
        // If the folder can't be made, createTempFile below throws and the failure is reported
        // through the callback.
        path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.quarifen.voicemailme/files/");
        path.mkdirs();
        // Below API 23 the voice-call source is recorded through MediaRecorder; from 23 on, only
        // the WAV recorder is used.
        if (Build.VERSION.SDK_INT < 23)
        {
            record3gp();
        }
        else {
            recordWav();
        }

        // A recorder whose setup failed has already been cleaned up and reported.
        bRECORDING_ONGOING = (recordingType != RecordingType.NONE);
    }

    public void StopRecording() {
        LOG.d(TAG, "StopRecording()");

        if (bRECORDING_ONGOING) {
            // After an automatic stop at the two-minute limit, bRECORDING_ONGOING is already
            // false, so a later StopRecording reports false and finds nothing left to release.
            stopRecordingAndSendCB(true,"Recording stopped at call from Stop Recording");
        }
        else{
            stopRecordingAndSendCB(false,"Recording stopped at call from Stop Recording");
        }
    }

    private void stopRecordingAndSendCB(boolean bStatus, String szFailureCause){

        LOG.d(TAG, "stopRecordingAndSendCB(): Success = " + bStatus + "; failureCause = " + szFailureCause +
                "; mediaRecorder = " + mediaRecorder + "; extAudioRecorder = " + extAudioRecorder);

        // State is cleared first, so a repeated call finds both recorders null and does no
        // teardown twice.
        recordingType = RecordingType.NONE;
        bRECORDING_ONGOING = false;
        if(mediaRecorder != null) {
            // MediaRecorder.stop() is called only after start() succeeded. Otherwise the result is
            // a failure and the partial 3GP file is removed. A stop that throws is a failure too.
            if(bRecordingStarted) {
                try {
                    mediaRecorder.stop();

                } catch (RuntimeException e) {
                    LOG.e(TAG, "RuntimeException on MediaRecorder.stop: " + e);
                    bStatus = false;
                    szFailureCause = "RuntimeException on MediaRecorder.stop";
                }
            }
            else{
                bStatus = false;
                //If file was created earlier, it needs to be deleted
                if(recordedFile != null && recordedFile.exists()){
                    recordedFile.delete();
                }
            }

            // reset and release run whether or not stop() succeeded; nulling the field makes later
            // calls skip this block.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            bRecordingStarted = false;
        }

        if(extAudioRecorder != null){
            try{
                // A true result from release() makes the whole stop a success, whatever status was
                // passed in; false keeps the incoming status.
                if(extAudioRecorder.release()){
                    bStatus = true;
                    szFailureCause = "AudioRecorderSuccessful";
                }
            }
            catch (IOException e){
                LOG.e(TAG, "IOException in extAudioRecorder.release()");
                szFailureCause = "IOException in extAudioRecorder.release()";
            }
            catch (Exception e){
                LOG.e(TAG, "Exception in extAudioRecorder.release()");
                szFailureCause = "IOException in extAudioRecorder.release()";
            }
            // Nulled even after an exception, so the next stop does not release it again.
            extAudioRecorder = null;
        }
        else{
            // Without a WAV recorder, any WAV file left from setup is removed. A recording already
            // registered in MediaStore is no longer held here.
            if(recordedFileWav != null){
                if(recordedFileWav.exists()) {
                    recordedFileWav.delete();
                }
            }
        }

        // Only a successful stop registers a file; failures leave MediaStore untouched.
        if (bStatus) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, "My Missed Call Messages Recording");
            values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis());
            // The WAV file is chosen only when release() succeeded in this call; otherwise the 3GP
            // file is used if one exists.
            if( (recordedFileWav!=null) && (szFailureCause.equals("AudioRecorderSuccessful") ) ) {
                values.put(MediaStore.Audio.Media.DATA, recordedFileWav.getAbsolutePath());
                recordedFileWav = null;
            } else {
                if(recordedFile!=null) {
                    values.put(MediaStore.Audio.Media.DATA, recordedFile.getAbsolutePath());
                } else {
                    LOG.e(TAG, "recordedFileWav or recordedFile are NULL!!!");
                }
            }

            // The row points MediaStore at the file's absolute path through DATA; the returned URI
            // is what the callback passes on.
            recordedFileUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        // Called on every stop, success or failure.
        if (msgRecordingCallBack != null) {
            msgRecordingCallBack.msgRecordingCBReturn(bStatus, szFailureCause, recordedFileUri);
        }//end if ( msgRecordingCallBack != null )
        else {
            LOG.e(TAG, "msgRecordingCallBack is NULL");
        }
    }

    //Callback for the result of a recording
    public interface MsgRecordingCallBack {
        public void msgRecordingCBReturn(boolean status, String szFailureCause, Uri recordedFileUriToBeSend);
    }

    public void registerCallback(MsgRecordingCallBack callbackClass) {
        LOG.d(TAG, "registerCallback()");
        msgRecordingCallBack = callbackClass;
    }

    @Override
    public void extAudioRecorderCBReturn(boolean bStatus, String szFailureCause) {
        LOG.d(TAG, "extAudioRecorderCBReturn(); Success=" + bStatus +"; failureCause=" +
                szFailureCause);
        if(bStatus){
            stopRecordingAndSendCB(true,szFailureCause);
        }
        else{
            stopRecordingAndSendCB(false, szFailureCause);
        }
    }

    private void recordWav(){
        LOG.d(TAG, "recordWav()");
        // Registering this object routes ExtAudioRecorder's finish report to
        // extAudioRecorderCBReturn.
        extAudioRecorder = ExtAudioRecorder.getInstanse(context,true);
        extAudioRecorder.registerCallback(this);
        // Each setup failure below reports through stopRecordingAndSendCB and returns, leaving
        // recordingType NONE so StartRecording marks nothing as ongoing.
        try {
            recordedFileWav = File.createTempFile("REC_" + df.format(Calendar.getInstance().getTime()), ".wav", path);
        } catch (IOException e) {
            LOG.e(TAG, "Couldn't create recording audio file");
            Toast.makeText(context, "ERROR: Does not have permission to create recording!!!" + e, Toast.LENGTH_LONG).show();  // 1: LENGTH_LONG; 0: LENGTH_SHORT
            stopRecordingAndSendCB(false,"Couldn't create recording audio file");
            return;
        }

        try {
            extAudioRecorder.setOutputFile(recordedFileWav.getAbsolutePath());
        }
        catch (IllegalStateException e){
            LOG.e(TAG, "IllegalStateException: extAudioRecorder.setOutputFile(): " + e);
            stopRecordingAndSendCB(false, "ExtAudioRecorder.setOutFile throws IllegalStateException");
            return;
        }
        catch (Exception e){
            LOG.e(TAG, "Exception: extAudioRecorder.setOutputFile(): " + e);
            stopRecordingAndSendCB(false, "ExtAudioRecorder.setOutFile throws Exception");
            return;
        }
        try{
            extAudioRecorder.prepare();
        }
        catch (Exception e){
            LOG.e(TAG, "Exception: extAudioRecorder.prepare(): " + e);
            stopRecordingAndSendCB(false, "ExtAudioRecorder.prepare throws Exception");
            return;
        }

        //file created. We need to open the audio recording now.
        try {
            extAudioRecorder.start();
            recordingType = RecordingType.WAV;
        }
        catch (IllegalStateException e){
            LOG.e(TAG, "IllegalStateException: extAudioRecorder.start(): " + e);
            stopRecordingAndSendCB(false, "ExtAudioRecorder.start throws Exception");
        }
        catch (Exception e){
            LOG.e(TAG, "Exception: extAudioRecorder.start(): " + e);
            stopRecordingAndSendCB(false, "ExtAudioRecorder.start throws Exception");
        }
    }

    private void record3gp() {
        LOG.d(TAG, "record3gp()");

        // MediaRecorder needs this order: audio source, then output format, then encoder, with the
        // output file set before prepare().
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recordedFile = File.createTempFile("REC_" + df.format(Calendar.getInstance().getTime()), ".3gp", path);
        } catch (IOException e) {
            LOG.e(TAG, "Couldn't create recording audio file");
            Toast.makeText(context, "ERROR: Does not have permission to create recording!!!" + e, Toast.LENGTH_LONG).show();  // 1: LENGTH_LONG; 0: LENGTH_SHORT
            // The MediaRecorder created above is reset and released by this call.
            stopRecordingAndSendCB(false,"Couldn't create recording audio file");
            return;
        }
        mediaRecorder.setOutputFile(recordedFile.getAbsolutePath());
        mediaRecorder.setMaxDuration(120000); // two minutes to auto cancel
        mediaRecorder.setAudioChannels(1); // AMR-NB is mono
        // At the limit the stop runs from this listener with status true, so the recording is kept
        // and reported without any StopRecording call.
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {    // max duration of two minutes reached
                    stopRecordingAndSendCB(true,"Max Duration Reached");
                }
            }
        });

        try {

            //file created. We need to open the audio recording now.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            // An IllegalStateException is reported and then rethrown, so it propagates out of
            // StartRecording; an IOException below is only reported.
            stopRecordingAndSendCB(false,"IllegalStateException on MediaRecorder.prepare");
            throw new RuntimeException("IllegalStateException on MediaRecorder.prepare", e);
        } catch (IOException e) {
            LOG.e(TAG, "mediaRecorder.prepare(): IOException");
            stopRecordingAndSendCB(false,"IOException on MediaRecorder.prepare");
            return;
        }

        try {
            // The flags are set only after start() returns, so a failed start leaves
            // bRecordingStarted false and stop() is never called on this recorder.
            mediaRecorder.start();
            bRecordingStarted = true;
            recordingType = RecordingType.AMR;
        } catch (IllegalStateException e) {
            LOG.e(TAG, "mediaRecorder.start(): IllegalStateException");
            stopRecordingAndSendCB(false,"IllegalStateException on MediaRecorder.start");
            throw new RuntimeException("IllegalStateException on MediaRecorder.start", e);
        }
        catch (Throwable t){
            LOG.e(TAG, "mediaRecorder.start():"+t.toString());
            // Fall back to WAV recording
            recordWav();
        }
    }
}
