/*
 * Gives the app's activity, held in a static field, a set of helpers for dialogs, links, camera
 * and gallery intents, sharing, storage paths, device checks and tracking. The constructor must
 * run before any static method that reads the activity, such as getInstance, isPhone or
 * GetExpansionFiles. Dialog and video requests go through a Handler built on the constructor's
 * thread, so callers on other threads can post them. Each dialog's OK button calls the activity's
 * UnlockApp. The snapshot path set by CreateImageFile and the isCloseGLView flag are kept here for
 * other code to read back later.
 */
package com.velvavan.CreateAndPlay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CreateAndPlay {

	/**
	 * This field is static and shared by all instances, and each new instance replaces it.
	 */
	private static DrawAndPlayBase mContext;

	public static final String NICK_INFO_LINK = "http://mobilefiles.publisher.example";
	public static final String NOOK_DOWNLOAD_PATH = NICK_INFO_LINK +  "/drawandplay/1.0/nook";
	public static final long NOOK_HD_EXPANSION_FILE_LENGTH = 515345324;
	public static final long TABLET_EXPANSION_FILE_LENGTH = 714442183;
	public static final long PHONE_EXPANSION_FILE_LENGTH = 290158242;

	/**
	 * These request codes are passed to startActivityForResult so the activity can tell which
	 * launch a result belongs to.
	 */
	public static final int SELECT_PICTURE_ACTIVITY_RESULT_CODE = 1336;
	public static final int SHARE_PICTURE = 1335;
	public static final int CAMERA_PIC_REQUEST_CODE = 1337;

	public static final String EVENT = "event16";
	public static final String DEVICE_NAME = "device.name";
	public static final String PHONE = "phone.";
	public static final String TABLET = "tablet.";
    public static final String SESSIONS_COUNT = "sessions.count";
    public static final String SESSIONS_TIME = "sessions.time";

	/**
	 * These are the message codes MyHandler switches on.
	 */
	private static final int HANDLE_PLAY_VIDEO = 0;
	private static final int HANDLE_END_VIDEO = 1;
    private static final int NOCONNECTION_DIALOG = 2;
    private static final int CAMERASAVE_ALERT = 3;
    private static final int NOFACEBOOK_DIALOG = 4;
    private static final int HANDLE_SHOW_WEBVIEW = 5;
    private static final int HANDLE_END_WEBVIEW = 6;
	public static final String EULA = "eula.htm";
	public static final String PRIVACY = "pp.htm";

	private static final boolean IS_NOOK = false;
	public static final boolean IS_NOOK_HD = false;
	private static final boolean IS_NABI_JR = false;
	private static final boolean IS_BACK_BTN_ENABLE = false;
	public static final boolean IS_TABLET_EXPANSION = false;
	private static final boolean USE_EXPANSION_FILE = true;
	
	private static boolean KIDS_MODE = false;
	/**
	 * This takes its value from IS_NOOK, so the camera is forced off only on Nook builds.
	 */
	private static boolean IS_CAMERA_OFF = IS_NOOK;
	
	// APK expansion(OBB file) support
	public static int mainVersion = 0;
	/**
	 * GetExpansionFiles resets both versions before each lookup: the main version comes from the
	 * app's versionCode and the patch version is always 0.
	 */
	public static int patchVersion = 0;

	private String mCurrentSnapshotFilePath;
	
	private OpenBrowser mOpenBrowser;
	
	private MyHandler mHandler;
	
	private static boolean isCloseGLView = true;

	public String getCurrentSnapshotFilePath() {
		return mCurrentSnapshotFilePath;
	}
	
	public static native void nativeFocusPause();

	public CreateAndPlay(Context context, OpenBrowser openBrowser)
	{

		mContext = (DrawAndPlayBase) context;
		String devName = Build.MODEL;
		String devProduct = Build.PRODUCT;
		devName = devName + " | " + devProduct;

		Log.i("DeviceType", "Device: " + devName);

		mOpenBrowser = openBrowser;

		// The Handler binds to the looper of the thread that runs this constructor, so
		// handleMessage and its dialogs run on that thread.
		mHandler = new MyHandler();
	}

	/**
	 * This asks the activity most recently passed to a constructor for its instance.
	 */
	public static CreateAndPlay getInstance()
	{
		return mContext.getCreateAndPlay();
	}	
	
	public void PlayVideo(String video)
	{
		RemoveMessage();
		Message msg = new Message();
		msg.what = HANDLE_PLAY_VIDEO;
		msg.obj = video;
		mHandler.sendMessage(msg);
	}

	/**
	 * Only queued play-video messages are removed, so the other request methods that call this
	 * drop a pending play request before they post their own message.
	 */
	public void RemoveMessage()
	{
		mHandler.removeMessages(HANDLE_PLAY_VIDEO);
	}
	
	public void FinishedVideoPlaying()
	{
		Message msg = new Message();
		msg.what = HANDLE_END_VIDEO;
		mHandler.sendMessage(msg);
	}
	
	
	// APK expansion(OBB file) support
	//get the obb file
	public static String[] GetExpansionFiles(){
		mainVersion = DrawAndPlayBase.versionCode;
		patchVersion = 0;
		return APKExpansionSupport.getExpansionFiles(mContext, mainVersion, patchVersion);
	}
	
	
	public static boolean useExpansionFile(){
		return USE_EXPANSION_FILE;
	}

	public static boolean forceCameraOFF()
	{
		return IS_CAMERA_OFF;
	}
	
	public void HideWebView()
	{
		RemoveMessage();	
		Message msg = new Message();
		msg.what = HANDLE_END_WEBVIEW;
		msg.obj = "Hide web view";
		mHandler.sendMessage(msg);

	}
	
	public void GoToLink(String url, String warningMsg)
	{
		RemoveMessage();
		String navPath = "";
		
		Log.i("GoToLink", url);

		if(url.equals("pp.htm"))
		{
			navPath = mContext.GetPrivacyURL();
			if (!navPath.isEmpty() && !navPath.contains("file://"))
				navPath = "file://" + navPath;
			Log.i("GoToLink privacy", navPath);
			if (!navPath.isEmpty()){ 	
				mOpenBrowser.GoToLink(navPath, "PRIVACY POLICY");
			}
			else{	
				Message msg = new Message();
				msg.what = NOCONNECTION_DIALOG;
				msg.obj = warningMsg;
				mHandler.sendMessage(msg);
			}
		}
		else if(url.equals("eula.htm"))
		{
			navPath = mContext.GetEulaURL();
			if (!navPath.isEmpty() && !navPath.contains("file://"))
				navPath = "file://" + navPath;
			Log.i("GoToLink eula", navPath);
			if (!navPath.isEmpty()){ 	
				mOpenBrowser.GoToLink(navPath, "END USER LICENSE AGREEMENT");
			}
			else{	
				Message msg = new Message();
				msg.what = NOCONNECTION_DIALOG;
				msg.obj = warningMsg;
				mHandler.sendMessage(msg);
			}
		}
		else
		{
			Log.i("GoToLink error", "error");
		}
	}
	
	public void AlertNoConnection(String warningMsg)
	{
		RemoveMessage();
		Message msg = new Message();
		msg.what = NOCONNECTION_DIALOG;
		msg.obj = warningMsg;
		mHandler.sendMessage(msg);
	}	
	
	public void AlertNoFacebook(String warningMsg)
	{
		RemoveMessage();
		Message msg = new Message();
		msg.what = NOFACEBOOK_DIALOG;
		msg.obj = warningMsg;
		mHandler.sendMessage(msg);
	}

	public void AlertMessage(String warningMsg)
	{
		RemoveMessage();
		Message msg = new Message();
		msg.what = CAMERASAVE_ALERT;
		msg.obj = warningMsg;
		mHandler.sendMessage(msg);
	}
	
	public boolean CheckInternetConnection()
	{
		boolean canOpen = mOpenBrowser.CheckInternetConnection();
		if (canOpen)
		{
			Log.i("CheckInternetConnection", "can open");
		}
		else
		{
			Log.i("CheckInternetConnection", "cannot open");
		}
		return canOpen;
	}
	
	//This function checks for camera availability
    public boolean HasCamera()
    {
    	// The bitwise | runs both feature checks, and either a front or a back camera makes the
    	// result true.
    	boolean hasCamera = false;
    	
    	PackageManager pm = mContext.getPackageManager();
    	if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) |
    	    pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    		
    		hasCamera = true;
    		// Get packages available for Camera
    		Intent pIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		List<ResolveInfo> availableCameras = mContext.getPackageManager().queryIntentActivities(pIntent, 0);
    		
    		// Only logged; the result does not depend on it
    		if(availableCameras.size()>0)
    		{
    			Log.i("camera", "This device has camera!");
    		}
    		else
    		{
    			Log.i("camera", "This device has no available camera!");
    		}
    	}	
    	else
    	{
    		hasCamera = false;
    		Log.i("camera", "This device has no camera!");
    	}
    	
    	return hasCamera;
    }

	/**
	 * createTempFile puts a generated number between the timestamp prefix and .jpg, so two photos
	 * taken within the same second still get different names. It throws if the public Pictures
	 * directory cannot hold the file.
	 */
	private File CreateImageFile() throws IOException 
	{
		// Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = android.os.Environment.getExternalStoragePublicDirectory(
	    		android.os.Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );

	    // The absolute path is stored so the camera result handler can find the photo later
	    // through getCurrentSnapshotFilePath.
	    mCurrentSnapshotFilePath = image.getAbsolutePath();
	    return image;
	}
	
    public void LaunchCamera() throws IOException
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app to resolve the intent, nothing is launched and no file is created.
        if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i("LaunchCamera", "error create file");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
            	Log.i("LaunchCamera", "about to set up camera callback");
            	Log.i("LaunchCamera", "File saved at " + mCurrentSnapshotFilePath);
                // EXTRA_OUTPUT tells the camera app to write the full-size image to the file
                // created above.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                
                mContext.startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST_CODE);
            }
        }
    }

    public void LaunchPhotoGallery()
    {
    	// The flag is cleared before the picker opens, and GetCloseGLView reads it back later.
    	isCloseGLView = false;
    	Intent photoPickerIntent = new Intent();	
    	photoPickerIntent.setType("image/jpg");				
    	photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);	
    	mContext.startActivityForResult(photoPickerIntent, SELECT_PICTURE_ACTIVITY_RESULT_CODE);
    }
	
	public boolean HasEmailAccount()
	{
		AccountManager am = AccountManager.get(mContext.getApplicationContext()); 
		// The account count is only logged. The result depends solely on share targets for JPEG
		// images.
		Account[] accounts = am.getAccounts(); 

		Log.i("HasEmailAccount", "Has " + accounts.length + " accounts");
		
		boolean emailFound=false;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/jpg");
	
		List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(i, 0);
		if(!resInfo.isEmpty())
		{
			for(ResolveInfo info : resInfo)
			{
				// The match is a case-insensitive substring test on the package or activity name,
				// and the loop stops at the first hit.
				if(info.activityInfo.packageName.toLowerCase().contains("mail")
						|| info.activityInfo.name.toLowerCase().contains("mail"))
				{
					emailFound = true;
					break;
				}
			}
		}

		return emailFound;
	}

	public void SendScreenShot(String type, String msgSubject, String msgBody)
	{
		Log.i("SendScreenShot", "Beginning");
		
		boolean found=false;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/jpg");
	
		
		List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(i, 0);
		if(!resInfo.isEmpty())
		{
			for(ResolveInfo info : resInfo)
			{
				if(info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type))
				{
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, msgSubject);
					i.putExtra(android.content.Intent.EXTRA_TEXT, msgSubject);
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + msgBody));
					// Setting the package limits the chooser to the single app that matched first.
					i.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
	
			if(found)
			{
				Log.i("SendEmail", "Should be opening application");
				Intent chooser = Intent.createChooser(i, "Select");
				mContext.startActivityForResult(chooser, SHARE_PICTURE);
			}
			else
			{
				Log.i("SendScreenShot", "Did not find email application");
			}
		}
		else
		{
			Log.i("SendScreenShot", "No intents on this device that can send this type");
		}

	}
	
	public boolean HasFacebookAccount()
	{
		boolean facebookFound=false;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/jpg");
	
		List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(i, 0);
		if(!resInfo.isEmpty())
		{
			for(ResolveInfo info : resInfo)
			{
				// Any share target whose package or activity name contains face counts as a match.
				if(info.activityInfo.packageName.toLowerCase().contains("face")
						|| info.activityInfo.name.toLowerCase().contains("face"))
				{
					facebookFound = true;
					break;
				}
			}
	
		}
		return facebookFound;
	}
	
	public static boolean isGooglePlay()
	{
		// The Nabi Jr and Nook flags are build constants, so on builds where both are false this
		// turns on the Kindle Fire check alone.
		return !isKindleFire() && !isNabiJR() && !isNook();
	}
	
	public static boolean isKindleFire()
	{
		// The manufacturer must be exactly Amazon, and the model must be Kindle Fire or start with
		// KF.
		return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
	}
	
	public static boolean isKidsMode(){
		return KIDS_MODE;
	}
	
	public static boolean isNabiJR()
	{
		return IS_NABI_JR;
	}

	public static boolean isNook()
	{
		return IS_NOOK;
	}

	public static boolean isBackBtnEnable()
	{
		return IS_BACK_BTN_ENABLE;
	}

	public static boolean isFromPause() {
		return DrawAndPlayBase.isFromPause;
	}

	public static boolean isFromResume() {
		return DrawAndPlayBase.isFromResume;
	}
	
	public boolean PathExist(String path)
	{
		File dir = new File(path);
		boolean pathExist = false;
		// An existing regular file gives false, because only a directory counts.
		if (dir.exists() && dir.isDirectory())
		{
			pathExist=true;
			Log.i("PathExist", "PathExist YES!");
			
		}
		else
		{
			Log.i("PathExist", "PathExist NO!");
		}
		
		return pathExist;
	}
	
	public boolean DeleteImageAtPath(String path)
	{
		File file = new File(path);
		boolean fileExist = false;
		if (file.exists())
		{
			Log.i("DeleteImageAtPath", "PathExist YES!");
			Log.i("DeleteImageAtPath ", "deleting file at path " + path);
			// This returns the result of delete, so it is false both when the file is missing and
			// when deletion fails.
			fileExist = file.delete();
			
		}
		else
		{
			Log.i("DeleteImageAtPath", "PathExist NO!");
		}
		
		return fileExist;
	}
	
	public String GetPictureFolderPath()
	{
		File newFile = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		String path = newFile.getPath();
		Log.i("GetPictureFolderPath", path);
		// An empty string tells the caller that the public Pictures directory does not exist.
		if (!PathExist(path))
			path = "";

		return path;
	}
	
	public void RescanSDCard(String filePath)
	{
		// Scanning the file makes the media store index it so other apps can list it. The null
		// MIME type list leaves the scanner to work out the type from the file, and the callback
		// only logs.
		MediaScannerConnection.scanFile(mContext,
                new String[] { filePath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
		});
	}
	
	
	/**
	 * This returns the app's own external Pictures path, creating it when it is not yet a
	 * directory.
	 */
	public String CreateAppDirectory()
	{
		File newFile = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		String path = newFile.getPath();
		
		if (!PathExist(path))
		{
			newFile = new File(path);
			newFile.mkdirs();
			Log.i("CreatedAppDirectory", path);
		}

		return path;
	}
	
	public void SendTrackingEvent(String category, String action, String label) 
	{
		// Tracking is sent only when isGooglePlay is true, and the other send methods check it as
		// well.
		if(isGooglePlay())
		{
			Log.i("OnCreate", "TrackingHelper.SendTrackingEvent-" + category);
			TrackingHelper.trackEventFor(category, action, label);
			Log.i("OnCreate", "TrackingHelper.SendTrackingEvent -" + category + "-Complete");
		}
	}
	
	public void SendDeviceTypeTrackingEvent() 
	{
		if(isGooglePlay())
		{
			String devName = Build.MODEL;
			String devProduct = Build.PRODUCT;
			// Model and product are joined with no separator here, unlike the constructor's log.
			// The action becomes phone.device.name or tablet.device.name.
			String devFullName = devName+devProduct;
			Log.i("SendDeviceTypeTrackingEvent", "Device: " + devFullName);
			
			SendTrackingEvent(EVENT, isPhone() ? PHONE+DEVICE_NAME : TABLET+DEVICE_NAME, devFullName);
		}
	}
	
	public void SendStartSessionsTrackingEvent()
	{
		if(isGooglePlay()) {
			// The start call names the timed action sessions.count, while the end call names it
			// sessions.time, each with a phone. or tablet. prefix.
			TrackingHelper.trackingTimeActionStart(EVENT, isPhone() ? PHONE+SESSIONS_COUNT : TABLET+SESSIONS_COUNT);
		}
	}
	
	public void SendEndSessionsTrackingEvent()
	{
		if(isGooglePlay()) {
			TrackingHelper.trackingTimeActionEnd(EVENT, isPhone() ? PHONE+SESSIONS_TIME : TABLET+SESSIONS_TIME);
		}
	}
	
	public static boolean isPhone()
	{
		// This reads the static activity, so it needs a constructor to have run first.
		return !isTablet (mContext);
	}
	
	public static boolean isTablet(Context context)
	{
		// Screen size classes rise in order from small through normal and large to xlarge, so
		// large and xlarge screens count as tablets and smaller or undefined ones as phones.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static void SetCloseGLView(boolean value) {
		isCloseGLView = value;
	}
	
	public static boolean GetCloseGLView() {
		return isCloseGLView;
	}
	
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The video and web view codes only log. The three dialog codes each show an alert
			// whose text is msg.obj, which must be non-null.
			switch(msg.what)
			{
            case HANDLE_PLAY_VIDEO:
				Log.i("Video Player", "Play Video");					
				break;

            case HANDLE_END_VIDEO:
            case HANDLE_END_WEBVIEW:
            	Log.i("Video Player", "Finished Video Playing");		
				break;

			case NOCONNECTION_DIALOG:
				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mContext);
		        myAlertDialog.setTitle("Unable To Connect to Internet");
		        myAlertDialog.setMessage(msg.obj.toString());
		        myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which) {
		                	// Dismissing with OK hands control back through the activity's
		                	// UnlockApp.
		                	mContext.UnlockApp();
		                }
		            });
		        
		        myAlertDialog.show();
		        Log.i("NOCONNECTION_DIALOG", "show NOCONNECTION_DIALOG");
                break;

            case NOFACEBOOK_DIALOG:
				AlertDialog.Builder myFacebookDialog = new AlertDialog.Builder(mContext);
				myFacebookDialog.setTitle("Unable To Connect to Facebook");
				myFacebookDialog.setMessage(msg.obj.toString());
				myFacebookDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which) {
		                	mContext.UnlockApp();
		                }
		            });
		        
				myFacebookDialog.show();
		        Log.i("NOFACEBOOK_DIALOG", "show NOFACEBOOK_DIALOG");
                break;
				
            case CAMERASAVE_ALERT:
				AlertDialog.Builder saveAlertDialog = new AlertDialog.Builder(mContext);
				saveAlertDialog.setTitle("Error");
				saveAlertDialog.setMessage(msg.obj.toString());
				saveAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which) {
		                	mContext.UnlockApp();
		                }
		            });
		        
				saveAlertDialog.show();
		        Log.i("CAMERASAVE_ALERT", "show CAMERASAVE_ALERT");
                break;

			}
		}
	}
}
