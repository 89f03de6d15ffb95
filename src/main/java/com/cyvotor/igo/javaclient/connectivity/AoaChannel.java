/*
 * USB accessory channel whose input and output streams both wrap one ParcelFileDescriptor. A
 * static broadcast receiver sends accessory-detach events to the last created instance, or to
 * AoaConnector when there is none. On close, the reader blocked in a read is freed by a one-byte
 * request, and any data read after the kill flag is set is taken as a low-level command that stops
 * the reader. Data other than the one-byte response, with the connection not lost, starts a new
 * connection. When the reader exits on its own, tryToCreateNewChannel reports closure and asks
 * AoaConnector to connect again.
 */
package com.cyvotor.igo.javaclient.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.cyvotor.igo.javaclient.Application;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AoaChannel extends AoaBtChannel {
	
	private static final String TAG = "AoaChannel";
	/**
	 * Static, so the receiver always reaches the most recently constructed channel.
	 */
	private static UsbManager mUsbManager = null;
	
	private static AoaChannel mInstance = null;
	
	// Broadcast Receiver for detections of AOA disconnections.
	private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				if (mInstance != null) {
					mInstance.onAccessoryDetached();
				} else {
					AoaConnector.getInstance().onDisconnected();
				}
			}
		}
	};
	
	private ParcelFileDescriptor mFileDesc = null;
	private Context mContext = null;
	
	/**
	 * The receiver is registered before the threads start, so a detach during start-up is seen;
	 * the info must be a ParcelFileDescriptor.
	 */
	AoaChannel(long handle, Object usbAccessoryInfo) {
		super(handle);
		mInstance = this;
		mFileDesc = (ParcelFileDescriptor)usbAccessoryInfo;
		mContext = Application.anApplication.getApplicationContext();
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		IntentFilter filter;
		
		filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
		
		startThreads();
	}
	
	/**
	 * Compares the first aLength bytes; different lengths give false.
	 */
	private boolean areByteArraysEqual(byte[] a, int aLength, byte[] b, int bLength) {
		boolean result = false;
		
		if (aLength == bLength) {
			result = true;
			for (int i = 0; i < aLength; i++) {
				if (a[i] != b[i]) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	private byte[] UNBLOCK_BLOCKING_READ_REQUEST_AND_RESPONSE = {0x30}; //symbol 48 ('0') in UTF-8
	
	@Override
	protected boolean checkLowLevelCommands(byte[] buffer, int length) {
		boolean result = false;
		
		// Only after close: the read data is consumed and the reader stops here without calling
		// tryToCreateNewChannel.
		if (mKillThreads) {
			if (!areByteArraysEqual(buffer, length, UNBLOCK_BLOCKING_READ_REQUEST_AND_RESPONSE, UNBLOCK_BLOCKING_READ_REQUEST_AND_RESPONSE.length)) {
				if (!mConnectionLost) {
					logDebug("After HU restart.");
					AoaConnector.getInstance().startConnection();
				}
			}
			
			result = true;
		}
		
		return result;
	}

	@Override
	protected void tryToCreateNewChannel() {
		logDebug("Try to create a new channel.");
		
		// Outside close, closure is reported and the other thread is joined; a thread never joins
		// itself, since that would wait forever.
		if (!mKillThreads) {
			onClosedNative(mHandle);
			try {
				if (Thread.currentThread() != mReadingThread) {
					mReadingThread.join();
				}
				if (Thread.currentThread() != mWritingThread) {
					mWritingThread.join();
				}
				logDebug("AOA threads are finished!");
			} catch (InterruptedException e) {
				logError("Error during waiting for end of reading or writing thread.");
			}
		}
		
		// Reconnection is requested on every path through this method.
		AoaConnector.getInstance().startConnection();
	}
	
	@Override
	public void sendRequestForUnblockBlockingRead() {
		// Sends the one-byte request only while a descriptor exists and the accessory is still
		// attached, then always waits for the reader to finish.
		if (mFileDesc != null) {
			if (!mDetached) {
				logDebug("Send request for unblock blocking read.");
				try {
					mOutputStream.write(UNBLOCK_BLOCKING_READ_REQUEST_AND_RESPONSE);
				} catch (IOException e) {
					logError("Error during writing closing chunk.");
				}
			}
		}
		
		try {
			mReadingThread.join();
		} catch (InterruptedException e) {
			logError("Error during waiting for end of reading thread.");
		}
	}
	
	@Override
	protected void createFileStreams() {
		FileDescriptor fd = mFileDesc.getFileDescriptor();
		mInputStream = new FileInputStream(fd);
		mOutputStream = new FileOutputStream(fd);
	}
	
	@Override
	protected void beginClose() {
		// Stops detach events before the streams are closed, then passes the handle to native.
		mContext.unregisterReceiver(mUsbReceiver);
		sendRequestForUnblockBlockingReadNative(mHandle);
	}
	
	@Override
	protected void endClose() {
		try {
			// Runs after close has closed both streams that wrap this descriptor.
			mFileDesc.close();
		} catch (IOException e) {
			logError("Error during close AOA file descriptor.");
			e.printStackTrace();
		}
		mFileDesc = null;
	}
	
	@Override
	protected String getChannelType() {
		return "[usb] ";
	}
	
	/**
	 * Synchronized on the instance; the first detach outside a close reports closure and marks the
	 * channel detached, while a repeat or a detach during close goes to AoaConnector instead.
	 */
	private synchronized void onAccessoryDetached() {
		if (!mDetached && !mCloseInitiated) {
			logInfo("Accessory detached");
			onClosedNative(mHandle);
			mDetached = true;
		} else {
			AoaConnector.getInstance().onDisconnected();
		}
	}
	
	@Override
	protected void handleReadException() {
		// A read error takes the same path as a detach broadcast.
		onAccessoryDetached();
	}
	
	@Override
	public void onDisconnected() {
		AoaConnector.getInstance().onDisconnected();
	}
	
	private native void resumeNative(long handle);
	public void resume() {
		resumeNative(mHandle); 
	}
	
	private native void sendRequestForUnblockBlockingReadNative(long handle);
}
