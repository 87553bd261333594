/*
 * Hosts the app as an Activity. onCreate reads the package version code and the files server,
 * taking it from the intent extra or else from CreateAndPlay.NICK_INFO_LINK. It then builds the
 * CreateAndPlay bridge with an OpenBrowser on this activity and sends the device-type event.
 * onResume and onPause flip the static resume and pause flags and start or end a tracked session,
 * so both rely on onCreate having run first. The privacy and EULA URLs are looked up through
 * UpdatableFile against the stored server.
 */
package com.velvavan.CreateAndPlay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.galvitix.privacy.UpdatableFile;

import java.io.IOException;

public class DrawAndPlayBase extends Activity {

	// Intent extra naming the server that UpdatableFile fetches the privacy policy and EULA from
	public static final String FILES_SERVER = "filesServer";

	/**
	 * These fields are static, so every instance shares them and they outlive a relaunch in the
	 * same process. versionCode keeps its earlier value if the package lookup fails.
	 */
	public static int versionCode = 0;
	public static boolean isFromPause = false;
	public static boolean isFromResume = false;
	/**
	 * UnlockApp is the only code here that clears this flag.
	 */
	public static boolean isLocked = false;

	private CreateAndPlay mCreateAndPlay;
	private String mFilesServer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("DrawAndPlayBase", "no package info");
		}
		mFilesServer = getIntent().getStringExtra(FILES_SERVER);
		if (mFilesServer == null)
			mFilesServer = CreateAndPlay.NICK_INFO_LINK;

		mCreateAndPlay = new CreateAndPlay(this, new OpenBrowser(this));
		mCreateAndPlay.SendDeviceTypeTrackingEvent();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isFromResume = true;
		isFromPause = false;
		mCreateAndPlay.SendStartSessionsTrackingEvent();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isFromPause = true;
		isFromResume = false;
		mCreateAndPlay.SendEndSessionsTrackingEvent();
	}

	public CreateAndPlay getCreateAndPlay()
	{
		return mCreateAndPlay;
	}

	public String GetPrivacyURL()
	{
		return GetFileURL(CreateAndPlay.PRIVACY);
	}

	public String GetEulaURL()
	{
		return GetFileURL(CreateAndPlay.EULA);
	}

	private String GetFileURL(String fileName)
	{
		try {
			return new UpdatableFile(mFilesServer, this).getFilePath(fileName);
		} catch (IOException ex) {
			Log.i("GetFileURL", "no file " + fileName);
			// A missing file comes back as an empty string rather than an exception, so callers
			// must check for "".
			return "";
		}
	}

	public void UnlockApp()
	{
		isLocked = false;
		Log.i("UnlockApp", "app unlocked");
	}
}
