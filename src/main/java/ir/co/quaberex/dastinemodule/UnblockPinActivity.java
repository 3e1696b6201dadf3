/*
 * Shows a PIN unblock form for one WebSocket client and reports the outcome back to that client.
 * onCreate resolves the connection id from the intent and looks up the WebSocket and its
 * ConnectionData through ApplicationContextWrapper. Both buttons answer through
 * DastineServer.sendResponse. Cancel sends a canceled-by-user reply and closes. OK validates the
 * fields, calls unblockPIN on the connection's own Crypto, sends the result code, and closes only
 * on success.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.service.DastineServer;
import ir.co.quaberex.dastinemodule.util.Constants;

import org.java_websocket.WebSocket;

import util.ApplicationContextWrapper;

public class UnblockPinActivity extends Activity {
    Button btnOk;
    Button btnCancel;
    EditText etPuk;
    EditText etNewPin;
    EditText etConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_unblock_pin);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        etPuk = findViewById(R.id.et_puk);
        etNewPin = findViewById(R.id.et_newpin);
        etConfirm = findViewById(R.id.et_confirmpin);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.btn_ok);
        // nextConnectionId() is called on every run, even when the extra is present, because Java
        // evaluates the default argument before getIntExtra runs.
        int connectionId = getIntent().getIntExtra(Constants.ExtraConnectionId, ApplicationContextWrapper.nextConnectionId());
        WebSocket connection = ApplicationContextWrapper.getConnection(connectionId);
        // Both listeners capture this connection and its data, so every reply goes to this client
        // only.
        ConnectionData connectionData = ApplicationContextWrapper.getConnectionData(connection);

        btnCancel.setOnClickListener(l -> {
            // Uses the same command name as the OK reply, so the client gets an answer to the same
            // request either way.
            DastineRPC rpc = DastineRPC.canceledByUser("UnblockPIN");
            rpc.setConnection(connection);
            rpc.setConnectionData(connectionData);
            DastineServer.sendResponse(rpc);
            finish();
        });
        // Validation failures show a toast and return before any reply is sent, so the client gets
        // nothing until a valid attempt or a cancel.
        btnOk.setOnClickListener(l -> {
            String result = "";
            if (etConfirm.getText().toString().isEmpty() || etPuk.getText().toString().isEmpty() || etNewPin.getText().toString().isEmpty()) {
                Toast.makeText(UnblockPinActivity.this, "Fill All Inputs", Toast.LENGTH_LONG).show();
                return;
            }
            if (!etNewPin.getText().toString().equals(etConfirm.getText().toString())) {
                Toast.makeText(UnblockPinActivity.this, "New PIN s not same", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                result = connectionData.crypto.unblockPIN(etPuk.getText().toString(), etNewPin.getText().toString());
                if (String.valueOf(DastineErrorCode.SUCCESSFUL.getValue()).equals(result)) {
                    connectionData.globalPin = "";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception becomes E_CHANGEPIN_ERROR, so the client still receives a code
                // rather than an empty result.
                result = String.valueOf(DastineErrorCode.E_CHANGEPIN_ERROR.getValue());
            }
            // The response is sent for success and failure codes alike, an exception's included.
            DastineRPC rpc = new DastineRPC();
            rpc.setCommand("UnblockPIN");
            rpc.setConnection(connection);
            rpc.setConnectionData(connectionData);
            rpc.setResult(result);
            DastineServer.sendResponse(rpc);

            if (result.equals(String.valueOf(DastineErrorCode.SUCCESSFUL.getValue()))) {
                Toast.makeText(UnblockPinActivity.this, "Success", Toast.LENGTH_LONG).show();
                finish();
                connectionData.globalPin = "";
            } else {
                Toast.makeText(UnblockPinActivity.this, "Failed", Toast.LENGTH_LONG).show();
            }
        });
    }


}
