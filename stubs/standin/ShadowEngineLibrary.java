package standin;

import android.graphics.ImageFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ti.dfusionmobile.tiInterface;

/**
 * STAND-IN for the engine library libtiAndroidAR2, which exists only as a device's native library:
 * a Robolectric shadow of tiInterface implementing its private native JNI methods. It is an engine
 * that renders nothing: it keeps its global and instance state, answers the video capture settings
 * (the capture* fields; -1 while no instance is open) and keeps what it receives (frames, input,
 * commands, downloads) in public fields for the caller. A call with justCheckMethodExists == 1 is
 * tiInterface's probe and does nothing.
 *
 * It validates no licence: every load calls the registered licence notification with a message
 * and returns false.
 *
 * What the engine does by itself is offered as calls: callAppFunction calls an app function
 * registered by name, and call makes the engine's calls on the registered managers
 * (soundManager, inputManager, downloadManager) by their method names.
 *
 * Robolectric resets no static state of custom shadows: a caller starts with reset().
 */
@Implements(tiInterface.class)
public class ShadowEngineLibrary {

	public static final String VERSION = "stand-in-engine-1";
	public static final String LICENCE_MESSAGE = "the engine stand-in validates no licence";

	private static final String LOGTAG = "EngineStandIn";

	/** A frame pushed by the camera side, with its size, format and region. */
	public static class Frame {
		public final byte[] data;
		public final int width, height, format, x, y, roiWidth, roiHeight;

