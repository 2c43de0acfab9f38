package ti.dfusionmobile.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import ti.dfusionmobile.tiInterface;

/**
 * Input devices of the native side. Once register has run, the native side acquires and
 * releases the devices it wants; the events of an acquired sensor or of GPS are handed to the
 * native side on the GL thread of the registered view. Touch events are forwarded by the
 * surface view itself while the touch screen is acquired.
 */
public class tiInputManager {

	// device codes given by the native side to acquireDevice / unacquireDevice
	public static final int DEVICE_TOUCHSCREEN = 0;
	public static final int DEVICE_ACCELEROMETER = 1;
	public static final int DEVICE_COMPASS = 2;
	public static final int DEVICE_GPS = 3;

	private static final String LOGTAG = tiInputManager.class.getName();

	private Context _ctx;
	private GLSurfaceView _view;

	private boolean _touchScreenAcquired;
	private SensorEventListener _accelerometerListener;
	private SensorEventListener _compassListener;
	private LocationListener _gpsListener;

	public tiInputManager(Context ctx) {
		_ctx = ctx;
		_touchScreenAcquired = false;
	}

	public void register(GLSurfaceView view) {
		_view = view;
		Log.i(LOGTAG, "InputManager going to register with native InputManager");
		// The slash-separated name matches this class's package and name.
		tiInterface.getInstance().SDK_instanceRegisterInputManager(this,
				"ti/dfusionmobile/input/tiInputManager");
	}

	/* INTERNED CALLS FROM NATIVE SIDE */

	/**
	 * @return true if the device is acquired (or already was), false if it is unknown or absent
	 */
	public boolean acquireDevice(int device) {
		Log.i(LOGTAG, "acquireDevice " + device);
		switch (device) {
		case DEVICE_TOUCHSCREEN:
			_touchScreenAcquired = true;
			return true;
		case DEVICE_ACCELEROMETER:
			if (_accelerometerListener == null) {
				_accelerometerListener = registerSensor(Sensor.TYPE_ACCELEROMETER);
			}
			return _accelerometerListener != null;
		case DEVICE_COMPASS:
			if (_compassListener == null) {
				_compassListener = registerSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
			return _compassListener != null;
		case DEVICE_GPS:
			if (_gpsListener == null) {
				_gpsListener = registerGps();
			}
			return _gpsListener != null;
		default:
			return false;
		}
	}

	public void unacquireDevice(int device) {
		switch (device) {
		case DEVICE_TOUCHSCREEN:
			_touchScreenAcquired = false;
			break;
		case DEVICE_ACCELEROMETER:
			unregisterSensor(_accelerometerListener);
			_accelerometerListener = null;
			break;
		case DEVICE_COMPASS:
			unregisterSensor(_compassListener);
			_compassListener = null;
			break;
		case DEVICE_GPS:
			if (_gpsListener != null) {
				getLocationManager().removeUpdates(_gpsListener);
			}
			_gpsListener = null;
			break;
		}
	}

	/* DIRECT CALLS FROM JAVA SIDE */

	public boolean isTouchScreenAcquired() {
		return _touchScreenAcquired;
	}

	public void unacquireAllDevices() {
		unacquireDevice(DEVICE_TOUCHSCREEN);
		unacquireDevice(DEVICE_ACCELEROMETER);
		unacquireDevice(DEVICE_COMPASS);
		unacquireDevice(DEVICE_GPS);
	}

	private SensorManager getSensorManager() {
		return (SensorManager) _ctx.getSystemService(Context.SENSOR_SERVICE);
	}

	private LocationManager getLocationManager() {
		return (LocationManager) _ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	private SensorEventListener registerSensor(final int sensorType) {
		Sensor sensor = getSensorManager().getDefaultSensor(sensorType);
		if (sensor == null) {
			Log.e(LOGTAG, "No sensor of type " + sensorType + " on this device");
			return null;
		}
		SensorEventListener listener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				final float x = event.values[0];
				final float y = event.values[1];
				final float z = event.values[2];
				_view.queueEvent(new Runnable() {
					public void run() {
						if (sensorType == Sensor.TYPE_ACCELEROMETER)
							tiInterface.getInstance().SDK_instanceInputAccellAddEvent(x, y, z);
						else
							tiInterface.getInstance().SDK_instanceInputCompassAddEvent(x, y, z);
					}
				});
			}

			public void onAccuracyChanged(Sensor s, int accuracy) {
			}
		};
		getSensorManager().registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		return listener;
	}

	private void unregisterSensor(SensorEventListener listener) {
		if (listener != null) {
			getSensorManager().unregisterListener(listener);
		}
	}

	private LocationListener registerGps() {
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(final Location l) {
				// vertical accuracy exists from API level 26 on
				final float verticalAccuracy = (Build.VERSION.SDK_INT >= 26) ? l.getVerticalAccuracyMeters() : 0f;
				_view.queueEvent(new Runnable() {
					public void run() {
						tiInterface.getInstance().SDK_instanceInputLocationAddEvent(l.getTime(),
								(float) l.getLatitude(), (float) l.getLongitude(), (float) l.getAltitude(),
								l.getAccuracy(), l.getSpeed(), l.getBearing(), verticalAccuracy);
					}
				});
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		// The native side may acquire from its own thread: updates come on the main looper.
		getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener,
				Looper.getMainLooper());
		return listener;
	}
}
