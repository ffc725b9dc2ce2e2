/*
 * Static entry point for the sink. It keeps the settings RtspSinkTask reads when replying (width,
 * frame rate, RTP port), the one current task and the listener that task reports to. start stops
 * any previous session, has the native side find a free port from 15500 and launches a new task.
 * stop cancels and closes that task, clears it and stops the native sink. Hidden Wi-Fi P2P calls
 * are made by reflection and report failure as false or 0 instead of throwing.
 */
package wfd;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.view.Surface;

import nativelib.NativeHdcp;
import nativelib.NativeSink;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import logging.Logger2;
import app.core.ViewUtils;

public abstract class WfdSink {

    private static String tag = "NativeWFD";
    /**
     * The current task; RtspSinkTask.onProgressUpdate compares itself to this and ignores updates
     * from any other task.
     */
    static RtspSinkTask sinkTask;
    /**
     * RTP port picked by the last start.
     */
    static int port;
    /**
     * Defaults to 1280x720 at 60 fps; changed through setResolution and setFrameRate.
     */
    static int width = 1280;
    static int height = 720;
    static int frameRate = 60;
    public static WfdListener listener;

    public static void stop() {
        if (sinkTask != null) {
            if (sinkTask.getStatus() != AsyncTask.Status.FINISHED) {
                sinkTask.cancel(true);
            }
            // cancel does not end a read blocked on the socket; closing it does.
            sinkTask.close();
            // Cleared before NativeSink.stop, so any state update the old task still delivers is
            // dropped.
            sinkTask = null;
        }
        NativeSink.stop();
    }

    /**
     * Reads the public wfdInfo field and calls its getControlPort by reflection. Any exception,
     * including one from a null wfdInfo, is logged and gives 0.
     */
    public static int getControlPort(WifiP2pDevice device) {
        int result = 0;
        try {
            Field wfdInfoField = device.getClass().getField("wfdInfo");
            Class<?> wfdInfoClazz = device.getClass().getClassLoader().loadClass(
                    "android.net.wifi.p2p.WifiP2pWfdInfo");
            Object wfdInfo = wfdInfoField.get(device);
            Method m = wfdInfoClazz.getMethod("getControlPort");
            result = (Integer) m.invoke(wfdInfo);
        } catch (Exception e) {
            Logger2.warn(tag, "wfdInfo not found!!!:" + e.getMessage());
        }
        return result;
    }

    public static String convertString(String input) {
        return WfdStrings.convert(input);
    }

    public static String composeString(String hostInfo, String param1, String param2, String param3) {
        return WfdStrings.compose(hostInfo, param1, param2, param3);
    }

    public static void notifyResolution(int width, int height) {
        // Local copy, so the null check and the call see the same listener.
        WfdListener listener = WfdSink.listener;
        if (listener != null) {
            listener.onResolution(width, height);
        }
    }

    /**
     * The method is looked up with the channel's runtime class, and the wrapper tolerates a null
     * actionListener. true means only that the call was dispatched; the outcome arrives later
     * through the listener.
     */
    public static boolean setDeviceName(WifiP2pManager manager, WifiP2pManager.Channel channel, String deviceName,
                             WifiP2pManager.ActionListener actionListener) {
        try {
            Method method = manager.getClass().getMethod("setDeviceName",
                    channel.getClass(), String.class, WifiP2pManager.ActionListener.class);
            method.invoke(manager, channel, deviceName, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                    if (actionListener != null) {
                        actionListener.onFailure(reason);
                    }
                }

                @Override
                public void onSuccess() {
                    if (actionListener != null) {
                        actionListener.onSuccess();
                    }
                }
            });
            return true;
        } catch (Throwable e) {
            Logger2.warn(tag, "setDeviceName not found!!!:" + e.getMessage());
            return false;
        }
    }

    public static void setFrameRate(int frameRate) {
        WfdSink.frameRate = frameRate;
    }

    public static void setResolution(int width, int height) {
        WfdSink.width = width;
        WfdSink.height = height;
    }

    public static void setSurface(Surface nativeSurface) {
        NativeSink.setSurface(nativeSurface);
    }

    /**
     * Builds a WifiP2pWfdInfo from three fixed integers, sets its enabled flag and passes it to
     * setWFDInfo, all by reflection. Returns false if any step fails and true once dispatched; the
     * outcome is reported to actionListener.
     */
    public static boolean setWfdInfo(WifiP2pManager manager, WifiP2pManager.Channel channel, boolean enable,
                            WifiP2pManager.ActionListener actionListener) {
        try {
            Class<?> wfdInfoClazz = manager.getClass().getClassLoader().loadClass(
                    "android.net.wifi.p2p.WifiP2pWfdInfo");
            Method setWfdInfoMethod = manager.getClass().getMethod("setWFDInfo",
                    channel.getClass(), wfdInfoClazz, WifiP2pManager.ActionListener.class);
            Constructor<?> wfdInfoConst = wfdInfoClazz.getConstructor(int.class, int.class, int.class);
            Object wfdInfo = wfdInfoConst.newInstance(0x11, 7236, 50);
            Method setWfdEnabledMethod;
            try {
                // setEnabled on API 30 and later; the older hidden name was setWfdEnabled.
                setWfdEnabledMethod = wfdInfoClazz.getMethod("setEnabled", boolean.class);
            } catch (NoSuchMethodException e) {
                setWfdEnabledMethod = wfdInfoClazz.getMethod("setWfdEnabled", boolean.class);
            }
            setWfdEnabledMethod.invoke(wfdInfo, enable);
            setWfdInfoMethod.invoke(manager, channel, wfdInfo, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                    if (actionListener != null) {
                        actionListener.onFailure(reason);
                    }
                }

                @Override
                public void onSuccess() {
                    if (actionListener != null) {
                        actionListener.onSuccess();
                    }
                }
            });
            return true;
        } catch (Throwable e) {
            Logger2.error(tag, "setWFDInfo not found!!!:", e);
            return false;
        }
    }

    private static int findFreePort(Context context, int startPort) {
        return NativeSink.findFreePort(context, startPort);
    }

    public static void setHdcpEnabled(boolean enable) {
        NativeHdcp.setEnabled(enable);
    }

    /**
     * Any failure is logged and reported as false.
     */
    public static boolean start(Context context, final String localAddress, final String peerAddress, final int controlPort) {
        try {
            stop();
            port = findFreePort(context, 15500);
            sinkTask = new RtspSinkTask(localAddress, port, peerAddress, controlPort);
            ViewUtils.execute(sinkTask, new Void[0]);
        } catch (Throwable e) {
            Logger2.error(tag, "", e);
            return false;
        }
        return true;
    }

    /**
     * States of the RTSP session, published to WfdListener.onStateChanged as RtspSinkTask changes
     * them; DOWN is both the start and the end.
     */
    public enum RtspState {
        RTSPSTATE_DOWN,
        RTSPSTATE_M0,
        RTSPSTATE_M1,
        RTSPSTATE_M2,
        RTSPSTATE_M3,
        RTSPSTATE_M4,
        RTSPSTATE_M5,
        RTSPSTATE_M6,
        RTSPSTATE_M7,
        RTSPSTATE_M8,
        RTSPSTATE_M9,
        RTSPSTATE_M10,
        RTSPSTATE_M11,
        RTSPSTATE_M12,
        RTSPSTATE_M13,
        RTSPSTATE_M14,
        RTSPSTATE_M15,
        RTSPSTATE_M16,
    }

    public interface WfdListener {
        void onResolution(int width, int height);
        void onStateChanged(RtspState state);
    }
}
