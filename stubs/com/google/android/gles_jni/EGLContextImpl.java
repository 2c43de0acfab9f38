package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * STAND-IN for the GPU's EGL context class of android-all, whose GLImpl needs the device's native
 * GL library. It precedes android-all on the test class path and holds no GLImpl: the GL thread
 * stand-in (standin.ShadowGLSurfaceView) hands the renderer a GL10 of its own.
 */
public class EGLContextImpl extends EGLContext {
	final long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
