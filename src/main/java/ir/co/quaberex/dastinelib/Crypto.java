/*
 * Public facade of the library that wraps a Token for key generation, CSR creation, signing, CMS
 * signing and decryption, PIN management and certificate storage. It also holds one selected
 * certificate, which the sign and cmsSign overloads that take no key name use. A caller selects a
 * certificate by subject or serial number; each selection rescans the token by listing private key
 * names and reading each key's stored certificate. reset clears the selection. Outcomes are mostly
 * reported as a DastineErrorCode value turned into a string, and several read operations always
 * answer with the not-supported code.
 */
package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.KeyTransRecipientId;
import org.spongycastle.cms.RecipientInformation;

public class Crypto{
    /**
     * Null until a select method finds a match and again after reset; sign and cmsSign return
     * E_CERTIFICATE_NOT_SELECTED while it is null.
     */
    private X509Certificate2 selectedCertificate;
    private Context context;
    /**
     * Created by both constructors; every key, PIN and certificate operation below forwards to it.
     */
    private Token token;
    /**
     * Base64 certificate parsed by the licensing constructor; its public key checks the activation
     * signature.
     */
    private String sdkCert="MIIDijCCAnKgAwIBAgIICzJOTIGR8swwDQYJKoZIhvcNAQELBQAwNTEVMBMGA1UE" +
      "\nAwwMVGVzdEJNSVN1YkNBMQ8wDQYDVQQKDAZQZW5kYXIxCzAJBgNVBAYTAklSMB4X" +
      "\nDTIyMDkxNjE2MTMzOVoXDTI0MDkxNTE2MTMzOVowFTETMBEGA1UEAwwKU0RLTGlj" +
      "\nZW5zZTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIBsK/vTI9u9uHfO" +
      "\niBbsAa9gpjJE3nP08FnNWxjtqIv3IIfNfxmMk4S02lJjsJlxXwNC0jZd7EoPbwc3" +
      "\nKDm79NqYNwZ2nThf3F+yrUiwGlOkNsvVsqIKEo/INWruDTwSmvp4ZnwYMWKJoQ4R" +
      "\nO/pSUyFiK+fBZRE3a0sppLrBi0m3qxs+v70LBGfSIJLZAJK4aqPF8kmJnI1vwsqp" +
      "\nfjxkbxxdVSZSM1BotfswvLrYADKZwLnF6TQC6Nj5HurX3xv1vF0/XOKgUbOjmkXC" +
      "\niYl+S9Z6NTvmQdiwVcvzBwBkKn7lcZSAZlCqWiwO3+37jja6uQA0q/i9bYR0LGwY" +
      "\nwex7VJ8CAwEAAaOBvTCBujAxBggrBgEFBQcBAQQlMCMwIQYIKwYBBQUHMAGGFWh0" +
      "\ndHA6Ly92YS5ibWkuaXIvb2NzcDAdBgNVHQ4EFgQUeCsBGByyijp6J3/ENahIFdWA" +
      "\nJjwwDAYDVR0TAQH/BAIwADAfBgNVHSMEGDAWgBR53S98DsAKYHGf530ytJr9xMRW" +
      "\n6jAnBgNVHR8EIDAeMBygGqAYhhZodHRwOi8vdmEuYm1pLmlyL3N1YmNhMA4GA1Ud" +
      "\nDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAMlluXZE7q2Z7yQhMfknxqUQN" +
      "\nyj0jAI2O5dZKGJwZ8cpUDhCT6u183iPxjpTiUsJIJSIEADz1Pn0HKSCrn9nXv/MR" +
      "\niNujdsx+uOxE8F5AxYtnp2XZt2EE0ag4U2FJLEruODgH95TNjo9OxdA8Cll90EZD" +
      "\nJ2TFygtfI4IsX2v12yrKTIiqaqYs0BJGyF8w9Pa3X1o0JoMRlmUEQfICGHUeKUL1" +
      "\nGNThSz212sht9a+bhyyTt8gUJo6cWPPos+RoHrxbG8I/ovhL06EGnj5Ff38I2eaE" +
      "\nkKEOP0Bc/3wlWdTxZ+O97SElQs0yvZ9/fGZBhEfZxLEEoA2i/ew+qInYLlPGpw==";

