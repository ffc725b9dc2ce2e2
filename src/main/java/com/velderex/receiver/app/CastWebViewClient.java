/*
 * Page-load hooks for CastMediaShellActivity's WebView that inject scripts into the page, using
 * flags stored on the activity. onPageStarted clears both flags, so each new page can receive each
 * script once. The cast script is queued when a receiver framework script is requested. The DIAL
 * script is sent after the page finishes, and only for one fixed app id.
 */
package com.velderex.receiver.app;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.DeviceProfile;

class CastWebViewClient extends WebViewClient { 	        
	final CastMediaShellActivity activity;
	
	CastWebViewClient(CastMediaShellActivity activity) {
		this.activity = activity;
	}
	
    @Override 
    public void onPageFinished(final WebView view, String url) {    
    	super.onPageFinished(view, url);
    	
    	// Reads the live injection setting rather than the activity's snapshot.
    	if (activity.appSettings.isInjectionEnabled() && "233637DE".equals(activity.appId) && !activity.dialScriptSent) {
    		activity.dialScriptSent = true;
    		
    		// inject the DIAL script once per page load
        	view.post(() -> activity.injectDialScript(view));    		    		
    	}
    }
      
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	super.onPageStarted(view, url, favicon);
    	
    	activity.dialScriptSent = false;
    	activity.castScriptInjected = false;
    }
  
    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
        // Loading about:blank starts a new page, so onPageStarted clears both injection flags
        // again.
        view.loadUrl("about:blank");  
    }  	  
    
    @Override
    public WebResourceResponse shouldInterceptRequest(
    		WebView view, WebResourceRequest request) {
    	return super.shouldInterceptRequest(view, request);
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {    	
    	// WebView calls this off the UI thread, so injection is posted to the view, where
    	// evaluateJavascript must run; the flag keeps it to one post per page.
    	if (activity.castScriptEnabled && !activity.castScriptInjected && (
    			url.endsWith("cast_receiver.js") || 
    			url.endsWith("cast_receiver_framework.js"))) {
    		activity.castScriptInjected = true;
    		
    		// inject the cast script once the receiver framework is requested
        	view.post(() -> activity.injectCastScript(view));    		    		    		
    	}
    	
    	return super.shouldInterceptRequest(view, url);
    }
    	
    @Override
    public boolean shouldOverrideKeyEvent(
    		WebView view, KeyEvent event) {    	
    	// Returning true keeps the key from the WebView and leaves it to the host activity.
    	if (DeviceProfile.consumesKeyEvents()) { 
    		return true;
    	}
    	
    	return super.shouldOverrideKeyEvent(view, event);
    }    
}
