package nimbusbase.utils;

import android.util.Log;

/**
 * The library's log: every message goes to android.util.Log under the caller's tag.
 */
public class NBLog {
	/**
	 * Debug level; i logs the same way at info level.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
