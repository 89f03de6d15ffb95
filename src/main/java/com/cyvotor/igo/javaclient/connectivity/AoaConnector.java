package com.cyvotor.igo.javaclient.connectivity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.ResumeHandler;

import java.util.concurrent.Semaphore;

/**
 * This class is responsible for the USB device detection for AOA mode, and the establishment of usb connection with it.
 * If the Aoa connection successfully established, then an AoaBtChannel object is created to control this connection.
 */
public class AoaConnector implements ResumeHandler.OnActivityStateChangeListener
{
    private static final String TAG = "AoaConnector";

    private static AoaConnector mInstance = null;

    private final String USBPERMISSION = "com.cyvotor.igo.javaclient.connectivity.USBPERMISSION";
    private final String MANUFACTURER = "NNG";
    /**
     * Static, so each new AoaConnector overwrites the context, manager and descriptor shared by
     * all instances.
     */
    private static Context mContext = null;
    private static UsbManager mUsbManager = null;
    private AoaBtChannelCreator mChannelCreator = null;
    private static ParcelFileDescriptor mUsbFileDescriptor = null;
    private boolean mConnected = false;

    private boolean mKillThreads = false;
    private Thread mListenerThread = null;
    private UsbAccessory mAccessory = null;
    private PendingIntent mPermissionIntent = null;

    /**
     * One fair permit: the listener's first listen() gets it at once and finds no accessory. After
     * that, each beforeConnection() or Kill() release allows exactly one more startConnection()
     * attempt.
     */
    private final Semaphore mSemaphore = new Semaphore(1,true);
    private boolean mChanceForUsbPermission = true;
    private boolean mFirstConnectionSinceStart = true;
    private boolean mDisconnectedSincePreviousExit = false;

