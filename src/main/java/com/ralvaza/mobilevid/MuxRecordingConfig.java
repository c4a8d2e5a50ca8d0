/*
 * Holds the recording file path, set once at construction.
 */
package com.ralvaza.mobilevid;

public class MuxRecordingConfig {

	public final String filePath;
	
	public MuxRecordingConfig(String filePath) {
		this.filePath = filePath;
	}
	

}
