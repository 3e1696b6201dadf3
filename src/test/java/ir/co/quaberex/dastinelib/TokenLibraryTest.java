/*
 * Tests the Crypto token API against a token prepared by PkiFixture.initializedToken before each
 * test. The API covers PIN handling, key and CSR creation, certificate import, selection, raw and
 * CMS signing, config checks and the licence constructor. Most operations answer with a string
 * code, "0" on success. The tests pin down the other codes by case: a wrong PIN gives "14", no
 * selected certificate "11", empty data "34", and an unknown subject or serial "25" or "23".
 * Signatures are checked independently with the JDK Signature class or Spongy Castle CMS
 * verifiers.
 */
package ir.co.quaberex.dastinelib;

import static com.synelio.app.PkiFixture.ADMIN_KEY;
import static com.synelio.app.PkiFixture.PIN;
import static com.synelio.app.PkiFixture.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.synelio.app.PkiFixture;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import stubs.keystore.AndroidKeyStoreProvider;
import util.ApplicationContextWrapper;

/** The token library, through the Crypto that the app builds as it starts. */
@RunWith(RobolectricTestRunner.class)
public class TokenLibraryTest {
    /**
     * Base64 of the text "data to sign"; the signing methods take Base64 input and sign the
     * decoded bytes.
     */
    private static final String DATA = b64("data to sign");
    private Crypto crypto;

    /**
     * Each test starts from a freshly initialized token with the fixture PIN and admin key.
     */
    @Before
    public void setUp() throws Exception {
        crypto = PkiFixture.initializedToken();
    }

    @Test
    public void initializeTokenReportsItsStates() throws Exception {
        // The keystore provider must be installed before Crypto is built, so that keys land in the
        // AndroidKeyStore stub.
        AndroidKeyStoreProvider.install();
        Crypto fresh = new Crypto(RuntimeEnvironment.getApplication());
        // Clearing the "PIN_TAG" preferences wipes any PIN stored earlier, so the new Crypto
        // reports the uninitialized state 0. The states then run 0 before init, 2 after
        // initializeToken and 3 once a key exists.
        RuntimeEnvironment.getApplication().getSharedPreferences("PIN_TAG", 0).edit().clear().commit();
        assertEquals(0, fresh.isTokenInitialized());
        fresh.initializeToken(PIN, ADMIN_KEY);
        assertEquals(2, fresh.isTokenInitialized());
        fresh.generateKey("k1");
        assertEquals(3, fresh.isTokenInitialized());
        assertEquals(Collections.singletonList("k1"), fresh.listPrivateKeys());
    }

    @Test
    public void changeAndUnblockPinKeepTheOldPinOnFailure() throws Exception {
        // Sequence: the wrong old PIN "0000" fails with 14. The real PIN then changes to 5555, so
        // the now stale PIN fails with 14. A wrong admin key fails unblock with 14. The admin key
        // sets 7777, and 7777 changes back to PIN, leaving the token as it started.
        assertEquals("14", crypto.changePIN("0000", "5555"));
        assertEquals("0", crypto.changePIN(PIN, "5555"));
        assertEquals("14", crypto.changePIN(PIN, "6666"));
        assertEquals("14", crypto.unblockPIN("wrong", "7777"));
        assertEquals("0", crypto.unblockPIN(ADMIN_KEY, "7777"));
        assertEquals("0", crypto.changePIN("7777", PIN));
    }

    @Test
    public void generateKeyPairAndCsrSignsTheSubjectWithTheNewKey() throws Exception {
        // The CN is built from the person's names followed by the extra field: person("A","B")
        // with "S" gives "A B S".
        String csrB64 = crypto.generateKeyPairAndCsr("k1", KeyAlgorithm.RSA, 2048, PkiFixture.person("A", "B"), "S", PIN, "PKA5");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(csrB64));
        // Verifying with the CSR's own public key shows that the request was signed by the newly
        // created key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals("A B S", IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        // The generated key is stored in AndroidKeyStore under the alias "k1". Its 2048-bit
        // modulus and its encoded public key must match the CSR.
        X509Certificate keyCert = (X509Certificate) androidKeyStore().getCertificate("k1");
        assertEquals(2048, ((RSAPublicKey) keyCert.getPublicKey()).getModulus().bitLength());
        assertTrue(java.util.Arrays.equals(keyCert.getPublicKey().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded()));

