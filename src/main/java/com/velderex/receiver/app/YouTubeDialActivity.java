/*
 * Shows the YouTube TV page in a full-screen WebView, building its query from a DIAL payload and
 * an additional data URL. A single live instance is tracked statically under LOCK. launch either
 * posts a new load to the running instance or starts the activity and blocks until onCreate
 * publishes itself, with bounded retries. onDestroy tears down the WebView and clears the static
 * reference only if it still points to this activity. WebClient reads receiverConfig,
 * injectionDone and currentUrl to inject a script once per page load and to reset after load
 * errors.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velderex.receiver.lite.R;

import app.core.AppSettings;
import app.core.ViewUtils;
import logging.Logger2;
import player.ActivePlayerHolder;

public class YouTubeDialActivity extends BaseActivity {
	/**
	 * Guards the hand-off of instance between a launching thread that waits on it and the main
	 * thread that sets it and calls notifyAll.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Volatile so that isActive and launch see the latest value without taking LOCK.
	 */
	private static volatile YouTubeDialActivity instance;

	private WebView webView;

	/**
	 * Holds the last URL loaded, so a repeated launch can be skipped. WebClient clears it on a
	 * load error so that the same request loads again.
	 */
	String currentUrl;
	private ViewGroup rootView;
	private Handler handler = new Handler();

	AppSettings receiverConfig;
	boolean injectionDone;

	public static boolean isActive() {
		return instance != null;
	}

	/**
	 * A running instance is reused by posting the load to its handler, which is bound to the main
	 * looper because the activity is constructed there; otherwise a new activity is started.
	 */
	public static void launch(final String payload, final String additionalDataUrl) {
		final YouTubeDialActivity activity = instance;
		if(activity != null && !activity.isFinishing()) {
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					activity.loadUrlWithParams(payload, additionalDataUrl);
				}
			});
		} else {
			launchAndWait(payload, additionalDataUrl);
		}
	}

	public static void close() {
		closeInstance();
	}

	/**
	 * LOCK.wait releases the lock, which lets onCreate on the main thread take it, set instance
	 * and notify. This method therefore must not run on the main thread, because onCreate could
	 * then never run.
	 */
	private static void launchAndWait(String payload, String additionalDataUrl) {
		try {
			synchronized (LOCK) {
				if(instance != null && !instance.isFinishing()) {
					// instance is already created and active
				} else {
					// Clearing a finishing instance first makes sure the loop waits for a fresh
					// one.
					instance = null;
					int limit=3;
					// The post-decrement allows three attempts (limit 3, 2, 1), each waiting up to
					// 7000 ms, so the worst case is about 21 seconds before giving up.
					while(instance == null && limit-- > 0) {
						Context context = VeldeRexAppImpl.getInstance();
						Intent intent = new Intent(context, YouTubeDialActivity.class);
						intent.putExtra("YOUTUBE_DIAL_PAYLOAD", payload);
						intent.putExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL", additionalDataUrl);

						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);

						try {
							LOCK.wait(7000);
						} catch (InterruptedException e) {
							Logger2.warn("YouTubeDialActivity", "", e);
						}
					}

					if(instance == null) {
						Logger2.warn("YouTubeDialActivity", "Failed to initialize YouTubeDialActivity");
					}
				}
			}
		} catch (Throwable e) {
			Logger2.error("YouTubeDialActivity", "",e);
		}

	}

	private static void closeInstance() {
		try {
			synchronized (LOCK) {
				if(instance != null) {
					// The reference is cleared at once; when onDestroy runs later it finds
					// instance is not this and sends no notify.
					instance.finish();
					instance = null;
				}
				return;
			}
		} catch (Throwable e) {
			Logger2.error("YouTubeDialActivity", "",e);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Window win = getWindow();
		// requestFeature must be called before setContentView, or the window rejects it.
		win.requestFeature(Window.FEATURE_NO_TITLE);
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.buttonBrightness = 0F;
		lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		win.setAttributes(lp);
		win.setBackgroundDrawable(null);

		// Loaded before setupWebView, because WebClient reads it as soon as a page finishes.
		receiverConfig = ((VeldeRexAppImpl) getApplication()).getPrefs();

		try {
			setContentView(R.layout.youtube_dial);
			setupWebView();
			loadUrlWithParams(getIntent().getStringExtra("YOUTUBE_DIAL_PAYLOAD"),
					getIntent().getStringExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL"));
		}
		catch (Exception e) {
			// A setup failure is shown in a dialog that cannot be cancelled, and pressing OK
			// finishes the activity.
			new AlertDialog.Builder(this).setMessage(e.getMessage())
					.setCancelable(false)
					.setNegativeButton(android.R.string.ok, (dialog, which) -> finish())
					.create()
					.show();
		}
		// The instance is published after the try block, so a waiting launcher wakes whether or
		// not setup succeeded.
		synchronized (LOCK) {
			instance = this;
			LOCK.notifyAll();
		}
	}

	private void setupWebView() {
		rootView = findViewById(R.id.root);
		webView = findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);

		WebSettings settings = webView.getSettings();
		ViewUtils.invokeMethod(settings, "setAppCacheEnabled", Boolean.TRUE);
		settings.setDatabaseEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		settings.setUserAgentString("Mozilla/5.0 (Linux; Tizen 2.3) AppleWebKit/538.1 (KHTML, like Gecko)Version/2.3 TV Safari/538.1");

		webView.setWebViewClient(new WebClient(this));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				finish();
			}

			// Only protected media ID access is granted, and then only that resource; any other
			// request goes to the default handling.
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				String[] resources = request.getResources();
				for(int i=0; i<resources.length; i++) {
					if(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resources[i])) {
						request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
						return;
					}
				}
				super.onPermissionRequest(request);
			}
		});
		webView.requestFocus();
		ViewUtils.setInputEnabled(webView, false);
		initActivity(this);
	}

	/**
	 * Joins whichever parts are non-empty onto the base path. For example, payload "a=1" with
	 * additional data "b=2" gives path?a=1&b=2, payload alone gives path?a=1, and neither gives
	 * the bare path.
	 */
	private void loadUrlWithParams(String payload, String additionalDataUrl) {
		final String path = "https://www.youtube.com/tv";
		String url;
		if(TextUtils.isEmpty(payload) || TextUtils.isEmpty(additionalDataUrl)) {
			if(!TextUtils.isEmpty(payload)) {
				url = path + "?" + payload;
			} else if(!TextUtils.isEmpty(additionalDataUrl)) {
				url = path + "?" + additionalDataUrl;
			} else {
				url = path;
			}
		} else {
			url = path + "?" +payload + "&" + additionalDataUrl;
		}

		// Do not reload page if url is not changed.
		if(currentUrl != null && url.equalsIgnoreCase(currentUrl)) {
			return;
		}
		currentUrl = url;
		Logger2.info("YouTubeDialActivity","loadUrl(" + currentUrl + ")");
		webView.loadUrl(currentUrl);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(webView != null) {
			webView.stopLoading();
			// The WebView is detached from its parent before destroy is called.
			rootView.removeView(webView);
			webView.destroy();
			webView = null;
		}
		synchronized (LOCK) {
			// Only this activity's own reference is cleared, so a newer instance that has already
			// been published is left in place; notifyAll wakes any launcher still waiting.
			if(instance == this) {
				instance = null;
				LOCK.notifyAll();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(webView != null) {
			webView.onResume();
		}
	}

	/**
	 * Called through view.post from WebClient once a page finishes loading; errors are logged so
	 * they do not escape the WebView callback.
	 */
	final void injectScript(final WebView view) {
		try {
			view.evaluateJavascript(ActivePlayerHolder.getInjectionScript(), null);
		} catch (Throwable e) {
			Logger2.error("YouTubeDialActivity", "", e);
		}
	}
}
