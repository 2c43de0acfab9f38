package ti.dfusionmobile.render;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the EGL config of a tiSurfaceView: one for the renderer type's EGL version,
 * multisampled with the requested FSAA samples when there are any, and the same without
 * multisampling where the display has no such config.
 */
public class tiEGLContext {

	public tiEGLContext(Context ctx, String scheme, int fsaa)
	{
		_scheme = scheme;
		_fsaa = fsaa;
		_fsaaUsed = 0;
		Log.i(LOGTAG, "EGL context scheme : " + _scheme + ", FSAA asked : " + String.valueOf(_fsaa));
	}

	/**
	 * Must run before GLSurfaceView.setRenderer, which accepts no config chooser afterwards.
	 */
	public void makeEGLContextInitialization(GLSurfaceView view, tiRendererType rendererType)
	{
		final int renderableType = (rendererType.getCorrespondingEGLVersion() == 2) ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT;

		view.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				EGLConfig config = null;
				if (_fsaa > 0) {
					config = chooseFirstConfig(egl, display, new int[] {
							EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_RENDERABLE_TYPE, renderableType,
							EGL10.EGL_SAMPLE_BUFFERS, 1,
							EGL10.EGL_SAMPLES, _fsaa,
							EGL10.EGL_NONE });
				}
				if (config == null) {
					config = chooseFirstConfig(egl, display, new int[] {
							EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_RENDERABLE_TYPE, renderableType,
							EGL10.EGL_NONE });
				}

				int[] samples = { 0 };
				if (config != null) {
					egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, samples);
				}
				_fsaaUsed = samples[0];
				Log.i(LOGTAG, "EGL config chosen, FSAA used : " + String.valueOf(_fsaaUsed));
				return config;
			}
		});
	}

	private static EGLConfig chooseFirstConfig(EGL10 egl, EGLDisplay display, int[] attribList)
	{
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = { 0 };
		if (!egl.eglChooseConfig(display, attribList, configs, 1, numConfig) || numConfig[0] < 1) {
			return null;
		}
		return configs[0];
	}

	/**
	 * Samples of the config actually chosen, 0 without multisampling or before the choice.
	 */
	public int getFsaaUsed()
	{
		return _fsaaUsed;
	}

	private String _scheme;
	private int _fsaa;
	private int _fsaaUsed;

	private static final String LOGTAG = tiEGLContext.class.getName();
}
