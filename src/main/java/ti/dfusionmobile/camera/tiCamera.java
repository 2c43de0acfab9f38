/*
 * Wraps an android.hardware.Camera so that its preview frames can be captured and handed to
 * tiInterface's video capture push. initialize applies the requested picture size, preview size,
 * formats and frame rate, then reads back what the camera actually kept. setPreviewDisplay,
 * startCameraPreview and stopCameraPreview drive the preview, and release frees the camera. Each
 * preview frame reaches onPreviewFrame, is copied into the shared FramePointer, and is pushed
 * either at once in full push mode or later through pushNewFrameToDFusion; on API level 7 and
 * above, frames use callback buffers reached by reflection that are re-queued after every frame.
 * Static helpers adapt requested sizes and rates to supported ones and pick camera ids by API
 * level and device model.
 */
package ti.dfusionmobile.camera;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

public class tiCamera implements android.hardware.Camera.PreviewCallback{
	
	/**
	 * Holds the latest preview frame together with a flag telling whether it has already been
	 * handed out; its three methods are synchronized on the FramePointer, so a setFrame never
	 * interleaves with an isFrameNew or getFrame.
	 */
	private class FramePointer{
		
		/**
		 * Null until the first frame is stored; if getFrame is called before that, it fills this
		 * with a blank frame of the current preview size.
		 */
		public byte [] _data = null;
		
		/**
		 * Starts true, so the first isFrameNew check passes even before any frame has arrived, and
		 * getFrame then returns the blank frame.
		 */
		public boolean _data_is_new = true;
				
		/**
		 * Stores the given frame and marks it as new.
		 */
		private synchronized void setFrame(byte[]data){
			_data = data;
			_data_is_new = true;
		}
		
		public synchronized boolean isFrameNew(){
			return _data_is_new;
		}
		
		public synchronized byte[] getFrame(){
			
			// With no frame yet, builds one of w*h*bpp/8 bytes for the current preview format
			// (640x480 NV21 at 12 bits gives 460800 bytes) and blanks it with cleanFrameContents,
			// so callers never receive null.
			if(_data == null){

				PixelFormat p = new PixelFormat();
				PixelFormat.getPixelFormatInfo(getCameraPreviewFormat(),p);
				int bpp = p.bitsPerPixel;
				int width = getCameraPreviewWidth();
				int height = getCameraPreviewHeight();
				_data = new byte[width * height * bpp/8];
				
				_data = cleanFrameContents(_data, getCameraPreviewFormat(), width, height, bpp);
			}
			
			// Reading clears the flag, so pushNewFrameToDFusion skips this frame until setFrame
			// stores another one.
			_data_is_new = false;

			return _data;
		}
	}
	
	//
	// Start of state information related to the current set of values for the camera parameters 
	//
	private android.hardware.Camera 						_camera;
	private tiIntfNotificatorForRenderRequest 	_ntfForRenderRequest;	
	/**
	 * The plain fields hold the values read back from the camera after setParameters; each
	 * __default twin holds what the camera reported before any requested value was applied. All of
	 * them stay 0 until initialize gets that far.
	 */
	private int                                 _camera_internal_picture_width;
	private int                                 _camera_internal_picture_width__default;
	private int                                 _camera_internal_picture_height;	
	private int                                 _camera_internal_picture_height__default;
	private int                                 _camera_preview_width;	
	private int                                 _camera_preview_width__default;
	private int                                 _camera_preview_height;
	private int                                 _camera_preview_height__default;
	private int                                 _camera_internal_picture_format;
	private int                                 _camera_internal_picture_format__default;
	private int                                 _camera_preview_format;
	private int                                 _camera_preview_format__default;
	private int                                 _camera_preview_framerate;
	private int                                 _camera_preview_framerate__default;
	
	/**
	 * Region of interest sent with each pushed frame; all four at 0 means the whole preview frame
	 * (see pushNewFrameToDFusion).
	 */
	private int                                 _camera_preview_ROI_x;
	private int                                 _camera_preview_ROI_y;
	private int                                 _camera_preview_ROI_width;
	private int                                 _camera_preview_ROI_height;
	
	/**
	 * Only true when initialize both received a front camera request and could set it up for the
	 * current API level.
	 */
	private boolean                             _bIsUsingFrontCamera;

	/**
	 * Camera id handed to initialize; reset_members puts it back to -1.
	 */
	private int                                 _camera_id_for_API9plus;
	
	
	/**
	 * _bIsAutoFocused is written only by AutoFocusCallBackImpl; _bIsAutoFocusInProgress is set by
	 * doAutoFocus and cleared either by that callback or by a failing autoFocus call.
	 */
	private boolean                             _bIsAutoFocused;
	private boolean                             _bIsAutoFocusInProgress;
	// !!! end of state information related to the current set of values for the camera parameters !!!
	
	
	
	//
	// Start of state/resources related to public camera API
	//
	private android.view.SurfaceHolder _surfaceHolder;
	
	/**
	 * True when frames are not taken through preview callbacks; it is decided at the end of
	 * initialize and not touched by reset_members. When false, startCameraPreview and
	 * stopCameraPreview install and remove the preview callback.
	 */
	private boolean _videoLayer;
	
	// public constants : different picture formats to be used in order to configure the camera 
	public static final int pixel_format__RGBA_8888		= PixelFormat.RGBA_8888;
	public static final int pixel_format__RGB_888		= PixelFormat.RGB_888;
	/**
	 * The two YCbCr names map to ImageFormat NV16 and NV21; only NV21 gets the special blank fill
	 * in cleanFrameContents.
	 */
	public static final int pixel_format__YCbCr_422_SP	= ImageFormat.NV16;
	public static final int pixel_format__YCbCr_420_SP	= ImageFormat.NV21;
	public static final int pixel_format__JPEG			= ImageFormat.JPEG;

	
	/**
	 * Platform facing constants, compared with what getCameraInfo reports on API 9 and above, and
	 * used as switch labels in hasFrontOrBackCamera.
	 */
	private static final int _CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private static final int _CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	// 
	// public methods that give access to the current set of parameters active in the camera
	//