		Frame(byte[] data, int width, int height, int format, int x, int y, int roiWidth, int roiHeight) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.format = format;
			this.x = x;
			this.y = y;
			this.roiWidth = roiWidth;
			this.roiHeight = roiHeight;
		}
	}

	/** A library built without JNIglobalInitialize: calling it throws UnsatisfiedLinkError, as JNI does. */
	public static boolean lacksGlobalInitialize;
	public static boolean globalInitialized;
	public static String userAppDataDirectory;

	public static boolean opened;
	public static int rendererCode;
	public static String custom;
	public static String appId;
	public static String scenario;
	/** width, height, display width, display height */
	public static int[] renderingSize;
	public static int framesRendered;
	public static int screenOrientation;
	public static int cameraOrientation;
	public static final Map<String, String> systemInfo = Collections.synchronizedMap(new HashMap<>());
	/** name to { object, method name } */
	public static final Map<String, Object[]> appFunctions = new ConcurrentHashMap<>();
	public static Object soundManager;
	public static Object inputManager;
	public static Object downloadManager;
	public static Object licenceObject;
	public static String licenceMethod;

	public static int captureWidth;
	public static int captureHeight;
	public static int captureFps;
	public static int captureFormat;
	public static boolean captureFrontCamera;

	public static final List<Frame> frames = new CopyOnWriteArrayList<>();
	/** The calls received, as "open 0", "load app scenario", "touch 0 1 10.0 20.0", "finished 3 0"... */
	public static final List<String> events = new CopyOnWriteArrayList<>();
	public static final Map<Integer, ByteArrayOutputStream> downloads = new ConcurrentHashMap<>();

	static {
		reset();
	}

	public static void reset() {
		lacksGlobalInitialize = false;
		globalInitialized = false;
		userAppDataDirectory = null;
		opened = false;
		rendererCode = -1;
		custom = null;
		appId = null;
		scenario = null;
		renderingSize = null;
		framesRendered = 0;
		screenOrientation = 0;
		cameraOrientation = 0;
		systemInfo.clear();
		appFunctions.clear();
		soundManager = inputManager = downloadManager = licenceObject = null;
		licenceMethod = null;
		captureWidth = 640;
		captureHeight = 480;
		captureFps = 30;
		captureFormat = ImageFormat.NV21;
		captureFrontCamera = false;
		frames.clear();
		events.clear();
		downloads.clear();
	}

	private static void record(String event) {
		events.add(event);
		Log.i(LOGTAG, event);
	}

	// ---- engine-side calls, for the example and the tests

	/** The engine calling the app function registered under name, as JNI reaches private methods. */
	public static Object callAppFunction(String name, String... args) throws Exception {
		Object[] f = appFunctions.get(name);
		if (f == null)
			throw new IllegalStateException("no app function registered as " + name);
		return invokeDeclared(f[0], (String) f[1], String[].class, args);
	}

	private static Object invokeDeclared(Object target, String method, Class<?> parameterType, Object argument) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(method, parameterType);
				m.setAccessible(true);
				return m.invoke(target, argument);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + method);
	}

	/** The engine calling a registered manager's method by its name. */
	public static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return m.invoke(target, args);
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + method);
	}

	// ---- JNIglobal

	@Implementation
	protected boolean JNIglobalInitialize(int justCheckMethodExists) {
		if (lacksGlobalInitialize)
			throw new UnsatisfiedLinkError("JNIglobalInitialize");
		if (justCheckMethodExists == 1)
			return false;
		globalInitialized = true;
		return true;
	}

	@Implementation
	protected void JNIglobalTerminate(int justCheckMethodExists) {
		if (justCheckMethodExists == 1)
			return;
		globalInitialized = false;
	}

	@Implementation
	protected void JNIglobalSetCustomUserAppDataDirectory(int justCheckMethodExists, String appData) {
		if (justCheckMethodExists == 1)
			return;
		userAppDataDirectory = appData;
	}

	// ---- JNIinstance

	@Implementation
	protected String JNIinstanceGetVersion(int justCheckMethodExists) {
		return VERSION;
	}

	@Implementation
	protected boolean JNIinstanceOpen(int justCheckMethodExists, int sdkProperties) {
		if (justCheckMethodExists == 1)
			return false;
		opened = true;
		rendererCode = sdkProperties;
		record("open " + sdkProperties);
		return true;
	}

	@Implementation
	protected void JNIinstanceClose(int justCheckMethodExists) {
		if (justCheckMethodExists == 1)
			return;
		opened = false;
		appId = null;
		scenario = null;
		appFunctions.clear();
		record("close");
	}

	@Implementation
	protected boolean JNIinstanceIsOpened(int justCheckMethodExists) {
		return justCheckMethodExists != 1 && opened;
	}

	@Implementation
	protected void JNIinstanceSetCustom(int justCheckMethodExists, String customString) {
		if (justCheckMethodExists == 1)
			return;
		custom = customString;
	}

	@Implementation
	protected boolean JNIinstanceUnload(int justCheckMethodExists) {
		if (justCheckMethodExists == 1)
			return false;
		scenario = null;
		record("unload");
		return true;
	}

	@Implementation
	protected boolean JNIinstanceLoad(int justCheckMethodExists, String modelStr, String trackerConfigStr) {
		if (justCheckMethodExists == 1)
			return false;
		appId = modelStr;
		scenario = trackerConfigStr;
		record("load " + modelStr + " " + trackerConfigStr);
		if (licenceObject != null) {
			try {
				invokeDeclared(licenceObject, licenceMethod, String.class, LICENCE_MESSAGE);
			} catch (Exception e) {
				Log.e(LOGTAG, "licence notification failed: " + e);
			}
		}
		return false;
	}

	@Implementation
	protected void JNIinstanceRenderingResize(int justCheckMethodExists, int w, int h, int displayW, int displayH) {
		if (justCheckMethodExists == 1)
			return;
		renderingSize = new int[] { w, h, displayW, displayH };
	}

	@Implementation
	protected void JNIinstanceRenderingRender(int justCheckMethodExists) {
		if (justCheckMethodExists != 1 && opened)
			framesRendered++;
	}

	// ---- JNIinstance videocapture

	@Implementation
	protected void JNIinstanceNotifyScreenOrientation(int justCheckMethodExists, int orientation) {
		if (justCheckMethodExists != 1)
			screenOrientation = orientation;
	}

	@Implementation
	protected void JNIinstanceNotifyCameraOrientation(int justCheckMethodExists, int orientation) {
		if (justCheckMethodExists != 1)
			cameraOrientation = orientation;
	}

	private static int captureSetting(int justCheckMethodExists, int value) {
		return (justCheckMethodExists == 1 || !opened) ? -1 : value;
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetWidth(int justCheckMethodExists) {
		return captureSetting(justCheckMethodExists, captureWidth);
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetHeight(int justCheckMethodExists) {
		return captureSetting(justCheckMethodExists, captureHeight);
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetFPS(int justCheckMethodExists) {
		return captureSetting(justCheckMethodExists, captureFps);
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetAndroidPixelFormat(int justCheckMethodExists) {
		return captureSetting(justCheckMethodExists, captureFormat);
	}

	@Implementation
	protected boolean JNIinstanceVideocaptureIsUsingFrontCamera(int justCheckMethodExists) {
		return justCheckMethodExists != 1 && opened && captureFrontCamera;
	}

	@Implementation
	protected void JNIinstanceVideocapturePushNewFrame(int justCheckMethodExists, byte[] data, int w, int h, int format,
			int x, int y, int roiWidth, int roiHeight) {
		if (justCheckMethodExists == 1)
			return;
		frames.add(new Frame(data.clone(), w, h, format, x, y, roiWidth, roiHeight));
	}

	@Implementation
	protected void JNIinstanceRegisterSoundManager(int justCheckMethodExists, Object soundManager_, String method) {
		if (justCheckMethodExists != 1)
			soundManager = soundManager_;
	}

	@Implementation
	protected boolean JNIinstanceRegisterLicenseNotification(int justCheckMethodExists, Object licenseManager_,
			String method, String update_method) {
		if (justCheckMethodExists == 1)
			return false;
		licenceObject = licenseManager_;
		licenceMethod = update_method;
		return true;
	}

	// ---- JNIinstance input

	@Implementation
	protected void JNIinstanceRegisterInputManager(int justCheckMethodExists, Object inputManager_, String method) {
		if (justCheckMethodExists != 1)
			inputManager = inputManager_;
	}

	@Implementation
	protected void JNIinstanceInputKeyboardAddEvent(int justCheckMethodExists, int keyCode, int action) {
		if (justCheckMethodExists != 1)
			record("key " + keyCode + " " + action);
	}

	@Implementation
	protected void JNIinstanceInputTouchAddEvent(int justCheckMethodExists, int phase, int pointerId, float x, float y) {
		if (justCheckMethodExists != 1)
			record("touch " + phase + " " + pointerId + " " + x + " " + y);
	}

	@Implementation
	protected void JNIinstanceInputLocationAddEvent(int justCheckMethodExists, double timestamp, float latitude,
			float longitude, float altitude, float accuracy, float speed, float bearing, float verticalAccuracy) {
		if (justCheckMethodExists != 1)
			record("location " + latitude + " " + longitude + " " + altitude + " " + accuracy);
	}

	@Implementation
	protected void JNIinstanceInputAccelAddEvent(int justCheckMethodExists, float x, float y, float z) {
		if (justCheckMethodExists != 1)
			record("accel " + x + " " + y + " " + z);
	}

	@Implementation
	protected void JNIinstanceInputCompassAddEvent(int justCheckMethodExists, float x, float y, float z) {
		if (justCheckMethodExists != 1)
			record("compass " + x + " " + y + " " + z);
	}

	// ---- JNIinstance commands and functions

	@Implementation
	protected boolean JNIinstanceEnqueueCommand(int justCheckMethodExists, String function, Object[] parameters) {
		if (justCheckMethodExists == 1)
			return false;
		StringBuilder event = new StringBuilder("command ").append(function);
		for (Object p : parameters)
			event.append(' ').append(p);
		record(event.toString());
		return true;
	}

	@Implementation
	protected boolean JNIinstanceRegisterAppFunction(int justCheckMethodExists, String objectName, Object objectRef,
			String functionName) {
		if (justCheckMethodExists == 1)
			return false;
		if (objectRef == null)
			appFunctions.remove(objectName);
		else
			appFunctions.put(objectName, new Object[] { objectRef, functionName });
		return true;
	}

	@Implementation
	protected boolean JNIinstanceRegisterSystemInfo(int justCheckMethodExists, String key, String value) {
		if (justCheckMethodExists == 1)
			return false;
		systemInfo.put(key, value);
		return true;
	}

	// ---- JNIinstance download manager

	@Implementation
	protected void JNIinstanceRegisterDownloadManager(int justCheckMethodExists, Object downloadManager_, String method) {
		if (justCheckMethodExists != 1)
			downloadManager = downloadManager_;
	}

	@Implementation
	protected void JNIinstanceSendDataToDownloadManager(int justCheckMethodExists, int downloadID, byte[] data, int size) {
		if (justCheckMethodExists == 1)
			return;
		downloads.computeIfAbsent(downloadID, id -> new ByteArrayOutputStream()).write(data, 0, size);
		events.add("data " + downloadID + " " + size);
	}

	@Implementation
	protected void JNIinstanceNotifyStartedDownload(int justCheckMethodExists, int downloadID, int maxLength) {
		if (justCheckMethodExists != 1)
			record("started " + downloadID + " " + maxLength);
	}

	@Implementation
	protected void JNIinstanceNotifyProgressDownload(int justCheckMethodExists, int downloadID, int currentLength) {
		if (justCheckMethodExists != 1)
			events.add("progress " + downloadID + " " + currentLength);
	}

	@Implementation
	protected void JNIinstanceNotifyFailedDownload(int justCheckMethodExists, int downloadID, int error) {
		if (justCheckMethodExists != 1)
			record("failed " + downloadID + " " + error);
	}

	@Implementation
	protected void JNIinstanceNotifyFinishedDownload(int justCheckMethodExists, int downloadID, int error) {
		if (justCheckMethodExists != 1)
			record("finished " + downloadID + " " + error);
	}

	@Implementation
	protected void JNIinstanceNotifyCanceledDownload(int justCheckMethodExists, int downloadID, int error) {
		if (justCheckMethodExists != 1)
			record("canceled " + downloadID + " " + error);
	}
}
