package com.velderex.receiver.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback that a client of AirReceiverAPI hands over with setCallback (transaction 43).
 */
public interface AirReceiverCallback extends IInterface {

    String DESCRIPTOR = "com.velderex.receiver.app.AirReceiverCallback";

    /**
     * Client side of the callback. asInterface wraps the binder read from the parcel: a binder of
     * this process gives back its own object, a remote one is wrapped in a proxy.
     */
    abstract class CallbackStub extends Binder implements AirReceiverCallback {
        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AirReceiverCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AirReceiverCallback) {
                return (AirReceiverCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AirReceiverCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
