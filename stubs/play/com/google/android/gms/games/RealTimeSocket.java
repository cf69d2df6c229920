// Stand-in for Google Play services, which no registry reachable here serves: the socket of a
// real-time match, with the methods that its implementations write.
package com.google.android.gms.games;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface RealTimeSocket {
	void close() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	ParcelFileDescriptor getParcelFileDescriptor() throws IOException;

	boolean isClosed();
}
