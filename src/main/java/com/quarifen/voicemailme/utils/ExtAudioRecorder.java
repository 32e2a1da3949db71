package com.quarifen.voicemailme.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.ixvevex.nativelibs.callrecording.JniAudioApis;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the call's voice as 16-bit mono PCM at 8000 Hz from AudioRecord into a WAV file, on a
 * thread of its own. Use it as prepare(), start(), then release(), which stops the recording and
 * completes the WAV header. The recording ends by itself at the two-minute limit or on a read
 * error, and says so through ExtAudioRecorderCallBack on the main thread.
 */
public class ExtAudioRecorder {
    public static final String TAG = "ExtAudioRecorder";

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
    /**
     * Two minutes of audio, the limit that MediaRecorder.setMaxDuration sets on the 3GP path.
     */
    private static final long MAX_DATA_BYTES = 120L * BYTES_PER_SECOND;

    private final Handler mainHandler;
    private ExtAudioRecorderCallBack extAudioRecorderCallBack;
    private String outputFile;
    private AudioRecord audioRecord;
    private int bufferSize;
    private RandomAccessFile wavFile;
    private Thread recordingThread;
    private volatile boolean recording = false;
    private boolean released = false;
    private long dataBytes = 0;

    public interface ExtAudioRecorderCallBack {
        void extAudioRecorderCBReturn(boolean bStatus, String szFailureCause);
    }

    private ExtAudioRecorder(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A new recorder for one recording. uncompressed asks for PCM in WAV, the one format that
     * this recorder writes.
     */
    public static ExtAudioRecorder getInstanse(Context context, boolean uncompressed) {
        LOG.d(TAG, "getInstanse(): uncompressed = " + uncompressed);
        return new ExtAudioRecorder(context);
    }

    public void registerCallback(ExtAudioRecorderCallBack callbackClass) {
        extAudioRecorderCallBack = callbackClass;
    }

    public void setOutputFile(String fileName) {
        outputFile = fileName;
    }

    /**
     * Opens the voice-call source and the output file, and writes a WAV header whose sizes
     * release() completes.
     */
    public void prepare() throws IOException {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // reads of 100 ms at least
        bufferSize = Math.max(minBufferSize, BYTES_PER_SECOND / 10);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioRecord could not be initialized");
        }
        wavFile = new RandomAccessFile(outputFile, "rw");
        wavFile.setLength(0);
        writeWavHeader();
    }

    public void start() {
        LOG.d(TAG, "start()");
        JniAudioApis.getInstance().setSessionId(audioRecord.getAudioSessionId());
        audioRecord.startRecording();
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        recordingThread.start();
    }

    private void record() {
        JniAudioApis.getInstance().sendStartCommand();
        byte[] buffer = new byte[bufferSize];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                LOG.e(TAG, "ERROR: AudioRecord.read() = " + read);
                endItself(false, "AudioRecord read error " + read);
                break;
            }
            int toWrite = (int) Math.min(read, MAX_DATA_BYTES - dataBytes);
            try {
                wavFile.write(buffer, 0, toWrite);
            } catch (IOException e) {
                LOG.e(TAG, "ERROR: writing the recording: " + e);
                endItself(false, "IOException on writing the recording");
                break;
            }
            dataBytes += toWrite;
            if (dataBytes >= MAX_DATA_BYTES) {
                endItself(true, "Max Duration Reached");
                break;
            }
        }
        JniAudioApis.getInstance().sendStopCommand();
    }

    /**
     * Stops the loop and tells the callback on the main thread, unless release() came first.
     */
    private void endItself(final boolean bStatus, final String szFailureCause) {
        recording = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && extAudioRecorderCallBack != null) {
                    extAudioRecorderCallBack.extAudioRecorderCBReturn(bStatus, szFailureCause);
                }
            }
        });
    }

    /**
     * Stops recording, completes the WAV header and frees the source.
     *
     * @return true when a recording with data was written
     */
    public boolean release() throws IOException {
        LOG.d(TAG, "release(): dataBytes = " + dataBytes);
        released = true;
        recording = false;
        if (recordingThread != null) {
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (wavFile == null) {
            return false;
        }
        writeWavHeader();
        wavFile.close();
        wavFile = null;
        return dataBytes > 0;
    }

    /**
     * The 44-byte header of a PCM WAV file holding dataBytes of samples, written at the start.
     */
    private void writeWavHeader() throws IOException {
        long position = wavFile.getFilePointer();
        wavFile.seek(0);
        wavFile.writeBytes("RIFF");
        wavFile.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        wavFile.writeBytes("WAVE");
        wavFile.writeBytes("fmt ");
        wavFile.writeInt(Integer.reverseBytes(16));
        wavFile.writeShort(Short.reverseBytes((short) 1)); // PCM
        wavFile.writeShort(Short.reverseBytes((short) CHANNELS));
        wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        wavFile.writeInt(Integer.reverseBytes(BYTES_PER_SECOND));
        wavFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
        wavFile.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
        wavFile.writeBytes("data");
        wavFile.writeInt(Integer.reverseBytes((int) dataBytes));
        wavFile.seek(Math.max(position, wavFile.getFilePointer()));
    }
}
