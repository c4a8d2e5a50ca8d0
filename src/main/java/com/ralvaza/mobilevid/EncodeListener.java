/*
 * Receives fatal mux, network output and recording errors, each with a readable reason.
 */
package com.ralvaza.mobilevid;

public interface EncodeListener {
	void muxFatalError(String errReason);
	void networkOutputFatalError(String errReason);
	void recordingFatalError(String errReason);
}
