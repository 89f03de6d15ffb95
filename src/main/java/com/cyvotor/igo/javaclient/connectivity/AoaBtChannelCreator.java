/*
 * Process-wide singleton that starts the requested connectors and passes the channel info they
 * produce to native code with the stored handle. Only the first getInstance call builds it; later
 * calls return the same object whatever the arguments. deinit clears the handle and the singleton,
 * then stops each connector that was created.
 */
package com.cyvotor.igo.javaclient.connectivity;

public class AoaBtChannelCreator {
	private static final String TAG = "AoaBtChannelCreator";
	private static AoaBtChannelCreator mInstance = null;
	
	private long mHandle = 0;
	
	private BtConnectorClient mBtConnectorClient = null;
	private BtConnectorServer mBtConnectorServer = null;
	private AoaConnector mAoaConnector = null;
	
	private static void logDebug(String message) {
		Logger.logD(TAG, message);
	}
	
	private static void logError(String message) {
		Logger.logE(TAG, message);
	}
	
	/**
	 * Each flag is independent; the two Bluetooth connectors also have start() called, while the
	 * AOA connector is only constructed.
	 */
	private AoaBtChannelCreator(long handle, boolean bAOA, boolean bBTclient, boolean bBTserver){
		mHandle = handle;
		
		if(bAOA) {
			logDebug("NavFusion AOA: Connection started");
			mAoaConnector = new AoaConnector(this);
		}
		if(bBTclient){
			logDebug("NavFusion BT: Client Side connection started");
			mBtConnectorClient = new BtConnectorClient(this);
			mBtConnectorClient.start();
		}
		if(bBTserver){
			logDebug("NavFusion BT: Server Side connection started");
			mBtConnectorServer = new BtConnectorServer(this);
			mBtConnectorServer.start();
		}
	}
	
	public native void createChannelNative(long handle, Object usbAccessoryInfo, Object btSocketInfo);
	public native boolean wasLastExitRegularNative(long handle);
	
	/**
	 * Arguments are used only when no instance exists yet.
	 */
	public static Object getInstance(long handle, boolean bAOA, boolean bBTclient, boolean bBTserver) {
		if (mInstance == null) {
			logDebug("New AoaBtChannelCreator is created.");
			mInstance = new AoaBtChannelCreator(handle, bAOA, bBTclient, bBTserver);
		}
		else {
			logDebug("AoaBtChannelCreator already exists.");	
		}
		
		return mInstance;
	}
	
	public void createAOAChannel(Object usbAccessoryInfo) {
		// Passes null for the Bluetooth info, so only the USB info reaches native;
		// createBluetoothChannel does the reverse.
		createChannelNative(mHandle, usbAccessoryInfo, null);
	}
	
	public void createBluetoothChannel(Object btSocketInfo) {
		createChannelNative(mHandle, null, btSocketInfo);
	}
	
	public boolean aoaDisconnectedSincePreviousExit(){
		logDebug("aoaDisconnectedSincePreviousExit is called");	
		// Returns false when no AOA connector was created.
		return mAoaConnector != null ? mAoaConnector.DisconnectedSincePreviousExit() : false;
	}
	
	public boolean wasLastExitRegular(){
		return wasLastExitRegularNative(mHandle);	
	}
	
	/**
	 * The singleton is cleared first, so a later getInstance builds a fresh creator.
	 */
	public void deinit() {
		logDebug("deinit");
		
		mHandle = 0;
		mInstance = null;
		
		if (mAoaConnector != null) {
			logDebug("Kill AOA connector.");
			mAoaConnector.Kill();
			mAoaConnector = null;
		}
		
		if (mBtConnectorServer != null) {
			mBtConnectorServer.cancel();
			mBtConnectorServer = null;
		}
		
		if (mBtConnectorClient != null) {
			mBtConnectorClient.cancel();
			mBtConnectorClient = null;
		}
	}
}
