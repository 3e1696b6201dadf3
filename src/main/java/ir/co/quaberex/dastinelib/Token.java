package ir.co.quaberex.dastinelib;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Central class of soft token. It uses other classes to provide required functionality.
 */
class Token {

    /**
     * Every PIN and key call passes this context on. Each Token creates its own CryptoUtils and
     * PINManagement.
     */
    public Token(Context context) {
        this.context = context;
        this.cryptoUtils = new CryptoUtils();
        pinManager = new PINManagement();
    }

    /**
     * This method unblock blocked pin using admin secret.
     *
     * @param adminKey Admin key
     * @param newPin   New pin
     * @return Returns SUCCESSFUL if pin has changed else error code
     */
    public int unblockPin(String adminKey, String newPin) {
        int result;
        try {
            // verifyAdminKey returns SUCCESSFUL on a match. Any other value is reported as
            // E_WRONG_PIN, the same code a wrong PIN gives.
            result = pinManager.verifyAdminKey(adminKey, context);
            if (result == DastineErrorCode.SUCCESSFUL.getValue()) {
                // The new PIN is stored only after the admin key matched. A failure while storing
                // ends in E_CHANGEPIN_ERROR.
                pinManager.storePin(newPin, context);
                return DastineErrorCode.SUCCESSFUL.getValue();
            } else {
                return DastineErrorCode.E_WRONG_PIN.getValue();
            }
        } catch (UnsupportedEncodingException ex) {
            return DastineErrorCode.E_WRONG_PIN.getValue();
        } catch (Exception ex) {
            return DastineErrorCode.E_CHANGEPIN_ERROR.getValue();
        }
    }

    /**
     * This method changes pin.
     *
     * @param oldPin Old pin
     * @param newPin New pin
     * @return Returns SUCCESSFUL if pin has changed else error code.
     */
    public int changePin(String oldPin, String newPin) {
        int result;
        try {
            // The old PIN must verify to SUCCESSFUL before the new one is stored. Any other result
            // leaves the stored PIN unchanged.
            result = pinManager.verifyPin(oldPin, context);
            if (result == DastineErrorCode.SUCCESSFUL.getValue()) {
                pinManager.storePin(newPin, context);
                return DastineErrorCode.SUCCESSFUL.getValue();
            } else {
                return DastineErrorCode.E_WRONG_PIN.getValue();
            }
        } catch (UnsupportedEncodingException ex) {
            return DastineErrorCode.E_WRONG_PIN.getValue();
        } catch (Exception ex) {
            return DastineErrorCode.E_CHANGEPIN_ERROR.getValue();
        }
    }

    /**
     * Generates the application key and sets the pin and admin secret.
     *
     * @param pin       Pin
     * @param adminKey  Admin key
     * @throws Exception
     */
    public void initializeToken(String pin, String adminKey) throws Exception {
        // Generating application key.
        cryptoUtils.generateAppKey(context);
        // storing pin.
        pinManager.storePin(pin, context);
        // storing admin key.
        pinManager.storeAdminKey(adminKey, context);
    }

    /**
     * Generates a key pair.
     *
     * @param entryAlias Key Alias
     * @return Key pair
     */
    public KeyPair generateKeyPair(String entryAlias) {
        // The key is always RSA with a 2048-bit size, whatever key type the caller may want.
        return cryptoUtils.generateKey(context, entryAlias, KeyAlgorithm.RSA, 2048);
    }

