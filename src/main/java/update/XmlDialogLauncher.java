/*
 * Checks for an app update in two phases. show starts a worker thread that resolves the URL,
 * downloads the description with fetch and reads it with parse. It then posts the result to the
 * main looper, where showResult chooses between a failure toast, a no-update toast and a dialog.
 * The constructor's context is used only to read the installed version, while the context passed
 * to show carries all the UI.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.velderex.receiver.app.BuildInfo;
import com.velderex.receiver.lite.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the vendor update description (an XML file) and shows a dialog when it names a newer
 * version than the installed one. Expected form:
 * <pre>
 * &lt;update&gt;
 *   &lt;versionCode&gt;12&lt;/versionCode&gt;
 *   &lt;versionName&gt;1.2&lt;/versionName&gt;
 *   &lt;url&gt;http://host/app.apk&lt;/url&gt;
 *   &lt;message&gt;What is new&lt;/message&gt;
 * &lt;/update&gt;
 * </pre>
 * The host of the URL can be replaced with the system property receiver.host.update (host or
 * host:port).
 */
public class XmlDialogLauncher {
    private final Context context;
    /**
     * Bound to the main looper, so showResult runs on the UI thread whichever thread called show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public XmlDialogLauncher(Context context) {
        this.context = context;
    }

    static class UpdateInfo {
        long versionCode = -1;
        String versionName;
        String url;
        String message;
    }

    public void show(final Context ctx, final DialogSpec spec) {
        if (spec == null || !spec.isEnabled() || TextUtils.isEmpty(spec.getUrl())) {
            return;
        }
        // Network work stays off the main thread. Because Throwable is caught, a bad host, a
        // timeout, malformed XML or a non-numeric versionCode all end as a null result and the
        // failed toast.
        new Thread(() -> {
            UpdateInfo info = null;
            try {
                info = fetch(spec);
            } catch (Throwable e) {
                // no update information: reported below
            }
            final UpdateInfo result = info;
            handler.post(() -> showResult(ctx, spec, result));
        }, "UpdateCheck").start();
    }

    static URL resolveUrl(String url) throws Exception {
        URL u = new URL(url);
        String override = System.getProperty("receiver.host.update");
        if (TextUtils.isEmpty(override)) {
            return u;
        }
        String host = override;
        int port = u.getPort();
        int colon = override.lastIndexOf(':');
        // With no colon, or a colon at index 0, the whole override becomes the host and the URL
        // keeps its own port. For example, "h:8080" gives host h and port 8080, while "h" keeps
        // the port, which is -1 when the URL names none, so the protocol default applies.
        if (colon > 0) {
            host = override.substring(0, colon);
            port = Integer.parseInt(override.substring(colon + 1));
        }
        return new URL(u.getProtocol(), host, port, u.getFile());
    }

    private UpdateInfo fetch(DialogSpec spec) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) resolveUrl(spec.getUrl()).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // The stream is closed and the connection dropped both on success and when parsing fails.
        // The 10 s timeouts above limit how long the worker thread can wait.
        try (InputStream in = conn.getInputStream()) {
            return parse(in);
        } finally {
            conn.disconnect();
        }
    }

    static UpdateInfo parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        UpdateInfo info = new UpdateInfo();
        // tag is the innermost open element and is cleared at every end tag, so only text directly
        // inside a leaf element is read. Text in an outer element such as update matches no field
        // and is skipped; a missing versionCode stays -1.
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            } else if (event == XmlPullParser.TEXT && tag != null) {
                String text = parser.getText().trim();
                if (tag.equalsIgnoreCase("versionCode")) {
                    info.versionCode = Long.parseLong(text);
                } else if (tag.equalsIgnoreCase("versionName")) {
                    info.versionName = text;
                } else if (tag.equalsIgnoreCase("url")) {
                    info.url = text;
                } else if (tag.equalsIgnoreCase("message")) {
                    info.message = text;
                }
            }
        }
        return info;
    }

    private void showResult(final Context ctx, DialogSpec spec, final UpdateInfo info) {
        // The check can finish after the screen has started closing; nothing is shown on a
        // finishing activity.
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            return;
        }
        if (info == null) {
            Toast.makeText(ctx, R.string.update_check_failed, Toast.LENGTH_LONG).show();
            return;
        }
        if (info.versionCode <= BuildInfo.get(context).getVersionCode()) {
            Toast.makeText(ctx, R.string.update_none, Toast.LENGTH_LONG).show();
            return;
        }

        StringBuilder msg = new StringBuilder();
        // Falls back to the number when versionName is absent, so versionCode 12 with no name
        // shows "12".
        msg.append(ctx.getString(R.string.update_version, info.versionName != null ? info.versionName : String.valueOf(info.versionCode)));
        if (!TextUtils.isEmpty(info.message)) {
            msg.append("\n\n").append(info.message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, spec.getOption().getTheme())
                .setTitle(R.string.update_available)
                .setMessage(msg)
                .setNegativeButton(android.R.string.cancel, null);
        if (!TextUtils.isEmpty(info.url)) {
            builder.setPositiveButton(R.string.update_download, (dialog, which) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
                // ctx need not be an Activity, and starting an activity from any other context
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            });
        }
        builder.show();
    }
}
