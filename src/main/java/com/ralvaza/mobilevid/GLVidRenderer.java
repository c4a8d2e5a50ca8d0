package com.ralvaza.mobilevid;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.ralvaza.mobilevid.gl.GLMisc;
import com.ralvaza.mobilevid.gl.GLOperationException;
import com.ralvaza.mobilevid.gl.TexturedRectProgram;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a source texture into the view, fitted by letterbox or pillar box, then zoomed, panned and
 * rotated by viewMatrix.
 */
public class GLVidRenderer implements GLSurfaceView.Renderer {

	public interface RenderSurfaceListener {
		/**
		 * Called when the underlying CPU side surface texture becomes invalid
		 */
		void renderSurfaceInvalid();
		/**
		 * Called when can't initialize an incoming texture renderer
		 * @param error readable error message
		 */
		void renderSurfaceInitFailed(String error);
		/**
		 * Called when the underlying CPU side surface texture initializes (initially or reinits)
		 * @param newSurface will be null if textures are loaded externally (no frame listener was given)
		 * ... or will be the renderer's own surface texture otherwise.
		 */
		void newRenderSurface(SurfaceTexture newSurface);
	}
	
	private RenderSurfaceListener listener;
	private SurfaceTextureHandler surfaceTextureHandler;
	private TexturedRectProgram program;
	
	private int sourceWidth, sourceHeight;
	private float scale, rotateDegrees;
	private int panX, panY;
	private int textureId;
	private boolean forYUVData;
	
	private int surfaceW, surfaceH;
	private float[] surfaceTextureMatrix;
	private boolean resizeTex;
	private boolean loadNewInternalFrameData;
	private boolean texExternallyLoaded;
	private SurfaceTexture.OnFrameAvailableListener frameListener;
	
    public static final String TAG = "GLVidRenderer";
	
	/**
	 * @param listener optional
	 * @param optionalFrameListener frame listener for the renderer's own surface texture, or null when textures are supplied externally through frameUpdate
	 */
	public GLVidRenderer(RenderSurfaceListener listener, SurfaceTexture.OnFrameAvailableListener optionalFrameListener) {
		// Zero source size makes onDrawFrame skip drawing until sourceSizeUpdate gives a real
		// size.
		sourceWidth = sourceHeight = 0;
		surfaceTextureMatrix = new float[16];
		// A null frame listener means the caller supplies textures via frameUpdate, so no internal
		// surface texture is created.
		if(optionalFrameListener == null) {
			this.texExternallyLoaded = true;
			this.frameListener = null;
		}
		else {
			this.texExternallyLoaded = false;
			this.frameListener = optionalFrameListener;
			surfaceTextureHandler = new SurfaceTextureHandler(TAG);
		}
		this.listener = listener;
		forYUVData = false;
		textureId = 0;
		scale = 1;
		panX = panY = 0;
		resizeTex = false;
		loadNewInternalFrameData = false;
	}
	
	public void setScale(float scale) {
		// Scale below 1 is clamped to 1, so the video can zoom in but never shrink below its
		// fitted size.
		if(scale < 1) {scale = 1;}
		this.scale = scale;
		resizeVideo();
	}
	
	public void setPanOffset(int newPanX, int newPanY) {
		this.panX = newPanX;
		this.panY = newPanY;
		resizeVideo();
	}
	
	public void setRotation(float rotateDegrees) {
		this.rotateDegrees = rotateDegrees;
		resizeVideo();
	}
	
	public void setForYUVData(boolean newVal) {
		if(newVal != this.forYUVData) {
			forYUVData = newVal;
			// The internal path keeps its program as set in onSurfaceCreated; only the external
			// path rebuilds it here.
			if(texExternallyLoaded) {
				reinitProgram();
			}
		}
	}
	
