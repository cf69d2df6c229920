/*
 * Adapts a LocalSocket to the RealTimeSocket interface. Closing and the stream getters go straight
 * to the socket. The ParcelFileDescriptor is built on first request and cached.
 */
package com.google.android.gms.internal;

import android.net.LocalSocket;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.games.RealTimeSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class bo implements RealTimeSocket {
    private ParcelFileDescriptor parcelFileDescriptor;
    private final LocalSocket localSocket;
    private final String socketName;

    bo(LocalSocket localSocket, String socketName) {
        this.localSocket = localSocket;
        this.socketName = socketName;
    }

    public void close() throws IOException {
        this.localSocket.close();
    }

    public InputStream getInputStream() throws IOException {
        return this.localSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.localSocket.getOutputStream();
    }

    public ParcelFileDescriptor getParcelFileDescriptor() throws IOException {
        // Once built, the cached descriptor is returned even after the socket closes. If the
        // socket is already closed before the first call, null is returned.
        if (this.parcelFileDescriptor == null && !isClosed()) {
            // Round-trip the socket's descriptor through a parcel to get a ParcelFileDescriptor for it
            Parcel parcel = Parcel.obtain();
            parcel.writeFileDescriptor(this.localSocket.getFileDescriptor());
            // The write leaves the parcel positioned after the descriptor, so it must be rewound
            // before it can be read back.
            parcel.setDataPosition(0);
            this.parcelFileDescriptor = parcel.readFileDescriptor();
        }
        return this.parcelFileDescriptor;
    }

    public boolean isClosed() {
        // The socket counts as closed only when it is both unconnected and unbound.
        return !this.localSocket.isConnected() && !this.localSocket.isBound();
    }
}
