package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ralvaza.mobilevid.MuxNetworkConfig.Format;

import java.net.UnknownHostException;

import org.junit.Test;

public class MuxNetworkConfigTest {

  @Test
  public void rawTsResolvesToIPv4AndRtspKeepsTheHostInItsUrl() throws Exception {
    MuxNetworkConfig ts = new MuxNetworkConfig(Format.MPEGTS, "localhost", 5000, "", "localhost", 4);
    assertEquals("127.0.0.1", ts.getOutputURIOrHost());
    assertEquals("127.0.0.1", ts.outboundInterfaceIp);
    assertNull(new MuxNetworkConfig(Format.MPEGTS, "localhost", 5000, null, "", 4).outboundInterfaceIp);

    assertEquals("rtsp://localhost:8554/live", new MuxNetworkConfig(Format.RTSP_MPEGTS, "localhost", 8554, "live").getOutputURIOrHost());
    assertEquals("rtsps://localhost:322", new MuxNetworkConfig(Format.RTSPS_MPEGTS, "localhost", 322, "").getOutputURIOrHost());
  }

  @Test
  public void badDestinationsAreRefused() {
    assertThrows(IllegalArgumentException.class, () -> new MuxNetworkConfig(Format.MPEGTS, "", 5000, null));
    assertThrows(IllegalArgumentException.class, () -> new MuxNetworkConfig(Format.RTSP_MPEGTS, "localhost", 0, null));
    assertThrows(IllegalArgumentException.class, () -> new MuxNetworkConfig(Format.RTSP_MPEGTS, "localhost", 65536, null));
    assertThrows(IllegalArgumentException.class, () -> new MuxNetworkConfig(Format.MPEGTS, "localhost", 5000, "live"));
    // Raw TS needs an IPv4 destination and interface
    assertThrows(UnknownHostException.class, () -> new MuxNetworkConfig(Format.MPEGTS, "::1", 5000, null));
    assertThrows(UnknownHostException.class, () -> new MuxNetworkConfig(Format.MPEGTS, "localhost", 5000, null, "::1", 1));
  }
}