	/**
	 * Must run on the GL thread with a current context, since it deletes and creates GL objects.
	 */
	private void reinitProgram() {
		if(!texExternallyLoaded) {
			if(textureId != 0) {
				GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
			}

			if(listener != null && surfaceTextureHandler.getSurfaceTexture() != null) {
				listener.renderSurfaceInvalid();
			}
			surfaceTextureHandler.release();
		}

		// Clearing program first means a failed rebuild leaves onDrawFrame drawing nothing instead
		// of using a stale program.
		program = null;
		textureId = 0;

		try {
			program = new TexturedRectProgram(forYUVData);

			if (!texExternallyLoaded) {
				surfaceTextureHandler.initFromCurrentContext(sourceWidth, sourceHeight);
				surfaceTextureHandler.getSurfaceTexture().setOnFrameAvailableListener(frameListener);
			}
		}
		catch(GLOperationException ex) {
			Log.e(TAG, "Failed to setup GL program", ex);
			program = null;
			if(listener != null) {
				listener.renderSurfaceInitFailed(ex.getMessage());
			}
			return;
		}
		
		Log.e(TAG, "GL program configured!");
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");

		reinitProgram();
		loadNewInternalFrameData = false;

		if(listener != null) {
			listener.newRenderSurface(texExternallyLoaded ? null : surfaceTextureHandler.getSurfaceTexture());
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Viewport and matrix are redone only when the size really changes.
		if(width != surfaceW || height != surfaceH) {
			surfaceW = width;
			surfaceH = height;
			Log.d(TAG, "Surface size change " + width + " " + height);
			gl.glViewport(0, 0, width, height);
			resizeVideo();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Clearing before this check leaves a black frame when no program exists.
        if(program == null) {
        	return;
        }
        synchronized(this) {
	        // A non-positive source size means there is nothing valid to draw yet.
	        if(sourceWidth <= 0 || sourceHeight <= 0) {
	        	return;
	        }

	        if(!texExternallyLoaded) {
		        if(resizeTex) {
		        	// The handler may round the requested size, so the adjusted values replace the
		        	// source size and the matrix is rebuilt.
		        	surfaceTextureHandler.adjustTexBufSize(sourceWidth, sourceHeight);
		        	sourceWidth = surfaceTextureHandler.getAdjustedSourceWidth();
		        	sourceHeight = surfaceTextureHandler.getAdjustedSourceHeight();
		        	resizeVideo();
		        	resizeTex = false;
		        }

		        // updateTexImage must run on the GL thread, so newFrameAvailable only sets a flag
		        // and the latch happens here.
		        if (loadNewInternalFrameData) {
					surfaceTextureHandler.getSurfaceTexture().updateTexImage();
					textureId = surfaceTextureHandler.getTexId();
					surfaceTextureHandler.getSurfaceTexture().getTransformMatrix(surfaceTextureMatrix);
					loadNewInternalFrameData = false;
				}
	        }

			// Zero means no frame yet or the previous frame was cleared.
			if (textureId == 0) {
				return;
			}

	        try {
	        	program.draw(viewMatrix, surfaceTextureMatrix, sourceWidth, sourceHeight, textureId);
	        }
	        catch(GLOperationException ex) {
	        	Log.e(TAG, "GL Drawing error!", ex);
	        }
        }
	}
	
	public Bitmap getBitmap() {
		// Reads the current framebuffer, so this must run on the GL thread after drawing; 4 bytes
		// per RGBA pixel.
		byte[] buffer = new byte[surfaceW*surfaceH*4];
		ByteBuffer buf = ByteBuffer.wrap(buffer);
		GLES20.glReadPixels(0, 0, surfaceW, surfaceH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		Bitmap bm = Bitmap.createBitmap(surfaceW, surfaceH, Bitmap.Config.ARGB_8888);
		int[] pix = new int[surfaceW*surfaceH];
		for(int i = 0; i < pix.length; ++i) {
			// GL rows run bottom to top, so the last row is written first with a negative stride.
			pix[i] = ((buffer[i*4+3] & 0xff) << 24) | ((buffer[i*4+0] & 0xff) << 16) | ((buffer[i*4+1] & 0xff) << 8) | (buffer[i*4+2] & 0xff); //ARGB from RGBA
		}
		//Flip top to bottom
		bm.setPixels(pix, surfaceW*surfaceH-surfaceW, -surfaceW, 0, 0, surfaceW, surfaceH);
		return bm;
	}
	
	private float[] viewMatrix = GLMisc.IDENTITY;
	
	/**
	 * Example: a 1280x720 source (ar 1.78) on a 1000x1000 surface letterboxes to 1000x562.5,
	 * giving scale_w 1 and scale_h 0.5625.
	 */
	private synchronized void resizeVideo() {
		Log.d(TAG, "Resizing video: source " + sourceWidth + "x" + sourceHeight + " -> surface " + surfaceW + "x" + surfaceH);
		// A zero source size is replaced by 1 only as a divisor, to avoid dividing by zero.
		int clampSH = sourceHeight == 0 ? 1 : sourceHeight;
		int clampSW = sourceWidth == 0 ? 1 : sourceWidth;
		
		float ar = ((float)sourceWidth)/clampSH;
		float tw, th;
		float destAr = ((float)surfaceW)/surfaceH;
		if(destAr > ar) {
			//Pillar box
			th = surfaceH;
			tw = ar*th;
		}
		else {
			//Letterbox
			tw = surfaceW;
			th = tw/ar;
		}
		
		// Pan is clamped to half the extra pixels from zoom; at scale 2 on 1280 wide, panX stays
		// in -640..640.
		int scaledW = (int)Math.floor(sourceWidth*scale);
		int scaledH = (int)Math.floor(sourceHeight*scale);
		int delta_w = scaledW-sourceWidth;
		int delta_h = scaledH-sourceHeight;
		int panXReal = panX;
		if(panX > delta_w/2) { panXReal = delta_w/2; }
		else if(panX < -delta_w/2) { panXReal = -delta_w/2; }
		int panYReal = panY;
		if(panY > delta_h/2) { panYReal = delta_h/2; }
		else if(panY < -delta_h/2) { panYReal = -delta_h/2; }
		
		float scale_w = tw/surfaceW;
		float scale_h = th/surfaceH;
		
		// Order matters: fit, pan, rotate about the panned point, zoom, then undo the pan, so zoom
		// and rotation centre on the panned view.
		float[] fm = new float[16];
		System.arraycopy(GLMisc.IDENTITY, 0, fm, 0, 16);
		Matrix.scaleM(fm, 0, scale_w, scale_h, 1);
		Matrix.translateM(fm, 0, -2*panXReal/(float)clampSW, -2*panYReal/(float)clampSH, 0);

		Matrix.rotateM(fm, 0, rotateDegrees, 0, 0, -1);
		
		Matrix.scaleM(fm, 0, scale, scale, 1);
		Matrix.translateM(fm, 0, 2*panXReal/(float)clampSW, 2*panYReal/(float)clampSH, 0);

		this.viewMatrix = fm;
	}


	/**
	 * Source texture size has changed, update things
	 * @param width Source width
	 * @param height Source height
	 */
	public void sourceSizeUpdate(int width, int height) {
		synchronized(this) {
			if(!texExternallyLoaded) {
				// The internal buffer is resized on the GL thread at the next draw, not here.
				resizeTex = true;
			}
			sourceWidth = width;
			sourceHeight = height;

			Log.i(TAG, "Source size changed " + width + " " + height);
			resizeVideo();
		}
	}

	/**
	 * Call when the source texture has been updated
	 * @param texId texture id, or 0 to force clear previous frame data
	 * @param tsNanos frame timestamp (unused)
	 * @param transform transformation matrix
	 */
	public void frameUpdate(int texId, long tsNanos, float[] transform) {
		// Copies 16 floats, so transform must hold at least 16 values.
		synchronized(this) {
			this.textureId = texId;
			System.arraycopy(transform, 0, surfaceTextureMatrix, 0, 16);
		}
	}

	/**
	 * When using the internal surface, call when there's a new frame available
	 */
	public void newFrameAvailable() {
		synchronized (this) {
			loadNewInternalFrameData = true;
		}
	}

	/**
	 * Call to clear the current / previous frame video data. Ie: the video receiver is stopping
	 */
	public void clearPreviousFrame() {
		synchronized(this) {
			this.textureId = 0;
		}
	}


}
