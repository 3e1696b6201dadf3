/*
 * Runs a foreground service that keeps up to two DastineServer instances running: a plain one on
 * PORT_WS and a secure one on PORT_WSS. Each start command copies ports, key and chain from the
 * intent extras into fields and posts an ongoing notification. It then either shuts both servers
 * down (cmd extra equal to "close") or starts any server that is missing. The servers live in
 * static fields, and this service is their status listener. Any status change schedules
 * startServerIfNeeded 200 ms later on the handler, and that call rebuilds a server whose status
 * needs a restart.
 */
package ir.co.quaberex.dastinemodule.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ir.co.quaberex.dastinemodule.MainActivity;
import ir.co.quaberex.dastinemodule.R;

public class DastineServerService extends Service implements OnServerStatusChangedListener {

    public static final String CHANNEL_ID = "DastineServerChannel";
    public static final String CMD = "cmd";
    public static final String CMD_CLOSE = "close";
    /**
     * A port of 0 leaves that server off. Being static, the value outlives one service instance
     * and keeps its last value when a later intent omits the extra.
     */
    public static int PORT_WS = 0;
    public static int PORT_WSS = 0;
    /**
     * Passed only to the secure server. Like the ports, these keep earlier values when the extras
     * are absent.
     */
    private String PRIVATE_KEY_WSS;
    private String CHAIN_WSS;
    /**
     * Static, so a new service instance still sees servers started by an earlier one. Volatile
     * makes writes visible to other threads.
     */
    static volatile DastineServer server;
    static volatile DastineServer serverWss;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * service.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (extras != null) {

            // The instanceof checks skip values of the wrong type, so the previous port is kept.
            Object portNum = extras.get("WSS_PORT");
            if (portNum != null && portNum instanceof Integer) {
                PORT_WSS = (int) portNum;
            }
            portNum = extras.get("WS_PORT");
            if (portNum != null && portNum instanceof Integer) {
                PORT_WS = (int) portNum;
            }
            Object privateKey =  extras.get("PRIVATE_KEY");

            if (privateKey != null && privateKey instanceof String) {
                PRIVATE_KEY_WSS = (String) privateKey;
            }
            Object certificate =  extras.get("CERTIFICATE");

            if (certificate != null && certificate instanceof String) {
                CHAIN_WSS = (String) certificate;
            }
        }

        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Dastine Server")
                .setContentText("This is the server for Dastine")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true)
                .build();

        // Runs before the close branch, so a close command also posts the notification before
        // stopForeground removes it.
        startForeground(1, notification);//Notification ID cannot be 0.

        // Pending restarts are removed here so that a delayed startServerIfNeeded cannot bring the
        // servers back after the close.
        if (intent != null && CMD_CLOSE.equals(intent.getStringExtra(CMD))) {
            stopForeground(true);
            stopSelf();
            stopServerWs();
            stopServerWss();
            handler.removeCallbacksAndMessages(null);
        } else {
            startServerIfNeeded();
        }

        // Not recreated by the system if killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The listener is cleared first so that stopping does not call onServerStatusChanged and
     * schedule a restart. If stop or closeSocket throws, the exception is dropped and the field
     * keeps the old server.
     */
    void stopServerWs() {
        if (server != null) {
            server.setOnServerStatusChangedListener(null);
            try {
                server.stop();
                server.closeSocket();
                server = null;
            } catch (Exception e) {
            }
        }
    }

    void stopServerWss() {
        if (serverWss != null) {
            serverWss.setOnServerStatusChangedListener(null);
            try {
                serverWss.stop();
                serverWss.closeSocket();
                serverWss = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * For each nonzero port, a server is built when none exists or its status reports
     * needsRestart. The old one is stopped first, which also clears its listener.
     */
    void startServerIfNeeded() {
        // WS Server
        if (PORT_WS != 0) {
            if (server == null || server.getServerStatus().needsRestart()) {
                stopServerWs();

                // The first argument is false here and true for the secure server. The plain
                // server gets empty key and chain strings.
                server = new DastineServer(false, PORT_WS, "", "", this);
                server.setReuseAddr(true);
                server.startServer();

            }
            // Attached whether the server was just built or reused, because stopServerWs clears
            // it.
            server.setOnServerStatusChangedListener(this);
        }

        // WSS Server
        if (PORT_WSS != 0) {
            if (serverWss == null || serverWss.getServerStatus().needsRestart()) {
                stopServerWss();

                serverWss = new DastineServer(true, PORT_WSS, PRIVATE_KEY_WSS, CHAIN_WSS, this);
                serverWss.setReuseAddr(true);
                serverWss.startServer();

            }
            serverWss.setOnServerStatusChangedListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Callbacks are removed before stopping, so no delayed call recreates a server after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        stopServerWs();
        stopServerWss();
    }

    /**
     * On API 26 and above the notification needs this channel to exist. Below that, the channel ID
     * is ignored.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID, "Dastine Service Channel", importance
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Every change posts its own delayed check, so a burst of changes runs startServerIfNeeded
     * several times. Only servers that need a restart are rebuilt.
     */
    @Override
    public void onServerStatusChanged(DastineServer server, ServerStatus status) {
        handler.postDelayed(this::startServerIfNeeded, 200);
    }
}
