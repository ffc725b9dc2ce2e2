package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import browse.Track;

/**
 * The app's movie screen under the name its callers use: MovieView hosting a MovieController over
 * the list it is started with.
 */
public class VPlayerMovieView extends MovieView {

    /**
     * Plays the list from the given index. Like AudioActivity and ImageViewer, the list is handed over
     * through static fields, not extras.
     */
    public static void startPlayer(Context context, ArrayList<Track> tracks, int selected) {
        Intent intent = new Intent(context, VPlayerMovieView.class);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MovieView.pendingTracks = tracks;
        MovieView.startIndex = selected;
        context.startActivity(intent);
    }
}
