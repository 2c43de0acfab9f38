package ti.dfusionmobile.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view whose surface is the camera's preview display, added to the app's layout by
 * tiCameraHandler when the device supports layered mode.
 * @see tiCameraHandler
 */
public class tiCameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private tiCamera _camera;

	public tiCameraPreview(Context ctx, tiCamera camera)
	{
		super(ctx);
		_camera = camera;
		getHolder().addCallback(this);
	}

	/**
	 * The preview starts here when the camera was asked to start before its surface existed.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		if(null != _camera) {
			_camera.setPreviewDisplay(holder);
			_camera.setupCameraPreview();
			if(_camera.isStarted()) {
				_camera.startCameraPreview();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(null != _camera) {
			_camera.setPreviewDisplay(null);
		}
	}

	public void release()
	{
		_camera = null;
	}
}
