/*
 * Runs a WebSocket server, plain or TLS, that passes each incoming text message and its
 * connection's ConnectionData to DastineServerActors and sends back the string that the resulting
 * Single emits. Connections are registered with and removed from ApplicationContextWrapper as they
 * open, close or fail. Each lifecycle event updates one ServerStatus, which is reported to a
 * weakly held listener. startServer must follow construction: for TLS it first builds an
 * SSLContext from a Base64 DER key and certificate, and only then starts listening. A shared Gson
 * instance serializes responses, including those pushed later through the static sendResponse.
 */
package ir.co.quaberex.dastinemodule.service;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.observers.DisposableSingleObserver;

import ir.co.quaberex.dastinemodule.exception.SkipResponseException;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import util.ApplicationContextWrapper;

public class DastineServer extends WebSocketServer {

    private static Gson gson;

    /**
     * Created on the first call and reused afterwards.
     */
    static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .create();
        }
        return gson;
    }

    private final boolean isWss;
    private String wssPrivateKey, wssChain;
    /**
     * Starts as None. setServerStatus ignores null, so this field is not set to null by the shown
     * code.
     */
    private ServerStatus serverStatus = ServerStatus.None;
    /**
     * Held weakly so the server does not keep the listener alive. Once the listener has been
     * collected, status changes are no longer reported.
     */
    private WeakReference<OnServerStatusChangedListener> onServerStatusChangedListener;

    public DastineServer(boolean isWss, int port, String wssPrivateKey, String wssChain,
                         OnServerStatusChangedListener onServerStatusChangedListener) {
        super(new InetSocketAddress(port));
        // Address reuse lets a new server bind this port again while an earlier socket on it
        // lingers in TIME_WAIT.
        setReuseAddr(true);
        setOnServerStatusChangedListener(onServerStatusChangedListener);
        this.isWss = isWss;
        this.wssPrivateKey = wssPrivateKey;
        this.wssChain = wssChain;
        // The actors receive the same Gson instance that sendResponse uses.
        DastineServerActors.init(getGson());
    }

    /**
     * Sends a response outside the request and reply path. It returns silently if the response has
     * no connection or the connection is not open, and it swallows any serialization or send
     * failure, so callers get no signal when delivery fails.
     */
    public static void sendResponse(DastineRPC response) {
        try {
            if (response.getConnection() == null) return;
            if (!response.getConnection().isOpen()) return;

            String message = getGson().toJson(response);
            response.getConnection().send(message);
            Log.i("DastineServer", "Send 2 : " + message);
        } catch (Exception ignored) {
        }
    }

    public ServerStatus getServerStatus() {
        return serverStatus == null ? ServerStatus.None : serverStatus;
    }

    public void setServerStatus(ServerStatus status) {
        if (status == null) return;
        serverStatus = status;
        // The listener is notified only while its reference is live. Exceptions thrown by the
        // listener are logged, and the status change still stands.
        if (onServerStatusChangedListener != null && onServerStatusChangedListener.get() != null) {
            Log.d("tag", "setServerStatus: " + (this.onServerStatusChangedListener == null));
            try {
                this.onServerStatusChangedListener.get().onServerStatusChanged(this, status);
            } catch (Exception ex) {
                Log.d("tag", "exception in setServerStatus: " + ex.getMessage());
            }
        }
    }

    public void setOnServerStatusChangedListener(OnServerStatusChangedListener listener) {
        if (listener == null) {
            this.onServerStatusChangedListener = null;
        } else {
            this.onServerStatusChangedListener = new WeakReference<>(listener);
        }
    }

    /**
     * Holds only the most recently opened connection. Each onOpen overwrites it.
     */
    WebSocket connSocket;

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        setServerStatus(ServerStatus.Opened);
        Log.i("DastineServer", "Open");
        this.connSocket = conn;
        ApplicationContextWrapper.newConnection(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // The status becomes Closed when any one connection closes, even if others remain open.
        setServerStatus(ServerStatus.Closed);
        Log.i("DastineServer", "Close");
        if (conn != null) {
            Log.d("debugTag", "close in onClose: " + conn.isClosed());
            ApplicationContextWrapper.removeConnection(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Keep-alive messages that start with exactly this prefix are not logged.
        if (message != null && !message.startsWith("{\"command\":\"DastineIsAlive\""))
            Log.i("DastineServer", "Message: " + message);
        ConnectionData connectionData = ApplicationContextWrapper.getConnectionData(conn);

        try {
            // handleMessage returns a Single. On success the observer disposes itself and sends
            // the value on the same connection. A failed send is ignored, yet the value is still
            // logged as sent.
            DastineServerActors.getInstance()
                    .handleMessage(message, conn, connectionData)
                    .subscribeWith(new DisposableSingleObserver<String>() {
                        @Override
                        public void onSuccess(String value) {
                            try {
                                dispose();
                                conn.send(value);
                            } catch (Exception ignored) {
                            }
                            Log.i("DastineServer", "Send: " + value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On error the client receives no reply. The error is only logged.
                            Log.d("DastineServer", "onError: " + e.getMessage());
                            e.printStackTrace();
                            dispose();
                        }
                    });
        } catch (SkipResponseException skipResponseException) {

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        setServerStatus(ServerStatus.Error);
        Log.i("DastineServer", "Error: " + ex.getMessage());
        // Java-WebSocket may pass a null connection for server-wide errors, so removal is guarded.
        if (conn != null) {
            Log.d("debugTag", "close in onError: " + conn.isClosed());
            ApplicationContextWrapper.removeConnection(conn);
        }
    }

    @Override
    public void onStart() {
        setServerStatus(ServerStatus.Start);
        Log.i("DastineServer", "Start");
    }

    /**
     * Takes the text after the first begin delimiter and before the next end delimiter, then
     * Base64-decodes it. Example: "-----BEGIN X-----\nQUJD\n-----END X-----" gives "\nQUJD\n" as
     * the input to decode. Both delimiters are treated as regular expressions by split, and a
     * missing begin delimiter makes tokens[1] throw.
     */
    protected static byte[] parseDERFromPEM(byte[] pem, String beginDelimiter, String endDelimiter) {
        String data = new String(pem);
        String[] tokens = data.split(beginDelimiter);
        tokens = tokens[1].split(endDelimiter);
        return Base64.decode(tokens[0], Base64.DEFAULT);
    }

    /**
     * The bytes must be a PKCS#8 DER encoding of an RSA key, or generatePrivate throws
     * InvalidKeySpecException.
     */
    protected static RSAPrivateKey generatePrivateKeyFromDER(byte[] keyBytes)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return (RSAPrivateKey) factory.generatePrivate(spec);
    }

    protected static X509Certificate generateCertificateFromDER(byte[] certBytes)
            throws CertificateException {
        // generateCertificate reads one certificate from the stream, so if the bytes hold several
        // certificates, only the first is returned.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    public void startServer() {
        if (isWss) {
            try {
                // The key and chain strings are Base64 of DER bytes, not PEM text, so no
                // delimiters are stripped here.
                byte[] privateKey = Base64.decode(wssPrivateKey, Base64.DEFAULT);
                X509Certificate cert = generateCertificateFromDER(Base64.decode(wssChain, Base64.DEFAULT));
                RSAPrivateKey key = generatePrivateKeyFromDER(privateKey);

                KeyStore keystore = KeyStore.getInstance("BKS");
                // Loading with null creates an empty in-memory store that the entries are then
                // added to.
                keystore.load(null);
                keystore.setCertificateEntry("dastine", cert);
                // The password given here must match the one passed to keyManagerFactory.init, or
                // the key manager cannot recover the private key.
                keystore.setKeyEntry("dastine", key, "dastine".toCharArray(),
                        new Certificate[]{cert});

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(keystore, "dastine".toCharArray());
                KeyManager[] km = keyManagerFactory.getKeyManagers();

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // Trust decisions come from the same keystore that holds the server's own
                // certificate.
                tmf.init(keystore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(km, tmf.getTrustManagers(), null);

                // The SSL factory has to be installed before start() so that every accepted socket
                // is wrapped in TLS.
                this.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
            } catch (Exception ex) {
                // Without its key and chain the TLS server does not start, rather than serve plain
                // connections on its port.
                ex.printStackTrace();
                return;
            }
        }

        // start() runs the server on its own thread, and onStart reports Start once it is
        // listening.
        start();
    }

    /**
     * Closes only the connection stored in connSocket. Other open connections are not affected.
     */
    public void closeSocket() {
        Log.d("debugTag", "closeSocket called");
        try {
            if (connSocket != null) {
                connSocket.close();
                Log.d("debugTag", "close in closeSocket: " + connSocket.isClosed());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The map reference is fixed for the server's lifetime while its entries can change. HashMap
     * itself does not synchronize access.
     */
    final HashMap<String, DastineRPC> cachedItems = new HashMap<>();

}
