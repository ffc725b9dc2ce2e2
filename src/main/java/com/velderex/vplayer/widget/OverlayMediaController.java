package com.velderex.vplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velderex.receiver.lite.R;

/**
 * The media controller laid over the video screens: adds a subtitle button and tells a listener
 * when the bar appears and disappears (the screens show and hide the system bars with it).
 */
public class OverlayMediaController extends MediaController {

    public interface OverlayListener {
        void onOverlayShown();

        void onOverlayHidden();
    }

    private OverlayListener overlayListener;
    private View subtitleButton;

    public OverlayMediaController(Context context) {
        this(context, null);
    }

    public OverlayMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleButton = findViewById(R.id.mc_subtitle);
        subtitleButton.setVisibility(View.GONE);
    }

    public void setOverlayListener(OverlayListener listener) {
        overlayListener = listener;
    }

    /**
     * The subtitle button is shown only once a listener is set.
     */
    public void setSubtitleListener(View.OnClickListener listener) {
        subtitleButton.setOnClickListener(listener);
        subtitleButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show(int timeout) {
        boolean wasShowing = isShowing();
        super.show(timeout);
        if (!wasShowing && overlayListener != null)
            overlayListener.onOverlayShown();
    }

    @Override
    public void hide() {
        boolean wasShowing = isShowing();
        super.hide();
        if (wasShowing && overlayListener != null)
            overlayListener.onOverlayHidden();
    }
}