    /**
     * Generates a hased message.
     *
     * @param message Message
     * @return Hashed message
     */
    public static byte[] generateHash(String algorithm, byte[] message) {
        // The algorithm name goes straight to MessageDigest, e.g. "SHA-256", which gives a 32-byte
        // digest.
        MessageDigest instance = null;
        try {
            instance = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return instance.digest(message);
    }

    /**
     * Generates a CSR with a suffix for operation uses.
     *
     * @param keyPair          Key pair
     * @param userInfo         User info
     * @param commonNameSuffix Suffix
     * @return CSR as base64 string
     */
    public String generateCSR(KeyPair keyPair, UserData userInfo, String commonNameSuffix, String pkiCode) {
        // The subject layout depends on pkiCode. A null pkiCode makes the switch throw, and every
        // exception in this method ends in an empty string being returned.
        X500Name x500Name;

        try {
            X500NameBuilder builder;
            switch (pkiCode) {
                // For "Namad", the country is always "IR". The CN is the Persian first and last
                // name plus " - " and the agency serial, and serialNumber holds the agency serial,
                // not the national code. No organization RDNs are added.
                case "Namad":
                    builder = new X500NameBuilder(BCStyle.INSTANCE);
                    builder.addRDN(ECommerceSubject.countryName, "IR")
                            .addRDN(ECommerceSubject.commonName, userInfo.getFaFirstName() + " " + userInfo.getFaLastName() + " - " + userInfo.getAgencySerialNumber())
                            .addRDN(ECommerceSubject.serialNumber, userInfo.getAgencySerialNumber())
                            .addRDN(ECommerceSubject.surName, userInfo.getFaLastName())
                            .addRDN(ECommerceSubject.givenName, userInfo.getFaFirstName());

                    if (userInfo.getEmail() != null && !userInfo.getEmail().equals(""))
                        builder.addRDN(ECommerceSubject.EmailAddress, userInfo.getEmail());
                    else
                        builder.addRDN(ECommerceSubject.EmailAddress, userInfo.getNationalCode() + "@iran.ir");
                    break;
                // "PKA5" and the default branch build the same subject, so a change to one must be
                // repeated in the other. The email RDN here uses emailAddrress, not the
                // EmailAddress constant used for Namad.
                case "PKA5":
                    builder = new X500NameBuilder(BCStyle.INSTANCE);
                    // The CN joins the Latin first name, Latin last name and suffix with single
                    // spaces, e.g. "A", "B" and "S" give "A B S".
                    builder.addRDN(ECommerceSubject.countryName, userInfo.getCountry())
                            .addRDN(ECommerceSubject.organization, userInfo.getOrganization())
                            .addRDN(ECommerceSubject.commonName, userInfo.getLaFirstName() + " " + userInfo.getLaLastName() + " " + commonNameSuffix)
                            .addRDN(ECommerceSubject.serialNumber, userInfo.getNationalCode())
                            .addRDN(ECommerceSubject.surName, userInfo.getFaLastName())
                            .addRDN(ECommerceSubject.givenName, userInfo.getFaFirstName())
                            .addRDN(ECommerceSubject.stateOrProvinceName, userInfo.getState())
                            .addRDN(ECommerceSubject.localityName, userInfo.getCity());

                    if (userInfo.getEmail() != null && !userInfo.getEmail().equals(""))
                        builder.addRDN(ECommerceSubject.emailAddrress, userInfo.getEmail());

                    // The mobile number never goes into the subject as typed. Its UTF-16LE bytes
                    // are hashed with SHA-256 and hex-encoded, so "0912" is hashed as 8 bytes.
                    // Changing the charset or hash changes the value.
                    if (userInfo.getMobileNo() != null && !userInfo.getMobileNo().equals(""))
                        builder.addRDN(ECommerceSubject.telephoneNumber, Common.byteArrayToHexString(generateHash("SHA-256", userInfo.getMobileNo().getBytes(StandardCharsets.UTF_16LE))));

                    // Title, organization identifier and OU RDNs are appended after email and
                    // phone. RDNs appear in the subject in the order they are added.
                    evaluateOrganization(builder, userInfo);
                    break;
                default:
                    builder = new X500NameBuilder(BCStyle.INSTANCE);
                    builder.addRDN(ECommerceSubject.countryName, userInfo.getCountry())
                            .addRDN(ECommerceSubject.organization, userInfo.getOrganization())
                            .addRDN(ECommerceSubject.commonName, userInfo.getLaFirstName() + " " + userInfo.getLaLastName() + " " + commonNameSuffix)
                            .addRDN(ECommerceSubject.serialNumber, userInfo.getNationalCode())
                            .addRDN(ECommerceSubject.surName, userInfo.getFaLastName())
                            .addRDN(ECommerceSubject.givenName, userInfo.getFaFirstName())
                            .addRDN(ECommerceSubject.stateOrProvinceName, userInfo.getState())
                            .addRDN(ECommerceSubject.localityName, userInfo.getCity());

                    if (userInfo.getEmail() != null && !userInfo.getEmail().equals(""))
                        builder.addRDN(ECommerceSubject.emailAddrress, userInfo.getEmail());

                    if (userInfo.getMobileNo() != null && !userInfo.getMobileNo().equals(""))
                        builder.addRDN(ECommerceSubject.telephoneNumber, Common.byteArrayToHexString(generateHash("SHA-256", userInfo.getMobileNo().getBytes(StandardCharsets.UTF_16LE))));

                    evaluateOrganization(builder, userInfo);
                    break;
            }
            // Build only after every branch has added all of its RDNs.
            x500Name = builder.build();

            String signatureAlgorithm;
            // A private key reporting "RSA" is signed with SHA512withRSA. Every other key
            // algorithm is signed as ECDSA.
            if (keyPair.getPrivate().getAlgorithm().equals("RSA"))
                signatureAlgorithm = "SHA512withRSA";
            else
                signatureAlgorithm = "SHA512withECDSA";

            ContentSigner signGen = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());

            // The request carries only the subject and the public key. The private key is used
            // only by the signer.
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Name, keyPair.getPublic());
            ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();

            // This DER value is parsed as-is and becomes the value of the keyUsage extension,
            // which is marked critical.
            ASN1InputStream ais = new ASN1InputStream(Common.convertFromBase64("AwIHgA=="));
            ASN1Primitive primitive = ais.readObject();

            extensionsGenerator.addExtension(Extension.keyUsage, true, primitive);
            // The extension generator already holds the parsed primitive, so the stream can be
            // closed here.
            ais.close();

            // Requested extensions travel as the PKCS#9 extensionRequest attribute inside the
            // PKCS#10 request.
            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());

