package com.ralvaza.mobilevid.gl;

/**
 * A GL object could not be created or a GL call reported an error.
 */
public class GLOperationException extends Exception {
	public GLOperationException(String reason) {
		super(reason);
	}
}
