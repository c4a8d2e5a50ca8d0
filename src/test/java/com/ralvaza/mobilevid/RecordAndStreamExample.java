package com.ralvaza.mobilevid;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, with ffmpeg's H.264 in place of the camera and hardware encoder: the access
 * units of target/example.h264 go through PGSCMux with a KLV packet a frame, to the recording
 * named by -Dexample.output (target/example.ts by default) and as MPEG-TS over UDP to
 * 127.0.0.1:5004. Run it as the README shows; under Robolectric, the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAndStreamExample {

  /** One KLV packet for each frame, just before it: a local set with the frame's time stamp */
  static class FrameTimeKLV implements MuxCallback {
    private long lastPts = -1;

    @Override
    public long getNextKLVMetadata(long pts, KLVMetadataHolder holderOut) {
      if (pts == lastPts) return -1;
      lastPts = pts;
      holderOut.klv = ByteBuffer.allocate(28)
          .put(new byte[] { 0x06, 0x0e, 0x2b, 0x34, 0x02, 0x0b, 0x01, 0x01, 0x0e, 0x01, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00 })
          .put((byte) 10).put((byte) 2).put((byte) 8).putLong(pts * 1000).array();
      holderOut.klvLength = holderOut.klv.length;
      return pts - 1;
    }
  }

  @Test
  public void run() throws Exception {
    H264Input in = new H264Input(Files.readAllBytes(Paths.get("target/example.h264")));
    File recording = new File(System.getProperty("example.output", "target/example.ts"));

    PGSCMux mux = new PGSCMux(new FrameTimeKLV());
    mux.openRecordingOutput(new MuxRecordingConfig(recording.getPath()));
    mux.openNetOutput(new MuxNetworkConfig(MuxNetworkConfig.Format.MPEGTS, "127.0.0.1", 5004, null));
    mux.open(30, 320, 240, in.codecConfig);
    in.feed(mux);
    mux.closeAndDestroy();

    System.out.println("Recorded " + recording.length() + " bytes to " + recording + ", " + in.frames.size() + " frames muxed");
  }
}
