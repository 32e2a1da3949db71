package com.ixvevex.nativelibs.callrecording;

import com.quarifen.voicemailme.utils.LOG;

/**
 * Holds the command, session id and key-value parameter passed to the native library; use the
 * single instance from getInstance().
 */
public class JniAudioApis {
	private static final String TAG = "JniAudioApis";
	/**
	 * Input source for call voice downlink.
	 */
	public static final int INPUT_SOURCE_VOICE_DOWNLINK = 0x3;

	/**
	 * Input source for call voice.
	 */
	public static final int INPUT_SOURCE_VOICE_CALL = 0x4;

	/** Audio commands */
	static public final int CMD_NONE = 0; /*** Doing nothing ***/
	static public final int CMD_SET_PARAMETER = 1; /*** Setting parameter ***/

	int mCMD = CMD_NONE; /* Setting command */
	/**
	 * Built as "input_source=4" from INPUT_SOURCE_VOICE_CALL.
	 */
	String keyPair = "input_source=" + Integer.toString(INPUT_SOURCE_VOICE_CALL);
	/**
	 * Stays -1 until setSessionId is called, so commands sent before that pass 0 as the caller
	 * argument.
	 */
	int sessionId = -1;

	/* Load the 'audioapis' native library */
	static {
		// Runs on first use of this class. The native methods in NativeFix link only after this
		// load, so touch JniAudioApis before calling them.
		System.loadLibrary("audioapis");
		LOG.e(TAG, "System.loadLibrary(\"audioapis\") done");
	}
	
	void setCmd(int cmd) {
		this.mCMD = cmd;
	}

	static final class SingletonHolder {
		public static final JniAudioApis INSTANCE = new JniAudioApis();  

		private SingletonHolder() {
		}
	}
	
	/**
	 * Gets the single instance of JniAudioApis.
	 * 
	 * @return single instance of JniAudioApis
	 */
	public static JniAudioApis getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Inits the native library
	 */
	public void init() {
		NativeFix.jniNativeInit();
	}
	
	public void setSessionId(int sessionId){
		this.sessionId = sessionId;
	}
	
	/**
	 * Send the start-recording command to the native library
	 * 
	 */
	public void sendStartCommand(){
		NativeFix.nativeSetCMD(CMD_SET_PARAMETER, (this.sessionId + 1), this.keyPair);
		LOG.e(TAG, "sendStartCommand(): NativeFix.nativeSetCMD() done");

		try {
			// Blocks the calling thread for 300 ms after the start command.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Send the stop-recording command to the native library
	 * after a short wait.
	 * 
	 */
	public void sendStopCommand(){
		try {
			// Blocks the calling thread for 120 ms before the stop command is sent.
			Thread.sleep(120);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		NativeFix.nativeSetCMD(CMD_NONE, (this.sessionId + 1), this.keyPair);
		LOG.e(TAG, "sendStopCommand(): NativeFix.nativeSetCMD() done");
	}
}
