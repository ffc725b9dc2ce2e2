package util;

import android.content.Context;

import com.velderex.receiver.lite.R;

import java.util.Locale;

/**
 * The list icon for a file that is not audio, video or an image, by its MIME type.
 */
public class MimeIcons {
    private static MimeIcons instance;

    private MimeIcons() {
    }

    public static synchronized MimeIcons get(Context context) {
        if (instance == null) {
            instance = new MimeIcons();
        }
        return instance;
    }

    /** A drawable id, or 0 when no icon is mapped for the type. */
    public int iconFor(String mimeType) {
        if (mimeType == null) {
            return 0;
        }
        String type = mimeType.toLowerCase(Locale.US);
        if (type.startsWith("text/") || type.equals("application/x-subrip") || type.equals("application/smil")) {
            return R.drawable.ic_mime_text;
        }
        if (type.equals("application/pdf")) {
            return R.drawable.ic_mime_pdf;
        }
        if (type.equals("application/vnd.android.package-archive")) {
            return R.drawable.ic_mime_apk;
        }
        if (type.equals("application/zip") || type.contains("rar") || type.contains("7z")
                || type.contains("tar") || type.contains("gzip")) {
            return R.drawable.ic_mime_archive;
        }
        return 0;
    }
}
