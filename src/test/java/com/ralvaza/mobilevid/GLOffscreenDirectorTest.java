package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLOffscreenDirectorTest {

  /** Records what the director's GL thread calls, in order */
  static class RecordingSubordinate implements GLOffscreenSubordinate {
    final List<String> events = new ArrayList<>();

    @Override public synchronized void sourceSizeUpdate(int w, int h) { events.add("size " + w + "x" + h); }
    @Override public synchronized void finishUseOfPreviousFrame() { events.add("finish"); }
    @Override public synchronized void masterContextInvalid() { events.add("invalid"); }
    @Override public synchronized void frameUpdate(int texId, long ts, float[] m) {
      events.add(texId != 0 ? "frame" : "frame without texture");
      notifyAll();
    }

    synchronized void awaitFrames(int n) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (events.stream().filter(e -> e.startsWith("frame")).count() < n && System.currentTimeMillis() < end) {
        wait(100);
      }
    }
  }

  /** Draws one frame into the surface, as a camera would, and lets the frame listener run */
  static void produceFrame(Surface producer) {
    producer.unlockCanvasAndPost(producer.lockCanvas(null));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void framesReachSubordinatesAfterTheAdjustedSizeUntilTerminate() throws Exception {
    GLOffscreenDirector director = new GLOffscreenDirector();
    RecordingSubordinate sub = new RecordingSubordinate();
    director.addSubordinate(sub);
    director.setSourceSize(641, 481);
    Surface producer = new Surface(director.getInputTexture());
    for (int i = 1; i <= 2; i++) {
      produceFrame(producer);
      sub.awaitFrames(i);
    }
    director.terminate();

    assertEquals(Arrays.asList("finish", "size 642x482", "frame", "finish", "frame", "invalid"), sub.events);
  }
}
