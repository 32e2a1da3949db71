/*
 * Plays one audio clip, from a raw resource id or a Uri, through a MediaPlayer that is created and
 * prepared as soon as the handler is constructed. The constructor fetches the AudioManager and
 * builds the player, and createMediaPlayerParams attaches the completion and error listeners and a
 * focus listener. play() rebuilds the player if it has been dropped, requests transient focus on
 * the music stream, then starts playback. Completion and error abandon focus, release the player
 * through relaxResources, and report status 0 or 1 to the callback, so registerCallback must be
 * called before playback ends for the caller to hear of it.
 */
package com.quarifen.voicemailme.AudioMediaPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.quarifen.voicemailme.utils.LOG;

/**
 * Wraps one MediaPlayer built at construction from a raw resource id or a Uri. play() asks for
 * transient audio focus first. Completion, error, stop() and a refused focus request all release
 * the player and drop mPlayer, so the next play() builds a new one.
 */
public class AudioPlayingHandler {
    private static final String TAG = "AudioPlayingHandler";

    /**
     * The context this handler was constructed with, used for its players and toasts.
     */
    private Context context;

    /**
     * Null whenever no player exists, so each public method checks it first; relaxResources is the
     * only place that clears it.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Used only when audioUri is null at rebuild time, so a handler built from a Uri never reads
     * it.
     */
    private int audioResourceId = 0;
    private Uri audioUri = null;

    /**
     * Applied to both left and right channels on a duck, so playback continues at 20% of full
     * scale.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Null until registerCallback is called; completion and error only log when it is null.
     */
    AudioPlayingCallBack audioPlayingCallBack;

    /**
     * errorDescription is null with status 0, and with status 1 it is "what = " followed by the
     * MediaPlayer error code.
     */
    public interface AudioPlayingCallBack {
        // return status code:
        //  0 : finish playing
        //  1 : error happened
        void audioPlayingCBReturn(int status, String errorDescription);
    }

    /**
     * constructor
     */
    public AudioPlayingHandler(Context context, int resourceId) {
        this.context = context;
        // The player is prepared here, not in play(), so getDuration returns the clip length
        // before playback starts; if creation fails, play() tries again.
        InitializeAudioMediaPlayerParams(resourceId);
    }

    public AudioPlayingHandler(Context context, Uri audioUri) {
        this.context = context;
        InitializeAudioMediaPlayerParams(audioUri);
    }

