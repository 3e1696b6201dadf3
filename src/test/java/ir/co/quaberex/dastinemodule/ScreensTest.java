/*
 * Drives the app's activities under Robolectric with their real layouts, on a token prepared by
 * PkiFixture before each test. The tests cover the certificate list or insert-card view on the
 * main screen, the overlay permission prompt and service start on resume, and the change-PIN,
 * unblock and close buttons. They also cover EnterPinAct signing and answering over a live
 * WebSocket served by DastineServerService, and the update message screen with AppConfig. Results
 * are read from shadows: started services and activities, the latest dialog and the latest toast.
 */
package ir.co.quaberex.dastinemodule;

import static com.synelio.app.PkiFixture.ADMIN_KEY;
import static com.synelio.app.PkiFixture.PIN;
import static com.synelio.app.PkiFixture.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.synelio.app.PkiFixture;
import com.synelio.app.WsClient;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.model.AppConfig;
import ir.co.quaberex.dastinemodule.service.DastineServerService;
import ir.co.quaberex.dastinemodule.views.CertItem;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import util.ApplicationContextWrapper;
import util.HtmlUtils;

/** The app's screens, with their real layouts, on the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private Crypto crypto;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        crypto = PkiFixture.initializedToken();
    }

    /**
     * Fills one field of a dialog and returns the same dialog, so calls can be nested to fill
     * several fields before a click.
     */
    private static Dialog type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        return dialog;
    }

    @Test
    public void mainScreenListsCertificatesOrShowsTheInsertCardView() throws Exception {
        // With no certificate on the token the main screen shows the insert-card view and hides
        // the list.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.insert_card).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recycleView).getVisibility());

        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.insert_card).getVisibility());
        RecyclerView list = main.findViewById(R.id.recycleView);
        // A RecyclerView creates view holders only when laid out; without measure and layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row's subject is the CN from the enrolled certificate and the issuer is the issuer's
        // CN.
        assertEquals("Alice Tester S", ((TextView) row.findViewById(R.id.tv_subject)).getText().toString());
        assertEquals("Test CA", ((TextView) row.findViewById(R.id.tv_issuer)).getText().toString());
        assertEquals(certificate.getNotAfter().toString(), ((TextView) row.findViewById(R.id.tv_valid_date)).getText().toString());
    }

    @Test
    public void aCertificateWithoutCnIsListedByItsWholeNameAndItsRowHasAnActionBar() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair issuer = generator.generateKeyPair();
        X500Name subject = new X500Name("O=No CN,C=IR");
        // The certificate carries the public key of the token key "k1" and is signed by a separate
        // issuer key. It is valid from 60 000 ms ago to 86 400 000 ms (one day) ahead, so it
        // counts as current when listed.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("O=Test CA"), BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 86_400_000L), subject, crypto.generateKey("k1").getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
        assertEquals("0", crypto.importCertificate("k1", Base64.getEncoder().encodeToString(certificate.getEncoded()), PIN));

        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycleView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        CertItem row = (CertItem) list.findViewHolderForAdapterPosition(0).itemView;
        // Without a CN, the subject and the issuer are shown as their whole distinguished names.
        assertEquals("O=No CN,C=IR", ((TextView) row.findViewById(R.id.tv_subject)).getText().toString());
        assertEquals("O=Test CA", ((TextView) row.findViewById(R.id.tv_issuer)).getText().toString());
        row.showActionBar();
        assertEquals(View.VISIBLE, row.findViewById(R.id.action_bar).getVisibility());
        row.hideActionBar();
        assertEquals(View.GONE, row.findViewById(R.id.action_bar).getVisibility());
    }

    @Test
    public void resumeStartsTheServiceAndAsksForTheOverlayPermission() {
        // With overlays denied, resuming starts the server service and shows a dialog whose
        // neutral button opens the overlay permission settings for this package.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click's effect is posted to the main looper, so the looper must run before the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.synelio.app", settings.getDataString());

        // reset forgets the earlier dialog; otherwise getLatestAlertDialog would still return it
        // and the check below would not test the second launch.
        ShadowAlertDialog.reset();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainScreenButtonsChangeAndUnblockThePinAndClose() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the service started on resume leaves only the one started by the close button
        // to be read at the end.
        shadowOf(app).clearStartedServices();

        main.findViewById(R.id.btn_change_pin).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        // The dialog keeps its field values between clicks. Only the old PIN is filled, so it asks
        // for all inputs. Then new 5555 with confirm 5556 differs. Then old "0000" with confirm
        // 5555 fails on the token. Finally the right old PIN succeeds, and the PIN becomes 5555.
        type(change, R.id.et_oldpin, PIN).findViewById(R.id.btn_ok).performClick();
        assertEquals("Fill All Inputs", ShadowToast.getTextOfLatestToast());
        type(type(change, R.id.et_newpin, "5555"), R.id.et_confirmpin, "5556").findViewById(R.id.btn_ok).performClick();
        assertEquals("New PIN s not same", ShadowToast.getTextOfLatestToast());
        type(type(change, R.id.et_oldpin, "0000"), R.id.et_confirmpin, "5555").findViewById(R.id.btn_ok).performClick();
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        type(change, R.id.et_oldpin, PIN).findViewById(R.id.btn_ok).performClick();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The old PIN is refused now, which shows that the dialog really changed the token's PIN.
        assertEquals("14", crypto.changePIN(PIN, "1111"));

        main.findViewById(R.id.btn_unblock_pin).performClick();
        Dialog unblock = ShadowDialog.getLatestDialog();
        // Unblocking with the admin key sets the PIN back to the fixture value, which changePIN
        // then accepts.
        type(type(type(unblock, R.id.et_puk, ADMIN_KEY), R.id.et_newpin, PIN), R.id.et_confirmpin, PIN)
                .findViewById(R.id.btn_ok).performClick();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals("0", crypto.changePIN(PIN, PIN));

        main.findViewById(R.id.btn_close).performClick();
        // Closing sends the service a "cmd" extra of "close" and finishes the activity.
        assertEquals("close", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void enterPinActSignsTheDataAndAnswersOnItsConnection() throws Exception {
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        crypto.selectCertificateBySubject(certificate.getSubjectDN().toString());
        // Starts the server service on a fixed plain WebSocket port 51356 with WSS_PORT 0, then
        // runs its start command once.
        ServiceController<DastineServerService> service = Robolectric.buildService(DastineServerService.class,
                new Intent(app, DastineServerService.class).putExtra("WS_PORT", 51356).putExtra("WSS_PORT", 0))
                .create().startCommand(0, 1);
        // open retries while the service is still starting its server.
        WsClient client = WsClient.open("ws://localhost:51356", null);
        try {
            Intent intent = new Intent(app, EnterPinAct.class).putExtra(EnterPinAct.EXTRA_DATA, b64("hello"))
                    .putExtra(EnterPinAct.EXTRA_HASH, "SHA-256")
                    .putExtra("ExtraConnectionId", ApplicationContextWrapper.nextConnectionId() - 1);
            EnterPinAct enter = Robolectric.buildActivity(EnterPinAct.class, intent).setup().get();
            ((EditText) enter.findViewById(R.id.et_pass)).setText(PIN);
            enter.findViewById(R.id.btn_ok).performClick();
            // Submitting the PIN signs the data with the selected certificate's key and sends a
            // "Sign" reply whose Result is the Base64 signature over the decoded bytes "hello".
            JsonObject reply = client.next();
            assertEquals("Sign", reply.get("command").getAsString());
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update("hello".getBytes());
            assertTrue(verifier.verify(Base64.getDecoder().decode(reply.get("Result").getAsString())));
            assertTrue(enter.isFinishing());

            EnterPinAct cancelled = Robolectric.buildActivity(EnterPinAct.class, intent).setup().get();
            cancelled.findViewById(R.id.btn_cancel).performClick();
            assertTrue(cancelled.isFinishing());
            // Cancelling finishes the activity and answers the same connection with the code 18.
            assertEquals("18", client.next().get("Result").getAsString());
        } finally {
            // Closing the client, sending the service its close command and destroying it keep
            // port 51356 from staying bound for later tests.
            client.closeBlocking();
            service.withIntent(new Intent(app, DastineServerService.class).putExtra("cmd", "close")).startCommand(0, 2);
            service.destroy();
        }
    }

    @Test
    public void updateMessageOpensTheUpdatePageOnlyWithALoadedConfig() throws Exception {
        ActivityController<UpdateMessageActivity> noConfig = Robolectric.buildActivity(UpdateMessageActivity.class).setup();
        // Emptying latestConfig after setup leaves no loaded config, so OK only finishes the
        // activity without opening anything.
        AppConfig.latestConfig.clear();
        noConfig.get().findViewById(R.id.btn_ok).performClick();
        assertTrue(noConfig.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only the signed part of a config counts: an element before it changes nothing.
        AppConfig config = new AppConfig("<PINCachePolicy>ALWAYS</PINCachePolicy>"
                + "<Configuration><PINCachePolicy>NEVER</PINCachePolicy><Signature>AA==</Signature></Configuration>");
        // Building an AppConfig above is what gives this activity a config, so OK now opens the
        // update page.
        UpdateMessageActivity update = Robolectric.buildActivity(UpdateMessageActivity.class).setup().get();
        assertEquals("Update", ((TextView) update.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(app.getString(R.string.update_message), ((TextView) update.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("Cancel", ((TextView) update.findViewById(R.id.btn_cancel)).getText().toString());
        // Writes the update page that the content provider serves at .../html/update.html, with
        // the given download address inside it.
        HtmlUtils.createUpdateHtml("https://updates.invalid/app.apk");
        update.findViewById(R.id.btn_ok).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/html", view.getType());
        Uri page = view.getData();
        assertEquals("content://com.synelio.app.provider/html/update.html", page.toString());
        try (InputStream in = app.getContentResolver().openInputStream(page)) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("updates.invalid/app.apk"));
        }
        assertTrue(update.isFinishing());
        // The policy comes from inside <Configuration>; the ALWAYS element placed before it is
        // ignored.
        assertEquals("NEVER", config.getPinCachePolicy());
        // A signed configuration without a PINCachePolicy still yields shouldCachePin true.
        assertTrue(new AppConfig("<Configuration><Signature>AA==</Signature></Configuration>").shouldCachePin());

        UpdateMessageActivity cancel = Robolectric.buildActivity(UpdateMessageActivity.class).setup().get();
        cancel.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancel.isFinishing());
    }
}
