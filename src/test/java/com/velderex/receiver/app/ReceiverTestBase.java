package com.velderex.receiver.app;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import app.core.AppSettings;
import app.core.CastService;

/** Test support: the app with its receivers on private loopback ports, all stopped after each test. */
public abstract class ReceiverTestBase {
    protected VeldeRexAppImpl app;
    protected AppSettings settings;
    protected CastService server;

    @Before
    public void startApp() throws Exception {
        ReceiverPorts.usePrivatePorts();
        app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
        settings = app.getPrefs();
        server = app.getServer();
    }

    /** Runs after the test's own @After methods. */
    @After
    public void stopReceivers() throws Exception {
        ReceiverPorts.stopAll(server);
    }
}