	public int getCameraInternalPictureWidth() {
		return _camera_internal_picture_width;
	}
	
	public int getCameraInternalPictureWidth_Default(){
		return _camera_internal_picture_width__default;
	}

	public int getCameraInternalPictureHeight() {
		return _camera_internal_picture_height;
	}
	
	public int getCameraInternalPictureHeight_Default(){
		return _camera_internal_picture_height__default;
	}

	public int getCameraPreviewWidth() {
		return _camera_preview_width;
	}

	public int getCameraPreviewWidth__Default() {
		return _camera_preview_width__default;
	}
	
	public int getCameraPreviewHeight() {
		return _camera_preview_height;
	}	
	
	public int getCameraPreviewHeight__Default(){
		return _camera_preview_height__default;
	}

	// for pictures
	public int getCameraInternalPictureFormat() {
		return _camera_internal_picture_format;
	}
	
	public int getCameraInternalPictureFormat_Default(){
		return _camera_internal_picture_format__default;
	}

	//preview frames
	public int getCameraPreviewFormat() {
		return _camera_preview_format;
	}

	public int getCameraPreviewFormat_Default(){
		return _camera_preview_format__default;
	}
	
	public int getCameraPreviewFramerate(){
		return _camera_preview_framerate;
	}
	
	public int getCameraPreviewFramerate__Default(){
		return _camera_preview_framerate__default;
	}

	public int getCameraROIx(){
		return _camera_preview_ROI_x;
	}
	
	public int getCameraROIy(){
		return _camera_preview_ROI_y;
	}
	
	public int getCameraROIwidth(){
		return _camera_preview_ROI_width;
	}
	
	public int getCameraROIheight(){
		return _camera_preview_ROI_height;
	}

	public int getCameraIDforAPI9plus(){
		return _camera_id_for_API9plus;
	}

	
	/**
	 * Returns every camera-parameter field to its zero state and replaces the FramePointer, so any
	 * frame held before is dropped. _videoLayer, _surfaceHolder and _video_in_full_push_mode keep
	 * their values. Called by the constructor and at the start of initialize.
	 */
	private void reset_members(){
		_fp = new FramePointer();
		
		_camera = null;
		_ntfForRenderRequest = null;
		
		_camera_internal_picture_width = 0;
		_camera_internal_picture_width__default = 0;
		_camera_internal_picture_height = 0;
		_camera_internal_picture_height__default = 0;
		_camera_preview_width = 0;
		_camera_preview_width__default = 0;
		_camera_preview_height = 0;
		_camera_preview_height__default = 0;
		_camera_internal_picture_format = 0;
		_camera_internal_picture_format__default = 0;
		_camera_preview_format = 0;
		_camera_preview_format__default = 0;
		_camera_preview_framerate = 0;
		_camera_preview_framerate__default = 0;
		// reset the values of the ROI of the camera
		_camera_preview_ROI_x = 0;
		_camera_preview_ROI_y = 0;
		_camera_preview_ROI_width = 0;
		_camera_preview_ROI_height = 0;
		
		_camera_id_for_API9plus = -1; // reset to -1
		
		_bIsAutoFocused = false;
		_bIsAutoFocusInProgress = false;
		
		_started = false;
		
		_bIsUsingFrontCamera = false;
	}

	public boolean isUsingFrontCamera(){
		return _bIsUsingFrontCamera;
	}
	
	public tiCamera(){
		reset_members();
	} 
	
