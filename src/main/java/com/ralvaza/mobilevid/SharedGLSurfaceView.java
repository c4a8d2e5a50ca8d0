/*
 * Shows video frames through a GLVidRenderer in one of two modes. initializeWithSharedGLContext
 * installs the view as its own context factory, so its context shares textures with a given
 * context, and frames then arrive through frameUpdate. initializeStandalone keeps the default
 * context and renders when the renderer's SurfaceTexture reports a frame. setRenderer is blocked,
 * scale, pan, rotation and YUV changes are queued to the GL thread, and getBitmap blocks until the
 * GL thread returns a capture.
 */
package com.ralvaza.mobilevid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * This class extends GLSurfaceView and renders frames through a GLVidRenderer,
 * either standalone or in a context shared with another GL context
 *
 */
public class SharedGLSurfaceView extends GLSurfaceView
   implements GLOffscreenSubordinate, GLSurfaceView.EGLContextFactory {

  public final static String TAG = "SharedGLSurfaceView";

  private GLVidRenderer renderer;
  protected int sourceW;
  protected int sourceH;

  /**
   * Null in standalone mode; in shared mode createContext passes it to eglCreateContext.
   */
  private EGLContext sharedContext;


 public SharedGLSurfaceView(Context context, AttributeSet attribs) {
   super(context,attribs);
 }

  public SharedGLSurfaceView(Context context) {
    super(context);
  }

  public void initializeWithSharedGLContext(EGLContext sharedContext, GLVidRenderer.RenderSurfaceListener listener) {

    this.sharedContext = sharedContext;
    this.setEGLContextClientVersion(2);
    this.setEGLContextFactory(this);
    this.renderer = new GLVidRenderer(listener, null);
    // The factory and client version are set before setRenderer, as GLSurfaceView needs.
    super.setRenderer(this.renderer);
    this.setRenderMode(RENDERMODE_WHEN_DIRTY);

  }

  public void initializeStandalone(GLVidRenderer.RenderSurfaceListener listener) {
    this.sharedContext = null;
    this.setEGLContextClientVersion(2);
    // Each SurfaceTexture frame updates the rate, tells the renderer and asks for one render,
    // since the view only draws when dirty.
    this.renderer = new GLVidRenderer(listener, new SurfaceTexture.OnFrameAvailableListener() {
      @Override
      public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        computeFrameRate();
        renderer.newFrameAvailable();
        SharedGLSurfaceView.this.requestRender();
      }
    });
    super.setRenderer(this.renderer);
    this.setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  private double framerate;
  private long frLastTime;
  private int frCount;

  /**
   * Counts frames and recomputes the rate once more than 1000 ms has passed; for example, 31
   * frames over 1032 ms give about 30.04.
   */
  private void computeFrameRate() {
    long cur = System.currentTimeMillis();
    frCount++;
    if (cur - frLastTime > 1000) {
      framerate = 1000.0 * frCount / (cur - frLastTime);
      frCount = 0;
      frLastTime = cur;
    }
  }

  @Override
  public void setRenderer(Renderer render) {
    throw new IllegalStateException("use initializeWithSharedGLContext() or initializeStandalone() not setRenderer()");
  }

  public void setScale (final float scale) {
    // Queued so the renderer is changed only on the GL thread, and then one redraw is requested.
    queueEvent(new Runnable() {

      @Override
      public void run() {
        renderer.setScale(scale);
        requestRender();
      }
    });
  }

  public void setPanOffset(final int x, final int y) {
    queueEvent(new Runnable() {

      @Override
      public void run() {
        renderer.setPanOffset(x,y);
        requestRender();
      }
    });
  }

  public void setRotation(final float degrees) {
    queueEvent(new Runnable() {

      @Override
      public void run() {
        renderer.setRotation(degrees);
        requestRender();
      }
    });
  }

  @Override
  public EGLContext createContext(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig) {
    int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
    // GLSurfaceView calls this on its GL thread, and sharing sharedContext lets textures from
    // frameUpdate be drawn here.
    return egl10.eglCreateContext(eglDisplay, eglConfig, sharedContext, attrib_list);
  }

  public void setYUV(final boolean yuv) {
    queueEvent(new Runnable() {

      @Override
      public void run() {
        renderer.setForYUVData(yuv);
      }
    });
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    if(!egl.eglDestroyContext(display, context)) {
      Log.e(TAG, "display:"+display+" context: "+context);
    }
  }

  @Override
  public void sourceSizeUpdate(final int w, final int h) {
    sourceW = w;
    sourceH = h;
    // Unlike the setters, this calls the renderer on the caller's thread.
    renderer.sourceSizeUpdate(w,h);
  }

  public int getSourceWidth() {
    return sourceW;
  }

  public int getSourceHeight() {
    return sourceH;
  }

  public double getComputedFrameRate() {
    return this.framerate;
  }

  public void clearPreviousFrame() {
    this.renderer.clearPreviousFrame();
    this.requestRender();
  }

  @Override
  public void finishUseOfPreviousFrame() {
    // Unlike clearPreviousFrame, this does not ask for a render.
    renderer.clearPreviousFrame();
  }

  // called when a new frame is available
  //
  @Override
  public void frameUpdate(final int texId, final long ts, final float[] transform) {
        // The renderer is updated on the caller's thread, and the draw itself then happens on the
        // GL thread.
        renderer.frameUpdate(texId, ts, transform);

    requestRender();
    computeFrameRate();

  }

  @Override
  public void masterContextInvalid() {
    // NOT SUPPORTED
  }

  private Bitmap bitmap;

  private Object bitmapLock = new Object();



  public Bitmap getBitmap() {
    // Cleared first so the loop below waits for this request's capture and not an older one; an
    // interrupt returns null.
    bitmap = null;
    queueEvent(new Runnable() {
      @Override
      public void run() {
        bitmap = renderer.getBitmap();
        synchronized (bitmapLock) {
          bitmapLock.notifyAll();
        }
      }
    });

    synchronized (bitmapLock) {
      while (bitmap == null) {
        try {
          bitmapLock.wait();
        } catch (InterruptedException e) {
          return null;
        }
      }
      // The GL thread may have set it before the wait began
      return bitmap;
    }
  }

}
