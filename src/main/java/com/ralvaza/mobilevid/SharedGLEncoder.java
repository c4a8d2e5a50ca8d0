/*
 * Takes textures drawn in another GL context, redraws them onto the input surface of an AVC
 * MediaCodec encoder on a dedicated thread, and passes the encoded output to a PGSCMux. The outer
 * class is a thin front: start launches a thread running EncRunnable and blocks until encPrepare
 * finishes, while stop only flags the loop to end. Producers post the newest texture, timestamp
 * and transform with frameUpdate, and call finishUseOfPreviousFrame to stop that texture from
 * being drawn again. The loop wakes about once per frame period, drains encoder output into the
 * mux, applies pending network and recording settings, and draws the posted frame. EncRunnable's
 * own monitor guards this shared state, and the outer class locks it too.
 */
package com.ralvaza.mobilevid;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.ralvaza.mobilevid.gl.GLMisc;
import com.ralvaza.mobilevid.gl.GLOperationException;
import com.ralvaza.mobilevid.gl.TexturedRectProgram;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class receives OpenGL textures, draws them into the input surface of a MediaCodec
 * encoder and passes the encoded output to the mux
 *
 */

public class SharedGLEncoder implements GLOffscreenSubordinate {

  private static final String TAG = "SharedGLEncoder";

  /**
   * Thrown by start when the encoder thread could not set up the codec, the EGL surface or the GL
   * program; the cause holds the underlying failure.
   */
  public static class GLEncoderException extends Exception {
    public GLEncoderException() {}
    public GLEncoderException (String reason) { super(reason);}
    public GLEncoderException (String reason, Throwable cause) { super(reason,cause);}

  }


  /**
   * Holds all codec, EGL and mux state; its monitor also guards started and encThread in start and
   * stop.
   */
  private EncRunnable encRunnable;
  private Thread encThread;


  public SharedGLEncoder(EGLContext sharedContext, EncodingConfig config) {
    encRunnable = new EncRunnable(sharedContext,config,false);
  }

  public SharedGLEncoder(EGLContext sharedContext, EncodingConfig config, boolean forYUV) {
    encRunnable = new EncRunnable(sharedContext,config,forYUV);
  }

  @Override
  public void sourceSizeUpdate(int w, int h) {
    // no-op. sizes are fixed in configuration
  }

  @Override
  public void frameUpdate(int texId, long tsNanos, float[] transform) {
    // The runnable copies 16 floats from transform under its lock, so the array must hold at least
    // 16 values and the caller may reuse it afterwards.
    encRunnable.frameUpdate(texId, tsNanos, transform);
  }

  @Override
  public void finishUseOfPreviousFrame() {
    // Because the loop draws while holding the runnable's monitor, this returns only between
    // draws; it then clears frameValid so the texture is not drawn again until the next
    // frameUpdate.
    encRunnable.finishUseOfPreviousFrame();
  }

  @Override
  public void masterContextInvalid() {
    // NOT SUPPORTED
  }

  public void setRecordingConfig(MuxRecordingConfig recordingConfig) {
    // Stored as pending and applied by the encoder thread once the mux is open; a null config
    // closes that output.
    encRunnable.setRecordingConfig(recordingConfig);
  }

  public void setNetworkConfig(MuxNetworkConfig netConfig) {
    encRunnable.setNetConfig(netConfig);
  }

