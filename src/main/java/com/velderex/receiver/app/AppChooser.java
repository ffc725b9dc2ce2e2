/*
 * Shows a dialog of the activities that handle ACTION_VIEW for a video type and reports the user's
 * pick through the callback. Labels are loaded in query order, so the tapped index maps straight
 * back to its ResolveInfo.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.velderex.receiver.lite.R;

import java.util.List;

/**
 * Dialog listing the apps that can play a video (ACTION_VIEW with a video type). Picking one
 * reports its ResolveInfo; closing the dialog without a pick reports onDismiss.
 */
public class AppChooser {

    public interface AppChooserCallback {
        void onSelected(ResolveInfo info);

        void onDismiss();
    }

    public static void show(final Activity activity, final AppChooserCallback callback) {
        final PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file:///sdcard/video.mp4"), "video/*");
        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_chooser_title)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onDismiss());
        // With no matching apps the dialog shows a message instead. The cancel button, back or an
        // outside tap then close it, and each of these reports onDismiss.
        if (labels.length == 0) {
            builder.setMessage(R.string.app_chooser_empty);
        } else {
            builder.setItems(labels, (dialog, which) -> {
                // dismiss, not cancel, so the cancel listener does not also report onDismiss after
                // a pick.
                dialog.dismiss();
                callback.onSelected(apps.get(which));
            });
        }
        builder.show();
    }
}
