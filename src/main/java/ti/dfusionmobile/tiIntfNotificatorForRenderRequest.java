package ti.dfusionmobile;

/**
 * Implemented by whoever can draw a new frame on request: the camera calls it for each frame it
 * receives when the component renders only on request.
 */
public interface tiIntfNotificatorForRenderRequest {
	public void postRenderRequest();
}
