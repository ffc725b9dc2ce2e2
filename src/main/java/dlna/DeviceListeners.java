/*
 * Keeps a set of device listeners and delivers each added or removed event to all of them on the
 * main looper's thread. post() may be called from any thread, and the handler is created on the
 * first post.
 */
package dlna;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of a list of devices (DLNA servers, SMB hosts), told on the main thread that a
 * device was added or removed.
 */
public class DeviceListeners<D> {

    public interface Listener<D> {
        void onDeviceAdded(D device);

        void onDeviceRemoved(D device);
    }

    private final CopyOnWriteArrayList<Listener<D>> listeners = new CopyOnWriteArrayList<Listener<D>>();
    private Handler mainHandler;

    public void add(Listener<D> listener) {
        listeners.addIfAbsent(listener);
    }

    public void remove(Listener<D> listener) {
        listeners.remove(listener);
    }

    public void post(final D device, final boolean added) {
        // The lock only guards creating the handler once. Listeners are read when the posted task
        // runs, so one added after post() but before delivery still gets the event.
        synchronized (listeners) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener<D> listener : listeners) {
                    if (added) {
                        listener.onDeviceAdded(device);
                    } else {
                        listener.onDeviceRemoved(device);
                    }
                }
            }
        });
    }
}
