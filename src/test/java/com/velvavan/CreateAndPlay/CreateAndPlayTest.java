/*
 * Robolectric tests that launch DrawAndPlayBase, fetch the bridge through
 * CreateAndPlay.getInstance() and check what each bridge call leaves behind: log lines under a
 * tag, dialogs shown, activities started for a result, files on disk and static flags. Many
 * effects are posted to the main looper, so tests call idle() before asserting. Robolectric
 * shadows let the tests set connectivity, installed apps, external storage, the media scanner and
 * build fields, and a local HTTP server plays the files server.
 */
package com.velvavan.CreateAndPlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Each test calls the bridge as the engine does, on the activity that Android starts from the manifest
@RunWith(RobolectricTestRunner.class)
public class CreateAndPlayTest {

	/**
	 * Kept from the last launch so that tests can drive later lifecycle steps, such as pause, on
	 * the same activity.
	 */
	private ActivityController<DrawAndPlayBase> controller;
	private DrawAndPlayBase activity;

	private CreateAndPlay launch(Intent intent) {
		// setup() runs create, start and resume, so the bridge exists and a session has started
		// before the test goes on. The no-argument launch passes no intent, so there is no
		// FILES_SERVER extra and onCreate falls back to the default server.
		controller = Robolectric.buildActivity(DrawAndPlayBase.class, intent).setup();
		activity = controller.get();
		// The first test asserts that this is the activity's own bridge.
		return CreateAndPlay.getInstance();
	}

	private CreateAndPlay launch() {
		return launch(null);
	}

