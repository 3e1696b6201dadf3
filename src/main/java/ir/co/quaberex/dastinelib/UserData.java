/*
 * Carries the identity and organization details of a certificate subject, which Token.generateCSR
 * reads through the getters to build the X.500 name of a certificate request. Four constructors
 * fill different subsets of the fields, and only the nineteen-argument one turns a numeric
 * organization code into the word that Token.evaluateOrganization compares against. Setters adjust
 * fields after construction, and the class is Serializable so instances can be written to an
 * object stream.
 */
package ir.co.quaberex.dastinelib;

import java.io.Serializable;

/**
 * Represents a model for identity.
 */
public class UserData implements Serializable {
    /**
     * Fixed version number for Java serialization: a stream written with one value can only be
     * read back by a class carrying the same value, so change it only when the serialized form is
     * meant to break. X509Certificate2 uses the same number.
     */
    private static final long serialVersionUID = 7953912279297289766L;
    /**
     * Leaves organization, title, oId and ou1 to ou4 null. Of the subjects Token.generateCSR
     * builds, only the Namad one never reads organization; it uses the fa names,
     * agencySerialNumber, and email or, when email is null or empty, an address formed from
     * nationalCode.
     */
    public UserData(String fa_FirstName, String la_FirstName, String fa_LastName, String la_LastName,
                    String nationalCode, String country, String province_State, String city,
                    String mobileNumber, String cardSerialNumber, String email, String agencySerialNumber) {
        this.faFirstName = fa_FirstName;
        this.laFirstName = la_FirstName;
        this.faLastName = fa_LastName;
        this.laLastName = la_LastName;
        this.nationalCode = nationalCode;
        this.country = country;
        this.state = province_State;
        this.city = city;
        this.mobileNo = mobileNumber;
        this.cardSerialNumber = cardSerialNumber;
        this.email = email;
        this. agencySerialNumber = agencySerialNumber;
    }

    /**
     * Only constructor that normalizes organization: "0" becomes Governmental, "1"
     * NonGovernmental, anything else Unaffiliated. With Governmental or NonGovernmental,
     * Token.evaluateOrganization then adds title, oId and ou1 RDNs, plus each of ou2 to ou4 that
     * is neither null nor empty; a null organization throws NullPointerException here.
     */
    public UserData(
            String organization,
            String faFirstName,
            String laFirstName,
            String faLastName,
            String laLastName,
            String nationalCode,
            String country,
            String province_State,
            String city,
            String mobileNumber,
            String cardSerialNumber,
            String email,
            String agencySerialNumber,
            String title,
            String oId,
            String ou1,
            String ou2,
            String ou3,
            String ou4) {
        this.organization = evaluateOrganization(organization);
        this.faFirstName = faFirstName;
        this.laFirstName = laFirstName;
        this.faLastName = faLastName;
        this.laLastName = laLastName;
        this.nationalCode = nationalCode;
        this.country = country;
        this.state = province_State;
        this.city = city;
        this.mobileNo = mobileNumber;
        this.cardSerialNumber = cardSerialNumber;
        this.email = email;
        this. agencySerialNumber = agencySerialNumber;
        this.title =title;
        this.oId = oId;
        this.ou1 = ou1;
        this.ou2 = ou2;
        this.ou3 = ou3;
        this.ou4 = ou4;
    }

    /**
     * Stores organization unchanged, so a caller passing "0" or "1" here gets no title or unit
     * RDNs from Token.evaluateOrganization, which matches only the words Governmental and
     * NonGovernmental; title, oId and the ou fields stay null.
     */
    public UserData(
            String organiztion,
            String faFirstName,
            String laFirstName,
            String faLastName,
            String laLastName,
            String nationalCode,
            String country,
            String province_State,
            String city,
            String mobileNumber,
            String cardSerialNumber,
            String email,
            String agencySerialNumber) {
        this.organization = organiztion;
        this.faFirstName = faFirstName;
        this.laFirstName = laFirstName;
        this.faLastName = faLastName;
        this.laLastName = laLastName;
        this.nationalCode = nationalCode;
        this.country = country;
        this.state = province_State;
        this.city = city;
        this.mobileNo = mobileNumber;
        this.cardSerialNumber = cardSerialNumber;
        this.email = email;
        this. agencySerialNumber = agencySerialNumber;
    }

