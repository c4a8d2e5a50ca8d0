/*
 * Runs an offscreen EGL context on a dedicated thread and hands each frame written into its
 * SurfaceTexture to every registered subordinate. The constructor starts the thread, which builds
 * the context and texture; the getters block until that setup has either published the
 * SurfaceTexture or recorded a failure. Each time onFrameAvailable signals, the loop asks
 * subordinates to finish with the previous frame, latches the new image, resizes if needed, and
 * then passes the texture id, timestamp and transform matrix. Frame and size flags share the
 * runnable's monitor, while the subordinate set has its own lock. terminate() stops the loop and
 * tears down GL objects on the same thread.
 */
package com.ralvaza.mobilevid;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.ralvaza.mobilevid.gl.GLOperationException;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;

/**
 * Runs an offscreen GL context on its own thread, receives frames through a SurfaceTexture
 * and hands each frame's texture to the registered subordinates.
 */
public class GLOffscreenDirector {
	private final static String TAG = "GLOffscreenDirector" ;
	private GLOffRunnable glRunnable ;
	private Thread thread ;
	
	/**
	 * The thread starts at once, so GL setup runs concurrently with whatever the caller does next.
	 */
	public GLOffscreenDirector() {
		glRunnable = new GLOffRunnable() ;
		thread = new Thread(glRunnable) ;
		thread.setPriority(Thread.NORM_PRIORITY) ;
		thread.setName(TAG) ;
		thread.start();
	}
	
	/** 
	 * Blocks until GL initialization has completed; throws if the GL setup failed */
	public SurfaceTexture getInputTexture() throws GLOperationException {
		return glRunnable.getSurfaceTexture() ;
	}
	
	public EGLContext getSharableContext() throws GLOperationException {
		return glRunnable.getContext() ;
	}
	
	public javax.microedition.khronos.egl.EGLContext getSharable10Context() throws GLOperationException {
		return glRunnable.getEgl10Context();
	}
	
	public void setSourceSize(int w, int h) {
		glRunnable.setSourceSize(w, h);
	}
	
	public void addSubordinate(GLOffscreenSubordinate sub) {
		glRunnable.addSub(sub);
	}
	
	public void removeSubordinate(GLOffscreenSubordinate sub) {
		glRunnable.removeSub(sub);
	}
	
	/** Always call this to clear up resources when you are done */
	public void terminate() {
		// requestStop does not notify, so the interrupt is what wakes the loop's wait; the loop
		// then re-checks shouldRun and exits.
		glRunnable.requestStop() ;
		thread.interrupt() ;
		
		try {
			// An interrupt of the calling thread is swallowed here, so terminate can return before
			// teardown has finished.
			thread.join();
		}
		catch(InterruptedException ex) {
			
		}
	}
	
	public static class GLOffRunnable implements Runnable, SurfaceTexture.OnFrameAvailableListener {
		private SurfaceTexture surfaceTexture;
		private SurfaceTextureHandler surfaceTextureHandler ;
		private EGLContext eglContext ;
		private boolean shouldRun ;
		private boolean newFrame ;
		private boolean newSourceSize ;
		private int sourceWidth ;
		private int sourceHeight ;
		private GLOperationException initException ;
		private javax.microedition.khronos.egl.EGLContext egl10Context ;
		private Set<GLOffscreenSubordinate> subordinates ;
		/**
		 * Set to false at shutdown, so later addSub calls are dropped and every member of the set
		 * received masterContextInvalid.
		 */
		private boolean newSubsOk ;
		
		public GLOffRunnable() {
			subordinates = new HashSet<GLOffscreenSubordinate>() ;
			surfaceTextureHandler = new SurfaceTextureHandler(TAG) ;
			shouldRun = true ;
			initException = null ;
			surfaceTexture = null ;
			newSubsOk = true ;
		}
		
