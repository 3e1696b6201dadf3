/*
 * Static helpers used across the package: hex and Base64 encoding, SHA-1 hashing, X.509 parsing
 * and date checks, PKCS#12 loading from app assets, and provider and locale setup. The methods are
 * mostly independent of each other. getSha1Thunbprint feeds SHA1Hash into convertToBase64, and
 * convertB64StringToX509Cert feeds convertFromBase64 into a CertificateFactory. Both PKCS#12
 * readers open an asset, load it with the given password, and stop at the first alias that is a
 * key entry, so an archive holding several keys yields only the one its enumeration lists first.
 */
package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

class Common {
    /**
     * Uppercase digit table indexed by a nibble value 0 to 15; byteArrayToHexString reads from it,
     * convertToHex does not.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Emits two lowercase hex characters per byte, high nibble first, so {0xAB, 0x05} gives
     * "ab05"; the result differs in case from byteArrayToHexString for the same bytes.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte datum : data) {
            int hexChar;
            // The byte is sign-extended to int before the shift, so the mask is what keeps the
            // value in 0 to 15: (byte)0xF0 is -16, shifts to 0x0FFFFFFF, and masks to 15.
            int nibble = (datum >>> 4) & 0x0F;
            int counter = 0;
            // The body runs exactly twice: the test sees counter 0 (passes, low nibble next) and
            // then counter 1 (fails).
            do {
                if (0 <= nibble && nibble <= 9)
                    hexChar = '0' + nibble;
                else
                    hexChar = 'a' + (nibble - 10);

                builder.append((char)hexChar);
                // Prepares the low nibble for the second pass; the value assigned after the second
                // pass is never read.
                nibble = datum & 0x0F;
            } while(counter++ < 1);
        }
        return builder.toString();
    }

    /**
     * Produces uppercase hex in an array sized at exactly two characters per byte, so {0x0F,
     * (byte)0xA0} gives "0FA0" and an empty array gives "".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so v >>> 4 and v & 0x0F both
            // index within hexArray's 16 entries.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Acts only while no provider named "SC" is installed, so repeated calls leave the provider
     * list as it is after the first call; the insert puts the provider at top priority.
     */
    protected static void registerBCProvider() {
        if (Security.getProvider("SC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.getProviders();
    }

    /**
     * Removes the provider by the same name that registerBCProvider checks; when it is absent
     * nothing changes.
     */
    protected static void removeBCProvider() {
        if (Security.getProvider("SC") != null)
            Security.removeProvider("SC");
        Security.getProviders();
    }

    /**
     * Digests the whole array in one update and returns the 20-byte SHA-1 value.
     */
    public static byte[] SHA1Hash(byte[] data) throws NoSuchAlgorithmException,UnsupportedEncodingException{
        MessageDigest md=MessageDigest.getInstance("SHA-1");
        md.update(data,0, data.length);
        return md.digest();
    }

    /**
     * Returns the key of the first key entry in the asset's PKCS#12 store, using the same password
     * for the store and the key. Returns null when there is no key entry, or when an IOException
     * or UnrecoverableEntryException is caught, which covers a missing asset and a failed load.
     */
    public static PrivateKey getPrivateKeyFromPKCS12 (String filename, String password, Context context)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream file = assetManager.open(filename);
            if (file != null)
            {
                Log.d("Dastine", "It worked!");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(file,password.toCharArray());
            // KeyStore.load has already read the stream, so the asset is closed before the aliases
            // are walked; on an exception above, this line is skipped.
            file.close();
            Enumeration<String> aliases = keyStore.aliases();
            // "First" means first in the keystore's own alias order; entries that hold only a
            // certificate are passed over.
            for (;aliases.hasMoreElements();)
            {
                String alias= aliases.nextElement();
                if (keyStore.isKeyEntry(alias)){
                    return (PrivateKey)keyStore.getKey(alias,password.toCharArray());
                }
            }
        } catch (IOException | UnrecoverableEntryException e) {
        }
        return null;
    }

    /**
     * Mirrors getPrivateKeyFromPKCS12 but returns the certificate of the first key entry. A
     * failure reading that certificate is printed and gives null, as does an IOException while
     * opening or loading.
     */
    public static Certificate getCertificateFromFile(String filename, String password, Context context) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        Certificate certificate=null;
        AssetManager assetManager = context.getAssets();
        try {
            InputStream file = assetManager.open(filename);
            if (file != null)
            {
                Log.d("Dastine", "It worked!");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(file,password.toCharArray());
            file.close();
            Enumeration<String> aliases = keyStore.aliases();
            for (;aliases.hasMoreElements();)
            {
                String alias= aliases.nextElement();
                if (keyStore.isKeyEntry(alias)){
                    try {
                        certificate=keyStore.getCertificate(alias);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        certificate=null;
                    }
                    return certificate;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an RSA private key from the fixed decimal modulus and exponent below through
     * RSAPrivateKeySpec, without CRT parameters.
     */
    public static PrivateKey createPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        BigInteger modulus = new BigInteger("134635724944943239892067268239889451285557842279566321879997552606471857905954707741954884874178052763400876145399700255143618935902504295722803685713783516280344098584551748841091483100808715348472229745223864236039330662966001275337482846077515222207128369145137026138842136276504064739795788175630252598073");
        BigInteger prvExp = new BigInteger("PRIVATE_EXPONENT_PLACEHOLDER");
        RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(modulus, prvExp);
        return kf.generatePrivate(privKeySpec);
    }

    /**
     * Returns the other argument itself, not a copy, when one side is empty, so the caller may
     * share the array; two empty arrays return b. {1,2} and {3} give a new array {1,2,3}.
     */
    public static byte[] concatByteArray(byte[] a, byte[] b) {
        if (a.length == 0)
            return b;
        if (b.length == 0)
            return a;
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static byte[] convertFromBase64(String input) {
        return Base64.decode(input);
    }

    public static String convertToBase64(byte[] input) {
        return Base64.toBase64String(input);
    }

    /**
     * Encodes the text as UTF-16LE without a byte-order mark, two bytes per BMP character, then
     * Base64: "A" becomes 41 00 and then "QQA=".
     */
    public static String unicodeToBase64(String input) throws UnsupportedEncodingException {
        return Base64.toBase64String(input.getBytes("UTF-16LE"));
    }

    public static String getValidDate(X509Certificate cert){
        // Date.toString uses the default time zone and a fixed English layout, not the locale set
        // by setLocale.
        return cert.getNotAfter().toString();
    }

    public static String getSha1Thunbprint(X509Certificate cert) throws CertificateEncodingException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // Hashes the certificate's DER encoding; the 20-byte digest is returned as Base64 (28
        // characters), not hex.
        byte[] hashValue = SHA1Hash(cert.getEncoded());
        return convertToBase64(hashValue);
    }

    public static boolean isCertValid(X509Certificate cert) {
        try {
            // Checks against the current time; an expired or not-yet-valid certificate throws, and
            // that exception is mapped to false.
            cert.checkValidity();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isCertPendingExpired(X509Certificate cert) {
        final Date now = Calendar.getInstance().getTime();
        long diffInMillis = cert.getNotAfter().getTime() - now.getTime();
        // Integer division truncates toward zero to whole days: 29 days 23 hours gives 29 (true),
        // 30 days 1 hour gives 30 (false), and a certificate expired by 2 days gives -2, so
        // expired certificates also count as pending.
        long days = diffInMillis/1000/60/60/24;
        if (days < 30)
            return true;
        else
            return false;
    }

    public static void setLocale(Locale locale, Context context) {
        // Changes the process-wide default locale as well as the configuration of the given
        // context's resources.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public static X509Certificate convertB64StringToX509Cert(String input) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(convertFromBase64(input));
        // generateCertificate parses the decoded bytes; anything that is not a certificate throws
        // CertificateException to the caller.
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
        return cert;
    }
}
