/*
 * Stores and checks a PIN and an admin key on the device. Each value is converted by
 * Common.unicodeToBase64, encrypted with the app key by CryptoUtils, and saved through
 * SharedPrefrenceHelper. Verification applies the same Base64 step to the candidate and compares
 * it with the decrypted stored value. isProtected only checks whether a PIN entry exists.
 */
package ir.co.quaberex.dastinelib;

import android.content.Context;

import java.io.UnsupportedEncodingException;

class PINManagement {
    public void storePin(String pin, Context context) throws Exception {
        // The trim also rejects PINs made only of whitespace, but the PIN itself is stored
        // untrimmed.
        if (pin == null || pin.trim().equals(""))
            throw new Exception("PIN is empty");
        CryptoUtils cryptoUtils = new CryptoUtils();
        String b64Pin = Common.unicodeToBase64(pin);
        String encryptedPin = cryptoUtils.encryptWithAppKey(b64Pin);

        SharedPrefrenceHelper.savePIN(encryptedPin, context);
    }

    public int verifyPin(String pin, Context context) throws UnsupportedEncodingException {
        CryptoUtils cryptoUtils = new CryptoUtils();
        String b64Pin = Common.unicodeToBase64(pin);

        String appKeyEncryptedPIN = SharedPrefrenceHelper.restorePIN(context);
        String decryptedPin = cryptoUtils.decryptWithAppKey(appKeyEncryptedPIN);

        // The Base64 forms are compared, so the entry must match exactly, including case and any
        // surrounding spaces.
        if (decryptedPin.equals(b64Pin))
            return DastineErrorCode.SUCCESSFUL.getValue();

        return DastineErrorCode.E_WRONG_PIN.getValue();
    }

    public void storeAdminKey(String adminKey, Context context) throws UnsupportedEncodingException {
        CryptoUtils cryptoUtils = new CryptoUtils();
        String b64AdminKey = Common.unicodeToBase64(adminKey);
        String encryptedAdminKey = cryptoUtils.encryptWithAppKey(b64AdminKey);

        SharedPrefrenceHelper.saveAdminKey(encryptedAdminKey, context);
    }

    public int verifyAdminKey(String adminKey, Context context) throws UnsupportedEncodingException {
        CryptoUtils cryptoUtils = new CryptoUtils();
        String b64AdminKey = Common.unicodeToBase64(adminKey);

        String appKeyEncryptedAdminKey = SharedPrefrenceHelper.restoreAdminKey(context);
        String decryptedAdminKey = cryptoUtils.decryptWithAppKey(appKeyEncryptedAdminKey);

        if (decryptedAdminKey.equals(b64AdminKey))
            return DastineErrorCode.SUCCESSFUL.getValue();

        // A mismatched admin key returns the same code as a wrong PIN.
        return DastineErrorCode.E_WRONG_PIN.getValue();
    }

    /**
     * Nothing is decrypted here, and the admin key plays no part in the result.
     */
    public boolean isProtected(Context context) {
        String storedPin = SharedPrefrenceHelper.restorePIN(context);
        return storedPin != null && !storedPin.equals("");
    }
}
