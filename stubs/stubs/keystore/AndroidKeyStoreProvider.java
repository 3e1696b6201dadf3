/*
 * Stand-in for the device's Android keystore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with a KeyStore kept in memory for the life of the process and an RSA
 * KeyPairGenerator that takes the KeyGenParameterSpec the app passes and stores the new pair under
 * its alias with a self-signed certificate. It also answers KeyManagerFactory "X509", a name the
 * device's TLS provider serves and the JVM's does not, by handing on to the JVM's PKIX one.
 * Only the host side (tests, the launcher) installs it, as the platform does on a device.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * Entries live only in this process's memory, whereas the device keystore keeps them across
     * restarts.
     */
    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyManagerFactory.X509", X509KeyManagerFactory.class.getName());
    }

    /**
     * Registers a fresh, empty keystore, as on a newly set up device.
     */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
                    if (e.getValue().chain != null && e.getValue().chain[0].equals(cert))
                        return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android keystore is not written to streams");
        }

        /**
         * Any stream and password are ignored here, whereas the Android keystore refuses a
         * non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Pass a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Only the alias, key size and certificate fields of the spec are read; purposes, digests,
         * paddings and user authentication are ignored, whereas the Android keystore enforces them
         * on every use of the key.
         */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                BigInteger serial = spec.getCertificateSerialNumber() != null ? spec.getCertificateSerialNumber() : BigInteger.ONE;
                Date notBefore = spec.getCertificateNotBefore() != null ? spec.getCertificateNotBefore() : new Date(0);
                Date notAfter = spec.getCertificateNotAfter() != null ? spec.getCertificateNotAfter() : new Date(2461449600000L);
                javax.security.auth.x500.X500Principal subject = spec.getCertificateSubject() != null
                        ? spec.getCertificateSubject() : new javax.security.auth.x500.X500Principal("CN=fake");
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                // The stored private key is an ordinary software key whose encoding can be read,
                // whereas a private key from the Android keystore gives no encoding.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (Exception ex) {
                throw new IllegalStateException("Key pair generation failed", ex);
            }
        }
    }

    public static final class X509KeyManagerFactory extends KeyManagerFactorySpi {
        private final KeyManagerFactory delegate;

        public X509KeyManagerFactory() throws java.security.NoSuchAlgorithmException {
            delegate = KeyManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws java.security.KeyStoreException,
                java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
            delegate.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            delegate.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return delegate.getKeyManagers();
        }
    }
}
