/*
 * Builds a WebView in code, loads the team's event URL from Common.getEventUrl, and keeps link
 * navigation inside the view. onBackPressed walks the view's history before falling back to
 * closing the activity.
 */
package jp.fenrevex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.Common;

/**
 * Event page of a team in a WebView (More → search events). The team id comes in the "teamid"
 * extra; without it the id is null, which Common.getEventUrl sends as "id=null". Links open in
 * the same view, and Back steps back through them before closing the screen.
 */
public class WebBrowserEvent extends Activity {

	private WebView webView;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so the logout broadcast only finishes this
		// screen while it is in front.
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};

		String teamId = getIntent().getStringExtra("teamid");

		webView = new WebView(this);
		// JavaScript is turned on for the loaded event page and every page reached from it.
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a client, links would leave the app for the browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		webView.loadUrl(Common.getEventUrl(teamId));
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
