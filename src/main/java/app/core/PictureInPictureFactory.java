package app.core;

import android.app.PictureInPictureParams;

/** Makes the builder of picture-in-picture parameters (API 26+). */
public final class PictureInPictureFactory {
    private PictureInPictureFactory() {
    }

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
