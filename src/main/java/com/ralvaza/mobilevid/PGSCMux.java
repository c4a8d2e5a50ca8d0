package com.ralvaza.mobilevid;

import android.util.Log;

/**
 * Wraps a native muxer; nativePtr must stay nonzero until closeAndDestroy.
 */
public class PGSCMux {

	static {
		System.loadLibrary("pgscmux");
		initNative(false);
	}

	private long nativePtr;
	private KLVMetadataHolder metaHolder;
	private MuxCallback muxCallback;
	private long lastdtsMillisVideo, millisPerFrame;
	private boolean isOpen, writtenFirstKey;
	
	/**
	 * Bit flags, so one code can name several failed outputs.
	 */
	public static final int ERR_MUX = (1 << 0);
	public static final int ERR_NET_OUT = (1 << 1);
	public static final int ERR_RECORDING_OUT = (1 << 2);
	
	private static final String TAG = "PGSCMux";
	
	public static class MuxException extends Exception {
		public final int errcode;
		public MuxException(int errcode, String reason) {
			super(reason);
			this.errcode = errcode;
		}
		
		public MuxException(int errcode) {
			this.errcode = errcode;
		}
	}
	
	public PGSCMux(MuxCallback muxCallback) throws MuxException {
		nativePtr = createNative(muxCallback != null);
		if(nativePtr == 0) {
			throw new MuxException(PGSCMux.ERR_MUX, "Cannot create mux - native init failed");
		}
		this.muxCallback = muxCallback;
		this.metaHolder = new KLVMetadataHolder();
		isOpen = false;
		lastdtsMillisVideo = 0;
		writtenFirstKey = false;
	}

	public boolean isOpen() {
		return isOpen;
	}
	
	@Override
	protected void finalize() throws Throwable {
		closeAndDestroy();
		super.finalize();
	}
	
	/**
	 * Set up network output
	 * @param muxNetConfig
	 * @throws MuxException
	 */
	public void openNetOutput(MuxNetworkConfig muxNetConfig) throws MuxException {
		// Any non-MPEGTS format is handled by the native side as RTSP.
		boolean isRTSP = muxNetConfig.destFormat != MuxNetworkConfig.Format.MPEGTS;
		String err = openNetOutputNative(nativePtr, isRTSP, muxNetConfig.getOutputURIOrHost(), muxNetConfig.destPort, muxNetConfig.outboundInterfaceIp, muxNetConfig.ttl);
		if(err != null) {
			throw new MuxException(ERR_NET_OUT, err);
		}
	}
	
	/**
	 * Unconfigure network output. Call to close if currently set up, or to completely remove network output
	 */
	public void closeNetOutput() {
		closeNetOutputNative(nativePtr);
	}
	
	/**
	 * Set up recording file output
	 * @param muxRecordingConfig
	 * @throws MuxException
	 */
	public void openRecordingOutput(MuxRecordingConfig muxRecordingConfig) throws MuxException {
		String err = openRecordingNative(nativePtr, muxRecordingConfig.filePath);
		if(err != null) {
			throw new MuxException(ERR_RECORDING_OUT, err);
		}
	}

	/**
	 * Close recording file output, if open
	 */
	public void closeRecordingOutput() {
		closeRecordingNative(nativePtr);
	}
	
	public void open(int frameRateFPS,
			int videoFrameWidth, int videoFrameHeight,
			byte[] codecSpecificData //SPS+PPS
		) throws MuxException {
		
		// Opening twice fails; isOpen is never reset here.
		if(isOpen) {
			throw new MuxException(ERR_MUX, "Already open");
		}
		
		String err = openNative(
				nativePtr,
				frameRateFPS,
				videoFrameWidth, videoFrameHeight,
				codecSpecificData, codecSpecificData.length
			);
		
		if(err != null) {
			throw new MuxException(ERR_MUX, err);
		}
		
		// Integer division: 30 fps gives 33 ms; a zero rate throws ArithmeticException after the
		// native open succeeds.
		millisPerFrame = 1000/frameRateFPS;
		isOpen = true;
		writtenFirstKey = false;
	}
	
