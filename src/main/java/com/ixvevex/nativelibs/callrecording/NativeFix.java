package com.ixvevex.nativelibs.callrecording;

/**
 * Native functions of the call recording library
 * 
 */
public class NativeFix {
	public static native int jniNativeInit();

	/**
	 * caller receives sessionId + 1 and param a "key=value" string from JniAudioApis.
	 */
	public static native int nativeSetCMD(int cmd, int caller, String param);

	public static native String getParameter();

	public static native int setParameter(int ioHandle, String param);
}
