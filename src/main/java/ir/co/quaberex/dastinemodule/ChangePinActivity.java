/*
 * Dialog that changes the token PIN for the connection named in the intent and reports the outcome
 * to the websocket client. Cancel sends a canceled-by-user ChangePIN reply and closes. OK checks
 * that all three fields are filled and that the new PIN matches its confirmation, then calls
 * crypto.changePIN and sends its result string as the ChangePIN reply. On success it closes and
 * clears the cached globalPin. On failure it stays open, so every retry sends another reply.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class ChangePinActivity extends Activity {

    Button btnCancel;
    Button btnOk;
    EditText etOldPin;
    EditText etNewPin;
    EditText etConfirm;
    WebSocket connection;
    int connectionId;
    ConnectionData connectionData;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_pass);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


        etOldPin = findViewById(R.id.et_oldpin);
        etNewPin = findViewById(R.id.et_newpin);
        etConfirm = findViewById(R.id.et_confirmpin);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.btn_ok);
        Intent intent = getIntent();
        // Resolves the connection id to its socket and data, the same way the other PIN screens
        // do.
        this.connectionId = intent.getIntExtra(Constants.ExtraConnectionId, ApplicationContextWrapper.nextConnectionId());
        this.connection = ApplicationContextWrapper.getConnection(connectionId);
        this.connectionData = ApplicationContextWrapper.getConnectionData(connection);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DastineRPC rpc = DastineRPC.canceledByUser("ChangePIN");
                rpc.setConnection(connection);
                rpc.setConnectionData(connectionData);
                DastineServer.sendResponse(rpc);
                finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Validation failures only show a toast; nothing is sent to the client.
                    if(etConfirm.getText().toString().isEmpty() || etOldPin.getText().toString().isEmpty() || etNewPin.getText().toString().isEmpty() ){
                        Toast.makeText(ChangePinActivity.this,"Fill All Inputs",Toast.LENGTH_LONG).show();
                    }else {
                        if (!etNewPin.getText().toString().equals(etConfirm.getText().toString())) {
                            Toast.makeText(ChangePinActivity.this,"New PIN s not same",Toast.LENGTH_LONG).show();
                        } else {

                            String result = "";
                            // Any exception is replaced by the E_CHANGEPIN_ERROR code as a string,
                            // so the reply always carries a code.
                            try {
                                result = connectionData.crypto.changePIN(etOldPin.getText().toString(), etNewPin.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                result = String.valueOf(DastineErrorCode.E_CHANGEPIN_ERROR.getValue());
                            }
                            // Built by hand because this reply has no dedicated Response class;
                            // the command must be "ChangePIN" to match the request.
                            DastineRPC rpc=new DastineRPC();
                            rpc.setCommand("ChangePIN");
                            rpc.setConnection(connection);
                            rpc.setConnectionData(connectionData);
                            rpc.setResult(result);
                            DastineServer.sendResponse(rpc);

                            // Success is detected by comparing the result with the SUCCESSFUL code
                            // as a decimal string.
                            if (result.equals(String.valueOf(DastineErrorCode.SUCCESSFUL.getValue()))) {
                                Toast.makeText(ChangePinActivity.this,"Success",Toast.LENGTH_LONG).show();
                                finish();
                                // An empty globalPin fails the length > 0 test in
                                // GeneralEnterPinActivity.runIfNeeded, so the next operation asks
                                // for the new PIN.
                                connectionData.globalPin = "";
                            } else {
                                // The dialog stays open so the user can retry.
                                Toast.makeText(ChangePinActivity.this,"Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            }
        });
    }
}
