/*
 * Pairs a certificate with the token provider and the key alias it belongs to, plus two flags for
 * its status and revocation. The shorter constructors chain into the five-argument one, so a
 * certificate built with only provider, alias and content starts with status true and isRevoked
 * false.
 */
package ir.co.quaberex.dastinelib;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * Represents X509 certificate for 'Dastine Soft Token'.
 */
public class X509Certificate2 implements Serializable {
    private static final long serialVersionUID = 7953912279297289766L;

    /**
     * Chains with status true, and the four-argument form then supplies isRevoked false.
     */
    public X509Certificate2(TokenProvider tokenProvider, String alias, X509Certificate certificateContent) {
        this(tokenProvider, alias, certificateContent, true);
    }

    public X509Certificate2(TokenProvider tokenProvider, String alias, X509Certificate certificateContent, boolean status) {
        this(tokenProvider, alias, certificateContent, status, false);
    }

    public X509Certificate2(TokenProvider tokenProvider, String alias, X509Certificate certificateContent, boolean status, boolean isRevoked) {
        this.provider = tokenProvider;
        this.certificate = certificateContent;
        // The key alias is kept as keyHandler and read back through getKeyHandler.
        this.keyHandler = alias;
        this.status = status;
        this.isRevoked = isRevoked;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getKeyHandler() {
        return keyHandler;
    }

    public TokenProvider getProvider() {
        return provider;
    }

    public boolean getStatus() {
        return status;
    }

    public boolean isRevoked() {
        return isRevoked;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setKeyHandler(String keyHandler) {
        this.keyHandler = keyHandler;
    }

    public void setProvider(TokenProvider provider) {
        this.provider = provider;
    }

    public void setRevoked(boolean revoked) {
        isRevoked = revoked;
    }

    // Private fields
    private String keyHandler;
    /**
     * Has no setter, so it keeps the value given at construction.
     */
    private boolean status;
    private boolean isRevoked;
    private X509Certificate certificate;
    private TokenProvider provider;
}
