package com.google.android.gms.internal;

import android.net.LocalSocket;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.games.RealTimeSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class bo implements RealTimeSocket {
    private ParcelFileDescriptor dn;
    private final LocalSocket dl;
    private final String dm;

    bo(LocalSocket localSocket, String socketName) {
        this.dl = localSocket;
        this.dm = socketName;
    }

    public void close() throws IOException {
        this.dl.close();
    }

    public InputStream getInputStream() throws IOException {
        return this.dl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.dl.getOutputStream();
    }

    public ParcelFileDescriptor getParcelFileDescriptor() throws IOException {
        // The descriptor is built once and cached; after the socket closes, a cached one is still
        // returned, but none is created.
        if (this.dn == null && !isClosed()) {
            // Round-trip the socket's descriptor through a parcel to get a ParcelFileDescriptor for it
            Parcel obtain = Parcel.obtain();
            obtain.writeFileDescriptor(this.dl.getFileDescriptor());
            // Rewinding to the start is needed so the read sees the descriptor just written.
            obtain.setDataPosition(0);
            this.dn = obtain.readFileDescriptor();
        }
        return this.dn;
    }

    public boolean isClosed() {
        // Counts as closed only when the socket is neither connected nor bound.
        return (this.dl.isConnected() || this.dl.isBound()) ? false : true;
    }
}
