/*
 * Opens an Android camera for the D'Fusion SDK, fits the requested picture size, preview size,
 * frame rate and region of interest to what the device supports, and wraps the result in a
 * tiCamera, adding a tiCameraPreview view to a given layout when layered mode is supported.
 * Requested values come from the SDK configuration through tiInterface, unless static forced raw
 * values override them. A static forced orientation likewise overrides the orientation reported by
 * the device. The expected order is construct, intialize with a Context, createCamera, then the
 * start/stop and pause/resume forwarders, and finally destroyCamera or release. Every forwarder
 * and getter does nothing, or returns a default, while no camera exists.
 */
package ti.dfusionmobile.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.widget.FrameLayout;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

/**
 * Manage the activity for sending the processed video frames to D'Fusion SDK. 
 * <br>
 * There is {@link tiCamera} for the actual camera activity (managing it and providing frames for D'Fusion SDK) 
 * but this class manages the activity during various states of the whole Activity.
 * @see tiCamera
 * @see tiCameraPreview
 */
public class tiCameraHandler
{
	private Context _ctx; // TODO : Maybe the only necessary is specifying Application context
	private tiCamera _camera;
	private tiCameraPreview _cameraPreview;
	private FrameLayout _frameLayout;
	/**
	 * View id given to the camera preview; destroyCamera looks the preview up by this id so it
	 * only removes a view that is still in the layout.
	 */
	private static final int CAMERAVIEW_ID = 1;

	/* orientation handling */
	private static boolean _forcedOrientation_isActive = false;
	/** Contains one of: 0, 90, 180, 270 or -1 (for error). */ 
	private static int _forcedOrientation_value = -1;
	
	/**
	 * Accepts only the four right angles; any other value, such as 45 or -1, turns the override
	 * off and stores -1. The setting is static, so it applies to every handler, and
	 * getCameraOrientation reads it before asking the device.
	 */
	public static void setCameraForcedOrientation(int orientation)
	{
		switch(orientation)
		{
		case 0:
		case 90:
		case 180:
		case 270:
			_forcedOrientation_value = orientation;
			_forcedOrientation_isActive = true;
			break;
		default:
			_forcedOrientation_value = -1;
			_forcedOrientation_isActive = false;
		}
		
		if(_forcedOrientation_isActive) {
			Log.i("D'Fusion orientation", "Enabled  forced camera orientation, set to " + orientation + " deg (raw value = " + _forcedOrientation_value + ")");
		} else {
			Log.i("D'Fusion orientation", "Disabled forced camera orientation");
		}
		
	}
	
	
	/* overriding camera params that determined by configuration file */
	private static boolean _forcedRaw_isActive = false;
	/**
	 * Forced raw values stay zero until setCameraForcedRawValues runs, and createCamera reads them
	 * only while _forcedRaw_isActive is true.
	 */
	private static int _forcedRaw_cameraWidth = 0;
	private static int _forcedRaw_cameraHeight = 0;
	private static int _forcedRaw_cameraFps = 0;
	private static int _forcedRaw_cameraRawROIx = 0;
	private static int _forcedRaw_cameraRawROIy = 0;
	private static int _forcedRaw_cameraRawROIwidth = 0;
	private static int _forcedRaw_cameraRawROIheight = 0;
	private static int _forcedRaw_cameraAndroidPixelFormat = 0;
	private static boolean _forcedRaw_wantUseFrontCamera = false;
	
	/**
	 * Returns to the defaults, so the next createCamera uses the SDK configuration again.
	 */
	public static void resetCameraForcedRawValues() {
		_forcedRaw_isActive = false;
		_forcedRaw_cameraWidth = 0;
		_forcedRaw_cameraHeight = 0;
		_forcedRaw_cameraFps = 0;
		_forcedRaw_cameraRawROIx = 0;
		_forcedRaw_cameraRawROIy = 0;
		_forcedRaw_cameraRawROIwidth = 0;
		_forcedRaw_cameraRawROIheight = 0;
		_forcedRaw_cameraAndroidPixelFormat = 0;
		_forcedRaw_wantUseFrontCamera = false;
	}
	