    /**
     * The signature must be Base64 SHA1withRSA over the UTF-16LE bytes of the app's package name,
     * since verify decodes the Base64 form back to those bytes: package "ab" is signed as 61 00 62
     * 00. A mismatch throws LicenseException, and a malformed certificate or signature also
     * throws.
     */
    public Crypto(Context context, String verifySignatureForActivate) throws Exception {
        this.context=context;
        token = new Token(context);
        String strCurrentPkg = context.getPackageName();
        String strB64CurrentPkg = unicodeToBase64(strCurrentPkg);
        X509Certificate x509Cert = Common.convertB64StringToX509Cert(sdkCert);

        Log.wtf("PKI", "Package Name: "+strB64CurrentPkg);
        if (!verify(strB64CurrentPkg, verifySignatureForActivate, x509Cert))
            throw new LicenseException();
    }

    /**
     * Skips the license check; only the context and token are set.
     */
    public Crypto(Context context) {
        this.context=context;
        token = new Token(context);
    }

    /**
     * The pin arguments are not read here, which is why internal callers pass empty strings. Keys
     * with a null or empty stored certificate are skipped, and a certificate that fails to parse
     * throws out of the method.
     */
    public List<X509Certificate2> getAllCertificatesFromToken(String pin, String applicationLevelPin) throws Exception {

        List<X509Certificate2> x509CertList = new ArrayList<>();
        List<String> privateKeyNamesList;

        privateKeyNamesList = token.listPrivateKeyNames();
        for (String privateKeyName:privateKeyNamesList) {
            String strB64Cert = readCertificate(privateKeyName);
            if (strB64Cert != null && !strB64Cert.equals("")) {
                X509Certificate x509Cert = Common.convertB64StringToX509Cert(strB64Cert);
                if (x509Cert != null) {
                    X509Certificate2 x509Cert2 = new X509Certificate2(TokenProvider.RAMZINEH, privateKeyName, x509Cert, true);
                    x509CertList.add(x509Cert2);
                }
            }
        }
        return x509CertList;
    }
    
    public List<X509Certificate2> getIDinCertificatesFromToken(String pin, String applicationLevelPin) throws Exception {
        // Always returns null.
        return null;
    }

    public String unblockPIN(String adminKey, String newPin) throws Exception {
        // The token's integer result code is returned as its decimal string.
        int result = token.unblockPin(adminKey, newPin);
        return String.valueOf(result);
    }

    public String changePIN(String oldPin, String newPin) throws Exception {
        int result = token.changePin(oldPin, newPin);
        return String.valueOf(result);
    }
    
    /**
     * Empty input returns E_INPUT_DATA_NOT_B64. Otherwise each key-transport recipient's serial
     * number is matched against the token's certificates, and the first match decrypts with that
     * certificate's key handler. No match, or any exception, including one from token.cmsDecrypt,
     * ends in E_CMSDECRYPT_DECRYPT_ERROR.
     */
    public String cmsDecrypt(String envelopedDataB64, String pin) throws Exception {
        if (envelopedDataB64.equals(""))
            return String.valueOf(DastineErrorCode.E_INPUT_DATA_NOT_B64.getValue());
        try {
            CMSEnvelopedData envelopedData = new CMSEnvelopedData(Common.convertFromBase64(envelopedDataB64));
            for (RecipientInformation recipient : envelopedData.getRecipientInfos().getRecipients()) {
                // Recipients not identified by a KeyTransRecipientId carry no serial number to
                // match, so they are skipped.
                if (!(recipient.getRID() instanceof KeyTransRecipientId))
                    continue;
                X509Certificate2 certificate = findCertificateForDecryption(((KeyTransRecipientId) recipient.getRID()).getSerialNumber());
                if (certificate != null)
                    return token.cmsDecrypt(recipient, certificate.getKeyHandler(), pin);
            }
        }
        catch (Exception ex) {
            Log.wtf("PKI", ex.toString());
        }
        return String.valueOf(DastineErrorCode.E_CMSDECRYPT_DECRYPT_ERROR.getValue());
    }

