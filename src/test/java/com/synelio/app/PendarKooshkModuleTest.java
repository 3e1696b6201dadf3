/*
 * Each test installs a fresh keystore provider, builds the module, and calls its methods with a
 * Recorder. call() returns the settled Recorder and swaps in a new one, so a test can chain
 * several calls. What the promise reports is then checked against the token itself through
 * ApplicationContextWrapper.appCrypto. Keys and certificates come from PkiFixture, whose test CA
 * issues certificates for the token's own CSRs.
 */
package com.synelio.app;

import static com.synelio.app.PkiFixture.PIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.KeyAlgorithm;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.keystore.AndroidKeyStoreProvider;
import util.ApplicationContextWrapper;

/** What JavaScript gets from each @ReactMethod, through the module as the launcher creates it. */
@RunWith(RobolectricTestRunner.class)
public class PendarKooshkModuleTest {
    private Application app;
    private PendarKooshkModule module;
    private Recorder promise;

    /** The promise side of the bridge: keeps what the method settled with. */
    static final class Recorder implements Promise {
        /**
         * Both fields stay null until the method settles, so a call that never settles leaves both
         * null.
         */
        Object resolved;
        Object rejected;

        @Override
        public void resolve(Object value) {
            resolved = value;
        }

        @Override
        public void reject(String message) {
            rejected = message;
        }

        @Override
        public void reject(Throwable throwable) {
            rejected = throwable;
        }
    }

    @Before
    public void setUp() {
        // Runs before each test, so each test starts on a fresh keystore, as
        // PkiFixture.initializedToken also relies on.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        module = new PendarKooshkModule(new ReactApplicationContext(app));
        promise = new Recorder();
    }

    /**
     * Returns the promise handed to the last method and replaces it. Passing call() as an
     * argument, as in initializeToken(PIN, call()), supplies a throwaway promise whose result is
     * not checked.
     */
    private Recorder call() {
        Recorder settled = promise;
        promise = new Recorder();
        return settled;
    }

    @Test
    public void initializeTokenResolvesZeroAndStoresThePin() throws Exception {
        module.initializeToken(PIN, promise);
        // The method resolves with the Integer 0. The string "0" would not be equal to it.
        assertEquals(0, call().resolved);
        // Changing the PIN to itself returns "0" only when PIN is the stored PIN, which proves the
        // PIN was stored.
        assertEquals("0", ApplicationContextWrapper.appCrypto.changePIN(PIN, PIN));
    }

    @Test
    public void changePinResolvesEmptyAndChangesThePin() throws Exception {
        module.initializeToken(PIN, call());
        module.changePIN(PIN, "5555", promise);
        assertEquals("", call().resolved);
        // Changing back from 5555 succeeds only if 5555 is now the stored PIN. The same call also
        // restores PIN.
        assertEquals("0", ApplicationContextWrapper.appCrypto.changePIN("5555", PIN));
    }

    @Test
    public void isTokenInitializedOnlyWithPinAndKeyPair() throws Exception {
        module.isTokenInitialized(promise);
        assertEquals(false, call().resolved);
        module.initializeToken(PIN, call());
        module.isTokenInitialized(promise);
        assertEquals(false, call().resolved);
        ApplicationContextWrapper.appCrypto.generateKey("k1");
        module.isTokenInitialized(promise);
        assertEquals(true, call().resolved);
    }

    @Test
    public void importCertificateStoresItAfterThePinVerifies() throws Exception {
        Crypto crypto = ApplicationContextWrapper.appCrypto;
        module.initializeToken(PIN, call());
        // The CSR comes from the token under k1, so the issued certificate matches that key pair.
        String certificate = PkiFixture.issue(crypto.generateKeyPairAndCsr("k1", KeyAlgorithm.RSA, 2048,
                PkiFixture.person("Ann", "Lee"), "S", PIN, "PKA5"));

        // 0000 is not the PIN, so the promise rejects with the code "14", resolves nothing, and no
        // certificate is stored.
        module.importCertificate("k1", "0000", certificate, promise);
        Recorder wrongPin = call();
        assertEquals("14", wrongPin.rejected);
        assertNull(wrongPin.resolved);
        assertEquals(0, crypto.getAllCertificatesFromToken("", "").size());

        module.importCertificate("k1", PIN, certificate, promise);
        assertEquals("", call().resolved);
        X509Certificate listed = crypto.getAllCertificatesFromToken("", "").get(0).getCertificate();
        // X509Certificate equality compares encoded forms, so the listed certificate is byte for
        // byte the one imported.
        assertEquals(PkiFixture.certificate(certificate), listed);
    }

    @Test
    public void startDastineStartsThePlainServerButNoTlsServerWithoutItsKey() throws Exception {
        module.startDastine(promise);
        // The call only asks Android to start the service. Here the intent is recorded rather than
        // run, so the test builds the service from that intent itself.
        assertEquals("00", call().resolved);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DastineServerService.class.getName(), intent.getComponent().getClassName());
        ServiceController<DastineServerService> service =
                Robolectric.buildService(DastineServerService.class, intent).create().startCommand(0, 1);
        try {
            // The server on port 51356 must answer GetVersion over plain ws.
            WsClient client = WsClient.open("ws://localhost:51356", null);
            assertEquals("1.0.0.1", client.call("{\"command\":\"GetVersion\"}").get("Result").getAsString());
            client.closeBlocking();
            // The placeholder key can't be loaded, so port 51357 serves nothing rather than plain text.
            assertFalse(new WsClient("ws://localhost:51357").connectBlocking(2, TimeUnit.SECONDS));
        } finally {
            // Runs in finally, so the close command (start id 2) and destroy happen even when an
            // assertion fails.
            service.withIntent(new Intent(app, DastineServerService.class).putExtra("cmd", "close")).startCommand(0, 2);
            service.destroy();
        }
    }

    @Test
    public void sayHiResolvesHi() {
        module.sayHi(promise);
        assertEquals("Hi", call().resolved);
    }

    @Test
    public void getKeyStoreKeysListsTheAndroidKeystoreAliases() throws Exception {
        module.initializeToken(PIN, call());
        ApplicationContextWrapper.appCrypto.generateKey("k1");
        module.getKeyStoreKeys(promise);
        List<?> aliases = (List<?>) call().resolved;
        // After initializeToken and one generateKey, exactly two aliases are expected, one of them
        // k1.
        assertEquals(2, aliases.size());
        assertEquals(true, aliases.contains("k1"));
        // getName is the name under which React Native exposes the module to JavaScript.
        assertEquals("PendarKooshkModule", module.getName());
    }
}
