package ir.co.quaberex.dastinelib;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Stores secrets as Base64 of the text, encrypted with the app key, in shared preferences.
 */
class PINManagement {
    public void storePin(String pin, Context context) throws Exception {
        // Rejects null, empty or whitespace-only PINs before anything is written.
        if (pin == null || pin.trim().equals(""))
            throw new Exception("PIN is empty");
        String b64Pin;
        CryptoUtils rsa = new CryptoUtils();
        b64Pin = Common.unicodeToBase64(pin);
        String encryptedPin = rsa.encryptWithAppKey(b64Pin);
        rsa.encryptWithAppKey(b64Pin);

        SharedPrefrenceHelper.savePIN(encryptedPin, context);
    }

    public int verifyPin(String pin, Context context) throws UnsupportedEncodingException {
        String b64Pin;
        CryptoUtils rsa = new CryptoUtils();
        b64Pin = Common.unicodeToBase64(pin);
        rsa.encryptWithAppKey(b64Pin);

        String appKeyEncryptedPIN = SharedPrefrenceHelper.restorePIN(context);
        String decrytedBT = rsa.decryptWithAppKey(appKeyEncryptedPIN);

        // Compares the decrypted stored Base64 with the freshly encoded input. The stored
        // ciphertext never has to equal a new encryption.
        if (decrytedBT.equals(b64Pin))
            return DastineErrorCode.SUCCESSFUL.getValue();

        return DastineErrorCode.E_WRONG_PIN.getValue();
    }

    /**
     * Unlike storePin, this does no empty check before encoding.
     */
    public void storeAdminKey(String aKey, Context context) throws UnsupportedEncodingException {
        String b64AKey;
        CryptoUtils rsa = new CryptoUtils();
        b64AKey = Common.unicodeToBase64(aKey);
        b64AKey = rsa.encryptWithAppKey(b64AKey);

        SharedPrefrenceHelper.saveAdminKey(b64AKey, context);
    }

    public int verifyAdminKey(String aKey, Context context) throws UnsupportedEncodingException {
        String b64AKey;
        CryptoUtils rsa = new CryptoUtils();
        b64AKey = Common.unicodeToBase64(aKey);
        rsa.encryptWithAppKey(b64AKey);

        String appKeyEncryptedAKEY = SharedPrefrenceHelper.restoreAdminKey(context);
        String decrytedBT = rsa.decryptWithAppKey(appKeyEncryptedAKEY);

        if (decrytedBT.equals(b64AKey))
            return DastineErrorCode.SUCCESSFUL.getValue();

        // A wrong admin key reports the same code as a wrong PIN.
        return DastineErrorCode.E_WRONG_PIN.getValue();
    }

    /**
     * Only a non-empty stored PIN counts. A stored admin key alone does not make this true.
     */
    public boolean isProtected(Context context) {
        String p = SharedPrefrenceHelper.restorePIN(context);
        return p != null && !p.equals("");
    }
}
