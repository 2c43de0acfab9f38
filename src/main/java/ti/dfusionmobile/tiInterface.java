/*
 * Wraps a native AR library behind a lazily created singleton whose constructor loads the shared
 * library, probes every native entry point, and then runs global initialization. Each native
 * method takes a leading flag: the constructor passes 1 to each one only to check that it is
 * linked, while the public SDK_ wrappers pass 0 to do real work. The constructor and every public
 * wrapper go through one static ReentrantLock, which getLock exposes so callers can hold it across
 * several wrapper calls; because it is reentrant, a thread that already holds it can still call
 * the wrappers. Call getInstance before getLock or any wrapper, since the lock is created in the
 * constructor. The finalizer closes an opened instance and terminates the library.
 */
package ti.dfusionmobile;

import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ti.dfusionmobile.hwswinfo.tiHwSwInfo;

/**
 * Interface class to the AndroidAR SDK.
 */
public class tiInterface {

	/**
	 * Get singleton instance. The instance isn't opened,
	 * that has to be done from this class explicitely.
	 * 
	 * @return the instance
	 */
	public synchronized static tiInterface getInstance() {
		// Check if the instance exists
		if (null == _instance)
		{
			// Make the instance
			_instance = new tiInterface();
		}
		
		// Return the instance
		return _instance;
	}

	/**
	 * Check singleton static instance
	 * @return true if the singleton instance has been created, false otherwise.
	 */
	public static boolean isReady()
	{
		// Not synchronized, and it only reports whether getInstance has run; the instance exists
		// even when the interface check or global initialization failed, because the constructor
		// catches those failures.
		return _instance != null;
	}

	/**
	 * Return our global lock when external synchronization is necessary.
	 * @return the lock guarding the JNI calls
	 */
	public static Lock getLock()
	{
		// Returns null until getInstance has run the constructor, and again after the finalizer
		// clears it.
		return _lock;
	}

