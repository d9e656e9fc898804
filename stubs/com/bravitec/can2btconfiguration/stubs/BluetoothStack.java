package com.bravitec.can2btconfiguration.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the phone's Bluetooth stack, on top of Robolectric's shadows. Device (registered in
 * robolectric.properties) opens a new RFCOMM socket for each connection and attaches the
 * AX141100Unit at that address, or fails the connect where no unit is. Socket ends a blocked read
 * when it is closed, as a real socket does. discover() sends the broadcasts of an inquiry that
 * finds the given units; dropLinks() closes every socket, as when the app's process ends.
 */
public class BluetoothStack {
    private static final List<BluetoothSocket> links = new ArrayList<>();

    public static void dropLinks() throws IOException {
        for (BluetoothSocket socket : links)
            socket.close();
        links.clear();
    }

    /** Each broadcast is handled before the next, as over the seconds an inquiry takes. */
    public static void discover(Context context, AX141100Unit... found) {
        broadcast(context, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (AX141100Unit unit : found) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.address);
            shadowOf(device).setName(unit.name);
            broadcast(context, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        broadcast(context, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            links.add(socket);
            AX141100Unit unit = AX141100Unit.at(device.getAddress());
            if (unit != null) {
                unit.attach(socket);
            }
            else {
                // Nobody answers the page: connect() fails.
                shadowOf(socket).setConnectException(new IOException("no device at " + device.getAddress()));
                socket.close();
            }
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private volatile boolean closed;
        /** A read waiting on the socket ends with an IOException once the socket is closed. */
        private final InputStream input = new FilterInputStream(super.getInputStream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (available() == 0) {
                    if (closed)
                        throw new IOException("socket closed");
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return super.read(buffer, offset, length);
            }
        };

        @Implementation
        protected InputStream getInputStream() {
            return input;
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }
}