  /**
   * Starts the encoder thread and blocks the caller until encPrepare succeeds or fails. A second
   * call while started returns at once. On failure the started flag is cleared so start can be
   * tried again. After stop, it first waits for the old thread to end.
   */
  public void start() throws GLEncoderException {
    synchronized (encRunnable) {
      if (started) return;
      started = true;
      // The old thread shares the codec, EGL and mux fields; waiting on the monitor lets it leave
      // its loop.
      while (encThread != null && encThread.isAlive()) {
        try { encRunnable.wait(10); } catch (InterruptedException ex) {}
      }
      // Reset so waitUntilPrepared waits for the new thread instead of returning on the outcome of
      // an earlier run.
      encRunnable.isPrepared = false;
      encRunnable.prepException = null;
      encThread = new Thread(encRunnable);
      encThread.setName("SharedGLEncoder");
      encThread.start();
      try {
        // The wait inside releases the monitor, which the new thread needs in order to publish
        // isPrepared or prepException.
        encRunnable.waitUntilPrepared();
      }
      catch (GLEncoderException ex) {
        // preparation failed, need to reset for next try
        //
        started = false;
        encThread = null;
        throw ex;
      }
    }

  }

  /**
   * Guarded by encRunnable's monitor; it is true from the start of start until stop or a failed
   * preparation.
   */
  private boolean started = false;

  /**
   * Only asks the thread to leave its loop. It does not join, so the mux may still be closing
   * after this returns; the thread is kept for the next start to wait for.
   */
  public void stop() {
    synchronized (encRunnable) {
      // The notifyAll inside requestStop cuts short the loop's timed wait, so the thread notices
      // the stop within one tick.
      encRunnable.requestStop();
      started = false;
    }
  }


  private static class EncRunnable implements Runnable {

    private boolean continueToRun;
    private boolean isPrepared;

    private boolean handlingFrame;
    /**
     * Set by frameUpdate and cleared only by finishUseOfPreviousFrame, so the loop redraws the
     * same posted texture on every tick until it is cleared.
     */
    private boolean frameValid;

    private EGLContext sharedContext;
    private EGLContext context;
    private EGLDisplay display;
    private EGLSurface eglSurface;
    private Surface surface;

    private MediaCodecList codecList;
    private MediaCodec mediaCodec;
    private TexturedRectProgram program;

    private MediaCodec.BufferInfo bufInfo;
    private byte [] dataBuf;
    private int curTextureId;
    private long curTimestamp;
    private float curTransform[];

    /**
     * Compared with frameCount only to write a debug log when the run of non-key frames since the
     * last key frame reaches it.
     */
    private int iframeSpacing;
    private int frameCount;
    private PGSCMux mux;

    /**
     * Set by run when encPrepare fails; waitUntilPrepared wraps it and rethrows it on the thread
     * that called start.
     */
    private Exception prepException;
    private final boolean forYUV;

    private EncodingConfig config;

    private MuxNetworkConfig netConfig;
    /**
     * The flags let the encoder thread apply each change exactly once, including a change to null.
     */
    private boolean newNetConfig;

    private MuxRecordingConfig recordingConfig;
    private boolean newRecordingConfig;

    public EncRunnable(EGLContext sharedCtx, EncodingConfig config, boolean forYUV) {
      this.config = config;
      this.forYUV = forYUV;
      this.sharedContext = sharedCtx;
      this.netConfig = null;
      newNetConfig = false;
      recordingConfig = null;
      newRecordingConfig = false;
      curTransform = new float[16];
      continueToRun = true;
      handlingFrame = false;
      bufInfo = new MediaCodec.BufferInfo();
      // Reusable copy buffer for encoded output; drainEncoder replaces it with a larger one when a
      // buffer does not fit, and it never shrinks.
      dataBuf = new byte[65536];
      iframeSpacing = 1;
      frameCount = 0;
      keyRequestBundle = new Bundle();
      keyRequestBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME,0);

    }

    public void setNetConfig(MuxNetworkConfig netConfig) {
      synchronized (this) {
        this.netConfig = netConfig;
        newNetConfig = true;
      }
    }

    public void setRecordingConfig(MuxRecordingConfig recConfig) {
      synchronized (this) {
        this.recordingConfig = recConfig;
        newRecordingConfig = true;
      }
    }

    public void requestStop() {
      synchronized (this) {
        continueToRun = false;
        notifyAll();
      }
    }

