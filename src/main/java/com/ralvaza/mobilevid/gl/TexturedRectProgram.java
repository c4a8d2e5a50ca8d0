package com.ralvaza.mobilevid.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2.0 program that draws one quad over the viewport, textured from an external OES texture
 * (what a SurfaceTexture fills). The position is viewMatrix x vertex and the texture coordinate
 * is texMatrix x (s, t, 0, 1). For YUV data the sampled values are taken as Y, U, V and converted
 * to RGB (BT.601).
 */
public class TexturedRectProgram {
	private static final String VERTEX_SHADER =
			"uniform mat4 uViewMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uViewMatrix * aPosition;\n" +
			"  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_START =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES uTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  vec4 c = texture2D(uTexture, vTexCoord);\n";

	private static final String FRAGMENT_RGB = FRAGMENT_START +
			"  gl_FragColor = c;\n" +
			"}\n";

	private static final String FRAGMENT_YUV = FRAGMENT_START +
			"  float y = c.r;\n" +
			"  float u = c.g - 0.5;\n" +
			"  float v = c.b - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.402 * v, y - 0.344136 * u - 0.714136 * v, y + 1.772 * u, 1.0);\n" +
			"}\n";

	/** Triangle strip over the whole viewport, x and y per vertex */
	private static final FloatBuffer POSITIONS = floatBuffer(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });
	private static final FloatBuffer TEX_COORDS = floatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });

	private final int program;
	private final int positionLoc, texCoordLoc, viewMatrixLoc, texMatrixLoc, textureLoc;

	public TexturedRectProgram(boolean forYUV) throws GLOperationException {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, forYUV ? FRAGMENT_YUV : FRAGMENT_RGB);

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// The program keeps the shaders it needs
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new GLOperationException("Linking the program failed: " + log);
		}

		positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
		viewMatrixLoc = GLES20.glGetUniformLocation(program, "uViewMatrix");
		texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
		textureLoc = GLES20.glGetUniformLocation(program, "uTexture");
	}

	private static int loadShader(int type, String source) throws GLOperationException {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new GLOperationException("Compiling a shader failed: " + log);
		}
		return shader;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}

	/**
	 * Draws texId over the viewport. The quad always covers the viewport; viewMatrix does the
	 * fitting to the source size.
	 */
	public void draw(float[] viewMatrix, float[] texMatrix, int sourceWidth, int sourceHeight, int texId) throws GLOperationException {
		GLES20.glUseProgram(program);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
		GLES20.glUniform1i(textureLoc, 0);
		GLES20.glUniformMatrix4fv(viewMatrixLoc, 1, false, viewMatrix, 0);
		GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);

		GLES20.glEnableVertexAttribArray(positionLoc);
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
		GLES20.glEnableVertexAttribArray(texCoordLoc);
		GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glDisableVertexAttribArray(texCoordLoc);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

		int err = GLES20.glGetError();
		if (err != GLES20.GL_NO_ERROR) {
			throw new GLOperationException("Drawing " + sourceWidth + "x" + sourceHeight + " texture " + texId + " failed, GL error " + err);
		}
	}
}
