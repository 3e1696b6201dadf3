package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Key work of the soft token. Every key lives in the Android keystore: the token's key pairs
 * under the aliases their callers give, and the app key, an RSA pair that encrypts the stored
 * PIN and admin key, under APP_KEY_ALIAS. Text goes in and out as base64.
 */
class CryptoUtils {
    private static final String KEYSTORE = "AndroidKeyStore";
    static final String APP_KEY_ALIAS = "DASTINE_APP_KEY";
    private static final String APP_KEY_CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * Makes the app key, replacing an earlier one.
     */
    public void generateAppKey(Context context) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
        generator.initialize(new KeyGenParameterSpec.Builder(APP_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        generator.generateKeyPair();
    }

    /**
     * Encrypts the text with the app key's public key (PKCS#1 v1.5, so each call gives another
     * ciphertext) and returns it as base64.
     */
    public String encryptWithAppKey(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(APP_KEY_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, loadKeyStore().getCertificate(APP_KEY_ALIAS).getPublicKey());
            return Common.convertToBase64(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException("App key can not encrypt", ex);
        }
    }

    /**
     * Reverses encryptWithAppKey with the app key's private key.
     */
    public String decryptWithAppKey(String cipherTextB64) {
        try {
            Cipher cipher = Cipher.getInstance(APP_KEY_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, loadKeyStore().getKey(APP_KEY_ALIAS, null));
            return new String(cipher.doFinal(Common.convertFromBase64(cipherTextB64)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new IllegalStateException("App key can not decrypt", ex);
        }
    }

    /**
     * Generates a key pair of the given size under the alias that signs and decrypts. Returns null
     * when the keystore refuses.
     */
    public KeyPair generateKey(Context context, String alias, KeyAlgorithm keyAlgorithm, int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm.name(), KEYSTORE);
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(keySize)
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            return generator.generateKeyPair();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Aliases of the token's key pairs; the app key is not one of them.
     */
    public List<String> listPrivateKeyNames() throws UnrecoverableEntryException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = loadKeyStore();
        List<String> names = new ArrayList<>();
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (!APP_KEY_ALIAS.equals(alias) && keyStore.isKeyEntry(alias))
                names.add(alias);
        }
        return names;
    }

    /**
     * The private key under the alias, or null when there is none.
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            return (PrivateKey) loadKeyStore().getKey(alias, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the entry under the alias; false when there was none.
     */
    public boolean deleteKey(String alias) throws KeyStoreException, CertificateException, IOException,
            NoSuchAlgorithmException {
        KeyStore keyStore = loadKeyStore();
        if (!keyStore.containsAlias(alias))
            return false;
        keyStore.deleteEntry(alias);
        return true;
    }

    /**
     * Signs the base64 data with the key, hashing with the named algorithm ("SHA-1", "SHA-256",
     * ...), and returns the PKCS#1 v1.5 signature as base64.
     */
    public String sign(Context context, String combinedDataB64, PrivateKey privateKey, String hashAlgorithm)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Signature signature = Signature.getInstance(signatureAlgorithm(hashAlgorithm));
        signature.initSign(privateKey);
        try {
            signature.update(Common.convertFromBase64(combinedDataB64));
            return Common.convertToBase64(signature.sign());
        } catch (SignatureException ex) {
            ex.printStackTrace();
            return String.valueOf(DastineErrorCode.E_SIGN_GENERATE_SIGNATURE_ERROR.getValue());
        }
    }

    /**
     * Signs the base64 data as CMS SignedData with the signer's certificate inside. The content
     * is encapsulated unless isDetached. Returns the DER as base64.
     */
    public String cmsSign(Context context, String combinedDataB64, PrivateKey privateKey,
                          X509Certificate certificate, String hashAlgorithm, boolean isDetached) throws IOException {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm(hashAlgorithm)).build(privateKey), certificate));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            CMSSignedData signedData = generator.generate(
                    new CMSProcessableByteArray(Common.convertFromBase64(combinedDataB64)), !isDetached);
            return Common.convertToBase64(signedData.getEncoded());
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            return String.valueOf(DastineErrorCode.E_CMSSIGN_SIGN_ERROR.getValue());
        }
    }

    /**
     * Decrypts the recipient's content encryption key with the private key, then the content.
     * Returns the content as base64.
     */
    public String cmsDecrypt(Context context, RecipientInformation recipient, PrivateKey privateKey) {
        try {
            return Common.convertToBase64(recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return String.valueOf(DastineErrorCode.E_CMSDECRYPT_DECRYPT_ERROR.getValue());
        }
    }

    /**
     * "SHA-256" becomes "SHA256withRSA".
     */
    private static String signatureAlgorithm(String hashAlgorithm) {
        return hashAlgorithm.replace("-", "").toUpperCase() + "withRSA";
    }

    private static KeyStore loadKeyStore() throws KeyStoreException, CertificateException, IOException,
            NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }
}
