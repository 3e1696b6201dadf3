/*
 * Lists certificates from the connection's crypto object, filtered by the issuer and key usage
 * passed in the intent, and answers the pending websocket request with the user's choice. onCreate
 * resolves the connection id to a WebSocket and then to its ConnectionData through
 * ApplicationContextWrapper, and fills the list. Tapping an item selects that certificate by
 * serial number, sends the response that matches selectType, clears shouldSendCancel and finishes.
 * If no item was picked, onDestroy sends a canceled-by-user reply instead. onNewIntent reloads the
 * list only when resolveNFCIntent reports true; the override here stores the intent and returns
 * false.
 */
package ir.co.quaberex.dastinemodule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinelib.DastineActivity;
import ir.co.quaberex.dastinelib.X509Certificate2;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromTokenByUI;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromWindowsByUI;
import ir.co.quaberex.dastinemodule.service.DastineServer;
import ir.co.quaberex.dastinemodule.util.Constants;
import ir.co.quaberex.dastinemodule.util.PixelUtil;
import ir.co.quaberex.dastinemodule.views.CertItem;

import java.util.ArrayList;
import java.util.List;

import net.bravivik.genericadapter.GenericRecyclerAdapter;
import net.bravivik.genericadapter.Section;

import org.java_websocket.WebSocket;

import util.ApplicationContextWrapper;

public class CertificateChooseActivity extends DastineActivity {
    /**
     * Intent extra keys read in onCreate; the issuer and key-usage strings go straight into the
     * crypto query.
     */
    public static final String EXTRA_KEY_USAGES = "EXTRA_KEY_USAGES";
    public static final String EXTRA_ISSUER = "EXTRA_ISSUER";
    public static final String EXTRA_SELECT_TYPE = "EXTRA_SELECT_TYPE";
    GenericRecyclerAdapter adapter = new GenericRecyclerAdapter();
    String issuer, keyUsage;
    TextView tvNotFound;
    RecyclerView recyclerView;
    /**
     * Used when the intent carries no EXTRA_SELECT_TYPE; it decides both the success response
     * class and the command name of the cancel reply.
     */
    int selectType = SelectType.WindowsByUI;
    ConnectionData connectionData;
    WebSocket connection;
    int connectionId;
    /**
     * Stays true until a certificate is chosen; onDestroy reads it to decide whether to send a
     * cancel reply.
     */
    boolean shouldSendCancel = true;
    ImageView icon;

    @Override
    public boolean resolveNFCIntent(Intent intent) {
        // Keeps getIntent() current, then reports no NFC card, so onNewIntent does not reload.
        setIntent(intent);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_choose);
        Log.d("debug CertificateChooseActivity", "CertificateChooseActivity is startrd");

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            Intent intent = getIntent();
            issuer = intent.getStringExtra(EXTRA_ISSUER);
            keyUsage = intent.getStringExtra(EXTRA_KEY_USAGES);
            selectType = intent.getIntExtra(EXTRA_SELECT_TYPE, selectType);

            // Without a connection id extra, the id falls back to nextConnectionId(); the socket
            // and its data are then looked up from that id.
            this.connectionId = intent.getIntExtra(Constants.ExtraConnectionId, ApplicationContextWrapper.nextConnectionId());
            this.connection = ApplicationContextWrapper.getConnection(connectionId);
            this.connectionData = ApplicationContextWrapper.getConnectionData(connection);

        // Null extras become empty strings, so the crypto query always receives non-null filters.
        if(issuer==null) {issuer="";}
        if(keyUsage==null) {keyUsage="";}

        tvNotFound = findViewById(R.id.tv_not_found);
        icon = findViewById(R.id.icon);
        recyclerView = findViewById(R.id.recycleView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter.setCertItemProvider(context -> new CertItem(context, certificate -> {
            // A failed selection is only logged; the success response below is still sent.
            try {
                this.connectionData.crypto.selectCertificateFromTokenBySerialNumber(certificate.getCertificate().getSerialNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any selectType other than WindowsByUI, for example TokenByUI = 1, yields the token
            // response.
            DastineServer.sendResponse(selectType == SelectType.WindowsByUI ?
                    new SelectCertificateFromWindowsByUI.Response(connection, connectionData) :
                    new SelectCertificateFromTokenByUI.Response(connection, connectionData)
            );

            // Cleared before finish so onDestroy does not send a cancel after this success reply.
            shouldSendCancel = false;
            finish();
        }));

        recyclerView.setAdapter(adapter);
        getAllCertificatesFromToken(issuer, keyUsage);

        // The logo is shown only when the config, its dedicated config and the bitmap all exist.
        if (connectionData != null && connectionData.config != null && connectionData.config.getDedicatedConfig() != null) {
            Bitmap logoBitmap = connectionData.config.getDedicatedConfig().getLogoBitmap();
            if (logoBitmap != null) {
                icon.setMinimumWidth(PixelUtil.getWidthPx());
                icon.setImageBitmap(logoBitmap);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (resolveNFCIntent(intent)) {
            Log.d("alireza", "nfc card detected");
            getAllCertificatesFromToken(issuer, keyUsage);
        }
    }

    /**
     * Queries the token, keeps the usable certificates and toggles between the list and the
     * not-found text.
     */
    private void getAllCertificatesFromToken(String issuer, String keyUsage) {
        try {
            List<X509Certificate2> allCertificatesFromToken = connectionData.crypto.getAllCertificatesFromToken(issuer, keyUsage);

            List<X509Certificate2> resultCertificatesFromToken = new ArrayList<>();
            for (X509Certificate2 current : allCertificatesFromToken) {
                // Drops null entries and certificates without a subject DN, so only these reach
                // the adapter.
                if (current != null && current.getCertificate().getSubjectDN() != null) {
                    resultCertificatesFromToken.add(current);
                }
            }

            // An empty result, for example when every entry was filtered out, shows the not-found
            // text and hides the list.
            if (resultCertificatesFromToken.size() == 0) {
                tvNotFound.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                tvNotFound.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.setSections(Section.CertItem(resultCertificatesFromToken));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Sends one cancel reply, named after the select type, when the screen closes without a
        // selection.
        if (shouldSendCancel) {
            DastineRPC rpc =
                    DastineRPC.canceledByUser(
                            selectType == SelectType.WindowsByUI ?
                                    "SelectCertificateFromWindowsByUI" :
                                    "SelectCertificateFromTokenByUI"
                    );
            rpc.setConnectionData(connectionData);
            rpc.setConnection(connection);
            DastineServer.sendResponse(rpc);
        }
        super.onDestroy();
    }

    /**
     * Integer codes carried in EXTRA_SELECT_TYPE.
     */
    public interface SelectType {
        int WindowsByUI = 0;
        int TokenByUI = 1;
    }
}
