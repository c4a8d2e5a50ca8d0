package com.ralvaza.mobilevid.gl;

/**
 * Shared GL constants.
 */
public class GLMisc {
	/**
	 * 4x4 identity matrix, column major as android.opengl.Matrix uses it. Callers copy it and
	 * never change it.
	 */
	public static final float[] IDENTITY = {
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1
	};
}