	/**
	 * Values are stored without checks and, on the next createCamera, replace every configured
	 * value, including the front-camera choice. They are also the only source of a non-zero raw
	 * region of interest.
	 */
	public static void setCameraForcedRawValues(
			int in_forcedRaw_cameraWidth,
			int in_forcedRaw_cameraHeight,
			int in_forcedRaw_cameraFps,
			int in_forcedRaw_cameraRawROIx,
			int in_forcedRaw_cameraRawROIy,
			int in_forcedRaw_cameraRawROIwidth,
			int in_forcedRaw_cameraRawROIheight,
			int in_forcedRaw_cameraAndroidPixelFormat,
			boolean in_forcedRaw_wantUseFrontCamera
			)
	{
		_forcedRaw_isActive = true;
		_forcedRaw_cameraWidth = in_forcedRaw_cameraWidth;
		_forcedRaw_cameraHeight = in_forcedRaw_cameraHeight;
		_forcedRaw_cameraFps = in_forcedRaw_cameraFps;
		_forcedRaw_cameraRawROIx = in_forcedRaw_cameraRawROIx;
		_forcedRaw_cameraRawROIy = in_forcedRaw_cameraRawROIy;
		_forcedRaw_cameraRawROIwidth = in_forcedRaw_cameraRawROIwidth;
		_forcedRaw_cameraRawROIheight = in_forcedRaw_cameraRawROIheight;
		_forcedRaw_cameraAndroidPixelFormat = in_forcedRaw_cameraAndroidPixelFormat;
		_forcedRaw_wantUseFrontCamera = in_forcedRaw_wantUseFrontCamera;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Kept here so the getter answers even without a camera; it reaches the camera only when
	 * setVideoInFullPushMode runs while a camera exists.
	 */
	private boolean _video_in_full_push_mode;
	
	/**
	 * Only drops references and releases nothing, which is why release calls destroyCamera first.
	 */
	private void reset_member_variables()
	{
		_ctx = null;
		_camera = null;
		_cameraPreview = null;
		_frameLayout = null;
		
		_video_in_full_push_mode = false;
	}
	
	public tiCameraHandler()
	{	
		reset_member_variables();
	}
	
	/**
	 * Must run before createCamera when layered mode is supported, because the preview view is
	 * built with this Context.
	 */
	public void intialize(Context ctx)
	{
		_ctx = ctx;
	}
	
	public void release()
	{
		destroyCamera();
		
		reset_member_variables();
	}
	
	/**
	 * Each stage runs only if every earlier stage kept operationSuccessful true, so the first
	 * failure skips all later work and lands in the cleanup at the end. Returns true only when the
	 * camera was opened, adapted, initialized and, if required, attached to the layout.
	 */
	public boolean createCamera(FrameLayout layoutToUse)
	{
		boolean operationSuccessful;
		
		operationSuccessful = true;
		
		tiInterface tiInst = null;
		int cameraWidth, cameraHeight, cameraFPS, cameraAndroidPixelFormat, cameraRawROIx, cameraRawROIy, cameraRawROIwidth, cameraRawROIheight;
		cameraWidth = cameraHeight = cameraFPS = cameraAndroidPixelFormat = cameraRawROIx = cameraRawROIy = cameraRawROIwidth = cameraRawROIheight = 0;
		boolean wantUseFrontCamera = false;
		int cameraId = -1;
		
		if(operationSuccessful) {
			if(null == layoutToUse) {
				// should be never happening
				operationSuccessful = false;
			}
		}
		
		if(operationSuccessful) {
			tiInst = tiInterface.getInstance();
			if(null == tiInst) {
				operationSuccessful = false;
			}
		}
		
		if(operationSuccessful)
		{
			// The region of interest is not read here; it stays 0 unless forced raw values supply
			// it.
			cameraWidth = tiInst.SDK_instanceVideocaptureGetWidth();
			cameraHeight = tiInst.SDK_instanceVideocaptureGetHeight();
			cameraFPS = tiInst.SDK_instanceVideocaptureGetFPS();
			cameraAndroidPixelFormat = tiInst.SDK_instanceVideocaptureGetAndroidPixelFormat();
			// cameraRawROI not obtained now - because we do not know the size of the preview surface yet
			wantUseFrontCamera = tiInst.SDK_instanceVideocaptureIsUsingFrontCamera();
			
			// DBG
			Log.i("createCamera", "Requested parameters (by configuration file):");
			Log.i("createCamera", "    cameraWidth        = "+String.valueOf(cameraWidth));
			Log.i("createCamera", "    cameraHeight       = "+String.valueOf(cameraHeight));
			Log.i("createCamera", "    cameraFPS          = "+String.valueOf(cameraFPS));
			Log.i("createCamera", "    AndoridPixelFormat = "+String.valueOf(cameraAndroidPixelFormat));
			Log.i("createCamera", "    wantUseFrontCamera = "+String.valueOf(wantUseFrontCamera));
		}
		
		if(operationSuccessful) {
			// A -1 from the configuration marks a missing value and stops creation. This check
			// runs before the forced override, so forced values are never tested against -1.
			if( -1 == cameraWidth ||
				-1 == cameraHeight ||
				-1 == cameraFPS ||
				-1 == cameraAndroidPixelFormat
				)
			{
				Log.e("createCamera", "ERROR : parameters got via configuration file are not correct (the application is just at the point of being terminated?)");
				operationSuccessful = false;
				// This could be caused by the fact, that we are just being removed from the system 
				// so it is just a programmatic check.
			}
		}
		
		// if forcedRaw_* was set, use its values
		if(operationSuccessful) {
			if( _forcedRaw_isActive ) {
				cameraWidth = _forcedRaw_cameraWidth;
				cameraHeight = _forcedRaw_cameraHeight;
				cameraFPS = _forcedRaw_cameraFps;
				cameraRawROIx = _forcedRaw_cameraRawROIx;
				cameraRawROIy = _forcedRaw_cameraRawROIy;
				cameraRawROIwidth = _forcedRaw_cameraRawROIwidth;
				cameraRawROIheight = _forcedRaw_cameraRawROIheight;
				cameraAndroidPixelFormat = _forcedRaw_cameraAndroidPixelFormat;
				wantUseFrontCamera = _forcedRaw_wantUseFrontCamera;
				
				Log.i("createCamera", "Using forced raw camera parameters:");
				Log.i("createCamera", "    cameraWidth        = "+String.valueOf(cameraWidth));
				Log.i("createCamera", "    cameraHeight       = "+String.valueOf(cameraHeight));
				Log.i("createCamera", "    cameraFPS          = "+String.valueOf(cameraFPS));
				Log.i("createCamera", "    cameraRawROIx      = "+String.valueOf(cameraRawROIx));
				Log.i("createCamera", "    cameraRawROIy      = "+String.valueOf(cameraRawROIy));
				Log.i("createCamera", "    cameraRawROIwidth  = "+String.valueOf(cameraRawROIwidth));
				Log.i("createCamera", "    cameraRawROIheight = "+String.valueOf(cameraRawROIheight));
				Log.i("createCamera", "    AndoridPixelFormat = "+String.valueOf(cameraAndroidPixelFormat));
				Log.i("createCamera", "    wantUseFrontCamera = "+String.valueOf(wantUseFrontCamera));
			}
		}
		
		if(operationSuccessful) {
			// -1 means no camera matching the front/back choice was found.
			cameraId = tiCamera.chooseCorrectCameraId(wantUseFrontCamera);
			if(-1 == cameraId) {
				operationSuccessful = false;
			}
		}
		
		Camera cam = null;
		if(operationSuccessful) {
			// On API levels above 8 the camera is opened by the chosen id, with a one-element
			// array as the out parameter; on older levels Camera.open() takes the default camera
			// and cameraId is not used for opening.
			if(tiHwSwInfo.getEvaluatedValue_APIVersion() > 8) {
				Camera[] cameraArray = new Camera[1];
				cameraArray[0] = null;
				boolean operationSuccessful_local = tiCrossAPIInvoke.invoke_method_Camera_open_with_id(cameraArray, cameraId);
				if(operationSuccessful_local) {
					cam = cameraArray[0];
				}
				if(null == cam) {
					operationSuccessful = false;
				}
			} else {
				cam = Camera.open();			
				if(null == cam) {
					operationSuccessful = false;
				}
			}
		}
		
		// These arrays are in/out parameters: seeded with the requested values, then overwritten
		// by tiCamera with values the device supports.
		int[] adaptedCameraPictureSize = new int[2];
		adaptedCameraPictureSize[0] = cameraWidth;
		adaptedCameraPictureSize[1] = cameraHeight;
		
		int[] adaptedCameraPreviewSize = new int[2];
		adaptedCameraPreviewSize[0] = cameraWidth; // obviously as close to picture size as possible
		adaptedCameraPreviewSize[1] = cameraHeight;
		
		int[] adaptedCameraFPS = new int[1];
		adaptedCameraFPS[0] = cameraFPS;
		
		int adaptedROIx, adaptedROIy, adaptedROIwidth, adaptedROIheight;
		adaptedROIx = cameraRawROIx;
		adaptedROIy = cameraRawROIy;
		adaptedROIwidth = cameraRawROIwidth;
		adaptedROIheight = cameraRawROIheight;
		
		if(operationSuccessful) {
			Log.i("createCamera", "Adapted parameters to the actual device possibilities:");
		}
		
		if(operationSuccessful) {
			operationSuccessful = tiCamera.getAdaptedCameraPictureSize(cam, adaptedCameraPictureSize, cameraId);
		}
		
		if(operationSuccessful) {
			operationSuccessful = tiCamera.getAdaptedCameraPreviewSize(cam, adaptedCameraPreviewSize, cameraId);
		}
		
		if(operationSuccessful) {
			// The requested rate is passed separately, and the supported rate comes back in
			// adaptedCameraFPS[0].
			operationSuccessful = tiCamera.getAdaptedCameraFPS(cam, cameraFPS, cameraId, adaptedCameraFPS);
		}
		
		if(operationSuccessful) {
			// Adapt also the Raw ROI to the adapted preview size
			float resizeRatioWidth;
			float resizeRatioHeight;
			// The region of interest was given in requested-size coordinates and is scaled into
			// adapted preview coordinates with rounding by adding 0.5 and truncating. Example:
			// requested 640x480, adapted preview 320x240, so both ratios are 0.5; a ROI x of 101
			// becomes (int)(50.5 + 0.5) = 51.
			resizeRatioWidth = ((float)(adaptedCameraPreviewSize[0]) / (float)cameraWidth);
			resizeRatioHeight = ((float)(adaptedCameraPreviewSize[1]) / (float)cameraHeight);
			
			adaptedROIx = (int)( (float)adaptedROIx*resizeRatioWidth + 0.5f );
			adaptedROIy = (int)( (float)adaptedROIy*resizeRatioHeight + 0.5f );
			adaptedROIwidth = (int)( (float)adaptedROIwidth*resizeRatioWidth + 0.5f );
			adaptedROIheight = (int)( (float)adaptedROIheight*resizeRatioHeight + 0.5f );
			
			Log.i("createCamera", "    Adapted camera ROI x      : "+String.valueOf(adaptedROIx));
			Log.i("createCamera", "    Adapted camera ROI y      : "+String.valueOf(adaptedROIy));
			Log.i("createCamera", "    Adapted camera ROI width  : "+String.valueOf(adaptedROIwidth));
			Log.i("createCamera", "    Adapted camera ROI height : "+String.valueOf(adaptedROIheight));
		}
		
		if(operationSuccessful) {
			Log.i("createCamera", "    Adapted camera picture size : "+String.valueOf(adaptedCameraPictureSize[0])+" "+String.valueOf(adaptedCameraPictureSize[1]));
			Log.i("createCamera", "    Adapted camera preview size : "+String.valueOf(adaptedCameraPreviewSize[0])+" "+String.valueOf(adaptedCameraPreviewSize[1]));
			Log.i("createCamera", "    Adapted camera FPS : "+String.valueOf(adaptedCameraFPS[0]));
		}
		
		if(operationSuccessful) {
			// Once _camera exists, the failure path calls _camera.release() instead of releasing
			// cam directly.
			_camera = new tiCamera();
			if(null == _camera) {
				operationSuccessful = false;
			}
		}
		
		// Picture format is fixed to JPEG and preview format to NV21; the configured Android pixel
		// format is only checked and logged, not passed on.
		if(operationSuccessful) {
			// create camera object
			operationSuccessful = _camera.initialize(
					cam,
					cameraId,
					adaptedCameraPictureSize[0],
					adaptedCameraPictureSize[1],
					adaptedCameraPreviewSize[0],
					adaptedCameraPreviewSize[1],
					adaptedCameraFPS[0],
					ImageFormat.JPEG,
					ImageFormat.NV21,
					wantUseFrontCamera,
					adaptedROIx,
					adaptedROIy,
					adaptedROIwidth,
					adaptedROIheight
			);
		}
				
		if(operationSuccessful) {
			_camera.log_default_camera_parameters();
			_camera.log_actual_camera_parameters();
			
			// Only for some types of graphic layers the camera preview must be added
			if(tiHwSwInfo.getSupportsLayeredMode()) {
				// _frameLayout is remembered only in this branch, so destroyCamera removes a view
				// only when one was added here.
				Log.i(LOGTAG, "A camera preview surface is required");
				_frameLayout = layoutToUse;
				_cameraPreview = new tiCameraPreview(_ctx, _camera);
				_cameraPreview.setId(CAMERAVIEW_ID);
				_frameLayout.addView(_cameraPreview);
			} else {
				// No camera preview needed
			}
		}
		

		
		if(operationSuccessful) {
			// camera was opened correctly
		} else {
			// camera was not opened correctly, we release it immediately
			if(null == _camera) {
				// When no tiCamera was created, the raw Camera is released here if it was opened;
				// cam is still null when opening failed.
				if(null != cam) {
					cam.release();
				}
			} else {
				_camera.release();
			}
			_camera = null;
			Log.e(LOGTAG, "Camera could not be opened correctly, won't be available.");
		}
		
		return operationSuccessful;
	}
	
	/**
	 * The notificator is cleared first, while _camera still exists to receive it. The preview is
	 * taken out of the layout before it is released, and the camera is released last. Every step
	 * checks for null, so a second call does nothing.
	 */
	public void destroyCamera()
	{
		// clear notificator
		setNotificatorForRenderRequest(null);

		// first remove camera preview from the layer and then destroy the preview object
		if(null != _cameraPreview) {
			if(null != _frameLayout) {
				// maybe someone already removed the tiCameraPreview
				if(null != _frameLayout.findViewById(_cameraPreview.getId())) {
					// Skipped when the view is no longer found in the layout.
					_frameLayout.removeView(_cameraPreview);
				}
			}
			_cameraPreview.release();
		}
		_cameraPreview = null;
		// destroy camera object
		if(_camera != null) {
			_camera.release();
		}
		_camera = null;
		_frameLayout = null; 
		// we do not own this pointer, we do not need to deallocate it, just forget the pointer
	}
	
	/**
	 * The four ROI getters return the region scaled to the adapted preview size, or 0 without a
	 * camera.
	 */
	public int getCameraROIx()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraROIx();
		}

