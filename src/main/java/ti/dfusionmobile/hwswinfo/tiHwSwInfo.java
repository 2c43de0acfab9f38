package ti.dfusionmobile.hwswinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCamera;

/**
 * Process-wide static snapshot of device, OS, camera and FSAA facts. Until Initialize has run, the
 * getters return defaults: manufacturer 0, model "Unknown", API 17, false for the flags, 0 for the
 * counts and a null map. The fields are plain statics with no synchronization, written from
 * Initialize.
 */
public class tiHwSwInfo {



    //---------------------------[ v v v ]----- INFO ABOUT THE MANUFACTURERS OF THE DEVICES -----[ v v v ]--------------------------------
    //

    public static final int MANUFACTURER_UNKNOWN = 0;
    public static final int MANUFACTURER_SONYERICSSON = 1;
    public static final int MANUFACTURER_MOTOROLA = 2;
    public static final int MANUFACTURER_ACER = 3;
    public static final int MANUFACTURER_SAMSUNG = 4;
    public static final int MANUFACTURER_LGE = 5;
    public static final int MANUFACTURER_TI = 6;
    public static final int MANUFACTURER_HTC = 7;
    public static final int MANUFACTURER_SHARP = 8;
    public static final int MANUFACTURER_NVIDIA = 9;
    public static final int MANUFACTURER_INTEL = 10;

    public static final String[] MANUFACTURER_UNKNOWN_string = { "Unknown" };
    public static final String[] MANUFACTURER_SONYERICSSON_string = { "SONYERICSSON" , "Sony Ericsson"};
    public static final String[] MANUFACTURER_MOTOROLA_string = { "MOTOROLA", "Motorola", "motorola"};
    public static final String[] MANUFACTURER_ACER_string = { "ACER", "Acer"};
    public static final String[] MANUFACTURER_SAMSUNG_string = { "SAMSUNG", "Samsung", "samsung" };
    public static final String[] MANUFACTURER_LGE_string = { "LGE" };
    public static final String[] MANUFACTURER_TI_string = { "TI" };
    public static final String[] MANUFACTURER_HTC_string = { "HTC" };
    public static final String[] MANUFACTURER_SHARP_string = { "SHARP" };
    public static final String[] MANUFACTURER_NVIDIA_string = { "NVIDIA" };
    public static final String[] MANUFACTURER_INTEL_string = { "INTEL", "Intel", "intel" };

    /**
     * Rows must stay in the same order as MANUFACTURER_ids. The evaluated id is used directly as
     * an index into this table, and column 0 of each row is the name reported everywhere: in the
     * map, the log and the exclusion table. New aliases go after position 0.
     */
    public static final String[][] MANUFACTURER_strings = { MANUFACTURER_UNKNOWN_string,
            MANUFACTURER_SONYERICSSON_string,
            MANUFACTURER_MOTOROLA_string,
            MANUFACTURER_ACER_string,
            MANUFACTURER_SAMSUNG_string,
            MANUFACTURER_LGE_string,
            MANUFACTURER_TI_string,
            MANUFACTURER_HTC_string,
            MANUFACTURER_SHARP_string,
            MANUFACTURER_NVIDIA_string,
            MANUFACTURER_INTEL_string

    };

    // ids matching the entries of MANUFACTURER_strings, index by index
    public static final int[] MANUFACTURER_ids = { MANUFACTURER_UNKNOWN,
            MANUFACTURER_SONYERICSSON,
            MANUFACTURER_MOTOROLA,
            MANUFACTURER_ACER,
            MANUFACTURER_SAMSUNG,
            MANUFACTURER_LGE,
            MANUFACTURER_TI,
            MANUFACTURER_HTC,
            MANUFACTURER_SHARP,
            MANUFACTURER_NVIDIA,
            MANUFACTURER_INTEL
    };

    //---------------------------[ v v v ]----- INFO ABOUT THE MODEL OF THE DEVICES -----[ v v v ]--------------------------------
    //

    public static final String[] MODEL_UNKNOWN_string = {"Unknown"};

    //---------------------------[ v v v ]----- ANDROID API VERSIONS -----[ v v v ]--------------------------------
    //


    public static final int APIVERSION_1  = 1;
    public static final int APIVERSION_2  = 2;
    public static final int APIVERSION_3  = 3;
    public static final int APIVERSION_4  = 4;
    public static final int APIVERSION_5  = 5;
    public static final int APIVERSION_6  = 6;
    public static final int APIVERSION_7  = 7;
    public static final int APIVERSION_8  = 8;
    public static final int APIVERSION_9  = 9;
    public static final int APIVERSION_10 = 10;
    public static final int APIVERSION_11 = 11;
    public static final int APIVERSION_12 = 12;
    public static final int APIVERSION_13 = 13;
    public static final int APIVERSION_14 = 14;
    public static final int APIVERSION_15 = 15;
    public static final int APIVERSION_16 = 16;
    public static final int APIVERSION_LATEST_KNOWN = APIVERSION_16;

