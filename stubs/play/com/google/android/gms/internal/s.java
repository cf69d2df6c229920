// Stand-in for Google Play services, which no registry reachable here serves: a logger that writes
// to android.util.Log with its label in each message.
package com.google.android.gms.internal;

import android.util.Log;

public final class s {
	private final String label;

	public s(String label) {
		this.label = label;
	}

	public void a(String tag, String msg) {
		Log.e(tag, label + ": " + msg);
	}

	public void a(String tag, String msg, Throwable t) {
		Log.e(tag, label + ": " + msg, t);
	}

	public void b(String tag, String msg) {
		Log.w(tag, label + ": " + msg);
	}

	public void c(String tag, String msg) {
		Log.i(tag, label + ": " + msg);
	}

	public void d(String tag, String msg) {
		Log.d(tag, label + ": " + msg);
	}
}
