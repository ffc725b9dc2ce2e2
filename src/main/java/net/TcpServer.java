package net;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A listening TCP socket whose accept thread ("NAME-accept") hands each connection to the handler
 * on a thread of its own ("NAME-" + the sender's address); both are daemon threads.
 */
public class TcpServer {
    public interface Handler {
        void serve(Socket socket);
    }

    private final String tag;
    private final String name;
    private final Handler handler;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public TcpServer(String tag, String name, Handler handler) {
        this.tag = tag;
        this.name = name;
        this.handler = handler;
    }

    /** Listens on the address (port 0 picks a free one) and returns the port. */
    public synchronized int start(InetSocketAddress address) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(address);
        final ServerSocket ss = serverSocket;
        acceptThread = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    Thread t = new Thread(() -> handler.serve(s), name + "-" + s.getRemoteSocketAddress());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!ss.isClosed()) {
                        Log.w(tag, "accept", e);
                    }
                }
            }
        }, name + "-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // The port is let go only once the accept thread has left accept().
                if (acceptThread != null) {
                    acceptThread.join(2000);
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.w(tag, "close", e);
        }
        serverSocket = null;
    }

    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }
}
