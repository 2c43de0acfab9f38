package standin;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * STAND-IN for the GL thread of GLSurfaceView, which cannot run on the Robolectric host (no GPU,
 * no native GL library). It keeps what the view is given (renderer, render mode, config chooser,
 * queued events, surface state and size) and does one turn of a GL thread on the calling thread
 * when runGLThreadTurn() is called. The renderer gets a GL10 that keeps the calls it receives and
 * whose GL_RENDERER is rendererName. The window's surface calls (surfaceCreated, surfaceChanged,
 * surfaceDestroyed) are made by the caller, as a window would.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

	/** GL_RENDERER of the stand-in GPU; "PixelFlinger" in it makes a software renderer. reset() restores it. */
	public static String rendererName = "Stand-in GPU";

	public static void reset() {
		rendererName = "Stand-in GPU";
	}

	private GLSurfaceView.Renderer renderer;
	private GLSurfaceView.EGLConfigChooser configChooser;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private final List<Runnable> events = new ArrayList<>();
	private boolean paused;
	private boolean hasSurface;
	private boolean hasContext;
	private boolean sizeChanged;
	private boolean renderRequested;
	private int width;
	private int height;
	private final List<String> glCalls = new ArrayList<>();

	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				glCalls.add(method.getName() + (args == null ? "()" : Arrays.toString(args)));
				if (method.getReturnType() == String.class)
					return args != null && args[0].equals(GL10.GL_RENDERER) ? rendererName : "";
				if (method.getReturnType() == int.class)
					return 0;
				if (method.getReturnType() == boolean.class)
					return false;
				return null;
			});

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
		this.configChooser = configChooser;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		renderRequested = true;
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		events.add(r);
	}

	/** Runs the events already queued, then stops the turns and drops the EGL context. */
	@Implementation
	protected void onPause() {
		runEvents();
		paused = true;
		hasContext = false;
	}

	@Implementation
	protected void onResume() {
		paused = false;
		renderRequested = true;
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		width = w;
		height = h;
		sizeChanged = true;
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * One turn of the GL thread: the queued events; once a surface exists, the EGL context
	 * (config chosen with the view's chooser, onSurfaceCreated) and its size (onSurfaceChanged);
	 * then a frame when rendering continuously or when one was requested.
	 */
	public void runGLThreadTurn() {
		runEvents();
		if (paused || !hasSurface || renderer == null)
			return;
		if (!hasContext) {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig config = (configChooser == null) ? null : configChooser.chooseConfig(egl, display);
			hasContext = true;
			sizeChanged = true;
			renderer.onSurfaceCreated(gl, config);
		}
		if (sizeChanged) {
			sizeChanged = false;
			renderRequested = true;
			renderer.onSurfaceChanged(gl, width, height);
		}
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested) {
			renderRequested = false;
			renderer.onDrawFrame(gl);
		}
	}

	/** The GL calls the renderer made, as "name[arguments]". */
	public List<String> getGLCalls() {
		return glCalls;
	}

	private void runEvents() {
		List<Runnable> toRun = new ArrayList<>(events);
		events.clear();
		for (Runnable r : toRun)
			r.run();
	}
}
