/*
 * Carries a channel over a Bluetooth socket. The constructor takes the socket from connData and
 * starts the inherited threads, createFileStreams takes the socket's input and output streams, and
 * both read and write failures go to onClosedWithCheck. Closing runs in two steps: beginClose
 * marks that endClose must join the reading and writing threads after it closes the socket.
 */
package com.cyvotor.igo.javaclient.connectivity;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Bluetooth implementation of AoaBtChannel
 */
public class BtChannel extends AoaBtChannel
{
    private static final String TAG = "BtChannel";

    private BluetoothSocket mBtSocket  = null;
    private boolean mWaitForBTThreadsNeeded = false;

    // Use the given BluetoothSocket for I/O
    BtChannel(long jCppChannelHandle, Object connData)
    {
        super(jCppChannelHandle);

        // connData must be a BluetoothSocket; any other type fails here with a ClassCastException.
        mBtSocket  = (BluetoothSocket) connData;

        startThreads();
    }

    protected void beginClose()
    {
        mWaitForBTThreadsNeeded = true;
    }

    /**
     * Create the file streams
     */
    protected void createFileStreams()
    {
        // Get the BluetoothSocket input and output streams
        try
        {
            mInputStream = mBtSocket.getInputStream();
            mOutputStream = mBtSocket.getOutputStream();
            logDebug("Bt streams created successfully");
        }
        catch (IOException e)
        {
            logError("BT Temp sockets not created" + e.getLocalizedMessage());
            // If the input stream was obtained before the output stream failed, it is closed, so
            // both fields end null rather than leaving half a pair.
            if(mInputStream != null)
            {
                try
                {
                    mInputStream.close();
                }
                catch (IOException closeException)
                {
                    //cant help anyway
                }
                mInputStream = null;
            }

            if(mOutputStream != null)
            {
                try
                {
                    mOutputStream.close();
                }
                catch (IOException closeException)
                {
                    //cant help anyway
                }
                mOutputStream = null;
            }
        }
    }

    protected void endClose()
    {
        // close BluetoothSocket
        try
        {
            // The socket is closed before the joins below, so a read blocked on it throws and the
            // reading thread can finish.
            mBtSocket.close();
        }
        catch (IOException e) {
            logError("Error during close BT Socket.");
            e.printStackTrace();
        }
        mBtSocket = null;

        // Threads are joined only when beginClose ran first; otherwise endClose returns right
        // after closing the socket.
        if(mWaitForBTThreadsNeeded)
        {
            try
            {
                mReadingThread.join();
                mWritingThread.join();
                logDebug("BT threads are finished!");
            }
            catch (InterruptedException e)
            {
                logError("Error during waiting for end of reading or writing thread.");
            }
        }
    }

    @Override
    protected void handleReadException()
    {
        logInfo("Bluetooth connection closed by remote side!");
        onClosedWithCheck();
    }

    protected void handleWriteException()
    {
        logInfo("Bluetooth connection closed by remote side before write attempt!");
        onClosedWithCheck();
    }

    protected String getChannelType()
    {
        return "[bt] ";
    }

}