    AoaConnector(AoaBtChannelCreator channelCreator)
    {
        mContext = Application.anApplication.getApplicationContext();
        mUsbManager =  (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mChannelCreator = channelCreator;

        mListenerThread = new Thread()
        {
            @Override
            public void run()
            {
                while(!mKillThreads)
                {
                    listen();
                }
            }
        };
        mListenerThread.start();

        //register BroadcastReceiver for USB permission
        IntentFilter filter = new IntentFilter();
        filter.addAction(USBPERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);

        ResumeHandler.INSTANCE.addListener(this);

        // getInstance() returns null until a connector is built; the most recently built one wins.
        mInstance = this;
    }

    /**
     * Broadcast receiver indicates either an already attach Accessory, or the user allowed to establish a connection.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            logDebug("BroadcastReceiver - action: " + action);

            UsbAccessory[] accessories = mUsbManager.getAccessoryList();

            /* Handle broadcast intent for USB permission. If it's accepted, the next line is the connector to the AccessoryChannel*/
            if(USBPERMISSION.equals(action) && !mConnected)
            {
                        // Inside the anonymous receiver, "this" is mUsbReceiver, the same monitor
                        // checkAccessories() holds around requestPermission().
                        synchronized (this) {
                            logDebug("Permission answered");
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                //starts only for our accessory, if it is still attached
                                for (UsbAccessory accessory : accessories != null ? accessories : new UsbAccessory[0]) {
                                    if (accessory.getManufacturer().equals(MANUFACTURER)) {
                                        beforeConnection(accessory);
                                        break;
                                    }
                                }
                            } else // don't start USB without the got the permission.
                            {
                                // Once the user denies, tryToConnect() stops requesting permission
                                // for the life of this object; nothing shown sets it back to true.
                                mChanceForUsbPermission = false;
                            }
                        }
            }
        }
    };    // end of broadcast receiver

    /* Function to connect to the given Accessory object  */
    private void beforeConnection(UsbAccessory accessory)
    {
        logDebug("Accessory added");
        setAccessory(accessory);
        // Wakes the listener thread, so the accessory is opened on that thread and not on the
        // caller's thread.
        mSemaphore.release();
    }

    /**
     * Function responsible to check if the connected Accessory is the correct one. If yes, it requests user permission.
     * @param accessories The accessory list including all available accessories.
     * @return true: found the correct accessory and requested permission, false: no correct accessory found
     */
    private boolean checkAccessories(UsbAccessory[] accessories) {
        boolean bDonePermRequest = false;
        for(UsbAccessory accessory : accessories)
        {
            logDebug("accessory: " + accessory.getManufacturer());
            //starts only for our accessory
            if(accessory.getManufacturer().equals(MANUFACTURER))
            {
                // The system answers by broadcasting this action with EXTRA_PERMISSION_GRANTED,
                // which mUsbReceiver handles.
                mPermissionIntent =  PendingIntent.getBroadcast(mContext, 0, new Intent(USBPERMISSION), 0);

                synchronized (mUsbReceiver)
                {
                    mUsbManager.requestPermission(accessory, mPermissionIntent);
                }
                logDebug("permission requested");
                bDonePermRequest = true;
                break;
            }
        }
        return bDonePermRequest;
    }

    /**
     * Gives the AoaConnector instance
     * @return AoaConnector object
     */
    public static AoaConnector getInstance()
    {
        return mInstance;
    }

    /**
     * Static function that returns with the ParcelFileDescriptor that controls the AOA connection
     * @return ParcelFileDescriptor
     */
    public static ParcelFileDescriptor getUsbFileDescriptor()
    {
        logDebug("getUsbFileDescriptor: " + mUsbFileDescriptor);
        return mUsbFileDescriptor;
    }

    /**
     * "listener thread" function, to try to connect usb
     */
    private void listen()
    {
        try
        {
            mSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Kill() sets mKillThreads before it releases the permit, so a thread woken by Kill()
        // returns here without connecting.
        if(!mKillThreads) // check again for really safe killing
        {
            // mConnected is set only after a channel is created and cleared only by
            // onDisconnected(). A permit released while connected is used up without opening a
            // second channel.
            if(!mConnected) // two thread signaling can cause synchronization problems, avoid it
            {
                startConnection();
            }
            else
            {
                logError("This branch is not possible. Second AOA channel try to be created.");
            }
        }
    }

    private static void logDebug(String msg)
    {
        Logger.logD(TAG, msg);
    }

    private static void logError(String msg)
    {
        Logger.logE(TAG, msg);
    }

    private static void logWarning(String msg)
    {
        Logger.logW(TAG, msg);
    }

    /**
     * Returns with the information if the connection exist.
     * @return True if the channel wasn't connected since exit.
     */
    public boolean DisconnectedSincePreviousExit()
    {
        return mDisconnectedSincePreviousExit;
    }

    /**
     * Function to check if the last exit was regular.
     */
    private boolean previousExitWasRegular(Intent startIntent)
    {
        boolean result = true;
        String action = startIntent.getAction();
        logDebug("action: " + action);
        // The previous-exit check runs only once per instance.
        if(mFirstConnectionSinceStart)
        {
            mFirstConnectionSinceStart = false;
            // After an irregular exit, an accessory-attached intent not launched from history means the user reconnected the device
            if(!mChannelCreator.wasLastExitRegular())
            {
                // After an irregular exit, only a fresh accessory-attached launch counts as a
                // reconnect. The action must contain USB_ACCESSORY_ATTACHED, and
                // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY must be clear.
                if ((action != null) && (action.contains("USB_ACCESSORY_ATTACHED")) && ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0))
                {
                    logDebug("Previous exit wasn't regular, but user started iGO by reconnection.");
                    mDisconnectedSincePreviousExit = true;
                }
                else
                {
                    logDebug("Previous exit wasn't regular!");
                    // This blocks connecting only on the first resume. Later calls skip this block
                    // and return true.
                    result = false;
                }
            }
            else
            {
                logDebug("Previous exit was regular.");
            }
        }
        return result;
    }

    /**
     * Set pointer to the Accessory class, and log warning, if it wasn't released in the previous state.
     */
    private void setAccessory(UsbAccessory acc)
    {
        if(mAccessory != null)
        {
            logWarning("Set Accessory, but it wasn't null!!!");
        }

        mAccessory = acc;
    }

    /**
     * Function through which another class can set the fileDescriptor, which the AoaConnector can use for the creation of
     * AOABtChannel.
     */
    public static void setUsbFileDescriptor(ParcelFileDescriptor usbFileDescriptor)
    {
        mUsbFileDescriptor = usbFileDescriptor;
        logDebug("setUsbFileDescriptor: " + mUsbFileDescriptor);
    }

    /**
     * Nothing is released on pause; the connection is kept while the activity is in the
     * background.
     */
    @Override
    public void onPause()
    {

    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume()
    {
        logDebug("onResume");

        if(!mConnected)
        {
            tryToConnect();
        }
        else
        {
            logDebug("Already connected");
        }
    }

    private void tryToConnect()
    {
        Intent startIntent = Application.getIgoActivity().getIntent();
        logDebug("intent: " + startIntent);

        if (previousExitWasRegular(startIntent))
        {
            UsbAccessory[] accessories = mUsbManager.getAccessoryList();
            if ((accessories != null) && (accessories.length != 0)) {
                //if the activity was started by attaching the accessory ...
                if ((startIntent != null) && (startIntent.getAction() != null) && (startIntent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED))) {
                    //get the USB accessory from the intent
                    final UsbAccessory accessory = startIntent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    beforeConnection(accessory);
                }
                /* request permission unless the user already denied it */
                else if (mChanceForUsbPermission) {
                    logDebug("mChanceForUsbPermission");
                    // Permission is requested only when the start intent names no package.
                    if (startIntent.getPackage() == null) {
                        checkAccessories(accessories);
                    }
                } else {
                    logDebug("no mChanceForUsbPermission");
                }
            } else {
                logDebug("no accessory exists");
            }
        }
    }

    public void Kill()
    {
        // Unregister first, so a late permission answer cannot release the semaphore during
        // shutdown.
        mContext.unregisterReceiver(mUsbReceiver);
        mKillThreads = true;
        // The flag must be set before this release, or the woken thread would try to connect
        // again.
        mSemaphore.release(); // Will trigger listen thread if this was blocked on semaphore
        try
        {
            // Returns after any startConnection() already running on the listener thread finishes.
            mListenerThread.join();
        }
        catch (InterruptedException e)
        {
            logError("Exception during wait for Listener thread.");
            e.printStackTrace();
        }

        ResumeHandler.INSTANCE.removeListener(this);
    }

    /**
     * create an AOA Bluetooth Channel for the java app.
     */
    public void startConnection()
    {
        logDebug("startConnection");

        if(mAccessory == null)
        {
            logDebug("No Accessory object exists");
            return;
        }

        ParcelFileDescriptor fileDesc = null;

        try
        {
            fileDesc = mUsbManager.openAccessory(mAccessory);
            logDebug("fileDesc: " + fileDesc);

            // A descriptor opened here replaces the static one, so getUsbFileDescriptor() returns
            // it afterwards.
            if (fileDesc != null){
                //if we could open the device, set it to the connector class
                setUsbFileDescriptor(fileDesc);
            }
            else
            { //if we couldn't open the accessory, use the fileDescriptor set from outside
                // Falls back to the descriptor passed in through setUsbFileDescriptor(), which may
                // be null.
                fileDesc = AoaConnector.getUsbFileDescriptor();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Only these two types return early. For others, fileDesc is still null if
            // openAccessory() threw, so the check below logs and skips channel creation.
            if( (e instanceof IllegalArgumentException) || (e instanceof NullPointerException) )
            {
                logError("Error during open Accessory!");

                return;
            }
        }

        if(fileDesc != null)
        {
            logDebug("Create channel");
            mChannelCreator.createAOAChannel(fileDesc);
            // Set after the channel exists; onResume() and listen() read it.
            mConnected = true;
        }
        else
        {
            logError("fileDesc == null");
        }
    }

    public void onDisconnected()
    {
        logDebug("onDisconnected - JAVA");
        mConnected = false;
        mDisconnectedSincePreviousExit = true;
    }
}