    /**
     * With LATEST_KNOWN at 16 this is 17. A device reporting SDK_INT 17 and one reporting 23 both
     * end up as 17, shown as "17", so the two cannot be told apart. Raising LATEST_KNOWN moves
     * this value too, which changes every stored or compared "unknown" value.
     */
    public static final int APIVERSION_UNKNOWN = APIVERSION_LATEST_KNOWN + 1;

    //---------------------------[ v v v ]----- DEFAULT STATE MANAGEMENT VARIABLES -----[ v v v ]------------------------------------
    //

    private static Context _ctx = null;
    private static Context getContext() {
        return _ctx;
    }

    private static boolean _bIsInitialized = false;

    public static boolean getIsInitialized() {
        return _bIsInitialized;
    }

    // Global value : for now, we describe the 1st access to the dir... maybe something finer is needed ?

    private static boolean _bIsWantedBackCompatibilityForExternalStorage = false;

    public static boolean getIsWantedBackCompatibilityForExternalStorage() {
        return _bIsWantedBackCompatibilityForExternalStorage;
    }



    //---------------------------[ v v v ]----- LOG MANAGEMENT -----[ v v v ]---------------------------------------------------------
    //

    private static boolean _log_enabled = true;



    //---------------------------[ v v v ]----- CORE NEEDED EVALUATED INFO -----[ v v v ]-----------------------------------------
    //

    //----- [v] MANUFACTURER -----

    private static final String LOGTAG = tiHwSwInfo.class.getName();

    private static int _iEvaluatedValue_Manufacturer = MANUFACTURER_UNKNOWN;
    public static int getEvaluatedValue_Manufacturer() {
        return _iEvaluatedValue_Manufacturer;
    }
    public static String getEvaluatedValue_Manufacturer_String () {
        String sRes = MANUFACTURER_UNKNOWN_string[0];
        try {
            // Ids equal their row positions, so the lookup is direct. An id outside 0..10 throws
            // here; the exception is swallowed and "Unknown" is returned.
            sRes = MANUFACTURER_strings[_iEvaluatedValue_Manufacturer][0];
        } catch (Exception e) {
        }
        return sRes;
    }

    //----- [v] MODEL -----

    public static String _sEvaluatedValue_Model = MODEL_UNKNOWN_string[0]; // not sure of the case, but will do for now.
    public static String getEvaluatedValue_Model_String() {
        return _sEvaluatedValue_Model;
    }

    //----- [v] ANDROID API VERSION -----

    private static int _iEvaluatedValue_APIVersion = APIVERSION_UNKNOWN;
    public static int getEvaluatedValue_APIVersion() {
        return _iEvaluatedValue_APIVersion;
    }
    public static String getEvaluatedValue_APIVersion_String() {
        return String.valueOf(getEvaluatedValue_APIVersion());
    }

    //----- [v] LAYERED MODE SUPPORT -----

    private static boolean _bSupportsLayeredMode = false;
    public static boolean getSupportsLayeredMode() {
        return _bSupportsLayeredMode;
    }

    //---------------------------[ v v v ]-------- CAMERA -------[ v v v ]------------------------------------------------------
    //


    //----- there is a front  camera   ?  -----

    private static boolean _bHasFrontCamera = false;
    public static boolean getHasFrontCamera() {
        return _bHasFrontCamera;
    }
    public static String getHasFrontCamera_String() {
        return _bHasFrontCamera ? "true" : "false" ;
    }


    //----- there is a back   camera   ?  -----

    private static boolean _bHasBackCamera = false;
    public static boolean getHasBackCamera() {
        return _bHasBackCamera;
    }
    public static String getHasBackCamera_String() {
        return _bHasBackCamera ? "true" : "false" ;
    }

    //----- the number   of   cameras  -----

    private static int _iNumberOfCameras = 0;
    public static int getNumberOfCameras() {
        return _iNumberOfCameras;
    }



    //---------------------------[ v v v ]-------- FSAA -------[ v v v ]------------------------------------------------------
    //


    //----- Do we exclude FSAA a priori ? -----

    private static boolean _bFSAAIsExcludedAPriori = false;


    //----- Do we support FSAA ? -----

    private static boolean _bFSAAIsSupported = false;


    //----- Max number of FSAA samples -----

    private static int _iFSAAMax = 0;


    //----- Default values -----