	/*
	 * Initialization of camera parameters
	 */
	public boolean initialize(android.hardware.Camera c, 
							  int camera_id_for_API9plus,
			                  int pwidth,
			                  int pheight,
			                  int prwidth,
			                  int prheight,
			                  int pfps,
			                  int pformat,
			                  int prformat,
			                  boolean bUseFrontCamera,
			                  int x,
			                  int y,
			                  int width,
			                  int height
			){

		// Each stage below runs only while result is still true, so the first failure skips every
		// later stage and makes initialize return false; fields filled before the failure keep
		// their values. The camera c is stored even when it is null or a later stage fails, so
		// release can still free it.
		boolean result = true;
		android.hardware.Camera.Parameters p = null;
		Camera.Size sz_tmp = null;
		
		// put initial state of all members
		reset_members();
		
		_camera_id_for_API9plus = camera_id_for_API9plus;
		
		// reset the values of the ROI of the camera
		_camera_preview_ROI_x = x;
		_camera_preview_ROI_y = y;
		_camera_preview_ROI_width = width;
		_camera_preview_ROI_height = height;
		
		_camera = c;
		
		if(result)
			result = null != c;
		// SDK camera - get parameters
		if(result){		
			try{
				p = null;
				p = _camera.getParameters();
				result = null != p;
			}catch(Exception e){
				Log.i(LOGTAG,"Got exception on camera 'getParameters' : " + e.toString());						
				e.printStackTrace();
				result = false;
			}
		}
		// SDK camera - getting of these parameters are dependent on camera : get the defaults first
		if(result){		
			// The defaults are read from the Parameters object before any setter touches it, so
			// they record the camera's own settings.
			try{			
				// picture dynamic parameters
				sz_tmp = p.getPictureSize(); // <<< dependent on camera
				_camera_internal_picture_width__default  = sz_tmp.width; // <<< dependent on camera
				_camera_internal_picture_height__default = sz_tmp.height; // <<< dependent on camera
				// preview/capture dynamic parameters
				sz_tmp = p.getPreviewSize();
				_camera_preview_width__default = sz_tmp.width; 
				_camera_preview_height__default = sz_tmp.height;
				// get the default pixel formats
				_camera_internal_picture_format__default = p.getPictureFormat();
				_camera_preview_format__default = p.getPreviewFormat();

				_camera_preview_framerate__default = p.getPreviewFrameRate();
			}catch(Exception e){
				Log.i(LOGTAG,"Got exception when listing camera parameters : " + e.toString());				
				e.printStackTrace();
				result = false;
			}
		} // end if
		
		if(result){
			try{						
				// choose actual input capture dimension: reuse the parameters previously obtained; the OS might adapt the resolution internally
				p.setPictureSize(pwidth, pheight);
				p.setPreviewSize(prwidth, prheight);
				p.setPictureFormat(pformat);
				p.setPreviewFormat(prformat);

				
				// The camera may not keep this rate; the rate actually in use is read back after
				// setParameters.
				p.setPreviewFrameRate(pfps); 

				// The flag is raised only when a front camera setup really happens on this path.
				// Requests on API levels below 8, or on unlisted API 8 devices, leave it false,
				// and the camera opened by the caller is used as it is.
				boolean bActiveFrontCamera_SetupStage = false;
				_bIsUsingFrontCamera = false;
				
				// activate front camera if needed
				if(bUseFrontCamera){
					
					Log.i(LOGTAG,"Front camera open was requested");
					
					if( tiHwSwInfo.getEvaluatedValue_APIVersion() < 8 ){
						Log.e(LOGTAG,"Front camera open not suppored when device has Andorid API Level smaller than 8 (detected : "+ String.valueOf(tiHwSwInfo.getEvaluatedValue_APIVersion()) +")");
					}else if( tiHwSwInfo.getEvaluatedValue_APIVersion() == 8 ){

						// API Level = 8 : this is a special case : open front camera with a different way handling the cases of the differente devices
						Log.i(LOGTAG,"Front camera open under Andorid API Level 8 : only a selected set of devices is supported");
						Log.i(LOGTAG,"Front camera open under Andorid API Level 8 : device actually used : " + tiHwSwInfo.getEvaluatedValue_Manufacturer_String() + " / " + tiHwSwInfo.getEvaluatedValue_Model_String() );

						if(tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_TI,"Blaze generic")){
							// On API 8 these device models switch to the front camera through a
							// parameter key on the camera that is already open; the key and its
							// value differ per manufacturer.
							p.set("camera-index", 1);
							bActiveFrontCamera_SetupStage = true;
						}else if(tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-P1000") ||
								 tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-I9000")){
							p.set("camera-id", 2);
							bActiveFrontCamera_SetupStage = true;							
						}else{
							Log.e(LOGTAG,"Front camera open under Andorid API Level 8 : this device is not supported for front camera open");
						}
						
															
					}else{	
						// API Level > 8 : nothing to be set during setup time
						bActiveFrontCamera_SetupStage = true;
					}
				}

				_bIsUsingFrontCamera = bActiveFrontCamera_SetupStage; // define the value of front camera open in a way consistent with the activation made at setup time

				// Antibanding is set to automatic on every initialize, whatever the arguments say.
				p.setAntibanding(android.hardware.Camera.Parameters.ANTIBANDING_AUTO);
				
			} catch(Exception e) {
				Log.i(LOGTAG,"Got exception when setting camera parameters : " + e.toString());				
				e.printStackTrace();
				result = false;
			}
		} // end if
		
		if(result){
			try{
				// Every change reaches the camera in this single call; if it throws, none of the
				// actual fields below are filled.
				_camera.setParameters(p);
			} catch (Exception e) {
				Log.i(LOGTAG,"Got exception on camera 'setParameters' : " + e.toString());							
				e.printStackTrace();
				result = false;
			}
		} // end if
		
		// get these parameters AFTER they have been set
		if(result){	
			try{
				p = null;
				p = _camera.getParameters();
				result = null != p;
			}catch(Exception e){
				Log.i(LOGTAG,"Got exception on camera 'getParameters' : " + e.toString());						
				e.printStackTrace();
				result = false;
			}
		}
		// get these parameters AFTER they have been set
		if(result){			
			try{
				// take picture dynamic parameters
				sz_tmp = p.getPictureSize(); // <<< dependent on camera								
				_camera_internal_picture_width  = sz_tmp.width; // <<< dependent on camera				
				_camera_internal_picture_height = sz_tmp.height; // <<< dependent on camera				
				// preview/capture dynamic parameters
				sz_tmp = p.getPreviewSize();				
				_camera_preview_width = sz_tmp.width; 
				_camera_preview_height = sz_tmp.height;
				// the actual pixel format that was set :
				_camera_internal_picture_format = p.getPictureFormat();
				_camera_preview_format = p.getPreviewFormat();
				// the actual framerate used that was set :
				_camera_preview_framerate = p.getPreviewFrameRate();
				
				
				// FocalLength / HorizontalViewAngle / VerticalViewAngle
				float []focal_info = {-1.0f, -1.0f, -1.0f};
				// tiCrossAPIInvoke writes the three values into focal_info; they are only logged,
				// not stored.
				tiCrossAPIInvoke.invoke_method__Camera_Parameters_getFocalLength_getHorizontalViewAngle_getVerticalViewAngle(p, focal_info);
				
				// -1 in all three slots is the untouched starting value, and is taken to mean the
				// information could not be obtained.
				if(focal_info[0] == -1.0f && focal_info[1] == -1.0f && focal_info[2] == -1.0f){
					Log.i(LOGTAG,"FocalLength / HorizontalViewAngle / VerticalViewAngle = information not available");
				}else{
					Log.i(LOGTAG,"FocalLength / HorizontalViewAngle / VerticalViewAngle = " + String.valueOf(focal_info[0]) + "/" + String.valueOf(focal_info[1]) + "/" + String.valueOf(focal_info[2]));
				}
								
			}catch(Exception e){
				Log.i(LOGTAG,"Got exception when listing camera parameters" + e.toString());
				e.printStackTrace();
				result = false;
			}
		}
		