    public void encPrepare() throws GLEncoderException {
      // The loop below only logs each codec, its types and its capabilities; findEncoderForFormat
      // is what picks the codec.
      codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

      MediaCodecInfo [] infs = codecList.getCodecInfos();

      for(MediaCodecInfo inf : infs) {
        Log.i(TAG,"Codec name = "+inf.getName());
        String [] stypes = inf.getSupportedTypes();
        for (String s : stypes) {
          Log.i(TAG,"  Type = "+s);
          MediaCodecInfo.CodecCapabilities caps = inf.getCapabilitiesForType(s);
          caps.getVideoCapabilities();
          caps.getEncoderCapabilities();

          Log.i(TAG,"    Caps = "+caps);
        }
      }

      // The 640x480 here are replaced by config.width and config.height a few lines below.
      MediaFormat mf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,640,480);

      mf.setString(MediaFormat.KEY_MIME,MediaFormat.MIMETYPE_VIDEO_AVC);
      mf.setInteger(MediaFormat.KEY_BIT_RATE,config.bitsPerSecond);
      mf.setInteger(MediaFormat.KEY_WIDTH,config.width);
      mf.setInteger(MediaFormat.KEY_HEIGHT,config.height);
      // COLOR_FormatSurface makes the codec take its input from a Surface, which
      // createInputSurface returns only if called after configure and before start.
      mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      mf.setInteger(MediaFormat.KEY_FRAME_RATE,config.framesPerSecond);
      mf.setInteger(MediaFormat.KEY_OPERATING_RATE, config.framesPerSecond);
      // At 30 fps this gives 150, which is used only for logging; the codec itself is asked for a
      // key frame every 2 seconds.
      iframeSpacing = config.framesPerSecond * 5;
      mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

      // Returns null when no regular encoder accepts the whole format, for example its size or bit
      // rate.
      String codecName = codecList.findEncoderForFormat(mf);
      if (codecName == null) throw new GLEncoderException("No encoder for format "+mf);

      try {
        mediaCodec = MediaCodec.createByCodecName(codecName);
      }
      catch (IOException ex) {
        Log.e(TAG,"Could not create desired codec "+codecName+" Error message = "+ex.getMessage(),ex);
        throw new GLEncoderException("Failed to create codec",ex);
      }

      Log.i(TAG,"Encoder created "+codecName);
      Log.d(TAG,"Configuring with format "+mf.toString());
      // INPUT SHOULD BE A SURFACE, USE THE KEY_COLOR_FORMAT to
      // use the OpenGL input surface
      //
      // CONFIGURE_FLAG_ENCODE --> flag is 1
      //
      mediaCodec.configure(mf,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);

      surface = mediaCodec.createInputSurface();

      mf = mediaCodec.getOutputFormat();
      Log.d(TAG,"Configured format "+mf.toString());

      // Now set up our EGL context and surface and drawing program
      //
      mediaCodec.start();

      display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

      int [] version = new int[2];
      EGL14.eglInitialize(display, version, 0, version, 1);


      // EGL_RECORDABLE_ANDROID requests a config whose window surfaces can feed a video encoder.
      int attribList[] = new int[] {
                     EGL14.EGL_RED_SIZE, 8,        //  Specifies the minimum number of bits of  Red to be stored in a context
                     EGL14.EGL_GREEN_SIZE, 8,      //  Specifies the minimum number of bits of  Green to be stored in a context
                     EGL14.EGL_BLUE_SIZE, 8,        // Specifies the minimum number of bits of  Blue to be stored in a context
                     EGL14.EGL_ALPHA_SIZE, 8,        // Specifies the minimum number of bits of  Alpha to be stored in a context
                     EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT ,  // Specifies which client API contexts created with respect to config may bind to
                     EGLExt.EGL_RECORDABLE_ANDROID, 1,
                     EGL14.EGL_NONE
                      };

      EGLConfig[] configs = new EGLConfig[1];
      int[] numConfig = new int[1];
      EGL14.eglChooseConfig(display, attribList, 0,
          configs, 0, configs.length,
          numConfig, 0);

