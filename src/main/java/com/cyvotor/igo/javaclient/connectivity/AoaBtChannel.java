/*
 * Connects a native peer, identified by a handle, to a pair of byte streams through one reader
 * thread and one writer thread. The reader waits on a semaphore until the previous chunk has been
 * consumed, reads up to 512 bytes, stores the chunk and calls onCanReadNative. read() then hands
 * out slices of that chunk and returns the permit once it is drained. write() copies at most 512
 * bytes into a single pending buffer and wakes the writer, which sends it, clears the length and
 * calls onCanWriteNative when asked. close() sets the kill flag under both killing locks, wakes
 * both threads and closes the streams, while subclasses supply the streams and the hooks.
 */
package com.cyvotor.igo.javaclient.connectivity;

import com.cyvotor.igo.javaclient.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public class AoaBtChannel {
	protected static final String TAG = "AoaBtChannel";
	
	/**
	 * Opaque handle passed to every native call; close resets it to 0 after endClose.
	 */
	protected long mHandle = 0; // NULL pointer
	
	/**
	 * Written only by close, and only while it holds both killing locks, so a thread holding one
	 * of those locks sees a stable value.
	 */
	protected boolean mKillThreads = false;
	/**
	 * Guarded by mCloseSyncObject; once set, onClosedWithCheck stops reporting closure to native.
	 */
	protected boolean mCloseInitiated = false;
	protected boolean mConnectionLost = false;
	private Object mCloseSyncObject = new Object();
	
	// Reading: Input Stream Thread
	protected InputStream mInputStream = null;
	
	/**
	 * Chunk currently offered to read(); null means nothing is pending. mReadingBufferIdx is the
	 * offset of the next unread byte in it.
	 */
	private byte[] mReadingBuffer = null;
	private int mReadingBufferIdx = 0;
	
	private final static int AOA_BT_MAX_CHUNK_SIZE = 512;
	/**
	 * Starts at 1 so the first read can happen at once; later it is released only when a chunk is
	 * drained, after a zero-length read, or by close.
	 */
	private final Semaphore mReadingSyncSemaphore = new Semaphore(1, true); // initial 1 = FREE
	private Object mReadingSyncObject = new Object();
	
	protected ReadingThread mReadingThread = null;
	
	protected BufferedOutputStream mRecvBW = null;
	
	// Writing: Output Stream Thread
	protected OutputStream mOutputStream = null;
	
	/**
	 * Single outgoing chunk, guarded by mWritingSyncObject; a length of 0 means the slot is free.
	 */
	private byte[] mWritingBuffer = new byte[AOA_BT_MAX_CHUNK_SIZE];
	private int mWritingBufferLength = 0;
	/**
	 * Starts at 0 so the writer blocks until the first write() call queues data.
	 */
	private final Semaphore mWritingSyncSemaphore = new Semaphore(0, true); // initial 0 = TAKEN
	private Object mWritingSyncObject = new Object();
	
	protected WritingThread mWritingThread = null;
	
	/**
	 * Decides whether the writer calls onCanWriteNative after sending the current chunk.
	 */
	private boolean mOnCanWriteNeeded = false;
	
	protected boolean mDetached = false;
	
	protected BufferedOutputStream mSentBW = null;
	
	/**
	 * Held by a thread while it hands a chunk off, and by close while it sets the kill flag, so
	 * the two cannot interleave.
	 */
	private Object mReadingThreadKillingSyncObject = new Object();
	private Object mWritingThreadKillingSyncObject = new Object();
	
	protected class ReadingThread extends Thread {
    	@Override
    	public void run() {
    		while (true) {
    			if (mKillThreads){
    				tryToCreateNewChannel();
    				break;
				}
    			
    			try {
					// An interrupt is only logged, and the loop goes on to the kill checks below.
					mReadingSyncSemaphore.acquire();
				} catch (InterruptedException e) {
					logError("Reading synchronization semaphore couldn't be acquired.");
					e.printStackTrace();
				}
				
    			// close releases this semaphore after setting the kill flag, so this check ends a
    			// reader that close has woken.
    			if (mKillThreads){
    				tryToCreateNewChannel();
    				break;
				}
    			
    			byte[] buffer = new byte[AOA_BT_MAX_CHUNK_SIZE];
    			
    			int length;
    			
    			// Keeps asking the subclass for streams until one exists or the channel is killed.
    			while (mInputStream == null && !mKillThreads) {
    				logError("Input file stream is missing");
    				createFileStreams();
    			}
    			
    			if (mKillThreads) {
    				tryToCreateNewChannel();
    				break;
    			}
    			
    			try {
    				logDebug("before read");
					// Reads at most 512 bytes; end of stream is turned into an IOException so it
					// takes the same error path.
					length = mInputStream.read(buffer);
					if (length == -1) {
						throw new IOException("End of stream");
					}
					if (mRecvBW != null) {
						mRecvBW.write(buffer, 0, length);
						mRecvBW.flush();
					}
					logDebug("after read - length: " + length);
				} catch (IOException e) {
					logError("IOException during reading on Android USB/BT.");
					handleReadException();
					break;
				} catch (NullPointerException e) {
					logError("Null pointer exception during reading on AOA.");
					tryToCreateNewChannel();
					break;
				}
    			
				// Because close needs this lock, it cannot set the kill flag between the low-level
				// check and the hand-off to native.
				synchronized (mReadingThreadKillingSyncObject) {
					
					// A subclass can consume the data here and stop the thread; the base version
					// never does.
					if (checkLowLevelCommands(buffer, length)) {
						break;
					}
					
					synchronized (mReadingSyncObject) {
						if (length != 0) {
							logDebug("read length != 0");
							// A short read is copied into an exact-size array because read() uses
							// mReadingBuffer.length as the chunk size; for example, a 100-byte
							// read yields a 100-byte array.
							if((length != AOA_BT_MAX_CHUNK_SIZE) && (length != -1)){
								mReadingBuffer = new byte[length];
								System.arraycopy(buffer, 0, mReadingBuffer, 0, length);
							} else {
								mReadingBuffer = buffer;
							}
							// The permit stays taken until read() drains this chunk, so the next
							// stream read waits.
							onCanReadNative(mHandle);
						} else {
							logDebug("read length == 0");
							mReadingBuffer = null;
							// Nothing to hand out, so the permit is returned and the loop reads
							// again.
							mReadingSyncSemaphore.release();
						}
					}
					logDebug("end of the reading loop");
				}
    		}
    		
    		logDebug("Reading thread finished");
    	}
    }
	
	protected class WritingThread extends Thread {
    	@Override
    	public void run() {
    		String debugKey;
    		// Picks the debug config section from the channel type.
    		if (getChannelType().contains("usb")) {
    			debugKey = "navfusion_usb_debug";
    		}
    		else {
    			debugKey = "navfusion_bt_debug";
    		}
    		
    		// Both settings default to 0, which sends each chunk in one write with no pause.
    		int delay = Config.getInt(debugKey, "delay", 0);
    		int maxTransferSize = Config.getInt(debugKey, "max_transfer_size", 0);
    		
    		while (!mKillThreads) {
				try {
					// Released by write() when a chunk is queued, by a failed attempt so it is
					// retried, and by close.
					mWritingSyncSemaphore.acquire();
				} catch (InterruptedException e) {
					logError("Writing synchronization semaphore couldn't be acquired.");
					e.printStackTrace();
				}
    			if (mWritingBuffer == null) {
    				continue;
				}
    			if (mKillThreads) {
    				break;
				}
			
    			while (mOutputStream == null && !mKillThreads) {
    				logError("Output file stream is missing");
    				createFileStreams();
    			}
    			
    			if (mKillThreads) {
    				break;
    			}
    			
    			boolean succeeded = true;
    			
    			try {
    				logDebug("before write");
    				// Splits the chunk into pieces, sleeping after each; for example, 512 bytes
    				// with a maximum of 200 go out as 200, 200 and 112.
    				if (maxTransferSize > 0) {
    					int transferedSize = 0;
    					while (mWritingBufferLength > transferedSize && !mKillThreads) {
	    					int size = Math.min(maxTransferSize, mWritingBufferLength-transferedSize);
	    					mOutputStream.write(mWritingBuffer, transferedSize, size);
	    					if (mSentBW != null) {
								mSentBW.write(mWritingBuffer, transferedSize, size);
								mSentBW.flush();
							}
	    					transferedSize += size;
	    					
		    				if (delay > 0) {
		    					Thread.sleep(delay);
							}
    					}
    				}
    				else {
	    				mOutputStream.write(mWritingBuffer, 0, mWritingBufferLength);
	    				if (mSentBW != null) {
							mSentBW.write(mWritingBuffer, 0, mWritingBufferLength);
							mSentBW.flush();
						}
    				}
    				logDebug("after write - " + mWritingBufferLength);
				} catch (IOException e) {
					logError("IOException during writing on Android USB/BT.");
					handleWriteException();
					break;
				} catch (NullPointerException e) {
					logError("Null pointer exception during writing on Android USB/BT.");
					e.printStackTrace();
					// Other failures, including an interrupted sleep caught below, mark the
					// attempt failed so the same chunk is resent.
					succeeded = false;
				} catch (Exception e) {
					logError("Interrupted during writing on Android USB/BT.");
					e.printStackTrace();
					succeeded = false;
				}
				
				// Uses the same lock as close, so once the kill flag is set no completion callback
				// is made.
				synchronized (mWritingThreadKillingSyncObject) {
					if (!mKillThreads) {
						if (succeeded) {
							synchronized (mWritingSyncObject) {
								// Under mWritingSyncObject, so write() cannot queue a new chunk
								// between freeing the slot and reading mOnCanWriteNeeded.
								mWritingBufferLength = 0;
								if(mOnCanWriteNeeded){
	                				onCanWriteNative(mHandle);
	                			}
							}
						}
						else {
							// Gives back a permit so the next pass resends the unchanged buffer
							// and length.
							mWritingSyncSemaphore.release();
						}
					} else {
						break;
					}
				}
			}
    		
			logInfo("Writing thread finished");
		}
	}
	
	public void onConnectionLost() {
		logDebug("Connection lost.");
		// Only records the loss; AoaChannel reads this flag when deciding whether to reconnect.
		mConnectionLost = true;
	}
	
	public void onDisconnected() {
	}
	
	/**
	 * Returning true makes the reader thread stop after the current read.
	 */
	protected boolean checkLowLevelCommands(byte[] buffer, int length) {
		return false;
	}
	
	protected void handleReadException() {
	}
	
	public void sendRequestForUnblockBlockingRead() {
	}
	
	/**
	 * Called by the reader on its way out after a kill or a null pointer.
	 */
	protected void tryToCreateNewChannel() {
	}
	
	protected void handleWriteException() {
		logInfo("Error during writing next chunk.");
	}
	
	/**
	 * Prepended to every log message and searched for "usb" or "bt" to pick config sections.
	 */
	protected String getChannelType() {
		return "";
	}
	
	protected void logInfo(String message) {
		Logger.logI(TAG, getChannelType() + message);
	}
	
	protected void logDebug(String message) {
		Logger.logD(TAG, getChannelType() + message);
	}
	
	protected void logError(String message) {
		Logger.logE(TAG, getChannelType() + message);
	}
	
	public AoaBtChannel(long handle) {
		mHandle = handle;
	}
	
	/**
	 * Must set mInputStream and mOutputStream; both threads call it in a loop while they are null.
	 */
	protected void createFileStreams() {
		// must be implemented
	}
	
	/**
	 * USB info wins when both are given; null is returned when neither is.
	 */
	public static AoaBtChannel getInstance(long handle, Object usbAccessoryInfo, Object btSocketInfo) {
		AoaBtChannel instance = null;
		if (usbAccessoryInfo != null) {
			instance = new AoaChannel(handle, usbAccessoryInfo);
		}
		else if (btSocketInfo != null) {
			instance = new BtChannel(handle, btSocketInfo);
		}
		else {
			logErrorStatic("No USB nor BT channel info is available");
		}
		
		return instance;
	}
	
	protected void startThreads() {
		createFileStreams();
		
		String channelName;
		
		if (getChannelType().contains("bt")) {
			channelName = "bt";
		}
		else {
			channelName = "usb";
		}
		
		// Dumping needs both the flag and a non-empty directory setting.
		boolean bDump = Config.getBool("debug", "accessory_dump_" + channelName, false);
		String base = Config.getString("debug", "accessory_dump_dir_" + channelName,"");
		if (bDump && (base.length()>0)) {
			File dir = new File(base, "");
			if(! dir.exists()) {
				 if  (!dir.mkdirs()) {
					 logInfo("Failed creating dump folder: " + dir.getAbsolutePath());
				 }
			 }
			
			File[] filesSent = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().startsWith("sent.");
				}
			});
			File[] filesRecv = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().startsWith("recv.");
				}
			});
			
			// Files are numbered by how many already exist: with sent.0000 and sent.0001 present,
			// the new file is sent.0002.
			File file = new File(dir.getAbsolutePath(), String.format("sent.%04d", filesSent.length));
			try {
				if (!file.exists()){
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file.getAbsolutePath());
				mSentBW = new BufferedOutputStream(os);
			} catch (IOException e) {
				logInfo("Couldn't open file: " + file.getAbsolutePath());
				// A dump file that cannot be opened aborts the start before any thread runs.
				throw new RuntimeException(e);
			}
			
			file = new File(dir.getAbsolutePath(), String.format("recv.%04d", filesRecv.length));
			try {
				if (!file.exists()){
					file.createNewFile();
				}
				FileOutputStream os = new FileOutputStream(file.getAbsolutePath());
				mRecvBW = new BufferedOutputStream(os);
			} catch (IOException e) {
				logInfo("Couldn't open file: " + file.getAbsolutePath());
				throw new RuntimeException(e);
			}
		}
		
		// Threads start last, after the streams and any dump files are ready.
		mReadingThread = new ReadingThread();
		mReadingThread.start();
		mWritingThread = new WritingThread();
		mWritingThread.start();
	}
	
	protected void endClose() {
	}
	
	public void closeInitiated() {
		synchronized (mCloseSyncObject) {
			mCloseInitiated = true;
		}
	}
	
	protected void beginClose() {
	}
	
	public void close() {
		logDebug("close() - AoaBtChannel - Java");
		
		// Waits for any hand-off in progress, so after this neither thread starts a new native
		// callback.
		synchronized (mWritingThreadKillingSyncObject) {
			synchronized (mReadingThreadKillingSyncObject) {
				logDebug("Kill threads!");
				mKillThreads = true;
			}
		}
		
		beginClose();
		
		// Wakes threads blocked on the semaphores so they see the flag and exit.
		mReadingSyncSemaphore.release();
    	mWritingSyncSemaphore.release();
    	
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException e) {
			logError("Error during close input stream.");
			e.printStackTrace();
		}
		mInputStream = null;
		
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (IOException e) {
			logError("Error during close output stream.");
			e.printStackTrace();
		}
		mOutputStream = null;
		
		endClose();
		
		// Cleared after endClose, which still needs the handle.
		mHandle = 0;
		
		try {
			if (mSentBW != null) {
				mSentBW.flush();
				mSentBW.close();
			}
		} catch (IOException e) {
			logError("Error during close sent buffered output stream.");
			e.printStackTrace();
		}
		
		try {
			if (mRecvBW != null) {
				mRecvBW.flush();
				mRecvBW.close();
			}
		} catch (IOException e) {
			logError("Error during close recv buffered output stream.");
			e.printStackTrace();
		}
	}
	
	private native void onCanWriteNative(long handle);
	private native void onCanReadNative(long handle);
	protected native void onClosedNative(long handle);
	
	/**
	 * Reports closure to native only once, and not at all after closeInitiated.
	 */
	protected void onClosedWithCheck() {
		synchronized (mCloseSyncObject) {
			if (!mCloseInitiated) {
				mCloseInitiated = true;
				onClosedNative(mHandle);
			}
		}
	}
	
	/**
	 * Returns the bytes accepted: 0 for null or empty input or while a chunk is pending, otherwise
	 * at most 512. For 1300 bytes, 512 are taken and a callback is forced so the caller sends the
	 * rest; when busy, the flag makes the caller get a callback once the slot frees.
	 */
	public int write(byte[] byteArray, int length, boolean onCanWriteNeeded) {
		int chunkSize = 0;
		
		if (byteArray != null && length > 0) {
			
			synchronized (mWritingSyncObject) {
				if (mWritingBufferLength == 0) {
					
					if(AOA_BT_MAX_CHUNK_SIZE >= length){
						chunkSize = length;
						mOnCanWriteNeeded = onCanWriteNeeded;
					}
					else {
						mOnCanWriteNeeded = true;
						chunkSize = AOA_BT_MAX_CHUNK_SIZE;
					}
					
					System.arraycopy(byteArray, 0, mWritingBuffer, 0, chunkSize);
					mWritingBufferLength = chunkSize; 
					mWritingSyncSemaphore.release();
				}
				else {
					mOnCanWriteNeeded = true;
				}
			}
		}
		
		return chunkSize;
	}
	
	/**
	 * Returns up to length bytes of the pending chunk, or null if none. For a 100-byte chunk,
	 * read(40) gives 40 and signals native again; a following read(80) gives the last 60 and frees
	 * the reader.
	 */
	public byte[] read(int length) {
		byte[] result = null;
		
		synchronized (mReadingSyncObject) {
			if (mReadingBuffer != null) {
				int readSize = mReadingBuffer.length-mReadingBufferIdx;
				if (readSize < length) {
					length = readSize;
				}
				logDebug("read - Java - readLength: "+length);
				result = new byte[length];
				System.arraycopy(mReadingBuffer, mReadingBufferIdx, result, 0, length);
				if (readSize > length) {
					mReadingBufferIdx += length;
					onCanReadNative(mHandle);
				}
				else {
					mReadingBuffer = null;
					mReadingBufferIdx = 0;
					mReadingSyncSemaphore.release();
				}
			}
		}
		
		return result;
	}
	
	private static void logErrorStatic(String message) {
		Logger.logE(TAG, message);
	}
}
