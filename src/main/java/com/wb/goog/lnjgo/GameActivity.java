/*
 * Runs the game's single activity: on creation it reads expansion file versions and sizes from
 * obb_info.xml and checks whether those files exist. When they are missing it starts the
 * downloader service and shows a progress UI driven by the IDownloaderClient callbacks, then
 * recreates itself when the download completes. Otherwise it builds the GL view, passes paths,
 * assets, extras and device strings to native code through Fusion, and asks for storage
 * permissions. Static fields such as instance, activity and the permission flags are shared with
 * static helpers that native code or other classes call. updatePermissionsAccess must be polled
 * after onCreate until it returns 1.
 */
package com.wb.goog.lnjgo;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.pdalife.modmenu.ServicePDALIFE;
import com.synotra.LEGOgame.ExpansionFile;
import com.synotra.LEGOgame.Fusion;
import com.synotra.LEGOgame.GPlusLogin;
import com.synotra.LEGOgame.GameGLSurfaceView;
import com.synotra.LEGOgame.GameIAP;
import com.synotra.LEGOgame.GameKontagent;
import com.synotra.LEGOgame.SampleDownloaderService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Also acts as the surface callback and the downloader client, so one object handles game setup,
 * download progress and permission results.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback, IDownloaderClient
{
	static {
        // Runs once when the class is first loaded, so the native library is in place before
        // onCreate or any Fusion call reaches native code.
        System.loadLibrary("LEGO_Pixel_Mobile");
    }

	/**
     * States of the storage permissions request.
	 */
    private static final int FNPERMISSIONSSTATE_AWAITINGRESULT = 0;
    /**
     * getPermissionsCompletedState never returns this value, and updatePermissionsAccess handles
     * it in the same case as PASSED.
     */
    private static final int FNPERMISSIONSSTATE_PASSED		  = 1;
    private static final int FNPERMISSIONSSTATE_FAILED		  = 2;
    
    /**
     * Google Service Login variables.
     */
    public static GPlusLogin mGameGPS;
	/**
	 * Created in onCreate only on the game path, so it stays null while the download UI is shown.
	 */
	public static GameIAP mGameIAP;
    
    /**
     * Dialog for TextBoxes
     */
    private static AlertDialog alertDialog;
    /**
     * Static so GetInputDialogText can read it after the dialog closes; ShowInputDialog clears it
     * each time it opens, and only the positive button fills it.
     */
    private static String m_InputText = "";
    
    /**
     * Assigned only on the game path of onCreate; the Open* helpers, isExternalMusicActive and
     * getInstance read it, so before that they get null.
     */
    private static GameActivity instance;
    
    /**
     * Both flags are rewritten by updateConnectedFlags on every hasNetworkConnection call, so they
     * only hold the last checked state.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    
    private static String TAG = "TTF-GameActivity";
    
    
    /**
     * Set next to instance in onCreate; launchPermissionsSettings and the cutout helpers read it
     * for the package name and window.
     */
    public static Activity activity;

    
    /**
     * Flag marked true the first time updatePermissionsAccess fully handled
     * the permissions.
     */
    private static boolean m_permissionsHaveBeenHandled = false;
    
    /**
     * The four expansion values start at these defaults and are overwritten from obb_info.xml in
     * onCreate; updatePermissionsAccess later hands the two versions to ExpansionFile.
     */
    private static int m_mainVersion = 1;
    private static int m_mainSize = 0;
    private static int m_patchVersion = 1;
    private static int m_patchSize = 0;
    
    private static int m_appVersionCode = 1;

    /**
     * OpenGL view the game is rendered into.
     */
    private GLSurfaceView mGLView;

    /**
     * True while the download UI is shown instead of the game view.
     */
    private boolean m_downloadUIInitialised = false;

    private int m_restartOnCrash = 0;

    //	Views of the download UI, located by resource IDs
    private TextView m_StatusText;		//	Displays the current status of the downloading process
    private TextView m_ProgressFraction;
    private TextView m_ProgressPercent;
    private TextView m_AverageSpeed;	//	Displays the download speed
    private TextView m_TimeRemaining;	//	Displays the remaining time

    private ProgressBar m_PB;			//	Standard system progress bar (a horizontal line)

    private View m_Dashboard;
    private View m_CellMessage;
    
    private Button m_PauseButton;
    private Button m_WiFiSettingsButton;

    /**
     * Starts at 0, and SetState only changes the status text when the new state differs from this
     * value.
     */
    private int m_State;				//	Current status of the downloading process.
    private boolean m_StatePaused;		//	True when downloading progress is held up

    private SurfaceView m_surfaceView;
    private SurfaceHolder m_surfaceHolder;
    private TextureView mVideoTextureView;
    /**
     * Non-null only when a download was started in onCreate; onStart and onStop connect and
     * disconnect it, and its messenger is handed to the service proxy.
     */
    private IStub m_downloaderClientStub;
    /**
     * Assigned in onServiceConnected; the pause and resume-over-cellular buttons send their
     * requests through it.
     */
    private IDownloaderService m_remoteService;
    
    /**
     * System alarm manager.
     */
    private AlarmManager m_alarmManager;
    
    private Intent m_restartOnCrashIntent;
    
    private PendingIntent m_restartOnCrashPendingIntent;
    
    /**
     * Request code for the storage permissions request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 21001;

    /**
     * Returns true when the main and (if any) patch expansion files are
     * present, either where the downloader puts them or at the dev location.
     */
    private boolean ExpansionFilesDelivered(int mainVersion, int mainSize, int patchVersion, int patchSize)
    {
		Log.v (TAG, "[TTF] ExpansionFilesDelivered() entry");
    	boolean mainFilePresent = true;
		boolean patchFilePresent = true;
		
    	// A main size of 0 or 1 means no expansion file is expected, so both flags stay true. With
    	// the default obb_info values (size 1) the method returns true and no download starts.
    	if (mainSize > 1)
    	{
    		// DoesAssetsOBBExist returns false, so the lookup below in the downloader's location
    		// runs whenever a main file is expected.
    		mainFilePresent = DoesAssetsOBBExist("main", mainVersion);
    	    if (!mainFilePresent)
    		{
    			String mainFileName = Helpers.getExpansionAPKFileName(this, true, mainVersion);
    			Log.v (TAG, "[TTF] mainFileName = " + mainFileName);
    			// Checks the file by expected name and exact size; the last argument is passed as
    			// false to Helpers.doesFileExist.
    			mainFilePresent = Helpers.doesFileExist(this, mainFileName, mainSize, false);
    			
    			// The patch is looked for only inside this branch, so when no main file is
    			// expected the patch flag stays true as well.
    			if (patchSize > 0)
       	    	{
       	    		patchFilePresent = DoesAssetsOBBExist("patch", mainVersion);
       	    	    if (!patchFilePresent)
       	    		{
		    			String patchFileName = Helpers.getExpansionAPKFileName(this, false, patchVersion);
		    			Log.v (TAG, "[TTF] patchFileName = " + patchFileName);
       	    			patchFilePresent = Helpers.doesFileExist(this, patchFileName, patchSize, false);
       	    		}
    	    	}
    		}
    	}
    	
    	// fall back to the dev location of the obb files
    	if (!mainFilePresent)
    	{
    		// Reached when neither the assets nor the downloader location held the main file; only
    		// existence is checked here, not size.
    		String mainDevFilename = GetDevExpansionAPKFileName("main", mainVersion);
			Log.v (TAG, "[TTF] mainDevFilename = " + mainDevFilename);
			File mainFile = new File(mainDevFilename);
			
    		if (mainFile.exists())
			{
				Log.v (TAG, "[TTF] FOUND and USING mainDevFilename = " + mainDevFilename);
				mainFilePresent = true;
			}
    	}
    	
		// Uses patchVersion for the dev file name, so the patch is found at the dev location under
		// its own version.
		if (!patchFilePresent)
    	{
    		String patchDevFilename = GetDevExpansionAPKFileName("patch", patchVersion);
			Log.v (TAG, "[TTF] patchDevFilename = " + patchDevFilename);
			File patchFile = new File(patchDevFilename);
    		
    		if (patchFile.exists())
			{
				Log.v (TAG, "[TTF] FOUND and USING patchDevFilename = " + patchDevFilename);
				patchFilePresent = true;
			}
    	}
    	
    	// Both must be present; a missing patch alone is enough to start a download.
    	return mainFilePresent && patchFilePresent;
    }
    
    private String GetDevExpansionAPKFileName(String mainOrPatch, int fileVersion)
    {
    	String dataPath = getExternalDataPath();
		// Cuts the external files path at its first Android/ segment and appends Android/obb/.
		// Example: /storage/emulated/0/Android/data/pkg/files gives
		// /storage/emulated/0/Android/obb/, then pkg/main.1000.pkg.obb for main version 1000. The
		// path must contain Android/ for the cut to work.
		String obbPath = dataPath.substring(0, dataPath.indexOf("Android/")) + "Android/obb/";
    	String appPartOfDataPath = obbPath + getApplicationContext().getPackageName();
    	
    	String dataFilename = appPartOfDataPath + "/" +
    		mainOrPatch + "." +
			Integer.toString(fileVersion) + "." +
			getApplicationContext().getPackageName() + ".obb";
    	
    	return dataFilename;
    }
    
    /**
     * True once the result of the storage permissions request is known.
     **/
    private static boolean permissionsCompleted = false;
    
    /**
     * Flag remembers if permissions request was denied.
     **/
    private static boolean permissionsWereDenied = false;
    
    /**
     * Number of times access requests have been denied.
     **/
    private static int permissionsDeniedCount = 0;
    
    /**
     * Permissions required by app.
     **/
    private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    
    /**
     * Receives the user's answer to the storage permissions request.
     */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's storage request code is handled here; any other request code goes
        // to the base class.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_STORAGE:
	                // An empty result array, which is what a cancelled request delivers, also
	                // counts as a denial through verifyPermissions.
	                if (verifyPermissions(grantResults))
	                {
	                    permissionsWereDenied = false;
	                    Log.d(TAG, "Storage Access Permissions Request was GRANTED!");
	                }
	                else
	                {
	                	permissionsWereDenied = true;
	                	// updatePermissionsAccess compares this count with 2: the first denial
	                	// leads to one more request, the second closes the app.
	                	permissionsDeniedCount++;

	                    Log.d(TAG, "Storage Access Permissions Request was DENIED!");
	                }
                // Set on both grant and denial, which is what lets getPermissionsCompletedState
                // report PASSED either way.
                permissionsCompleted = true;
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Utility method to check permissions request result.
     */
    private static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // Guards against treating an interrupted request as a grant, since the loop below
            // would pass an empty array.
            return false;
        }

    	// Every requested permission must be granted; a single denied entry makes the whole
    	// request fail.
    	for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns FNPERMISSIONSSTATE_PASSED once the permissions request has
     * completed, else FNPERMISSIONSSTATE_AWAITINGRESULT.
     */
    public static int getPermissionsCompletedState()
    {
        // Reports PASSED after any answer, grant or denial; callers must check
        // getPermissionGranted to tell the two apart.
        int state = FNPERMISSIONSSTATE_AWAITINGRESULT;

    	if (permissionsCompleted == true)
        {
    		state = FNPERMISSIONSSTATE_PASSED;
        }

    	return state;
    }
    
    /**
     * True before any answer arrives, because permissionsWereDenied only becomes true in the
     * denial branch.
     */
    public static boolean getPermissionGranted()
    {
    	return !permissionsWereDenied;
    }
    
    /**
     * Opens the app's system settings page so the user can change the
     * granted permissions.
     */
    public static void launchPermissionsSettings(Context context)
    {
    	Intent appSettingsIntent = new Intent();
		appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Builds a package: URI from the static activity, so this needs onCreate to have taken the
		// game path even though a context is passed in.
		appSettingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		context.startActivity(appSettingsIntent);
    }

    /**
     * Whether an OBB file of the specified kind and version exists in the
     * assets; always false here.
     */
    public boolean DoesAssetsOBBExist(String mainOrPatch, int obbVersion)
    {
    	// Because this returns false, ExpansionFilesDelivered goes on to check the downloader and
    	// dev locations.
    	return false;
    }

    /**
     * This and the next three helpers start an ACTION_VIEW intent on the static instance, so they
     * depend on onCreate having set it.
     */
    public static void OpenImpressum()
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW,
    			Uri.parse("https://support.publisher.example/hc/de/requests/new/"));
    	instance.startActivity(intent);
    }

    public static void OpenMail()
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@publisher.example"));
    	instance.startActivity(intent);
    }

    public static void OpenPrivacyPolicy()
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.publisher.example/privacy"));
    	instance.startActivity(intent);
    }

    public static void OpenTermsOfServices()
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW,
    			Uri.parse("https://policies.publisher.example/terms/en-us"));
    	instance.startActivity(intent);
    }

    /**
     * Opens /assets/obb_info.xml, or default values if the file is missing.
     */
    private InputStreamReader openObbInfo() {
        	// Fallback used when the asset is missing: tags a to d become main version 1000, main
        	// size 1, patch version 1000 and patch size 0, which makes ExpansionFilesDelivered
        	// report the files as present.
        	String defaultObbXml = "<?xml version=\"1.0\"?>"
    	    	+ "<obb_info>"
    	    	+	"  <a value=\"1000\"/>"
    	    	+	"  <b value=\"1\"/>"
    	    	+	"  <c value=\"1000\"/>"
    	    	+	"  <d value=\"0\"/>"
    	    	+	"  <e value=\"\"/>"
    	    	+	"  <f value=\"0\"/>"
    	    	+	"  <g value=\"0\"/>"
    	    	+ "</obb_info>";
	
	        try {
	    		InputStreamReader inputStreamReader;
	    		// The default stream is built up front so the inner catch can fall back to it
	    		// without another try block.
	    		InputStream defaultStream = new ByteArrayInputStream(defaultObbXml.getBytes("UTF-8"));
	    		InputStream inputStream;
	
	    		try {
	    			// Any failure to open the asset, not only a missing file, switches to the
	    			// default XML.
	    			inputStream = getAssets().open("obb_info.xml");
	    		} catch (Exception e) {
	    			Log.v(TAG, "[TTF] openObbInfo - failed to open obb_info.xml, using default params");
	    			inputStream = defaultStream;
	    		}
	
	    		// No charset is given, so the reader uses the platform default charset.
	    		inputStreamReader = new InputStreamReader(inputStream);
	            return inputStreamReader;
	        } catch (Exception e) {
	    		Log.v(TAG, "[TTF] openObbInfo - exception");
	            // Callers receive null here; parseObbInfo passes it into an InputSource and the
	            // parse failure is swallowed there, leaving an empty map.
	            return null;
	        }
        }
        
    private Map<String,String> parseObbInfo() {
		Log.v(TAG, "[TTF] parseObbInfo");

		InputStreamReader inputStreamReader;
		// Returns the asset reader or a reader over the default XML.
		inputStreamReader = openObbInfo();
		Document inputDoc = null;
		
		InputSource is = new InputSource(inputStreamReader);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try
		{
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// Parse errors are swallowed by the empty catch, leaving inputDoc null so an empty map
			// is returned.
			inputDoc = builder.parse(is);
			// Only reached on a successful parse; on failure the reader is left open.
			inputStreamReader.close();
		}
		catch (Exception e)
		{
		}
		
		// Maps each child element's tag name to its value attribute, such as a to 1000 for the
		// default XML.
		Map<String,String> tags = new HashMap<String,String>();
			
		if (inputDoc != null) {
			// Every obb_info element is scanned, and a tag repeated later overwrites the earlier
			// value in the map.
			NodeList obbInfoList = inputDoc.getElementsByTagName("obb_info");
			for (int i = 0; i < obbInfoList.getLength(); i++) {
				Node obbInfoNode = obbInfoList.item(i);
				NodeList propertyNodeList = obbInfoNode.getChildNodes();
				for (int j = 0; j < propertyNodeList.getLength(); j++) {
					Node propertyNode = propertyNodeList.item(j);
					// Skips the whitespace text and other non-element nodes between the property
					// elements.
					if (propertyNode.getNodeType() == Node.ELEMENT_NODE) {
						Element propertyElement = (Element) propertyNode;
						String tag = propertyElement.getTagName();
						String value = propertyElement.getAttribute("value");
						tags.put(tag, value);
					}
				}
			}
		}
				
		return tags;
    }

    /**
     * Starts the expansion file download if the files are missing, and
     * otherwise sets up the game view and native code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Runs before super.onCreate, so the extra library and service are started before any view
		// or expansion check.
		Start();
		
    	Log.d (TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        
        // On API 28 and up, lets the window extend into the cutout along the short edges;
        // GetSafeArea then reports the insets.
        if (isAtLeastAPI(Build.VERSION_CODES.P))
        	getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        
        // The activity and Android ID are handed on here; any failure is only logged and does not
        // stop start-up.
        try {
        	String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
        	Log.d(TAG, "Android-ID = " + androidID);
        	GameKontagent.setActivity(this, androidID);
        } catch (Exception e) {
        	Log.d(TAG, "Android-ID FAILED");
        }    

        Context myContext = getApplication().getApplicationContext();

        // The holder callback only logs, so this view's surface events have no effect on the game.
        m_surfaceView = new SurfaceView(this);
        m_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.MATCH_PARENT));
        m_surfaceHolder = m_surfaceView.getHolder();
        m_surfaceHolder.addCallback(this);

		// Resets the static values so a recreated activity does not keep the previous run's
		// numbers before the XML is read.
		m_mainVersion = 1;
		m_mainSize = 0;
		m_patchVersion = 1;
		m_patchSize = 0;

		/** 
		 * Reads the expansion file versions and sizes from obb_info.xml.
		 */
		Map<String,String> tags = parseObbInfo();

		// parseInt throws if a tag is absent from the map, for example when parsing failed and the
		// map is empty.
		m_mainVersion = Integer.parseInt(tags.get("a"));
		m_mainSize = Integer.parseInt(tags.get("b"));
		m_patchVersion = Integer.parseInt(tags.get("c"));
		m_patchSize = Integer.parseInt(tags.get("d"));

		Log.d(TAG, "Downloader enabled, checking for Expansion Files -  mainVersion = " + m_mainVersion +
				" mainSize = " + m_mainSize +
				" patchVersion = " + m_patchVersion + " patchSize = " + m_patchSize);

    	// Example with the default XML: main size 1 is not above 1, so the result is true and the
    	// game view is built directly.
    	boolean expansionFilesDelivered = ExpansionFilesDelivered(m_mainVersion, m_mainSize, m_patchVersion, m_patchSize);
		m_downloadUIInitialised = false;

		if (!expansionFilesDelivered) 
		{
			Log.v(TAG, "onCreate - ExpansionFilesDelivered returned false, attempting to download them");
			
    		try {
    			// Copies the launch intent's action and categories so the notification reopens
    			// this activity the same way it was started.
    			Intent launchIntent = getIntent();
    			Intent intentToLaunchThisActivityFromNotification =
    					new Intent(this, getClass());
    			intentToLaunchThisActivityFromNotification.setFlags(
    					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

    			if (launchIntent.getCategories() != null) {
    				for (String category : launchIntent.getCategories()) {
    					intentToLaunchThisActivityFromNotification.addCategory(category);
    				}
    			}

    			// Build PendingIntent used to open this activity from Notification
    			PendingIntent pendingIntent =
    					PendingIntent.getActivity(
    							this,
    							0, intentToLaunchThisActivityFromNotification,
    							PendingIntent.FLAG_UPDATE_CURRENT);
    			// Request to start downloader service
    			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
    					pendingIntent,
    					SampleDownloaderService.class);

    			// Any result other than NO_DOWNLOAD_REQUIRED means the service is fetching files,
    			// so the client stub is created and the progress UI replaces the game view.
    			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
    			{				
    				Log.v(TAG, "Download service has started!");
    				// The DownloaderService has started downloading the files; show the download UI
    				m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);

					InitializeDownloadUI();
					// This flag makes onPause, onResume and onWindowFocusChanged skip mGLView,
					// which is not created on this path.
					m_downloadUIInitialised = true;

    			} else {
    				// If the service reports no download is needed, the flag stays false and the
    				// game view is built below even though the files were not found.
    				Log.v(TAG, "Download service WAS NOT started! This is BAD!");
    			}
    		} catch (PackageManager.NameNotFoundException e) {
				Log.v(TAG, "Cannot find own package! MAYDAY!");
    			e.printStackTrace();
    		}
    	}
		
		// Also reached when the download could not be started, so the game starts without its
		// expansion files in that case.
		if (!m_downloadUIInitialised) {
			Log.v (TAG, "onCreate - no download active, starting native code");

	        // The GL view is created only here; every later use of mGLView depends on this path
	        // having run.
	        mGLView = new GameGLSurfaceView(this);
	        GameGLSurfaceView.setActivity(this);

	        setContentView(mGLView);
	        SetFullScreenMode();
	        // Must follow setContentView because the listener is attached to mGLView.
	        InitUiVisibilityChangeListener();  
	        
	        // Keep screen on while playing
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        mGLView.setFocusable(true);
	        mGLView.setFocusableInTouchMode(true);

			// The video player needs the context, activity and GL view before createVideoWindow is
			// called below.
			GameGLSurfaceView.GameVideoPlayer.setActivityContext(this);
	        GameGLSurfaceView.GameVideoPlayer.setActivity(this);
	        GameGLSurfaceView.GameVideoPlayer.setGLView(mGLView);

	        mGameIAP = new GameIAP();
	        GameIAP.setActivity(this);

	        mVideoTextureView = GameGLSurfaceView.GameVideoPlayer.createVideoWindow(this);
	        
	        // Both static references are set before the permission request, since callbacks and
	        // static helpers read them.
	        activity = this;
        
	        instance = this;
	        // Passing false allows the rationale dialog; the result is collected later through
	        // updatePermissionsAccess.
	        obtainAccessPermissions(false);	//	prompts user for permissions interactively
	
	        mGameGPS = new GPlusLogin(myContext, this, mGLView);

			// getExternalFilesDir can return null when shared storage is unavailable, so the
			// native write path is only set when it exists.
			File writePath = myContext.getExternalFilesDir(null);
			if (writePath != null)
			{
				Fusion.nativeSetWritePath(writePath.toString());
			}

			File savePath  = myContext.getFilesDir();
			Fusion.nativeSetSavePath(savePath.toString());
		
			File cachePath = myContext.getCacheDir();
			Fusion.nativeSetCachePath(cachePath.toString());

			// The asset manager is handed to native code first; the recursive walk then registers
			// each asset's location inside the APK.
			Fusion.nativeInitializeAssetManager(getAssets());
			addAssetDirectoryContents_Recursive(myContext, getAssets(), "");
			
			// Each intent extra becomes -key value followed by a space; for example extras level=3
			// and debug=true give -level 3 -debug true  in the bundle's key order.
			String commandLine = "";
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				Set<String> keys = bundle.keySet();
				for (String key : keys)
					commandLine += "-" + key + " " + bundle.get(key).toString() + " ";
			}

			Fusion.nativeSetCommandLine(commandLine);

			//	A few strings providing additional crash-reports info.
			//
			Fusion.nativeSetDeviceStrings(Build.MODEL, 			// Model.
										  Build.PRODUCT, 		// Product.
										  Build.MANUFACTURER,	// Manufacturer
										  Build.HARDWARE);	// Hardware
					
			// The output frames per buffer property is queried only on API 17 and up; a missing or
			// non-numeric value is caught and only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				try
				{
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					String sAudioBufferSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
					int    iAudioBufferSize = Integer.parseInt(sAudioBufferSize);
					Fusion.nativeSetAudioOutputBufferSize(iAudioBufferSize);
				}
				catch (Exception e)
				{
					Log.d("AudioManager interrogate bufferSize", "Exception: " + e);
            	}
			}
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "******* onActivityResult ****** (" + requestCode + "," + resultCode + "," + data);
    	// The login helper gets the first chance; if it consumes the result, neither the in-app
    	// purchase helper nor the base class sees it.
    	if (GPlusLogin.onActivityResult(requestCode, resultCode, data)) {
    		Log.d(TAG, "onActivityResult handled by GPlusLogin.");
    		return;
    	}
    	if (!GameIAP.onActivityResult(requestCode, resultCode, data)) {
    		Log.d(TAG, "onActivityResult not handled");
    		super.onActivityResult(requestCode, resultCode, data);
    		// When the in-app purchase helper does not handle it, the base class runs and the
    		// login helper is called a second time with the same result.
    		GPlusLogin.onActivityResult(requestCode, resultCode, data);
    	} else {
    		Log.d(TAG, "onActivityResult handled by GameIAP.");
    	}
    }

    @Override
    public void onBackPressed() {
    	Log.d(TAG, "OnBackPressed");
    	// Native code decides whether back may close the activity; when it returns false the press
    	// is swallowed.
    	boolean canExit = Fusion.nativeBackButtonPressed();
    	Log.d(TAG, "OnBackPressed CanExit = " + canExit);
    	if (canExit) {
    		super.onBackPressed();
    	}
    	// The video player is told about the press in both cases, including after the activity
    	// started finishing.
    	GameGLSurfaceView.GameVideoPlayer.backButtonPressed();
    }

    protected void onDestroy() {
        Log.d (TAG, "onDestroy");
        super.onDestroy();
        // A configuration change such as rotation recreates the activity without ending the
        // process; any other destroy ends the whole process.
        if (!isChangingConfigurations()) {
            System.exit(0);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }
    
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
    }

    protected void onPause() {
    	Log.d (TAG, "onPause");
        super.onPause();

        // mGLView is null while the download UI is shown, so these guards keep the lifecycle calls
        // from reaching it.
        if (!m_downloadUIInitialised)
        {
            mGLView.onPause();
        }
    }
    
    protected void onResume() {
    	Log.d (TAG, "onResume");
        super.onResume();

        if (!m_downloadUIInitialised)
        {
            // Resumes rendering, restores immersive mode lost while paused, and lets the login
            // helper resume.
            mGLView.onResume();
            SetFullScreenMode();
            GPlusLogin.onResume();
        }
   }

    protected void onStart() {
    	Log.d (TAG, "onStart()");
        super.onStart();
        
        // The stub exists only while downloading; connecting here binds to the service so progress
        // callbacks arrive while the activity is visible.
        if (m_downloaderClientStub != null) {
            m_downloaderClientStub.connect(this);
        }
    }
    protected void onStop() {
    	Log.d (TAG, "onStop");
        super.onStop();

		// Pairs with onStart so the activity stops receiving download callbacks when it is not
		// visible.
		if (m_downloaderClientStub != null) {
            m_downloaderClientStub.disconnect(this);
        }
    }

    /**
     * Loads the mod menu library and starts its service.
     */
    public void Start() {
       	// Loads a second native library and starts the service class imported from the modmenu
       	// package; onCreate calls this before anything else.
       	System.loadLibrary("MemoryPDALIFE");

			final Intent intent = new Intent(this, ServicePDALIFE.class);
			startService(intent);
	}

    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.d (TAG, "onWindowFocusChanged hasFocus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Guarded because mGLView exists only on the game path; regaining focus re-applies full
        // screen since system dialogs can reveal the bars.
        if (!m_downloadUIInitialised)
        {
            mGLView.onWindowFocusChanged(hasFocus);
	        if (hasFocus == true)
	        {
	            SetFullScreenMode();
	        }
        }
    }

    /**
     * Re-applies full screen mode five seconds after the system UI
     * visibility changes.
     */
    private void InitUiVisibilityChangeListener() {
    	// Any change in system UI visibility, such as bars shown by a swipe, schedules full screen
    	// mode again.
    	mGLView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				Log.i(TAG, "onSystemUiVisibilityChange() visable");
				
				// The Handler is made on the UI thread where the listener runs, so the delayed
				// call runs there after 5000 ms.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						SetFullScreenMode();
					}
				}, 5000);
			}
		});
    }

    /**
     * Hides the system UI so the game fills the display.
     */
	public void SetFullScreenMode() {
		// API 15 to 18 can only dim the bars; below API 15 nothing is changed.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) &&
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT))
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
		{
			// From API 19 the sticky immersive flags hide the navigation bar and let the layout
			// sit under the system UI, with bars reappearing only briefly on swipe.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	// hide nav bar
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	// allow layout use by app under UI
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN	// allow layout use by app under UI
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);	// don't allow layout resizing
		}
	}

    /* -------------------------- Alert Dialog -------------------------- */
    public void ShowAlertDialog(final String title, final String message, final String negativeText, final String positiveText, final boolean showNegative)
    {
    	// Posted to the UI thread so native code can call this from another thread.
    	runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The GL view is hidden while the dialog shows; each close path below makes it
				// visible again.
				mGLView.setVisibility(View.GONE);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				// Only a dialog with a negative option can be dismissed by back or an outside
				// touch.
				builder.setCancelable(showNegative);
				
				if (showNegative) {
				    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dialog)
				        {
				        	// Uses the static alertDialog, which is set below before show, so it
				        	// refers to this dialog when the listener fires.
				        	alertDialog.dismiss();
				        	// A cancel reports 0, the same as the negative button, but only when a
				        	// negative button text was given.
				        	if (negativeText.length() > 0) {
				        		Fusion.nativeSetAlertDialogResponse(0);
							}
				        	mGLView.setVisibility(View.VISIBLE);
				            
				        }
				    });
				}
				
				if (negativeText.length() > 0) {
					// The negative text is placed on the dialog's positive slot and reports 0, so
					// the on-screen order differs from the parameter names.
					builder.setPositiveButton(negativeText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(0);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}

				if (positiveText.length() > 0) {
					// The positive text is placed on the negative slot and reports 1 to native
					// code.
					builder.setNegativeButton(positiveText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(1);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}
				
				// Stored in the static field so the listeners above can dismiss it.
				alertDialog = builder.create();
				alertDialog.show();
			}
		});
    }
    
    /* Show simple input dialog only support number input with "Positive Button" and "Negative Button" */
	public void ShowInputDialog(final String title, final String message, final String positiveText, final String negativeText) {
    	runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Cleared first so a cancelled or negative answer leaves empty text for
				// GetInputDialogText.
				m_InputText = "";
				mGLView.setVisibility(View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				// No cancel path exists, so the user must press one of the given buttons.
				builder.setCancelable(false);
				
				final EditText input = new EditText(GameActivity.this);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				// The key listener limits input to the digits 0 to 9, so signs and decimal points
				// cannot be typed.
				input.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
				builder.setView(input);
				
				if (positiveText.length() > 0) {
					builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The text is stored before the response is sent, so native code can
							// read it through GetInputDialogText once it sees 0.
							m_InputText = input.getText().toString();
							dialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(0);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}

				// The negative button reports 1 and leaves m_InputText empty.
				if (negativeText.length() > 0) {
					builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(1);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}
				
				builder.show();
			}
		});
	}
    
    /**
     * Returns the country code of the default locale.
     */
    public static String getCountryCode() {
    	// May be empty when the default locale has no country part.
    	return Locale.getDefault().getCountry();
    }
    
    /**
     * Returns true when running on at least the given API level.
     */
    public static boolean isAtLeastAPI(int api_level) {
    	// Example: on API 28, isAtLeastAPI(28) is true and isAtLeastAPI(29) is false.
    	return Build.VERSION.SDK_INT >= api_level;
    }
    
    /**
     * Returns GameActivity instance
     */
    public static GameActivity getInstance() {
    	// Null until onCreate reaches the game path.
    	return instance;
    }
    
    /**
     * Returns false and shows the error dialog when Google Play services
     * report a user recoverable error.
     */
    public boolean checkGooglePlayServicesAvailable() {
    	// Only user recoverable errors show a dialog and return false; any other status, including
    	// unrecoverable errors, returns true.
    	final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
			showGooglePlayServicesAvailabilityErrorDialog(status);
			return false;
		}
		return true;
	}
  
    public void showGooglePlayServicesAvailabilityErrorDialog(final int errorCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The error dialog is built with request code 0 and shown on the UI thread.
				GooglePlayServicesUtil.getErrorDialog(errorCode, GameActivity.this, 0).show();
			}
		});
	}
    
    public void obtainAccessPermissions(boolean skipRationale)
    {
    	// Cleared first so pollers see AWAITINGRESULT until a new answer or the granted check
    	// below.
    	permissionsCompleted = false;

    	// Both read and write must already be granted to skip the request; then the state is
    	// complete without a result callback.
    	if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
    	    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
    	{
    		permissionsCompleted = true;

    	    Log.d (TAG, "Storage Access Permissions already granted - nothing more to do!");
    		return;
    	}

    	Log.d (TAG, "Storage Access Permissions currently NOT granted!");

        // Asks directly when skipRationale is set, as on a retry after denial, or when the system
        // says no rationale is needed; otherwise the explanation dialog comes first.
        if (skipRationale || !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
        	ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
        }
        else {
			// The request is made only from the dialog's OK button, so the result stays pending
			// until the user presses it.
			runOnUiThread(new Runnable() {
				public void run() {
					showMessageOKCancel(getString(R.string.allow_access), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d (TAG, "Call to Our Access Permissions click callback");
							Log.d (TAG, "About to requestPermissions manually");
							ActivityCompat.requestPermissions(GameActivity.this, PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
							Log.d (TAG, "Call to requestPermissions done");
						}
					});
				}
			});
    	}
    }
    
    /**
     * Despite the name there is only an OK button, and the dialog cannot be cancelled.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .create()
                .show();
    }
    
    public boolean hasNetworkConnection() {
    	updateConnectedFlags();
    	// Only Wi-Fi and mobile networks count; other connected types, such as Ethernet, return
    	// false.
    	return wifiConnected || mobileConnected;
    }

    /** 
     * Used by hasNetworkConnection.
     */
    private void updateConnectedFlags() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
    	
		// A network that exists but is not connected clears both flags.
		if (activeInfo != null && activeInfo.isConnected()) {
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
    }
    
    public void shutdownApp() {
    	// Finishes the activity; onDestroy then ends the process because this is not a
    	// configuration change.
    	finish();
    }
    
	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service messenger in a proxy, then sends the client messenger so the service
		// can push progress and state updates.
		m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		m_AverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
		m_TimeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Both values are shifted right by 8 so byte counts fit in the int range of the progress
		// bar; example: 536,870,912 bytes become 2,097,152 steps.
		m_PB.setMax((int) (progress.mOverallTotal >> 8));
		m_PB.setProgress((int) (progress.mOverallProgress >> 8));
		// Computed in long arithmetic before division, so 300 of 1200 bytes shows 25%.
		m_ProgressPercent.setText(Long.toString(progress.mOverallProgress
				* 100 / progress.mOverallTotal) + "%");
		m_ProgressFraction.setText(Helpers.getDownloadProgressString
				(progress.mOverallProgress,
						progress.mOverallTotal));
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Updates the status text first; the switch then picks dashboard, cellular message, pause
		// and indeterminate settings for the state.
		SetState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused = false;
		boolean indeterminate = true;
		boolean restartActivity = false;

		// Failures hide the dashboard and show the button as resume; cellular-permission pauses
		// also show the approve-cellular message.
		switch (newState) {
		case IDownloaderClient.STATE_FAILED:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_FAILED");
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_FAILED_CANCELED");
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_FAILED_FETCHING_URL");
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_FAILED_UNLICENSED");
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_NEED_CELLULAR_PERMISSION");
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_BY_REQUEST");
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_ROAMING");
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_PAUSED_SDCARD_UNAVAILABLE");
			indeterminate = false;
			paused = true;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			Log.v (TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_COMPLETED");
			showDashboard = false;
			paused = false;
			indeterminate = false;
			restartActivity = true;	//	Forces Activity onCreate to be re-entered and ExpansionFilesDelivered to be true
			break;
		case IDownloaderClient.STATE_CONNECTING:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_CONNECTING");
			paused = false;
			showDashboard = true;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_FETCHING_URL");
			paused = false;
			showDashboard = true;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_DOWNLOADING");
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_IDLE:
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - STATE_IDLE");
			paused = false;
			showDashboard = true;
			indeterminate = true;
			break;
		// Unknown states are treated as paused with an indeterminate bar and the dashboard
		// visible.
		default:
			paused = true;
			showDashboard = true;
			indeterminate = true;
			break;
		}

		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is only set when it changes, avoiding repeated relayouts on frequent state
		// updates.
		if (m_Dashboard.getVisibility() != newDashboardVisibility) {
			m_Dashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE
				: View.GONE;
		if (m_CellMessage.getVisibility() != cellMessageVisibility) {
			m_CellMessage.setVisibility(cellMessageVisibility);
		}

		m_PB.setIndeterminate(indeterminate);
		// Keeps m_StatePaused in step with the state so the pause button sends the right request
		// next.
		SetButtonPausedState(paused);
		
		if (restartActivity) // when download is complete, restart this activity
		{
			Log.v(TAG, "[TTF] *********************************** onDownloadStateChanged - Restarting Activity");
			// Recreating reruns onCreate, where the now-present files make ExpansionFilesDelivered
			// true and the game view is built.
			recreate();
		}
	}

	private void SetState(int newState) {
		// m_State starts at 0, so a first state of 0 would leave the status text unset.
		if (m_State != newState) {
			m_State = newState;
			m_StatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void SetButtonPausedState(boolean paused) {
		m_StatePaused = paused;
		// A paused download shows the resume label and a running one shows pause.
		int stringResourceID = paused ? R.string.text_button_resume
				: R.string.text_button_pause;
		m_PauseButton.setText(stringResourceID);
	}

	/**
	 * Sets up the download progress UI and its buttons.
	 */
	private void InitializeDownloadUI() {
		// Replaces the content view, so this must run before any findViewById below.
		setContentView(R.layout.downloader);

		m_PB = findViewById(R.id.progressBar);
		m_StatusText = findViewById(R.id.statusText);
		m_ProgressFraction = findViewById(R.id.progressAsFraction);
		m_ProgressPercent = findViewById(R.id.progressAsPercentage);
		m_AverageSpeed = findViewById(R.id.progressAverageSpeed);
		m_TimeRemaining = findViewById(R.id.progressTimeRemaining);
		m_Dashboard = findViewById(R.id.downloaderDashboard);
		m_CellMessage = findViewById(R.id.approveCellular);
		m_PauseButton = findViewById(R.id.pauseButton);
		m_WiFiSettingsButton = findViewById(R.id.wifiSettingsButton);

		m_PauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Sends the request opposite to the current state and then flips the label at
				// once, without waiting for the service's next state change.
				if (m_StatePaused) {
					m_remoteService.requestContinueDownload();
				} else {
					m_remoteService.requestPauseDownload();
				}
				SetButtonPausedState(!m_StatePaused);
			}
		});

		m_WiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Allows cellular downloads before resuming, then hides the approval message.
				m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				m_remoteService.requestContinueDownload();
				m_CellMessage.setVisibility(View.GONE);
			}
		});
	}

	private void addAssetDirectoryContents_Recursive(final Context ctx, final AssetManager assetManager, String path)
    {
   		// These names only match at the asset root, since nested paths include a separator, so
   		// only top-level directories with these names are skipped.
   		if (path.equals(".svn"))
   		{
   			return;
   		}
   		
   		if (path.equals("webkit"))
   		{
   			return;
   		}
   		
   		if (path.equals("images"))
   		{
   			return;
   		}
   		
   		if (path.equals("sounds"))
   		{
   			return;
   		}
   		

        try {
            // The root is listed with an empty path; child names are joined with the separator, so
            // sounds/a.ogg stays relative to the assets root.
            for (String filename : assetManager.list(path)) {
                if (path.length() > 0) {
                    filename = path + File.separatorChar + filename;
                }

                try {
                    // openFd throws for a directory, and for an entry it cannot map directly;
                    // either case falls into the catch, which lists the name as a directory.
                    final AssetFileDescriptor afd = assetManager.openFd(filename);

                    final long fileSize = afd.getLength();

                    // The start offset and length locate the entry's bytes inside the APK file,
                    // which native code is given through addAPKEntry.
                    final long start_offset = afd.getStartOffset();

                    PackageManager packageManager = ctx.getPackageManager();
                    ApplicationInfo ai = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
                    String apkPath = ai.sourceDir;

                    // Looked up again for every file; the APK path is the same for each entry.
                    Fusion.addAPKEntry(apkPath, filename, fileSize, start_offset);

                    afd.close();
                } catch (final Exception e) {
                    // not a file, so treat it as a directory
                    addAssetDirectoryContents_Recursive(ctx, assetManager, filename);
                }
            }
        } catch (final IOException e) {
        }
    }

	public static boolean isExternalMusicActive() {
		// Reads from the static instance, so it needs onCreate to have taken the game path.
		AudioManager am = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		return am.isMusicActive();
	}
	
	/**
	 * Returns the text saved by the positive button of the last input dialog, or empty.
	 */
	public String GetInputDialogText() {
		return m_InputText;
	}

	private String getExternalDataPath() {
		// getExternalFilesDir can return null, which would make this throw;
		// GetDevExpansionAPKFileName relies on it.
		File dataPath = getExternalFilesDir(null);
		return dataPath.getAbsolutePath();
	}
	
	private String getInternalDataPath() {
		File dataPath = getFilesDir();
		return dataPath.getAbsolutePath();
	}

	public static boolean isNotchDisplay() {
		// Below API 28 no cutout query is made and the result is false.
		final List<Rect> rects = isAtLeastAPI(Build.VERSION_CODES.P) ? GetNotchesCoordinates() : null;
		return rects != null && rects.size() > 0;
	}
	
	public static List<Rect> GetNotchesCoordinates()
	{
		if (isAtLeastAPI(Build.VERSION_CODES.P))
		{
			// Root insets are null until the decor view is attached, in which case null is
			// returned.
			final WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
			if (windowInsets != null)
			{
				final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
				if (displayCutout != null)
				{
					// Each rectangle bounds one cutout in window coordinates.
					return displayCutout.getBoundingRects();
				}
			}
		}
		
		return null;
	}
	
	public static RectF GetSafeArea()
	{
		// Stays all zeros below API 28 or when no cutout or insets are available, meaning no area
		// needs avoiding.
		final RectF rect = new RectF();
		if (isAtLeastAPI(Build.VERSION_CODES.P))
		{
			final WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
			if (windowInsets != null)
			{
				final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
				if (displayCutout != null)
				{
					// Each side holds the inset in pixels that keeps content clear of the cutout.
					rect.top = displayCutout.getSafeInsetTop();
					rect.bottom = displayCutout.getSafeInsetBottom();
					rect.left = displayCutout.getSafeInsetLeft();
					rect.right = displayCutout.getSafeInsetRight();
				}
			}
		}
		
		return rect;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The three surface callbacks only log, so surface changes have no effect here.
		Log.v(TAG, "[TTF] surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v(TAG, "[TTF] surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(TAG, "[TTF] surfaceDestroyed");
	}
	
	/**
	 * Returns 1 once the permissions are granted and the expansion files are
	 * prepared, else 0 while the permissions are still being handled.
	 */
	public int updatePermissionsAccess(final Context context)
	{
		// Once handled, later calls skip the checks and return 1 immediately.
		if (!m_permissionsHaveBeenHandled) {
		    switch(getPermissionsCompletedState())
		    {
		        case FNPERMISSIONSSTATE_AWAITINGRESULT:
		        	// 0 tells the caller to poll again; no request answer has arrived yet.
		        	return 0;
		
		        case FNPERMISSIONSSTATE_PASSED:
		        case FNPERMISSIONSSTATE_FAILED:
		            if (!getPermissionGranted()) 
		            {
		                // Example: the first denial sets the count to 1 and asks again; a second
		                // denial reaches 2 and finishes the app.
		                if (permissionsDeniedCount >= 2)
		                {
		                	shutdownApp();
		                	return 0;
		                }
		                // Skips the rationale dialog on the retry and asks the system directly.
		                obtainAccessPermissions(true);
	                	return 0;
		
		            } else {
		                // Runs only once, after permission is granted, using the versions read
		                // from obb_info.xml.
		                ExpansionFile.prepareExpansionFileForFusion(context, m_mainVersion, m_patchVersion);
		
		                // Marking handled makes later calls return 1 without preparing the file
		                // again.
		                m_permissionsHaveBeenHandled = true;
		                break;
		            }       
		    }
		}
	    
	    // Reached after the grant branch breaks out of the switch, or at once when already
	    // handled.
	    return 1;
	}

}