            // Signing happens here and covers the subject, key and attributes added above.
            PKCS10CertificationRequest csr = p10Builder.build(signGen);

            // Line breaks are removed so the base64 result is always a single line.
            return Common.convertToBase64(csr.getEncoded()).replace("\n", "").replace("\r", "");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // An empty string is this method's only failure value. It is not an error code.
        return "";
    }

    /**
     * This method signs the data using private key.
     *
     * @param combinedData Combined data
     * @param algorithm    Algorithm name
     * @return Return signature value in base64 format
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public String sign(String combinedData, PrivateKey privateKey, String algorithm)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // No PIN check is done. The caller supplies the key directly.
        return cryptoUtils.sign(context, combinedData, privateKey, algorithm);
    }

    /**
     * This method signs the data using the private key of the alias after verifying pin.
     *
     * @param combinedData Combined data
     * @param alias        Alias of private key
     * @return Return signature value in base64 format.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public String sign(String combinedData, String alias, String algorithm, String pin)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Verifies pin.
        try {
            // A nonzero result and an exception both return E_WRONG_PIN as text. The caller gets a
            // signature or an error code in the same String.
            if (pinManager.verifyPin(pin, context) != DastineErrorCode.SUCCESSFUL.getValue()) {
                return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
            }
        } catch (Exception ex) {
            return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
        }

        // The key is looked up only after the PIN has passed.
        PrivateKey privateKey = cryptoUtils.getPrivateKey(alias);
        return cryptoUtils.sign(context, combinedData, privateKey, algorithm);
    }

    /**
     * This method signs the data with CMS contained.
     *
     * @param combinedData  Data to sign.
     * @param certificate   Certificate of signer.
     * @param hashAlgorithm Hash algorithm.
     * @param isDetached    If set to true, signature is detached.
     * @param pin           Pin
     * @return Returns CMS signature as base64 string
     * @throws IOException
     */
    public String cmsSign(String combinedData, String alias, X509Certificate certificate, String hashAlgorithm, boolean isDetached, String pin)
            throws IOException {
        // Verifies pin.
        try {
            // The PIN is checked before the key is fetched. A failure returns the error code as
            // text in place of the base64 CMS.
            if (pinManager.verifyPin(pin, context) != DastineErrorCode.SUCCESSFUL.getValue()) {
                return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
            }
        } catch (Exception ex) {
            return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
        }

        PrivateKey privateKey = cryptoUtils.getPrivateKey(alias);
        return cryptoUtils.cmsSign(context, combinedData, privateKey, certificate, hashAlgorithm, isDetached);
    }

    /**
     * This method decrypts the content of a CMS EnvelopedData recipient with the private key of
     * the alias after verifying pin.
     *
     * @param recipient Recipient of the token's certificate.
     * @param alias     Alias of private key
     * @param pin       Pin
     * @return Returns the content as base64 string, or an error code.
     */
    public String cmsDecrypt(RecipientInformation recipient, String alias, String pin) {
        // Verifies pin.
        try {
            if (pinManager.verifyPin(pin, context) != DastineErrorCode.SUCCESSFUL.getValue()) {
                return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
            }
        } catch (Exception ex) {
            return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
        }

        PrivateKey privateKey = cryptoUtils.getPrivateKey(alias);
        return cryptoUtils.cmsDecrypt(context, recipient, privateKey);
    }

    /**
     * This method generates a key pair and a CSR in base64 format after verifying pin.
     *
     * @param alias            Alias of key pair
     * @param keyAlgorithm     Key algorithm
     * @param keySize          Key size
     * @param userInfo         User information
     * @param commonNameSuffix Suffix for common name
     * @param pin              Pin
     * @return CSR in base64 format
     */
    public String generateKeyPairAndCsr(String alias, KeyAlgorithm keyAlgorithm, int keySize,
                                        UserData userInfo, String commonNameSuffix, String pin, String pkiCode) {
        // Verifies pin.
        try {
            // The PIN is checked before key generation, so a wrong PIN creates no key under the
            // alias.
            if (pinManager.verifyPin(pin, context) != DastineErrorCode.SUCCESSFUL.getValue()) {
                return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
            }
        } catch (Exception ex) {
            return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
        }

        // The key stays under the alias even when CSR generation then fails and returns an empty
        // string.
        KeyPair keyPair = cryptoUtils.generateKey(context, alias, keyAlgorithm, keySize);
        return generateCSR(keyPair, userInfo, commonNameSuffix, pkiCode);
    }

    /**
     * This method generates a key pair and a CSR in base64 format.
     *
     * @param alias        Alias of key pair
     * @param keyAlgorithm Key algorithm
     * @param keySize      Key size
     * @param uData        User information
     * @return CSR in base64 format
     */
    public String generateKeyPairAndCsr(String alias, KeyAlgorithm keyAlgorithm, int keySize,
                                        UserData uData, String commonNameSuffix, String pkiCode) {
        // This variant generates the key and CSR without any PIN check.
        KeyPair keyPair = cryptoUtils.generateKey(context, alias, keyAlgorithm, keySize);
        return generateCSR(keyPair, uData, commonNameSuffix, pkiCode);
    }

    /**
     * This method stores the certificate in token.
     *
     * @param alias       Alias of key pair
     * @param certificate Certificate
     * @param pin         Pin
     * @return Returns the result of storing the certificate, or an error code for a wrong pin.
     */
    public String importCertificate(String alias, String certificate, String pin) {
        // Verifies pin.
        try {
            // The certificate is saved only after the PIN verifies. The numeric result of saving
            // is returned as text.
            if (pinManager.verifyPin(pin, context) != DastineErrorCode.SUCCESSFUL.getValue()) {
                return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
            }
        } catch (Exception ex) {
            return String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue());
        }

        int result = SharedPrefrenceHelper.saveCertificate(context, alias, certificate);
        return String.valueOf(result);
    }

    /**
     * Reads certificate.
     *
     * @param alias Alias key
     * @return Returns Certificate
     */
    public String readCertificate(String alias) {
        // Reading a certificate needs no PIN.
        return SharedPrefrenceHelper.restoreCertificate(context, alias);
    }

    /**
     * This method returns list of private key entry alias.
     *
     * @return List of names
     * @throws UnrecoverableEntryException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public List<String> listPrivateKeyNames() throws UnrecoverableEntryException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        return cryptoUtils.listPrivateKeyNames();
    }

    /**
     * Check out if the pin code exists.
     *
     * @return Returns true if pin exists else returns false
     */
    public boolean isTokenProtected() {
        return pinManager.isProtected(context);
    }

    /**
     * Get the private key with its alias.
     *
     * @param alias Alias
     * @return Returns private key
     */
    PrivateKey getPrivateKey(String alias) {
        return cryptoUtils.getPrivateKey(alias);
    }

    /**
     * This method deletes key.
     *
     * @param alias Alias of key
     * @return True if key has deleted
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public boolean deleteKey(String alias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        return cryptoUtils.deleteKey(alias);
    }

    // region: Private methods.

    /**
     * Evaluate organization data.
     *
     * @param builder          X500NameBuilder
     * @param pkiIdentityModel Identity model.
     */
    private void evaluateOrganization(X500NameBuilder builder, UserData pkiIdentityModel) {
        //0 Govermental or 1 Non Goverrnmental
        if (pkiIdentityModel.getOrganization().equals("Governmental") ||
                pkiIdentityModel.getOrganization().equals("NonGovernmental")) {
            // Only the exact words "Governmental" and "NonGovernmental" match, not the codes "0"
            // and "1". Only UserData's 19-argument constructor converts codes into these words;
            // the others store the value as given.
            builder.addRDN(ECommerceSubject.title, pkiIdentityModel.getTitle())
                    .addRDN(ECommerceSubject.organizationIdentifier, pkiIdentityModel.getoId())
                    .addRDN(ECommerceSubject.organizationUnit, pkiIdentityModel.getOu1());
            // OU1 is always added when this block runs. OU2 to OU4 are added in order and skipped
            // when null or empty.
            if (pkiIdentityModel.getOu2() != null && !pkiIdentityModel.getOu2().equals(""))
                builder.addRDN(ECommerceSubject.organizationUnit, pkiIdentityModel.getOu2());
            if (pkiIdentityModel.getOu3() != null && !pkiIdentityModel.getOu3().equals(""))
                builder.addRDN(ECommerceSubject.organizationUnit, pkiIdentityModel.getOu3());
            if (pkiIdentityModel.getOu4() != null && !pkiIdentityModel.getOu4().equals(""))
                builder.addRDN(ECommerceSubject.organizationUnit, pkiIdentityModel.getOu4());
        }
    }

    // Private fields
    private CryptoUtils cryptoUtils;
    private PINManagement pinManager;
    private Context context;

    // endregion
}
