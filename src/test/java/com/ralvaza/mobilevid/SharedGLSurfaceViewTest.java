/*
 * Robolectric tests of SharedGLSurfaceView covering four behaviours: handing out its own capture
 * surface when standalone, computing frame rate from frames produced either directly or through a
 * GLOffscreenDirector, building the view matrix from fit, zoom, pan and rotation, and snapshot
 * size. showOnScreen drives the renderer's surface callbacks on the view's GL thread, and
 * viewMatrix reads the renderer's matrix after getBitmap, so the settings queued before that call
 * have been applied.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedGLSurfaceViewTest {

  static class SurfaceListener implements GLVidRenderer.RenderSurfaceListener {
    /**
     * Callbacks arrive on the GL thread while the test thread reads, hence the concurrent list and
     * the volatile surface.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile SurfaceTexture surface;

    @Override public void renderSurfaceInvalid() { events.add("invalid"); }
    @Override public void renderSurfaceInitFailed(String error) { events.add("failed"); }
    @Override public void newRenderSurface(SurfaceTexture newSurface) {
      surface = newSurface;
      // A null surface is logged as "none" so it shows up distinctly in the event string.
      events.add(newSurface != null ? "new" : "none");
    }
  }

  /**
   * Runs on the view's GL thread what GLSurfaceView runs there once the window surface exists.
   * GLSurfaceView's own EGL helper can't link under Robolectric, whose sandbox loads the GL type
   * apart from EGL's.
   */
  static void showOnScreen(SharedGLSurfaceView view, int w, int h) throws InterruptedException {
    GLVidRenderer renderer = ReflectionHelpers.getField(view, "renderer");
    // A GL10 proxy that answers every call with null, built with GL10's own class loader.
    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
    CountDownLatch shown = new CountDownLatch(1);
    view.queueEvent(() -> {
      renderer.onSurfaceCreated(gl, null);
      renderer.onSurfaceChanged(gl, w, h);
      renderer.onDrawFrame(gl);
      shown.countDown();
    });
    // Fails the test if the GL thread has not run the queued callbacks within 5 seconds.
    assertTrue(shown.await(5, TimeUnit.SECONDS));
  }

  /** The matrix that the renderer draws with, once the GL thread has run what was queued before */
  static float[] viewMatrix(SharedGLSurfaceView view) {
    view.getBitmap();
    return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "renderer"), "viewMatrix");
  }

  @Test
  public void standaloneViewHandsOutItsOwnSurfaceAndCountsItsFrames() throws Exception {
    SharedGLSurfaceView view = new SharedGLSurfaceView(RuntimeEnvironment.getApplication());
    SurfaceListener listener = new SurfaceListener();
    view.initializeStandalone(listener);
    showOnScreen(view, 640, 480);
    assertEquals("[new]", listener.events.toString());

    // No frame has been produced yet, so the rate starts at exactly 0.
    assertEquals(0, view.getComputedFrameRate(), 0);
    // Pushes a frame into the SurfaceTexture the listener received.
    GLOffscreenDirectorTest.produceFrame(new Surface(listener.surface));
    assertTrue(view.getComputedFrameRate() > 0);

    // The GL context is made again, as after a pause: the old surface is gone
    showOnScreen(view, 640, 480);
    // The old surface is reported invalid before the replacement arrives.
    assertEquals("[new, invalid, new]", listener.events.toString());
  }

  @Test
  public void sharedViewCountsTheFrameRateOfTheDirectorsFrames() throws Exception {
    GLOffscreenDirector director = new GLOffscreenDirector();
    SharedGLSurfaceView view = new SharedGLSurfaceView(RuntimeEnvironment.getApplication());
    // No listener is passed; the view draws with a context shared from the director.
    view.initializeWithSharedGLContext(director.getSharable10Context(), null);
    director.addSubordinate(view);
    director.setSourceSize(320, 240);
    Surface producer = new Surface(director.getInputTexture());
    // About 20 frames a second for 2.5 seconds
    long end = System.currentTimeMillis() + 2500;
    while (System.currentTimeMillis() < end) {
      GLOffscreenDirectorTest.produceFrame(producer);
      Thread.sleep(50);
    }
    // The director is stopped before reading results, so no frames arrive during the assertions.
    director.terminate();

    assertEquals(320, view.getSourceWidth());
    double rate = view.getComputedFrameRate();
    // Loose bounds around the nominal 20 frames a second absorb sleep and scheduling jitter.
    assertTrue("rate " + rate, rate > 5 && rate < 25);
  }

  @Test
  public void videoIsFittedThenZoomedNoLessThanOneAndPannedWithinTheZoom() throws Exception {
    SharedGLSurfaceView view = new SharedGLSurfaceView(RuntimeEnvironment.getApplication());
    view.initializeWithSharedGLContext(null, null);
    view.sourceSizeUpdate(1280, 720);
    showOnScreen(view, 800, 600);

    // 16:9 on 4:3 is letterboxed, 9:16 pillar boxed
    float[] fitted = viewMatrix(view);
    // Fitting 1280x720 to width 800 gives a height of 800*720/1280 = 450, so the y scale is
    // 450/600 = 0.75.
    assertEquals(1f, fitted[0], 1e-6);
    assertEquals(0.75f, fitted[5], 1e-6);
    view.sourceSizeUpdate(720, 1280);
    float[] pillar = viewMatrix(view);
    // For 720x1280 the height fills 600, so the width is 600*720/1280 = 337.5, and 337.5/800 =
    // 0.421875.
    assertEquals(0.421875f, pillar[0], 1e-6);
    assertEquals(1f, pillar[5], 1e-6);
    view.sourceSizeUpdate(1280, 720);

    view.setScale(0.5f);
    // A zoom below 1 is held at 1, so the matrix is unchanged from the fitted one.
    assertArrayEquals(fitted, viewMatrix(view), 1e-6f);
    view.setScale(2);
    float[] zoomed = viewMatrix(view);
    assertEquals(2f, zoomed[0], 1e-6);
    assertEquals(1.5f, zoomed[5], 1e-6);

    // At zoom 2 a 1280 wide source pans 640 at most
    view.setPanOffset(640, 0);
    float[] panned = viewMatrix(view);
    // Element 12 is the x translation of the column-major matrix.
    assertTrue(panned[12] != zoomed[12]);
    view.setPanOffset(10000, 0);
    // An offset beyond the limit is clamped, so it matches the 640 pan.
    assertArrayEquals(panned, viewMatrix(view), 1e-6f);

    view.setPanOffset(0, 0);
    view.setRotation(90);
    // A 90 degree rotation makes the first element cos 90 = 0.
    assertEquals(0f, viewMatrix(view)[0], 1e-6);
  }

  @Test
  public void snapshotHasTheViewsSize() throws Exception {
    SharedGLSurfaceView view = new SharedGLSurfaceView(RuntimeEnvironment.getApplication());
    view.initializeWithSharedGLContext(null, null);
    showOnScreen(view, 800, 600);

    Bitmap snapshot = view.getBitmap();
    // The snapshot matches the 800x600 size passed to onSurfaceChanged, not the source size.
    assertEquals(800, snapshot.getWidth());
    assertEquals(600, snapshot.getHeight());
  }
}
