package ir.co.quaberex.dastinemodule.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.Crypto;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.spongycastle.util.encoders.Base64;

public class AppConfig {

    public static WeakReference<AppConfig> latestConfig = new WeakReference<>(null);

    @SerializedName("hostDownloadLinkAndroid")
    private String downloadLink;

    @SerializedName("DedicatedConfig")
    private DedicatedConfig dedicatedConfig;

    @SerializedName("SupportedTokens")
    private String supportedTokens;

    @SerializedName("SupportedSecureCards")
    private String supportedSecureCards;

    @SerializedName("PINEntryPolicy")
    private String pinEntryPolicy;

    @SerializedName("PINCachePolicy")
    private String pinCachePolicy;

    @SerializedName("CACertificate")
    private String cACertificate;

    @SerializedName("DefaultCertificate")
    private boolean defaultCertificate;

    @SerializedName("PINWindowTimeout")
    private int pinWindowTimeout;

    @SerializedName("Signature")
    private String signature;

    private String toBeSigned;
    private boolean isVerify;

    public AppConfig(String configXML) {
        this();
        isVerify = false;
        toBeSigned = configXML.substring(configXML.indexOf("<Configuration>") + 15, configXML.indexOf("<Signature>"));
        // Only the signed part sets the fields, so that nothing outside it can change them.
        AppConfig.parse(this, toBeSigned);
        signature = configXML.substring(configXML.indexOf("<Signature>") + 11, configXML.indexOf("</Signature>"));
        try {
            isVerify = dedicatedConfig.isVerify && Crypto.verifyConfig(Crypto.unicodeToBase64(toBeSigned), signature, dedicatedConfig.publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        latestConfig = new WeakReference<>(this);
    }

    private static void parse(Object target, String xml) {
        try {
            Document document = Jsoup.parse(xml, "", Parser.xmlParser());
            Gson gson = new GsonBuilder().setLenient().create();

            for (Field f : target.getClass().getDeclaredFields()) {
                SerializedName serializedName = f.getAnnotation(SerializedName.class);
                if (serializedName != null) {
                    Elements els = document.getElementsByTag(serializedName.value());
                    if (els != null) {
                        for (Element el : els) {
                            try {
                                if (f.getType().equals(String.class))
                                    f.set(target, el.text());
                                else if (f.getType().equals(DedicatedConfig.class)) {
                                    String clean = new String(Base64.decode(el.text()), Charset.forName("UTF-8")).replaceAll("\\u0000", "");
                                    f.set(target, new DedicatedConfig(clean));
                                } else
                                    f.set(target, gson.fromJson(el.text(), f.getType()));

                                if (f.get(target) != null)
                                    break;

                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public AppConfig() {
        pinEntryPolicy = "LOW_SECURE";
        pinCachePolicy = "ALLWAYS";
        defaultCertificate = false;
        pinWindowTimeout = 20;
        isVerify = true;
    }

    public boolean shouldCachePin() {
        String policy = pinCachePolicy.toUpperCase();
        return policy.equals("ALLWAYS") || policy.equals("ALWAYS");
    }

    public DedicatedConfig getDedicatedConfig() {
        return dedicatedConfig;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getDownloadVersionLink() {
        return downloadLink.endsWith("/") ? downloadLink + "version.txt" : downloadLink + "/version.txt";
    }

    public String getDownloadApkLink() {
        return downloadLink.endsWith("/") ? downloadLink + "dastine.apk" : downloadLink + "/dastine.apk";
    }

    public String getPinCachePolicy() {
        return pinCachePolicy;
    }

    public String getPinEntryPolicy() {
        return pinEntryPolicy;
    }

    public int getPinWindowTimeout() {
        return pinWindowTimeout;
    }

    public boolean checkAppUpdate() {
        return false;
    }

    public boolean isDefaultCertificate() {
        return defaultCertificate;
    }

    public boolean isVerify() {
        return isVerify;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public static class DedicatedConfig {

        @SerializedName("Logo")
        String logo;

        @SerializedName("AdminConfig")
        String adminConfig;

        @SerializedName("AdminSignature")
        String adminSignature;

        @SerializedName("PublicKey")
        String publicKey;

        String adminToBeSigned;
        boolean isVerify = false;

        public DedicatedConfig(String configXML) {
            adminToBeSigned = configXML.substring(configXML.indexOf("<AdminConfig>") + 13, configXML.indexOf("<AdminSignature>"));
            AppConfig.parse(this, "<AdminConfig>" + adminToBeSigned);
            adminSignature = configXML.substring(configXML.indexOf("<AdminSignature>") + 16, configXML.indexOf("</AdminSignature>"));
            try {
                isVerify = Crypto.verifyConfig(Crypto.unicodeToBase64(adminToBeSigned)
                        , adminSignature
                        , "MIGJAoGBAJINbXPLtrzjZlG6lOCCvX4K5pk7ncxOyywCwMUcqgKy8uQ9iV6yeQsAHong/M3AmYPk3xSiK3135w9qxYKxPvMLBc9U4prsCnFoJy+oB6WamNnAiizVxRjEtqyE1vkW/pTVJuoo0FZer4hyP7PO1+tT4GeK19x7c3bV+uaUBdXlAgMBAAE=")
                        ||
                        Crypto.verifyConfig(Crypto.unicodeToBase64(adminToBeSigned)
                                , adminSignature
                                , "MIGJAoGBAJhguYeDX/TF4RJ+goOL/Okx4Emmb21FDDv8OEeZZgQikImBPv1YmY/dc+4RHrpdEPwKZlmlVSOmEQRru8Ke5Dy1dSxohssmpnKym1ORXdR5UIviK2p53jW1gBFcrkoXSh7kLpIAcw3sd2utmC45/l9cD3UKa3sdf4yncknRhigfAgMBAAE=");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Bitmap getLogoBitmap() {
            byte[] decodedString = android.util.Base64.decode(logo, android.util.Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
    }
}