	// Do not allow constructor calls from outside, the singleton is
	// retrieved with getInstance() instead.
	private static boolean _libraryLoaded = false;
	/**
	 * Runs once, from getInstance, in three steps: load the library if needed, probe every native
	 * method under the lock, then set the data directory and initialize globally under the lock.
	 */
	private tiInterface() {

		// Check if library is loaded, if not, try to load it
		if (!_libraryLoaded)
			loadLibrary();

		// JNI interface integrity test before continuing
		// This is very useful to detect a broken native library, probably due to a missing function in it.
		boolean interfaceCheck = false;
		// The lock is created here rather than in its field declaration, so no wrapper can be used
		// before the first getInstance call.
		_lock = new ReentrantLock();
		Log.i(LOGTAG, "Checking interface integrity");
		try {
			// Try to call all JNI functions, their result will be ignored
			// An exception will occur here if something is wrong in the JNI interface
			_lock.lock();
			// The flag value 1 is passed to every call in this block; the call order does not
			// matter, because any method missing from the native library throws
			// UnsatisfiedLinkError at its first call and ends the block.
			JNIglobalInitialize             (1);
			JNIglobalTerminate              (1);
			JNIglobalSetCustomUserAppDataDirectory (1, "");
			JNIinstanceGetVersion(1);
			JNIinstanceOpen                 (1, 0);
			JNIinstanceClose                (1);
			JNIinstanceIsOpened             (1);
			JNIinstanceSetCustom            (1, "");
			JNIinstanceUnload               (1);
			JNIinstanceLoad                 (1, "null", "null");
			JNIinstanceRenderingResize      (1, 0, 0, 0, 0);
			JNIinstanceRenderingRender      (1);

			// The orientation and video capture getters are probed as well, so that every wrapper
			// further down has been checked against the loaded library.
			JNIinstanceNotifyScreenOrientation     (1, 0);
			JNIinstanceNotifyCameraOrientation  (1, 0);
			JNIinstanceVideocaptureGetFrameROIx      (1);
			JNIinstanceVideocaptureGetFrameROIy      (1);
			JNIinstanceVideocaptureGetFrameROIwidth  (1);
			JNIinstanceVideocaptureGetFrameROIheight (1);
			JNIinstanceVideocaptureGetWidth          (1);
			JNIinstanceVideocaptureGetHeight         (1);
			JNIinstanceVideocaptureGetFPS            (1);
			JNIinstanceVideocaptureGetAndroidPixelFormat(1);
			JNIinstanceVideocaptureIsUsingFrontCamera    (1);
			JNIinstanceVideocapturePushNewFrame    (1, null, 0, 0, 0, 0, 0, 0, 0);
			JNIinstanceRegisterSoundManager        (1, null, "");
			JNIinstanceRegisterLicenseNotification (1, null, "", "");
			JNIinstanceRegisterInputManager        (1, null, "null");
			JNIinstanceInputKeyboardAddEvent       (1, 1, 1);
			JNIinstanceInputTouchAddEvent          (1, 0,0, 0f, 0f);
			JNIinstanceInputLocationAddEvent       (1, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
			JNIinstanceInputAccelAddEvent          (1, 1, 0, 0);
			JNIinstanceInputCompassAddEvent        (1, 1, 0, 0);
			JNIinstanceEnqueueCommand              (1, "null", null);
			JNIinstanceRegisterAppFunction         (1, "null", null, "null");
			JNIinstanceRegisterSystemInfo          (1, "null", "null");
      // The download manager entry points are the last ones probed; a method added later needs a
      // matching flag-1 call here to be covered by the check.
      JNIinstanceRegisterDownloadManager     (1, null, "null");
      JNIinstanceSendDataToDownloadManager   (1, 0, null, 0);
      JNIinstanceNotifyStartedDownload       (1, 0, 0);
      JNIinstanceNotifyProgressDownload      (1, 0, 0);
      JNIinstanceNotifyFailedDownload        (1, 0, 0);
      JNIinstanceNotifyFinishedDownload      (1, 0, 0);
      JNIinstanceNotifyCanceledDownload      (1, 0, 0);

			// No exceptions: all the interface was found OK
			interfaceCheck = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			// There was a missing interface in the native library
			Log.e(LOGTAG, "ERROR: AndroidAR2 SDK JNI tiInterface is broken.");
		} finally {
			// Unlocking in finally releases the lock even when the probe throws, so the global
			// initialization below can take it again.
			_lock.unlock();
		}
		// A failed check is only logged; construction carries on and still attempts global
		// initialization.
		if (interfaceCheck)
			Log.i(LOGTAG, "Checking interface integrity: success");

		// Call global initialize in case it has not been called yet.
		boolean globalInitOk = false;
		Log.i(LOGTAG, "Global Initialization");
		try {
			_lock.lock();
            // The custom directory is set, with flag 0, before JNIglobalInitialize is called, and
            // only when back compatibility for external storage is not wanted; otherwise no
            // directory is passed.
            if (!tiHwSwInfo.getIsWantedBackCompatibilityForExternalStorage()) {
               // Set the custom user/app data directory to <external storage>/ti
               String app_data = tiHwSwInfo.CheckExternalStorage();
               // The path is the one returned by CheckExternalStorage with "/ti" appended, so a
               // result of "/sdcard" becomes "/sdcard/ti".
               JNIglobalSetCustomUserAppDataDirectory(0, app_data + "/ti");
            }

			// Initialize
			globalInitOk = JNIglobalInitialize(0);
		} catch (Exception | UnsatisfiedLinkError e) {
			// On failure globalInitOk stays false and the error is only logged, so getInstance
			// still returns the constructed instance.
			Log.e(LOGTAG, "WARNING: Exception " + e);
		} finally {
			_lock.unlock();
		}
		// The result of JNIglobalInitialize is used only for this log line and is not stored
		// anywhere.
		if (globalInitOk)
			Log.i(LOGTAG, "Global Initialization: success");
	}
 
	/**
	 * Try to load the tiAndroidAR2 native library
	 */
	private static void loadLibrary() {
		
		// Trying to load libtiAndroidAR2.so
		boolean libloaded = false;
		try {
			Log.i("tiInterface","Trying to load libtiAndroidAR2.so");
			// On Android the name "tiAndroidAR2" resolves to libtiAndroidAR2.so in the app's
			// native library path.
			System.loadLibrary("tiAndroidAR2");
			libloaded = true;
			// The flag is set only after a successful load; on failure it stays false, which also
			// makes the finalizer skip native termination.
			_libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("tiInterface","WARNING: Could not load libtiAndroidAR2.so: "+ e);
		}
		if (libloaded)
			Log.i("tiInterface","Loaded : libtiAndroidAR2.so");
	}
 
	/**
	 * Finalizer: it will terminate the library if necessary
	 */
	@Override
	protected void finalize() throws Throwable {
		// Termination is attempted only when the library was loaded, so no native method is called
		// on a library that failed to load.
		if (_libraryLoaded) {
			// Call global terminate in case it has not been called yet
			boolean terminationOk = false;
			try {
				Log.i(LOGTAG, "AndroidAR2 tiInterface finalization");
				// The instance is closed only if the library reports it open, and this happens
				// before the global terminate call.
				if (JNIinstanceIsOpened(0))
					JNIinstanceClose(0); // just in case
				Log.i(LOGTAG, "Call global terminate");
				JNIglobalTerminate(0);  // Just in case
				terminationOk = true;
			} catch (Exception e) {
				Log.e(LOGTAG, "WARNING: Exception");
			}
			if (terminationOk)
				Log.i(LOGTAG, "AndroidAR2 tiInterface finalization: success");

			// After this the static lock is null, so getLock returns null.
			_lock = null;
			super.finalize();
		}
	}
 
	// Our only instance of this class
	private static tiInterface _instance;

	// AndroidAR SDK log tag
	private static final String LOGTAG = tiInterface.class.getName();

	// Guards all JNI calls made through this class. It is also returned for
	// external use when synchronization with the native library is needed.
	private static Lock _lock = null;

	// Screen orientation values
	public static final int SCREEN_ORIENTATION_UNDEFINED = 0;
	/**
	 * Screen values are numbered differently from camera values: here 90 degrees is 1 and 0
	 * degrees is 2.
	 */
	public static final int SCREEN_ORIENTATION_90_DEG = 1;
	public static final int SCREEN_ORIENTATION_0_DEG = 2;
	public static final int SCREEN_ORIENTATION_270_DEG = 3;
	public static final int SCREEN_ORIENTATION_180_DEG = 4;

	// Camera orientation values
	public static final int CAMERA_ORIENTATION_UNDEFINED = 0;
	/**
	 * Camera values count up from 0 degrees, so the same integer can mean different angles: 1 is
	 * 90 degrees for the screen but 0 degrees for the camera.
	 */
	public static final int CAMERA_ORIENTATION_0_DEG = 1;
	public static final int CAMERA_ORIENTATION_90_DEG = 2;
	public static final int CAMERA_ORIENTATION_180_DEG = 3;
	public static final int CAMERA_ORIENTATION_270_DEG = 4;

	/**
	 * Maps a screen orientation constant to a label: 1 gives "90 DEG", 2 gives "0 DEG", and 0 or
	 * any out-of-range value such as 7 gives "UNDEFINED".
	 */
	public static String getScreenOrientationAsString(int screenOrientation) {
		String cstateStr = "UNDEFINED";
		switch (screenOrientation) {
						case SCREEN_ORIENTATION_90_DEG:  cstateStr = "90 DEG"; break;
						case SCREEN_ORIENTATION_0_DEG:    cstateStr = "0 DEG"; break;
						case SCREEN_ORIENTATION_270_DEG: cstateStr = "270 DEG"; break;
						case SCREEN_ORIENTATION_180_DEG: cstateStr = "180 DEG"; break;
						default:                             cstateStr = "UNDEFINED"; break;
		}
		return cstateStr;
	}

	/**
	 * Uses the camera numbering, so 1 gives "0 DEG" and 4 gives "270 DEG"; unknown values give
	 * "UNDEFINED".
	 */
	public static String getCameraOrientationAsString(int cameraOrientation) {
		String cstateStr = "UNDEFINED";
		switch (cameraOrientation) {
						case CAMERA_ORIENTATION_0_DEG:    cstateStr = "0 DEG"; break;
						case CAMERA_ORIENTATION_90_DEG:  cstateStr = "90 DEG"; break;
						case CAMERA_ORIENTATION_180_DEG: cstateStr = "180 DEG"; break;
						case CAMERA_ORIENTATION_270_DEG: cstateStr = "270 DEG"; break;
						default:                             cstateStr = "UNDEFINED"; break;
		}
		return cstateStr;
	}

	//////////////////////////////////////////////////////////////////////////////
	//// Native calls
	////////////////////////////////////////////////////////////////////////////////

	////////// JNIglobal
	////////////////////////
	private native boolean JNIglobalInitialize               (int justCheckMethodExists);
	/**
	 * Like every native method here, its first argument selects a linkage probe when 1 and a real
	 * call when 0.
	 */
	private native void    JNIglobalTerminate                (int justCheckMethodExists);
	/**
	 * Also called from the constructor with the external storage path before global
	 * initialization.
	 */
	private native void    JNIglobalSetCustomUserAppDataDirectory(int justCheckMethodExists, String app_data);

	// Public methods
	////////////////////
	public void SDK_globalSetCustomUserAppDataDirectory(String app_data)
	{
		// Every public wrapper follows this pattern: lock, call the native method with flag 0,
		// unlock, then return any result captured while the lock was held.
		_lock.lock(); JNIglobalSetCustomUserAppDataDirectory(0, app_data); _lock.unlock();
	}

	////////// JNIinstance
	////////////////////////
   private native String  JNIinstanceGetVersion             (int justCheckMethodExists);
   /**
    * The sdkProperties value is passed unchanged to the native side by SDK_instanceOpen.
    */
   private native boolean JNIinstanceOpen                   (int justCheckMethodExists, int sdkProperties);
   private native void    JNIinstanceClose                  (int justCheckMethodExists);
   private native boolean JNIinstanceIsOpened               (int justCheckMethodExists);
   private native void    JNIinstanceSetCustom              (int justCheckMethodExists, String customString);
   private native boolean JNIinstanceUnload                 (int justCheckMethodExists);
   private native boolean JNIinstanceLoad                   (int justCheckMethodExists, String modelStr, String trackerConfigStr);
   private native void    JNIinstanceRenderingResize        (int justCheckMethodExists, int x, int y, int w, int h);
   private native void    JNIinstanceRenderingRender        (int justCheckMethodExists);

	// Public methods
	////////////////////
	public String SDK_instanceGetVersion()
	{
		// The result is stored in a local variable so that it can be returned after the lock is
		// released.
		_lock.lock(); String result = JNIinstanceGetVersion(0); _lock.unlock();
		return result;
	}
   
	public boolean SDK_instanceOpen(int sdkProperties)
	{
		_lock.lock(); boolean result =  JNIinstanceOpen(0, sdkProperties); _lock.unlock();
		return result;
	}

	public void SDK_instanceClose()
	{
		_lock.lock(); JNIinstanceClose(0); _lock.unlock();
	}

	public boolean SDK_instanceIsOpened()
	{
		// The same check the finalizer uses to decide whether to close the instance before global
		// termination.
		_lock.lock();
		boolean val = JNIinstanceIsOpened(0);
		_lock.unlock();
		return val;
	}

	public void SDK_instanceSetCustom(String customString)
	{
		_lock.lock(); JNIinstanceSetCustom(0, customString); _lock.unlock();
	}

	public boolean SDK_instanceUnload()
	{
		_lock.lock(); boolean result = JNIinstanceUnload(0); _lock.unlock();
		return result;
	}

	/**
	 * Both strings are passed to the native loader unchanged, and its boolean result is returned
	 * as is.
	 */
	public boolean SDK_instanceLoad(String modelStr, String trackerConfigStr)
	{
		_lock.lock(); boolean result = JNIinstanceLoad(0, modelStr, trackerConfigStr); _lock.unlock();
		return result;
	}

	/**
	 * Passes the rectangle given as origin x, y and size w, h straight through with no checks.
	 */
	public void SDK_instanceRenderingResize(int x, int y, int w, int h)
	{
		_lock.lock(); JNIinstanceRenderingResize(0, x, y, w, h); _lock.unlock();
	}
   
	/**
	 * Rendering takes the same lock as frame pushes and input events, so a render call waits for
	 * any of those in progress on another thread.
	 */
	public void SDK_instanceRenderingRender()
	{
		_lock.lock(); JNIinstanceRenderingRender(0); _lock.unlock();
	}
   
	////////// JNIinstance videocapture
	/////////////////////////////////////
	private native void   JNIinstanceNotifyScreenOrientation       (int justCheckMethodExists, int screenOrientation);
	private native void   JNIinstanceNotifyCameraOrientation       (int justCheckMethodExists, int cameraOrientation);
	private native int  JNIinstanceVideocaptureGetFrameROIx      (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetFrameROIy      (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetFrameROIwidth  (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetFrameROIheight (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetWidth          (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetHeight         (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetFPS            (int justCheckMethodExists);
	private native int  JNIinstanceVideocaptureGetAndroidPixelFormat(int justCheckMethodExists);
	private native boolean JNIinstanceVideocaptureIsUsingFrontCamera(int justCheckMethodExists);
	/**
	 * The frame buffer is passed as a Java byte array together with its width, height and stride.
	 */
	private native void JNIinstanceVideocapturePushNewFrame(int justCheckMethodExists, byte[] data, int w, int h, int stride, int t, int l, int b, int r);
	/**
	 * Registers a Java object together with the name of a method on it, given as a string.
	 */
	private native void JNIinstanceRegisterSoundManager                (int justCheckMethodExists, Object soundManager_, String method);
	private native boolean JNIinstanceRegisterLicenseNotification(int justCheckMethodExists, Object licenseManager_, String method, String update_method);

	
	// Public methods
	///////////////////
	public void SDK_instanceNotifyScreenOrientation(int screenOrientation)
	{
		// Expects one of the SCREEN_ORIENTATION_ constants; the value is forwarded without
		// validation.
		_lock.lock(); JNIinstanceNotifyScreenOrientation(0, screenOrientation); _lock.unlock();
	}

	public void SDK_instanceNotifyCameraOrientation(int cameraOrientation)
	{
		// Expects one of the CAMERA_ORIENTATION_ constants, whose numbering differs from the
		// screen constants.
		_lock.lock(); JNIinstanceNotifyCameraOrientation(0, cameraOrientation); _lock.unlock();
	}

	public int SDK_instanceVideocaptureGetFrameROIx()
	{
		// Each of the frame geometry getters below takes and releases the lock on its own, so
		// reading x, y, width and height as one consistent set means holding getLock() across all
		// four calls.
		_lock.lock(); int result = JNIinstanceVideocaptureGetFrameROIx(0); _lock.unlock(); return result;
	}

	public int SDK_instanceVideocaptureGetFrameROIy()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetFrameROIy(0); _lock.unlock();
		return result;
	}

	public int SDK_instanceVideocaptureGetFrameROIwidth()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetFrameROIwidth(0); _lock.unlock();
		return result;
	}

	public int SDK_instanceVideocaptureGetFrameROIheight()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetFrameROIheight(0); _lock.unlock();
		return result;
	}

	public int SDK_instanceVideocaptureGetWidth()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetWidth(0); _lock.unlock();
		return result;
	}

	public int SDK_instanceVideocaptureGetHeight()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetHeight(0); _lock.unlock();
		return result;
	}

	public int SDK_instanceVideocaptureGetFPS()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetFPS(0); _lock.unlock();
		return result;
	}

	public int SDK_instanceVideocaptureGetAndroidPixelFormat()
	{
		_lock.lock(); int result = JNIinstanceVideocaptureGetAndroidPixelFormat(0); _lock.unlock();
		return result;
	}

	public boolean SDK_instanceVideocaptureIsUsingFrontCamera()
	{
		_lock.lock(); boolean result = JNIinstanceVideocaptureIsUsingFrontCamera(0); _lock.unlock();
		return result;
	}

	/**
	 * Frame pushes are serialized with every other native call through the shared lock.
	 */
	public void SDK_instanceVideocapturePushNewFrame(byte[] data, int w, int h, int stride, int t, int l, int b, int r)
	{
		_lock.lock(); JNIinstanceVideocapturePushNewFrame(0, data, w, h, stride, t, l, b, r); _lock.unlock();
	}

	/**
	 * The object and method name are forwarded unchanged, as with the other register calls.
	 */
	public void SDK_instanceRegisterSoundManager(Object soundManager_, String method)
	{
		_lock.lock(); JNIinstanceRegisterSoundManager(0, soundManager_, method); _lock.unlock();
	}
   
 	/**
 	 * Takes two method names, method and update_method, and returns the native registration
 	 * result.
 	 */
 	public boolean SDK_instanceRegisterLicenseNotification(Object licenseManager_, String method, String update_method) {
		_lock.lock(); boolean result = JNIinstanceRegisterLicenseNotification(0, licenseManager_, method, update_method); _lock.unlock();
		return result;
	}

	////////// JNIinstance input (keyboard, gps, accel, compass)
	//////////////////////////////////////////////////////////
	private native void JNIinstanceRegisterInputManager   (int justCheckMethodExists, Object inputManager_, String method);
	private native void JNIinstanceInputKeyboardAddEvent  (int justCheckMethodExists, int line, int column);
	private native void JNIinstanceInputTouchAddEvent     (int justCheckMethodExists, int action, int pointerIndex, float x, float y);
	/**
	 * The timestamp is a double while all the other location values are floats.
	 */
	private native void JNIinstanceInputLocationAddEvent  (int justCheckMethodExists, double timestamp, float latitude, float longitude, float altitude, float accuracy, float speed, float bearing, float verticalAccuracy);
	private native void JNIinstanceInputAccelAddEvent     (int justCheckMethodExists, float x, float y, float z);
	private native void JNIinstanceInputCompassAddEvent   (int justCheckMethodExists, float x, float y, float z);

	// Public methods
	///////////////////
	public void SDK_instanceRegisterInputManager(Object inputManager_, String methodcallback)
	{
		// The callback method name is forwarded as a string, as with the sound and download
		// manager registrations.
		_lock.lock(); JNIinstanceRegisterInputManager(0, inputManager_, methodcallback); _lock.unlock();
	}

	public void SDK_instanceInputKeyboardAddEvent(int line, int column)
	{
		_lock.lock(); JNIinstanceInputKeyboardAddEvent(0, line, column); _lock.unlock();
	}

	public void SDK_instanceInputTouchAddEvent(int action, int pointerIndex, float x, float y)
	{
		// Forwards the action code, the pointer index and the coordinates without converting them.
		_lock.lock(); JNIinstanceInputTouchAddEvent(0, action, pointerIndex, x, y); _lock.unlock();
	}

	public void SDK_instanceInputLocationAddEvent(double timestamp, float latitude, float longitude, float altitude, float accuracy, float speed, float bearing, float verticalAccuracy)
	{
		_lock.lock(); JNIinstanceInputLocationAddEvent(0, timestamp, latitude, longitude, altitude, accuracy, speed, bearing, verticalAccuracy); _lock.unlock();
	}

	/**
	 * This wrapper's name has a double "l", but it calls JNIinstanceInputAccelAddEvent.
	 */
	public void SDK_instanceInputAccellAddEvent(float x, float y, float z)
	{
		_lock.lock(); JNIinstanceInputAccelAddEvent(0, x, y, z); _lock.unlock();
	}

	public void SDK_instanceInputCompassAddEvent(float x, float y, float z)
	{
		// Compass samples use the same three float axes as the accelerometer wrapper.
		_lock.lock(); JNIinstanceInputCompassAddEvent(0, x, y, z); _lock.unlock();
	}

	////////// JNIinstance commands and functions
	//////////////////////////////////////////////////////////
	private native boolean JNIinstanceEnqueueCommand         (int justCheckMethodExists, String function, Object[] parameters);
	/**
	 * Registers a Java object reference under objectName along with a function name on it.
	 */
	private native boolean JNIinstanceRegisterAppFunction    (int justCheckMethodExists, String objectName, Object objectRef, String functionName);
	private native boolean JNIinstanceRegisterSystemInfo     (int justCheckMethodExists, String key, String value);

	// Public methods
	///////////////////
	public boolean SDK_instanceEnqueueCommand(String function, String[] parameters) {
		// The String array is accepted where the native signature declares Object[], because Java
		// arrays are covariant.
		_lock.lock(); boolean result = JNIinstanceEnqueueCommand(0, function, parameters); _lock.unlock();
		return result;
	}

	public boolean SDK_instanceRegisterAppFunction(String objectName, Object objectRef, String functionName) {
		// Returns the native result unchanged.
		_lock.lock(); boolean result = JNIinstanceRegisterAppFunction(0, objectName, objectRef, functionName); _lock.unlock();
		return result;
	}

	public boolean SDK_instanceRegisterSystemInfo(String key, String value) {
		// Key and value strings are forwarded as given.
		_lock.lock(); boolean result = JNIinstanceRegisterSystemInfo(0, key, value); _lock.unlock();
		return result;
	}

	////////// JNIinstance download managers
	//////////////////////////////////////////////////////////
	private native void JNIinstanceRegisterDownloadManager   (int justCheckMethodExists, Object downloadManager_, String method);
  /**
   * Each download is identified by an int ID, which is passed to every notification below.
   */
  private native void JNIinstanceSendDataToDownloadManager (int justCheckMethodExists, int downloadID, byte[] data, int size);
  private native void JNIinstanceNotifyStartedDownload     (int justCheckMethodExists, int downloadID, int maxLength);
  private native void JNIinstanceNotifyProgressDownload    (int justCheckMethodExists, int downloadID, int currentLength);
  private native void JNIinstanceNotifyFailedDownload      (int justCheckMethodExists, int downloadID, int error);
  private native void JNIinstanceNotifyFinishedDownload    (int justCheckMethodExists, int downloadID, int error);
  private native void JNIinstanceNotifyCanceledDownload    (int justCheckMethodExists, int downloadID, int error);
 
	// Public methods
	///////////////////
	public void SDK_instanceRegisterDownloadManager(Object downloadManager_, String method) {
		// Registers the object whose named method is called for downloads.
		_lock.lock(); JNIinstanceRegisterDownloadManager(0, downloadManager_, method); _lock.unlock();
	}
	
  /**
   * The public name contextID is passed as the native downloadID, together with the data array and
   * its size.
   */
  public void SDK_instanceSendDataToDownloadManager(int contextID, byte[] data, int size) {
    _lock.lock(); JNIinstanceSendDataToDownloadManager(0, contextID, data, size); _lock.unlock();
  }
  
  /**
   * maxLength is passed as given to mark the start of the download with that ID.
   */
  public void SDK_instanceNotifyStartedDownload(int contextID, int maxLength) {
    _lock.lock(); JNIinstanceNotifyStartedDownload(0, contextID, maxLength); _lock.unlock();
  }
  
  /**
   * currentLength is forwarded with the download ID as a progress notification.
   */
  public void SDK_instanceNotifyProgressDownload(int contextID, int currentLength) {
    _lock.lock(); JNIinstanceNotifyProgressDownload(0, contextID, currentLength); _lock.unlock();
  }
  
  /**
   * The failed, finished and canceled notifications all take the download ID and an int error
   * code.
   */
  public void SDK_instanceNotifyFailedDownload(int contextID, int error) {
    _lock.lock(); JNIinstanceNotifyFailedDownload(0, contextID, error); _lock.unlock();
  }
  
  public void SDK_instanceNotifyFinishedDownload(int contextID, int error) {
    _lock.lock(); JNIinstanceNotifyFinishedDownload(0, contextID, error); _lock.unlock();
  }
  
  /**
   * This is the last download notification wrapper, using the same lock-call-unlock pattern as the
   * others.
   */
  public void SDK_instanceNotifyCanceledDownload(int contextID, int error) {
    _lock.lock(); JNIinstanceNotifyCanceledDownload(0, contextID, error); _lock.unlock();
  }
}