        // This overload takes no PIN. With the "Namad" profile the subject differs from the plain
        // case: the CN is "fa1 fa2 - 77" and a SERIALNUMBER of "77" is added.
        String namad = crypto.generateKeyPairAndCsr("k2", KeyAlgorithm.RSA, 1024, PkiFixture.person("A", "B"), "S", "Namad");
        PKCS10CertificationRequest namadCsr = new PKCS10CertificationRequest(Base64.getDecoder().decode(namad));
        assertEquals("fa1 fa2 - 77", IETFUtils.valueToString(namadCsr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        assertEquals("77", IETFUtils.valueToString(namadCsr.getSubject().getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue()));

        // generateKey and generateCSR split the same work in two steps; with profile "other" the
        // CN follows the plain "names plus extra" form.
        KeyPair pair = crypto.generateKey("k3");
        String plain = crypto.generateCSR(pair, PkiFixture.person("C", "D"), "X", "other");
        PKCS10CertificationRequest plainCsr = new PKCS10CertificationRequest(Base64.getDecoder().decode(plain));
        assertEquals("C D X", IETFUtils.valueToString(plainCsr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
    }

    @Test
    public void generateKeyPairAndCsrWithAWrongPinMakesNoKey() throws Exception {
        // A wrong PIN fails before any key is made, so the token still holds no private keys
        // afterwards.
        assertEquals("14", crypto.generateKeyPairAndCsr("k1", KeyAlgorithm.RSA, 2048, PkiFixture.person("A", "B"), "S", "0000", "PKA5"));
        assertTrue(crypto.listPrivateKeys().isEmpty());
    }

    @Test
    public void importedCertificatesAreListedAndKeysCanBeDeleted() throws Exception {
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        crypto.generateKey("bare");
        // Import with a wrong PIN returns 14 and stores nothing, so "bare" still has no
        // certificate.
        assertEquals("14", crypto.importCertificate("bare", "MIIB", "0000"));
        assertNull(crypto.readCertificate("bare"));

        // Only "k1" has a certificate, so the listing holds one entry even though two private keys
        // exist.
        List<X509Certificate2> listed = crypto.getAllCertificatesFromToken("", "");
        assertEquals(1, listed.size());
        assertEquals("k1", listed.get(0).getKeyHandler());
        assertEquals(certificate, listed.get(0).getCertificate());
        // findCertificateFromToken answers with the Base64 of each subject DN followed by "|";
        // with one certificate that is a single "DN|".
        assertEquals(Crypto.unicodeToBase64(certificate.getSubjectDN().toString() + "|"), crypto.findCertificateFromToken());
        assertEquals(2, crypto.listPrivateKeys().size());
        assertNotNull(crypto.getPrivateKey("k1"));

        // The first delete removes the key and returns true. The second finds nothing and returns
        // false, and the key can no longer be read.
        assertTrue(crypto.deleteKey("bare"));
        assertFalse(crypto.deleteKey("bare"));
        assertNull(crypto.getPrivateKey("bare"));
        assertEquals(Collections.singletonList("k1"), crypto.listPrivateKeys());
    }

    @Test
    public void selectionBySubjectOrSerialAndReset() throws Exception {
        X509Certificate alice = PkiFixture.enrol(crypto, "k1", "Alice");
        X509Certificate bob = PkiFixture.enrol(crypto, "k2", "Bob");
        // Enrolling does not select a certificate, so reading the selection still gives 11.
        assertEquals("11", crypto.getSelectedCertificate());

        assertEquals("0", crypto.selectCertificateBySubject(bob.getSubjectDN().toString()));
        assertEquals(Base64.getEncoder().encodeToString(bob.getEncoded()), crypto.getSelectedCertificate());
        // An unknown subject gives 25 here, while the two FromToken selectors below give 23 for an
        // unknown serial or subject.
        assertEquals("25", crypto.selectCertificateBySubject("CN=nobody"));

        assertEquals("0", crypto.selectCertificateFromTokenBySerialNumber(alice.getSerialNumber()));
        assertEquals(Base64.getEncoder().encodeToString(alice.getEncoded()), crypto.getSelectedCertificate());
        assertEquals("23", crypto.selectCertificateFromTokenBySerialNumber(BigInteger.TEN));
        assertEquals("0", crypto.selectCertificateFromTokenBySubject(bob.getSubjectDN().toString()));
        assertEquals(Base64.getEncoder().encodeToString(bob.getEncoded()), crypto.getSelectedCertificate());
        assertEquals("23", crypto.selectCertificateFromTokenBySubject("CN=nobody"));

        // reset clears the selection, so reading it gives 11 again.
        assertEquals("0", crypto.reset());
        assertEquals("11", crypto.getSelectedCertificate());
    }

    @Test
    public void signGivesAVerifiableSignatureOrAnErrorCode() throws Exception {
        // Signing before any certificate is selected gives 11.
        assertEquals("11", crypto.sign(DATA, PIN, "SHA-256"));
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        crypto.selectCertificateBySubject(certificate.getSubjectDN().toString());

        assertEquals("34", crypto.sign("", PIN, "SHA-256"));
        assertEquals("14", crypto.sign(DATA, "0000", "SHA-256"));
        for (String hash : new String[]{"SHA-1", "SHA-256"}) {
            // The hash name maps to a JCA algorithm by dropping the dash: "SHA-1" becomes
            // "SHA1withRSA" and "SHA-256" becomes "SHA256withRSA".
            Signature verifier = Signature.getInstance(hash.replace("-", "") + "withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(Base64.getDecoder().decode(DATA));
            assertTrue(hash, verifier.verify(Base64.getDecoder().decode(crypto.sign(DATA, PIN, hash))));
        }
    }

    @Test
    public void cmsSignEncapsulatesTheContentUnlessDetached() throws Exception {
        // The same error codes as sign: 11 without a selection, 34 for empty data, 14 for a wrong
        // PIN.
        assertEquals("11", crypto.cmsSign(DATA, false, PIN, "SHA-256"));
        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        crypto.selectCertificateBySubject(certificate.getSubjectDN().toString());
        assertEquals("34", crypto.cmsSign("", false, PIN, "SHA-256"));
        assertEquals("14", crypto.cmsSign(DATA, false, "0000", "SHA-256"));

        CMSSignedData attached = new CMSSignedData(Base64.getDecoder().decode(crypto.cmsSign(DATA, false, PIN, "SHA-256")));
        // In attached mode the decoded data travels inside the CMS structure, so its content is
        // the original text.
        assertEquals("data to sign", new String((byte[]) attached.getSignedContent().getContent()));
        assertSignedBy(attached, certificate);

        byte[] detachedDer = Base64.getDecoder().decode(crypto.cmsSign(DATA, true, PIN, "SHA-1"));
        // Detached output carries no content, so the verifier must be given the data separately
        // through CMSProcessableByteArray.
        assertNull(new CMSSignedData(detachedDer).getSignedContent());
        assertSignedBy(new CMSSignedData(new CMSProcessableByteArray(Base64.getDecoder().decode(DATA)), detachedDer), certificate);
    }

    @Test
    public void verifyConfigAndTextConversions() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        // verifyConfig expects the key as a Base64 PKCS#1 RSAPublicKey (modulus and exponent
        // only), not an X.509 SubjectPublicKeyInfo.
        String pkcs1 = Base64.getEncoder().encodeToString(new org.spongycastle.asn1.pkcs.RSAPublicKey(
                publicKey.getModulus(), publicKey.getPublicExponent()).getEncoded());
        String data = Crypto.unicodeToBase64("<Config>x</Config>");
        // The config signature is SHA1withRSA over the Base64-decoded config bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(Base64.getDecoder().decode(data));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Crypto.verifyConfig(data, signature, pkcs1));
        // Changing one character of the config makes the same signature fail.
        assertFalse(Crypto.verifyConfig(Crypto.unicodeToBase64("<Config>y</Config>"), signature, pkcs1));
        assertEquals("<Config>x</Config>", Crypto.base64ToUnicode(data));
        // Input that is not Base64 gives the code 34 instead of an exception.
        assertEquals("34", Crypto.base64ToUnicode("not base64!"));

        X509Certificate certificate = PkiFixture.enrol(crypto, "k1", "Alice");
        crypto.selectCertificateBySubject(certificate.getSubjectDN().toString());
        // verify checks a SHA-1 signature from sign against the certificate's key; different data
        // fails.
        String sha1Signature = crypto.sign(DATA, PIN, "SHA-1");
        assertTrue(crypto.verify(DATA, sha1Signature, certificate));
        assertFalse(crypto.verify(b64("other"), sha1Signature, certificate));
    }

    @Test
    public void licenceConstructorRefusesAnUnsignedActivation() {
        // Data that is not the expected signature makes the licence constructor throw
        // LicenseException.
        assertThrows(LicenseException.class,
                () -> new Crypto(RuntimeEnvironment.getApplication(), b64("not the maker's signature")));
    }

    /**
     * Checks the first signer only: exactly one embedded certificate must match its signer id, and
     * the signature must verify with the given certificate.
     */
    private static void assertSignedBy(CMSSignedData signedData, X509Certificate certificate) throws Exception {
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertEquals(1, signedData.getCertificates().getMatches(signer.getSID()).size());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    private static KeyStore androidKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use; null means no stream and no password, as the
        // AndroidKeyStore type expects.
        keyStore.load(null);
        return keyStore;
    }
}
