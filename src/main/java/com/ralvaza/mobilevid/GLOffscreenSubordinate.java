package com.ralvaza.mobilevid;

/**
 * Receive OpenGL frames on the GLOffscreen thread
 */
public interface GLOffscreenSubordinate {
	/** Called on the GL thread when the source size changes, before the next frameUpdate */
	public void sourceSizeUpdate(int newW, int newH) ;		
	
	/** You are being asked to wrap up any use of the previous frame, if you want to. */
	public void finishUseOfPreviousFrame() ;
	
	/** Processing has been terminated and the master context is being invalidated.  
	 * If you involve a GLES thread you probably want to block in here */
	public void masterContextInvalid() ;
	
	/** 
	 * You are free to read/render this frame using the sharable context returned by the master.
	 * You can also do GPU->CPU transfer here.  If you need the CPU, the same thread can do the GL work and then copy as desired.
	 * For longer operations like media encoding, you probably want to create and feed a GLES thread, and then return. */
	public void frameUpdate(int sourceTexId, long ts, float [] surfaceTextureMatrix) ;
}
