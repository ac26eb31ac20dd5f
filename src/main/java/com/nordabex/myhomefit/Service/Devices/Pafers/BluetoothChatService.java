/*
 * Opens an RFCOMM link to one device. connect starts a ConnectThread that opens the socket; on
 * success the socket goes to a ConnectedThread, which blocks on reads and passes each chunk to the
 * listener. start, connect and stop first cancel both threads, so each of these calls drops the
 * previous link. mState and the thread references are guarded by this object's lock. Every state
 * change is reported through onBluetoothChatStateChanged, and a failure or a lost link drops the
 * state to STATE_NONE.
 */
package com.nordabex.myhomefit.Service.Devices.Pafers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.nordabex.myhomefit.Utility.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic-Bluetooth serial link (RFCOMM, serial port profile) of the Pafers stack: connects to
 * one device, reads its bytes on a thread and hands them and the link state to the listener.
 */
@SuppressLint("MissingPermission")
public class BluetoothChatService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Guarded by this object's lock.
     */
    private int mState = STATE_NONE;
    private BluetoothChatListener mListener;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public void setListener(BluetoothChatListener listener) {
        mListener = listener;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Calls the listener while the lock is held, so the listener runs before any other thread can
     * change the state.
     */
    private synchronized void setState(int state) {
        mState = state;
        if (mListener != null) mListener.onBluetoothChatStateChanged(state);
    }

    /** Drops any link and waits for a connect. */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * The state is set to CONNECTING after the thread starts. The thread's success and failure
     * paths need this same lock, so neither can report before this method returns.
     */
    public synchronized void connect(BluetoothDevice device) {
        MyLog.info("connect to: " + device);
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Only the thread reference is taken under the lock, and the possibly blocking socket write
     * runs outside it. Returns false when not connected or when the write fails.
     */
    public boolean write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return false;
            r = mConnectedThread;
        }
        return r.write(out);
    }

    /**
     * Closing the sockets makes a pending connect or read throw, which ends those threads; every
     * caller holds the lock.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
        if (mListener != null) mListener.onBluetoothChatConnectSuccess(device.getName());
    }

    private void connectionFailed() {
        setState(STATE_NONE);
        if (mListener != null) mListener.onBluetoothChatConnectFailed();
    }

    private void connectionLost() {
        setState(STATE_NONE);
        if (mListener != null) mListener.onBluetoothChatConnectLost();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException | RuntimeException e) {
                MyLog.error("connect failed: " + e.getMessage());
                synchronized (BluetoothChatService.this) {
                    // A failure from a thread that a later connect, start or stop has cancelled or
                    // replaced is ignored, so it cannot reset the newer state.
                    if (mConnectThread != this) return;
                    cancel();
                    connectionFailed();
                }
                return;
            }
            connected(mSocket, mDevice);
        }

        void cancel() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                MyLog.error("close failed: " + e.getMessage());
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;
        /**
         * Volatile because cancel sets it from a thread other than the read loop.
         */
        private volatile boolean mCanceled = false;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                MyLog.error("streams: " + e.getMessage());
            }
            // If the streams cannot be opened they stay null. The first read then throws a
            // RuntimeException, which is reported as a lost link.
            mIn = in;
            mOut = out;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (!mCanceled) {
                try {
                    int bytes = mIn.read(buffer);
                    if (bytes < 0) throw new IOException("end of stream");
                    // The buffer is reused for the next read, so the listener gets a copy; only
                    // its first byteCount bytes are valid.
                    if (mListener != null) mListener.onBluetoothChatDataRead(buffer.clone(), bytes);
                } catch (IOException | RuntimeException e) {
                    // A read that fails because cancel closed the socket is not reported as a lost
                    // link.
                    if (!mCanceled) connectionLost();
                    break;
                }
            }
        }

        boolean write(byte[] buffer) {
            try {
                mOut.write(buffer);
                if (mListener != null) mListener.onBluetoothChatDataWrite(buffer, buffer.length);
                return true;
            } catch (IOException | RuntimeException e) {
                MyLog.error("write failed: " + e.getMessage());
                return false;
            }
        }

        void cancel() {
            // The flag is set before closing, so the read that throws next sees it and reports
            // nothing.
            mCanceled = true;
            try {
                mSocket.close();
            } catch (IOException e) {
                MyLog.error("close failed: " + e.getMessage());
            }
        }
    }
}
