/*
 * Turns a renderer name into the integer code passed to SDK_instanceOpen, back into its name, and
 * into the matching EGL version. An unknown name falls back to GLES1, which is code 0 and version
 * 1.
 */
package ti.dfusionmobile.render;

public class tiRendererType {
	
		
	private final int _code;
	private static final int  TI_RENDERER_GLES1__CODE = 0;		
	private static final int  TI_RENDERER_GLES2_withEGL__CODE = 1;	
	private static final int  TI_RENDERER_GLES2__CODE = 2;		
	
	public static final String TI_RENDERER_GLES1 			=  "TI_RENDERER_GLES1";		
	public static final String TI_RENDERER_GLES2_withEGL  	=  "TI_RENDERER_GLES2_withEGL";		
	public static final String TI_RENDERER_GLES2  			=  "TI_RENDERER_GLES2";
	
	/**
	 * For example, "TI_RENDERER_GLES2" gives code 2 and "foo" gives 0. A null name throws
	 * NullPointerException from equals.
	 */
	public tiRendererType(String type) 
	{
		if (type.equals(TI_RENDERER_GLES1)) 				{_code = TI_RENDERER_GLES1__CODE; }
		else if (type.equals(TI_RENDERER_GLES2_withEGL)) 	{_code = TI_RENDERER_GLES2_withEGL__CODE; }
		else if (type.equals(TI_RENDERER_GLES2))  			{_code = TI_RENDERER_GLES2__CODE; }
		else 												{_code = TI_RENDERER_GLES1__CODE; }
	}
	
	public int getCode()					         { return _code; }
	public String getString()
	{ 
		String s="";
		switch(_code) {
			case TI_RENDERER_GLES1__CODE :   		s=TI_RENDERER_GLES1;  			break;
			case TI_RENDERER_GLES2_withEGL__CODE :  s=TI_RENDERER_GLES2_withEGL;	break;
			case TI_RENDERER_GLES2__CODE :  		s=TI_RENDERER_GLES2; 			break;
			default:  s="Unknown"; 													break;
		}
		return s; 
	}
	/**
	 * Both GLES2 variants need version 2 and GLES1 needs version 1.
	 */
	public int getCorrespondingEGLVersion()
	{
		int r=1;
		switch(_code) {
			case TI_RENDERER_GLES1__CODE :   		r=1;  	break;
			case TI_RENDERER_GLES2_withEGL__CODE :  r=2;	break;
			case TI_RENDERER_GLES2__CODE : 			r=2; 	break;
			default:  r=1; 	break;
		}
		return r;
	}
}
