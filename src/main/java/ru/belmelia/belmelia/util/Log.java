package ru.belmelia.belmelia.util;

/**
 * Writes the app's log lines through android.util.Log under one tag.
 */
public class Log {

	private static final String TAG = "Belmelia";

	public static void d(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void e(String message, Exception e) {
		android.util.Log.e(TAG, message, e);
	}
}
