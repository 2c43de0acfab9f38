package ti.dfusionmobile.crossapiinvoke;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ti.dfusionmobile.hwswinfo.tiHwSwInfo;

/**
 * Static helpers that reach Camera and GLSurfaceView methods by name through reflection. Each one
 * catches the checked reflection exceptions, prints the stack trace and reports failure through
 * its return value instead of throwing. Unchecked exceptions other than IllegalArgumentException
 * and SecurityException still propagate.
 */
public class tiCrossAPIInvoke
{
	private static final String LOGTAG = tiCrossAPIInvoke.class.getName();
	
	/** Call "GLSurfaceView.setEGLContextClientVersion(int version)" if the 
	 * current API level is greater than or equal to 8, use reflection to
	 * call android api 8 function. This is done in this method and not as
	 * a jni call to allow correct and error-free class loading on pre-8 systems
	 * @param surfView the GLSurfaceView isntance to operate on
	 * @param version The client version
	 * @return True if call was successfully made or no need to call, false otherwise. */
	public static boolean invoke_method_GLSurfaceView_setEGLContextClientVersion(GLSurfaceView surfView, int version)
	{
		boolean return_code = true; //true means that call was successfully executed or was not done but no need to do it.
		// Below API 8 nothing is called, and true is still returned.
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=8)
		{
		    try
		    {
		        Class[] cArg = new Class[1];
		        cArg[0] = int.class;
		        // Looking the method up by name means this class does not refer to
		        // setEGLContextClientVersion directly.
		        Method setEGLContextClientVersion_method = Class.forName("android.opengl.GLSurfaceView").getMethod("setEGLContextClientVersion", cArg);
		        
		        Object[] oArgs = new Object[1];
		        // Boxed to Integer here; invoke unboxes it back to the int parameter.
		        oArgs[0] = version;
		        setEGLContextClientVersion_method.invoke(surfView,oArgs);
		    }
		    catch(IllegalArgumentException e)
			{
		    	e.printStackTrace();
		    	return_code = false;
			}
			catch(SecurityException e)
			{
				e.printStackTrace();
				return_code = false;
			}
			catch(IllegalAccessException e)
			{
				e.printStackTrace();
				return_code = false;
			}
			catch(NoSuchMethodException e)
			{
				e.printStackTrace();
				return_code = false;
			}
			catch(InvocationTargetException e)
			{
				e.printStackTrace();
				return_code = false;
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				return_code = false;
			}
		}