	/**
	 * Safe to call more than once, since the pointer is zeroed after the first destroy.
	 */
	public synchronized void closeAndDestroy() {
		if(nativePtr != 0) {
			destroyNative(nativePtr);
			nativePtr = 0;
		}
	}
	
	public void muxVideo(long ptsMillis, byte[] data, int dataLen, boolean isIFrame) throws MuxException {
		if(!isOpen) { /*closed; graceful error*/return; }
		
		// Frames before the first key frame are dropped silently.
		if(!isIFrame && !writtenFirstKey) { /*Haven't written key at all yet, can't write interframe*/return; }
		
		/*DTS is taken to be the same as PTS*/
		long dts = ptsMillis;
		
		if(muxCallback != null && writtenFirstKey) {
			/*No metadata is muxed before the first I-frame has been written*/
			long lastMetaTS = lastdtsMillisVideo;
				// Drains all metadata due before this frame; -1 ends the loop, and other values
				// are discarded.
				for (; ; ) {
					long metaTS = muxCallback.getNextKLVMetadata(dts, metaHolder);
					if (metaTS == -1) {
						break; // no metadata available currently
					}
					
					
					if(metaTS < 0) {
						Log.e(TAG, "Negative metadata TS; discarding");
						continue;
					}
					
					// Metadata must not go back before the previous video DTS or metadata stamp.
					if (metaTS < lastMetaTS) {
						Log.e(TAG, "Metadata TS out of order or not increasing; discarding");
						continue;
					}
					else if(metaTS == lastMetaTS) {
						/*Have minimum 1 ms difference from the previous video frame or metadata*/
						metaTS += 1;
					}
					
					// Metadata must come strictly before the current frame, so with frames 33 ms
					// apart, only stamps in last+1..dts-1 are kept.
					if (metaTS >= dts) {
						Log.e(TAG, "Metadata TS to mux is ahead of video; discarding");
						continue;
					}
					
					
					
					Log.i(TAG, "Mux klv " + metaTS);
					
					int muxRet = muxKLVNative(nativePtr, metaTS, metaHolder.klv, metaHolder.klvLength);
					if(muxRet != 0) {
						throw new MuxException(muxRet, "Muxing KLV failed (" + muxRet + ")");
					}
					lastMetaTS = metaTS;

				}
		}

		int muxRet = muxVideoNative(nativePtr, dts, ptsMillis, data, dataLen, isIFrame);
		if(muxRet != 0) {
			throw new MuxException(muxRet, "Muxing video failed (" + muxRet + ")");
		}
		// Recorded only after a successful mux, so a failed key frame still blocks later
		// interframes.
		if(isIFrame) { writtenFirstKey = true; }
		lastdtsMillisVideo = dts;
	}
	
	
	
	private static native void initNative(boolean enableNativeLog);
	private static native long createNative(boolean supportsKLVMetadata);
	private static native void destroyNative(long ptr);
	
	private static native String openRecordingNative(long ptr, String localPath);
	private static native void closeRecordingNative(long ptr);
	private static native String openNetOutputNative(long ptr, boolean isRTSP, String host, int port, String mcastOutIfaceAddr, int mcastTTL);
	private static native void closeNetOutputNative(long ptr);
	
	/**
	 * Open the native mux output
	 * @param ptr
	 * @param frameRateFPS
	 * @param videoFrameWidth
	 * @param videoFrameHeight
	 * @param spsData SPS + PPS concatenated
	 * @param spsDataLength Number of valid bytes in spsData
	 * @return null for success, readable error message otherwise
	 */
	private static native String openNative(long ptr,
												int frameRateFPS,
												int videoFrameWidth, int videoFrameHeight,
												byte[] spsData, int spsDataLength
												);
	
	private static native int muxVideoNative(long ptr, long dtsMillis, long ptsMillis, byte[] data, int dataLen, boolean isKey);
	
	private static native int muxKLVNative(long ptr, long tsMillis, byte[] data, int dataLen);


}
