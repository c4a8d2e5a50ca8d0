package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGSCMuxTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * For each frame: a stamp before the previous frame, one between the two frames and one at the
   * frame itself. PGSCMux keeps only the one between.
   */
  static class KLVSource implements MuxCallback {
    private static final byte[] PACKET = {
        0x06, 0x0e, 0x2b, 0x34, 0x02, 0x0b, 0x01, 0x01, 0x0e, 0x01, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00, 0x01, 0x2a };
    private long forPts = -1;
    private int given;

    @Override
    public long getNextKLVMetadata(long pts, KLVMetadataHolder holderOut) {
      if (pts != forPts) {
        forPts = pts;
        given = 0;
      }
      holderOut.klv = PACKET;
      holderOut.klvLength = PACKET.length;
      switch (given++) {
        case 0: return pts - H264Input.FRAME_MILLIS - 7;
        case 1: return pts - 10;
        case 2: return pts;
        default: return -1;
      }
    }
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  @Test
  public void recordsTheVideoAndTheKLVThatPGSCMuxKeeps() throws Exception {
    H264Input in = H264Input.make(tmp.getRoot(), 30, 320, 240);
    File ts = new File(tmp.getRoot(), "rec.ts");
    PGSCMux mux = new PGSCMux(new KLVSource());
    mux.openRecordingOutput(new MuxRecordingConfig(ts.getPath()));
    mux.open(30, 320, 240, in.codecConfig);
    in.feed(mux);
    mux.closeAndDestroy();

    // No KLV before the first key frame is written
    assertEquals("h264,320,240,30\nklv,29", H264Input.probe(ts));
  }

  @Test
  public void streamsMpegTsOverUdp() throws Exception {
    H264Input in = H264Input.make(tmp.getRoot(), 10, 320, 240);
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      receiver.setSoTimeout(5000);
      PGSCMux mux = new PGSCMux(null);
      mux.open(30, 320, 240, in.codecConfig);
      mux.openNetOutput(new MuxNetworkConfig(MuxNetworkConfig.Format.MPEGTS, "127.0.0.1", receiver.getLocalPort(), null, null, 1));
      in.feed(mux);
      mux.closeAndDestroy();

      DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
      receiver.receive(packet);
      assertTrue(packet.getLength() > 0 && packet.getLength() % 188 == 0);
      assertEquals(0x47, packet.getData()[0]);
    }
  }

  /** Publishes to Debian's ffmpeg listening as an RTSP server, through TLS when socat is given */
  private String publishOverRtsp(MuxNetworkConfig.Format format, boolean throughSocat) throws Exception {
    H264Input in = H264Input.make(tmp.getRoot(), 30, 320, 240);
    File out = new File(tmp.getRoot(), "served.ts");
    int serverPort = freePort();
    Process server = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-rtsp_flags", "listen",
        "-i", "rtsp://127.0.0.1:" + serverPort + "/live", "-map", "0", "-c", "copy", out.getPath()).redirectErrorStream(true).start();
    Process tls = null;
    int port = serverPort;
    if (throughSocat) {
      File key = new File(tmp.getRoot(), "key.pem");
      File cert = new File(tmp.getRoot(), "cert.pem");
      H264Input.run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-days", "1",
          "-keyout", key.getPath(), "-out", cert.getPath());
      port = freePort();
      tls = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + port + ",bind=127.0.0.1,reuseaddr,verify=0,cert=" + cert + ",key=" + key,
          "TCP:127.0.0.1:" + serverPort).redirectErrorStream(true).start();
    }
    try {
      PGSCMux mux = new PGSCMux(new KLVSource());
      MuxNetworkConfig config = new MuxNetworkConfig(format, "127.0.0.1", port, "live");
      // The servers take a moment to listen
      for (int tries = 0; ; tries++) {
        try {
          mux.openNetOutput(config);
          break;
        } catch (PGSCMux.MuxException ex) {
          if (tries == 50) throw ex;
          Thread.sleep(100);
        }
      }
      mux.open(30, 320, 240, in.codecConfig);
      in.feed(mux);
      mux.closeAndDestroy();
      assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    } finally {
      server.destroy();
      if (tls != null) tls.destroy();
    }
    return H264Input.probe(out);
  }

  @Test
  public void publishesMpegTsToAnRtspServer() throws Exception {
    assertTrue(publishOverRtsp(MuxNetworkConfig.Format.RTSP_MPEGTS, false).startsWith("h264,320,240,"));
  }

  @Test
  public void publishesMpegTsToAnRtspsServer() throws Exception {
    assertTrue(publishOverRtsp(MuxNetworkConfig.Format.RTSPS_MPEGTS, true).startsWith("h264,320,240,"));
  }

  @Test
  public void failedOutputsAreReportedByTheirBitAndVideoBeforeOpenIsIgnored() throws Exception {
    PGSCMux mux = new PGSCMux(null);
    try {
      mux.openRecordingOutput(new MuxRecordingConfig(new File(tmp.getRoot(), "missing/rec.ts").getPath()));
      fail();
    } catch (PGSCMux.MuxException ex) {
      assertEquals(PGSCMux.ERR_RECORDING_OUT, ex.errcode);
    }
    try {
      mux.openNetOutput(new MuxNetworkConfig(MuxNetworkConfig.Format.RTSP_MPEGTS, "127.0.0.1", freePort(), "live"));
      fail();
    } catch (PGSCMux.MuxException ex) {
      assertEquals(PGSCMux.ERR_NET_OUT, ex.errcode);
    }

    File ts = new File(tmp.getRoot(), "rec.ts");
    mux.openRecordingOutput(new MuxRecordingConfig(ts.getPath()));
    mux.muxVideo(0, new byte[] { 0, 0, 0, 1, 0x65 }, 5, true);
    assertFalse(mux.isOpen());
    mux.closeAndDestroy();
    assertEquals(0, ts.length());
  }
}
