/*
 * Drives a WebSocket client from tests. open retries until the server accepts. Replies arrive
 * through onMessage on the socket thread and go into a queue, which call, next and assertNoReply
 * drain on the test thread. Every wait runs the Robolectric main looper in short slices, so server
 * work posted to the main thread gets done while the test is blocked.
 */
package com.synelio.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A web page's side of the connection. While it waits it keeps the app's main looper running,
 * as Android would, since the server answers from the main thread.
 */
public class WsClient extends WebSocketClient {
    /**
     * onMessage fills this on the socket's own thread and poll drains it on the test thread; the
     * blocking queue hands each message from one thread to the other in arrival order.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Written from onClose on the socket thread and read by tests on another thread, hence
     * volatile.
     */
    public volatile boolean closed;

    public WsClient(String uri) {
        super(URI.create(uri));
    }

    /** Connects, retrying while the server is still starting. */
    public static WsClient open(String uri, javax.net.ssl.SSLSocketFactory tls) throws Exception {
        // Up to 50 attempts, each waiting at most 2 s to connect and then idling 100 ms. A server
        // that never answers fails after about 50 × 2.1 s ≈ 105 s. Each attempt builds a new
        // client rather than reusing one whose connect failed.
        for (int attempt = 0; attempt < 50; attempt++) {
            WsClient client = new WsClient(uri);
            if (tls != null)
                client.setSocketFactory(tls);
            if (client.connectBlocking(2, TimeUnit.SECONDS))
                return client;
            idle(100);
        }
        throw new AssertionError("no server at " + uri);
    }

    /** Sends a command and returns the next reply. */
    public JsonObject call(String json) {
        send(json);
        return next();
    }

    public JsonObject next() {
        // Waits up to 20 000 ms; a missing reply fails the test instead of returning null to the
        // parser.
        String message = poll(20_000);
        if (message == null)
            fail("no reply");
        return JsonParser.parseString(message).getAsJsonObject();
    }

    public void assertNoReply(long millis) {
        // Passes only if no message arrives during the whole window, while the main looper keeps
        // running.
        assertNull(poll(millis));
    }

    private String poll(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass idles the main looper, then waits up to 20 ms for a message. A reply that the
        // server posts from the main thread can therefore be sent and received within the same
        // wait. null comes back only after the deadline passes.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                String message = received.poll(20, TimeUnit.MILLISECONDS);
                if (message != null)
                    return message;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Sleeps in 10 ms steps and idles the main looper on each step, so a server starting on the
     * main thread can progress while open waits between attempts.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        // The test server's certificate is trusted directly; no host name check.
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        received.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        closed = true;
    }

    @Override
    public void onError(Exception ex) {
    }
}