    public String sign(String data,String pin,String hashAlgorithm) throws Exception {
	// Check order decides the code: a missing selection is reported before empty data, and a null
	// data string throws inside the try and becomes E_SIGN_GENERATE_SIGNATURE_ERROR.
	try {
           if (selectedCertificate == null)
               return String.valueOf(DastineErrorCode.E_CERTIFICATE_NOT_SELECTED.getValue());

	   if (data.equals(""))
	       return String.valueOf(DastineErrorCode.E_INPUT_DATA_NOT_B64.getValue());

           // Resolves to the four-string overload that takes (data, keyname, hashAlgorithm, pin),
           // so pin and hashAlgorithm swap places compared with this method's parameters.
           return sign(data, selectedCertificate.getKeyHandler(),hashAlgorithm,pin);
        }
        catch (Exception ex){
            Log.wtf("PKI", ex.toString());
            return String.valueOf(DastineErrorCode.E_SIGN_GENERATE_SIGNATURE_ERROR.getValue());
        }
    }

    /**
     * Rescans the token on every call and returns the first certificate whose serial number equals
     * the argument; the issuer is not compared.
     */
    private X509Certificate2 findCertificateForDecryption(BigInteger serialNumber) throws Exception {

        List<X509Certificate2> x509CertList = getAllCertificatesFromToken("","");
        for (X509Certificate2 cert : x509CertList) {
            if (cert.getCertificate().getSerialNumber().equals(serialNumber))
                return cert;
        }
        return null;
    }

    public boolean verify(String originalData,String signature, X509Certificate cert) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException {
        byte[] signatureData = Common.convertFromBase64(originalData);
        byte[] signatureValue;
        try {
            // An undecodable signature becomes a one-byte array, so the failure is reported by
            // Signature.verify rather than by the decoder. A bad originalData still throws from
            // the line above.
            signatureValue = Common.convertFromBase64(signature);
        }
        catch (Exception ex){
            signatureValue=new byte[1];
        }
        PublicKey pubKey=cert.getPublicKey();
        Signature sign= Signature.getInstance("SHA1withRSA");
        // initVerify with a certificate takes its public key, and the JCA checks a critical
        // key-usage extension for digital signature.
        sign.initVerify(cert);
        sign.update(signatureData);
        return sign.verify(signatureValue);
    }

    public static boolean verifyConfig(String originalData,String signature, String strPublicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException, InvalidKeySpecException {
        // Parses a raw key string and defers to the static verify; decoding errors propagate to
        // the caller.
        PublicKey pubKey = Crypto.createPublicKeyFromString(strPublicKey);
        return verify(originalData, signature, pubKey);
    }

    public static PublicKey createPublicKeyFromString(String strPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] publicKeyBytes = Common.convertFromBase64(strPublicKey);
        // Takes bytes 6 to 134 (129 bytes) as the modulus and 137 to 139 (3 bytes) as the
        // exponent. Input shorter than 140 bytes is zero-padded by copyOfRange, or throws if
        // shorter than 6.
        byte[] pubMod = Arrays.copyOfRange(publicKeyBytes, 6, 135);
        byte[] pubExp = Arrays.copyOfRange(publicKeyBytes, 137, 140);
        // BigInteger(byte[]) reads signed big-endian, so a first byte of 0x80 or above yields a
        // negative value.
        BigInteger mod = new BigInteger(pubMod);
        BigInteger exp = new BigInteger(pubExp);

        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(mod, exp);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * Unlike the instance verify, Base64 errors on either argument are not caught and propagate.
     */
    public static boolean verify(String strPlainData,String strSignature, PublicKey pubKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] signatureData = Common.convertFromBase64(strPlainData);
        byte[] signatureValue = Common.convertFromBase64(strSignature);
        Signature sign = Signature.getInstance("SHA1withRSA");
        sign.initVerify(pubKey);
        sign.update(signatureData);
        return sign.verify(signatureValue);
    }
    /**
     * Same checks in the same order as sign. The selected certificate's key handler and X509
     * certificate are passed on, and detached selects a detached signature in the token.
     */
    public String cmsSign(String dataB64, boolean detached, String pin, String hashAlgorithm) throws Exception {
        if (selectedCertificate==null)
            return String.valueOf(DastineErrorCode.E_CERTIFICATE_NOT_SELECTED.getValue());

    	if (dataB64.equals("")) {
            return String.valueOf(DastineErrorCode.E_INPUT_DATA_NOT_B64.getValue());
    	}

        return cmsSign(dataB64,selectedCertificate.getKeyHandler(), selectedCertificate.getCertificate(),hashAlgorithm,detached,pin);
    }

