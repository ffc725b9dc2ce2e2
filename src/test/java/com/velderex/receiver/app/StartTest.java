/*
 * Checks where the app goes on launch. The splash screen finishes and starts the phone home or,
 * under the TV qualifier with the leanback feature, the TV home. The phone home is then built from
 * that intent, searched for its menu labels, and checked for the service it starts.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.receiver.app.tv.MainTvActivity;
import com.velderex.receiver.launch.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start: the splash screen routes to the phone or the TV home, which shows the menu and starts the service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * This is Robolectric's application, whose shadow records started activities and services and
     * holds granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneStartOpensTheHomeMenuAndTheReceiverService() {
        Intent home = routeFromSplash();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Every TextView text in the window's view tree is gathered, so the check finds the labels
        // wherever the layout puts them.
        List<String> texts = texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Start") && texts.contains("Settings") && texts.contains("Help"));
        // This reads the oldest service start recorded in the test.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AirReceiverService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = StartApp.TV)
    public void tvStartOpensTheTvHome() {
        // The leanback feature is set together with the TV qualifier on this test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(MainTvActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    private Intent routeFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After routing, the splash must finish itself rather than stay on screen.
        assertTrue(splash.isFinishing());
        // getNextStartedActivity pops the oldest recorded start, which here is the splash's route.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * This is a depth-first walk that appends to out and returns it, so one list collects the
     * whole tree. A view that is both a TextView and a ViewGroup adds its own text before its
     * children's.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
