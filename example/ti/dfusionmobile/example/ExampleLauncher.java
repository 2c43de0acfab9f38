package ti.dfusionmobile.example;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.ShadowEngineLibrary;
import standin.ShadowGLSurfaceView;
import ti.dfusionmobile.render.tiSurfaceView;

/**
 * Starts ExampleActivity on the Robolectric host, with the stand-ins of stubs/ for the GPU, the GL
 * thread and the engine library: gives the surface view its surface as the window would, draws
 * a few frames and prints the log. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);

		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		FrameLayout layout = (FrameLayout) controller.get().findViewById(android.R.id.content);
		tiSurfaceView surfaceView = (tiSurfaceView) layout.findViewById(2);
		surfaceView.surfaceCreated(surfaceView.getHolder());
		surfaceView.surfaceChanged(surfaceView.getHolder(), PixelFormat.RGBA_8888, 480, 800);
		ShadowGLSurfaceView glThread = Shadow.extract(surfaceView);
		for (int frame = 0; frame < 3; frame++) {
			glThread.runGLThreadTurn();
		}

		System.out.println("---- example: engine instance opened = " + ShadowEngineLibrary.opened
				+ ", scenario loaded = " + ShadowEngineLibrary.scenario
				+ ", frames rendered = " + ShadowEngineLibrary.framesRendered);
		System.out.println("---- example: licence dialog shown = " + (ShadowDialog.getLatestDialog() != null));

		controller.pause().stop().destroy();
		System.out.println("---- example: after onDestroy, engine instance opened = " + ShadowEngineLibrary.opened);
	}
}
