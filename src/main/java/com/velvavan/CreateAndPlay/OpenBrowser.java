/*
 * Wraps an Activity so that a URL can be shown in a WebView inside an alert dialog, and reports
 * whether the device has a connected active network.
 */
package com.velvavan.CreateAndPlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

public class OpenBrowser {

	private Activity mActivity;

	public OpenBrowser(Activity activity)
	{
		mActivity = activity;
	}

	// Shows the app's own page in a WebView, in a dialog under the title
	public void GoToLink(final String url, final String title)
	{
		// Posting to the UI thread lets GoToLink be called from any thread, since the view and the
		// dialog must be built on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				WebView webView = new WebView(mActivity);
				webView.loadUrl(url);
				new AlertDialog.Builder(mActivity)
					.setTitle(title)
					.setView(webView)
					.setPositiveButton("OK", null)
					.show();
			}
		});
	}

	public boolean CheckInternetConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, and that case counts as
		// offline.
		return info != null && info.isConnected();
	}
}