    /**
     * Interface
     */
    // start audio playing
    public void play() {
        LOG.d(TAG, "play()");
        // Rebuilds the player after a stop, completion, error or refused focus dropped it, from
        // the same audioUri or audioResourceId it was constructed with.
        InitializeAudioMediaPlayerParamsIfNotCreated();
        // mAudioManager is null only if getSystemService returned null, and then play() neither
        // builds focus nor starts.
        if (mAudioManager != null) {
            // mAudioFocusListener is the AudioFocusChangeListenerImpl set by
            // createMediaPlayerParams, or the no-op default if no player was ever created;
            // abandonAudioFocus must pass the same object.
            int res = mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (mPlayer != null) {
                    mPlayer.start();
                } else {
                    LOG.e(TAG, "Focus Granted: mPlayer is NULL");
                }
                LOG.d(TAG, "Successfull to request audioFocus listener");
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                if (mPlayer != null) {
                    // relaxResources also abandons focus, so a refused request leaves no focus
                    // registration behind.
                    relaxResources(mPlayer, true);
                } else {
                    LOG.e(TAG, "Focus Failed: mPlayer is NULL");
                }
                LOG.e(TAG, "ERROR: AUDIOFOCUS_REQUEST_FAILED");
            } else {
                LOG.e(TAG, "Failure to request focus listener");
            }
        } else {
            LOG.e(TAG, "ERROR: mAudioManager is NULL");
        }
    }

    // pause playing
    public void pause() {
        LOG.d(TAG, "pause()");
        if (mPlayer != null) {
            // The player and focus are kept, so a later play() requests focus again and start()
            // resumes from the paused position.
            mPlayer.pause();
        } else {
            LOG.e(TAG, "ERROR: mPlayer is NULL");
        }
    }

    // Abandon audio focus and release all the resource
    public void stop() {
        LOG.d(TAG, "stop()");
        abandonAudioFocus();
        // If mPlayer is already null, relaxResources only abandons focus and logs.
        relaxResources(mPlayer, true);
    }

    // get total duration
    public long getDuration() {
        long result = 0;

        LOG.d(TAG,"getDuration()");
        if (mPlayer != null) {
            // MediaPlayer reports milliseconds as an int, widened to long; after stop or
            // completion this returns 0 until play() rebuilds.
            result = mPlayer.getDuration();
        } else {
            LOG.e(TAG, "mPlayer is NULL!!!");
        }
        return result;
    }

    // check if it is playing now or not
    public boolean isPlaying() {
        LOG.d(TAG, "isPlaying(): mPlayer = " + mPlayer);
        return ((mPlayer != null)? mPlayer.isPlaying() : false);
    }

    // get current playing position
    public long getCurrentPosition() {
        // Position in milliseconds, or 0 when no player exists, for example after completion.
        return ((mPlayer != null)? mPlayer.getCurrentPosition() : 0);
    }

    // set playing position
    public void setSeekTo(int position) {
        LOG.d(TAG, "setSeekTo(): mPlayer = " + mPlayer);
        if (mPlayer != null) {
            try {
                // position is in milliseconds; an IllegalStateException is logged here, so the
                // caller never sees it.
                mPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                LOG.e(TAG, "ERROR: seekTo Illegal state: e = " + e);
                e.printStackTrace();
            }
        } else {
            LOG.e(TAG, "ERROR: mPlayer is NULL");
        }
    }

    //
    // Initialization
    //
    private void InitializeAudioMediaPlayerParams(Uri audioUri) {
        LOG.d(TAG, "InitializeAudioPlayingParams(): audioUri = " + audioUri);

        // Stored so that a rebuild in play() uses the same source.
        this.audioUri = audioUri;

        // The AudioManager is fetched once per handler; rebuilds reuse it.
        mAudioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // MediaPlayer.create prepares synchronously and returns null on failure.
        mPlayer = MediaPlayer.create(this.context, audioUri);
        if (mPlayer != null) {
            createMediaPlayerParams();
        } else {
            LOG.e(TAG, "ERROR: MediaPlayer.create failed");
        }
    }

    private void InitializeAudioMediaPlayerParamsIfNotCreated() {
        LOG.d(TAG, "InitializeAudioMediaPlayerParamsIfNotCreated(): audioUri = " + audioUri);

        // Only a dropped player is rebuilt, so play() after pause() resumes the existing player
        // instead of restarting.
        if (mPlayer == null) {
            // audioUri takes precedence; for a handler built from a resource id it is null, so the
            // stored id is used.
            mPlayer = (audioUri != null) ? MediaPlayer.create(this.context, audioUri)
                    : MediaPlayer.create(this.context, audioResourceId);
            if (mPlayer != null) {
                createMediaPlayerParams();
            } else {
                LOG.e(TAG, "ERROR: MediaPlayer.create failed");
            }
        }
    }

    private void InitializeAudioMediaPlayerParams(int resourceId) {
        LOG.d(TAG, "InitializeAudioPlayingParams(): audioResId" + resourceId);

        audioResourceId = resourceId;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mPlayer = MediaPlayer.create(context, audioResourceId);
        if (mPlayer != null) {
            createMediaPlayerParams();
        } else {
            LOG.e(TAG, "ERROR: MediaPlayer.create failed");
        }
    }

    private void createMediaPlayerParams() {
        LOG.d(TAG, "createMediaPlayerParams()");

        // A new listener is made on each rebuild, which runs only after the previous player's
        // focus has been abandoned with the old listener.
        mAudioFocusListener = new AudioFocusChangeListenerImpl();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LOG.d(TAG, "onCompletion(): player = " + mp);
                // Focus is abandoned and the player released before the callback runs, so inside
                // the callback isPlaying() is false and getDuration() is 0.
                abandonAudioFocus();
                relaxResources(mp, true);
                if (audioPlayingCallBack != null) {
                    audioPlayingCallBack.audioPlayingCBReturn(0, null);
                } else {
                    LOG.e(TAG, "audioPlayingCallBack is NULL");
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(context, "Media player error! Resetting.",
                        Toast.LENGTH_SHORT).show();
                LOG.e(TAG, "Error: what=" + what + ", extra=" + extra);
                abandonAudioFocus();
                relaxResources(mp, true);
                if (audioPlayingCallBack != null) {
                    // Status 1 tells the caller playback failed; the player is already released.
                    audioPlayingCallBack.audioPlayingCBReturn(1, "what = " + what);
                } else {
                    LOG.e(TAG, "audioPlayingCallBack is NULL");
                }
                // Returning true also stops MediaPlayer from calling onCompletion, so the player
                // is not released twice.
                return true; // true return means it handled the error
            }
        });
    }

    /** Callback class which is invoked by AudioManager when there is a change in the audio focus. */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Do nothing
                }
            };
    AudioManager mAudioManager;

    /**
     * Receives focus changes after a successful request. GAIN restores the full volume that a duck
     * lowered and calls start(). Changes that come while no player exists are ignored.
     */
    private class AudioFocusChangeListenerImpl implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LOG.e(TAG, "onAudioFocusChange() --- Focus changed = " + focusChange);
            // After completion, error or stop, late focus changes must not touch a released
            // player.
            if (mPlayer == null) {
                return;
            }
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mPlayer.setVolume(1.0f, 1.0f);
                    mPlayer.start();
                    LOG.d(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pausing keeps the player and its position.
                    mPlayer.pause();
                    LOG.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Playback continues at reduced volume; the next GAIN restores 1.0.
                    mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                    LOG.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Paused rather than released, so a following GAIN resumes from the same
                    // position.
                    mPlayer.pause();
                    LOG.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                default:
                    LOG.e(TAG, "Unknown audio focus change code");
            }
        }
    }

    private void abandonAudioFocus() {
        LOG.d(TAG, "abandonAudioFocus(): mAudioManager = " + mAudioManager);
        if (mAudioManager != null) {

            // The result is only logged; no handler state depends on it.
            int result = mAudioManager.abandonAudioFocus(mAudioFocusListener);
            switch (result) {
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    LOG.e(TAG, "abandonAudioFocus: FAILED");
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    LOG.d(TAG, "abandonAudioFocus: GRANTED");
                    break;
                default:
                    LOG.e(TAG, "ERROR: abandonAudioFocus: something wrong in result = " + result);
                    break;
            }
        } else {
            LOG.e(TAG, "ERROR: mAudioManager is NULL");
        }
    }

    void relaxResources(MediaPlayer mp, boolean releaseMediaPlayer) {
        LOG.d(TAG, "relaxResources(): mp = " + mp);

        // Focus is abandoned on every release path, including a refused focus request.
        abandonAudioFocus();

        // drop our own reference to the player
        if (mPlayer != null) {
            // The reference is cleared before release so that no public method can reach a
            // released player; the next play() builds a fresh one.
            mPlayer = null;
        } else {
            LOG.d(TAG, "mPlayer is already NULL!");
        }

        // release the media player
        if (mp != null) {
            // Reset and then release frees the native resources; mp cannot be used afterwards.
            mp.reset();
            mp.release();
        } else {
            LOG.d(TAG, "mp is already NULL!");
        }
    }

    // The callback function invoked when the audio playing completed.
    public void registerCallback(AudioPlayingCallBack callbackClass) {
        LOG.d(TAG, "registerCallback()");
        // Replaces any earlier callback; passing null turns notifications off.
        audioPlayingCallBack = callbackClass;
    }
}