		if(result){
			try{
				// Layered mode is off for this one device model and otherwise follows tiHwSwInfo;
				// it decides whether startCameraPreview installs preview callbacks.
				if(tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_TI,"Blaze generic")){
					// force layered mode off
					_videoLayer = false;
				}else{
					_videoLayer = tiHwSwInfo.getSupportsLayeredMode();
				}

			}catch(Exception e){
				Log.i(LOGTAG,"Got exception when taking decision on layered mode" + e.toString());
				e.printStackTrace();
				result = false;
			}		
		}
		
		return result;
	}
	
	/**
	 * Receives the autofocus result from the camera and writes it into the outer instance's focus
	 * flags, the same flags that doAutoFocus checks and sets.
	 */
	private class  AutoFocusCallBackImpl implements android.hardware.Camera.AutoFocusCallback {
		
		 public void onAutoFocus(boolean success, android.hardware.Camera camera) {
			 _bIsAutoFocused = success;
			 _bIsAutoFocusInProgress = false;
		 }
	}
	
	 public boolean isAutoFocusInProgress(){
		 return _bIsAutoFocusInProgress;
	 }

	 public boolean isAutoFocused(){
		 return _bIsAutoFocused;
	 }

	 /**
	  * Starts at most one autofocus at a time. The in-progress flag is set before autoFocus is
	  * called, and cleared again if that call throws.
	  */
	 public void doAutoFocus(){

		 try{

			// actuate auto_focus feature available on current camera
			if(!_bIsAutoFocusInProgress){
			 
				_bIsAutoFocusInProgress = true;
			
				AutoFocusCallBackImpl cb_at = new AutoFocusCallBackImpl();
			
				_camera.autoFocus(cb_at);
			}
			 
			
		 } catch (Exception e) {
				// This is also reached when _camera is still null: the NullPointerException is
				// caught here and the flag is reset the same way.
				_bIsAutoFocusInProgress = false;
				Log.i(LOGTAG,"Got exception on camera autofocus" + e.toString());				
				e.printStackTrace();
		 }
	 }
	 
	 /**
	  * The notificator is called once per preview frame in onPreviewFrame; null disables that
	  * call, and release sets it back to null.
	  */
	 public void setNotificatorForRenderRequest(tiIntfNotificatorForRenderRequest n){
		 _ntfForRenderRequest = n;
	 }

	@Override
	public void finalize(){
		// When the camera was already released, release finds _camera null and only clears the two
		// fields.
		this.release();
	}
	
	public void release(){
		
		// stopCameraPreview runs before the camera is freed, so the preview callback is removed
		// while the camera object is still usable. Afterwards _camera is null, so a second release
		// does nothing but clear the fields.
		if(_camera != null){
			
			stopCameraPreview();

			try{
				_camera.release();
			}catch(Exception e){
				Log.i(LOGTAG,"Got exception on camera 'release'" + e.toString());
				e.printStackTrace();
			}
		}
		_camera = null;
		_ntfForRenderRequest = null;

	}

	/**
	 * Maps the five public format constants to names for logging; any other value, including the 0
	 * left by reset_members, gives Unknown.
	 */
	public String log_get_picture_format_string(int format){
		String s = "Unknown";
		
		switch(format){
			case tiCamera.pixel_format__RGBA_8888:
				s = "RGBA_8888";
				break;
			case tiCamera.pixel_format__YCbCr_422_SP:
				s = "YCbCr_422_SP";
				break;
			case tiCamera.pixel_format__YCbCr_420_SP:
				s = "YCbCr_420_SP";
				break;
			case tiCamera.pixel_format__RGB_888:
				s = "RGB_888";
				break;	
			case tiCamera.pixel_format__JPEG:
				s = "JPEG";
				break;	
		}
		
		return s;
		
	}

    /**
     * Meaningful only after initialize has read the defaults; before that, every size prints as 0
     * and every format as Unknown.
     */
    public void log_default_camera_parameters(){

    	Log.i(LOGTAG,"Listing default set camera parameters:");

        Log.i(LOGTAG,"    (default) internal picture   w x h = " + String.valueOf(_camera_internal_picture_width__default) + " x " + String.valueOf(_camera_internal_picture_height__default));
        Log.i(LOGTAG,"    (default) internal picture format  = " + log_get_picture_format_string(_camera_internal_picture_format__default));

        Log.i(LOGTAG,"    (default) preview            w x h = " + String.valueOf(_camera_preview_width__default) + " x " + String.valueOf(_camera_preview_height__default));
        Log.i(LOGTAG,"    (default) preview  pixel format    = " + log_get_picture_format_string(_camera_preview_format__default));

        
        Log.i(LOGTAG,"    (default) preview framerate  fps   = " + String.valueOf(_camera_preview_framerate__default));


        Log.i(LOGTAG,"done.");
        
    }

    /**
     * Prints the values read back after setParameters, which can differ from the ones requested.
     */
    public void log_actual_camera_parameters(){

    	Log.i(LOGTAG,"Listing actual camera parameters:");
    	
        Log.i(LOGTAG,"    (actual) internal picture   w x h = " + String.valueOf(_camera_internal_picture_width) + " x " + String.valueOf(_camera_internal_picture_height));
        Log.i(LOGTAG,"    (actual) internal picture format  = " + log_get_picture_format_string(_camera_internal_picture_format));
        
        Log.i(LOGTAG,"    (actual) preview            w x h = " + String.valueOf(_camera_preview_width) + " x " + String.valueOf(_camera_preview_height));
        Log.i(LOGTAG,"    (actual) preview  pixel format    = " + log_get_picture_format_string(_camera_preview_format));
        
        Log.i(LOGTAG,"    (actual) preview framerate  fps   = " + String.valueOf(_camera_preview_framerate));

        Log.i(LOGTAG,"done.");

    }	
    
	/**
	 * Cached reflective handle to Camera.addCallbackBuffer(byte[]) and a one-element argument
	 * array that is reused for each call; _arglist stays null until a lookup has succeeded.
	 */
	private Method										_addCallbackBufferMethod;
	private Object[]									_arglist;
    /**
     * The method is resolved at run time by name and parameter type, with the byte[] class taken
     * from a one-element array instance.
     */
    private void initForACB(){
        try{
                Class<?> classCamera = Class.forName("android.hardware.Camera");

                Class<?>[] cArgs = new Class[1];
                cArgs[0] = new byte[1].getClass();
                _addCallbackBufferMethod = classCamera.getMethod("addCallbackBuffer", cArgs);

                _arglist = new Object[1];
        }catch(Exception e){
                Log.e(LOGTAG, "Problem setting up for addCallbackBuffer: " + e.toString());
                e.printStackTrace();
        }
    }
	
	/**
	 * Queues b with the camera so that a later preview frame can be written into it. The lookup
	 * runs lazily on first use, and because the one _arglist array is shared, calls must not
	 * overlap.
	 */
	private void addCallbackBuffer(byte[] b){

		if(_arglist == null){
			initForACB();
		}

        _arglist[0] = b;
        try{
        	_addCallbackBufferMethod.invoke(_camera, _arglist);                                
        }catch(Exception e){
                Log.e(LOGTAG, "invoking addCallbackBuffer failed: " + e.toString());
                e.printStackTrace();
        }
    }
    
    /**
     * Scans the public methods for the first one named setPreviewCallbackWithBuffer, whatever its
     * parameters, and invokes it on _camera with cb; passing null removes the callback. Returns
     * false when no such method is found or the call throws.
     */
    private boolean setPreviewCallbackWithBuffer(Object cb){ // this will be a PreviewCallback
    	boolean bResult = true;

        try{
                // get the setPreviewCallbackWithBuffer method reflectively
            	Class<?> classCamera = Class.forName("android.hardware.Camera");
                
                Method setPreviewCallbackWithBuffer = null;
                Method[] methods = classCamera.getMethods();
                
                for(int i = 0; i < methods.length; i++){
                        if(methods[i].getName().compareTo("setPreviewCallbackWithBuffer") == 0){
                                setPreviewCallbackWithBuffer = methods[i];
                                break;
                        }
                }

                if(setPreviewCallbackWithBuffer != null){
                	
                        Object[] arglist;
                        arglist = new Object[1];
                        arglist[0] = cb;
                        setPreviewCallbackWithBuffer.invoke(_camera, arglist);
                        
                        Log.i(LOGTAG,"setPreviewCallbackWithBuffer: Called method");
                        
                }else{
                        Log.e(LOGTAG,"setPreviewCallbackWithBuffer: Did not find method");
                        bResult = false;
                }

                
        } catch (Exception e) {
        			Log.e(LOGTAG,"Got exception when setting preview callback with buffer" + e.toString());
        			e.printStackTrace();
        			bResult = false;
        }

    	return bResult;
    	
    } //setPreviewCallbackWithBuffer
	
    /**
     * Queues nr blank buffers sized for the current preview, then registers this object as the
     * buffered preview callback, so buffers are already waiting when frames start. Before
     * initialize the size fields are 0, and each buffer would be empty.
     */
    public void setUpPreviewCallbackWithBuffer(int nr){
    	int bpp;
    	int need;
    	int w;
    	int h;
    	
    	PixelFormat p = new PixelFormat();
    	
    	PixelFormat.getPixelFormatInfo(getCameraPreviewFormat(),p);
    	
        bpp = p.bitsPerPixel;
        w = getCameraPreviewWidth();
        h = getCameraPreviewHeight();
        need = getCameraPreviewWidth() * getCameraPreviewHeight() * bpp/8;

        
        boolean bUse_UpButtonCrashProblemFix = true;
        if(bUse_UpButtonCrashProblemFix){
        	// This second formula replaces the first by rounding bytes per pixel up to whole
        	// bytes. For 640x480 NV21 at 12 bits, the first gives 460800 and this one gives
        	// 614400, so each buffer has room to spare beyond the frame.
        	need = getCameraPreviewWidth() * getCameraPreviewHeight() * ( ( p.bitsPerPixel + 7 ) / 8 );
        }

        
        // Resolved again here, even when already cached, before any buffer is queued.
        initForACB();
        
        Log.i(LOGTAG,"Callback buffer config = width:" + w + " height:" + h + " bufsize:" + need);
        
        for(int i = 0; i < nr; i++){
        	
        	byte [] buffer = new byte[need];
        	
        	// cleanFrameContents fills only the first w*h*bpp/8 bytes; the rounded-up extra keeps
        	// the zeros Java puts into new arrays.
        	buffer = cleanFrameContents(buffer, getCameraPreviewFormat(), w, h, bpp);
        	
            addCallbackBuffer(buffer);
        }      
        // Registered last, after all the buffers are queued; its success flag is not checked.
        setPreviewCallbackWithBuffer(this);
    }
    
    /**
     * Hands the held frame to tiInterface once per stored frame: a frame already taken by getFrame
     * is not pushed again until onPreviewFrame stores a new one. Before any frame arrives, the
     * initial new flag lets one blank frame through.
     */
    public void pushNewFrameToDFusion(){
        
        int roi_x = 0;
        int roi_y = 0;
        int roi_w = 0;
        int roi_h = 0;
        
        if(_fp.isFrameNew()){	

        	roi_x = getCameraROIx();
        	roi_y = getCameraROIy();
        	roi_w = getCameraROIwidth();
        	roi_h = getCameraROIheight();
        	
        	// An all-zero ROI stands for the full frame, so a 640x480 preview is sent as
        	// 0,0,640,480; any other ROI is passed on unchanged, with no clipping to the preview
        	// size.
        	if(0 == getCameraROIx() && 0 == getCameraROIy() && 0 == getCameraROIwidth() && 0 == getCameraROIheight()){
        		roi_w = getCameraPreviewWidth();
        		roi_h = getCameraPreviewHeight();
        	}

        	tiInterface.getInstance().SDK_instanceVideocapturePushNewFrame(_fp.getFrame(),getCameraPreviewWidth(),getCameraPreviewHeight(),getCameraPreviewFormat(),roi_x,roi_y,roi_w,roi_h);
        }
    }
	
	/**
	 * When true, onPreviewFrame pushes each frame itself; when false, frames wait in _fp until
	 * pushNewFrameToDFusion is called. reset_members does not touch it, so it starts false and
	 * keeps its value across initialize.
	 */
	private boolean _video_in_full_push_mode;
	
	public boolean getIsVideoInfullPushMode(){
		return _video_in_full_push_mode;
	}
	
    public void setVideoInFullPushMode(boolean b){
    	_video_in_full_push_mode = b;
    }
    
    /**
     * Replaced by reset_members; it is the only link between onPreviewFrame and
     * pushNewFrameToDFusion.
     */
    private FramePointer _fp;
    
	/**
	 * Runs for each preview frame on both the buffered and unbuffered paths, in this order: store
	 * a copy, optionally push it, re-queue the buffer, then notify.
	 */
	public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {

		// A copy: the buffer goes back to the camera below, which fills it again while this frame
		// waits to be pushed.
		_fp.setFrame(data.clone());
	    		
		if(_video_in_full_push_mode)
			pushNewFrameToDFusion();

    	if(tiHwSwInfo.getEvaluatedValue_APIVersion() >= 7){
            // With buffered callbacks the camera delivers frames only while buffers are queued, so
            // each buffer is returned right after use.
            addCallbackBuffer(data);
    	}
		
        // The render request goes out for every frame, pushed or not, whenever a notificator is
        // set.
        if( null != _ntfForRenderRequest ){
        	_ntfForRenderRequest.postRenderRequest();
        }
	            	
        
	}

	/**
	 * Overwrites b in place with a blank frame and returns the same array. For NV21, the first w*h
	 * bytes (the Y plane) get 0x10, and the bytes up to w*h*bpp/8 get alternating 0x7F and 0x80,
	 * two per loop pass because the body advances i once more; every other format is zeroed. b
	 * must hold at least w*h*bpp/8 bytes.
	 */
	public static byte[] cleanFrameContents(byte[] b, int pixel_format, int w, int h, int bpp){
		
		int need = w * h * bpp/8;
		int i = 0;

		if(ImageFormat.NV21 == pixel_format){
			
			for(i = 0; i < w*h ; ++i  ){
				b[i] = (byte)0x10;
			}

			// Continues from i = w*h; for 4x2 NV21 at 12 bits, need is 12, so bytes 8 to 11 become
			// 0x7F, 0x80, 0x7F, 0x80.
			for(; i < need ; ++i  ){
				b[i++] = (byte)0x7F;
				b[i] = (byte)0x80;
			}			
		}else{
		
			for(i = 0; i < need ; ++i  ){
				b[i] = 0;
			}
		}
		
		return b;
	}
	
	/**
	 * Stores the holder before handing it to the camera; if the camera rejects it, or _camera is
	 * null, the holder is dropped again, and startCameraPreview then takes the callback path
	 * unless layered mode is on.
	 */
	public void setPreviewDisplay(android.view.SurfaceHolder sh){
		_surfaceHolder = sh;
		
	    try {
	    	_camera.setPreviewDisplay(_surfaceHolder);
	    }catch(Exception e){
	    	Log.e(LOGTAG,"Could not set preview display correctly. There will be no camera dispaly : " + e.toString());
	    	e.printStackTrace();
	    	_surfaceHolder = null;
	    }

	}
	
	/**
	 * On API 7 and above, frames come through queued buffers, 8 for one device model and 2
	 * elsewhere; below that, setPreviewCallback makes the camera supply a buffer for each frame.
	 * Errors are logged and swallowed, so startCameraPreview still starts the preview even without
	 * a callback.
	 */
	public void setupCameraPreview(){
		
		try {
			if(tiHwSwInfo.getEvaluatedValue_APIVersion() >= 7){
				// this means API is 2.1 or later, so supports method - use the extra buffer method of getting frames
				
				if(tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_TI,"Blaze generic")){
					
					setUpPreviewCallbackWithBuffer(8);
					
				}else{
					
					setUpPreviewCallbackWithBuffer(2);
					
				}
			
			}else{
				// use the convenient setPreviewCallback method - this will allocate and push frames
				_camera.setPreviewCallback(this);
			}
		}catch(Exception e){
			Log.i(LOGTAG,"Got exception on setup camera preview : " + e.toString());		
			e.printStackTrace();
		}

	}
	
	/**
	 * Must match the path taken in setupCameraPreview; the buffered path is cleared by registering
	 * null through reflection.
	 */
	public void unsetupCameraPreview(){

		try {
			if(tiHwSwInfo.getEvaluatedValue_APIVersion() >= 7){
				setPreviewCallbackWithBuffer(null);
			}else{
				_camera.setPreviewCallback(null);
			}			
		}catch(Exception e){
			Log.i(LOGTAG,"Got exception on unsetup camera preview : " + e.toString());     	
			e.printStackTrace();
		}
		
	}
	
	private boolean _started;
	
	/**
	 * With a display holder, the preview just starts and no callback is installed. Without one and
	 * with layered mode off, callbacks are installed first so that frames reach onPreviewFrame.
	 * With layered mode on and no holder, neither branch runs, yet _started is still set to true.
	 */
	public void startCameraPreview(){

		try {

			if(_surfaceHolder != null){
				
				_camera.startPreview();
			
			}else if(_videoLayer == false){

				// frames are delivered through the preview callback
				setupCameraPreview();

				_camera.startPreview(); 
			}
			
			_started = true;
		}catch(Exception e){
			Log.i(LOGTAG,"Got exception when starting camera preview : " + e.toString());			
			e.printStackTrace();
		}
	}

	/**
	 * Removes the callbacks whenever layered mode is off, including after a start that went
	 * through the display-holder branch; if any step throws, _started keeps its old value.
	 */
	public void stopCameraPreview(){
		
		try {
			if(_camera != null)
				_camera.stopPreview();
			
			if(_videoLayer == false){
				unsetupCameraPreview();
			}
			
			_started = false;
		}catch(Exception e){
			Log.i(LOGTAG,"Got exception when stopping camera preview : " + e.toString());
			e.printStackTrace();
		}

	}
	
	public boolean isStarted(){
		return _started;
	}


	//
	// STATIC methods 
	//
	
	public static boolean getAdaptedCameraPictureSize(android.hardware.Camera c, int[] pszwh, int cameraId){
	    
	    // pszwh is both input and output: [0] and [1] hold the requested width and height and
	    // receive the adapted size. A request found in the supported list, compared by Camera.Size
	    // equality of width and height, is kept as it is.
	    boolean bResult = true;
	    int w_need = pszwh[0];
	    int h_need = pszwh[1];

	    Camera.Size cams = null;
	    Camera.Size cams_adapted = null;

	    try {
	        
	        // Camera.Size is an inner class of Camera, so it is created through the instance c.
	        cams = c.new Size(w_need, h_need);
	        cams_adapted = cams;

	        // getParameters is called on c, so c must be an open camera; a failure is caught and
	        // returns false with pszwh left unchanged.
	        List<Camera.Size> psizes = c.getParameters().getSupportedPictureSizes();
	 	    
	        // if the requested size is not supported, pick the supported size with the same aspect ratio and the closest width
	        if(!psizes.contains(cams)){
	           	
	            float fAR = (float)w_need / (float)h_need;
	            
	            ListIterator<Camera.Size> li = psizes.listIterator();
	     	       
	            Camera.Size tmp = null;

	            int _diff = -1;
	     	    
	            while(li.hasNext()){
	     		
	                tmp = li.next();
	     		
	                // The aspect ratio test is an exact float comparison, and with <= a later size
	                // at the same distance replaces an earlier one. Example: 1000x500 requested
	                // with 640x320, 1280x640 and 1024x768 supported; the first two match ratio 2.0
	                // at distances 360 and 280, so 1280x640 is chosen. If no size matches the
	                // ratio, the request is written back unchanged.
	                if(tmp.width == fAR * tmp.height){
	                	
	               		int deltaw = Math.abs(tmp.width - w_need);

	          			if(-1 == _diff)
	        			      _diff = deltaw;
	               		
	               		if(deltaw <= _diff){	

	               			_diff = deltaw;
	               			
	               			cams_adapted = tmp;
	               		
	               		}
						
	                } // end if
	     		
	            } // end while

	        } // end if
	 		    
	        pszwh[0] = cams_adapted.width;
	        pszwh[1] = cams_adapted.height;

	    } catch (Exception e) {
	        Log.e(LOGTAG,"Got exception when trying to adapt camera picture size : " + e.toString());
	    	e.printStackTrace();
	        bResult = false;
	    }
	    
	    return bResult;
		
     }    

     /**
      * Same selection as getAdaptedCameraPictureSize, but against the supported preview sizes; an
      * exception is only logged, without a stack trace.
      */
     public static boolean getAdaptedCameraPreviewSize(android.hardware.Camera c, int [] pszwh, int cameraId){

    	 boolean bResult = true;
 	     int w_need = pszwh[0];
 	     int h_need = pszwh[1];
 	     
 	     Camera.Size cams = null;
 	     Camera.Size cams_adapted = null;

 	     try {

 	        cams = c.new Size(w_need, h_need);
 	        cams_adapted = cams;
 	         
 	        List<Camera.Size> psizes = c.getParameters().getSupportedPreviewSizes();

 	        if(!psizes.contains(cams)){

 	           float fAR = (float)w_need / (float) h_need;

  	           ListIterator<Camera.Size> li = psizes.listIterator();
  	           Camera.Size tmp;

  	           int _diff = -1;

 	 		   while(li.hasNext()){
 	 			   tmp = li.next();
 	 		   
 	 			   if(tmp.width == fAR * tmp.height){
 	 				   int l_diff = Math.abs(tmp.width - w_need);
 	 				   
 	 				   if(-1 == _diff)
 	 					   _diff = l_diff;
 	 				  
					   if(l_diff <= _diff){
						   _diff = l_diff;
 	 				       cams_adapted = tmp;
					   }
 	 			   }
 	 		   }
 	          // end listIterator
 	        }
 	        // end if

 	        pszwh[0] = cams_adapted.width;
 	        pszwh[1] = cams_adapted.height;
 	        
 	    } catch (Exception e) {
 	    	Log.e(LOGTAG,"Got exception when trying to adapt camera preview size : " + e.toString());
 	        bResult = false;
 	    }
 	 	    
 	    return bResult;

     }
     
     /**
      * adapted_fps[0] is the first candidate; if it is supported it is kept. Otherwise the supported
      * rate closest to fps_need is taken, and the first entry wins a tie. Example: supported {15,
      * 24, 30} with fps_need 25 gives 24. On an empty or missing list the exception is caught,
      * false is returned and the input is kept. The result is written back even then.
      */
     public static boolean getAdaptedCameraFPS(android.hardware.Camera c, int fps_need, int cameraId, int [] adapted_fps){
    	    
 	    boolean bResult = true;
 	    
 	    // initial candidate is the value passed in
 	    int fps_adapted = adapted_fps[0];
 	    
 	    try {

 	        List<Integer> ifps = c.getParameters().getSupportedPreviewFrameRates();
 	        
 	        if( !ifps.contains(fps_adapted) ){

  	           ListIterator<Integer> li = ifps.listIterator();
  	           
  	           int tmp = -1;
	           int tmp_diff = -1;
  	           
  	           // Seeds the search with the first listed rate, so the candidate passed in is
  	           // dropped once it is found to be unsupported.
  	           int v = li.next().intValue();
  	           fps_adapted = v;
  	           int v_diff = Math.abs(v - fps_need);
  	           
 	 		   while(li.hasNext()){
 	 			   
 	 			   tmp = li.next().intValue();
 	 			   
 	 			   tmp_diff = Math.abs(tmp - fps_need);
 	 			   
 	 			   if(tmp_diff < v_diff){
             			fps_adapted = tmp;
             			v_diff = tmp_diff;
 	 					}
 	 			   }
 	          // end listIterator
 	        }
 	        // end if
 	 		  
 	        
 	    } catch (Exception e) {
 	         Log.e(LOGTAG,"Got exception when trying to adapt camera fps : " + e.toString());
 	         bResult = false;
 	    }//catch        

 	    adapted_fps[0] = fps_adapted;
 	    
 	    return bResult;
     }
    

     
     /**
      * Reports a count without opening any camera: the platform's count on API 9 and above (0 if
      * that call fails), 2 for the two listed device models on API 8, and 1 otherwise.
      */
     public static int getNumberOfDisponibleCameras(){
     	
     	// Filled by tiCrossAPIInvoke when its call succeeds.
     	int [] nc_buf = {0};
     	
     	int num_cameras = 1;
     	
     	int hw_sw_info__APIVersion = tiHwSwInfo.getEvaluatedValue_APIVersion();
     	
     	if(hw_sw_info__APIVersion >= 9){
     		
     		boolean bSuccessful_GetNumberOfCameras = tiCrossAPIInvoke.invoke_method__Camera_getNumberOfCameras(nc_buf);
     		
     		if(bSuccessful_GetNumberOfCameras){
     			num_cameras = nc_buf[0];
     		}else{
     			num_cameras = 0;
     		}
     		
 		} else if(hw_sw_info__APIVersion == 8){

     		if( tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-P1000") || tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-I9000")){
     			num_cameras = 2;
     		}else{
     			num_cameras = 1;
     		}
     		
     	}else{
     		
     		num_cameras = 1;
     	}
     	
     	return num_cameras;
     }
     
     /**
      * Returns the index of the first camera facing the requested way, or -1 when none matches or
      * no camera is counted. The count comes from tiHwSwInfo, not from
      * getNumberOfDisponibleCameras.
      */
     public static int chooseCorrectCameraId(boolean bFront){
  	   
  	    int cameraId = -1;
  	    
  	    boolean bGoodExec = true;
  	    
  	    int total_num_of_cameras = -1;
  	    
  	    if( bGoodExec ){
  	        total_num_of_cameras = tiHwSwInfo.getNumberOfCameras();
  	        bGoodExec = total_num_of_cameras >= 1;
  	    }
  	    
  	    if( bGoodExec ){
  	    
  	    	int hw_sw_info__APIVersion = tiHwSwInfo.getEvaluatedValue_APIVersion();
  	    	
  	    	if(hw_sw_info__APIVersion >= 9){
  	    		
	    	   	int info_cameraFacing = -1;
	  	    	for(int i = 0; i < total_num_of_cameras; i++){
	  	    		
	  	    		// Facing is queried per index through tiCrossAPIInvoke, since
	  	    		// Camera.getCameraInfo exists only from API 9.
	  	    		info_cameraFacing = tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_facing(i);
	    			
	  	    		if(bFront){ 
	    			  if( _CAMERA_FACING_FRONT == info_cameraFacing ){
	    				  cameraId = i;
	    				  break;
	    			  }
	    			
	  	    		}else{
	    			 
	  	    			if( _CAMERA_FACING_BACK == info_cameraFacing ){
	  	    				  cameraId = i;
	  	    				  break;
	  	    			  }
	  	    		}
	  	    	}
	    	   	
  	    	}else if(hw_sw_info__APIVersion == 8){
  	    			
	  	    		// On API 8 the ids are fixed: front is 1 only on the two listed models, and
	  	    		// every other case gets 0.
	  	    		if( tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-P1000") || tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-I9000")){
	
	  	    			if( bFront ){
	    					cameraId = 1;
	    				}else{
	    					cameraId = 0;
	    				}
	  	    		}else{
	    				cameraId = 0; 
	    		}
  	    	}else{
    		    cameraId = 0; 
  	    	}
  	  	     
  	    }

  	    // Final guard against an id the count does not cover: an API 8 front request on a listed
  	    // model gives 1, which becomes -1 if only one camera is counted.
  	    if(cameraId >= total_num_of_cameras)
  	    	cameraId = -1;

  	    return cameraId;
     }
     
     /**
      * Tells whether a camera with the given facing exists, following the same API-level and
      * device rules as chooseCorrectCameraId. Below API 9, a facing value other than the two
      * constants matches no switch case and gives false.
      */
     private static boolean hasFrontOrBackCamera(int facing){
  	     
  	     boolean bResult = false;
  	     boolean bGoodExec = true;
  	     
  	     int t_num = -1;
     
  	     if( bGoodExec ){
  	    	 t_num = tiHwSwInfo.getNumberOfCameras();
  	    	 bGoodExec = t_num >= 1;
  	     }
  	    
  	     if( bGoodExec ){
  	  
  	    	 int hw_sw_info__APIVersion = tiHwSwInfo.getEvaluatedValue_APIVersion();
  	    	 
  	    	 if(hw_sw_info__APIVersion >= 9){

 	    		int info_cameraFacing = -1; // I do not want to be {0,1} default
  	  	    	for(int i = 0; i < t_num; i++){

  	  	    		info_cameraFacing = tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_facing(i);
  	  	    		// bResult is overwritten on each pass and the loop stops at the first match,
  	  	    		// so it ends true exactly when some camera has this facing.
  	  	    		bResult = info_cameraFacing == facing;

  	  	    		if(bResult)
						break;
					}			
  	  	    }else if(hw_sw_info__APIVersion == 8){
 	    	
  	  	    	if(tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-P1000") || tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG,"GT-I9000"))
  	  	    	{
  	  	    			switch(facing){
  	  	    			case tiCamera._CAMERA_FACING_BACK:
  	  	    				bResult = true;
  	  	    				break;
  	  	    			case tiCamera._CAMERA_FACING_FRONT:
  	  	    				bResult = true;
  	  	    				break;
  	  	    		
  	  	    			}
  	  	    	}else{
  	  	    			switch(facing){
  	  	    			case tiCamera._CAMERA_FACING_BACK:
  	  	    				bResult = true;
  	  	    				break;
  	  	    			case tiCamera._CAMERA_FACING_FRONT:
  	  	    				bResult = false;
  	  	    				break;
  	  	    		
  	  	    			}
  	  	    	}
  	    }else{
	    			switch(facing){
  	  	    			case tiCamera._CAMERA_FACING_BACK:
	    					bResult = true;
  	  	    				break;
  	  	    			case tiCamera._CAMERA_FACING_FRONT:
  	  	    				bResult = false;
  	  	    				break;
  	  	    		
  	  	    			}
  	    	}
 	   } // end if
  	    
  	   return bResult;  
     }
     
     public static boolean hasFrontCamera() {

    	 return hasFrontOrBackCamera(_CAMERA_FACING_FRONT);
     }
     
     public static boolean hasBackCamera(){
    	 
    	 return hasFrontOrBackCamera(_CAMERA_FACING_BACK);
     }
     
    /**
     * The class name, used as the tag of every log line in this class.
     */
    private static final String LOGTAG = tiCamera.class.getName();

}
