package com.ralvaza.mobilevid;

/**
 * Interface that mux implementations use to ask us to provide timed KLV data.  
 */
public interface MuxCallback {

    /**
     * Ask for the next timed KLV update for the requested time stamp
     * @param pts Requested presentation timestamp
     * @param holderOut Holder that you can populate to set byte buffer and size that will be muxed as KLV data.
     * @return Timestamp for the KLV data
     */
    long getNextKLVMetadata(long pts, KLVMetadataHolder holderOut) ;
}
