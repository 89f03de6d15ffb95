package com.cyvotor.igo.javaclient.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.program.ProgramPhases;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Background thread that listens on an RFCOMM server socket and hands each accepted connection to
 * the channel creator. While Bluetooth is off or nothing is paired, it waits on the MY_UUID
 * monitor until the receiver signals a state change, rechecking every SERVICE_RECHECK_INTERVAL.
 */
public class BtConnectorServer extends Thread {

    private final String BLUETOOTH_SERVICE_NAME = "NNGServer";
    private static final String TAG = "BtConnector";
    private static final UUID MY_UUID = UUID.fromString("e8acc88c-5242-11e3-9542-00215a59290a");
    /**
     * Static, so each new instance overwrites the context stored by the previous one.
     */
    private static Context mContext = null;
    private final int SERVICE_RECHECK_INTERVAL = 20*1000;
    private final AoaBtChannelCreator mChannelCreator;
    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothServerSocket mServerSocket= null;
    private BluetoothSocket mSocket = null;
    private BluetoothDevice mDevice = null;
    /**
     * Set by cancel() and by an interrupted wait. It is checked together with the thread's own
     * interrupt flag so that either one stops the loops.
     */
    private boolean mIsInterrupted = false;

    public BtConnectorServer(AoaBtChannelCreator channelCreator) {

        mChannelCreator = channelCreator;
        mContext = Application.anApplication.getApplicationContext();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register for broadcasts on BluetoothAdapter state change
        if (mBluetoothAdapter != null) {
            IntentFilter btStateFilter = new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED);
            btStateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            btStateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            btStateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            btStateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            mContext.registerReceiver(mBroadcastReceiver, btStateFilter);
        }
    }

    private boolean IsInterrupted() {
        if(isInterrupted() || mIsInterrupted) {
            logInfo("BtConnectorServer interrupted");
            return true;
        }
        return false;
    }


    private synchronized void closeServerSocket() {
        if(mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ex) {
                logError("closeServerSocket() failed");
            }
        }
        mServerSocket = null;
    }

    private synchronized void closeSocket() {
        if(mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ex) {
                logError("closeSocket() failed");
            }
        }
        mSocket = null;
    }
    private static void logDebug(String text) {
        Logger.logD(TAG, text);
    }

    private static void logError(String text) {
        Logger.logE(TAG, text);
    }

    private static void logInfo(String text) {
        Logger.logI(TAG, text);
    }

    private static native void logNative(String text, int logLevel);

    /**
     * Returns true only when the adapter exists, is enabled and has at least one bonded device.
     * Otherwise it blocks until the receiver calls continueBluetoothStateCheck(), or for at most
     * SERVICE_RECHECK_INTERVAL, and checks again.
     * Returns false when there is no adapter or the thread was interrupted.
     */
    private boolean prepareBluetoothConnection() {
        if (mBluetoothAdapter != null) {
            while (true) {
                if (IsInterrupted()) break;

                // Check if bluetooth is turned on
                if (mBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    // Check if there is at least one device paired
                    if (pairedDevices == null) {
                        logError("No paired devices can be found!");
                        // A null bonded set is treated as empty, so the loop waits instead of
                        // throwing.
                        pairedDevices = new HashSet<BluetoothDevice>();
                    }
                    if (pairedDevices.size() > 0) {
                        return true;
                    }
                }
                waitForBluetoothStateChange();
            }
        } else {
            logError("Bluetooth is not available!");
        }
        return false;
    }

    /**
     * The flag is set before the sockets are closed. Closing the server socket makes a blocked
     * accept() throw, and run() then sees the flag and exits.
     */
    public void cancel() {
        mIsInterrupted = true;

        interrupt();
        logInfo("cancel() interrupt");

        closeSocket();
        closeServerSocket();

        stopReceivers();
    }

    public void continueBluetoothStateCheck() {
        // MY_UUID doubles as the monitor shared with waitForBluetoothStateChange(). notify() wakes
        // a single waiter.
        synchronized (MY_UUID) {
            MY_UUID.notify();
        }
    }

    /**
     * Each pass rechecks the hardware, then reuses the server socket if it is still open or
     * creates a new one. A failed creation is retried after SERVICE_RECHECK_INTERVAL (20*1000 =
     * 20000 ms), and an interrupt during that sleep ends the thread.
     */
    public void run() {
        setName("BtConnectorServer");

        while (true) {
            logInfo("Bluetooth Connection restart.");

            if (!prepareBluetoothConnection() || IsInterrupted())
                break;

            logInfo("Bluetooth Hardware is ok.");

            try {
                // The server socket is dropped when Bluetooth turns off, when accept fails, or
                // when a connection arrives outside RUNNING. Each of these forces it to be
                // recreated here.
                if(mServerSocket == null) {

                    mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_SERVICE_NAME, MY_UUID);
                }
            } catch (IOException ex1) {
                logError("listenUsingRfcommWithServiceRecord() failed, Could not create server socket!");
                try {
                    Thread.sleep(SERVICE_RECHECK_INTERVAL);
                } catch (InterruptedException ex2) {
                    break;
                }
                continue;
            }

            try {

                logInfo("---> Bluetooth is waiting for connection.");
                // Read once: the receiver may drop the server socket at any time.
                BluetoothServerSocket serverSocket = mServerSocket;
                if (serverSocket == null)
                    throw new IOException("Server socket dropped");
                mSocket = serverSocket.accept(); // This is a blocking call

                logInfo("Bluetooth connection attempt received!");

                // A connection that arrives before the program phase is RUNNING is not handed on.
                // It is closed, and the server socket is closed and recreated on the next pass.
                if (ProgramPhases.getInstance().getPhase() != ProgramPhases.Phase.RUNNING) {
                    closeSocket();
                    closeServerSocket();
                } else {
                    mChannelCreator.createBluetoothChannel(mSocket);
                    // The channel creator now owns the socket. Clearing the field keeps cancel()
                    // from closing it.
                    mSocket = null;
                }
            } catch (IOException ex) {
                logError("accept() failed");
                closeServerSocket();
            }
            if (IsInterrupted())
                break;
        } // while

    }


    protected void stopReceivers() {
        // The receiver is registered only when there is an adapter.
        if (mBluetoothAdapter != null)
            mContext.unregisterReceiver ( mBroadcastReceiver );

    }

    /**
     * A broadcast, an interrupt or SERVICE_RECHECK_INTERVAL ends this wait; the timeout covers a
     * broadcast that came before the wait began. An interrupt sets mIsInterrupted so that
     * prepareBluetoothConnection() stops looping.
     */
    public void waitForBluetoothStateChange() {
        try {
            synchronized (MY_UUID) {
                MY_UUID.wait(SERVICE_RECHECK_INTERVAL);
            }
        } catch (InterruptedException e) {
            mIsInterrupted = true;
            logError("Synchronization error while waiting for BT device");
        }
    }

    /**
     * Adapter state changes and bond changes wake the waiting thread, because either one can
     * change the result of the enabled/paired check. The ACL events are only logged.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        logDebug("Bluetooth off");

                        // This makes a blocked accept() throw, so run() goes back through the
                        // hardware check.
                        closeServerSocket();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logDebug("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logDebug("Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logDebug("Turning Bluetooth on...");
                        break;
                }

                continueBluetoothStateCheck();

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                logDebug("Device is connected");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                logDebug("Device is disconnect");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                logDebug("Disconnection has been requested for a remote device");
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                continueBluetoothStateCheck();
            }

        }
    };


}