		return return_code;
	}
	
	
	/** Uses reflection to call the android.hardware.Camera.getCameraInfo() static method. The function is 
	 * only supported in API level >= 9.
	 * @param cameraId The id of the camera to get the info about.
	 * @return Camera direction. Could be any of it is one of CAMERA_FACING_BACK or CAMERA_FACING_FRONT or
	 * -1 on error. Check logcat. */
	public static int invoke_method__Camera_getCameraInfo_facing(int cameraId)
	{
		// Stays -1 if any step below throws, since every handler only logs.
		int facing = -1;
		try
		{
	        Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
	        // Needs a public no-argument constructor; otherwise InstantiationException or
	        // IllegalAccessException leaves the result at -1.
	        Object cameraInfoObject = cameraInfoClass.newInstance();
			// getMethod matches parameter types exactly, so the second entry must be the
			// CameraInfo class itself and not Object.
			Class[] cArg = new Class[2];
	        cArg[0] = int.class;
	        cArg[1] = cameraInfoClass;
	        Method getCameraInfo_method = Class.forName("android.hardware.Camera").getMethod("getCameraInfo", cArg);
	        
	        Object[] oArgs = new Object[2];
	        oArgs[0] = cameraId;
	        oArgs[1] = cameraInfoObject;
	        // The null receiver is allowed because getCameraInfo is static. The call fills the
	        // fields of the CameraInfo object passed in place.
	        getCameraInfo_method.invoke(null, oArgs);
	        // The field is read from the same object that getCameraInfo just filled.
	        facing = cameraInfoObject.getClass().getField("facing").getInt(cameraInfoObject);

		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (InstantiationException e)
		{
			e.printStackTrace();
		} 
		return facing;
	}
	
	
	/** Uses reflection to call the android.hardware.Camera.getCameraInfo() static method. The function is 
	 * only supported in API level >= 9.
	 * @param cameraId the id of the camera to get the info about.
	 * @return The orientation of the camera image. @see CameraInfo.orientation. Minus one on error.
	 * Check logcat. */
	public static int invoke_method__Camera_getCameraInfo_orientation(int cameraId)
	{
		// Stays -1 if any step below throws, since every handler only logs.
		int cameraOrientation = -1;
		try
		{
	        Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
	        Object cameraInfoObject = cameraInfoClass.newInstance();
			Class[] cArg = new Class[2];
	        cArg[0] = int.class;
	        cArg[1] = cameraInfoClass;
	        Method getCameraInfo_method = Class.forName("android.hardware.Camera").getMethod("getCameraInfo", cArg);
	        
	        Object[] oArgs = new Object[2];
	        oArgs[0] = cameraId;
	        oArgs[1] = cameraInfoObject;
	        getCameraInfo_method.invoke(null, oArgs);
	        cameraOrientation = cameraInfoObject.getClass().getField("orientation").getInt(cameraInfoObject);

		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (InstantiationException e)
		{
			e.printStackTrace();
		} 
		return cameraOrientation;
	}
	
	
	
	
	/** Uses reflection to call the android.hardware.Camera.getNumberOfCameras static method and get the number of cameras
	 * available on the hardware. The function is only supported in API level >= 9.
	 * @param cameras_count The array that will contain the number of cameras detected (array will have only one member)
	 * @return True on success, false on error with logcat message */
	public static boolean invoke_method__Camera_getNumberOfCameras(int[] cameras_count)
	{
		boolean success = true;
		int cameras=-1;
		try
		{
	        Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Class[] cArg = new Class[0];
	        Method getNumberOfCameras_method = cameraClass.getMethod("getNumberOfCameras", cArg);
	        
	        Object[] oArgs = new Object[0];
	        // invoke returns a boxed Integer, which is unboxed to int.
	        cameras = (Integer)getNumberOfCameras_method.invoke(null,oArgs);
	        

		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
			success = false;
		}
		// Stored even when the lookup failed, so cameras_count[0] is -1 whenever false is
		// returned. A null or empty array throws here.
		cameras_count[0] = cameras;
		return success;
	}
	
	
	
	/** Uses reflection to call the android.hardware.Camera.open(int which_camera) static method. The function is 
	 * only supported in API level >= 9.
	 * @param camera_instance_array A Camera with only one member, the instance to be returned from this function.
	 * @param which_camera If more than one cameras exist on the device, select which camera to open.
	 * Getter should check are there multiple cameras present.
	 * @return True on success, false on failure
	 * */
	public static boolean invoke_method_Camera_open_with_id(Camera camera_instance_array[],int which_camera)
	{
		boolean success = true;
		Camera camera = camera_instance_array[0];
		try
		{
	        Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Class[] cArg = new Class[1];
	        cArg[0] = int.class;

	        Method open_method = cameraClass.getMethod("open", cArg);
	        
	        Object[] oArgs = new Object[1];
	        oArgs[0] = which_camera;
	        // open is static, so the receiver passed here is ignored; only oArgs reaches the call
	        // and the returned Camera replaces the local copy.
	        camera = (Camera)open_method.invoke(camera,oArgs);
	        

		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
			success = false;
		}
		
		// Written back even on failure, so the slot then keeps whatever the caller stored in it
		// before the call.
		camera_instance_array[0] = camera;
		return success;
	}
	
	
	/** A shortcut method to get focal length and horizontal and vertical field of view.
	 * @param camera_parameters The parameters object.
	 * @param result Is the float array of at least three elements where results are stored.
	 * @return False on error. */
	public static boolean invoke_method__Camera_Parameters_getFocalLength_getHorizontalViewAngle_getVerticalViewAngle(Camera.Parameters camera_parameters, float[] result)
	{
		boolean success = true;
		// Below API 8 this returns true without touching result, so callers cannot tell a skipped
		// lookup from a real one.
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()<8)
			
			return success;
		
		Method focal_length_method=null,horizontal_viewangle_method=null,vertical_viewangle_method=null;
		Class[] cArgs = new Class[0];
		Object[] oArgs = new Object[0];
		try
		{
			focal_length_method = Camera.Parameters.class.getMethod("getFocalLength", cArgs);
			horizontal_viewangle_method = Camera.Parameters.class.getMethod("getHorizontalViewAngle", cArgs);
			vertical_viewangle_method = Camera.Parameters.class.getMethod("getVerticalViewAngle", cArgs);

			result[0]=(float)focal_length_method.invoke(camera_parameters, oArgs);
			result[1]=(float)horizontal_viewangle_method.invoke(camera_parameters, oArgs);
			// Writes happen one by one, so if a later getter fails, the earlier slots are already
			// set while false is returned. An array shorter than three throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			result[2]=(float)vertical_viewangle_method.invoke(camera_parameters, oArgs);
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
