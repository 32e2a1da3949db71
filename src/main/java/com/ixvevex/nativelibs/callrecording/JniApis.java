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
				if (JniAudioApis.getInstance().mCMD == 0) {
					NativeFix.nativeSetCMD(0,
							JniAudioApis.getInstance().sessionId + 1,
							JniAudioApis.getInstance().keyPair);
				} else if (JniAudioApis.getInstance().mCMD == 1) {
					NativeFix.nativeSetCMD(1,
							JniAudioApis.getInstance().sessionId + 1,
							JniAudioApis.getInstance().keyPair);
				}
				mCMDDone = true;
			}
		}
	}
}
