/*
 * Holds process-wide state: the Android Context, one shared Crypto and a registry of open
 * WebSockets. init must run first; it stores the Context, builds the Crypto and creates the single
 * instance returned by getInstance. newConnection and removeConnection keep an id-to-socket map
 * and a socket-to-ConnectionData map in step. Every registry method synchronizes on the class, so
 * both maps are only touched under that lock.
 */
package util;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.R;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.util.ParameterizedRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;

public class ApplicationContextWrapper extends CryptoBase {

    public static volatile Crypto appCrypto;

    /**
     * Starts at 0 and only newConnection advances it, by one per socket, so ids are never reused
     * after removal.
     */
    private static AtomicInteger connectionIdCounter = new AtomicInteger(0);

    private static final SparseArray<WebSocket> connectionsByID = new SparseArray<>();
    private static final HashMap<WebSocket, ConnectionData> connections = new HashMap<>();

    private static volatile ApplicationContextWrapper instance;

    /**
     * Returns the next id to be handed out.
     */
    public static int nextConnectionId() {
        return connectionIdCounter.get();
    }

    private static volatile Context context;

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("context can not be null");
        }
        return context;
    }

    public static void setContext(Context c) {
        if (c == null) {
            throw new IllegalStateException("context can not be null");
        }
        context = c;
    }

    private ApplicationContextWrapper() {
        super();
    }

    /**
     * If building the Crypto throws, the error is only printed and appCrypto keeps its earlier
     * value, null on a first call; a repeat call replaces the Context and Crypto but keeps the
     * existing instance.
     */
    public synchronized static void init(Context context) {
        setContext(context);
        try {
            appCrypto = new Crypto(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instance == null)
            instance = new ApplicationContextWrapper();
    }

    public static ApplicationContextWrapper getInstance() {
        if (instance == null)
            throw new IllegalStateException("You must to call init() before use getInstance()");
        return instance;
    }

    /**
     * func runs while the class lock is held, so other threads calling the registry methods wait
     * until the loop ends.
     */
    public static synchronized void forEachConnection(ParameterizedRunnable<Map.Entry<WebSocket, ConnectionData>> func) {
        for (Map.Entry<WebSocket, ConnectionData> entry : connections.entrySet()) {
            func.run(entry);
        }
    }

    public static synchronized void newConnection(WebSocket socket) {
        try {
            // Example: with the counter at 3, this socket gets id 3 and the counter moves to 4;
            // its ConnectionData receives the shared appCrypto.
            int id = connectionIdCounter.getAndIncrement();
            connectionsByID.put(id, socket);
            connections.put(socket, new ConnectionData(id, appCrypto));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void removeConnection(WebSocket socket) {
        // The connection's crypto is reset before the socket leaves the id map and is closed.
        ConnectionData conData = connections.remove(socket);
        if (conData != null && conData.crypto != null) {
            conData.crypto.reset();
        }
        try {
            int index = connectionsByID.indexOfValue(socket);
            connectionsByID.removeAt(index);
            socket.close();
            Log.d("debugTag", "close in removeConnection: " + socket.isClosed());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized ConnectionData getConnectionData(WebSocket socket) {
        return connections.get(socket);
    }

    public static synchronized WebSocket getConnection(int connectionId) {
        return connectionsByID.get(connectionId);
    }

    @Override
    protected String getSmSeed() {
        return getContext().getString(R.string.sm_seed);
    }

    @Override
    protected int getCmKeyVersion() {
        // Integer.valueOf throws NumberFormatException if the resource text is not a whole number;
        // both overrides need setContext or init to have run.
        return Integer.valueOf(getContext().getString(R.string.sm_keyVersion));
    }
}
