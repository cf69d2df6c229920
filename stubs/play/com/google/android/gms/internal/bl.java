// Stand-in for Google Play services, which no registry reachable here serves: the games callback
// interface, whose nested class a is the base of the callbacks.
package com.google.android.gms.internal;

public interface bl {
	abstract class a {
	}
}
