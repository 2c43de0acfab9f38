package ti.dfusionmobile.render;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.tiComponent;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

/**
 * GLSurfaceView that hosts tiRenderer and forwards touch and key input to the native SDK through
 * tiInterface. In on-request mode it draws when postRenderRequest is called.
 */
public class tiSurfaceView extends GLSurfaceView implements
		tiIntfNotificatorForRenderRequest {

	private static final String LOGTAG = tiSurfaceView.class.getName();

	private tiRenderer _renderer;

	// autofocus related members
	public void setCameraHandler(tiCameraHandler cam) {
		// The handler is kept here even when there is no renderer. release clears it on both
		// sides.
		this._cam = cam;
		if (_renderer != null) {
			_renderer.setCameraHandler(this._cam);
		}
	}

	private tiCameraHandler _cam = null;

	private Context _ctx;

	private boolean _activateAutoFocusOnDownEvent = false;

	private tiRendererType _rendererType;
	private tiEGLContext _tiEGLContext;

	public tiSurfaceView(Context context, Activity activity,
			tiComponent component, boolean enableEvent,
			tiRendererType rendererType, tiEGLContext eglCtx) {
		super(context);
		this._ctx = context;
		this._rendererType = rendererType;
		this._tiEGLContext = eglCtx;

		/* Tell the surface view which OpenGL ES client version the
		 * context must be created with, then let the EGL context
		 * helper configure the surface view.
		 */

		// setEGLContextClientVersion is invoked through reflection so the code
		// still compiles against older API levels
		int eglVersionToUse = this._rendererType.getCorrespondingEGLVersion();
		Log.i(LOGTAG, "Set EGL version : " + String.valueOf(eglVersionToUse));
		
		// Both EGL calls must come before setRenderer, because GLSurfaceView accepts the client
		// version only before a renderer is set.
		tiCrossAPIInvoke.invoke_method_GLSurfaceView_setEGLContextClientVersion(this, eglVersionToUse);
				
		this._tiEGLContext.makeEGLContextInitialization(this, this._rendererType);

		// Set the Renderer for drawing on the GLSurfaceView
		_renderer = new tiRenderer(_ctx, this, activity, component,
				this._rendererType);
		if (_renderer != null) {
			// setRenderer starts the rendering thread and may be called only once. setRenderMode
			// below is only valid after it.
			setRenderer(_renderer);
		}

		// Render continuously when events are enabled, otherwise only on request
		if (enableEvent) {
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} else {
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		// Focus is needed for onKeyDown and onKeyUp to receive key events.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	// invokes the named method on target by reflection; when arguments are
	// given, the method is looked up with a single int parameter
	private Object invokeMethod(Object target, Object[] args, String methodName) throws Exception {

		Method meth = null;

		if (args != null) {
			meth = target.getClass().getMethod(methodName, int.class);
		} else {
			meth = target.getClass().getMethod(methodName, (Class[]) null);
		}

		// Exceptions from lookup or invocation reach the caller. onTouchEvent catches them all and
		// drops the event.
		return meth.invoke(target, args);

	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.e(LOGTAG, "ON SURFACE CREATED");
		super.surfaceCreated(surfaceHolder);
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.e(LOGTAG, "ON SURFACE DESTROYED");
		super.surfaceDestroyed(surfaceHolder);
		// This runs after super, so the rendering thread has already been told the surface is
		// gone. release then blocks this thread while a load or unload is in progress.
		if (_renderer != null) {
			_renderer.onSurfaceDestroyed();
		}
		
		release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/*
		 * TODO : move this behavior somewhere else -> it is not TouchScreen specific
		 */

		int tiTouchActionMask = event.getAction();
		
		tiInputManager inputHdl = null;
		
		if (_renderer != null) {
			inputHdl = _renderer.getInputManager();
		}

		// ensure we are in a state where Touch screen grabbed actually
		if (inputHdl != null && inputHdl.isTouchScreenAcquired()) {

			// Multi-pointer MotionEvent methods exist from API level 5. They are reached by
			// reflection so the class still runs on older levels.
			if (tiHwSwInfo.getEvaluatedValue_APIVersion() >= 5){
				try {

					int iidx, ptrId, phase;
					float x, y;

					Object[] argsIn = { 1 };
					Integer nbPointerFound = 0;


					// ==== first try to get pointer informations members
					nbPointerFound = (Integer) invokeMethod(event, null,
							"getPointerCount");


					if (nbPointerFound >= 1) {
						Class<? extends MotionEvent> klass = event.getClass();

						int ptrIdx, ACTION_POINTER_ID_MASK;

						ACTION_POINTER_ID_MASK = (Integer) klass.getField(
								"ACTION_POINTER_ID_MASK").get(event);

						int ACTION_POINTER_ID_SHIFT = (Integer) klass.getField(
								"ACTION_POINTER_ID_SHIFT").get(event);

						int ACTION_MASK = (Integer) klass.getField("ACTION_MASK")
								.get(event);

						// The high byte holds the pointer index. For example, action 0x0106 gives
						// ptrIdx 1 and, after ACTION_MASK, action 6 (ACTION_POINTER_UP).
						ptrIdx = (tiTouchActionMask & ACTION_POINTER_ID_MASK) >> ACTION_POINTER_ID_SHIFT;

						// The index bits are removed so the action can be compared with
						// ACTION_POINTER_UP and ACTION_POINTER_DOWN.
						tiTouchActionMask = tiTouchActionMask & ACTION_MASK;

						/* we need ACTION_POINTER_UP AND ACTION_POINTER_DOWN definitions
						 * for building tiDfusionMobile Touch event
						 * => retrieve the real values by reflection
						 * */
						int ACTION_POINTER_UP = (Integer) klass.getField(
								"ACTION_POINTER_UP").get(event);

						int ACTION_POINTER_DOWN = (Integer) klass.getField(
								"ACTION_POINTER_DOWN").get(event);

						for (iidx = 0; iidx < nbPointerFound; ++iidx) {
							// phase is retrieved as down (ACTION_POINTER_DOWN, ACTION_DOWN), up (ACTION_POINTER_UP, ACTION_UP) or move for others
							// TODO: what about TOUCH and MOVE ? for the moment ignore
					
							phase = tiTouchActionMask;

							// argsIn is reused for every call. It carries the pointer index, while
							// getPointerId returns the id that stays stable across events.
							argsIn[0] = iidx;

							// ptr ID
							ptrId = (Integer) invokeMethod(event, argsIn,
									"getPointerId");
							// posX,posY
							x = (Float) invokeMethod(event, argsIn, "getX");
							y = (Float) invokeMethod(event, argsIn, "getY");

							
							// With several pointers, only the pointer at ptrIdx gets down (0) or
							// up (1). Every other pointer, and every other action, is sent as move
							// (2).
							if (nbPointerFound > 1) {
								// manage by using the given ptrIdx
								if (tiTouchActionMask == ACTION_POINTER_UP) {
									if (iidx == ptrIdx) {
										phase = 1;
									} else {
										phase = 2;
									}
								} else if (tiTouchActionMask == ACTION_POINTER_DOWN) {
									if (iidx == ptrIdx) {
										phase = 0;
									} else {
										phase = 2;
									}
								} else {
									// manage the other
									phase = 2;
								}

							}/*
							 * else "1 pointer means consider real ptrIdx retrieved"
							 */

							else {
								// With one pointer, POINTER_DOWN (5) and POINTER_UP (6) become 0
								// and 1, the same codes as ACTION_DOWN and ACTION_UP.
								if (phase > 4 && phase < 7) {
									phase -= 5;
								}
							}

							// One native event is sent per pointer for each MotionEvent.
							tiInterface.getInstance().SDK_instanceInputTouchAddEvent(
									phase, ptrId, x, y);
						}
					}

				} catch (Exception e) {
					System.err.println("OnTouchEvent: exception caught: " + e);
				}
			} else {
				// older API levels: send the single pointer event as is to C SDK
				tiInterface.getInstance().SDK_instanceInputTouchAddEvent(
						tiTouchActionMask, 0, event.getX(), event.getY());
				
			}
		}

		// Autofocus runs whether or not the touch screen is acquired.
		if (_activateAutoFocusOnDownEvent) {

			// This uses the raw action, so only the first finger down (ACTION_DOWN) triggers
			// focus. Later fingers carry POINTER_DOWN with index bits.
			switch (event.getAction()) {

			// when entering
			case MotionEvent.ACTION_DOWN:
				if (_cam != null) {
					this._cam.doCameraFocusNow();
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
		// Touch events are always consumed, even when nothing was forwarded.
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKey(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(keyCode, event);
	}

	public boolean onKey(int keyCode, KeyEvent event) {
		
		// Returning false for these system keys leaves them to Android. Native never receives
		// them.
		switch (keyCode) {
		// EXCEPTION: system keys are not transferred to native

		// TODO : have SDK giving info itself about keycodes it can receive

		// if change in those values below, remember to change also in CSDK
		// all key defines are also defined in tiKeyboardEnum

		// Compatibility remark: this condition forbids other applications
		// to filter on those keycodes

		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_MENU:
			return false;
		}

		// Down and up share this path. The native side tells them apart by KeyEvent.getAction().
		tiInterface.getInstance().SDK_instanceInputKeyboardAddEvent(keyCode,
				event.getAction());

		return true;
	}

	/**
	 * unload : to hide the scenario.
	 *          resume normal android behavior
	 *          and release resources
	 */
	public void unload() {
		if (_renderer != null) {
			_renderer.unload();
		}
	}

	/**
	 * load : reload the scenario.
	 *          replace this virtual screen on top of the real screen
	 *          and load required resources
	 *  @param scnToLoad : scene name to load
	 */
	public void load(String scnToLoad) {
		if (_renderer != null) {
			_renderer.load(scnToLoad);
		}
	}

	/**
	 * isLoadingOrUnloading :
	 *           allow to know if we are in transition
	 *            between normal mode and interactive scenario
	 *           return true when transition is ongoing
	 */
	public boolean isLoadingOrUnloading() {
		boolean isLoadingOrUnloading = false;
		if (_renderer != null) {
			isLoadingOrUnloading = _renderer.isLoadingOrUnloading();
		}
		return isLoadingOrUnloading;
	}
	
	/**
	 * release :
	 * 			  waits for any load or unload to finish,
	 * 			  then releases the renderer and the camera handler
	 */
	public void release(){
		
		boolean loading = false;
		// Polls every 500 ms until no load or unload is running. An interrupt is ignored and
		// polling continues.
		do{
			loading = this.isLoadingOrUnloading();
			if (loading){
				try {
					Log.i(LOGTAG,"Component still loading, waiting before terminating...");
					Thread.sleep(500);
				} catch (InterruptedException e) {
					
				}
			}
		}while (loading);
		
		Log.i(LOGTAG,"Component can be terminated (not in load phase)");
		// The camera handler is cleared before release_internal runs.
		_cam = null;
		if (_renderer != null){
			_renderer.setCameraHandler(null);
		}
		
		if (_renderer != null) {
			_renderer.release_internal();
		}
		
		_activateAutoFocusOnDownEvent = false;
		_ctx = null;
	}
	
	
	
	public void activateAutoFocusOnDownEvent(boolean onFlag) {
		this._activateAutoFocusOnDownEvent = onFlag;
	}

	public void pushAppFunctionToRegister(String classIdentifier, Object mainApp,
			String method) {
		if (_renderer != null) {
			_renderer.pushAppFunctionToRegister(classIdentifier, mainApp, method);
		}
	}

	public void pauseScenario() {
		Log.i(LOGTAG, "pause");
		if (_renderer != null) {
			_renderer.pauseScenario();
		}
	}

	public void playScenario() {
		Log.i(LOGTAG, "resume");
		if (_renderer != null) {
			_renderer.playScenario();
		}
	}

	public boolean scenarioIsPaused() {
		boolean scenarioIsPaused = false;
		if (_renderer != null) {
			scenarioIsPaused = _renderer.scenarioIsPaused();
		}
		return scenarioIsPaused;
	}

	@Override
	public void onPause() {
		// The renderer is told before super.onPause pauses the rendering thread.
		if (_renderer != null) {
			_renderer.onSurfacePause();
		}
		super.onPause();
	}

	@Override
	public void postRenderRequest() {
		// This only has an effect in RENDERMODE_WHEN_DIRTY. In continuous mode frames are drawn
		// anyway.
		this.requestRender();
	}
	
	
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public int getFsaaUsed() {
		return _tiEGLContext.getFsaaUsed();
	}
}
