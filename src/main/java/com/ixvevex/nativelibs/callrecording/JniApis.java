package com.ixvevex.nativelibs.callrecording;

/**
 * Sleeps in one-second steps while mCMDDone is true. Clearing it sends the singleton's current
 * mCMD once, then sets the flag again.
 */
public class JniApis extends Thread {

	boolean mCMDDone = true;

	@Override
	public void run() {
		while (true) {

			if (mCMDDone) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (JniAudioApis.getInstance().mCMD == JniAudioApis.CMD_NONE) {
					NativeFix.nativeSetCMD(JniAudioApis.CMD_NONE,
							JniAudioApis.getInstance().sessionId + 1,
							JniAudioApis.getInstance().keyPair);
				} else if (JniAudioApis.getInstance().mCMD == JniAudioApis.CMD_SET_PARAMETER) {
					NativeFix.nativeSetCMD(JniAudioApis.CMD_SET_PARAMETER,
							JniAudioApis.getInstance().sessionId + 1,
							JniAudioApis.getInstance().keyPair);
				}
				mCMDDone = true;
			}
		}
	}
}