    /**
     * On any decoding failure it returns the enum constant's name via toString, not its numeric
     * value as most methods here do.
     */
    public static String base64ToUnicode(String b64) throws UnsupportedEncodingException {
        try {
            byte[] value = Common.convertFromBase64(b64);
            return new String(value, "UTF-16LE");
        }
        catch (Exception ex)
        {
            return DastineErrorCode.E_INPUT_DATA_NOT_B64.toString();
        }
    }

    public static String unicodeToBase64(String unicodeString) throws UnsupportedEncodingException {
        return Common.convertToBase64(unicodeString.getBytes("UTF-16LE"));
    }

    public String getVersion() {
        Log.wtf("PKI", "Crypto GetVersion");
        return "1.0.0.1";
    }

    /**
     * Only clears the selection; the token and its keys are untouched.
     */
    public String reset() {
        try {
            selectedCertificate = null;
            return String.valueOf(DastineErrorCode.SUCCESSFUL.getValue());
        }
        catch (Exception ex) {
            return String.valueOf(DastineErrorCode.E_UNKNOWN.getValue());
        }
    }


    /**
     * Matches the subject exactly against getSubjectDN().toString(), whose formatting comes from
     * the certificate provider. The first match wins and replaces any earlier selection.
     */
    public String selectCertificateFromTokenBySubject(String subjectDn) throws Exception {

        List<X509Certificate2> pkiCertList = getAllCertificatesFromToken("","");
        for(X509Certificate2 pkiCert:pkiCertList){
            if(pkiCert.getCertificate().getSubjectDN().toString().equals(subjectDn)) {
                selectedCertificate = pkiCert;
                return String.valueOf(DastineErrorCode.SUCCESSFUL.getValue());
            }
        }
        return String.valueOf(DastineErrorCode.E_SELECTCERTIFICATE_NOT_FOUND.getValue());
    }

    /**
     * The serial number alone picks the certificate, so if two issuers use the same serial the
     * first listed is selected.
     */
    public String selectCertificateFromTokenBySerialNumber(BigInteger serialNumber) throws Exception {
        List<X509Certificate2> pkiCertList = getAllCertificatesFromToken("","");
        for(X509Certificate2 pkiCert:pkiCertList){
            if(pkiCert.getCertificate().getSerialNumber().equals(serialNumber)) {
                selectedCertificate = pkiCert;
                return String.valueOf(DastineErrorCode.SUCCESSFUL.getValue());
            }
        }
        return String.valueOf(DastineErrorCode.E_SELECTCERTIFICATE_NOT_FOUND.getValue());
    }

    /**
     * The selected certificate is returned as Base64 of its DER encoding.
     */
    public String getSelectedCertificate() throws CertificateEncodingException {
        if (selectedCertificate != null)
            return Common.convertToBase64(selectedCertificate.getCertificate().getEncoded());
        else
            return String.valueOf(DastineErrorCode.E_CERTIFICATE_NOT_SELECTED.getValue());
    }


