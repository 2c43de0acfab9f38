/*
 * Wraps an Android activity around a rendering and camera SDK reached through the tiInterface
 * singleton. The constructor stores the activity and default settings and installs its own license
 * dialog as the license callback. postRequest and setRendererType change those settings, and
 * initialize reads them once to build a tiSurfaceView inside the given FrameLayout. Two callbacks
 * queued on that view, INTERNAL_attachCameraHandler and INTERNAL_detachCameraHandler, create or
 * tear down the camera handler on the UI thread. onResume and onPause forward to the camera
 * handler and the surface view. terminate waits for any load or unload to end, detaches the
 * camera, unregisters the callbacks, closes the SDK instance and removes the view.
 */
package ti.dfusionmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.render.tiEGLContext;
import ti.dfusionmobile.render.tiRenderer;
import ti.dfusionmobile.render.tiRendererType;
import ti.dfusionmobile.render.tiSurfaceView;
import ti.dfusionmobile.sound.tiSoundManager;

public class tiComponent 
{
	/**
	 * _ctx is the application context, which goes to hardware info, the EGL context, the surface
	 * view and the camera handler, while the activity itself is kept for UI-thread posting and
	 * dialogs.
	 */
	public tiComponent(Activity currentActivity)
	{
		_currentActivity							= currentActivity;
		_ctx										= _currentActivity.getApplicationContext();
		
	    _fsaa										= 0; /* certainly do not want any FSAA by default */
	    _egl_context_scheme							= "default";
	    _video_in_full_push_mode					= false;
	    _rendererType								= TI_RENDERER_GLES1;
	    _license_msg								= "";
	    
		// Runs before the device getters below, which read values that tiHwSwInfo evaluates from
		// this context.
		tiHwSwInfo.Initialize(_ctx);
	    // Called only for its side effect, since the returned instance is discarded.
	    tiInterface.getInstance();
	    // Installs this object's showDefaultLicenseMessage as the license handler, and a later
	    // registerNotificationLicense call replaces it.
	    registerNotificationLicense(this, "showDefaultLicenseMessage");
	    
		tiCameraHandler.resetCameraForcedRawValues();
	}
	public int getAndroidAPIVersion()
	{
		return tiHwSwInfo.getEvaluatedValue_APIVersion();
	}
	public String getDeviceManufacturer()
	{
		return tiHwSwInfo.getEvaluatedValue_Manufacturer_String();
	}
	public String getDeviceModel()
	{
		return tiHwSwInfo.getEvaluatedValue_Model_String();
	}
	public boolean getHasFrontCamera()
	{
		return tiHwSwInfo.getHasFrontCamera();
	}
	public boolean getHasBackCamera()
	{
		return tiHwSwInfo.getHasBackCamera();
	}
	public int getNumberOfCameras()
	{
		return tiHwSwInfo.getNumberOfCameras();
	}
	/**
	 * Gives false while no camera handler is attached, before attach runs and after detach or
	 * terminate.
	 */
	public boolean isUsingFrontCamera()
	{
		boolean res = false;
		if(null != _cameraHandler)
		{
			res = _cameraHandler.isUsingFrontCamera();
		}
		return res;
	}
	/**
	 * Static, so it can be called before any component exists and works on class-level state of
	 * tiCameraHandler.
	 */
	static public void setCameraForcedOrientation(int forcedAngle)
	{
		tiCameraHandler.setCameraForcedOrientation(forcedAngle);
	}
	static public void setDisplayForcedOrientation(int forcedAngle)
	{
		tiRenderer.setDisplayForcedOrientation(forcedAngle);
	}
	/**
	 * Stored on tiCameraHandler as class-level values. initialize resets them, so they only take
	 * effect if set after initialize.
	 */
	public void setCameraForcedRawValues(int cameraWidth, int cameraHeight, int cameraFps, int cameraRawROIx, int cameraRawROIy, int cameraRawROIwidth, int cameraRawROIheight, int cameraAndroidPixelFormat, boolean wantUseFrontCamera)
	{
		tiCameraHandler.setCameraForcedRawValues(cameraWidth, cameraHeight, cameraFps, cameraRawROIx, cameraRawROIy, cameraRawROIwidth, cameraRawROIheight, cameraAndroidPixelFormat, wantUseFrontCamera);
	}
	public void	setCustom(String data)  
	{
	    tiInterface.getInstance().SDK_instanceSetCustom(data);
	}	 
	/**
	 * Matches sReq against each known request constant, and an unknown name is ignored. The
	 * settings changed here are read later, by initialize for FSAA and the EGL scheme and by
	 * camera attach for push mode, so they must be posted before those run.
	 */
	public void postRequest(String sReq, String[] asReqParams)
	{
	    if      (0 == sReq.compareTo(REQ__SET_FSAA))
	    {
	    	// A missing or unparsable parameter is caught, which leaves _fsaa at its previous
	    	// value.
	    	try 
	    	{
	        /*Raw values are : -1 (no FSAA asked), or greater*/
	        int iFSAA_Requested = Integer.decode(asReqParams[0]);
	    	// Integer.decode also accepts hex and octal. For example "4" gives 4, "0x2" gives 2,
	    	// "-1" gives 0 and "abc" changes nothing.
	    	_fsaa = (iFSAA_Requested >= 0) ? iFSAA_Requested /*What you ask is what you get.*/: 0/*negative means NO FSAA*/;
	    	}
	    	catch (Exception e)
	    	{
	    		/*Just let it be*/
	    	}
	    }
	    else if (0 == sReq.compareTo(REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS))
	    {
	    	// Sets a static flag, so it affects every tiSoundManager user, and nothing in this
	    	// class clears it again.
	    	tiSoundManager._bIsWantedUsingFileDescriptors = true;
	    }
	    else if (0 == sReq.compareTo(REQ__SET_EGL_CONTEXT_SCHEME))
	    {
	    	// Needs at least one parameter, because this branch has no try block and an empty
	    	// array throws.
	    	_egl_context_scheme = asReqParams[0];
	    }
	    else if (0 == sReq.compareTo("5189A60867B347DC88819CF62A23450F")) 
	    {
	    	// Takes no parameters. The flag is handed to the camera handler each time one is
	    	// attached.
	    	_video_in_full_push_mode = true;
	    }
	}
	/**
	 * Uses true for waitRenderRequest, which makes _continuousRendering true.
	 */
	public boolean initialize(FrameLayout holder)
	{
		return initialize(holder,true);
	}
	public boolean initialize(FrameLayout holder, boolean waitRenderRequest)
    {
        Log.i(LOGTAG, "Open the component");
        Log.i(LOGTAG, getVersion());
        
		// Clears any forced camera values set earlier, so setCameraForcedRawValues must be called
		// after this method to keep its values.
		tiCameraHandler.resetCameraForcedRawValues();
        
        _frameLayout = holder;
        // When this is false, the attached camera handler is given the surface view as its
        // render-request notifier.
        _continuousRendering = waitRenderRequest;
        if (_frameLayout == null)
        {
        	Log.e(LOGTAG, "Cannot open the component : frameLayout is not initialized");
        	return false;
        }
        // A holder without an id gets FRAMELAYOUT_ID, and an existing id is kept.
        if (_frameLayout.getId() == View.NO_ID)
        {
        	_frameLayout.setId(FRAMELAYOUT_ID);
        }
        // Overwrites any layout params the holder already had.
        _frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A local copy, so _fsaa keeps the requested value even when the hardware forces it to 0
        // here.
        int fsaa = _fsaa;
        /* prevent usage of FSAA if its not supported*/
        if (!tiHwSwInfo.getFSAAIsSupported())
        {
        	fsaa = 0;	
        }
        // The renderer type and EGL context come from the current settings. Later calls to
        // setRendererType or postRequest therefore do not affect this view.
        _surfaceView = new tiSurfaceView(_ctx, _currentActivity, this, _continuousRendering, new tiRendererType(_rendererType), new tiEGLContext(_ctx,_egl_context_scheme,fsaa));
        // terminate looks this id up in the frame layout to decide whether the view is still a
        // child.
        _surfaceView.setId(SURFACEVIEW_ID);
		_frameLayout.addView(_surfaceView);
		// Asks Android to place this surface above other surface views in the window but below the
		// window's regular views.
		_surfaceView.setZOrderMediaOverlay(true);	
		
		
		
		/* <BEG> BASIC Callback management */
		registerCommunicationCallback("INTERNAL_attachCameraHandler", this, "attachCameraHandler");
		registerCommunicationCallback("INTERNAL_detachCameraHandler", this, "detachCameraHandler");
		/* <END> BASIC Callback management */

        return true;
    }
	/**
	 * Builds a handler, initializes it with the application context and creates the camera inside
	 * the frame layout. Success wires the handler to the surface view, and failure of createCamera
	 * tears the handler down and clears the field.
	 */
	private void attachCameraHandler_toBeRunOnUiThread()
	{
		boolean wantedCameraHandler			= true;

		Log.i(LOGTAG,"Java-side attachCameraHandler");
		if(wantedCameraHandler)
		{
			_cameraHandler = new tiCameraHandler();
			wantedCameraHandler				= _cameraHandler	!= null;
		}
		if(wantedCameraHandler)
			
		{
			_cameraHandler.intialize(_ctx);
			wantedCameraHandler = _cameraHandler.createCamera(_frameLayout);
		}
		
		if(wantedCameraHandler && _surfaceView != null)
		{
			_surfaceView.setCameraHandler(_cameraHandler);
			// Only when _continuousRendering is false does the camera push render requests to the
			// surface view.
			if(!_continuousRendering)
			{
				_cameraHandler.setNotificatorForRenderRequest(_surfaceView);
			}
			_cameraHandler.setVideoInFullPushMode(_video_in_full_push_mode);
		}
			
		if(!wantedCameraHandler)
		{
			if(_surfaceView != null)
			{
				if(!_continuousRendering)
				{
					_cameraHandler.setNotificatorForRenderRequest(null);
				}
				_surfaceView.setCameraHandler(null);
			}
			if(_cameraHandler != null)
			{
				_cameraHandler.destroyCamera();
				_cameraHandler.release();
				_cameraHandler = null;
			}
		}
	}
	/**
	 * args is ignored. The work is posted to the UI thread and this returns before it runs.
	 */
	private void attachCameraHandler(String[] args)
	{	
		_currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				attachCameraHandler_toBeRunOnUiThread();	
			}
		});
	}
	/**
	 * A second call finds both fields null and only logs.
	 */
	private void detachCameraHandler_toBeRunOnUiThread()
	{
		Log.i(LOGTAG,"Java-side detachCameraHandler");
		if(_surfaceView != null)
		{
			_surfaceView.setCameraHandler(null);
		}
		if(_cameraHandler != null)
		{
			_cameraHandler.destroyCamera();
			_cameraHandler.release();
		}
		_cameraHandler = null;
	}
	/**
	 * args is ignored, and like attach it only posts the work to the UI thread.
	 */
	private void detachCameraHandler(String[] args)
	{
		_currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				detachCameraHandler_toBeRunOnUiThread();	
			}
		});
	}
	/**
	 * Returns true even when no surface view exists and nothing was paused.
	 */
	public boolean pauseScenario() 
    {
		if(_surfaceView != null)
			_surfaceView.pauseScenario();
	    return true;
    }

	public boolean playScenario()
    {
		if(_surfaceView != null)
			_surfaceView.playScenario();
	    return true;
    }
	/**
	 * Reports false when there is no surface view.
	 */
	public boolean isScenarioPaused()
    {
		boolean res = false;
		if(_surfaceView != null)
		{
			res = _surfaceView.scenarioIsPaused();
		}
	    return res;
    }
	/**
	 * Reflects the SDK instance's open state, not whether initialize ran on this object.
	 */
	public boolean isInitialized()
    {	
    	if (tiInterface.getInstance().SDK_instanceIsOpened())
    	{
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
    }
	
	public boolean terminate() 
    {
		Log.i(LOGTAG,"terminate : beg");
		
	    /* BEGIN - wait for loading to be finished before asking for terminating */
	    if (_surfaceView != null)
	    {
	    	// Polls every 500 ms with no timeout, and an interruption is ignored so waiting
	    	// continues.
	    	while (_surfaceView.isLoadingOrUnloading())
	    	{
	    		try 
	    			{
	    				Log.i(LOGTAG,"Component still loading, waiting before terminating...");
	    				Thread.sleep(500);
	    			} 
	    			catch (InterruptedException e) 
	    			{
	    		
	    			}
	    	}
		    	    	
	    	Log.i(LOGTAG,"Component can be terminated (not in load phase)");
	    }
	    /* END - wait for loading to be finished before asking for terminating  */

		detachCameraHandler_toBeRunOnUiThread();

		/* unregister BASIC callbacks */
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_attachCameraHandler",null,"");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_detachCameraHandler",null,"");

		/* close native Component part */
	    if (tiInterface.getInstance().SDK_instanceIsOpened())
	    	tiInterface.getInstance().SDK_instanceClose();

	    /* Destroy EGL Surface and remove it from the display tree */
        if (_surfaceView != null)       
        {
        	// Removes the view only if the frame layout still finds it by its id.
        	if(null != _frameLayout && null != _frameLayout.findViewById(_surfaceView.getId()))
        	{
        		_frameLayout.removeView(_surfaceView);
        	}
            _surfaceView.release();
        }
           
        // After this, methods that check _surfaceView do nothing, and initialize must run again to
        // rebuild it.
        _surfaceView = null;
        
        Log.i(LOGTAG,"terminate : end");
        
        return true;
    }
	

	/**
	 * Resumes the camera before the surface view, while onPause stops them in the reverse order.
	 */
	public void onResume()
	{
		if(_cameraHandler != null)
		{
			_cameraHandler.onResume();
		}		
		if(_surfaceView != null)
		{
			_surfaceView.onResume();
		}	
	}
	
    public void onPause()
    {
		if(_surfaceView != null)
		{
			_surfaceView.onPause();
		}
		if(_cameraHandler != null)
		{
			_cameraHandler.onPause();			
		}		
    }
    
    public void unloadScenario()
    {
    	if (_surfaceView != null) _surfaceView.unload();
    }
	
    /**
     * Clearing the stored message lets a license problem during this load show a new dialog.
     */
    public void loadScenario(String url)
    {
    	_license_msg = "";
		if (_surfaceView != null)
		{
			_surfaceView.load(url);
		}
    }
    
	/**
	 * The command is silently dropped if its name or any argument is not pure US-ASCII, for
	 * example "café". An empty args array passes the check.
	 */
	public void enqueueCommand(String cmdName, String[] args)
	{	
	    boolean res = true;
	    
        if (res) 
        {
        	res = StandardCharsets.US_ASCII.newEncoder().canEncode(cmdName);
        }
        
        if (res)
        {
            for(String item : args)
            {
            	res = StandardCharsets.US_ASCII.newEncoder().canEncode(item);
                if (!res) break;
            }
        }

        if (res)
        {
        	tiInterface.getInstance().SDK_instanceEnqueueCommand(cmdName, args);
        }
		
	}
	
	/**
	 * Before initialize or after terminate, the surface view is null and the callback is silently
	 * lost.
	 */
	public void registerCommunicationCallback(String callbackName, Object callbackExecuter, String callbackMethod)
	{
		/* queued on the surface view, which performs the actual registration */
		if (_surfaceView != null)
		{	
			_surfaceView.pushAppFunctionToRegister(callbackName, callbackExecuter, callbackMethod);
		}
	}
	
	public void activateAutoFocusOnDownEvent(boolean mustBeActivated)
	{
		if(_surfaceView != null)
		{
			_surfaceView.activateAutoFocusOnDownEvent(mustBeActivated);
		}
	}
	
	public void doCameraFocusNow()
	{
		if(_cameraHandler != null)
		{
			_cameraHandler.doCameraFocusNow();
		}
	}


	/**
	 * Builds two lines and appends a warning banner when the native and Java version strings
	 * differ in any character.
	 */
	public String getVersion()
	{
		
		String rawVersionOfNativeLibrary	= tiInterface.getInstance().SDK_instanceGetVersion();	
		String rawVersionOfJavaLibrary		= tiVersion.getVersion();
    
    	String res = new String();
		   res += "Native library version : " + rawVersionOfNativeLibrary	+"\n";
		   res += "Java   library version : " + rawVersionOfJavaLibrary;
		   
		   if (!rawVersionOfNativeLibrary.equals(rawVersionOfJavaLibrary))
		   {
			   res += "\n=========================================================================================";
			   res += "\n=========================================================================================";
			   res += "\n===== INTERNAL INCOHERENCY : Java and native library are not of same version number =====";
			   res += "\n=========================================================================================";
			   res += "\n=========================================================================================";		   
		   }
		       
		return res;
	}

	/**
	 * Stores the values even if null, and returns true only when both are non-null.
	 */
	public boolean registerNotificationLicense(Object callBackObject, String callBackMethodName)
	{
		_licenceNotificationCallBackObject		= callBackObject;
		_licenceNotificationCallBackMethod		= callBackMethodName;
		boolean res = (_licenceNotificationCallBackObject != null) && (_licenceNotificationCallBackMethod != null);
		return res;
	}
	
	public void setCustomUserAppDataDirectory(String path)
	{ 
	    tiInterface.getInstance().SDK_globalSetCustomUserAppDataDirectory(path);
	}
	
	public Object getLicenceNotificationCallBackObject()
	{ return _licenceNotificationCallBackObject;}
	public String getLicenceNotificationCallBackMethod()
	{ return _licenceNotificationCallBackMethod;}
	
	/**
	 * Logs every message, but shows a dialog only for the first one until loadScenario clears
	 * _license_msg.
	 */
	public void showDefaultLicenseMessage(String msg)
	{
		Log.e(LOGTAG,"notifyLicenseMessage: " + msg);
		if(_license_msg.length() == 0)
		{
			_license_msg = msg;
			
			// The dialog is built on the UI thread and reads _license_msg when it runs. It cannot
			// be cancelled, and OK finishes the activity.
			_currentActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(_currentActivity);
					// Setting Dialog Title
					alertDialog.setTitle("Invalid License issue (please see below for details)!")
					// Setting Dialog Message
					.setMessage("License problem: "+_license_msg)
					// cancel button disabled
					.setCancelable(false) 
					// OK button
					.setNeutralButton("OK",
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								_currentActivity.finish();
							}
						});
					// Showing Alert Message
					AlertDialog alert = alertDialog.create();
					alert.show();
					Log.i("LOGTAG","some problem detected");
				}
			});	
		}
	}
	/**
	 * Read only by initialize, so it must be set before initialize to take effect.
	 */
	public void setRendererType(String rendererType)
	{
		Log.i(LOGTAG,"setRendererType: " + rendererType);
		_rendererType = rendererType;
	}     
    
    private Context                    	_ctx;
    private Activity 	                _currentActivity;
	private tiCameraHandler			   	_cameraHandler;
	/* RenderSurfaceID View in Android */
	private tiSurfaceView		        _surfaceView;
	/* Parent FrameLayer in Android */
	private FrameLayout                 _frameLayout;
	/* licence notif */
	private String						_license_msg;
	/**
	 * Holds initialize's waitRenderRequest argument as given.
	 */
	private boolean						_continuousRendering;
    private String 						_egl_context_scheme;
    private int                         _fsaa;
    private boolean						_video_in_full_push_mode;
    /* Fields defining rendering output*/
    private String						_rendererType;
    /* static definitions */
    private static final String         LOGTAG = tiComponent.class.getName();
    /**
     * Fixed ids give the surface view and an id-less holder stable identifiers for findViewById.
     */
    private static final int            SURFACEVIEW_ID			= 2;
    private static final int            FRAMELAYOUT_ID			= 3;
    /* listener part */
    private Object						_licenceNotificationCallBackObject;
    private String						_licenceNotificationCallBackMethod;
    /* POSSIBLE REQUEST */
    public  static final String			REQ__SET_FSAA									= "SET_FSAA";
    public  static final String			REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS		= "B1B53B2655144C8E93E504CC55688B5B";
    public  static final String			REQ__SET_EGL_CONTEXT_SCHEME						= "0C0A0FCCFC3049989F719D5CA92463B0";
    /* Renderer Types */
    public  static final String			TI_RENDERER_GLES1			= "TI_RENDERER_GLES1";
    public  static final String			TI_RENDERER_GLES2			= "TI_RENDERER_GLES2";
    private static final String			_rendererType__default_value= TI_RENDERER_GLES1;
}
