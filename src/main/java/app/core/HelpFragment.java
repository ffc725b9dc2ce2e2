/*
 * Shows a bundled HTML help page in a transparent WebView, picking the file in assets/docs that
 * most closely fits the default locale.
 */
package app.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.lite.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import logging.Logger2;

/**
 * The help page of the home menu: the bundled about page (assets/docs) that best matches the
 * device locale, as HelpActivity shows it.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.help_fragment, container, false);

        WebView webView = result.findViewById(R.id.help_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // findDocument returns only a name listed in the docs asset folder or the fallback name,
        // so this URL always points into the app's assets.
        webView.loadUrl("file:///android_asset/docs/" + findDocument());

        return result;
    }

    /**
     * about-<lang>-r<COUNTRY>.html, else about-<lang>.html, else about.html.
     */
    private String findDocument() {
        Locale locale = Locale.getDefault();
        // Most specific name first: for a default locale of en_US the candidates are
        // about-en-rUS.html, then about-en.html.
        String[] candidates = new String[]{
                "about-" + locale.getLanguage() + "-r" + locale.getCountry() + ".html",
                "about-" + locale.getLanguage() + ".html"
        };
        try {
            String[] files = requireContext().getAssets().list("docs");
            // A null listing is treated as an empty folder, so no candidate matches and the
            // fallback is used.
            List<String> fileList = files != null ? Arrays.asList(files) : Arrays.<String>asList();
            for (String candidate : candidates) {
                if (fileList.contains(candidate)) {
                    return candidate;
                }
            }
        } catch (IOException e) {
            Logger2.error("HelpFragment", "", e);
        }
        // Reached when no candidate is listed or when listing the folder threw.
        return "about.html";
    }
}
