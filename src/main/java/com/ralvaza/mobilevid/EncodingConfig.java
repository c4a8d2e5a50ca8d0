/*
 * Holds encoder settings in final fields, set once by the constructor: frame size, frame rate,
 * target bit rate, and the listener and mux callback passed along.
 */
package com.ralvaza.mobilevid;

public class EncodingConfig {

	public final int bitsPerSecond;
	public final int width, height;
	public final int framesPerSecond;
	public final EncodeListener encodeListener;
	public final MuxCallback muxCallback;
	
	public EncodingConfig(int width, int height, int framesPerSecond, int targetBitsPerSecond, EncodeListener encodeListener, MuxCallback muxCallback) {
		// Stored under a shorter name than the constructor parameter.
		bitsPerSecond = targetBitsPerSecond;

		this.width = width;
		this.height = height;
		this.framesPerSecond = framesPerSecond;
		
		this.muxCallback = muxCallback;
		this.encodeListener = encodeListener;
	}
}