    /**
     * Like the thirteen-argument form but also sets title, oId and ou1, which
     * Token.evaluateOrganization adds only when organization already holds Governmental or
     * NonGovernmental; ou2 to ou4 stay null and are skipped.
     */
    public UserData(
            String organiztion,
            String faFirstName,
            String laFirstName,
            String faLastName,
            String laLastName,
            String nationalCode,
            String country,
            String province_State,
            String city,
            String mobileNumber,
            String cardSerialNumber,
            String email,
            String agencySerialNumber,
            String title,
            String oId,
            String ou1) {
        this.organization = organiztion;
        this.faFirstName = faFirstName;
        this.laFirstName = laFirstName;
        this.faLastName = faLastName;
        this.laLastName = laLastName;
        this.nationalCode = nationalCode;
        this.country = country;
        this.state = province_State;
        this.city = city;
        this.mobileNo = mobileNumber;
        this.cardSerialNumber = cardSerialNumber;
        this.email = email;
        this. agencySerialNumber = agencySerialNumber;
        this.title =title;
        this.oId = oId;
        this.ou1 = ou1;
    }

    /**
     * Evaluates organization value.
     *
     * @param organiztion Organization value
     * @return Returns organization as string.
     */
    private String evaluateOrganization(String organiztion) {
        // Trims before comparing, so " 1 " maps to NonGovernmental; any other input, including the
        // words Governmental and NonGovernmental themselves, falls through to Unaffiliated.
        if (organiztion.trim().equals("0"))
            return "Governmental";

        if (organiztion.trim().equals("1"))
            return "NonGovernmental";

        return "Unaffiliated";
    }

    public String getAgencySerialNumber() {
        return agencySerialNumber;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFaFirstName() {
        return faFirstName;
    }

    public String getFaLastName() {
        return faLastName;
    }

    public String getLaFirstName() {
        return laFirstName;
    }

    public String getLaLastName() {
        return laLastName;
    }

    /**
     * Token.generateCSR never puts this value in the subject as typed: when it is non-null and
     * non-empty, the value is encoded as UTF-16LE, hashed with SHA-256, and the hex string is
     * written as the telephoneNumber RDN.
     */
    public String getMobileNo() {
        return mobileNo;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOu1() {
        return ou1;
    }

    public String getOu2() {
        return ou2;
    }

    public String getOu3() {
        return ou3;
    }

    public String getOu4() {
        return ou4;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getoId() {
        return oId;
    }

    public void setAgencySerialNumber(String agencySerialNumber) {
        this.agencySerialNumber = agencySerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFaFirstName(String faFirstName) {
        this.faFirstName = faFirstName;
    }

    public void setFaLastName(String faLastName) {
        this.faLastName = faLastName;
    }

    public void setLaFirstName(String laFirstName) {
        this.laFirstName = laFirstName;
    }

    public void setLaLastName(String laLastName) {
        this.laLastName = laLastName;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    /**
     * Stores the value as given, without the 0/1 mapping the nineteen-argument constructor
     * applies.
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setOu1(String ou1) {
        this.ou1 = ou1;
    }

    public void setOu2(String ou2) {
        this.ou2 = ou2;
    }

    public void setOu3(String ou3) {
        this.ou3 = ou3;
    }

    public void setOu4(String ou4) {
        this.ou4 = ou4;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setoId(String oId) {
        this.oId = oId;
    }

    // Private fields
    private String faFirstName;
    private String laFirstName;
    private String faLastName;
    private String laLastName;
    private String nationalCode;
    private String country;
    private String state;
    private String city;
    private String mobileNo;
    private String cardSerialNumber;
    private String email;
    private String agencySerialNumber;

    /**
     * Holds Governmental, NonGovernmental or Unaffiliated after the nineteen-argument constructor,
     * otherwise whatever the caller passed, or null.
     */
    private String organization;
    private String title;
    private String oId;

    /**
     * Organizational units: ou1 is added whenever the organization qualifies, while ou2 to ou4 are
     * added after it, in order, only when non-empty.
     */
    private String ou1;
    private String ou2;
    private String ou3;
    private String ou4;

}