    private static final int _iFSAAMax__DEFAULT = 32; // highest sample count tried by CheckFSAA


    //----- String getters -----

    public static String getFSAAIsExcludedAPriori_String() {
        return _bFSAAIsExcludedAPriori ? "true" : "false" ;
    }
    public static String getFSAAIsSupported_String() {
        return _bFSAAIsSupported ? "true" : "false" ;
    }
    public static boolean getFSAAIsSupported(){
        return _bFSAAIsSupported ;
    }

    public static String getFSAAMax_String() {
        return String.valueOf(_iFSAAMax) ;
    }
    public static int getFSAAMax(){
        return _iFSAAMax ;
    }


    //---------------------------[ v v v ]-------- SYSTEM INFO MAP -------[ v v v ]------------------------------------------------------
    //


    private static Map<String, String> _mapSystemInfo = null;

    //----- Exclusion criteria table columns -----

    private static final int ECT__ID_Manufacturer = 0;
    /**
     * Column positions within an exclusion row, and the column count.
     */
    private static final int ECT__ID_Model = 1;
    private static final int ECT__ID_APIVersion = 2;
    private static final int ECT__IDs_count = 3;
    private static final String ECT_WildCard = "*";

    public static Map<String, String> getSystemInfoMap() {
        return _mapSystemInfo;
    }

