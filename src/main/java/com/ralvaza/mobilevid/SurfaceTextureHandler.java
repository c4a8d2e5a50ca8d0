package com.ralvaza.mobilevid;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.ralvaza.mobilevid.gl.GLOperationException;

/**
 * Owns an external OES texture and the SurfaceTexture that frames arrive on. The texture itself
 * is deleted by the caller.
 */
public class SurfaceTextureHandler {
	private final String tag ;
	private SurfaceTexture surfaceTexture ;
	private int texId ;
	private int adjustedSourceWidth ;
	private int adjustedSourceHeight ;

	public SurfaceTextureHandler(String tag) {
		this.tag = tag ;
	}

	/**
	 * Creates the texture in the current GL context and a SurfaceTexture on it, sized to w x h.
	 */
	public SurfaceTexture initFromCurrentContext(int w, int h) throws GLOperationException {
		int [] tex = new int[1] ;
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		int err = GLES20.glGetError() ;
		if (err != GLES20.GL_NO_ERROR) {
			GLES20.glDeleteTextures(1, tex, 0);
			throw new GLOperationException("Creating the input texture failed, GL error " + err) ;
		}

		texId = tex[0] ;
		surfaceTexture = new SurfaceTexture(texId) ;
		adjustTexBufSize(w, h);
		Log.d(tag, "Surface texture on texture " + texId) ;
		return surfaceTexture ;
	}

	public int getTexId() {
		return texId ;
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture ;
	}

	/**
	 * An odd width or height is rounded up to even, as video buffers need: 641x481 gives 642x482.
	 */
	public void adjustTexBufSize(int w, int h) {
		adjustedSourceWidth = w + (w & 1) ;
		adjustedSourceHeight = h + (h & 1) ;
		if (surfaceTexture != null && adjustedSourceWidth > 0 && adjustedSourceHeight > 0) {
			surfaceTexture.setDefaultBufferSize(adjustedSourceWidth, adjustedSourceHeight);
		}
	}

	public int getAdjustedSourceWidth() {
		return adjustedSourceWidth ;
	}

	public int getAdjustedSourceHeight() {
		return adjustedSourceHeight ;
	}

	/**
	 * Releases the SurfaceTexture, if there is one; the texture is left for the caller to delete.
	 */
	public void release() {
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null ;
		}
	}
}
