// Stand-in for the OEM display control (a vendor panel/input switch that is not available here).
package display;

import android.util.Log;

/** Switches the display into and out of its mirroring mode on vendor devices that have one. */
public final class DisplayControl {
    private static volatile boolean mirrorActive;

    private DisplayControl() {
    }

    public static void setMirrorActive(boolean active) {
        mirrorActive = active;
        Log.i("DisplayControl", "mirror mode " + (active ? "on" : "off"));
    }
}