	private static void idle() {
		// Runs every task already queued on the main looper, such as dialogs or handler messages
		// posted by the bridge.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps only the message text of each entry under the tag, in logged order, so that tests can
	 * compare plain strings.
	 */
	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/**
	 * A minimal resolver entry that makes the package manager report an installed app for an
	 * intent; the activity name is the package plus ".Main", for example com.example.mail.Main.
	 */
	private static ResolveInfo app(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	@Test
	public void startsFromTheManifestAndFollowsTheLifecycle() {
		assertSame(launch(), activity.getCreateAndPlay());
		// Expects the manifest's version code of 1, which onCreate reads.
		assertEquals(1, DrawAndPlayBase.versionCode);
		assertTrue(CreateAndPlay.isFromResume());
		assertFalse(CreateAndPlay.isFromPause());
		// Pausing must flip both flags the other way.
		controller.pause();
		assertTrue(CreateAndPlay.isFromPause());
		assertFalse(CreateAndPlay.isFromResume());
	}

	@Test
	public void tracksTheDeviceTypeAndTimedSessions() {
		launch();
		// Advances the clock 5 seconds while the session runs, so the end event logs 5000 ms /
		// 1000 = 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.pause();
		// A second end finds no start time left, because the first end removed it, so its line
		// carries no duration.
		CreateAndPlay.getInstance().SendEndSessionsTrackingEvent();
		assertEquals(Arrays.asList("event16 phone.device.name " + Build.MODEL + Build.PRODUCT,
				"event16 phone.sessions.count", "event16 phone.sessions.time 5", "event16 phone.sessions.time"),
				messages("TrackingHelper"));
	}

	@Test
	public void checksTheInternetConnection() {
		CreateAndPlay app = launch();
		assertTrue(app.CheckInternetConnection());
		// Clearing the active network makes getActiveNetworkInfo return null, which must read as
		// offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(app.CheckInternetConnection());
	}

	private static void assertPage(String title, String url) {
		// Checks the newest alert dialog's title and the URL its WebView last loaded.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(url, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
	}

	@Test
	public void showsThePrivacyPolicyFromTheFilesServerAndTheEulaFromTheAssets() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the server
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] requests = {0};
		server.createContext("/pp.htm", exchange -> {
			byte[] page = "<html>served</html>".getBytes();
			// Only the first request gets the whole page; every later request sends 6 bytes and
			// then fails.
			if (requests[0]++ > 0) {
				// the connection drops partway through the page
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(page, 0, 6);
				exchange.getResponseBody().flush();
				throw new IOException("dropped");
			}
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		CreateAndPlay app = launch(new Intent().putExtra(DrawAndPlayBase.FILES_SERVER,
				"http://127.0.0.1:" + server.getAddress().getPort()));
		File page = activity.getFileStreamPath("pp.htm");
		// The second pass gets the failing response, yet the saved file must still hold the full
		// page and the dialog must still load it from local storage.
		for (int i = 0; i < 2; i++) {
			app.GoToLink("pp.htm", "no connection");
			assertPage("PRIVACY POLICY", "file://" + page);
			assertEquals("<html>served</html>", new String(Files.readAllBytes(page.toPath())));
		}
		// With the server stopped, the EULA must come from the app's assets.
		server.stop(0);

		app.GoToLink("eula.htm", "no connection");
		assertPage("END USER LICENSE AGREEMENT", "file:///android_asset/eula.htm");

		// A name other than the two known pages must show no new dialog, even after the looper
		// runs.
		Dialog shown = ShadowDialog.getLatestDialog();
		app.GoToLink("help.htm", "no connection");
		idle();
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	private static void assertAlertUnlocks(String title, String message) {
		// The lock is set after the alert is requested but before the looper shows it, so pressing
		// OK is the only thing left that can clear it.
		DrawAndPlayBase.isLocked = true;
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(DrawAndPlayBase.isLocked);
	}

	@Test
	public void alertsShowTheirMessageAndOkUnlocksTheApp() {
		CreateAndPlay app = launch();
		app.AlertNoConnection("no internet");
		assertAlertUnlocks("Unable To Connect to Internet", "no internet");
		app.AlertNoFacebook("no facebook");
		assertAlertUnlocks("Unable To Connect to Facebook", "no facebook");
		app.AlertMessage("not saved");
		assertAlertUnlocks("Error", "not saved");
	}

	// The device's media provider: Android has it scan the camera's output file for an app that targets SDK < 30
	public static class MediaProvider extends ContentProvider {
		/**
		 * Answers every call with a Bundle that holds the path argument as a file Uri under
		 * EXTRA_STREAM; the other members do nothing.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void cameraTakesAPictureIntoPictures() throws IOException {
		CreateAndPlay app = launch();
		// Registers the provider under MediaStore.AUTHORITY so that calls to the media store reach
		// it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		assertFalse(app.HasCamera());
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(app.HasCamera());

		// With no app that handles image capture, LaunchCamera must start nothing.
		app.LaunchCamera();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.example.camera"));
		app.LaunchCamera();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CreateAndPlay.CAMERA_PIC_REQUEST_CODE, started.requestCode);
		// The output file must already exist before the camera app runs, and its Uri must be the
		// one passed as EXTRA_OUTPUT.
		File photo = new File(app.getCurrentSnapshotFilePath());
		assertTrue(photo.isFile());
		assertEquals(Uri.fromFile(photo), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void photoGalleryStartsThePickerAndClearsTheGLViewFlag() {
		CreateAndPlay app = launch();
		// The flag is set first so the test can see LaunchPhotoGallery clear it.
		CreateAndPlay.SetCloseGLView(true);
		app.LaunchPhotoGallery();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CreateAndPlay.SELECT_PICTURE_ACTIVITY_RESULT_CODE, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertFalse(CreateAndPlay.GetCloseGLView());
	}

	@Test
	public void sharesAScreenShotWithTheMatchingApp() {
		CreateAndPlay app = launch();
		// No app answers an image/jpg send until one is registered below.
		assertFalse(app.HasEmailAccount());
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpg"), app("com.example.mail"));
		assertTrue(app.HasEmailAccount());
		assertFalse(app.HasFacebookAccount());
		// "face" asks for a Facebook app, and none is registered, so nothing may start.
		app.SendScreenShot("face", "my drawing", "/shot.jpg");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		app.SendScreenShot("mail", "my drawing", "/shot.jpg");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CreateAndPlay.SHARE_PICTURE, started.requestCode);
		// The started intent wraps the real send intent under EXTRA_INTENT, and that inner intent
		// must target the matched mail package.
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", send.getPackage());
		assertEquals("my drawing", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse("file:///shot.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void managesPicturesAndFolders() throws IOException {
		CreateAndPlay app = launch();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertEquals(pictures.getPath(), app.GetPictureFolderPath());

		File image = new File(pictures, "shot.jpg");
		image.createNewFile();
		// PathExist is true for the folder but false for a plain file, as the next line asserts.
		assertTrue(app.PathExist(pictures.getPath()));
		assertFalse(app.PathExist(image.getPath()));
		app.RescanSDCard(image.getPath());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(image.getPath()));
		// The first delete succeeds, and the second returns false because the file is already
		// gone.
		assertTrue(app.DeleteImageAtPath(image.getPath()));
		assertFalse(image.exists());
		assertFalse(app.DeleteImageAtPath(image.getPath()));

		assertTrue(new File(app.CreateAppDirectory()).isDirectory());
	}

	@Test
	public void listsTheExpansionFileOfTheVersionCode() throws IOException {
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nothing is listed until the main file exists.
		assertEquals(0, CreateAndPlay.GetExpansionFiles().length);
		// The name follows main.<versionCode>.<package>.obb under Android/obb/<package>; with
		// version code 1 that gives main.1.com.velvavan.CreateAndPlay.obb.
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.velvavan.CreateAndPlay/main.1.com.velvavan.CreateAndPlay.obb");
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		assertArrayEquals(new String[] { obb.getPath() }, CreateAndPlay.GetExpansionFiles());
		// Unmounted storage must list nothing, even though the file is still there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, CreateAndPlay.GetExpansionFiles().length);
	}

	@Test
	public void videoMessagesReachTheHandlerUnlessRemoved() {
		CreateAndPlay app = launch();
		app.PlayVideo("intro");
		app.FinishedVideoPlaying();
		idle();
		app.PlayVideo("intro");
		// Removing before the looper runs drops the second play message, so only the first pair is
		// logged.
		app.RemoveMessage();
		idle();
		assertEquals(Arrays.asList("Play Video", "Finished Video Playing"), messages("Video Player"));
	}

	@Test
	public void storeAndDeviceFlagsFollowTheDevice() {
		launch();
		assertTrue(CreateAndPlay.isGooglePlay());
		assertTrue(CreateAndPlay.isPhone());
		// An Amazon maker with model KFTT must count as a Kindle Fire and turn off the Google Play
		// flag.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		assertTrue(CreateAndPlay.isKindleFire());
		assertFalse(CreateAndPlay.isGooglePlay());

		// The xlarge qualifier only takes effect for a new activity, hence the second launch.
		RuntimeEnvironment.setQualifiers("+xlarge");
		launch();
		assertTrue(CreateAndPlay.isTablet(activity));
		assertFalse(CreateAndPlay.isPhone());
	}
}
