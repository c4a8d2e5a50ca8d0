package com.ralvaza.mobilevid;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Destination for network output; for raw MPEG-TS the host and interface are resolved to numeric
 * IPv4 at construction.
 */
public class MuxNetworkConfig {

	public final Format destFormat;
	public final String destHost;
	public final int destPort;
	public final String destPath;
	public final String outboundInterfaceIp;
	public final int ttl;

	/**
	 * -1 and a null interface mean the defaults are used.
	 */
	public static final int TTL_USE_DEFAULT = -1;
	public static final String MCAST_IFACE_USE_DEFAULT = null;
	
	public static enum Format {
		/**
		 * urlProto is the URL scheme used to build RTSP and RTSPS URLs.
		 */
		MPEGTS("mpegts"), RTSP_MPEGTS("rtsp"), RTSPS_MPEGTS("rtsps");
		
		final public String urlProto;
		Format(String urlProto) {
			this.urlProto = urlProto;
		}
	}
	
	public MuxNetworkConfig(Format destFormat, String destHost, int destPort, String destPath) throws UnknownHostException {
		this(destFormat, destHost, destPort, destPath, MCAST_IFACE_USE_DEFAULT, TTL_USE_DEFAULT);
	}
	/**
	 * Create a mux output network configuration with the provided parameters
	 * @param destFormat
	 * @param destHost hostname or IP address
	 * @param destPort
	 * @param destPath may be null
	 * @param outboundInterfaceAddr Multicast-only: IP address or hostname of the interface to send from. Null to use system default
	 * @param ttl Multicast-only -- TTL in hops. 1 is single-hop
	 * @throws IllegalArgumentException
	 * @throws UnknownHostException 
	 */
	public MuxNetworkConfig(Format destFormat, String destHost, int destPort, String destPath, String outboundInterfaceAddr, int ttl) throws UnknownHostException {
		if(destHost == null || destHost.length() == 0) {throw new IllegalArgumentException("Host cannot be missing");}
		if(destPort <= 0 || destPort > 65535) {throw new IllegalArgumentException("Invalid port");}
		boolean hasPath = destPath != null && destPath.length() > 0;
		// A path is allowed only for the RTSP formats; an empty path counts as none.
		if(hasPath && (destFormat != Format.RTSP_MPEGTS && destFormat != Format.RTSPS_MPEGTS)) {
			throw new IllegalArgumentException("Paths only valid for RTSP and RTSPS");
		}
		
		// Only raw TS resolves here; RTSP hosts are kept as given for the URL.
		if(destFormat == Format.MPEGTS) {
			//Raw UDP TS: resolve to numeric IPv4 addresses
			boolean gotIPv4 = false;
			// The first IPv4 result is taken; a host with only IPv6 addresses fails.
			for(InetAddress a : InetAddress.getAllByName(destHost)) {
				if(a instanceof Inet4Address) { //may be ipv6
					destHost = a.getHostAddress();
					gotIPv4 = true;
					break;
				}
			}
			if(!gotIPv4) {
				throw new UnknownHostException("Could not resolve destination host to IPv4 address");
			}

			if(outboundInterfaceAddr != null && outboundInterfaceAddr.length() > 0) {
				gotIPv4 = false;
				for (InetAddress a : InetAddress.getAllByName(outboundInterfaceAddr)) {
					if (a instanceof Inet4Address) { //may be ipv6
						outboundInterfaceAddr = a.getHostAddress();
						gotIPv4 = true;
						break;
					}

				}
				if (!gotIPv4) {
					throw new UnknownHostException("Could not resolve outbound interface address to IPv4 address");
				}
			}
			else {
				// An empty interface string becomes null, the default interface.
				outboundInterfaceAddr = null;
			}
		}
		
		this.destFormat = destFormat;
		this.destPort = destPort;
		this.destHost = destHost;
		this.destPath = destPath;
		this.ttl = ttl;
		this.outboundInterfaceIp = outboundInterfaceAddr;
	}

	public String getOutputURIOrHost() {
		if(destFormat == Format.MPEGTS) {
			return destHost;
		}
		else {
			String ret = destFormat.urlProto + "://" + destHost + ":" + destPort; 
			if(destPath != null && destPath.length() > 0) {
				ret = ret + "/" + destPath;
			}
			return ret;
		}
	}
	

}
