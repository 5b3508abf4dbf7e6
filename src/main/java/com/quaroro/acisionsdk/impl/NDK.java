package com.quaroro.acisionsdk.impl;

import android.util.Log;

public class NDK {

	/** Log tag */
	private static final String TAG = "ASDK-JavaNDK";
	
	/* JNI shared libraries */
	static {
		// Loaded in the static initializer so native methods resolve on first use. A missing
		// library makes class initialisation fail.
		System.loadLibrary("quaroro-jni");
		System.loadLibrary("jingle_peerconnection_so");
	}
	
	/* Make sure that the C code is using the interface version expected by this code */
	public static final String INTERFACE_VERSION = "3";
	public static native String getInterfaceVersionNDK();
	public static void checkInterfaceVersion() {
		String interfaceVersionNDK = NDK.getInterfaceVersionNDK();
		Log.d(TAG, String.format("Expected interface version %s", INTERFACE_VERSION));
		Log.d(TAG, String.format("Quaroro-jni interface version %s", interfaceVersionNDK));
		// A null or different native version string throws LinkageError.
		if (!INTERFACE_VERSION.equals(interfaceVersionNDK)) {
			throw new LinkageError(String.format("Interface version mismatch with quaroro-jni (expected interface version %s != quaroro-jni interface version %s)", INTERFACE_VERSION, interfaceVersionNDK));
		}
	}
	
}
