/*
 * Shows a help page from the app's "docs" assets in a WebView, choosing the file that best matches
 * the device locale. For a device set to English (United States), it first looks for
 * "about-en-rUS.html", then "about-en.html", and finally loads "about.html". Any exception during
 * setup is logged and then shown in a dialog that cannot be cancelled. Pressing OK in that dialog
 * closes the activity.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velderex.receiver.lite.R;

import java.util.Locale;

import logging.Logger2;

public class HelpActivity extends BaseActivity {

    private WebView webView;

    /**
     * Answers the base activity's query with false.
     */
    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.about);

            webView = (WebView) findViewById(R.id.about_content);
            initActivity(this);

            // Transparent, so the activity background shows behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView.getSettings();
            // JavaScript is enabled so that scripts inside the bundled help pages can run.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);

            // Prefer language-region document, then language-only, then the default one
            boolean doc_found = false;
            // The language and country come from the default locale at creation time, so a locale
            // change only takes effect when the activity is next created.
            String document = "about" + "-" + Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry()
                    + ".html";

            // The list call can throw an IOException, which lands in the catch block below and
            // shows the error dialog. A match needs an exact, case-sensitive file name.
            String[] html_file_list = getAssets().list("docs");
            for (int i = 0; i < html_file_list.length; i++) {
                if (html_file_list[i].equals(document)) {
                    doc_found = true;
                    webView.loadUrl("file:///android_asset/docs/" + document);
                    break;
                }
            }

            if (!doc_found) {
                document = "about" + "-" + Locale.getDefault().getLanguage() + ".html";

                // The directory is listed again for the language-only name; only the first loop
                // ends early when it finds a match.
                html_file_list = getAssets().list("docs");
                for (int i = 0; i < html_file_list.length; i++) {
                    if (html_file_list[i].equals(document)) {
                        doc_found = true;
                        webView.loadUrl("file:///android_asset/docs/" + document);
                        break;
                    }
                }
            }

            if (!doc_found) {
                // The last fallback is loaded without checking whether it is in the asset list.
                document = "about" + ".html";
                webView.loadUrl("file:///android_asset/docs/" + document);
            }
        } catch (Exception e) {
            Logger2.error("", "", e);
            // The dialog cannot be dismissed with Back, so its only exit is the OK button, which
            // finishes the activity.
            new AlertDialog.Builder(HelpActivity.this)
                    .setMessage(e.getMessage())
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    HelpActivity.this.finish();
                                }
                            }).create().show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