		public void addSub(GLOffscreenSubordinate sub) {
			synchronized(subordinates) {
				if (newSubsOk) {
					subordinates.add(sub) ;
					Log.d(TAG, "Add sub " + sub );
				}
			}
			
			// Flagged even when the add was dropped; on the next frame every subordinate, not only
			// the new one, gets sourceSizeUpdate and the buffer is adjusted again.
			synchronized(this) {
				// Re-send the source size on the next frame
				newSourceSize = true ;
			}
		}
		
		public void removeSub(GLOffscreenSubordinate sub) {
			Log.d(TAG, "Remove sub " + sub);
			synchronized(subordinates) {						
				subordinates.remove(sub) ;
			}
		}
		
		public void setSourceSize(int w, int h) {
			if (w < 0 || h < 0) {
				throw new IllegalArgumentException("W/H cannot be negative") ;
			}
			synchronized(this) {
				Log.i(TAG, "Source size " + w + "  " + h) ;
				
				// Repeating a size, e.g. 1280x720 twice, raises no flag; since the fields start at
				// 0, setSourceSize(0,0) before any other call also does nothing.
				if (w != sourceWidth || h != sourceHeight) {
					sourceWidth = w ;
					sourceHeight = h ;
					newSourceSize = true ;
				}
			}
		}
		
		public void requestStop() {
			synchronized(this) {
				shouldRun = false ;
			}
		}
		
		private void waitForReady() throws GLOperationException {
			synchronized(this) {
				// The loop covers spurious wakeups; run publishes either surfaceTexture or
				// initException under this monitor and then calls notifyAll.
				while (surfaceTexture == null && initException == null) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						// A caller interrupted while blocked gets a GLOperationException instead
						// of the interrupt.
						throw new GLOperationException("Interrupted while waiting for GL initialization") ;
					}
				}
				
