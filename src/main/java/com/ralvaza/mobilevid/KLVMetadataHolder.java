package com.ralvaza.mobilevid;

/**
 * Holder for a KLV metadata buffer and the number of valid bytes in it.
 */
public class KLVMetadataHolder {
    /**
     * Only the first klvLength bytes of klv are valid; the array may be longer.
     */
    public byte [] klv = null ;
    public int klvLength = 0 ;
}
