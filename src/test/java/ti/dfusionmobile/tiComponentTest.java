package ti.dfusionmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.google.android.gles_jni.EGLImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowEngineLibrary;
import standin.ShadowGLSurfaceView;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.render.tiEGLContext;
import ti.dfusionmobile.render.tiSurfaceView;

public class tiComponentTest extends ComponentTestBase {

	@Test
	public void componentReportsTheDeviceFacts() {
		assertEquals(17, component.getAndroidAPIVersion());
		assertEquals("robolectric", component.getDeviceModel());
		assertEquals(2, component.getNumberOfCameras());
		assertTrue(component.getHasBackCamera());
		assertTrue(component.getHasFrontCamera());
		assertTrue(tiHwSwInfo.getFSAAIsSupported());
		assertEquals(EGLImpl.MAX_SAMPLES, tiHwSwInfo.getFSAAMax());
	}

	@Test
	public void settingsMadeBeforeInitializeReachTheEngine() {
		component.setRendererType(tiComponent.TI_RENDERER_GLES2);
		component.postRequest(tiComponent.REQ__SET_EGL_CONTEXT_SCHEME, new String[] { "default" });
		component.setCustom("custom data");
		component.setCustomUserAppDataDirectory("/data/ti");
		tiComponent.setDisplayForcedOrientation(180);
		startAndDraw(3);

		assertEquals(2, ShadowEngineLibrary.rendererCode);
		assertEquals(2, (int) ReflectionHelpers.getField(surfaceView, "mEGLContextClientVersion"));
		assertTrue(ShadowLog.getLogsForTag(tiEGLContext.class.getName()).get(0).msg.startsWith("EGL context scheme : default"));
		assertEquals("custom data", ShadowEngineLibrary.custom);
		assertEquals("/data/ti", ShadowEngineLibrary.userAppDataDirectory);
		assertEquals(tiInterface.SCREEN_ORIENTATION_180_DEG, ShadowEngineLibrary.screenOrientation);
	}

	@Test
	public void fsaaRequestGivesAMultisampledConfig() {
		component.postRequest(tiComponent.REQ__SET_FSAA, new String[] { "4" });
		startAndDraw(1);

		assertEquals(4, surfaceView.getFsaaUsed());
		assertTrue(glThread().getGLCalls().contains("glEnable[" + GL10.GL_MULTISAMPLE + "]"));
	}

	private int fsaaUsedAfterRequests(String... values) {
		tiComponent c = new tiComponent(activity);
		for (String value : values) {
			c.postRequest(tiComponent.REQ__SET_FSAA, new String[] { value });
		}
		FrameLayout l = new FrameLayout(activity);
		c.initialize(l);
		tiSurfaceView view = (tiSurfaceView) l.findViewById(2);
		view.surfaceCreated(view.getHolder());
		((ShadowGLSurfaceView) Shadow.extract(view)).runGLThreadTurn();
		return view.getFsaaUsed();
	}

	@Test
	public void fsaaRequestRules() {
		assertEquals("-1 asks for none", 0, fsaaUsedAfterRequests("-1"));
		assertEquals("an unparsable value keeps the one before", 2, fsaaUsedAfterRequests("2", "many"));
		assertEquals("more samples than the GPU has fall back to none", 0, fsaaUsedAfterRequests("8"));
		assertEquals(0, fsaaUsedAfterRequests());
	}

	@Test
	public void initializePutsTheSurfaceViewInTheLayout() {
		assertFalse(component.initialize(null));

		assertTrue(component.initialize(layout));
		assertEquals(3, layout.getId());
		GLSurfaceView view = (GLSurfaceView) layout.findViewById(2);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());

