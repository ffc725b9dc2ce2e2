/*
 * Shows a list of Track items as full-screen swipeable images, loading each item's URL through the
 * image loader that the application provides. startViewer hands over the list and start index
 * through static fields. onCreate copies them and finishes at once if the list is null or empty,
 * and onDestroy clears the list. The left and right D-pad keys and the media next and previous
 * keys step through the images and wrap around at the ends. The system navigation bar is hidden on
 * start and hidden again three seconds after it reappears.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velderex.receiver.lite.R;

import java.util.ArrayList;

import app.core.AppContainer;
import app.core.ViewUtils;
import browse.Track;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageViewer extends BaseActivity {

    /**
     * Set by startViewer before launch and read once in onCreate. Every element must be a Track,
     * because the adapter casts each one.
     */
    public static ArrayList pendingImages = new ArrayList();
    public static int startPosition = 0;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private androidx.viewpager.widget.ViewPager viewPager;
    /**
     * The same list instance is passed to the pager adapter, so both see the same items.
     */
    private ArrayList images;
    /**
     * Written by showImage but read only in onCreate as the first page to show.
     */
    private int currentPosition;

    private Handler handler = new Handler();
    /**
     * Holds the last reported system UI flags so that the listener can XOR them with the new flags
     * and find which bits changed.
     */
    private int lastSystemUiVisibility = 0;

    /**
     * Posted with a delay by the visibility listener and removed in onDestroy, so it cannot run
     * after the activity is gone.
     */
    private Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(viewPager, false);
        }
    };

    private void showNextImage() {
        showImage(viewPager.getCurrentItem() + 1);
    }

    /**
     * Out-of-range positions wrap around. With 5 images, -1 becomes 4 and 5 becomes 0, so stepping
     * past either end moves to the other end. Nothing happens when the list is null or empty.
     */
    private void showImage(int position) {
        if (images == null || images.size() == 0) {
            return;
        }
        if (position < 0) {
            position = images.size() - 1;
        }
        if (position >= images.size()) {
            position = 0;
        }
        currentPosition = position;
        viewPager.setCurrentItem(position);
    }

    private void showPreviousImage() {
        showImage(viewPager.getCurrentItem() - 1);
    }

    /**
     * Creates one page view per list entry and binds it with the image loader. The page view
     * itself serves as the pager's key object.
     */
    private class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private ArrayList images;
        private LayoutInflater inflater;

        ImagePagerAdapter(ArrayList images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The page is inflated without being attached, then added to the pager at index 0
            // before it is returned. destroyItem removes it again.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);

            final String url = ((Track) images.get(position)).getUrl();
            // The listener shows the progress bar while loading and hides it when loading succeeds
            // or fails. On failure it also shows a short toast.
            imageLoader.displayImage(url, imageView, displayOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    // The message stays null for any failure type not handled here.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Toast.makeText(ImageViewer.this, message, Toast.LENGTH_SHORT).show();

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            ((androidx.viewpager.widget.ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by equality because instantiateItem returns the page view as the key object.
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is saved across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its place, so every page
            // is destroyed and rebuilt on a data change.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((androidx.viewpager.widget.ViewPager) container).removeView((View) object);
        }
    }

    private void setupSystemUiListener() {
        try {
            // The listener is registered only when ViewUtils reports system UI support. Any
            // Throwable during setup is swallowed.
            if (ViewUtils.supportsSystemUi) {
                viewPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // XOR keeps only the flags that changed. If the last flags had
                            // SYSTEM_UI_FLAG_HIDE_NAVIGATION and the new ones do not, that bit is
                            // set in diff and clear in visibility, so the hide runnable is
                            // scheduled.
                            int diff = ImageViewer.this.lastSystemUiVisibility ^ visibility;
                            ImageViewer.this.lastSystemUiVisibility = visibility;

                            // Hide the navigation again a while after it has been shown
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                ImageViewer.this.handler.postDelayed(ImageViewer.this.hideUiRunnable, 3000);
                            }
                        } catch (Throwable th) {
                        }
                    }
                });
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Stores the list by reference and the start index in static fields before starting the
     * activity. Those fields must be set first, because onCreate reads them.
     */
    public static void startViewer(Context context, ArrayList images, int startPosition) {
        Intent intent = new Intent(context, ImageViewer.class);
        pendingImages = images;
        ImageViewer.startPosition = startPosition;
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The window features are requested before setContentView, because Android rejects feature
        // requests once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.imageviewer);

        images = pendingImages;
        currentPosition = startPosition;
        // A null list also covers a relaunch after onDestroy has cleared pendingImages without a
        // new startViewer call.
        if (images == null || images.size() == 0) {
            finish();
            return;
        }

        imageLoader = ((AppContainer) getApplication()).getImageLoader();

        // Missing and failed URLs show fixed drawables. Images are cached on disk and downsampled
        // by integer factors. They are decoded as RGB_565 at 2 bytes per pixel and faded in over
        // 300 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        viewPager = (androidx.viewpager.widget.ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ImagePagerAdapter(images));

        // An out-of-range start index wraps around. With 5 images, a start of 7 shows the first
        // image.
        showImage(currentPosition);

        initActivity(this);
        // The system UI starts hidden. The listener set up next hides the navigation again
        // whenever it reappears.
        ViewUtils.setSystemUiVisible(viewPager, false);
        setupSystemUiListener();
    }

    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(hideUiRunnable);
        // Clearing the shared list makes a later launch that skips startViewer finish right away.
        pendingImages = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the key. All other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showNextImage();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showPreviousImage();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