      int[] attrib_list = {
                           EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                           EGL14.EGL_NONE};
      // Sharing sharedContext is what makes the texture IDs posted by frameUpdate valid in this
      // context.
      context = EGL14.eglCreateContext(display, configs[0], sharedContext, attrib_list, 0);

      int[] surfaceAttribs = {
                              EGL14.EGL_NONE
                          };
      eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, surfaceAttribs, 0);

      // Binds the context to the encoder thread, so program creation, drawing and swapping must
      // all stay on this thread.
      EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

      try {
        program = new TexturedRectProgram(forYUV);
      }
      catch (GLOperationException e) {
        Log.e(TAG,"Creating GL Program failed", e);
        throw new GLEncoderException("Failed to create GL Program", e);
      }



      // Reached only when every step succeeded; each failure above throws, and run records it as
      // prepException instead.
      synchronized (this) {
        isPrepared = true;
        notifyAll();
      }

    }

    public synchronized void waitUntilPrepared() throws GLEncoderException {

      // The loop guards against spurious wakeups, and interrupts are ignored so start keeps
      // waiting for a real outcome.
      while (!isPrepared && prepException == null) {
        try {
          wait();
        }
        catch (InterruptedException ex) {

        }
      }
      if (prepException != null) {
        throw new GLEncoderException("Failed to prepare encoder",prepException);
      }
    }

    public synchronized  void finishUseOfPreviousFrame() {
      while (handlingFrame) {
        try { wait(); } catch (InterruptedException ex) {}
      }
      // guard against doing some stuff again
      frameValid = false;
    }

    public synchronized void frameUpdate(int texId, long tsNanos, float[] transform) {
      curTextureId = texId;
      System.arraycopy(transform,0,this.curTransform,0,16);
      curTimestamp = tsNanos;
      frameValid = true;
      notifyAll();

    }

    public void run() {
      // Reset on each run so a thread created after stop enters the loop again.
      continueToRun = true;
      handlingFrame = false;
      frameValid = false;

      try {
        encPrepare();
      }
      catch (GLEncoderException ex) {
        // Freed before start is woken, so by the time start rethrows, the codec and EGL objects
        // from this attempt are gone.
        release();
        // wake up the thread waiting for preparation
        synchronized (this) {
          prepException = ex;
          notifyAll();
        }
        return;
      }
      try {
        // A failed mux is not fatal: encoding goes on and output buffers are released without
        // being muxed.
        mux = new PGSCMux(config.muxCallback);
      }
      catch (PGSCMux.MuxException ex) {
        Log.e(TAG,"Mux creation failed",ex);
        mux = null;
      }



      // At 30 fps the integer division gives 33 ms, about 30.3 ticks a second; framesPerSecond
      // must be positive, as zero throws ArithmeticException.
      long tickMillis = 1000/config.framesPerSecond;

      long ts = System.currentTimeMillis();
      long last = ts;
      long start = ts;

      for(;;) {
        ts = System.currentTimeMillis();
        // Time left in the current tick: with 40 ms since the last tick, delta is -7 and work runs
        // now; with 10 ms, the thread waits 23 ms, and requestStop or frameUpdate can wake it
        // early to recompute.
        long delta = tickMillis - (ts - last);
        if (delta <= 0) {
          last = ts;
           // Runs before taking the monitor, so producers are blocked only while drainEncoder
           // applies pending configs and while a frame is drawn.
           drainEncoder();

          synchronized (this) {
             if (!continueToRun) break;
             if (frameValid) {
               // frame time is measured from the start of encoding
               handleFrame(ts-start);
             }
             handlingFrame = false;
             notifyAll();
           }
        }
        else {
          synchronized (this) {
            if (!continueToRun) break;

            try {
              wait(delta);
            }
            catch (InterruptedException ex) {

            }
          }
        }
      }
      // Wakes any caller blocked in finishUseOfPreviousFrame so it is not left waiting on a thread
      // that is ending.
      synchronized (this) {
        handlingFrame = false;
        notifyAll();
      }

      // The mux is closed before the codec is released.
      if (mux != null) mux.closeAndDestroy();
      mux = null;
      release();
    }

    /**
     * Runs on the encoder thread after a failed preparation or at the end of the loop, and lets go
     * of whatever encPrepare made.
     */
    private void release() {
      // Each object is released only if encPrepare got far enough to create it, so this also
      // serves after a partial preparation.
      if (mediaCodec != null) {
        mediaCodec.stop();
        mediaCodec.release();
      }
      if (display != null) {
        // The context is unbound from this thread before the surface and context are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != null) EGL14.eglDestroySurface(display, eglSurface);
        if (context != null) EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
      }
      if (surface != null) surface.release();
      mediaCodec = null;
      display = null;
      eglSurface = null;
      context = null;
      surface = null;
    }

    private Bundle keyRequestBundle;

    /**
     * Polls with a zero timeout and handles every ready output buffer, returning only on
     * INFO_TRY_AGAIN_LATER. A buffer flagged as codec-specific data opens the mux once; every
     * buffer is then muxed if the mux is open, and always released back to the codec.
     */
    private void drainEncoder() {
       while (true) {
         int res = mediaCodec.dequeueOutputBuffer(bufInfo,0);
         if (res >=0) {
           ByteBuffer buf = mediaCodec.getOutputBuffer(res);

           if ( (bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
             // codec config data: use it to open the mux
             if (mux != null && !mux.isOpen()) {
               // The position is restored after copying so that, when the mux opens here, muxVideo
               // below still sends the same bytes.
               byte [] codecData = new byte[buf.remaining()];
               int pos = buf.position();
               buf.get(codecData);
               buf.position(pos);
               try {
                 mux.open(config.framesPerSecond, config.width, config.height, codecData);
               }
               catch (PGSCMux.MuxException ex) {
                 Log.e(TAG,"Failed to open mux",ex);
                 if (config.encodeListener != null) {
                   config.encodeListener.muxFatalError(ex.getMessage());
                 }

                 // mux is dead
                 //
                 mux = null;
               }

             }
           } else {
             framesOut++;
           }

           // frameCount holds the number of non-key buffers since the last key frame, codec-config
           // buffers included.
           boolean isKeyFrame = (bufInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
           if (isKeyFrame) {
             frameCount = 0;
           }
           else {
             frameCount ++;
           }

           fcOut++;

           // Every 180 output buffers, logs one rate from wall-clock time and one from
           // presentation timestamps; for example, 180 buffers over 6000 ms log 30.
           if (fcOut >= 180) {
             long curTs = System.currentTimeMillis();
             long tst = bufInfo.presentationTimeUs;
             Log.i(TAG,"FPS out = "+Math.round(fcOut / ((curTs - lastOutTs)/1000.0)));
             Log.i(TAG,"FPS out from timestamps = "+Math.round(fcOut / ((tst - lastOutRealTs)/ (1000000.0))));
             lastOutTs = curTs;
             lastOutRealTs = tst;
             fcOut = 0;
           }

           // Pending configs are applied only here, so a change waits until the mux is open and
           // the codec emits a buffer.
           if (mux != null && mux.isOpen()) {
             // apply pending output configuration changes
             //
             PGSCMux.MuxException netEx = null;
             PGSCMux.MuxException recEx = null;
             // Errors are collected inside the lock and reported after it, so listener callbacks
             // run without holding the monitor.
             synchronized (this) {
               if (newRecordingConfig) {
                 try {
                   if (recordingConfig == null) mux.closeRecordingOutput();
                   else {
                     mux.openRecordingOutput(recordingConfig);
                   }
                 }
                 catch (PGSCMux.MuxException ex) {
                   recEx = ex;
                 }
                 newRecordingConfig = false;
               }

               if (newNetConfig) {
                 try {
                   if (netConfig == null) mux.closeNetOutput();
                   else mux.openNetOutput(netConfig);
                 }
                 catch (PGSCMux.MuxException ex) {
                   netEx = ex;
                 }
                 newNetConfig = false;
               }
             }
             // need to report
             if (config.encodeListener != null) {
               if (netEx != null) config.encodeListener.networkOutputFatalError(netEx.getMessage());
               if (recEx != null) config.encodeListener.recordingFatalError(recEx.getMessage());
             }

             // if open,  send the data to the mux
             int buffSize = buf.remaining();
             if (buffSize> dataBuf.length) {
               dataBuf = new byte[buffSize];
             }
             buf.get(dataBuf,0,buffSize);
             try {
               // Presentation time is converted from microseconds to milliseconds; for example,
               // 2500000 becomes 2500.
               mux.muxVideo(bufInfo.presentationTimeUs/1000, dataBuf,buffSize, isKeyFrame);
             }
             catch (PGSCMux.MuxException ex) {
               // An ERR_MUX bit means the whole mux is unusable, so it is destroyed and later
               // buffers are dropped; otherwise only the failed outputs are reported and muxing
               // goes on, and both may be reported for one error.
               if ( (ex.errcode & PGSCMux.ERR_MUX) != 0) {
                 if (config.encodeListener != null) {
                   config.encodeListener.muxFatalError(ex.getMessage());
                 }
                 mux.closeAndDestroy();
                 mux = null;
               }
               else if (config.encodeListener != null) {
                 if ((ex.errcode & PGSCMux.ERR_NET_OUT) != 0) {
                   config.encodeListener.networkOutputFatalError(ex.getMessage());
                 }
                 if ( (ex.errcode & PGSCMux.ERR_RECORDING_OUT) != 0) {
                   config.encodeListener.recordingFatalError(ex.getMessage());
                 }
               }
             }
           }
           // Released without rendering in every case, including when there is no mux, so the
           // codec never runs short of output buffers.
           mediaCodec.releaseOutputBuffer(res,false);
         }
         else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
           break;
         }
         else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
           MediaFormat mf = mediaCodec.getOutputFormat();
           Log.i(TAG,"Output format change  "+mf);
         }
         else {
           // Any other negative status is logged, and the loop polls again.
           Log.e(TAG,"Unexpected codec output status "+res);
         }
       }


    }

    private int fcIn = 0;
    private int fcOut = 0;
    private long lastTs = 0;
    private long lastOutTs = 0;
    private long lastOutRealTs = 0;
    private int framesIn = 0;
    private int framesOut = 0;

    /**
     * ts is milliseconds since the loop began. The posted texture is drawn at the full configured
     * size, stamped in nanoseconds (1500 ms becomes 1500000000 ns, or wall-clock time for YUV),
     * and swapped, which hands the frame to the encoder.
     */
    private void handleFrame(long ts) {
      try {

      // Converts the producer's nanosecond timestamp to milliseconds; it is used only for the
      // input-rate log.
      long cts = curTimestamp / 1000000;

      fcIn++;


      if (fcIn >= 180) {
        Log.i(TAG,"FPS in = "+Math.round(fcIn / ((cts - lastTs)/1000.0)));
        Log.i(TAG,"Frames in  "+framesIn);
        Log.i(TAG,"Frames out  "+framesOut);
        lastTs = cts;

        fcIn = 0;
      }

      if (frameCount >= iframeSpacing) {
        Log.d(TAG,"iframe gap large");
      }
      framesIn ++;

        program.draw(GLMisc.IDENTITY, curTransform,config.width,config.height,curTextureId);

       EGLExt.eglPresentationTimeANDROID(display, eglSurface,
           forYUV ? System.currentTimeMillis() * 1000000 :  ts * 1000000);

       EGL14.eglSwapBuffers(display, eglSurface);


      }
      catch (GLOperationException ex) {
        Log.e(TAG,"GL Drawing error!",ex);
      }
    }
  }


}
