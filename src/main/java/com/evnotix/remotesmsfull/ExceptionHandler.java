package com.evnotix.remotesmsfull;

import android.content.Context;
import android.util.Log;

/**
 * Writes errors and information to the Android log. The context may be null (the service's
 * static block has none).
 */
public class ExceptionHandler {

	public static final String TAG = "RemoteSMS";

	public static void writeError(Context context, Exception e) {
		writeError(context, "Error", e);
	}

	public static void writeError(Context context, String message, Exception e) {
		Log.e(TAG, message, e);
	}

	public static void writeInfo(Context context, String message, Exception e) {
		Log.i(TAG, message, e);
	}
}
