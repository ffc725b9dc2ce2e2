/*
 * An AsyncTask that opens the subtitle source off the UI thread according to its URI scheme,
 * parses it as SRT in the given encoding and delivers the result back on the UI thread. Whatever
 * the outcome, the stream, and for HTTP the connection, are closed in finally.
 */
package com.velderex.vplayer.widget;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import subtitle.SubtitleTrack;

/**
 * Loads a subtitle file (http/https, content:// or a local file) in the given charset, parses it
 * and hands the cues to the video view; on failure the view's subtitles are cleared.
 */
class SubtitleTask extends AsyncTask<Void, Void, SubtitleTrack> {
    private final VideoViewEx videoView;
    private final Uri uri;
    private final String encoding;

    SubtitleTask(VideoViewEx videoView, Uri uri, String encoding) {
        this.videoView = videoView;
        this.uri = uri;
        this.encoding = encoding;
    }

    @Override
    protected SubtitleTrack doInBackground(Void... params) {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                // Ten-second limits make a stalled server fail into the catch instead of holding
                // up the task.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(true);
                in = connection.getInputStream();
            } else if ("content".equalsIgnoreCase(scheme)) {
                in = videoView.getContext().getContentResolver().openInputStream(uri);
            } else {
                String path = "file".equalsIgnoreCase(scheme) ? uri.getPath() : uri.toString();
                in = new FileInputStream(path);
            }
            return SubtitleTrack.parseSrt(in, encoding);
        } catch (Throwable e) {
            Log.w("SubtitleTask", "cannot load subtitles " + uri, e);
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                // ignore
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(SubtitleTrack track) {
        // A null track, or one with no cues, clears the view's subtitles for this URI instead.
        if (track != null && !track.cues.isEmpty())
            videoView.onSubtitlesParsed(uri, track);
        else
            videoView.clearSubtitles(uri);
    }
}
