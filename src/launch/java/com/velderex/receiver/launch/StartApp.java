package com.velderex.receiver.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way Android does, under Robolectric, and plays the part of the system that
 * Robolectric leaves to its caller: it creates the Application named in the manifest, starts the
 * launcher activity, creates each activity and service that the app then starts (with the intent
 * the app gave), keeps the main looper running, and prints each screen as it comes to the front,
 * each dialog and toast, and each service started.
 *
 * <p>Robolectric only boots its Android environment from its JUnit runner, so main() hands one
 * method to that runner through JUnitCore; nothing here is a test of the app.
 *
 * <p>System properties (all optional):
 * start.activity="[-n] class [--es k v] [--ei k n] [--ez k b] [--el k n] [-a action] [-d uri]"
 * starts that activity instead of the launcher, like `am start`; start.tv=true gives a TV screen;
 * start.seconds=N keeps the app running N seconds of real time (senders on this machine can reach
 * its servers meanwhile); start.taps="Text1,#id,..." does what a person does, in order (see tap);
 * start.broadcast="-a action --es k v ..." sends that broadcast once the app has started;
 * start.bind="service CODE[:arg] ..." binds the service as another app would and sends it those
 * transactions (a call begins at a space followed by its code; its last argument may hold
 * colons); start.network="wifi,none,mobile" changes the device's network in turn;
 * start.p2p=PORT forms a Wi-Fi Direct group with a Miracast source on this machine whose RTSP
 * control port is PORT; start.playstore=true installs the Play Store app on the device;
 * start.storage=DIR makes DIR the device's external storage. Lines of the front screen that change while it runs are printed too,
 * and each SurfaceView and TextureView is given its surface, as the display system would.
 * The network-address settings are pointed at this machine (127.0.0.1).
 */
public final class StartApp {

