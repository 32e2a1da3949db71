/*
 * The message is read from the intent extras phoneNumber, recordedTimeMillis and recordedUri; a
 * contact name is looked up for the number, and playback is handed to an AudioPlayingHandler. A
 * Runnable posted on a main-thread Handler reads the player position every 250 ms to move the seek
 * bar, and it stops posting itself once the player is not playing. The button, the player's
 * callback and onStop each clear or restart that polling and reset the button label, so the label
 * follows isPlaying.
 */
package com.quarifen.voicemailme.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarifen.voicemailme.AudioMediaPlayer.AudioPlayingHandler;
import com.quarifen.voicemailme.R;
import com.quarifen.voicemailme.utils.ContactsReadHandler;
import com.quarifen.voicemailme.utils.LOG;
import com.quarifen.voicemailme.utils.UtilsMiscellaneous;

/**
 * One message: who called, when, and its recording with play/pause and a seek bar. Leaving the
 * screen stops the player.
 */
public class MsgDetailActivity extends AppCompatActivity implements AudioPlayingHandler.AudioPlayingCallBack {
    public static final String TAG = "MsgDetailActivity";
    /**
     * How often, in milliseconds, the seek bar follows the playback position.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    AudioPlayingHandler audioPlayingHandler;
    Button btnPlayPause;
    SeekBar seekBar;
    final Handler progressHandler = new Handler();

    /**
     * Reposts itself only while playing, so after a pause one last run sets the final position and
     * the loop ends.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress((int) audioPlayingHandler.getCurrentPosition());
            if (audioPlayingHandler.isPlaying()) {
                progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);

        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        String caller = phoneNumber;
        // Only a valid number is looked up in the contacts; otherwise the raw extra is shown as
        // the caller.
        if (UtilsMiscellaneous.isValidPhoneNumber(phoneNumber)) {
            // The instance is not kept; it is built before the static getContactName call that
            // follows.
            new ContactsReadHandler(this);
            caller = ContactsReadHandler.getContactName(phoneNumber);
        }
        // msgId is only logged, and -1 means it was absent. The time text below is relative to now
        // at second resolution, and Long.parseLong throws unless recordedTimeMillis is a decimal
        // string.
        LOG.d(TAG, "msgId = " + getIntent().getLongExtra("msgId", -1) + "; caller = " + caller);
        ((TextView) findViewById(R.id.tvDetailCaller)).setText(caller);
        ((TextView) findViewById(R.id.tvDetailTime)).setText(DateUtils.getRelativeTimeSpanString(
                Long.parseLong(getIntent().getStringExtra("recordedTimeMillis")),
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

        audioPlayingHandler = new AudioPlayingHandler(this, Uri.parse(getIntent().getStringExtra("recordedUri")));
        audioPlayingHandler.registerCallback(this);

        seekBar = (SeekBar) findViewById(R.id.sbDetailPosition);
        // The bar's maximum uses the same unit as getCurrentPosition and setSeekTo, so progress
        // values pass between them unchanged.
        seekBar.setMax((int) audioPlayingHandler.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The setProgress calls from progressUpdater also reach this listener, with
                // fromUser false, and must not seek.
                if (fromUser) {
                    audioPlayingHandler.setSeekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        btnPlayPause = (Button) findViewById(R.id.btnDetailPlayPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlayingHandler.isPlaying()) {
                    audioPlayingHandler.pause();
                } else {
                    audioPlayingHandler.play();
                    // Polling starts only on play; a pause ends it through the isPlaying check in
                    // progressUpdater.
                    progressHandler.post(progressUpdater);
                }
                showPlayOrPause();
            }
        });
    }

    private void showPlayOrPause() {
        // The label names the action the next tap will take.
        btnPlayPause.setText(audioPlayingHandler.isPlaying() ? R.string.pause : R.string.play);
    }

    @Override
    public void audioPlayingCBReturn(int status, String errorDescription) {
        LOG.d(TAG, "audioPlayingCBReturn(): status = " + status + "; error = " + errorDescription);
        // Whatever status comes back, polling stops and the bar returns to 0.
        progressHandler.removeCallbacks(progressUpdater);
        seekBar.setProgress(0);
        showPlayOrPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending updates are removed before stopping, so no queued run reads the stopped player.
        progressHandler.removeCallbacks(progressUpdater);
        audioPlayingHandler.stop();
        showPlayOrPause();
    }
}
