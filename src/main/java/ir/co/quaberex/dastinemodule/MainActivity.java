/*
 * Shows the certificates read from the token in a list and lets the user change or unblock the PIN
 * through dialogs. onCreate takes the shared Crypto instance from ApplicationContextWrapper, wires
 * the three buttons and fills the list once. onResume starts DastineServerService in the
 * foreground each time and, on Android 10 and later, asks for the draw-over-apps permission. Both
 * PIN dialogs validate input, call Crypto, and on success blank globalPin on every connection held
 * by ApplicationContextWrapper. closeApp sends the service a close command before finishing.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinelib.X509Certificate2;
import ir.co.quaberex.dastinemodule.service.DastineServerService;
import ir.co.quaberex.dastinemodule.util.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;

import net.bravivik.genericadapter.GenericRecyclerAdapter;
import net.bravivik.genericadapter.Section;

import util.ApplicationContextWrapper;

public class MainActivity extends Activity {

    RecyclerView recyclerView;
    AlertDialog overlayPermissionDialog;
    GenericRecyclerAdapter adapter = new GenericRecyclerAdapter();
    View insertCard;
    /**
     * Shared instance read from ApplicationContextWrapper.appCrypto; if it is null, every Crypto
     * call below throws inside its try block and is only logged.
     */
    Crypto crypto;
    // Message codes: 1 = reader permitted, 2 = card removed, 3 = reader not permitted
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes other than 1, 2 and 3 show nothing and pass straight to the base handler.
            if (msg.what == 2)
                Toast.makeText(MainActivity.this, "Card Removed", Toast.LENGTH_LONG).show();
            else if (msg.what == 1) {
                Toast.makeText(MainActivity.this, "Reader Permitted", Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "Reader Permitted", Toast.LENGTH_LONG).show();
            } else if (msg.what == 3) {
                Toast.makeText(MainActivity.this, "Reader Not Permitted", Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setDefaultNightMode applies to the whole process, so this forces the light theme beyond
        // this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        try {
            crypto = ApplicationContextWrapper.appCrypto;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.recycleView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);

        insertCard = findViewById(R.id.insert_card);
        findViewById(R.id.btn_change_pin).setOnClickListener(v -> changePinClicked());
        findViewById(R.id.btn_unblock_pin).setOnClickListener(v -> unlockPinClicked());
        findViewById(R.id.btn_close).setOnClickListener(v -> closeApp());

        // The list is filled only here; neither onResume nor onNewIntent reloads it.
        getAllCertificatesFromToken();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent);
    }

    private void getAllCertificatesFromToken() {
        try {

            // Cleared first so an empty or failed read leaves no rows from an earlier load.
            adapter.clearData();

            List<X509Certificate2> certificates = crypto.getAllCertificatesFromToken("", "");
            // With no certificates the method returns before touching visibility, so insertCard
            // and recyclerView keep the states set by the layout or an earlier call.
            if (certificates.size() == 0) {
                return;
            }
            recyclerView.setVisibility(View.VISIBLE);
            insertCard.setVisibility(View.GONE);

            List<X509Certificate2> certificateList = new ArrayList<>();

            for (int i = 0; i < certificates.size(); i++) {
                // Keeps only entries that are non-null and have a subject DN; for example, from
                // three entries where one is null, two reach the adapter.
                if (certificates.get(i) != null && certificates.get(i).getCertificate().getSubjectDN() != null) {
                    certificateList.add(certificates.get(i));
                }

            }
            // All kept certificates go into a single section built by Section.CertItem.
            adapter.setSections(Section.CertItem(certificateList));


        } catch (Exception ex) {
            // Any failure, including a null crypto, is only logged, and the list stays cleared.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent startServiceIntent = new Intent(MainActivity.this, DastineServerService.class);
        // Runs on every resume. startForegroundService requires the started service to call
        // startForeground soon after, which is left to the service.
        ContextCompat.startForegroundService(MainActivity.this, startServiceIntent);

        // Returning from the settings screen triggers onResume again, which rechecks the
        // permission and dismisses the dialog once it is granted.
        if (PermissionsUtil.isAndroid10OrAbove() && !PermissionsUtil.checkDrawOverlayPermission(this)) {
            // Skips building a second dialog while one is already on screen.
            if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
                overlayPermissionDialog = new AlertDialog.Builder(this).create();
                overlayPermissionDialog.setTitle(getString(R.string.overlay_permission_title));
                overlayPermissionDialog.setMessage(getString(R.string.overlay_permission_message));
                overlayPermissionDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.open_settings), (dialog, which) -> {
                    dialog.dismiss();
                    PermissionsUtil.openDrawOverlayPermissionSetting(MainActivity.this);
                });
                // Back and outside touches cannot dismiss it, so the settings button is the only
                // way out.
                overlayPermissionDialog.setCancelable(false);
                overlayPermissionDialog.setCanceledOnTouchOutside(false);
                overlayPermissionDialog.show();

            }
        } else if (overlayPermissionDialog != null) {
            overlayPermissionDialog.dismiss();
        }
    }

    public void closeApp() {
        Intent stopServiceIntent = new Intent(this, DastineServerService.class);
        stopServiceIntent.putExtra(DastineServerService.CMD, DastineServerService.CMD_CLOSE);
        // The close command reaches the service through the same startForegroundService path, with
        // CMD set to CMD_CLOSE. The activity then finishes without waiting.
        ContextCompat.startForegroundService(this, stopServiceIntent);
        finish();
    }

    public void changePinClicked() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_change_pass);
        final EditText et_oldpin = dialog.findViewById(R.id.et_oldpin);
        final EditText et_newpin = dialog.findViewById(R.id.et_newpin);
        final EditText et_confirmpin = dialog.findViewById(R.id.et_confirmpin);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        Button btn_ok = dialog.findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(v -> dialog.dismiss());
        // Checks run in order: first all three fields must be filled, then the new PIN must equal
        // the confirmation. Either failure shows a toast and keeps the dialog open.
        btn_ok.setOnClickListener(v -> {
            // Stays empty if changePIN throws, so the comparison below fails and Failed is shown.
            String result = "";

            if (et_confirmpin.getText().toString().isEmpty() || et_oldpin.getText().toString().isEmpty() || et_newpin.getText().toString().isEmpty()) {
                Toast.makeText(MainActivity.this, "Fill All Inputs", Toast.LENGTH_LONG).show();
                return;
            }
            if (!et_newpin.getText().toString().equals(et_confirmpin.getText().toString())) {
                Toast.makeText(MainActivity.this, "New PIN s not same", Toast.LENGTH_LONG).show();
                return;
            }
            try {

                result = crypto.changePIN(et_oldpin.getText().toString(), et_newpin.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Crypto returns a string code; success means it equals the numeric value of
            // DastineErrorCode.SUCCESSFUL written as text.
            if (result.equals(String.valueOf(DastineErrorCode.SUCCESSFUL.getValue()))) {
                Toast.makeText(MainActivity.this, "Success", Toast.LENGTH_LONG).show();
                dialog.dismiss();

                // Blanks globalPin in each connection's data so no connection keeps a PIN value
                // from before the change.
                ApplicationContextWrapper.forEachConnection(entry -> {
                    entry.getValue().globalPin = "";
                });
            } else {
                Toast.makeText(MainActivity.this, "Failed", Toast.LENGTH_LONG).show();
            }

        });
        dialog.show();
    }

    /**
     * Same flow as changePinClicked, except that the first field holds the PUK and the call is
     * unblockPIN.
     */
    public void unlockPinClicked() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_unblock_pin);
        final EditText et_puk = dialog.findViewById(R.id.et_puk);
        final EditText et_newpin = dialog.findViewById(R.id.et_newpin);
        final EditText et_confirmpin = dialog.findViewById(R.id.et_confirmpin);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        Button btn_ok = dialog.findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(v -> dialog.dismiss());
        btn_ok.setOnClickListener(v -> {
            String result = "";
            if (et_confirmpin.getText().toString().isEmpty() || et_puk.getText().toString().isEmpty() || et_newpin.getText().toString().isEmpty()) {
                Toast.makeText(MainActivity.this, "Fill All Inputs", Toast.LENGTH_LONG).show();
                return;
            }
            if (!et_newpin.getText().toString().equals(et_confirmpin.getText().toString())) {
                Toast.makeText(MainActivity.this, "New PIN s not same", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                result = crypto.unblockPIN(et_puk.getText().toString(), et_newpin.getText().toString());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (result.equals(String.valueOf(DastineErrorCode.SUCCESSFUL.getValue()))) {
                Toast.makeText(MainActivity.this, "Success", Toast.LENGTH_LONG).show();
                dialog.dismiss();
                ApplicationContextWrapper.forEachConnection(entry -> {
                    entry.getValue().globalPin = "";
                });


            } else {
                Toast.makeText(MainActivity.this, "Failed", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }


}
