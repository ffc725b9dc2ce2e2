/*
 * Test helper that runs the app's Cast channel on a free loopback port and talks to it over a
 * plain socket, one JSON object per line. Each call stamps the message with an increasing
 * requestId, writes it, and then alternates between pumping the app and reading lines until the
 * reply with the same requestId arrives. Pumping idles the main looper and builds every activity
 * the app started with its own intent. The started intents and screens are kept for tests to
 * inspect. close shuts the socket and channel and then tears down every screen built.
 */
package player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velderex.receiver.launch.StartApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cast.CastChannel;

/** For tests: the app's Cast channel on a free loopback port and a sender connected to it. */
public class CastSender {
    /**
     * Intents the app started, in the order pump found them.
     */
    public final List<Intent> started = new ArrayList<>();
    /**
     * One controller per started intent, destroyed again by close.
     */
    public final List<ActivityController<?>> screens = new ArrayList<>();
    private final CastChannel channel;
    private final Socket socket;
    private final BufferedReader in;
    /**
     * Raised before each send, so the first message carries 1 and call can match its reply by
     * equality.
     */
    private int requestId;

    public CastSender() throws Exception {
        StartApp.useLoopbackAddresses();
        // The port property is set to 0 only while the channel starts, then cleared so later
        // channels are unaffected. The socket connects to the port the channel reports.
        System.setProperty("receiver.cast.port", "0");
        channel = new CastChannel(RuntimeEnvironment.getApplication());
        channel.start(InetAddress.getLoopbackAddress());
        System.clearProperty("receiver.cast.port");
        socket = new Socket("127.0.0.1", channel.getPort());
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    public static JSONObject msg(String type) throws Exception {
        return new JSONObject().put("type", type);
    }

    public void send(String namespace, JSONObject data) throws Exception {
        data.put("requestId", ++requestId);
        // Each message is one line, { namespace, data }, ended by a newline so the app and
        // readLine can split messages.
        String line = new JSONObject().put("namespace", namespace).put("data", data) + "\n";
        OutputStream out = socket.getOutputStream();
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends one message and runs the app (main looper, screens it opens) until its answer comes. */
    public JSONObject call(String namespace, JSONObject data) throws Exception {
        send(namespace, data);
        // Waits at most 15 seconds. Lines whose requestId differs, or that have none (read as -1),
        // are consumed and dropped.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            pump();
            while (in.ready()) {
                JSONObject reply = new JSONObject(in.readLine()).getJSONObject("data");
                if (reply.optInt("requestId", -1) == requestId) {
                    // Pumping once more after the reply lets screens and work the answer triggered
                    // exist before the test checks them.
                    pump();
                    return reply;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + data);
    }

    /** Runs the main looper and builds each screen the app started, as Android would. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each started intent builds its activity class through setup, which runs it to the
        // resumed state, and receives that intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
            try {
                screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // A second idle runs what the newly built screens posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public long launch(String appId) throws Exception {
        JSONObject st = call(ActivePlayerHolder.NS_RECEIVER, msg("LAUNCH").put("appId", appId));
        // The sessionId arrives as a hex string, hence radix 16.
        return Long.parseLong(st.getJSONObject("status").getJSONArray("applications").getJSONObject(0)
                .getString("sessionId"), 16);
    }

    public void close() throws Exception {
        // The socket closes before the channel stops. Screens are destroyed last, and a failure
        // from one already destroyed is ignored.
        socket.close();
        channel.stop();
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
                // already destroyed
            }
        }
    }
}