    public static void main(String[] args) {
        String method = Boolean.getBoolean("start.tv") ? "startOnTv" : "start";
        Result result = new JUnitCore().run(Request.method(Screen.class, method));
        for (Failure failure : result.getFailures()) {
            System.err.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Points every address the app sends to, other than its own, at this machine. */
    public static void useLoopbackAddresses() {
        for (String name : new String[] {"receiver.ssdp.address", "receiver.mdns.address",
                "receiver.broadcast.address", "receiver.host.update"}) {
            System.setProperty(name, "127.0.0.1");
        }
    }

    /**
     * The display system's part for one SurfaceView: its callbacks are told that its surface is
     * there, through a holder whose Surface is real (Robolectric's holder has none).
     */
    public static void giveSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        android.view.Surface surface = new android.view.Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** The screen configuration of a TV. */
    public static final String TV = "w960dp-h540dp-land-television-mdpi";

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final List<ServiceController<? extends Service>> services = new ArrayList<>();
        private int startId;
        private NetworkInfo network;
        private Application app;
        private Activity front;
        private Dialog shownDialog;
        private android.widget.Toast shownToast;
        private List<String> shownLines = new ArrayList<>();
        /** When the device's clock was last moved on, in real time: it keeps pace with the real one. */
        private long clockMovedAt = System.currentTimeMillis();
        private final java.util.Set<View> servedSurfaces =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        @Test
        @Config(qualifiers = TV)
        public void startOnTv() throws Exception {
            // A TV declares the leanback feature; Robolectric's qualifier sets only the configuration.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
            start();
        }

        @Test
        public void start() throws Exception {
            useLoopbackAddresses();
            app = RuntimeEnvironment.getApplication();
            // The device has Bluetooth LE, as phones and TVs do; Robolectric's has none by default.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // The device's media decoders: Robolectric's media player plays any source it is given,
            // as a 60-second medium that is prepared at once.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            System.out.println("application: " + app.getClass().getName()
                    + " (package " + app.getPackageName() + ")");
            if (Boolean.getBoolean("start.playstore")) {
                // A device with the Play Store app; its billing service is the stand-in, which answers unpaid.
                android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
                store.packageName = "com.android.vending";
                shadowOf(app.getPackageManager()).installPackage(store);
            }
            String storage = System.getProperty("start.storage", "").trim();
            if (!storage.isEmpty()) {
                ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(storage).toAbsolutePath());
            }

            String explicit = System.getProperty("start.activity", "").trim();
            Intent intent = explicit.isEmpty() ? launchIntent() : parseIntent(explicit);
            launch(intent);
            run(1000);

            String broadcast = System.getProperty("start.broadcast", "").trim();
            if (!broadcast.isEmpty()) {
                Intent b = parseIntent(broadcast);
                System.out.println("broadcast:   " + b.getAction() + " " + b.getExtras());
                app.sendBroadcast(b);
                run(1000);
            }
            String bind = System.getProperty("start.bind", "").trim();
            if (!bind.isEmpty()) {
                bindAndCall(bind.split("\\s+(?=\\d+(:|\\s|$))"));
                run(1000);
            }
            for (String type : System.getProperty("start.network", "").split(",")) {
                if (!type.trim().isEmpty()) {
                    changeNetwork(type.trim());
                    run(1000);
                }
            }
            String p2p = System.getProperty("start.p2p", "").trim();
            if (!p2p.isEmpty()) {
                connectWifiDirect(Integer.parseInt(p2p));
                run(1000);
            }
            for (String text : System.getProperty("start.taps", "").split(",")) {
                if (!text.trim().isEmpty()) {
                    tap(text.trim());
                    run(1000);
                }
            }
            run(Math.max(0, (long) (Double.parseDouble(System.getProperty("start.seconds", "3")) * 1000)));
            System.out.println("stopping");
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = activities.get(i);
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            }
            for (ServiceController<? extends Service> s : services) {
                s.destroy();
            }
        }

        /**
         * Keeps the main looper running for about millis of real time, starting what the app asks
         * for; the device's clock moves on by the real time that passed, as a device's does.
         */
        private void run(long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            do {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockMovedAt));
                clockMovedAt = now;
                boolean changed = startRequested();
                Activity top = topActivity();
                if (top != null) {
                    serveSurfaces(top.getWindow().getDecorView());
                }
                if (top != null && (top != front || changed)) {
                    front = top;
                    printScreen(top);
                } else if (top != null) {
                    printChanges(top);
                }
                android.widget.Toast toast = ShadowToast.getLatestToast();
                if (toast != null && toast != shownToast) {
                    shownToast = toast;
                    System.out.println("toast:       \"" + ShadowToast.getTextOfLatestToast() + "\"");
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
                    shownDialog = dialog;
                    System.out.println("dialog on " + (top == null ? "-" : top.getClass().getSimpleName()) + ":");
                    List<String> out = new ArrayList<>();
                    print(dialog.getWindow().getDecorView(), "  ", app.getResources(), out);
                    out.forEach(System.out::println);
                }
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
        }

        /** Creates the activities and services that the app started or stopped since the last look. */
        private boolean startRequested() throws Exception {
            ShadowApplication shadowApp = shadowOf(app);
            boolean changed = false;
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                launch(next);
                changed = true;
            }
            while ((next = shadowApp.getNextStartedService()) != null) {
                Class<?> component = componentClass(next, true);
                if (component == null) {
                    System.out.println("system asked: " + next + " (not part of this app)");
                    continue;
                }
                Class<? extends Service> cls = component.asSubclass(Service.class);
                ServiceController<? extends Service> controller = running(cls);
                System.out.println((controller == null ? "service started: " : "service start command: ") + cls.getName());
                if (controller == null) {
                    controller = Robolectric.buildService(cls, next).create();
                    services.add(controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            while ((next = shadowApp.getNextStoppedService()) != null) {
                for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                    if (next.getComponent() != null
                            && s.get().getClass().getName().equals(next.getComponent().getClassName())) {
                        System.out.println("service stopped: " + s.get().getClass().getName());
                        s.destroy();
                        services.remove(s);
                    }
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    System.out.println("finished:    " + c.get().getClass().getName());
                    c.pause().stop().destroy();
                    activities.remove(c);
                    changed = true;
                    Activity back = topActivity();
                    if (back != null) {
                        activities.get(activities.size() - 1).restart().resume();
                    }
                }
            }
            return changed;
        }

        private void launch(Intent intent) throws Exception {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                grantPermissions();
                return;
            }
            Class<?> component = componentClass(intent, false);
            if (component == null) {
                System.out.println("system asked: " + intent + " (not part of this app; nothing opens)");
                return;
            }
            Class<? extends Activity> cls = component.asSubclass(Activity.class);
            System.out.println("starting:    " + cls.getName()
                    + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            for (ActivityController<? extends Activity> c : activities) {
                if (!c.get().isFinishing() && c.get().getClass() == cls
                        && (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
                    c.newIntent(intent);
                    return;
                }
            }
            Activity top = topActivity();
            if (top != null) {
                activities.get(activities.size() - 1).pause().stop();
            }
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        }

        /**
         * The device's network changes to wifi, ethernet, mobile or none: the system makes it the
         * active network and sends its connectivity broadcast with the network that changed.
         */
        private void changeNetwork(String type) {
            int kind = type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : type.equals("ethernet")
                    ? ConnectivityManager.TYPE_ETHERNET : type.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1;
            if (kind < 0 && !type.equals("none")) {
                throw new IllegalArgumentException("start.network takes wifi, ethernet, mobile or none, not " + type);
            }
            boolean up = kind >= 0;
            int changedType = up ? kind : network == null ? ConnectivityManager.TYPE_WIFI : network.getType();
            NetworkInfo changed = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, changedType, 0, up, up ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED);
            network = up ? changed : null;
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
            Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, changed);
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, changed.getType());
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
            System.out.println("network:     " + type + " (the system's connectivity broadcast)");
            app.sendBroadcast(intent);
        }

        /**
         * Wi-Fi Direct is a device: the system tells the app that a group formed with a Miracast
         * source on this machine (127.0.0.1) as its owner, whose RTSP control port is given.
         */
        private void connectWifiDirect(int controlPort) {
            System.out.println("wifi direct: group formed with a source at 127.0.0.1:" + controlPort);
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.groupOwnerAddress = java.net.InetAddress.getLoopbackAddress();
            WifiP2pDevice owner = new WifiP2pDevice();
            owner.deviceName = "Source";
            owner.deviceAddress = "02:00:00:00:00:01";
            owner.wfdInfo = new WifiP2pWfdInfo(0, controlPort, 50);
            WifiP2pGroup group = new WifiP2pGroup();
            group.setOwner(owner);
            Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
            intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
            app.sendBroadcast(intent);
        }

        /**
         * The display system's part: Robolectric never gives a window a surface, so each SurfaceView
         * and TextureView on the front screen is told once that its surface is there.
         */
        private void serveSurfaces(View view) {
            if (view instanceof SurfaceView && servedSurfaces.add(view)) {
                giveSurface((SurfaceView) view);
            } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null
                    && servedSurfaces.add(view)) {
                ((TextureView) view).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    serveSurfaces(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /**
         * Another app on the device: binds the service named first (as bindService would, to the
         * running instance if there is one) and sends it each transaction CODE[:arg[:arg]] that
         * follows, with the service's interface token, writing each argument and reading the reply
         * as the type that the interface's method for that code takes and gives. The interface
         * declares its methods in transaction-code order, code 1 first, as its stub reads them.
         */
        private void bindAndCall(String[] spec) throws Exception {
            Intent intent = new Intent().setComponent(component(spec[0]));
            Class<? extends Service> cls = componentClass(intent, true).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.add(controller);
            }
            android.os.IBinder binder = controller.get().onBind(intent);
            String descriptor = binder.getInterfaceDescriptor();
            System.out.println("bound:       " + cls.getName() + " (" + descriptor + ")");
            List<String[]> methods = methodsInOrder(Class.forName(descriptor));
            for (int i = 1; i < spec.length; i++) {
                int code = Integer.parseInt(spec[i].split(":")[0]);
                String[] method = code >= 1 && code <= methods.size() ? methods.get(code - 1) : null;
                // The last argument keeps the colons after those that the method's arguments need.
                Type[] types = method == null ? new Type[0] : Type.getArgumentTypes(method[1]);
                String[] call = spec[i].split(":", Math.max(types.length, 1) + 1);
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                StringBuilder shown = new StringBuilder("transaction " + code);
                if (method != null) {
                    if (call.length - 1 != types.length) {
                        throw new IllegalArgumentException(spec[i] + ": " + method[0] + method[1] + " takes " + types.length + " argument(s)");
                    }
                    for (int k = 0; k < types.length; k++) {
                        write(data, types[k], call[k + 1]);
                    }
                    shown.append(' ').append(method[0]).append('(').append(String.join(", ",
                            java.util.Arrays.copyOfRange(call, 1, call.length))).append(')');
                }
                if (!binder.transact(code, data, reply, 0)) {
                    System.out.println(shown + " -> not handled (transact answered false)");
                } else {
                    reply.setDataPosition(0);
                    reply.readException();
                    System.out.println(shown + " -> " + read(reply, method == null
                            ? Type.VOID_TYPE : Type.getReturnType(method[1])));
                }
                data.recycle();
                reply.recycle();
            }
        }

        /** Writes text as the AIDL wire form of that type (a boolean travels as an int). */
        private static void write(android.os.Parcel data, Type type, String text) {
            switch (type.getSort()) {
                case Type.BOOLEAN: data.writeInt(Boolean.parseBoolean(text) ? 1 : 0); break;
                case Type.INT: data.writeInt(Integer.parseInt(text)); break;
                case Type.LONG: data.writeLong(Long.parseLong(text)); break;
                case Type.FLOAT: data.writeFloat(Float.parseFloat(text)); break;
                default:
                    if (!type.getClassName().equals(String.class.getName())) {
                        throw new IllegalArgumentException("a " + type.getClassName() + " can't be given as text");
                    }
                    data.writeString(text);
            }
        }

        private static String read(android.os.Parcel reply, Type type) {
            switch (type.getSort()) {
                case Type.VOID: return "done";
                case Type.BOOLEAN: return String.valueOf(reply.readInt() != 0);
                case Type.INT: return String.valueOf(reply.readInt());
                case Type.LONG: return String.valueOf(reply.readLong());
                case Type.FLOAT: return String.valueOf(reply.readFloat());
                default: return "\"" + reply.readString() + "\"";
            }
        }

        /** The methods of an interface as its class file declares them: name and descriptor. */
        private static List<String[]> methodsInOrder(Class<?> api) throws java.io.IOException {
            List<String[]> methods = new ArrayList<>();
            try (java.io.InputStream in = api.getClassLoader().getResourceAsStream(api.getName().replace('.', '/') + ".class")) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor,
                            String signature, String[] exceptions) {
                        methods.add(new String[] {name, descriptor});
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
            return methods;
        }

        /** The system's permission prompt: a person taps Allow for every permission asked. */
        private void grantPermissions() {
            Activity top = topActivity();
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                    shadowOf(top).getLastRequestedPermission();
            System.out.println("permissions: " + String.join(", ", request.requestedPermissions) + " (allowed)");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** The running instance of that service, if any: Android starts and binds it, not a new one. */
        private ServiceController<? extends Service> running(Class<? extends Service> cls) {
            for (ServiceController<? extends Service> s : services) {
                if (s.get().getClass() == cls) {
                    return s;
                }
            }
            return null;
        }

        private Activity topActivity() {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i).get();
                if (!a.isFinishing() && !a.isDestroyed()) {
                    return a;
                }
            }
            return null;
        }

        private Class<?> componentClass(Intent intent, boolean service) throws ClassNotFoundException {
            ComponentName component = intent.getComponent();
            if (component == null) {
                PackageManager pm = app.getPackageManager();
                ResolveInfo info = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
                if (info == null) {
                    return null;
                }
                String name = service ? info.serviceInfo.name : info.activityInfo.name;
                component = new ComponentName(app.getPackageName(), name);
            }
            return Class.forName(component.getClassName());
        }

        private Intent launchIntent() {
            PackageManager pm = app.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                intent = pm.getLeanbackLaunchIntentForPackage(app.getPackageName());
            }
            if (intent == null) {
                throw new IllegalStateException("manifest names no MAIN/LAUNCHER activity");
            }
            return intent;
        }

        /** Parses `am`-style arguments: [-n] class, -a action, -d uri, --es/--ei/--el/--ez/--ef key value. */
        private Intent parseIntent(String spec) {
            Intent intent = new Intent();
            String[] t = spec.split("\\s+");
            for (int i = 0; i < t.length; i++) {
                switch (t[i]) {
                    case "-a": intent.setAction(t[++i]); break;
                    case "-d": intent.setData(android.net.Uri.parse(t[++i])); break;
                    case "-n": intent.setComponent(component(t[++i])); break;
                    case "--es": intent.putExtra(t[++i], t[++i]); break;
                    case "--ei": intent.putExtra(t[++i], Integer.parseInt(t[++i])); break;
                    case "--el": intent.putExtra(t[++i], Long.parseLong(t[++i])); break;
                    case "--ez": intent.putExtra(t[++i], Boolean.parseBoolean(t[++i])); break;
                    case "--ef": intent.putExtra(t[++i], Float.parseFloat(t[++i])); break;
                    default: intent.setComponent(component(t[i]));
                }
            }
            return intent;
        }

        private ComponentName component(String name) {
            int slash = name.indexOf('/');
            String cls = slash < 0 ? name : name.substring(slash + 1);
            return new ComponentName(app.getPackageName(), cls.startsWith(".") ? "com.velderex.receiver.app" + cls : cls);
        }

        /**
         * Does what a person does with one entry of start.taps, on the dialog on top, else the
         * front screen: taps the view that shows that text or carries that #id (scrolling lists
         * to it); long:X long-presses it; 5x:X taps it five times quickly; BACK or key:NAME
         * presses that key (KeyEvent.KEYCODE_NAME); type:words types into the focused text field.
         */
        private void tap(String text) throws Exception {
            System.out.println("tap:         \"" + text + "\"");
            if (text.startsWith("type:")) {
                View field = findEditText(root());
                if (field == null) {
                    throw new IllegalStateException("no text field to type into");
                }
                ((android.widget.EditText) field).setText(text.substring(5));
                return;
            }
            if (text.equals("BACK") || text.startsWith("key:")) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + (text.equals("BACK") ? text : text.substring(4)));
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("no key " + text);
                }
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, code);
                    if (shownDialog != null && shownDialog.isShowing()) {
                        shownDialog.dispatchKeyEvent(key);
                    } else {
                        front.dispatchKeyEvent(key);
                    }
                }
                return;
            }
            java.util.regex.Matcher quick = java.util.regex.Pattern.compile("(\\d+)x:(.+)").matcher(text);
            if (quick.matches()) {
                for (int i = Integer.parseInt(quick.group(1)); i > 0; i--) {
                    click(findShown(quick.group(2)), quick.group(2));
                    run(150);
                }
                return;
            }
            if (text.startsWith("long:")) {
                // the press goes to the nearest long-clickable view or list row holding the text, else the text itself
                View view = findShown(text.substring(5));
                View target = view;
                for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.isLongClickable() || v.getParent() instanceof AdapterView) {
                        target = v;
                        break;
                    }
                }
                target.performLongClick();
                return;
            }
            click(findShown(text), text);
        }

        private void click(View view, String text) {
            if (view.isFocusableInTouchMode()) {
                view.requestFocus();
            }
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (v.isClickable() || v.hasOnClickListeners()) {
                    v.performClick();
                    return;
                }
            }
            // A view that takes touches itself (a video surface, say): the finger goes down and up on its middle.
            int[] at = new int[2];
            view.getLocationInWindow(at);
            long now = android.os.SystemClock.uptimeMillis();
            for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action,
                        at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
            }
        }

        /**
         * The view showing that text or #id, scrolling the lists down, then up, until it shows;
         * a person waits up to five seconds for it to come (a list still loading, say).
         */
        private View findShown(String text) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            View found = scrollTo(text);
            while (found == null && System.currentTimeMillis() < end) {
                run(200);
                found = scrollTo(text);
            }
            if (found == null) {
                throw new IllegalStateException("no view shows \"" + text + "\"");
            }
            return found;
        }

        private View scrollTo(String text) {
            View root = root();
            View found = find(root, text, app.getResources());
            for (int direction : new int[] {1, -1}) {
                for (int i = 0; found == null && i < 100 && scroll(root, direction); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    found = find(root, text, app.getResources());
                }
            }
            return found;
        }

        /** Scrolls the first shown view that can scroll that way by most of its height. */
        private static boolean scroll(View view, int direction) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (view.canScrollVertically(direction)) {
                int by = direction * Math.max(1, view.getHeight() * 3 / 4);
                if (view instanceof android.widget.AbsListView) {
                    ((android.widget.AbsListView) view).scrollListBy(by);
                } else {
                    view.scrollBy(0, by);
                }
                return true;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (scroll(((ViewGroup) view).getChildAt(i), direction)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** The dialog on top, else the front screen. */
        private View root() {
            if (shownDialog != null && shownDialog.isShowing()) {
                return shownDialog.getWindow().getDecorView();
            }
            if (topActivity() == null) {
                throw new IllegalStateException("no screen is in front");
            }
            return topActivity().getWindow().getDecorView();
        }

        /** The focused text field, else the first one shown. */
        private static View findEditText(View root) {
            View focused = root.findFocus();
            if (focused instanceof android.widget.EditText) {
                return focused;
            }
            if (root instanceof android.widget.EditText && root.getVisibility() == View.VISIBLE) {
                return root;
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    View found = findEditText(((ViewGroup) root).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static View find(View view, String text, Resources res) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (text.startsWith("#") ? view.getId() != View.NO_ID && text.equals("#" + entryName(view.getId(), res))
                    : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), text, res);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static String entryName(int id, Resources res) {
            try {
                return res.getResourceEntryName(id);
            } catch (Resources.NotFoundException e) {
                return "0x" + Integer.toHexString(id);
            }
        }

        private void printScreen(Activity activity) {
            System.out.println("screen of " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\":");
            shownLines = lines(activity);
            shownLines.forEach(System.out::println);
        }

        /** Prints the lines of the front screen that changed since it was last printed, else those that went. */
        private void printChanges(Activity activity) {
            List<String> now = lines(activity);
            List<String> changed = new ArrayList<>(now);
            changed.removeAll(shownLines);
            if (!changed.isEmpty()) {
                System.out.println("changed on " + activity.getClass().getSimpleName() + ":");
                changed.forEach(System.out::println);
            }
            List<String> gone = new ArrayList<>(shownLines);
            gone.removeAll(now);
            if (changed.isEmpty() && !gone.isEmpty()) {
                System.out.println("gone from " + activity.getClass().getSimpleName() + ":");
                gone.forEach(System.out::println);
            }
            shownLines = now;
        }

        private List<String> lines(Activity activity) {
            List<String> out = new ArrayList<>();
            print(activity.getWindow().getDecorView(), "  ", app.getResources(), out);
            return out;
        }

        /** Prints the visible views that show a text or carry an id, with their class, id and text. */
        private static void print(View view, String indent, Resources res, List<String> out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder();
            if (view.getId() != View.NO_ID) {
                line.append(" #").append(entryName(view.getId(), res));
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    line.append(" \"").append(text).append('"');
                }
            }
            if (view instanceof android.webkit.WebView) {
                // Under Robolectric a WebView records what it was asked to load.
                line.append(" loaded ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
            }
            boolean shown = line.length() > 0;
            if (shown) {
                out.add(indent + view.getClass().getSimpleName() + line);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), shown ? indent + "  " : indent, res, out);
                }
            }
        }
    }
}
