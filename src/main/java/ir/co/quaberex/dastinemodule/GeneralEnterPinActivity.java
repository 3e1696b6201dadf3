/*
 * PIN prompt that stores the typed PIN in connectionData.globalPin for other code to use, instead
 * of running an operation itself. runIfNeeded decides whether to launch it: it returns true when a
 * prompt is already open or has just been started. It returns false when PIN caching is enabled
 * and a non-empty PIN is already cached. OK stores the PIN and closes. Cancel sets globalPin to
 * null and, when a command was passed, sends a canceled-by-user reply for it. A PinTimedOut event
 * on the EventBus closes the screen. The static isRunning flag is shared across threads and is
 * cleared on stop, destroy and back.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.arch.core.executor.ArchTaskExecutor;

import ir.co.quaberex.dastinemodule.event.PinTimedOut;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.service.DastineServer;
import ir.co.quaberex.dastinemodule.util.Constants;
import ir.co.quaberex.dastinemodule.util.PixelUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.WebSocket;

import util.ApplicationContextWrapper;

public class GeneralEnterPinActivity extends Activity {

    /**
     * Volatile because runIfNeeded may read and set it off the main thread while the activity
     * clears it on the main thread.
     */
    public static volatile boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


        setContentView(R.layout.activity_enter_pass);

        EditText edtPass = findViewById(R.id.et_pass);
        Button btnOk = findViewById(R.id.btn_ok);
        Button btnCancel = findViewById(R.id.btn_cancel);
        ImageView icon = findViewById(R.id.icon);

        int connectionId = getIntent().getIntExtra(Constants.ExtraConnectionId, ApplicationContextWrapper.nextConnectionId());
        String command = getIntent().getStringExtra(Constants.ExtraCommand);
        WebSocket connection = ApplicationContextWrapper.getConnection(connectionId);
        ConnectionData connectionData = ApplicationContextWrapper.getConnectionData(connection);

        if (connectionData != null && connectionData.config != null && connectionData.config.getDedicatedConfig() != null) {
            Bitmap logoBitmap = connectionData.config.getDedicatedConfig().getLogoBitmap();
            if (logoBitmap != null) {
                icon.setMinimumWidth(PixelUtil.getWidthPx());
                icon.setImageBitmap(logoBitmap);
            }
        }

        btnCancel.setOnClickListener(view -> {
            // null marks a cancel, unlike the empty string that runIfNeeded stores while the
            // prompt is open.
            if (connectionData != null) connectionData.globalPin = null;
            // Without a command extra, no reply is sent and the screen just closes.
            if (command != null && command.length() > 0) {
                DastineRPC rpc =
                        DastineRPC.canceledByUser(command);
                rpc.setConnectionData(connectionData);
                rpc.setConnection(connection);
                DastineServer.sendResponse(rpc);
            }
            finish();
        });

        btnOk.setOnClickListener(view -> {
            // An empty entry is rejected with a toast and the screen stays open.
            if (edtPass.getText().toString().length() > 0) {
                if (connectionData != null) connectionData.globalPin = edtPass.getText().toString();
                finish();
            } else {
                Toast.makeText(GeneralEnterPinActivity.this, "Please enter PIN", Toast.LENGTH_LONG).show();
            }
        });

        // Also set here so activities started without runIfNeeded are counted as running.
        isRunning = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so timeouts are received only while the
        // screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the foreground clears the flag, so a later runIfNeeded may launch a new prompt.
        isRunning = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because it shows a Toast and finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPinTimedOut(PinTimedOut event) {
        Toast.makeText(GeneralEnterPinActivity.this, "Enter PIN timed out", Toast.LENGTH_LONG).show();
        finish();
    }

    public static boolean runIfNeeded(ConnectionData connectionData, String command) {
        // Returns at once while a prompt is running, without touching globalPin.
        if (isRunning) return true;
        // Prompts unless caching is on and a PIN is cached. With shouldCachePin() true and
        // globalPin "1234" it returns false and starts nothing. With caching off, it prompts even
        // if a PIN is cached.
        if (
                !(connectionData.config.shouldCachePin() &&
                        (connectionData.globalPin != null && connectionData.globalPin.length() > 0))
        ) {
            connectionData.globalPin = "";
            // Set before posting, so a second call made before the activity's onCreate returns
            // true instead of launching a second prompt.
            isRunning = true;
            // The launch is posted to the main thread; FLAG_ACTIVITY_NEW_TASK is needed because it
            // starts from the application context.
            ArchTaskExecutor.getMainThreadExecutor().execute(() -> {
                Intent intent = new Intent(ApplicationContextWrapper.getContext(), GeneralEnterPinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Constants.ExtraConnectionId, connectionData.id);
                intent.putExtra(Constants.ExtraCommand, command);
                ApplicationContextWrapper.getContext().startActivity(intent);
            });
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Cleared here as well, so a back press frees the flag before stop and destroy run.
        isRunning = false;
        super.onBackPressed();
    }
}
