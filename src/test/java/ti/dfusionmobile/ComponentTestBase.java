package ti.dfusionmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import standin.ShadowEngineLibrary;
import standin.ShadowGLSurfaceView;
import ti.dfusionmobile.render.tiSurfaceView;
import ti.dfusionmobile.sound.tiSoundManager;

/**
 * An app's activity with a back camera (id 0, 90 degrees) and a front one (id 1, 270 degrees),
 * and a component created for it, as an app creates it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ComponentTestBase {

	protected Activity activity;
	protected FrameLayout layout;
	protected tiComponent component;
	protected tiSurfaceView surfaceView;

	@Before
	public void createComponent() {
		// Robolectric resets none of the stand-ins' static state between tests
		ShadowEngineLibrary.reset();
		ShadowGLSurfaceView.reset();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new FrameLayout(activity);
		component = new tiComponent(activity);
	}

	@After
	public void resetStaticSettings() {
		tiComponent.setDisplayForcedOrientation(-1);
		tiComponent.setCameraForcedOrientation(-1);
		tiSoundManager._bIsWantedUsingFileDescriptors = false;
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** initialize(layout, waitRenderRequest), then the window's surface (480x800). */
	protected void start(boolean waitRenderRequest) {
		component.initialize(layout, waitRenderRequest);
		surfaceView = (tiSurfaceView) layout.findViewById(2);
		surfaceView.surfaceCreated(surfaceView.getHolder());
		surfaceView.surfaceChanged(surfaceView.getHolder(), PixelFormat.RGBA_8888, 480, 800);
	}

	protected void startAndDraw(int frames) {
		start(true);
		draw(frames);
	}

	protected void startWithScenario(String scenario, int frames) {
		start(true);
		component.loadScenario(scenario);
		draw(frames);
	}

	/** Clicks the dialog's button, whose click the dialog handles on the main looper. */
	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ShadowGLSurfaceView glThread() {
		return Shadow.extract(surfaceView);
	}

	protected void draw(int frames) {
		for (int i = 0; i < frames; i++) {
			glThread().runGLThreadTurn();
		}
	}
}
