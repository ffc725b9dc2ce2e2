/*
 * Hosts a web receiver app for one numbered session in a full-screen WebView, with at most one
 * tracked instance. launch() finishes any tracked instance and then starts the activity. It blocks
 * on instanceLock until onCreate publishes itself as currentInstance, retrying up to three times.
 * stop() finishes the instance only when its session id matches. onCreate loads the URL with extra
 * headers from ActivePlayerHolder; onDestroy tears down the WebView and, if still current,
 * releases the session and wakes waiters. CastWebViewClient decides when scripts are injected.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velderex.receiver.lite.R;

import java.util.Map;

import player.ActivePlayerHolder;
import app.core.AppSettings;
import app.core.ViewUtils;
import logging.Logger2;

public class CastMediaShellActivity extends BaseActivity {
    
    private long sessionId;
    private int serverId;
    private String webAppUrl;
    private WebView webView;
    
    /**
     * Read and written under instanceLock; volatile also makes it visible to the threads that wait
     * on that lock.
     */
    private static volatile CastMediaShellActivity currentInstance;
    private static final Object instanceLock = new Object();
	
    /**
     * Captured once in onCreate; CastWebViewClient reads these package fields and resets the two
     * flags on each page start.
     */
    boolean castScriptEnabled;
    AppSettings appSettings;
    private ViewGroup rootView;
    boolean castScriptInjected;
    boolean dialScriptSent;
    String appId;
    
    private void setupWebView() {
		rootView = (ViewGroup)findViewById(R.id.root);
		webView = (WebView)findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
        WebSettings settings = webView.getSettings();
        ViewUtils.invokeMethod(settings, "setAppCacheEnabled", true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);	
        // File access is off, together with the file-URL cross-origin access below.
        settings.setAllowFileAccess(false);
    
        int sdkVersion = Build.VERSION.SDK_INT; 
        
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
				        
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
  
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the page start media without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        if (sdkVersion >= 26) {
            settings.setSafeBrowsingEnabled(false);
        }             
        
        // appId and sessionId must already be set by onCreate, since the user agent embeds them,
        // with the session id in hex.
        settings.setUserAgentString(
        		"Mozilla/5.0 (X11; Linux armv7l) " + 
        		"AppleWebKit/537.36 (KHTML, like Gecko) " +
        		"Chrome/63.0.3239.58 Safari/537.36 CrKey/1.29.104827 " +
        		"AirReceiver(" + appId + "," + Long.toHexString(sessionId) + ")");
        
        webView.setWebViewClient(new CastWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView w) {
            	finish();
            }
            
            @Override 
            public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                
                for (int i = 0; i < resources.length; i++) {
                    if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resources[i])) {
                        // Only the protected-media resource is granted; requests without it fall
                        // to default handling.
                        request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                        return;
                    }
                }
                
                super.onPermissionRequest(request);        	
            }
        });
        
        webView.requestFocus();
        // Input to the WebView is turned off through ViewUtils.
        ViewUtils.setInputEnabled(webView, false);
        
        initActivity(this);
        onViewsReady();
	}

    final void injectCastScript(WebView view) {
    	try {
	    	view.evaluateJavascript(ActivePlayerHolder.getCastScript(), null);
    	} catch (Throwable e) {
    		Logger2.error("CastMediaShellActivity", "", e);
    	}
    }
    
    final void injectDialScript(WebView view) {
    	try {
    		view.evaluateJavascript(ActivePlayerHolder.getDialScript(), null);
    	} catch (Throwable e) {
    		Logger2.error("CastMediaShellActivity", "", e);
    	}
    }
    
    public static void launch(long sessionId, String appId, String webAppUrl) {
    	// Session 0 matches any instance, so whatever is showing is finished before the new start.
    	finishSession(0);    	
    	startAndWait(sessionId, appId, webAppUrl);
    }
    
    public static void stop(long sessionId, String appId) {
    	finishSession(sessionId);    	
    }
    
    private static void startAndWait(
    		long sessionId, String appId, String webAppUrl) {
    	try {
	    	synchronized(instanceLock) {
	    		// An instance that is still live and not finishing is left alone, and the launch
	    		// request is ignored.
	    		if (currentInstance != null && !currentInstance.isFinishing()) {
	    			return;
	    		}
	    		
	    		currentInstance = null;
	    		
	    		int attempt = 3;    		
	    		
	    		// Up to three starts, each followed by a wait of up to 7 s, about 21 s in total.
	    		// wait releases the lock so onCreate can publish itself; the caller must be off
	    		// the main thread, where onCreate runs.
	    		while (currentInstance == null && attempt-- > 0) {
		    		Context context = VeldeRexAppImpl.getInstance();
		            Intent intent = new Intent(context, CastMediaShellActivity.class);
		            intent.putExtra("session_id", sessionId);        
		            intent.putExtra("CAST_APP_ID", appId);
		            intent.putExtra("CAST_WEB_APP_URL", webAppUrl);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);            
		            context.startActivity(intent);
		            
		            try {
		            	instanceLock.wait(7000);
		            } catch (InterruptedException e) {
		            	Logger2.warn("CastMediaShellActivity", "", e);
		            }    
	    		}
	    		    		
	    		if (currentInstance == null) {
	    			Logger2.error("CastMediaShellActivity", "Failed to initialize CastMediaShellActivity");
	    			return;
	    		}
	    	}
    	} catch (Throwable e) {
    		Logger2.error("CastMediaShellActivity", "", e);
    	}
    }

    private static void finishSession(long sessionId) {
    	try {
	    	synchronized(instanceLock) {
	    		if (currentInstance != null && 
	    				(sessionId == 0 || currentInstance.sessionId == sessionId)) {
	    			currentInstance.finish();
	    			currentInstance = null;
	    		}
	    	}
    	} catch (Throwable e) {
    		Logger2.error("CastMediaShellActivity", "", e);
    	}
    }

    @Override
    protected void onSessionStop() {    	
    	ActivePlayerHolder.notifySession(sessionId, "");
    }    
            
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		WindowManager.LayoutParams params = window.getAttributes();
		params.buttonBrightness = 0f;
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(params);
		window.setBackgroundDrawable(null);
		
        // A missing extra gives session id 0, which finishSession treats as any.
        sessionId = getIntent().getLongExtra("session_id", 0);
        appId = getIntent().getStringExtra("CAST_APP_ID");
        webAppUrl = getIntent().getStringExtra("CAST_WEB_APP_URL");
        serverId = VeldeRexAppImpl.getInstance().getServer().getAndroidAirReceiverID();
    	appSettings = ((VeldeRexAppImpl) getApplication()).getPrefs();
    	// Snapshot of the injection setting, used by CastWebViewClient when matching script
    	// requests.
    	castScriptEnabled = appSettings.isInjectionEnabled();
    	
        try {            
        	// Any exception from here through loadUrl shows its message in a dialog whose OK
        	// button closes the activity.
        	Map headers = ActivePlayerHolder.getExtraHeaders();        	        		        	
        	
        	setContentView(R.layout.youtube_dial);
        	
        	setupWebView();
						
        	Logger2.info("CastMediaShellActivity", "loadUrl(" + webAppUrl + ")");        	
        	webView.loadUrl(webAppUrl, headers);        	
        } catch (Exception e) {
        	new AlertDialog.Builder(this)
        		.setMessage(e.getMessage())
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, (dialog, whichButton) -> finish())
                .create()
                .show();        	
        }

    	synchronized(instanceLock) {
    		// Published even when loading failed, so a waiting startAndWait returns instead of
    		// retrying.
    		currentInstance = this;
    		instanceLock.notifyAll();
    	}    	        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (webView != null) {
        	// The WebView stops loading and leaves its parent before destroy.
        	webView.stopLoading();
        	rootView.removeView(webView);
        	webView.destroy();
        	webView = null;
        }

    	synchronized(instanceLock) {
    		// When finishSession has already cleared currentInstance, this check fails and the
    		// session is not released here.
    		if (currentInstance == this) {
    			ActivePlayerHolder.release(sessionId);
    			currentInstance = null;
    			instanceLock.notifyAll();
    		}
    	}                        
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
		if (webView != null) {
			// Pause and resume are forwarded so the page's processing follows the activity's
			// lifecycle.
			webView.onPause();
		}		
	}
        
    @Override
	protected void onResume() {
		super.onResume();
		
		if (webView != null) {
			webView.onResume();
		}		
	}
}
