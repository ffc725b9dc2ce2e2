package com.velderex.receiver.app;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.DeviceProfile;

class WebClient extends WebViewClient {
	final YouTubeDialActivity activity;

	WebClient(YouTubeDialActivity activity) {
		this.activity = activity;
	}

	/**
	 * onPageFinished may fire more than once per load. The injectionDone flag, reset in
	 * onPageStarted, keeps it to one injection per page.
	 */
	@Override
	public void onPageFinished(final WebView view, String url) {
		// Inject the script once per page load
		if(activity.receiverConfig.isInjectionEnabled() && !activity.injectionDone) {
			activity.injectionDone = true;
			// Posted so the script runs after this callback returns, on the view's thread.
			view.post(() -> activity.injectScript(view));
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.injectionDone = false;
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		// Returning true keeps the WebView from handling the key at all.
		if(DeviceProfile.consumesKeyEvents()) {
			return true;
		}
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// A load error replaces the page with a blank one instead of showing the WebView error
		// page, and the same request later loads the page again.
		activity.currentUrl = null;
		view.loadUrl("about:blank");
	}
}
