/*
 * Defines object identifiers for distinguished-name attributes as public constants on a subclass
 * of the spongycastle X509Name. The class adds no constructors or methods, so it serves only as a
 * holder for these identifiers alongside the ones it inherits.
 */
package ir.co.quaberex.dastinelib;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.X509Name;

class ECommerceSubject extends X509Name {
    /**
     * The 2.5.4 identifiers are the standard X.520 attribute types, from country through locality,
     * title and organizational unit.
     */
    public static final ASN1ObjectIdentifier countryName = new ASN1ObjectIdentifier("2.5.4.6");
    public static final ASN1ObjectIdentifier organization = new ASN1ObjectIdentifier("2.5.4.10");
    public static final ASN1ObjectIdentifier commonName = new ASN1ObjectIdentifier("2.5.4.3");
    public static final ASN1ObjectIdentifier serialNumber = new ASN1ObjectIdentifier("2.5.4.5");
    public static final ASN1ObjectIdentifier surName = new ASN1ObjectIdentifier("2.5.4.4");
    public static final ASN1ObjectIdentifier givenName = new ASN1ObjectIdentifier("2.5.4.42");
    public static final ASN1ObjectIdentifier stateOrProvinceName = new ASN1ObjectIdentifier("2.5.4.8");
    public static final ASN1ObjectIdentifier localityName = new ASN1ObjectIdentifier("2.5.4.7");

    /**
     * These identifiers lie outside the 2.5.4 arc, so they are not standard subject-name
     * attributes; their names describe enrolment and client details.
     */
    public static final ASN1ObjectIdentifier enrolmentCspProvider = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.13.2.2");
    public static final ASN1ObjectIdentifier osVersion = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.13.2.3");
    public static final ASN1ObjectIdentifier clientInformation = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.20");
    /**
     * This is the PKCS #9 email address attribute; callers must use the field's spelling as it
     * stands, emailAddrress.
     */
    public static final ASN1ObjectIdentifier emailAddrress = new ASN1ObjectIdentifier("1.2.840.113549.1.9.1");

    public static final ASN1ObjectIdentifier telephoneNumber = new ASN1ObjectIdentifier("2.5.4.20");
    public static final ASN1ObjectIdentifier title = new ASN1ObjectIdentifier("2.5.4.12");

    public static final ASN1ObjectIdentifier organizationIdentifier = new ASN1ObjectIdentifier("2.5.4.97");

    public static final ASN1ObjectIdentifier organizationUnit = new ASN1ObjectIdentifier("2.5.4.11");//OU

}
