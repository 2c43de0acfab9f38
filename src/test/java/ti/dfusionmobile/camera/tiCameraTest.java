/*
 * Drives the camera as the engine does, through the component's INTERNAL_ app functions, and
 * checks what the engine receives: the frames pushed, the camera that was opened, its parameters,
 * the orientation, the render requests, autofocus, pause and release. Each test starts the
 * component through the base class and draws GL-thread turns one at a time. It reaches the android
 * Camera by reflection, from the component's handler through its tiCamera. ShadowEngineLibrary
 * records the pushed frames in order, and lastFrame reads the newest one.
 */
package ti.dfusionmobile.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowEngineLibrary;
import standin.ShadowEngineLibrary.Frame;
import ti.dfusionmobile.ComponentTestBase;
import ti.dfusionmobile.tiComponent;
import ti.dfusionmobile.tiInterface;

/** The camera that the engine attaches through the component's INTERNAL_ app functions. */
public class tiCameraTest extends ComponentTestBase {

	/**
	 * Posted before start, with no arguments, so that it already holds when the camera attaches.
	 */
	private static final String REQ_VIDEO_IN_FULL_PUSH_MODE = "5189A60867B347DC88819CF62A23450F";

	private void attachCamera() throws Exception {
		ShadowEngineLibrary.callAppFunction("INTERNAL_attachCameraHandler");
	}

	private tiCameraPreview preview() {
		// Id 1 is the preview view and id 2 the surface view; the lookup gives null once no
		// preview is in the layout.
		return (tiCameraPreview) layout.findViewById(1);
	}

	private Camera camera() {
		// Follows the fields component._cameraHandler, then its _camera (a tiCamera), then that
		// object's own _camera, so each call sees whichever Camera is open right now.
		Object handler = ReflectionHelpers.getField(component, "_cameraHandler");
		tiCamera camera = ReflectionHelpers.getField(handler, "_camera");
		return ReflectionHelpers.getField(camera, "_camera");
	}

	private Frame lastFrame() {
		// Needs at least one recorded frame; on an empty list the index is -1 and get throws.
		return ShadowEngineLibrary.frames.get(ShadowEngineLibrary.frames.size() - 1);
	}

	/** initialize, frames until the app functions are registered, the engine's attach, play. */
	private void startPlayingCamera(boolean waitRenderRequest) throws Exception {
		start(waitRenderRequest);
		draw(1);
		// With rendering on request, a turn draws only after requestRender, so each later draw is
		// preceded by one.
		surfaceView.requestRender();
		draw(1);
		attachCamera();
		component.playScenario();
		surfaceView.requestRender();
		draw(1);
	}

	@Test
	public void attachedCameraPushesItsFramesToTheEngine() throws Exception {
		startPlayingCamera(true);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(component.isUsingFrontCamera());
		Frame neutral = lastFrame();
		// A 640x480 NV21 frame is 640*480 = 307200 luma bytes followed by 153600 interleaved
		// chroma bytes, 460800 in all. The asserts sample the first luma byte and the first two
		// chroma bytes of the frame pushed before any camera frame.
		assertEquals(640 * 480 * 3 / 2, neutral.data.length);
		assertEquals(0x10, neutral.data[0]);
		assertEquals(0x7F, neutral.data[640 * 480]);
		assertEquals((byte) 0x80, neutral.data[640 * 480 + 1]);
		assertEquals(tiInterface.CAMERA_ORIENTATION_90_DEG, ShadowEngineLibrary.cameraOrientation);

		// The camera is already started, so creating the preview surface sets the display and
		// starts the preview.
		preview().surfaceCreated(preview().getHolder());
		assertTrue(shadowOf(camera()).isPreviewing());
		byte[] image = new byte[640 * 480 * 3 / 2];
		Arrays.fill(image, (byte) 42);
		shadowOf(camera()).invokePreviewCallback(image);
		byte[] sent = image.clone();
		// The engine must receive the bytes as they were at callback time: it gets the 42s even
		// though the buffer now holds 7s.
		Arrays.fill(image, (byte) 7); // the camera fills the buffer it was given back with the next frame
		draw(1);

		Frame frame = lastFrame();
		assertArrayEquals(sent, frame.data);
		assertArrayEquals(new int[] { 640, 480, ImageFormat.NV21, 0, 0, 640, 480 },
				new int[] { frame.width, frame.height, frame.format, frame.x, frame.y, frame.roiWidth, frame.roiHeight });
	}

