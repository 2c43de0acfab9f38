/*
 * Gives a new handle numbered 1 for every display, context or surface and succeeds on most calls
 * without checking arguments, where a real EGL gives distinct handles and reports bad input
 * through eglGetError.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * STAND-IN for the GPU's EGL driver (android-all's EGLImpl needs the device's native library).
 * It precedes android-all on the test class path, so EGLContext.getEGL() answers with it. It
 * answers as a GPU with three RGBA8888 configs for GLES 1 and 2, with no multisampling, 2 and
 * MAX_SAMPLES samples: eglChooseConfig offers the configs that have at least what is asked
 * (renderable and surface types as bit masks), fewest samples first.
 */
public class EGLImpl implements EGL10 {

	public static final int MAX_SAMPLES = 4;

	private static final int[] SAMPLE_COUNTS = { 0, 2, MAX_SAMPLES };

	private static class Config extends EGLConfig {
		final int[] attribs;

		Config(int samples) {
			attribs = new int[] {
					EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
					EGL_DEPTH_SIZE, 24, EGL_STENCIL_SIZE, 8,
					EGL_RENDERABLE_TYPE, 1 | 4 /* GLES 1 and GLES 2 */,
					EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT,
					EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL_SAMPLES, samples };
		}

		int get(int attribute) {
			for (int i = 0; i < attribs.length; i += 2) {
				if (attribs[i] == attribute)
					return attribs[i + 1];
			}
			return 0;
		}

		boolean matches(int[] attribList) {
			for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
				int wanted = attribList[i + 1];
				int value = get(attribList[i]);
				boolean isMask = attribList[i] == EGL_RENDERABLE_TYPE || attribList[i] == EGL_SURFACE_TYPE;
				if (wanted != EGL_DONT_CARE && (isMask ? (value & wanted) != wanted : value < wanted))
					return false;
			}
			return true;
		}
	}

	private static final Config[] CONFIGS = new Config[SAMPLE_COUNTS.length];
	static {
		for (int i = 0; i < SAMPLE_COUNTS.length; i++)
			CONFIGS[i] = new Config(SAMPLE_COUNTS[i]);
	}

	private static boolean choose(int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		int n = 0;
		for (Config c : CONFIGS) {
			if (c.matches(attribList)) {
				if (configs != null && n < configSize)
					configs[n] = c;
				n++;
			}
		}
		if (numConfig != null)
			numConfig[0] = (configs == null) ? n : Math.min(n, configSize);
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		return choose(attribList, configs, configSize, numConfig);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		return choose(null, configs, configSize, numConfig);
	}

	/**
	 * An attribute absent from the config's list gives 0 and true here, while a real EGL gives the
	 * config's actual value or false with EGL_BAD_ATTRIBUTE.
	 */
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = ((Config) config).get(attribute);
		return true;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return new EGLDisplayImpl(1);
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	/**
	 * Binds nothing, so the eglGetCurrent calls below keep answering EGL_NO_ values, unlike a real
	 * EGL, which reports what was made current.
	 */
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return true; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return true; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return true; }
	public String eglQueryString(EGLDisplay display, int name) { return ""; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
	public int eglGetError() { return EGL_SUCCESS; }
	public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
	public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
}
