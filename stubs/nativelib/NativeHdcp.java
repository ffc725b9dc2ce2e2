// Stand-in for the native HDCP module, which can't be had: the sink advertises no content protection, so enabling does nothing.
package nativelib;

public final class NativeHdcp {

    private NativeHdcp() {
    }

    public static void setEnabled(boolean enable) {
    }
}