	@Test
	public void engineSettingsChooseTheFrontCameraAndAdaptedSizes() throws Exception {
		ShadowEngineLibrary.captureFrontCamera = true;
		ShadowEngineLibrary.captureWidth = 800;
		ShadowEngineLibrary.captureHeight = 600;
		ShadowEngineLibrary.captureFps = 25;
		startPlayingCamera(true);

		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(component.isUsingFrontCamera());
		Camera.Parameters parameters = camera().getParameters();
		assertEquals(800, parameters.getPictureSize().width);
		// The engine asked for 800x600 at 25 fps: the picture size keeps 800, while the preview is
		// adapted to 640 wide at 30 fps.
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(30, parameters.getPreviewFrameRate());
		assertEquals(tiInterface.CAMERA_ORIENTATION_270_DEG, ShadowEngineLibrary.cameraOrientation);
	}

	@Test
	public void forcedRawValuesOpenTheCameraWithAScaledRegion() throws Exception {
		start(true);
		// A 1280x960 request opened as a 640x480 camera scales the region by 640/1280 = 0.5, so
		// (100, 50, 400, 300) becomes (50, 25, 200, 150).
		component.setCameraForcedRawValues(1280, 960, 15, 100, 50, 400, 300, ImageFormat.NV21, false);
		draw(2);
		attachCamera();
		component.playScenario();
		draw(1);

		Frame frame = lastFrame();
		assertArrayEquals(new int[] { 640, 480, 50, 25, 200, 150 },
				new int[] { frame.width, frame.height, frame.x, frame.y, frame.roiWidth, frame.roiHeight });
		assertEquals(15, camera().getParameters().getPreviewFrameRate());
	}

	@Test
	public void fullPushModePushesFromTheCameraCallbackOnly() throws Exception {
		component.postRequest(REQ_VIDEO_IN_FULL_PUSH_MODE, new String[0]);
		startPlayingCamera(true);
		preview().surfaceCreated(preview().getHolder());
		// In this mode the renderer pushes nothing; each camera callback pushes exactly one frame,
		// and later draws add none.
		assertEquals("no neutral frame from the renderer", 0, ShadowEngineLibrary.frames.size());

		shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(1, ShadowEngineLibrary.frames.size());
		draw(2);
		assertEquals(1, ShadowEngineLibrary.frames.size());
	}

	@Test
	public void onRequestRenderingDrawsForEachCameraFrame() throws Exception {
		startPlayingCamera(false);
		preview().surfaceCreated(preview().getHolder());
		// Baseline count: without a camera frame two draws render nothing, and one camera frame
		// gives exactly one rendered frame.
		int rendered = ShadowEngineLibrary.framesRendered;
		draw(2);
		assertEquals(rendered, ShadowEngineLibrary.framesRendered);

		shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		draw(2);
		assertEquals(rendered + 1, ShadowEngineLibrary.framesRendered);
	}

	@Test
	public void forcedCameraOrientationRules() throws Exception {
		startPlayingCamera(true);
		tiComponent.setCameraForcedOrientation(270);
		// The forced orientation reaches the engine on the next draw, so each setting is followed
		// by one turn.
		draw(1);
		assertEquals(tiInterface.CAMERA_ORIENTATION_270_DEG, ShadowEngineLibrary.cameraOrientation);
		tiComponent.setCameraForcedOrientation(45);
		draw(1);
		assertEquals("any other angle turns forcing off", tiInterface.CAMERA_ORIENTATION_90_DEG,
				ShadowEngineLibrary.cameraOrientation);
	}

