/*
 * Gives tests a token and a CA. initializedToken resets the keystore and initializes the app's
 * Crypto. enrol runs the token's whole flow: key pair and CSR, CA issuance, then import. issue
 * signs CSRs with one RSA key pair that is created on first use and then kept, so every
 * certificate issued in a JVM run shares one issuer key. certificate and b64 convert between
 * base64 strings and Java objects.
 */
package com.synelio.app;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.KeyAlgorithm;
import ir.co.quaberex.dastinelib.UserData;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import stubs.keystore.AndroidKeyStoreProvider;
import util.ApplicationContextWrapper;

/**
 * A fresh device keystore, an initialized token, and a test CA that issues certificates for the
 * token's certificate requests.
 */
public final class PkiFixture {
    public static final String PIN = "1234";
    public static final String ADMIN_KEY = "9876543210";
    /**
     * Created by the first call to issue and reused afterwards.
     */
    private static KeyPair caKeys;

    private PkiFixture() {
    }

    /** The app's Crypto on an empty keystore, initialized with PIN and ADMIN_KEY. */
    public static Crypto initializedToken() throws Exception {
        AndroidKeyStoreProvider.install();
        Crypto crypto = ApplicationContextWrapper.appCrypto;
        crypto.initializeToken(PIN, ADMIN_KEY);
        return crypto;
    }

    /**
     * Fixed profile data. Only the two Latin names vary, which lets tests tell certificates apart
     * by subject.
     */
    public static UserData person(String latinFirstName, String latinLastName) {
        return new UserData("Unaffiliated", "fa1", latinFirstName, "fa2", latinLastName, "0012345678",
                "IR", "Tehran", "Tehran", "09120000000", "", "a@b.c", "77");
    }

    /** Key pair and CSR from the token, a certificate from the test CA, imported under the alias. */
    public static X509Certificate enrol(Crypto crypto, String alias, String firstName) throws Exception {
        String csr = crypto.generateKeyPairAndCsr(alias, KeyAlgorithm.RSA, 2048,
                person(firstName, "Tester"), "S", PIN, "PKA5");
        String certificate = issue(csr);
        // Crypto.importCertificate returns "0" on success. Any other code aborts the fixture.
        if (!"0".equals(crypto.importCertificate(alias, certificate, PIN)))
            throw new IllegalStateException("import failed");
        return certificate(certificate);
    }

    /** Signs the base64 PKCS#10 request with the test CA; returns the base64 DER certificate. */
    public static String issue(String csrB64) throws Exception {
        if (caKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            caKeys = generator.generateKeyPair();
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(csrB64));
        long now = System.currentTimeMillis();
        // The serial is the current millis plus the low 16 bits of nanoTime, so two certificates
        // issued in the same millisecond still very likely differ. Validity starts one minute
        // before now and lasts 365 days of 86,400,000 ms each. The subject and public key are
        // copied from the CSR.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Test CA,O=Tests"),
                BigInteger.valueOf(now).add(BigInteger.valueOf(System.nanoTime() & 0xffff)),
                new Date(now - 60_000), new Date(now + 86_400_000L * 365),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
        return Base64.getEncoder().encodeToString(der);
    }

    public static X509Certificate certificate(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    public static String b64(String text) {
        // Encodes the text's bytes in the default charset. ASCII text gives the same bytes under
        // any common charset.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }
}
