/*
 * Asks for a PIN and signs the intent's data with it, replying to the pending Sign request over
 * the connection named in the intent. Cancel replies with the E_CANCLED_BY_USER code. OK calls
 * crypto.sign with the typed PIN and the requested hash algorithm. Both buttons send exactly one
 * Sign response and then finish.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.Sign;
import ir.co.quaberex.dastinemodule.service.DastineServer;
import ir.co.quaberex.dastinemodule.util.Constants;

import org.java_websocket.WebSocket;

import util.ApplicationContextWrapper;

public class EnterPinAct extends Activity {
    /**
     * Extras carrying the data to sign and the hash algorithm name.
     */
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_HASH = "EXTRA_HASH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


        Intent intent = getIntent();
        String data = intent.getStringExtra(EXTRA_DATA);
        String hash = intent.getStringExtra(EXTRA_HASH);
        // Missing connection id extras fall back to nextConnectionId().
        int connectionId = intent.getIntExtra(Constants.ExtraConnectionId, ApplicationContextWrapper.nextConnectionId());
        WebSocket connection = ApplicationContextWrapper.getConnection(connectionId);
        ConnectionData connectionData = ApplicationContextWrapper.getConnectionData(connection);

        setContentView(R.layout.activity_enter_pass);

        EditText edtPass = findViewById(R.id.et_pass);
        Button btnOk = findViewById(R.id.btn_ok);
        Button btnCancel = findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(view -> {
            DastineServer.sendResponse(new Sign.Response(connection, connectionData,
                    String.valueOf(DastineErrorCode.E_CANCLED_BY_USER.getValue())));
            finish();
        });

        btnOk.setOnClickListener(view -> {
            // This text is what gets sent when connectionData is null or sign throws.
            String signedData = "General Error";

            if (connectionData != null){
                try {
                    // With no hash extra, "SHA-1" is used.
                    signedData = connectionData.crypto.sign(data, edtPass.getText().toString(), hash != null ? hash : "SHA-1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DastineServer.sendResponse(new Sign.Response(connection, connectionData, signedData));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