				if (initException != null) {
					throw initException ;
				}
			}
		}
		
		public SurfaceTexture getSurfaceTexture() throws GLOperationException {
			waitForReady();			
			return surfaceTexture ;
		}

		public EGLContext getContext() throws GLOperationException {
			waitForReady() ;
			return eglContext;
		}
		
		public javax.microedition.khronos.egl.EGLContext getEgl10Context() throws GLOperationException {
			waitForReady();
			return egl10Context;
		}
		
		@Override
		public void run() {
			// All EGL and GL objects are created, used and destroyed only on this thread.
			int offscrRenderTexId = 0 ;
			float [] surfaceTextureMatrix = new float[16];

			EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int [] eglVersion = new int[2]; //Get the EGL version
	        EGL14.eglInitialize(eglDisplay, eglVersion, 0, eglVersion, 1);

	        //Configure EGL for OpenGL ES 2.0, 8 bits per RGBA channel. 
	        int[] attribList = new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
            };
	        EGLConfig [] configList = new EGLConfig[1];
	        int[] numConfig = new int[1];
	        EGL14.eglChooseConfig(eglDisplay, attribList, 0, configList, 0, configList.length, numConfig, 0);

	        // Create a context for our offscreen rendering
			int[] attrib2_list = {
			        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			        EGL14.EGL_NONE
					} ;

	        eglContext = EGL14.eglCreateContext(eglDisplay, configList[0], EGL14.EGL_NO_CONTEXT, attrib2_list, 0);
			int [] surfaceAttribs = new int [] {
					EGL14.EGL_WIDTH, 1,
					EGL14.EGL_HEIGHT, 1,
					EGL14.EGL_NONE
					} ;

	        // Minimal 1x1 pbuffer so the context can be made current
	        EGLSurface pbuffer = EGL14.eglCreatePbufferSurface(eglDisplay, configList[0], surfaceAttribs, 0) ;
	        // The context must be current before the EGL10 view of it is read and before the
	        // texture is created.
	        EGL14.eglMakeCurrent(eglDisplay, pbuffer, pbuffer, eglContext);

	        // The same current context seen through the EGL10 API, for callers that use that
	        // interface.
	        egl10Context = ((EGL10) javax.microedition.khronos.egl.EGLContext.getEGL()).eglGetCurrentContext();
	        
	        // Initialize the input texture and its surface texture
	        try {
	        	// Cleared before the listener is attached, so only callbacks from this point set
	        	// it.
	        	newFrame = false ;
	        	synchronized(this) {
		        	surfaceTexture = surfaceTextureHandler.initFromCurrentContext(0,0);
		        	offscrRenderTexId = surfaceTextureHandler.getTexId() ;
		    		surfaceTexture.setOnFrameAvailableListener(this);
					this.notifyAll() ;
	        	}
	        }
	        catch(GLOperationException ex) {
	        	Log.e(TAG, "Unable to create texture!", ex);	        	
	        	synchronized(this) {
	        		initException = ex ;
	        		this.notifyAll() ;
	        		// Stopping here sends the thread straight to teardown; surfaceTexture stays
	        		// null, so the texture release is skipped.
	        		shouldRun = false ;
	        	}
	        }


			// Main processing loop
			while (true) {
				synchronized(this) {
					if (!shouldRun) {
						break ;
					}

					// wait releases the monitor; continue re-checks shouldRun, which is how an
					// interrupt from terminate ends the loop.
					if (!newFrame) {
						try {
							this.wait() ;
						}
						catch(InterruptedException ex) {

						}
						continue ;
					}
				}

				// Runs before updateTexImage, because latching overwrites the texture that
				// subordinates may still be reading.
				synchronized(subordinates) {
					for (GLOffscreenSubordinate sub : subordinates) {
						sub.finishUseOfPreviousFrame();
					}
				}

				boolean fireNewSize = false ;
				synchronized(this) {
					// Resize the texture buffer to the current source size
					if (newSourceSize) {
						fireNewSize = true ;
						// Subordinates are told the handler's adjusted dimensions, which may
						// differ from sourceWidth and sourceHeight.
						surfaceTextureHandler.adjustTexBufSize(sourceWidth,sourceHeight);
						newSourceSize = false ;
					}
					// Several frames arriving between iterations collapse into one latch, since
					// the flag is simply cleared.
					surfaceTexture.updateTexImage();
					newFrame = false ;
				}

				// The matrix array is reused every frame and the same instance goes to each
				// subordinate.
				surfaceTexture.getTransformMatrix(surfaceTextureMatrix);
				long ts = surfaceTexture.getTimestamp();

				synchronized(subordinates) {
					for (GLOffscreenSubordinate sub : subordinates) {
						if (fireNewSize) {
							Log.d(TAG, "Fire new size " + surfaceTextureHandler.getAdjustedSourceWidth() + " " + surfaceTextureHandler.getAdjustedSourceHeight()) ;
							// Each subordinate gets its size update before the frameUpdate of the
							// same iteration.
							sub.sourceSizeUpdate(surfaceTextureHandler.getAdjustedSourceWidth(), surfaceTextureHandler.getAdjustedSourceHeight());
						}

						// Hand the frame texture to the subordinate
						sub.frameUpdate(offscrRenderTexId, ts, surfaceTextureMatrix);
					}
				}
			}


			synchronized(subordinates) {
				// Cleared under the set's lock so no subordinate can be added after these
				// notifications.
				newSubsOk = false ;
				for (GLOffscreenSubordinate sub : subordinates) {
					sub.masterContextInvalid();
				}
			}

	        // The texture and handler are released while the context is still current.
	        if (surfaceTexture != null) {
	        	surfaceTextureHandler.release() ;
	        	surfaceTexture = null ;
				GLES20.glDeleteTextures(1, new int [] { offscrRenderTexId }, 0);
			}

	        EGL14.eglDestroySurface(eglDisplay, pbuffer);
	        // The context is unbound before it is destroyed and the display terminated.
	        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT) ;
	        EGL14.eglDestroyContext(eglDisplay, eglContext);
	        EGL14.eglTerminate(eglDisplay);			
		}

		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			// May be called on another thread; it sets the flag and wakes the loop's wait.
			synchronized (this) {
				newFrame = true ;
				this.notifyAll() ;
			}			
		}				
	}	
}
