/*
 * Persists strings in Android SharedPreferences. Each key gets its own private preferences file
 * with the same name, and the value is stored in that file under the key. The PIN and the admin
 * key use fixed tags, and certificates are keyed by alias. Saves return a DastineErrorCode value,
 * and reads return null when nothing has been saved.
 */
package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefrenceHelper {
    /**
     * Each tag is both the preferences file name and the entry key inside that file.
     */
    private static String PIN_TAG = "PIN_TAG";
    private static String ADMIN_KEY_TAG = "ADMIN_KEY_TAG";

    /**
     * The status code from saveValue is dropped, so a failed save does not reach the caller.
     */
    public static void savePIN(String value, Context context) {
        saveValue(context, PIN_TAG, value);
    }

    public static String restorePIN(Context context) {
        return restoreValue(context, PIN_TAG);
    }

    public static void saveAdminKey(String value, Context context) {
        saveValue(context, ADMIN_KEY_TAG, value);
    }

    public static String restoreAdminKey(Context context) {
        return restoreValue(context, ADMIN_KEY_TAG);
    }

    public static int saveCertificate(Context context, String alias, String value) {
        // Key is the key pair's alias plus "_CERTIFICATE", e.g. "P1" becomes "P1_CERTIFICATE", so
        // each alias gets a separate file.
        return saveValue(context, alias + "_CERTIFICATE", value);
    }

    public static String restoreCertificate(Context context, String alias) {
        return restoreValue(context, alias + "_CERTIFICATE");
    }

    /**
     * commit writes synchronously, and its boolean result is ignored. Only a thrown exception
     * produces the error code, and that code is the certificate-write error even for PIN and
     * admin-key saves.
     */
    private static int saveValue(Context context, String key, String value) {
        try {
            SharedPreferences myPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            prefsEditor.putString(key, value);
            prefsEditor.commit();
            return DastineErrorCode.SUCCESSFUL.getValue();
        } catch (Exception ex) {
            return DastineErrorCode.E_IMPORTCERTIFICATE_WRITE_CERTIFICATE_ERROR.getValue();
        }
    }

    private static String restoreValue(Context context, String key) {
        SharedPreferences myPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // The default is null, so a key that was never saved yields null rather than an empty
        // string.
        return myPrefs.getString(key, null);
    }
}
