/*
 * Drives DastineServerService end to end under Robolectric: each test starts it on fixed plain and
 * TLS ports, connects a WsClient, and sends JSON commands whose replies echo the command name and
 * carry a Result code or value. Keys and certificates go onto the token directly through the
 * Crypto from PkiFixture. Commands that need a user (PIN entry, certificate choice, PIN change or
 * unblock) are met by finding the activity the service started and building it from that intent.
 * Such commands go out with send and their reply is read with next once the screen is handled;
 * commands needing no screen use call.
 */
package ir.co.quaberex.dastinemodule.service;

import static com.synelio.app.PkiFixture.ADMIN_KEY;
import static com.synelio.app.PkiFixture.PIN;
import static com.synelio.app.PkiFixture.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.synelio.app.PkiFixture;
import com.synelio.app.WsClient;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.CertificateChooseActivity;
import ir.co.quaberex.dastinemodule.ChangePinActivity;
import ir.co.quaberex.dastinemodule.GeneralEnterPinActivity;
import ir.co.quaberex.dastinemodule.R;
import ir.co.quaberex.dastinemodule.UnblockPinActivity;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/** Web pages' commands, sent by a real WebSocket client to the service as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketServerTest {
    /**
     * Must match the WS_PORT extra in startService, or the client connects to nothing.
     */
    private static final String WS = "ws://localhost:51356";
    private static final String DATA = b64("data to sign");
    private Application app;
    /**
     * The same token the service works on, so tests can enrol keys and check PIN changes without
     * going through a command.
     */
    private Crypto crypto;
    /**
     * Kept so tearDown can close and destroy the service even when a test fails partway.
     */
    private ServiceController<DastineServerService> service;
    /**
     * Null until startService runs, which is why tearDown checks it before closing.
     */
    private WsClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        crypto = PkiFixture.initializedToken();
    }

    @After
    public void tearDown() throws Exception {
        // The client is closed before the service so that its close handshake still has a server
        // to answer it.
        if (client != null)
            client.closeBlocking();
        if (service != null) {
            // Sends the same close command the TLS test shows stopping both servers, so the fixed
            // ports are not left listening for the next test; startId 2 follows the 1 used in
            // startService.
            service.withIntent(new Intent(app, DastineServerService.class).putExtra("cmd", "close")).startCommand(0, 2);
            service.destroy();
        }
    }

    /**
     * The private key and certificate extras feed the TLS server; the TLS test passes a Base64
     * PKCS#8 key and DER certificate here, the other tests a fixed key text and an empty
     * certificate.
     */
    private void startService(String privateKey, String certificate) throws Exception {
        Intent intent = new Intent(app, DastineServerService.class)
                .putExtra("WSS_PORT", 51357).putExtra("WS_PORT", 51356)
                .putExtra("PRIVATE_KEY", privateKey).putExtra("CERTIFICATE", certificate);
        // Starts the service with the intent carrying the ports and TLS material, then connects a
        // plain client at once.
        service = Robolectric.buildService(DastineServerService.class, intent).create().startCommand(0, 1);
        client = WsClient.open(WS, null);
    }

    /**
     * Polls because the service reacts to a command off the test thread, so the activity start may
     * not have been recorded yet when the command is sent.
     */
    private Intent nextStartedActivity(Class<? extends Activity> type) {
        // Gives up after 1000 rounds of WsClient.idle(10) and fails with "no activity started".
        for (int i = 0; i < 1000; i++) {
            WsClient.idle(10);
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                // Fails at once if the first screen started is of another type, rather than
                // skipping it and waiting for a later one.
                assertEquals(type.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no activity started");
    }

    /**
     * Returns the activity it was given so calls can be chained, as in type(type(a, x, "1"), y,
     * "2").findViewById(...).
     */
    private static <T extends Activity> T type(T activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        return activity;
    }

    /**
     * Puts key "k1" with a certificate for Alice on the token, then selects it by subject so later
     * Sign and CmsSign calls have a certificate to use.
     */
    private X509Certificate enrolAndSelect() throws Exception {
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        // The DN is pasted into the JSON text unescaped, so it must contain no quote or backslash.
        JsonObject reply = client.call("{\"command\":\"SelectCertificateFromTokenBySubject\",\"subjectDn\":\""
                + certificate.getSubjectDN() + "\"}");
        assertEquals("0", reply.get("Result").getAsString());
        return certificate;
    }

    /**
     * An empty pin presses Cancel instead of OK; the cancel test relies on this to get the "18"
     * reply.
     */
    private void enterPin(String pin) {
        Intent prompt = nextStartedActivity(GeneralEnterPinActivity.class);
        // Built from the very intent the service started, so the prompt receives whatever extras
        // the service attached.
        ActivityController<GeneralEnterPinActivity> activity = Robolectric.buildActivity(GeneralEnterPinActivity.class, prompt).setup();
        type(activity.get(), R.id.et_pass, pin).findViewById(pin.isEmpty() ? R.id.btn_cancel : R.id.btn_ok).performClick();
        // Asserts the prompt closes itself after the click, whichever button was pressed.
        assertTrue(activity.get().isFinishing());
        // Runs the activity down through the rest of its lifecycle so it does not stay alive into
        // later steps.
        activity.pause().stop().destroy();
    }

    @Test
    public void versionConfigAndCertificateSelection() throws Exception {
        startService("<PRIVATE_KEY>", "");
        assertEquals("1.0.0.1", client.call("{\"command\":\"GetVersion\"}").get("Result").getAsString());
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");

        JsonObject found = client.call("{\"command\":\"FindCertificateFromToken\"}");
        assertEquals("FindCertificateFromToken", found.get("command").getAsString());
        // With one certificate on the token the Result is unicodeToBase64 of its subject DN
        // followed by "|".
        assertEquals(Crypto.unicodeToBase64(certificate.getSubjectDN() + "|"), found.get("Result").getAsString());
        // Nothing has been selected yet, so the reply is "11" rather than a certificate.
        assertEquals("11", client.call("{\"command\":\"GetSelectedCertificate\"}").get("Result").getAsString());
        // A subject that matches no certificate on the token answers "25".
        assertEquals("25", client.call("{\"command\":\"SelectCertificateFromTokenBySubject\",\"subjectDn\":\"CN=x\"}").get("Result").getAsString());
        assertEquals("0", client.call("{\"command\":\"SelectCertificateFromTokenBySubject\",\"subjectDn\":\""
                + certificate.getSubjectDN() + "\"}").get("Result").getAsString());
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
                client.call("{\"command\":\"GetSelectedCertificate\"}").get("Result").getAsString());
        // Reset answers "0" and drops the selection, which the following "11" confirms.
        assertEquals("0", client.call("{\"command\":\"Reset\"}").get("Result").getAsString());
        assertEquals("11", client.call("{\"command\":\"GetSelectedCertificate\"}").get("Result").getAsString());

        // A stored certificate that does not parse fails the look-up instead of answering "0".
        crypto.generateKey("k2");
        crypto.importCertificate("k2", Base64.getEncoder().encodeToString(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01}), PIN);
        // One certificate that does not parse is enough to turn the whole look-up into "10",
        // although k1's certificate is still valid.
        assertEquals("10", client.call("{\"command\":\"FindCertificateFromToken\"}").get("Result").getAsString());

        // A config that the maker did not sign is refused from then on.
        client.call("{\"command\":\"SetConfig\",\"config\":\"<Configuration><PINCachePolicy>NEVER</PINCachePolicy><Signature>AA==</Signature></Configuration>\"}");
        // Even GetVersion, which needs no token, answers "86" after the unsigned config, showing
        // the refusal covers every later command.
        assertEquals("86", client.call("{\"command\":\"GetVersion\"}").get("Result").getAsString());
    }

    @Test
    public void signAsksForThePinOnceThenUsesTheCachedOne() throws Exception {
        startService("<PRIVATE_KEY>", "");
        X509Certificate certificate = enrolAndSelect();

        // Sent without waiting, because the reply only comes after the PIN screen below is
        // answered.
        client.send("{\"command\":\"Sign\",\"data\":\"" + DATA + "\",\"hash\":\"SHA-256\"}");
        enterPin(PIN);
        JsonObject signed = client.next();
        assertEquals("Sign", signed.get("command").getAsString());
        // The Result is checked as a plain SHA256withRSA signature over the decoded data, not as a
        // CMS structure.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(Base64.getDecoder().decode(DATA));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.get("Result").getAsString())));

        // Cached: no prompt. The CMS keeps its content unless the page sends "attach": false.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(client.call(
                "{\"command\":\"CmsSign\",\"data\":\"" + DATA + "\",\"hash\":\"SHA-256\"}").get("Result").getAsString()));
        // No new activity was started, which proves the PIN from the Sign above was reused.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("data to sign", new String((byte[]) cms.getSignedContent().getContent()));
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        CMSSignedData detached = new CMSSignedData(Base64.getDecoder().decode(client.call(
                "{\"command\":\"CmsSign\",\"data\":\"" + DATA + "\",\"hash\":\"SHA-1\",\"attach\":false}").get("Result").getAsString()));
        // With attach false the signed data carries no content; this call also shows SHA-1 is
        // accepted.
        assertNull(detached.getSignedContent());
        // A CmsSign without data answers "56".
        assertEquals("56", client.call("{\"command\":\"CmsSign\",\"hash\":\"SHA-256\"}").get("Result").getAsString());
    }

    @Test
    public void cmsDecryptOpensContentEnvelopedForTheTokensCertificate() throws Exception {
        startService("<PRIVATE_KEY>", "");
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // Key transport to the token certificate's public key, so only the token's private key can
        // open the envelope.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
        String cipher = Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray("secret".getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
        String request = "{\"command\":\"CmsDecrypt\",\"cipher\":\"" + cipher + "\"}";

        client.send(request);
        enterPin("0000");
        // A wrong PIN answers "14"; the same request is then sent again and must show a fresh
        // prompt.
        assertEquals("14", client.next().get("Result").getAsString());
        client.send(request);
        enterPin(PIN);
        JsonObject decrypted = client.next();
        assertEquals("CmsDecrypt", decrypted.get("command").getAsString());
        // The Result is the Base64 of the plain content, here "secret".
        assertEquals(b64("secret"), decrypted.get("Result").getAsString());
        // DATA is valid Base64 but not CMS; it answers "60", as does a request with no cipher at
        // all.
        assertEquals("60", client.call("{\"command\":\"CmsDecrypt\",\"cipher\":\"" + DATA + "\"}").get("Result").getAsString());
        assertEquals("60", client.call("{\"command\":\"CmsDecrypt\"}").get("Result").getAsString());
    }

    @Test
    public void aWrongPinClearsTheCacheAndCancelAnswers18() throws Exception {
        startService("<PRIVATE_KEY>", "");
        enrolAndSelect();
        client.send("{\"command\":\"Sign\",\"data\":\"" + DATA + "\",\"hash\":\"SHA-1\"}");
        // The wrong PIN gives "14"; the second Sign below must then prompt again, so the rejected
        // PIN was not kept for reuse.
        enterPin("0000");
        assertEquals("14", client.next().get("Result").getAsString());

        client.send("{\"command\":\"Sign\",\"data\":\"" + DATA + "\",\"hash\":\"SHA-1\"}");
        // The empty pin makes enterPin press Cancel, which answers "18" under the command's own
        // name.
        enterPin("");
        JsonObject cancelled = client.next();
        assertEquals("Sign", cancelled.get("command").getAsString());
        assertEquals("18", cancelled.get("Result").getAsString());
    }

    @Test
    public void anUnansweredPromptTimesOutWithoutAReply() throws Exception {
        startService("<PRIVATE_KEY>", "");
        enrolAndSelect();
        client.send("{\"command\":\"Sign\",\"data\":\"" + DATA + "\",\"hash\":\"SHA-1\"}");
        // The prompt is built but never typed into, so only its time limit can close it.
        ActivityController<GeneralEnterPinActivity> prompt = Robolectric.buildActivity(GeneralEnterPinActivity.class,
                nextStartedActivity(GeneralEnterPinActivity.class)).setup();
        // The wait must outlast the prompt's own time limit, since the next lines expect the
        // prompt to have finished with a toast and no reply to have been sent.
        client.assertNoReply(21_000);
        assertTrue(prompt.get().isFinishing());
        assertEquals("Enter PIN timed out", ShadowToast.getTextOfLatestToast());
        prompt.pause().stop().destroy();
    }

    @Test
    public void certificateChosenOnScreenIsSelectedAndClosingAnswers18() throws Exception {
        startService("<PRIVATE_KEY>", "");
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");

        client.send("{\"command\":\"SelectCertificateFromTokenByUI\"}");
        ActivityController<CertificateChooseActivity> chooser = Robolectric.buildActivity(
                CertificateChooseActivity.class, nextStartedActivity(CertificateChooseActivity.class)).setup();
        RecyclerView list = chooser.get().findViewById(R.id.recycleView);
        // RecyclerView creates no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Only k1 was enrolled, so the list holds exactly one certificate.
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking the row selects it and answers "0" on the connection that sent the command.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        JsonObject chosen = client.next();
        assertEquals("SelectCertificateFromTokenByUI", chosen.get("command").getAsString());
        assertEquals("0", chosen.get("Result").getAsString());
        chooser.pause().stop().destroy();
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
                client.call("{\"command\":\"GetSelectedCertificate\"}").get("Result").getAsString());

        client.send("{\"command\":\"SelectCertificateFromWindowsByUI\"}");
        // The chooser is closed without a click, which answers "18" for the Windows variant too.
        Robolectric.buildActivity(CertificateChooseActivity.class,
                nextStartedActivity(CertificateChooseActivity.class)).setup().pause().stop().destroy();
        JsonObject closed = client.next();
        assertEquals("SelectCertificateFromWindowsByUI", closed.get("command").getAsString());
        assertEquals("18", closed.get("Result").getAsString());
    }

    @Test
    public void changeAndUnblockPinScreensAnswerOnTheirConnection() throws Exception {
        startService("<PRIVATE_KEY>", "");
        client.send("{\"command\":\"ChangePIN\"}");
        Robolectric.buildActivity(ChangePinActivity.class, nextStartedActivity(ChangePinActivity.class)).setup().get()
                .findViewById(R.id.btn_cancel).performClick();
        assertEquals("18", client.next().get("Result").getAsString());
        client.send("{\"command\":\"UnblockPIN\"}");
        Robolectric.buildActivity(UnblockPinActivity.class, nextStartedActivity(UnblockPinActivity.class)).setup().get()
                .findViewById(R.id.btn_cancel).performClick();
        assertEquals("18", client.next().get("Result").getAsString());

        client.send("{\"command\":\"ChangePIN\"}");
        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class,
                nextStartedActivity(ChangePinActivity.class)).setup().get();
        // Only the old PIN is filled, so the screen shows a toast and sends no reply; the next
        // reply read is from the later valid attempt.
        type(change, R.id.et_oldpin, PIN).findViewById(R.id.btn_ok).performClick();
        assertEquals("Fill All Inputs", ShadowToast.getTextOfLatestToast());
        type(type(change, R.id.et_newpin, "5555"), R.id.et_confirmpin, "5556").findViewById(R.id.btn_ok).performClick();
        // The toast text is asserted exactly as the app shows it.
        assertEquals("New PIN s not same", ShadowToast.getTextOfLatestToast());
        // Fixing only the confirmation field is enough, because the old and new PIN fields keep
        // their text from the earlier attempts.
        type(change, R.id.et_confirmpin, "5555").findViewById(R.id.btn_ok).performClick();
        JsonObject changed = client.next();
        assertEquals("ChangePIN", changed.get("command").getAsString());
        assertEquals("0", changed.get("Result").getAsString());
        // Checks on the token itself, not only through the reply, that the change to "5555" took
        // effect.
        assertEquals("0", crypto.changePIN("5555", PIN));

        client.send("{\"command\":\"UnblockPIN\"}");
        UnblockPinActivity unblock = Robolectric.buildActivity(UnblockPinActivity.class,
                nextStartedActivity(UnblockPinActivity.class)).setup().get();
        // A wrong PUK answers "14" while the screen stays open, so the same activity is used again
        // below with the PUK corrected.
        type(type(type(unblock, R.id.et_puk, "wrong"), R.id.et_newpin, "7777"), R.id.et_confirmpin, "7777")
                .findViewById(R.id.btn_ok).performClick();
        assertEquals("14", client.next().get("Result").getAsString());
        // The new and confirmation fields still hold "7777", so only the PUK needs retyping.
        type(unblock, R.id.et_puk, ADMIN_KEY).findViewById(R.id.btn_ok).performClick();
        JsonObject unblocked = client.next();
        assertEquals("UnblockPIN", unblocked.get("command").getAsString());
        assertEquals("0", unblocked.get("Result").getAsString());
    }

    @Test
    public void unsupportedAndUnknownCommandsAnswer19AndAliveIsSilent() throws Exception {
        startService("<PRIVATE_KEY>", "");
        // Every listed name, including one no command has, must echo itself and answer "19".
        for (String command : new String[]{"CheckToken", "SelectCertificateFromFileBySubject", "SelectCertificateFromFileByUI",
                "SelectCertificateFromWindowsBySubject", "SetIDinCard", "SetIDinCardIndexForIssuance",
                "ImportCertificateFromFileToToken", "ImportIssuedCertificateOnSelectedCertificate",
                "GenerateKeyPairAndCertificateRequestOnSelectedCertificate", "ReadSerialNumber",
                "SetTokenInsertEvent", "SetTokenRemoveEvent", "NoSuchCommand"}) {
            JsonObject reply = client.call("{\"command\":\"" + command + "\"}");
            assertEquals(command, reply.get("command").getAsString());
            // The command name is the assertion message, so a failure says which command broke.
            assertEquals(command, "19", reply.get("Result").getAsString());
        }
        // An empty index for ReadCustomField answers "83".
        assertEquals("83", client.call("{\"command\":\"ReadCustomField\",\"index\":\"\"}").get("Result").getAsString());
        client.send("{\"command\":\"DastineIsAlive\"}");
        // DastineIsAlive must get no reply at all within the wait given.
        client.assertNoReply(500);
    }

    @Test
    public void tlsServerAnswersAndCloseStopsBothServers() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // Self-signed for CN=localhost, valid from one minute before now (60_000 ms) to one day
        // after (86_400_000 ms), so the handshake accepts it and the host name matches.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=localhost"), BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=localhost"), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        startService(Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()),
                Base64.getEncoder().encodeToString(certificate.getEncoded()));

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore; without it setCertificateEntry would throw.
        trusted.load(null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The TLS client trusts only this certificate, so a handshake succeeds only if the service
        // serves the key and certificate passed to it.
        WsClient secure = WsClient.open("wss://localhost:51357", tls.getSocketFactory());
        assertEquals("1.0.0.1", secure.call("{\"command\":\"GetVersion\"}").get("Result").getAsString());

        service.withIntent(new Intent(app, DastineServerService.class).putExtra("cmd", "close")).startCommand(0, 2);
        // Waits up to 50 rounds of WsClient.idle(100) for the server to close both connections.
        for (int i = 0; i < 50 && !(client.closed && secure.closed); i++)
            WsClient.idle(100);
        assertTrue(client.closed && secure.closed);
        // A restart check that a status change scheduled just before the close does not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A fresh plain connection must fail within two seconds, proving the servers were not
        // started again.
        assertTrue(!new WsClient(WS).connectBlocking(2, java.util.concurrent.TimeUnit.SECONDS));
    }
}
