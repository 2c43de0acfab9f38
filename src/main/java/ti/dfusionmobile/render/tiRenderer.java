/*
 * Hosts an SDK instance, reached through the tiInterface singleton, inside a GLSurfaceView
 * renderer: it opens the instance, loads a scenario and renders it on every frame.
 * onSurfaceCreated opens the instance and builds the input, sound and download managers, and
 * onSurfaceChanged sends the sizes and marks the renderer initialized. From then on onDrawFrame
 * registers queued app functions, runs a pending load, switches sounds, reports orientation
 * changes, pushes a camera frame and renders. Pause, play and surface pause are posted with
 * queueEvent, so they run on the render thread between frames. unload and onSurfaceDestroyed poll
 * _isLoadingOrUnloading every 500 ms until any load in progress ends.
 */
package ti.dfusionmobile.render;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import java.util.Map;
import java.util.Stack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.download.tiDownloadManager;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.sound.tiSoundManager;
import ti.dfusionmobile.tiComponent;
import ti.dfusionmobile.tiInterface;

public class tiRenderer implements GLSurfaceView.Renderer {
	public void setCameraHandler(tiCameraHandler cam)
	{	
		Log.i(LOGTAG, "setCameraHandler");
		_cam = cam;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(LOGTAG, "ON SURFACE CREATED");
		
		// Makes the next onDrawFrame clear the buffers and register the license callback instead
		// of rendering.
		_firstFrame = true;
        // With no GPU, a dialog is posted to the UI thread and its OK button finishes the
        // activity, while _isFinishing keeps the initialized branch of onDrawFrame from doing any
        // work.
        if (!tiHwSwInfo.check_gpu(gl)){
        	//Could not find a hardware gpu....
        	_activity.runOnUiThread(new Runnable() {
			    public void run() {
				    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				    builder.setTitle("HW is not compatible : no GPU detected.")
				    	.setMessage("Your device does not have a dedicated Graphics Processor Unit (GPU), but it's required by this application to ensure the 3D rendering. Can not continue.")
				        .setCancelable(false)
				        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				                               public void onClick(DialogInterface dialog, int id) {
				                                    dialog.cancel();
				                                    _activity.finish();
				                               }
				        });
				    AlertDialog alert = builder.create();
				    alert.show();
				    return;
			    }
	        });
        	_isFinishing = true;
        	_loadNow = false;
        	_isLoadingOrUnloading = false;
        	return;
        }
        
        _isFinishing = false;
		// -1 is not one of the mapped orientation values, so the first real screen or camera
		// orientation read in onDrawFrame counts as a change and is reported.
		_currentScreenOrientation = -1;
		_currentCameraOrientation = -1;
		
		/*
		 * Instantiate InputManager
		 */
		Log.i(LOGTAG, "Going to instantiate InputManager");
		_inputManager = new tiInputManager (_ctx);
		_inputManager.register(_dfSurfaceView);

		int rendererType_Code = 	_rendererType.getCode();
		String rendererType_String = _rendererType.getString();
		Log.i(LOGTAG,"SDK_instanceOpen with renderer type : " + String.valueOf(rendererType_Code) + "("+rendererType_String+")");
		
		// Receives the integer code from tiRendererType (0, 1 or 2), not its name.
		tiInterface.getInstance().SDK_instanceOpen(rendererType_Code);
		
		Log.i(LOGTAG, "Going to instantiate SoundManager");
		_sm = new tiSoundManager(_ctx);
		_sm.init();
		
		/*
		 * Instantiate DownloadManager
		 */
		Log.i(LOGTAG, "Going to instantiate DownloadManager");
		_downloadManager = new tiDownloadManager();
		_downloadManager.register(_dfSurfaceView);
	}
	
	
	/**
	 * Waits until no load is running, then unloads the scenario if the instance is open and clears
	 * both scenario names. Clearing _loadNow cancels a requested load, and leaving _isPaused true
	 * stops onDrawFrame from pushing camera frames. InterruptedException is swallowed, so the wait
	 * ends only when the flag clears.
	 */
	public void unload() {
		while(isLoadingOrUnloading()) {	
			try	{
				Log.i(LOGTAG, "Component still loading, waiting before unloading...");
				Thread.sleep(500);
			} catch(InterruptedException e)	{}
		}
		Log.i(LOGTAG, "Scenario can be unloaded (not in a load phase)");
		
		/*
		 * Unload scenario
		 */
		_loadNow = false;

		// Volatile flag raised around the SDK call so a thread polling isLoadingOrUnloading sees
		// the work in progress.
		_isLoadingOrUnloading = true;
		
		if (tiInterface.getInstance().SDK_instanceIsOpened())
			tiInterface.getInstance().SDK_instanceUnload();
		
		_isLoadingOrUnloading = false;
		
		_scenarioToLoad = "";
		_scenarioLoaded = "";
		_isPaused = true;
		// Drops any sound pause or play that pauseScenario or playScenario asked for but
		// onDrawFrame has not applied yet.
		_switchSoundsState = false;
	}
	
	/**
	 * Closes the instance but keeps the scenario name for a later load: if nothing is pending, the
	 * loaded name becomes pending, so loaded "a" with pending "" gives pending "a".
	 */
	public void onSurfaceDestroyed() {
		while(isLoadingOrUnloading()) {
			try	{
				Log.i(LOGTAG, "Component still loading, waiting before terminating...");
				Thread.sleep(500);
			} catch(InterruptedException e)	{}
			
		}
		Log.i(LOGTAG, "Component can be terminated (not in load phase)");
		_isFinishing = true;

		if (tiInterface.getInstance().SDK_instanceIsOpened())
			tiInterface.getInstance().SDK_instanceClose();
		
		if (_scenarioToLoad.equals(""))
			_scenarioToLoad = _scenarioLoaded;
		
		
		// Until onSurfaceChanged sets this again, onDrawFrame after its first frame does nothing.
		_isInitialized = false;
		_isPaused = true;
		_switchSoundsState = false;
		
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Both the GL surface size and the full display size are passed, and they differ when the
		// surface does not cover the whole display.
		int windowWidth  = _ctx.getResources().getDisplayMetrics().widthPixels; 
		int windowHeight = _ctx.getResources().getDisplayMetrics().heightPixels;
		
		Log.i(LOGTAG, "ON SURFACE CHANGED " +
				String.valueOf(width) +
				" " +
				String.valueOf(height) +
				" (Display = "+windowWidth+" "+windowHeight+" )");
		
		tiInterface.getInstance().SDK_instanceRenderingResize(width, height, windowWidth, windowHeight);
		
		if (!_isInitialized)
			_isInitialized = true;
	}

	/**
	 * Called from onDrawFrame, so the load runs synchronously on the render thread. The package
	 * name serves as the app id, and every system info entry is registered before the load. A
	 * missing package becomes a RuntimeException. Afterwards the pending name moves to loaded:
	 * pending "x" gives loaded "x" and pending "".
	 */
	public void loadNow() {
		PackageManager pm = _ctx.getPackageManager();
	    ApplicationInfo appInfo = null;
	    try {
	        appInfo = pm.getApplicationInfo(_ctx.getPackageName(), 0);
	        
	        
	    } catch (final PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	        throw new RuntimeException("Can not get package info: ..." + e);
	    }
	    final String appId = appInfo.packageName;
	    
	    Log.e("DEBUG INFO", "appId : "+appId);
	    Log.e("DEBUG INFO", "scenarioToLoad : "+_scenarioToLoad);
	    
	    
	    // Register System Info
		for (Map.Entry<String, String> entry : tiHwSwInfo.getSystemInfoMap().entrySet())
			tiInterface.getInstance().SDK_instanceRegisterSystemInfo(entry.getKey(), entry.getValue());
	    
		
		// Raised only for the SDK_instanceLoad call, so unload and onSurfaceDestroyed on other
		// threads wait for it.
		_isLoadingOrUnloading = true;
		
	    tiInterface.getInstance().SDK_instanceLoad(appId, _scenarioToLoad);
	    
	    _isLoadingOrUnloading = false;

	    _scenarioLoaded = _scenarioToLoad;
	    _scenarioToLoad = "";
	}

	/**
	 * A forced orientation takes priority. Otherwise the value is the display's Surface.ROTATION_*
	 * rotation, and -1 is returned when nothing is forced and there is no activity.
	 */
	public int getDisplayOrientation() {
		int retValue = -1;
		
		
		if (_forcedOrientation_isActive) { // Is forced ?
			retValue = _forcedOrientation_value;
		}
		else if (_activity != null)
			retValue = _activity.getWindowManager().getDefaultDisplay().getOrientation();
		
		return retValue;
	}
	
	/**
	 * The first frame after onSurfaceCreated only clears to opaque black, registers the license
	 * callback and turns on multisampling if FSAA is used. Later frames run only once
	 * _isInitialized is set and _isFinishing is clear.
	 */
	public void onDrawFrame(GL10 gl) {
		if (_firstFrame){ 
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

	    	
	    	
			_firstFrame = false;
			
			// Register license acceptance callback method
			
			tiInterface.getInstance().SDK_instanceRegisterLicenseNotification(
						_component.getLicenceNotificationCallBackObject(),
						"ti/dfusionmobile/tiComponent", 
						_component.getLicenceNotificationCallBackMethod());
			
			// GL hints
			
			if (_dfSurfaceView.getFsaaUsed()!=0) {
				gl.glEnable( GL10.GL_MULTISAMPLE );
			}
			
		} 
		else if (_isInitialized) {
			if (!_isFinishing) {
				while (!_functionsToRegister.empty()) {
					// Each function moves to _functionsRegistered so that onSurfacePause can queue
					// it again after the instance is closed.
					FunctionToRegister f = _functionsToRegister.pop();
					f.register();
					_functionsRegistered.push(f);
				}
				if (_loadNow) {
	
					// One frame is rendered before the synchronous load call.
					tiInterface.getInstance().SDK_instanceRenderingRender();
					loadNow();
					_loadNow = false;
				}
				
				// The sound change is applied here on the render thread, following the _isPaused
				// state that pauseScenario or playScenario set.
				if (_switchSoundsState) {
					if (_isPaused)
						_sm.onScenePause();
					else
						_sm.onScenePlay();
					_switchSoundsState = false;
				}
				
				int orientation = getDisplayOrientation();

				
				// Reported only on change: each Surface.ROTATION_* value maps to its SDK constant,
				// and -1 or any other value maps to undefined.
				if (orientation != _currentScreenOrientation) {
					_currentScreenOrientation = orientation;
					
					
					int s = tiInterface.SCREEN_ORIENTATION_UNDEFINED;
				    switch(_currentScreenOrientation)
				    {
				    case Surface.ROTATION_0:   s = tiInterface.SCREEN_ORIENTATION_0_DEG;   break;
				    case Surface.ROTATION_90:  s = tiInterface.SCREEN_ORIENTATION_90_DEG;  break;
				    case Surface.ROTATION_180: s = tiInterface.SCREEN_ORIENTATION_180_DEG; break;
				    case Surface.ROTATION_270: s = tiInterface.SCREEN_ORIENTATION_270_DEG; break;
				    default:  s = tiInterface.SCREEN_ORIENTATION_UNDEFINED; break;
				    }

					Log.i("D'Fusion orientation", "Detected new screen orientation : "+tiInterface.getScreenOrientationAsString(s)+ " (raw value = "+orientation+")");
					
					tiInterface.getInstance().SDK_instanceNotifyScreenOrientation(s);
				}

				if (_cam != null) {

					int angle = _cam.getCameraOrientation();

					// The camera angle is in degrees: 0, 90, 180 and 270 map to SDK constants, and
					// any other value maps to undefined.
					if (angle!= _currentCameraOrientation){
						_currentCameraOrientation = angle;


						int c = tiInterface.CAMERA_ORIENTATION_UNDEFINED;
						switch(_currentCameraOrientation) {
						case 0:   c = tiInterface.CAMERA_ORIENTATION_0_DEG;   break;
						case 90:  c = tiInterface.CAMERA_ORIENTATION_90_DEG;  break;
						case 180: c = tiInterface.CAMERA_ORIENTATION_180_DEG; break;
						case 270: c = tiInterface.CAMERA_ORIENTATION_270_DEG; break;
						default:  c = tiInterface.CAMERA_ORIENTATION_UNDEFINED; break;
						}

						Log.i("D'Fusion orientation", "Detected new camera orientation : "+tiInterface.getCameraOrientationAsString(c)+ " (raw value = "+angle+")");
						tiInterface.getInstance().SDK_instanceNotifyCameraOrientation(c);
					}
				}
				
				
				// Frames are pushed only while playing, and not when the camera handler reports
				// full push mode.
				if (_cam != null && !_isPaused && !_cam.getIsVideoInfullPushMode())
					_cam.pushNewFrameToDFusion();
				
				tiInterface.getInstance().SDK_instanceRenderingRender();
			}
		}
	}
	
	
	
	/**
	 * Only records the request, and the load itself runs in the next initialized onDrawFrame.
	 */
	public void load(String scene) {
		_scenarioToLoad = scene;
		_loadNow = true;
	}
	
	/**
	 * Holds the arguments for SDK_instanceRegisterAppFunction so the call can be made on the
	 * render thread and made again after the instance is reopened. register does nothing when
	 * tiInterface is not ready, but onDrawFrame still moves the entry to the registered stack.
	 */
	private class FunctionToRegister {
		private String _functionId;			
		private Object _object;		
		private String _methodName;
		
		FunctionToRegister(String functionId,
				Object object,
				String methodName) {
			_functionId = functionId;		
			_object = object;  	
			_methodName = methodName;		
		}
		
		
		public void register() {
			if (tiInterface.isReady())
				tiInterface.getInstance().SDK_instanceRegisterAppFunction(_functionId,
					_object,
					_methodName);
		}
	}

	/**
	 * The function is registered in the next initialized frame, and entries pushed between two
	 * frames are registered in reverse order because the queue is a stack.
	 */
	public void pushAppFunctionToRegister(String functionId,
			Object object,
			String methodName) {
		_functionsToRegister.push(new FunctionToRegister(functionId, object, methodName));
	}
	
    
    /**
     * Runs on the render thread and acts only when playing, so a second call does nothing. It
     * stops the camera at once, and if a sound manager exists it leaves the sound pause to
     * onDrawFrame.
     */
    public void pauseScenario() {
	       _dfSurfaceView.queueEvent(new Runnable() {
	           public void run() {
	        	   if (!_isPaused) {
		           		_isPaused = true;
	        		    if (_sm != null)
	        		    	_switchSoundsState = true;
		        		
		        		if (_cam != null)
		        	        _cam.stopCamera();
	        	   }
	        	   
	           }
	    });
    }
    
    /**
     * Stops downloads, releases input devices, closes the sound scene and drops each reference.
     * Both function stacks are cleared, so nothing is registered again after release.
     */
    public void release_internal() {
    	Log.i(LOGTAG, "release : beg");
		_isFinishing = true;
		_cam = null;
		if (_sm != null) {
			
			_sm.onSceneClose();
		}
		
		_sm = null;
		
		
		if (_downloadManager != null){
			_downloadManager.stopAllTasks();
		}
		_downloadManager = null;
		
		
		if (_inputManager != null){
			_inputManager.unacquireAllDevices();
		}
		_inputManager = null;
		
		_functionsToRegister.clear();
		_functionsRegistered.clear();
		
		_isInitialized = false;
		
		//SDK instance close is already done, where the surface is destroyed
		Log.i(LOGTAG, "release : end");
    }
    
    /**
     * Mirrors pauseScenario: it acts only when paused, starts the camera and asks onDrawFrame to
     * resume sounds.
     */
    public void playScenario() {
 	       _dfSurfaceView.queueEvent(new Runnable() {
 	           public void run() {
 	        	   if (_isPaused) {
 	        		    if (_sm != null)
 	        		    	_switchSoundsState = true;
 		        		
 	        		    if (_cam != null)
 	        		    	_cam.startCamera();
 	        		    
 	        		    _isPaused = false;
 	        	   }
 	           }
 	    });
     }
    
    public boolean scenarioIsPaused() { 
    	return _isPaused;
    }

    /**
     * Closes the SDK instance but keeps enough state to rebuild it. The loaded scenario becomes
     * pending unless another one already is, registered functions are queued again, and _loadNow
     * reloads both on the next initialized frame.
     */
    public void onSurfacePause() {
    	_dfSurfaceView.queueEvent(new Runnable() {
    		public void run() {
 	        		// Stops onDrawFrame until onSurfaceChanged runs again, which keeps it from
 	        		// rendering on a closed instance.
 	        		_isInitialized = false;

 	        		if (tiInterface.getInstance().SDK_instanceIsOpened())
 	        		{
 	        			tiInterface.getInstance().SDK_instanceClose();
 	        		}
 	        		
 	        		if (_scenarioToLoad.equals(""))
 	        			_scenarioToLoad = _scenarioLoaded;
 	        		_scenarioLoaded = "";
 	        		
 	        		// Moving entries back keeps their order: pushing A then B registers B then A,
 	        		// leaves A on top of _functionsRegistered, and moving them back puts B on top
 	        		// again, so they are registered again as B then A.
 	        		while (!_functionsRegistered.empty()) {
 	        			_functionsToRegister.push(_functionsRegistered.pop());
 	        		}
 	        		
 	        		_loadNow = true;
    		}
   		});
    }
	public tiInputManager getInputManager()
	{
		return _inputManager;
	}
	        
	public boolean isLoadingOrUnloading() {
		return _isLoadingOrUnloading;
	}
	
	/**
	 * Static, so the forced orientation applies to every renderer. 90 forces ROTATION_90, while
	 * any value other than 0, 90, 180 or 270 (for example 45) turns forcing off.
	 */
	public static void setDisplayForcedOrientation(int angleDegree) {
		switch(angleDegree) { 
		case 0:  _forcedOrientation_value = Surface.ROTATION_0; _forcedOrientation_isActive = true; break;
		case 90: _forcedOrientation_value = Surface.ROTATION_90; _forcedOrientation_isActive = true; break;
		case 180:_forcedOrientation_value = Surface.ROTATION_180; _forcedOrientation_isActive = true; break;
		case 270:_forcedOrientation_value = Surface.ROTATION_270; _forcedOrientation_isActive = true; break;
		default: _forcedOrientation_value = -1; _forcedOrientation_isActive = false; break;
		}
		
		if (_forcedOrientation_isActive)
			Log.i("D'Fusion orientation", "Enabled  forced screen orientation, set to "+angleDegree+" deg (raw value = "+_forcedOrientation_value+")");
		else
			Log.i("D'Fusion orientation", "Disabled forced screen orientation");
	}
	

	public tiRenderer(Context ctx, tiSurfaceView surfaceview, Activity activity, 
			tiComponent component, tiRendererType rendererType){
		_rendererType = rendererType;
        _cam = null;		
        _ctx = ctx;
        _activity = activity;
        _component = component;	
        _dfSurfaceView = surfaceview;

        _functionsToRegister.clear();
        _functionsRegistered.clear();
        
        _isPaused = true;
        _isFinishing = false;
        _switchSoundsState = false;
        _isLoadingOrUnloading = false;
        // A load is requested from the start, so the first initialized frame loads
        // _scenarioToLoad, which is "" unless load was called.
        _loadNow = true;
        // Stays false until onSurfaceCreated sets it.
        _firstFrame = false;
	}
	
    private Stack<FunctionToRegister> _functionsToRegister = new Stack<FunctionToRegister>();
    private Stack<FunctionToRegister> _functionsRegistered = new Stack<FunctionToRegister>();
	private tiCameraHandler _cam;
	private Context _ctx;
	private Activity _activity;
	private boolean _isPaused;
	private boolean _isFinishing;
	private boolean _switchSoundsState;
	private String _scenarioToLoad = "";
	private String _scenarioLoaded = "";
	/**
	 * Volatile because unload and onSurfaceDestroyed poll it from a thread other than the one that
	 * sets it during a load.
	 */
	private volatile boolean _isLoadingOrUnloading;
	private boolean _loadNow;
	private boolean _isInitialized = false;
	private boolean _firstFrame;
	private int _currentScreenOrientation;
	private int _currentCameraOrientation;
	/**
	 * Shared by all instances and set only through setDisplayForcedOrientation.
	 */
	private static int _forcedOrientation_value  = -1;
	private static boolean _forcedOrientation_isActive  = false;
	private tiSurfaceView _dfSurfaceView;
	private tiComponent _component;
	
	public tiSoundManager _sm;
	private tiDownloadManager _downloadManager;
	private tiInputManager _inputManager;
	private tiRendererType _rendererType;
	
	private static final String LOGTAG = tiRenderer.class.getName();
}
