/*
 * Contract for an item exposing its id, index, position, image source and view, taking a bitmap or
 * drawable, and reporting selection.
 */
package thumbnail;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import image.ImageSource;

public interface ThumbnailHolder {
    int getId();
    int getIndex();
    int getPosition();
    ImageSource getTarget();
    View getView();
    boolean applyThumbnail(Bitmap bitmap);
    boolean applyDrawable(Drawable drawable);
    boolean isSelected();
}
