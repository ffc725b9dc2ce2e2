package app.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

import logging.Logger2;

/**
 * Static view and device helpers.
 */
public final class ViewUtils {
    private static final String TAG = "ViewUtils";

    /** Whether View.setSystemUiVisibility (API 11+) is available. */
    public static final boolean supportsSystemUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private static final int HIDDEN_SYSTEM_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static final int VISIBLE_SYSTEM_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private ViewUtils() {
    }

    /** A TV: the UI mode is television or the device has the leanback feature. */
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }

    /** The receiver service must run as a foreground service (background limits of API 26+). */
    public static boolean shouldUseForegroundService(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Runs the task on the thread pool rather than the serial executor. */
    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> execute(AsyncTask<P, G, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static boolean hasPipSupport(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * A mirror stream of width x height can rotate when the device's H.264 decoder also takes the
     * rotated (height x width) frame. Without decoder information, sides up to 1920 are taken.
     */
    public static boolean isRotationSupported(int width, int height) {
        Boolean supported = isDecoderSizeSupported("video/avc", height, width);
        if (supported != null) {
            return supported;
        }
        return Math.max(width, height) <= 1920;
    }

    public static boolean is4K(int width, int height) {
        return Math.max(width, height) >= 3840 || (long) width * height >= 3840L * 2160L;
    }

    /** Whether a video decoder of the device takes 3840x2160 frames. */
    public static boolean supports4K() {
        for (String mime : new String[]{"video/hevc", "video/avc", "video/x-vnd.on2.vp9"}) {
            Boolean supported = isDecoderSizeSupported(mime, 3840, 2160);
            if (supported != null && supported) {
                return true;
            }
        }
        return false;
    }

    /** null when no decoder for mime is known. */
    private static Boolean isDecoderSizeSupported(String mime, int width, int height) {
        try {
            Boolean result = null;
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mime)) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps == null) {
                        continue;
                    }
                    if (caps.isSizeSupported(width, height)) {
                        return true;
                    }
                    result = false;
                }
            }
            return result;
        } catch (Throwable e) {
            Logger2.warn(TAG, "codec list", e);
            return null;
        }
    }

    /**
     * Calls target.methodName(args) by reflection, for methods that may not exist on every API
     * level (e.g. WebSettings.setAppCacheEnabled). Returns false when it could not be called.
     */
    public static boolean invokeMethod(Object target, String methodName, Object... args) {
        if (target == null) {
            return false;
        }
        int count = args == null ? 0 : args.length;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterTypes().length != count) {
                continue;
            }
            try {
                method.invoke(target, args);
                return true;
            } catch (IllegalArgumentException e) {
                // parameter types differ: try the next overload
            } catch (Throwable e) {
                Logger2.debug(TAG, "invokeMethod " + methodName, e);
                return false;
            }
        }
        return false;
    }

    /** Lets the view take focus and input, or keeps it from doing so. */
    public static void setInputEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setFocusable(enabled);
        view.setFocusableInTouchMode(enabled);
    }

    /** Shows the status and navigation bars, or hides them (immersive sticky). */
    public static void setSystemUiVisible(View view, boolean visible) {
        if (view == null || !supportsSystemUi) {
            return;
        }
        view.setSystemUiVisibility(visible ? VISIBLE_SYSTEM_UI : HIDDEN_SYSTEM_UI);
    }
}
