package ti.dfusionmobile;

/**
 * Class with methods used to retrieve version strings for product and svn revisions.
 */
public class tiVersion {
	// SVN Product Version
	private static final String _MAJORPRODUCTVERSION_ = "3";
	private static final String _MINORPRODUCTVERSION_ = "25";

	// Configuration of the build (Debug or Release)
	private static final String _CONFIGVERSION_ = "Release";
	
	// SVN Revision Number
	private static final String _SVN_REVISION_NUMBER = "24177";

	// SVN Revision Date
	private static final String _SVN_REVISION_DATE   = "2012/07/13 18:24:18";

	// SVN Revision Range
	private static final String _SVN_REVISION_RANGE  = "24178";

	// SVN URL
	private static final String _SVN_URL             = "svn://svn.example/repo/branches/patch";

	// SVN Local Modification
	private static final String _SVN_LOCAL_MODIF     = "Regular";

	// SVN Mixed Revision
	private static final String _SVN_MIXED_REVISION  = "Not_Mixed";

	// Static get methods for all revision/version strings
	public static String getRevisionNumber()  { return _SVN_REVISION_NUMBER; }
	public static String getRevisionDate()    { return _SVN_REVISION_DATE; }
	public static String getRevisionRange()   { return _SVN_REVISION_RANGE; }
	public static String getUrl()             { return _SVN_URL; }
	public static String getLocalModif()      { return _SVN_LOCAL_MODIF; }
	public static String getMixedVersion()    { return _SVN_MIXED_REVISION; }

	public static String getVersion( ) {
		// With the values above this yields "3.25.24177.Release.Regular". The parts are strings,
		// so they are joined, not summed.
		String v = _MAJORPRODUCTVERSION_ +"."+ _MINORPRODUCTVERSION_ +"."+ _SVN_REVISION_NUMBER +"."+ _CONFIGVERSION_ +"."+ _SVN_LOCAL_MODIF;
		// The suffix is added only when the marker is exactly "Mixed", so "Not_Mixed" adds
		// nothing. A mixed build would end in ".Mixed(24178)".
		if ("Mixed".equals(_SVN_MIXED_REVISION))
			v += ".Mixed(" + tiVersion.getRevisionRange() + ")";
		return v;
	}
}