		FrameLayout other = new FrameLayout(activity);
		other.setId(7);
		assertTrue(new tiComponent(activity).initialize(other, false));
		assertEquals(7, other.getId());
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, ((GLSurfaceView) other.findViewById(2)).getRenderMode());
	}

	@Test
	public void framesOpenTheEngineAndLoadTheScenario() {
		startWithScenario("scenario", 3);

		assertTrue(component.isInitialized());
		assertEquals(0, ShadowEngineLibrary.rendererCode);
		DisplayMetrics display = activity.getApplicationContext().getResources().getDisplayMetrics();
		assertArrayEquals(new int[] { 480, 800, display.widthPixels, display.heightPixels }, ShadowEngineLibrary.renderingSize);
		assertEquals("android", ShadowEngineLibrary.systemInfo.get("system-name"));
		assertTrue(ShadowEngineLibrary.appFunctions.containsKey("INTERNAL_attachCameraHandler"));
		assertTrue(ShadowEngineLibrary.appFunctions.containsKey("INTERNAL_detachCameraHandler"));
		assertEquals(activity.getPackageName(), ShadowEngineLibrary.appId);
		assertEquals("scenario", ShadowEngineLibrary.scenario);
		assertEquals(tiInterface.SCREEN_ORIENTATION_0_DEG, ShadowEngineLibrary.screenOrientation);
		assertEquals(3, ShadowEngineLibrary.framesRendered);
	}

	@Test
	public void softwareRendererGetsTheNoGpuDialogAndNoEngine() {
		ShadowGLSurfaceView.rendererName = "Android PixelFlinger 1.4";
		startAndDraw(3);

		assertFalse(ShadowEngineLibrary.opened);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("HW is not compatible : no GPU detected.", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unloadThenLoadAnotherScenario() {
		startWithScenario("a", 2);

		component.unloadScenario();
		assertNull(ShadowEngineLibrary.scenario);
		component.loadScenario("b");
		draw(1);
		assertEquals("b", ShadowEngineLibrary.scenario);
	}

	@Test
	public void pauseAndPlayFollowAfterTheNextFrame() {
		startAndDraw(2);
		assertTrue(component.isScenarioPaused());

		component.playScenario();
		assertTrue(component.isScenarioPaused());
		draw(1);
		assertFalse(component.isScenarioPaused());

		component.pauseScenario();
		draw(1);
		assertTrue(component.isScenarioPaused());
	}

	private static List<String> eventsStartingWith(String prefix) {
		return ShadowEngineLibrary.events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	public void onlyUsAsciiCommandsReachTheEngine() {
		startAndDraw(2);
		component.enqueueCommand("cmd", new String[] { "a", "b" });
		component.enqueueCommand("cmd\u00e9", new String[] { "a" });
		component.enqueueCommand("cmd", new String[] { "a", "\u00e9" });

		assertEquals(Arrays.asList("command cmd a b"), eventsStartingWith("command"));
	}

	@Test
	public void engineCallsTheRegisteredCommunicationCallback() throws Exception {
		final String[][] received = new String[1][];
		Object app = new Object() {
			@SuppressWarnings("unused")
			private void onEngineCall(String[] args) {
				received[0] = args;
			}
		};
		startAndDraw(1);
		component.registerCommunicationCallback("X", app, "onEngineCall");
		draw(1);

		ShadowEngineLibrary.callAppFunction("X", "1", "two");
		assertArrayEquals(new String[] { "1", "two" }, received[0]);
	}

	@Test
	public void licenceRefusalShowsOneDefaultDialogUntilTheNextLoad() {
		startWithScenario("a", 2);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("License problem: " + ShadowEngineLibrary.LICENCE_MESSAGE, shadowOf(dialog).getMessage().toString());
		// the reload after onPause/onResume is refused again, without a second dialog
		component.onPause();
		component.onResume();
		draw(3);
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		component.loadScenario("b");
		draw(1);
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void licenceRefusalReachesTheAppsOwnCallback() {
		final String[] received = new String[1];
		Object app = new Object() {
			@SuppressWarnings("unused")
			public void onLicence(String message) {
				received[0] = message;
			}
		};
		assertTrue(component.registerNotificationLicense(app, "onLicence"));
		startAndDraw(2);

		assertEquals(ShadowEngineLibrary.LICENCE_MESSAGE, received[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pauseAndResumeReopenTheInstanceAndReloadTheScenario() {
		startWithScenario("a", 2);
		ShadowEngineLibrary.events.clear();

		component.onPause();
		assertFalse(ShadowEngineLibrary.opened);
		component.onResume();
		draw(2);

		assertEquals(Arrays.asList("close", "open 0", "load " + activity.getPackageName() + " a"), ShadowEngineLibrary.events);
		assertTrue(ShadowEngineLibrary.appFunctions.containsKey("INTERNAL_attachCameraHandler"));

		component.loadScenario("b");
		component.onPause();
		component.onResume();
		draw(2);
		assertEquals("a load asked for before the pause is kept", "b", ShadowEngineLibrary.scenario);
	}

	// kept: its finalizer would terminate the engine and drop the lock that all instances share
	private static tiInterface interfaceOverABrokenLibrary;

	@Test
	public void aLibraryLackingAFunctionIsOnlyLogged() {
		tiInterface engine = tiInterface.getInstance();
		ReflectionHelpers.setStaticField(tiInterface.class, "_instance", null);
		ShadowEngineLibrary.lacksGlobalInitialize = true;
		try {
			new tiComponent(activity);
			interfaceOverABrokenLibrary = tiInterface.getInstance();
		} finally {
			ReflectionHelpers.setStaticField(tiInterface.class, "_instance", engine);
		}
		assertTrue(ShadowLog.getLogsForTag(tiInterface.class.getName()).stream()
				.anyMatch(log -> log.msg.startsWith("ERROR: AndroidAR2 SDK JNI tiInterface is broken.")));
	}

	@Test
	public void aCallerHoldingTheEngineLockCanStillCallIt() throws Exception {
		ReentrantLock lock = (ReentrantLock) tiInterface.getLock();
		Thread waiting = new Thread(() -> tiInterface.getInstance().SDK_instanceIsOpened());
		Thread holding = new Thread(() -> {
			lock.lock();
			waiting.start();
			while (!lock.hasQueuedThread(waiting))
				Thread.yield();
			tiInterface.getInstance().SDK_instanceIsOpened();
			lock.unlock();
		});
		waiting.setDaemon(true);
		holding.setDaemon(true);
		holding.start();
		holding.join(5000);
		waiting.join(5000);
		assertFalse("deadlocked", holding.isAlive() || waiting.isAlive());
	}

	@Test
	public void surfaceDestroyedClosesTheInstanceAndReleasesTheRenderer() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		startAndDraw(2);
		ShadowEngineLibrary.call(ShadowEngineLibrary.inputManager, "acquireDevice", tiInputManager.DEVICE_ACCELEROMETER);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());

		surfaceView.surfaceDestroyed(surfaceView.getHolder());
		assertFalse(ShadowEngineLibrary.opened);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void terminateUnregistersClosesAndRemovesTheView() {
		startWithScenario("a", 2);

		assertTrue(component.terminate());
		assertFalse(ShadowEngineLibrary.appFunctions.containsKey("INTERNAL_attachCameraHandler"));
		assertFalse(ShadowEngineLibrary.appFunctions.containsKey("INTERNAL_detachCameraHandler"));
		assertFalse(ShadowEngineLibrary.opened);
		assertNull(layout.findViewById(2));

		component.loadScenario("b");
		component.playScenario();
		component.registerCommunicationCallback("X", this, "toString");
		draw(3);
		assertNull(ShadowEngineLibrary.scenario);
		assertFalse(ShadowEngineLibrary.appFunctions.containsKey("X"));
		assertFalse(component.isScenarioPaused());
	}

	@Test
	public void versionShowsBothLibrariesAndTheirMismatch() {
		String version = component.getVersion();

		assertTrue(version.contains("Native library version : " + ShadowEngineLibrary.VERSION));
		assertTrue(version.contains("Java   library version : " + tiVersion.getVersion()));
		assertTrue(version.contains("INTERNAL INCOHERENCY"));
	}
}
