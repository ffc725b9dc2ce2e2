/*
 * Relays DIAL server requests to YouTubeDialActivity: start launches it with the payload and
 * additional-data URL, stop closes it, and the running query reports whether it is active. The
 * context given to the constructor is not kept.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.velderex.receiver.app.YouTubeDialActivity;

import dial.DialServer;

public class DialServerHandler implements DialServer.InvokeHandler {
    public DialServerHandler(Context context) {
    }

    @Override
    public void onDialStop() {
        Log.d("OpenDialServerInvokeHandler", "onDialYouTubeStop()");
        YouTubeDialActivity.close();
    }

    @Override
    public boolean isDialRunning() {
        Log.d("OpenDialServerInvokeHandler", "onDialTubeIsRunning()");
        return YouTubeDialActivity.isActive();
    }

    @Override
    public void onDialStart(String payload, String additionalDataUrl) {
        Log.d("OpenDialServerInvokeHandler", "onDialYouTubeStart(" + payload + "," + additionalDataUrl + ")");
        YouTubeDialActivity.launch(payload, additionalDataUrl);
    }
}
