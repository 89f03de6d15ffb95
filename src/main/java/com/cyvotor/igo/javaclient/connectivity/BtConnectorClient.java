package com.cyvotor.igo.javaclient.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.cyvotor.igo.javaclient.Application;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This class represents a Bluetooth service for the java app. With a connection established with this Bluetooth service an AoaBtChannel
 * object is created to control this connection.
 */
public class BtConnectorClient extends Thread
{
    private static final String TAG = "BtConnectorClient";

    private final AoaBtChannelCreator mChannelCreator;

    private static Context mContext = null;
    private final BluetoothAdapter mBluetoothAdapter;

    // target device to init connection
    private BluetoothSocket mSocket = null;
    private BluetoothDevice mDevice = null;

    private static final UUID MY_UUID = UUID.fromString("e8acc88c-5242-11e3-9542-00215a59290a");
    /**
     * Milliseconds: 20 s between service queries.
     */
    private final int SERVICE_QUERY_INTERVAL = 20000;

    public BtConnectorClient(AoaBtChannelCreator channelCreator)
    {
        mChannelCreator = channelCreator;

        mContext = Application.anApplication.getApplicationContext();

        // Get a BluetoothAdapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
        mContext.registerReceiver(mBroadcastReceiver, filter);

    }

    /**
     * Broadcast receiver for service query
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_UUID.equals(action))
            {
                // Parse the resulting uuids if present
                BluetoothDevice deviceExtra =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra =
                        intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                logInfo( "----------------- List of services provided by the remote device:" + deviceExtra.getName());
                // A failed query carries no UUID extra.
                for(int i = 0; uuidExtra != null && i < uuidExtra.length; i++)
                {
                    logInfo("Service: " + uuidExtra[i].toString());
                }
                logInfo("----------------- List over.");
                // Wakes SelectTargetDevice(), which waits on the same MY_UUID monitor after each
                // service query.
                synchronized (MY_UUID)
                {
                    MY_UUID.notify();
                }
            }
        }
    };

    private void InitConnection()
    {
        SelectTargetDevice();
        if(mDevice == null)
        {
            logError("Did not found matching service on any of the devices! Connection failed!");
        }
        else
        {
            try
            {
                // MY_UUID identifies the expected service on the remote device
                mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
            }
            catch (IOException e)
            {
                logError("Socket create() failed");
                mDevice = null;
            }
        }
    }

    private void SelectTargetDevice()
    {
        Set<BluetoothDevice> pairedDevices;
        try
        {
            // Get a set of currently paired devices
            pairedDevices = mBluetoothAdapter.getBondedDevices();
        }
        catch (Exception e)
        {
            logError(e.getMessage() + e);
            // An empty set skips the search, so mDevice stays null and run() ends.
            pairedDevices = new HashSet<BluetoothDevice>(); // fake it to handle no paired device case
        }

        final ParcelUuid expectedService = new ParcelUuid(MY_UUID);

        // If there are paired devices, look for the one providing our service
        if (pairedDevices.size() > 0)
        {
            // First pass reads only the cached UUIDs. After a full pass with no match, every
            // device gets a fresh SDP query, spaced SERVICE_QUERY_INTERVAL apart except the first.
            // The loop ends on a match, or when cancel() interrupts it. Example: with 3 devices and
            // no match, pass two starts queries at about 0 s, 20 s and 40 s, plus time spent
            // waiting for each broadcast.
            boolean firstRun = true;
            // the first pass checks the cached services only
            boolean serviceRefreshNeeded = false;
            while(true)
            {
                for (BluetoothDevice pairedDev : pairedDevices)
                {
                    logInfo("Checking device: " + pairedDev.getName() + " (" + pairedDev.getAddress() + ")");

                    // Looks the device up again by address before querying it.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(pairedDev.getAddress());

                    if(serviceRefreshNeeded)
                    {
                        if(firstRun)
                        {
                            // The first service query is sent without waiting
                            firstRun = false;
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(SERVICE_QUERY_INTERVAL); // wait a while between service queries
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                                return;
                            }
                        }

                        device.fetchUuidsWithSdp();
                        logInfo("Service Query initiated!");

                        try
                        {
                            synchronized (MY_UUID)
                            {
                                // Blocks until mBroadcastReceiver calls notify() for any
                                // ACTION_UUID broadcast, from any device, or until cancel()
                                // interrupts the thread, which ends the search. A notify() sent
                                // while no thread is waiting is lost.
                                MY_UUID.wait();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        logInfo("Service Query finised. Continue execution!");
                    }

                    ParcelUuid[] uuids  = device.getUuids();

                    if(uuids != null)
                        {
                        for (int i = 0; i < uuids.length; i++)
                        {
                            logInfo("Found Service: " + uuids[i]);
                            if(uuids[i].equals(expectedService))
                            {
                                logInfo("Matching device and service found!");
                                mDevice = device;
                                return;
                            }
                        }

                        logInfo("No service is found that matches our expected service ID: " + MY_UUID);
                    }
                }
                serviceRefreshNeeded = true;
            }
        }
        else logInfo("no paired device is found!");
    }

    private static void logError(String msg)
    {
        Logger.logE(TAG, msg);
    }

    private static void logInfo(String msg)
    {
        Logger.logI(TAG, msg);
    }

    public void cancel()
    {
        // Interrupting breaks the sleep or wait in SelectTargetDevice() and lets the loop in run()
        // see isInterrupted().
        this.interrupt();

        if(mBluetoothAdapter != null)
        {
            mBluetoothAdapter.cancelDiscovery();
        }

        if((mBroadcastReceiver != null) && (mContext != null))
        {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }

        try
        {
            // Closing the socket aborts a connect() blocked in run().
            if(mSocket != null)
                mSocket.close();
        }
        catch (IOException e)
        {
            logError("close() of connect socket failed");
        }
    }

    public void run()
    {
        logInfo("BEGIN BtConnector");
        setName("BtConnector");

        // Connect device
        do
        {
            // Cleared so that a device from an earlier round is never reused.
            mDevice = null;
            InitConnection();

            if(mDevice == null)
            {
                logError("Could not initiate connection with any of the paired devices.");
                return;
            }

            logInfo("---> connecting to: " + mDevice);
            // Discovery is stopped before connect() because an ongoing discovery slows the
            // connection.
            mBluetoothAdapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try
            {
                // This is a blocking call and will only return on a successful connection or an exception
                mSocket.connect();
                logInfo("Successfully CONNECTED to: " + mDevice);

                mChannelCreator.createBluetoothChannel(mSocket);
                // The channel now owns the socket. Clearing the field keeps cancel() from closing
                // it. The loop then searches again and connects again until interrupted.
                mSocket = null;
            }
            catch (IOException e)
            {
                logError("Connecting socket failed. This can happen for example is the local copy of the remote services still contains an element that is not available any more");
                try
                {
                    mSocket.close();
                }
                catch (IOException e2)
                {
                    logError("unable to close() socket during connection failure");
                }
                // A failed connect ends the thread; it does not retry.
                break;
            }

        }while(!isInterrupted());
    }
}
