package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in, with EGLImpl: android-all's EGLContextImpl makes a GLImpl, whose native library
 * is not there. It has no GL.
 */
public class EGLContextImpl extends EGLContext {
  public EGLContextImpl(long context) {
  }

  @Override
  public GL getGL() {
    return null;
  }
}