    public String readFaceImage(String pin) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String readPrintedInformation(String pin) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String readFingerprintImage(String pin) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }


    public String readSignatureImage(String pin) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String readExtendedPrintedData(String pin) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String setRemoveEvent(Handler handler) {
        //NOT SUPPORTED
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String setPermisionEvent(Handler handler) {
        //NOT SUPPORTED
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String readCustomField(String customFieldName, String pin) {
        //NOT SUPPORTED
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String readValidationData(String pin) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String readCardSerialNumber() throws Exception {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }

    public String importIssuedCertificate(String b64Certificate) {
        return String.valueOf(DastineErrorCode.E_NOT_SUPPORTED.getValue());
    }


    /**
     * Each subject is followed by "|", leaving a trailing separator: subjects "CN=A" and "CN=B"
     * give "CN=A|CN=B|". The joined text is returned as UTF-16LE Base64, and an empty token gives
     * "".
     */
    public String findCertificateFromToken() throws  Exception{
        String subjectList = "";
        List<X509Certificate2> x509CertList = getAllCertificatesFromToken("", "");
        for (X509Certificate2 cert : x509CertList) {
            subjectList += cert.getCertificate().getSubjectDN().toString() + "|" ;
        }
        return unicodeToBase64(subjectList);
    }

    /**
     * Same matching as selectCertificateFromTokenBySubject, but results are enum names via
     * toString and the not-found case uses E_SELECTCERTIFICATE_NO_CERTIFICATE_ON_TOKEN.
     */
    public String selectCertificateBySubject(String subject) throws Exception  {

        List<X509Certificate2> pkiCertList = getAllCertificatesFromToken("", "");
        for(X509Certificate2 pkiCert:pkiCertList){
            if(pkiCert.getCertificate().getSubjectDN().toString().equals(subject)) {
                selectedCertificate = pkiCert;
                return DastineErrorCode.SUCCESSFUL.toString();
            }
        }
        return DastineErrorCode.E_SELECTCERTIFICATE_NO_CERTIFICATE_ON_TOKEN.toString();
    }


    /**
     * Native methods need their implementing library loaded into the process; otherwise calling
     * them throws UnsatisfiedLinkError.
     */
    public native String stringFromJNI();
    private native byte[] returnArray(byte[] arrayConst);

    public KeyPair generateKey(String keyname) {
        return token.generateKeyPair(keyname);
    }

    public String generateCSR(KeyPair keyPair, UserData subject, String commonNameSuffix, String pkiCode) {
        return token.generateCSR(keyPair, subject, commonNameSuffix, pkiCode);
    }

    public String sign(String toBeSigned, PrivateKey privateKey, String hashAlgorithm) throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        return token.sign(toBeSigned, privateKey, hashAlgorithm);
    }

    public void initializeToken(String pin, String adminKey) throws Exception {
        token.initializeToken(pin, adminKey);
    }

    public int isTokenInitialized() throws UnrecoverableEntryException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        //returns 0 if the token is not initialized, 1 if the token has keypairs but not protected by a PIN
        //2 if the token is protected by a PIN but has no keypairs and 3 if the token is both protected and has at least one keypair
        int hasKeyPair = listPrivateKeys().size() > 0 ? 1 : 0;
        boolean isProtected = token.isTokenProtected();
        if (hasKeyPair != 0 && isProtected) {
            return 3;
        } else {
            if (hasKeyPair != 0) {
                return 1;
            } else {
                return isProtected ? 2 : 0;
            }
        }
    }

    /**
     * Overload with a pin; the one below omits it and forwards to the token's matching overload.
     */
    public String generateKeyPairAndCsr(String keyName, KeyAlgorithm keyAlgorithm, int keySize, UserData subject, String commonNameSuffix, String pin, String pkiCode) {
        return token.generateKeyPairAndCsr(keyName, keyAlgorithm, keySize, subject, commonNameSuffix, pin, pkiCode);
    }

    public String generateKeyPairAndCsr(String keyName, KeyAlgorithm keyAlgorithm, int keySize, UserData subject, String commonNameSuffix, String pkiCode) {
        return token.generateKeyPairAndCsr(keyName, keyAlgorithm, keySize, subject, commonNameSuffix, pkiCode);
    }

    public String importCertificate(String alias, String certificate, String pin) {
        return token.importCertificate(alias,certificate,pin);
    }

    public String readCertificate(String keyname) {
        return token.readCertificate(keyname);
    }

    public List<String> listPrivateKeys() throws UnrecoverableEntryException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        return token.listPrivateKeyNames();
    }

    /**
     * Target of the selected-certificate sign, with the key handler passed as keyname.
     */
    public String sign(String toBeSigned, String keyname, String hashAlgorithm, String pin) throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        return token.sign(toBeSigned,keyname,hashAlgorithm,pin);
    }

    /**
     * Target of the selected-certificate cmsSign.
     */
    public String cmsSign(String toBeSigned, String keyname, X509Certificate certificate, String hashAlgorithm, boolean detachSignature, String pin) throws IOException {
        return token.cmsSign(toBeSigned,keyname,certificate,hashAlgorithm,detachSignature,pin);
    }

    public PrivateKey getPrivateKey(String keyName) {
        return token.getPrivateKey(keyName);
    }

    /**
     * selectedCertificate is not cleared here, so if it refers to the deleted key, later sign
     * calls still pass that key name.
     */
    public boolean deleteKey(String keyName) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        return token.deleteKey(keyName);
    }
}