	@Test
	public void autofocusStartsAgainOnlyOnceTheFirstIsDone() throws Exception {
		startPlayingCamera(true);
		component.doCameraFocusNow();
		ShadowCamera shadowCamera = shadowOf(camera());
		assertTrue(shadowCamera.hasRequestedAutoFocus());
		// The callback is taken before cancelAutoFocus, which clears the shadow's pending callback
		// and request flag, so the first autofocus can be finished later and only new requests
		// show up.
		Camera.AutoFocusCallback callback = ReflectionHelpers.getField(shadowCamera, "autoFocusCallback");
		camera().cancelAutoFocus();

		component.activateAutoFocusOnDownEvent(true);
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
		surfaceView.onTouchEvent(down);
		assertFalse("the first autofocus is not done yet", shadowCamera.hasRequestedAutoFocus());
		callback.onAutoFocus(true, camera());
		surfaceView.onTouchEvent(down);
		assertTrue(shadowCamera.hasRequestedAutoFocus());
	}

	@Test
	public void pauseStopsThePreviewAndOnPauseUnhooksTheFrames() throws Exception {
		startPlayingCamera(true);
		preview().surfaceCreated(preview().getHolder());
		Camera camera = camera();

		component.onPause();
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		component.onResume();
		draw(3);
		// The single recorded frame comes from before onPause; the callback made while paused
		// added none.
		assertEquals("no frame arrived while paused", 1, ShadowEngineLibrary.frames.size());
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		draw(1);
		assertEquals(2, ShadowEngineLibrary.frames.size());

		component.pauseScenario();
		draw(1);
		// pauseScenario stops the preview only once the next turn has run.
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void detachAndTerminateRemoveThePreviewAndReleaseTheCamera() throws Exception {
		startPlayingCamera(true);
		Camera camera = camera();
		ShadowEngineLibrary.callAppFunction("INTERNAL_detachCameraHandler");
		assertNull(preview());
		assertTrue(shadowOf(camera).isReleased());

		attachCamera();
		// Attaching again opens a new Camera, so it is read once more before terminate.
		camera = camera();
		component.terminate();
		assertNull(preview());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void noCameraWhileTheEngineHasNoCaptureSettings() throws Exception {
		// A capture width of -1 means no capture settings: no handler is created and no preview is
		// added.
		ShadowEngineLibrary.captureWidth = -1;
		startPlayingCamera(true);
		assertNull(preview());
		assertNull(ReflectionHelpers.getField(component, "_cameraHandler"));
	}

	@Test
	public void adaptationRules() {
		// Opens camera 0 directly, apart from the component, so the adaptation helpers work from
		// its supported sizes and rates.
		Camera camera = Camera.open(0);
		int[] size = { 800, 600 };
		assertTrue(tiCamera.getAdaptedCameraPreviewSize(camera, size, 0));
		// 800x600 and 640x480 share the 4:3 aspect.
		assertArrayEquals("same aspect, closest width", new int[] { 640, 480 }, size);
		size = new int[] { 1280, 720 };
		tiCamera.getAdaptedCameraPreviewSize(camera, size, 0);
		assertArrayEquals("no size of that aspect: kept", new int[] { 1280, 720 }, size);
		size = new int[] { 1000, 750 };
		tiCamera.getAdaptedCameraPictureSize(camera, size, 0);
		assertArrayEquals(new int[] { 800, 600 }, size);

		int[] fps = { 12 };
		tiCamera.getAdaptedCameraFPS(camera, 12, 0, fps);
		assertEquals("closest rate", 10, fps[0]);
		fps[0] = 15;
		tiCamera.getAdaptedCameraFPS(camera, 15, 0, fps);
		assertEquals(15, fps[0]);

		// Chooses by facing among the cameras the base class adds: back is id 0, front is id 1.
		assertEquals(0, tiCamera.chooseCorrectCameraId(false));
		assertEquals(1, tiCamera.chooseCorrectCameraId(true));
	}
}