    public static String getRawInfo_android_os_Build_BOARD() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  The name of the underlying board.
        * Constant: android.os.Build.BOARD
        */
        return android.os.Build.BOARD;
    }

    public static String getRawInfo_android_os_Build_BRAND() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  The consumer-visible brand with which the product/hardware will be associated,
         *  if any.
        *
        *   Constant: android.os.Build.BRAND
        */
        return android.os.Build.BRAND;
    }

    public static String getRawInfo_android_os_Build_CPU_ABI() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  The name of the instruction set (CPU type + ABI convention) of native code.
        *
        * Constant: android.os.Build.CPU_ABI
        */
        return android.os.Build.CPU_ABI;
    }

    public static String getRawInfo_android_os_Build_DEVICE() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  The name of the industrial design.
        *
        * Constant: android.os.Build.DEVICE
        */
        return android.os.Build.DEVICE;
    }

    public static String getRawInfo_android_os_Build_DISPLAY() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  A build ID string meant for displaying to the user
        *
        * Constant: android.os.Build.DISPLAY
        */
        return android.os.Build.DISPLAY;
    }

    public static String getRawInfo_android_os_Build_FINGERPRINT() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  A string that uniquely identifies this build. Do not attempt to parse this value.
        *
        * Constant: android.os.Build.FINGERPRINT
        */
        return android.os.Build.FINGERPRINT;
    }

    public static String getRawInfo_android_os_Build_HOST() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  The name of the host computer on which this build was created.
        *
        * Constant: android.os.Build.HOST
        */
        return android.os.Build.HOST;
    }

    public static String getRawInfo_android_os_Build_ID() {
        //---------------------------------------------------------------------------------------------------------------------

        /*  Either a changelist number, or a label.
        *
        * Constant: android.os.Build.ID
        */
        return android.os.Build.ID;
    }

    public static String getRawInfo_android_os_Build_MANUFACTURER() {
        //---------------------------------------------------------------------------------------------------------------------

        /*The manufacturer of the product/hardware.
        *
        * Constant: android.os.Build.MANUFACTURER
        */
        return android.os.Build.MANUFACTURER;
    }

    public static String getRawInfo_android_os_Build_MODEL() {
        //---------------------------------------------------------------------------------------------------------------------

        /*The end-user-visible name for the end product.
        *
        *Constant: android.os.Build.MODEL
        */
        return android.os.Build.MODEL;
    }

    public static String getRawInfo_android_os_Build_PRODUCT() {
        //---------------------------------------------------------------------------------------------------------------------

        /*The name of the overall product.
        *
        * Constant: android.os.Build.PRODUCT
        */
        return android.os.Build.PRODUCT;
    }

    public static String getRawInfo_android_os_Build_TAGS() {
        //---------------------------------------------------------------------------------------------------------------------

        /*Comma-separated tags describing the build, like "unsigned,debug".
        * Constant: android.os.Build.TAGS
        */
        return android.os.Build.TAGS;
    }

    public static String getRawInfo_android_os_Build_TYPE() {
        //---------------------------------------------------------------------------------------------------------------------

        /*A builder-defined type of the build, like "eng" or "debug".
        *
        * Constant: android.os.Build.TYPE
        */
        return android.os.Build.TYPE;
    }

    public static String getRawInfo_android_os_Build_USER() {
        //---------------------------------------------------------------------------------------------------------------------

        /*The name of the engineer who assembled the build.
        * Constant: android.os.Build.USER
        */
        return android.os.Build.USER;
    }



    //
    // fields adapted manually....
    //

    public static String getRawInfo_ApplicationInfo_sourceDir()
    {
        //---------------------------------------------------------------------------------------------------------------------

        String _sApplicationApkPath = "Unknown_sourceDir";

        PackageManager lPackageManager = null;
        ApplicationInfo lApplicationInfo = null;

        //

        if (null != getContext())
        {
            // Without a context, the placeholder "Unknown_sourceDir" is returned. A package that
            // cannot be found becomes a RuntimeException, which propagates out of
            // CreateSystemInfoMap and Initialize.
            lPackageManager =
                    getContext()
                            .getPackageManager();
            //
            try
            {
                lApplicationInfo =
                        lPackageManager
                                .getApplicationInfo(
                                        getContext().getPackageName(),
                                        0);
                //
                _sApplicationApkPath =
                        lApplicationInfo
                                .sourceDir;
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                throw new RuntimeException("Unable to obtain application info, aborting...");
            }
        }
        //
        return _sApplicationApkPath;
    }


    //---------------------------[ v v v ]----- MANUFACTURER EVALUATION -----[ v v v ]---------------------------------------------
    //

    private static void EvaluateManufacturer() {
        //---------------------------------------------------------------------------------------------------------------------

        // default value ...

        _iEvaluatedValue_Manufacturer = MANUFACTURER_UNKNOWN;


        // Build.MANUFACTURER must be non-null, since equals is called on it below.
        final String lsActualManufacturer =
                getRawInfo_android_os_Build_MANUFACTURER();



        // Every alias of every row is compared exactly and case-sensitively. There is no break, so
        // if an alias appeared in two rows the later row would win. A raw value of "samsung" gives
        // id 4 and the reported string "SAMSUNG"; an unlisted value keeps id 0, "Unknown".
        for (int ido = 0; ido < MANUFACTURER_strings.length; ido++)
        {
            //
            for (int idi = 0; idi < MANUFACTURER_strings [ido].length; idi ++)
            {
                String lsGivenReference = MANUFACTURER_strings [ido][idi];
                //
                if (lsActualManufacturer.equals(lsGivenReference))
                {
                    _iEvaluatedValue_Manufacturer =
                            MANUFACTURER_ids[ido];
                }
            }
        }
    }

    //---------------------------[ v v v ]----- ANDROID API VERSION CHECK -----[ v v v ]---------------------------------------------
    //

    private static void CheckAPIVersion()
    {
        //---------------------------------------------------------------------------------------------------------------------

        // versions outside the known range are reported as unknown

        int _iAPIVersion = android.os.Build.VERSION.SDK_INT;

        // Only SDK_INT in 1..16 is stored as is; anything else becomes APIVERSION_UNKNOWN.
        if (    (_iAPIVersion < APIVERSION_1)
                ||
                (_iAPIVersion > APIVERSION_LATEST_KNOWN)
                )
        {
            _iEvaluatedValue_APIVersion = APIVERSION_UNKNOWN ;
        }
        else
        {
            _iEvaluatedValue_APIVersion = _iAPIVersion ;

        }
    }

    //---------------------------[ v v v ]----- ANDROID API LAYERDMODE SUPPORT CHECK -----[ v v v ]--------------------------------
    //

    private static void CheckLayeredModeSupport()
    {
        // layered mode is available starting with API level 5
        if (_iEvaluatedValue_APIVersion >= APIVERSION_5)
        {
            // APIVERSION_UNKNOWN is above 5, so an out-of-range SDK_INT (for example 0 or 20) also
            // turns layered mode on. The flag is only ever set to true here, never cleared.
            _bSupportsLayeredMode = true;
        }
    }

    //---------------------------[ v v v ]----- MODEL VALIDITY CHECK -----[ v v v ]---------------------------------------------
    //

    private static void EvaluateModel()
    {
        _sEvaluatedValue_Model =
                getRawInfo_android_os_Build_MODEL();
    }



    //---------------------------[ v v v ]----- CAMERA CHECK -----[ v v v ]---------------------------------------------------------
    //

    private static void CheckCamera()
    {
        // We have now a class for managing cameras...
        //
        // This allows pb decoupling => this will be done there....

        _iNumberOfCameras = tiCamera.getNumberOfDisponibleCameras();
        // Camera values are copied once, during initialization; later changes are not seen by
        // these getters.
        _bHasFrontCamera = tiCamera.hasFrontCamera();
        _bHasBackCamera = tiCamera.hasBackCamera();
    }


    //---------------------------[ v v v ]----- EXTERNAL STORAGE CHECK -----[ v v v ]---------------------------------------------------------
    //

    public static String CheckExternalStorage ()
    {
        //---------------------------------------------------------------------------------------------------------------------

        String sRes = "" ;
        //

        String externalStorageState = Environment.getExternalStorageState();
        File file = null;
        // External storage is used only when it is mounted read/write; read-only media falls
        // through. Otherwise the files dir of the stored context is used. Before Initialize has
        // supplied a context, or with a null one, the result is the empty string.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            file = Environment.getExternalStorageDirectory();
        }

        // fall back to the internal files dir
        if (   (file == null)
                && (null != getContext())
                )
        {
            file = getContext().getFilesDir();
        }

        sRes = (file != null)
                ? (file.getAbsolutePath())
                : "";

        //

        return sRes;

        //---------------------------------------------------------------------------------------------------------------------
    }














    //---------------------------[ v v v ]----- FSAA CHECK -----[ v v v ]---------------------------------------------------------
    //

    public static void DisableFSAASupportWithExcludedAPrioriAs ( boolean bIsExcludedAPriori )
    {
        // Support and max are cleared together, so getFSAAMax returns 0 whenever support is false.
        // The a priori flag only changes the log text.
        _bFSAAIsExcludedAPriori = bIsExcludedAPriori;
        _iFSAAMax = 0;
        _bFSAAIsSupported = false;
    }
    public static void EnableFSAASupport ( int FFSAAMax )
    {
        // Enabling always clears the a priori flag, so it must not be called after an exclusion
        // has been applied.
        _bFSAAIsExcludedAPriori = false;
        _iFSAAMax = FFSAAMax;
        _bFSAAIsSupported = true;
    }

    /**
     * Probes the default EGL display for a multisample config, trying 32 samples down to 1. The
     * first count that yields at least one config becomes the stored max. If none does, FSAA stays
     * disabled with max 0. This method always clears the a priori exclusion flag, so any exclusion
     * must be applied after the call.
     */
    public static void CheckFSAA()
    {
        //-------------------------------------------------------------------------------------------------------------------------

        // check the availability of FSAA on the device throught EGL 10 1.x configuration

        // default value (cautios)
        DisableFSAASupportWithExcludedAPrioriAs(false);
        //
        boolean result = true;

        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // The display must be initialized before eglChooseConfig can return configs for it.
        egl.eglInitialize(display, null);

        if (result) {
            result = false;



            boolean bFSAAFound = false;

            // select default value
            int lFSAAMax__toBePassedToEGL10 = _iFSAAMax__DEFAULT;

            // for each configuration from max to min
            for (int multisamplingToBePassedToEGL10 = lFSAAMax__toBePassedToEGL10;
                 (!bFSAAFound) && (multisamplingToBePassedToEGL10 > 0); multisamplingToBePassedToEGL10 --) {
                // Specify a number of samples per pixel.
                final EGLConfig[] configs = new EGLConfig[1];
                int[] num_config = new int[1];
                int[] attrib_list = {
                        EGL10.EGL_SAMPLE_BUFFERS, 1,
                        EGL10.EGL_SAMPLES, multisamplingToBePassedToEGL10,
                        EGL10.EGL_NONE
                };

                // if there is at least one matching config, we get it and we exit
                egl.eglChooseConfig(display, attrib_list, configs, 1, num_config);
                // Only the returned count is checked, not configs[0]. Enabling records this sample
                // count, and the loop condition then stops further tries. For example, if 32 down
                // to 5 give no config and 4 does, the max becomes 4.
                if ((num_config[0] >= 1)) {
                    bFSAAFound = true;
                    EnableFSAASupport(multisamplingToBePassedToEGL10);
                }
            }
            //

            //
            result = bFSAAFound;
        }

        if (!result)
        {
            DisableFSAASupportWithExcludedAPrioriAs(false);
        }
    }


    //---------------------------[ v v v ]----- ECT and so on for fsaa management ----[ v v v ]---------------------------------------
    //


    //...... ECT (the one to be sure never called on a given platform out of a yet scanned platform)


    // this is the default exclusion on which we don't want to test for the meantime

    public static final String[][] ECT_FSAA =
            {
                    {
                            MANUFACTURER_SAMSUNG_string[0],
                            "GT-P1000",
                            String.valueOf(APIVERSION_8)
                    }
            };

    /**
     * Returns true when at least one table row matches the device line. The device line and every
     * row must have exactly 3 columns: manufacturer, model, API version. If any do not, the error
     * is logged and the result is false, so one malformed row disables matching for the whole
     * table. "*" in a table cell matches any value, while "*" in the device line is compared
     * literally. An empty table gives false. Table cells must be non-null; a null device value
     * never matches a non-wildcard cell.
     */
    private static boolean CheckIfDeviceIsMatchingECTLine(final String[] deviceLine, final String[][] exclusionCriteriaTable )
    {
        boolean iResult = true;
        //

        // check all incomming lines are made of 3 string, no more, no less
        if (iResult)
        {
            iResult = (deviceLine.length == ECT__IDs_count);

            if (!iResult)
            {
                Log.e(LOGTAG, "Eclusion criteria table : internal incoherency found.");
            }
        }
        // the idea is :

        // * have a table of line
        // * for each line that we can control that each line is made of 3 blocs
        // * if member is *, then do nothing
        // * if member is not *, skip it to get to the next line for matching

        if (iResult)
        {
            //
            for (int i = 0; (iResult) && (i < exclusionCriteriaTable.length); i++)
            {
                //
                iResult = (exclusionCriteriaTable[i].length == ECT__IDs_count);
                //
                if (!iResult)
                {
                    Log.e(LOGTAG, "Eclusion criteria table : internal incoherency found.");
                }
            }
        }
        //

        // look for a table line matching the device
        if (iResult)
        {
            //
            iResult = false;


            for (int i = 0; (!iResult) && (i < exclusionCriteriaTable.length); i++)
            {
                //
                boolean bValueOfIsMaching = true; // supposedly by default
                // A row matches only if all three cells match. This loop stops at the first
                // failing cell, and the outer loop stops at the first matching row.
                for (int j = 0; (bValueOfIsMaching) && (j < ECT__IDs_count); j++)
                {
                    if (!exclusionCriteriaTable[i][j].equals(ECT_WildCard))
                    {
                        if (!exclusionCriteriaTable[i][j].equals(deviceLine[j]))
                        {
                            bValueOfIsMaching = false;
                        }
                    }
                }
                //
                if (bValueOfIsMaching)
                {
                    iResult = true;
                }
            }
        }

        //
        return iResult;
    }



    private static void CheckIfDeviceIsExcludedFromFSAAActivation()
    {
        //

        String deviceLine [] = new String[ECT__IDs_count] ;
        for (int i = 0 ; i < deviceLine.length ; i++)
        {
            deviceLine[i] = ECT_WildCard;
        }





        boolean bCanTest = true ;

        boolean bFoundInECT_FSAA = false ;

        if (    bCanTest
                )
        {
            // Column 0 is the first alias of the evaluated manufacturer, which is why the ECT_FSAA
            // row names it as MANUFACTURER_SAMSUNG_string[0]; an alias such as "Samsung" in a
            // table would never match. Column 1 is the raw model, compared exactly. Column 2 is
            // the decimal API string. So the row "SAMSUNG", "GT-P1000", "8" matches only that
            // model on API 8, and an out-of-range version compares as "17".
            deviceLine[ECT__ID_Manufacturer] = getEvaluatedValue_Manufacturer_String();
            deviceLine[ECT__ID_Model] = getEvaluatedValue_Model_String();
            deviceLine[ECT__ID_APIVersion] = getEvaluatedValue_APIVersion_String();

            //

            boolean bRes = CheckIfDeviceIsMatchingECTLine ( deviceLine, ECT_FSAA );
            if (bRes)
            {
                bFoundInECT_FSAA = true;
                Log.i ( LOGTAG, "Exclusion from FSAA support : this device is not compatible, FSAA support will be disabled for this device.");
            }
        }
        if (bFoundInECT_FSAA)
        {
            // Forces support off and the max to 0, overriding whatever CheckFSAA found, and sets
            // the flag that the log reports as excluded on a priori knowledge.
            DisableFSAASupportWithExcludedAPrioriAs(true);
        }
    }


    //---------------------------[ v v v ]-------- SYSTEM INFO MAP -------[ v v v ]-----------------------------------------------
    //


    private static void CreateSystemInfoMap () {
        //-------------------------------------------------------------------------------------------------------------------------
        //


        _mapSystemInfo =
                new HashMap<String, String>();

        // 1) Generic High Level

        // system platform name
        _mapSystemInfo
                .put(
                        "system-name",
                        "android");

        // system api version
        _mapSystemInfo
                .put(
                        "android-api-version",
                        getEvaluatedValue_APIVersion_String());

        _mapSystemInfo
                .put(
                        "device-manufacturer",
                        getEvaluatedValue_Manufacturer_String());
        _mapSystemInfo
                .put(
                        "device-model",
                        getEvaluatedValue_Model_String());




        // 2) Generic High Level

        _mapSystemInfo
                .put(
                        "number-of-cameras",
                        String.valueOf(getNumberOfCameras()));

        _mapSystemInfo
                .put(
                        "has-front-camera",
                        getHasFrontCamera_String());

        _mapSystemInfo
                .put(
                        "has-back-camera",
                        getHasBackCamera_String());


        _mapSystemInfo
                .put(
                        "fsaa-is-supported",
                        getFSAAIsSupported_String());

        _mapSystemInfo
                .put(
                        "fsaa-max-value-allowed",
                        getFSAAMax_String());




        // 3 ) Low Level => Raw Information



        //----- [v] BOARD -----

        _mapSystemInfo
                .put(
                        "android.os.Build.BOARD",
                        getRawInfo_android_os_Build_BOARD());

        //----- [v] BRAND -----

        _mapSystemInfo
                .put(
                        "android.os.Build.BRAND",
                        getRawInfo_android_os_Build_BRAND());

        //----- [v] CPU_ABI -----

        _mapSystemInfo
                .put(
                        "android.os.Build.CPU_ABI",
                        getRawInfo_android_os_Build_CPU_ABI());

        //----- [v] DEVICE -----

        _mapSystemInfo
                .put(
                        "android.os.Build.DEVICE",
                        getRawInfo_android_os_Build_DEVICE());

        //----- [v] DISPLAY -----

        _mapSystemInfo
                .put(
                        "android.os.Build.DISPLAY",
                        getRawInfo_android_os_Build_DISPLAY());

        //----- [v] FINGERPRINT -----

        _mapSystemInfo
                .put(
                        "android.os.Build.FINGERPRINT",
                        getRawInfo_android_os_Build_FINGERPRINT());


        //----- [v] HOST -----

        _mapSystemInfo
                .put(
                        "android.os.Build.HOST",
                        getRawInfo_android_os_Build_HOST());

        //----- [v] ID -----

        _mapSystemInfo
                .put(
                        "android.os.Build.ID",
                        getRawInfo_android_os_Build_ID());

        //----- [v] MANUFACTURER -----

        _mapSystemInfo
                .put(
                        "android.os.Build.MANUFACTURER",
                        getRawInfo_android_os_Build_MANUFACTURER());

        //----- [v] MODEL -----

        _mapSystemInfo
                .put(
                        "android.os.Build.MODEL",
                        getRawInfo_android_os_Build_MODEL());

        //----- [v] PRODUCT -----

        _mapSystemInfo
                .put(
                        "android.os.Build.PRODUCT",
                        getRawInfo_android_os_Build_PRODUCT());

        //----- [v] TAGS -----

        _mapSystemInfo
                .put(
                        "android.os.Build.TAGS",
                        getRawInfo_android_os_Build_TAGS());

        //----- [v] TYPE -----

        _mapSystemInfo
                .put(
                        "android.os.Build.TYPE",
                        getRawInfo_android_os_Build_TYPE());

        //----- [v] USER -----

        _mapSystemInfo
                .put(
                        "android.os.Build.USER",
                        getRawInfo_android_os_Build_USER());


        //----- [~] ApplicationInfo -----

        _mapSystemInfo
                .put(
                        "ApplicationInfo.sourceDir",
                        getRawInfo_ApplicationInfo_sourceDir());
    }





    //---------------------------[ v v v ]----- INITIALIZER -----[ v v v ]---------------------------------------------------------
    //

    public static void Initialize(Context ctx)
    {
        // The context is stored on every call, even after initialization, so a later call can
        // change the context used by getRawInfo_ApplicationInfo_sourceDir and
        // CheckExternalStorage.
        _ctx = ctx;

        // Initialization runs once per process; later calls only replace the stored context. The
        // order of steps matters. The exclusion check reads manufacturer, model and API version,
        // so those are evaluated first. It must also run after CheckFSAA, because CheckFSAA resets
        // the a priori flag to false and would otherwise undo it. The info map copies the FSAA
        // values, so it is built after both. log_listing only prints once _bIsInitialized is true.
        // If getRawInfo_ApplicationInfo_sourceDir throws while the map is built, the flag stays
        // false and the next call re-runs every step.
        if (! _bIsInitialized)
        {
            // 1) Manufacturer
            EvaluateManufacturer();

            // 2) Model
            EvaluateModel();

            // API Version
            CheckAPIVersion();

            // Layered Mode Support
            CheckLayeredModeSupport();

            // Cameras
            CheckCamera();

            // FSAA
            CheckFSAA ();


            // Exclusion Criteria Table
            CheckIfDeviceIsExcludedFromFSAAActivation();

            //

            // System Info statics
            CreateSystemInfoMap();

            //
            _bIsInitialized = true;

            //
            log_listing();
        }
    }





    //---------------------------[ v v v ]----- CHECKERS ON HW / SW RESULT -----[ v v v ]-----------------------------------------
    //


    //----- Manufacturer & Device Name -----

    public static boolean isActualDeviceOf (
            int FManufacturer,
            String FModel)
    {
        // Both parts must match exactly. The id is compared against the MANUFACTURER_* constants,
        // and the model is compared case-sensitively with the raw Build.MODEL. Before Initialize
        // the model is "Unknown" and the manufacturer 0. A null FModel yields false.
        return (    (getEvaluatedValue_Manufacturer() == FManufacturer)
                        &&
                        (getEvaluatedValue_Model_String().equals(FModel))
                );
    }




    //----- Let dump on the logs -----

    public static void log_listing()
    {
        // With logging off, nothing is printed, even after initialization.
        if (!_log_enabled) return;
        if (!_bIsInitialized)
        {
            Log.i(LOGTAG, "HW / SW info not yet intialized. Thus, can't make listing.");
        }
        else
        {
            // Manufacturer and model show the raw Build value in parentheses only when it differs;
            // raw "Samsung" prints "SAMSUNG(Samsung)". The model normally equals the raw value
            // because EvaluateModel copies it, unless the public field has been reassigned. The a
            // priori suffix on the FSAA line appears only when support is false and the exclusion
            // flag is true.
            Log.i(LOGTAG, "Listing system information:");

            // common

            Log.i(LOGTAG,
                    "    " +
                            "Android API version  = " +
                            getEvaluatedValue_APIVersion_String());

            // HW
            Log.i(LOGTAG,
                    "    " +
                            "Device Manufacturer  = " + getEvaluatedValue_Manufacturer_String()
                            + ( getEvaluatedValue_Manufacturer_String().equals(getRawInfo_android_os_Build_MANUFACTURER())
                            ? ""
                            : ("(" + getRawInfo_android_os_Build_MANUFACTURER() + ")")
                    )
            );
            //
            Log.i(LOGTAG,
                    "    " +
                            "Device Model         = " + getEvaluatedValue_Model_String()
                            + ( getEvaluatedValue_Model_String().equals(getRawInfo_android_os_Build_MODEL())
                            ? ""
                            : ("(" + getRawInfo_android_os_Build_MODEL() + ")")
                    )
            );



            // CAMERAS
            Log.i(LOGTAG,
                    "    " +
                            "Number Of Cameras    = " + String.valueOf(getNumberOfCameras()));
            Log.i(LOGTAG,
                    "    " +
                            "Has Front Camera     = " + getHasFrontCamera_String());
            Log.i(LOGTAG,
                    "    " +
                            "Has Back Camera      = " + getHasBackCamera_String());
            //

            // FSAA
            Log.i(LOGTAG,
                    "    " +
                            "FSAA is supported    = " + getFSAAIsSupported_String()
                            +
                            (
                                    getFSAAIsSupported_String().equals("true")
                                            ? ""
                                            : (
                                            getFSAAIsExcludedAPriori_String().equals("false")
                                                    ? ""
                                                    : " (was excluded based on a priori knowledge)"
                                    )


                            )
            );
            Log.i(LOGTAG,
                    "    " +
                            "FSAA max value       = " + getFSAAMax_String());

            // other dump
            {
                String key, value;
                // The map is a HashMap, so these lines come in no fixed order. It is non-null here
                // because _bIsInitialized is only set after the map is built.
                for (Map.Entry<String, String> entry : getSystemInfoMap().entrySet())
                {
                    key = entry.getKey();
                    value = entry.getValue();

                    Log.i(LOGTAG,
                            "    " +
                                    key + "=" + value);
                }
            }
            Log.i(LOGTAG, "Lising system information: done.");
        }
    }

    //---------------------------[ v v v ]----- CHECKERS ON HW / SW RESULT -----[ v v v ]-----------------------------------------
    //

    // check if device has GPU (false when the renderer is the software PixelFlinger)
    public static boolean check_gpu(GL10 gl) {
        boolean bHasGpu = true;

        // Must be called on a thread with a current GL context; a null renderer string would throw
        // on the contains call. Detection is a case-sensitive substring match on the renderer
        // name.
        String renderer = gl.glGetString(GL10.GL_RENDERER);
        Log.e("INFO", "tiHwSwInfo : GL10 : extensions " + renderer);

        if (renderer.contains("PixelFlinger")) {
            Log.e("ERROR", "tiHwSwInfo: no GPU detected (GL_RENDERER is PixelFlinger), can not be render fast 3D, leaving.");
            bHasGpu = false;
        }

        return bHasGpu;
    }
}