		return retVal;
	}
	
	public int getCameraROIy()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraROIy();
		}

		return retVal;
	}

	public int getCameraROIwidth()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraROIwidth();
		}

		return retVal;
	}
	
	public int getCameraROIheight()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraROIheight();
		}

		return retVal;
	}
	
	/**
	 * Adapted preview sizes, not the requested ones; 0 without a camera.
	 */
	public int getCameraPreviewWidth()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraPreviewWidth();
		}

		return retVal;
	}
	
	public int getCameraPreviewHeight()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraPreviewHeight();
		}

		return retVal;
	}
	
	/**
	 * Returns 0 without a camera.
	 */
	public int getCameraPreviewFormat()
	{
		int retVal = 0;
		
		if(null != _camera) {
			retVal = _camera.getCameraPreviewFormat();
		}

		return retVal;
	}
	
	/**
	 * Hands the latest camera frame to the SDK; does nothing while no camera exists.
	 */
	public void pushNewFrameToDFusion()
	{
		if(null != _camera) {
			_camera.pushNewFrameToDFusion();
		}
	}
	
	public boolean getIsVideoInfullPushMode()
	{
		return _video_in_full_push_mode;
	}
	
	/**
	 * startCamera and stopCamera forward to the preview start and stop of tiCamera.
	 */
	public void startCamera()
	{
		if(null != _camera) {
			_camera.startCameraPreview();
		}
	}
	
	public void stopCamera()
	{
		if(null != _camera) {
			_camera.stopCameraPreview();
		}
	}
	
	/**
	 * onResume and onPause set up and tear down the camera preview inside tiCamera for the
	 * activity lifecycle.
	 */
	public void onResume()
	{
		if(null != _camera) {
			_camera.setupCameraPreview();
		}
	}
	
	public void onPause()
	{
		if(null != _camera) {
			_camera.unsetupCameraPreview();
		}
	}
	
	/**
	 * Requests an autofocus pass; ignored without a camera.
	 */
	public void doCameraFocusNow()
	{
		if(null != _camera) {
			_camera.doAutoFocus();
		}
	}
	
	public void setNotificatorForRenderRequest(tiIntfNotificatorForRenderRequest notificator)
	{
		if(null != _camera) {
			_camera.setNotificatorForRenderRequest(notificator);
		}
	}
	
	/**
	 * Set switches to push mode or pull mode.
	 * @param videoInFullPushMode
	 */
	public void setVideoInFullPushMode(boolean videoInFullPushMode)
	{
		// Stored before forwarding so that getIsVideoInfullPushMode reflects the last setting even
		// while no camera exists.
		_video_in_full_push_mode = videoInFullPushMode;
		if(null != _camera) {
			_camera.setVideoInFullPushMode(_video_in_full_push_mode);
		}
	}

	/**
	 * False while no camera exists, whatever was configured.
	 */
	public boolean isUsingFrontCamera()
	{
		boolean retVal = false;
		
		if(null != _camera) {
			retVal = _camera.isUsingFrontCamera();
		}

		return retVal;
	}
	
	/**
	 * A forced orientation wins. Otherwise, on API 9 or later, the device's camera info for the
	 * camera id gives the angle, and a negative id leaves -1; on older levels the value is 90 for
	 * the back camera and 0 for the front one. Without a camera and without a forced value the
	 * result is -1.
	 */
	public int getCameraOrientation()
	{
		int retDegrees = -1;
		
		if(_forcedOrientation_isActive) {
			retDegrees = _forcedOrientation_value;
		} else {
			if(null != _camera) {
				if(tiHwSwInfo.getEvaluatedValue_APIVersion() >= 9) {
					int cameraID;
					cameraID = _camera.getCameraIDforAPI9plus();
					if(cameraID >= 0) {
						retDegrees = tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_orientation(cameraID);
					}
				} else {
					if(!_camera.isUsingFrontCamera()) {
						retDegrees = 90;
					} else {
						retDegrees = 0;
					}
				}
			}
		}
		
		return retDegrees;		
	}
	
	/**
	 * Log tag built from the class name; used in createCamera for the preview and failure
	 * messages.
	 */
	private static final String LOGTAG = tiCameraHandler.class.getName();
}
