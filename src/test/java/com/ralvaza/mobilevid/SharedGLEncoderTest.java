package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedGLEncoderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> errors = new CopyOnWriteArrayList<>();
  private final EncodeListener listener = new EncodeListener() {
    @Override public void muxFatalError(String reason) { errors.add("mux: " + reason); }
    @Override public void networkOutputFatalError(String reason) { errors.add("network: " + reason); }
    @Override public void recordingFatalError(String reason) { errors.add("recording: " + reason); }
  };
  private H264Input in;
  private GLOffscreenDirector director;
  private SharedGLEncoder encoder;
  private Object encRunnable;
  private MediaCodec codec;

  /** A device has an H.264 encoder, whose level sets the sizes and rates it takes; Robolectric's copies what it is given */
  private static void addAvcEncoder() {
    MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
    MediaCodecInfo.CodecProfileLevel level31 = new MediaCodecInfo.CodecProfileLevel();
    level31.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
    level31.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { level31 }).setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build())
        .build());
  }

  private SharedGLEncoder newEncoder() throws Exception {
    return new SharedGLEncoder(director.getSharableContext(), new EncodingConfig(320, 240, 30, 1000000, listener, null));
  }

  @Before
  public void startEncoderOnTheDirectorsFrames() throws Exception {
    addAvcEncoder();
    in = H264Input.make(tmp.getRoot(), 30, 320, 240);
    director = new GLOffscreenDirector();
    encoder = newEncoder();
    encoder.start();
    director.addSubordinate(encoder);
    director.setSourceSize(320, 240);
    Surface camera = new Surface(director.getInputTexture());
    for (int i = 0; i < 3; i++) {
      GLOffscreenDirectorTest.produceFrame(camera);
    }
    encRunnable = ReflectionHelpers.getField(encoder, "encRunnable");
    codec = ReflectionHelpers.getField(encRunnable, "mediaCodec");
  }

  /**
   * Plays the hardware encoder, since Robolectric's encodes nothing from its input surface: the
   * encoded buffers go into the codec one at a time, codec config first, and each is drained
   * before the next.
   */
  private void encode(byte[] data, long ptsUs, int flags) throws InterruptedException {
    int drained = ReflectionHelpers.getField(encRunnable, "fcOut");
    int index = codec.dequeueInputBuffer(1000000);
    ByteBuffer buffer = codec.getInputBuffer(index);
    buffer.put(data);
    codec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
    long end = System.currentTimeMillis() + 5000;
    while ((int) ReflectionHelpers.getField(encRunnable, "fcOut") == drained && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
  }

  private void encodeAll() throws InterruptedException {
    encode(in.codecConfig, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    for (int i = 0; i < in.frames.size(); i++) {
      encode(in.frames.get(i), i * 33333L, in.keyFrames.get(i) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }
  }

  private void stop() throws InterruptedException {
    Thread thread = ReflectionHelpers.getField(encoder, "encThread");
    encoder.stop();
    thread.join(5000);
    director.terminate();
  }

  @Test
  public void encodedFramesReachTheRecording() throws Exception {
    File ts = new File(tmp.getRoot(), "rec.ts");
    encoder.setRecordingConfig(new MuxRecordingConfig(ts.getPath()));
    encodeAll();
    stop();

    assertEquals("[]", errors.toString());
    assertEquals("h264,320,240,30", H264Input.probe(ts));
  }

  @Test
  public void aRecordingThatCantBeMadeIsReportedToTheListener() throws Exception {
    encoder.setRecordingConfig(new MuxRecordingConfig(new File(tmp.getRoot(), "missing/rec.ts").getPath()));
    encodeAll();
    stop();

    assertEquals(1, errors.size());
    assertTrue(errors.get(0), errors.get(0).startsWith("recording: "));
  }

  @Test
  public void restartsAfterStopOnceTheOldThreadHasReleasedItsCodec() throws Exception {
    Thread first = ReflectionHelpers.getField(encoder, "encThread");
    encoder.stop();
    encoder.start();
    assertFalse(first.isAlive());
    MediaCodec restarted = ReflectionHelpers.getField(encRunnable, "mediaCodec");
    assertNotNull(restarted);
    assertNotSame(codec, restarted);

    stop();
    assertNull(ReflectionHelpers.getField(encRunnable, "mediaCodec"));
  }

  @Test(timeout = 30000)
  public void withNoEncoderForTheFormatStartFailsAndCanBeTriedAgain() throws Exception {
    ShadowMediaCodecList.reset();
    SharedGLEncoder another = newEncoder();
    assertThrows(SharedGLEncoder.GLEncoderException.class, another::start);

    ShadowMediaCodecList.reset(); // MediaCodecList keeps the empty list it has read
    addAvcEncoder();
    another.start();
    another.stop();
    stop();
  }
}
