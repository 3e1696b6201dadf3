/*
 * Writes an update page into the app's cache directory and later opens it in a browser.
 * createUpdateHtml builds the HTML with the given host as the button's navigation target, escaped
 * by escapeForOnclick, and writes it to html/update.html. openUpdateHtmlInChrome must run
 * afterwards; it turns that same cache path into a content URI through FileProvider and starts a
 * viewer. Errors while writing are printed and swallowed, so a failed write leaves the viewer to
 * open a missing or stale file.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class HtmlUtils {
    /**
     * The path is relative to the cache directory; the writer and the opener both resolve it
     * against getCacheDir, so both must get a Context of the same app.
     */
    private static final String cacheFilePath = "html/update.html";

    /**
     * Uses the Context stored in ApplicationContextWrapper; if none was set, getContext throws
     * IllegalStateException, which is caught here and only printed.
     */
    public static void createUpdateHtml(String host) {
        try {
            createUpdateHtml(host, ApplicationContextWrapper.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Escapes a value placed inside a single-quoted JS string within a double-quoted HTML attribute
    private static String escapeForOnclick(String value) {
        // A null host becomes the literal text null inside the quotes, so the button would
        // navigate to the relative address null.
        if (value == null) {
            return "null";
        }
        // Backslashes go first so those added for quotes are not doubled; JS escaping precedes
        // HTML escaping because the browser decodes entities before running the handler. Example:
        // a'b&c becomes a\'b&amp;c.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    public static void createUpdateHtml(String host, Context targetContext) {
        try {
            File updateHtmlFile = new File(targetContext.getCacheDir(), cacheFilePath);
            // mkdirs also creates a directory named update.html; the delete that follows removes
            // that empty directory, or an old file if one existed, and leaves the html parent in
            // place for createNewFile.
            updateHtmlFile.mkdirs();
            updateHtmlFile.delete();
            updateHtmlFile.createNewFile();

            FileOutputStream out = new FileOutputStream(updateHtmlFile);

            // The host is the only dynamic part; it lands inside location.href='...' within the
            // double-quoted onclick attribute, which is why it gets both JavaScript and HTML
            // escaping.
            String html = "<html lang=\"en\"> \n" +
                    "<head> \n" +
                    "    <meta charset=\"UTF-8\"> \n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"> \n" +
                    "    <link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/font-awesome/5.15.1/css/all.min.css\"> \n" +
                    "    <link href=\"https://fonts.googleapis.com/css2?family=Montserrat&display=swap\" rel=\"stylesheet\"> \n" +
                    "    <title>mKeyOne Update</title> \n" +
                    "</head> \n" +
                    "<style> \n" +
                    "    * {margin: 0; padding: 0; box-sizing: border-box; font-family: 'Montserrat', sans-serif; color: #303433;} \n" +
                    "body { min-height: 100vh; width: 100%; display: grid; grid-template-columns: 1fr 1fr; } \n" +
                    "section { display: flex; justify-content: center; align-items: center;} \n" +
                    "section.side { background: url(/images/bk.png) no-repeat; background-size: 100% 102%; } \n" +
                    ".side img { width: 50%; max-width: 50%; } \n" +
                    ".login-container { max-width: 450px; padding: 24px; display: flex; flex-direction: column; align-items: center; } \n" +
                    ".title { text-transform: uppercase; font-size: 3em; font-weight: bold; text-align: center; letter-spacing: 1px; } \n" +
                    ".separator { width: 150px; height: 4px; background-color: #843bc7; margin: 24px; } \n" +
                    ".welcome-message { text-align: center; font-size: 1.1em; line-height: 28px; margin-bottom: 30px; color: #696969; } \n" +
                    "input, \n" +
                    "button { border: none; outline: none; border-radius: 30px; font-size: 1.1em; } \n" +
                    "input { width: 100%; background: #e6e6e6; color: #333; letter-spacing: 0.5px; padding: 14px 64px; } \n" +
                    "input ~ i { position: absolute; left: 32px; top: 50%; transform: translateY(-50%); color: #888; transition: color   0.4s; } \n" +
                    "input:focus ~ i { color: #843bc7; } \n" +
                    "button.submit { color: #fff; padding: 14px 64px; margin: 32px auto; text-transform: uppercase; letter-spacing: 2px; font-weight: bold; background-image: linear-gradient(to right, #8b33c5, #15a0e1); cursor: pointer; transition: opacity 0.4s; } \n" +
                    "button.submit:hover {opacity: 0.7;} \n" +
                    "@media (max-width: 780px) { \n" +
                    "    body {display: flex; justify-content: center; align-items: center;} \n" +
                    "    .side {display: none;}} \n" +
                    "</style> \n" +
                    "<body> \n" +
                    "    <section class=\"main\"> \n" +
                    "        <div class=\"login-container\"> \n" +
                    "            <p class=\"title\" id=\"setpoint\"> " + "بروزرسانی برنامه" + " </p> \n" +
                    "            <div class=\"separator\"></div> \n" +
                    "           <p class=\"welcome-message\"> Update mKeOne by downloading new APK. </p> \n" +
                    "<button class=\"submit\" onclick=\"location.href=\'" + escapeForOnclick(host) + "\'\" type=\"button\">بروزرسانی</button> \n" +
                    "           </form> \n" +
                    "       </div> \n" +
                    "   </section> \n" +
                    "</body> \n" +
                    "</html>";
            // getBytes uses the platform default charset, UTF-8 on Android, which matches the meta
            // charset declared in the page.
            out.write(html.getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openUpdateHtmlInChrome(Activity activity) {
        File updateHtmlFile = new File(activity.getCacheDir(), cacheFilePath);
        Uri htmlUri = null;
        try {
            // The authority is the package name plus .provider; if the lookup throws, the error is
            // printed and htmlUri stays null for the steps below.
            htmlUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".provider",
                    updateHtmlFile
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Grants read access on the URI to this app's own package.
        activity.grantUriPermission(
                activity.getPackageName(),
                htmlUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        );
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(htmlUri, "text/html")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK lets the viewer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Prefer Chrome, fall back to any viewer if it is not available
        intent.setPackage("com.android.chrome");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            // A second ActivityNotFoundException from this call is not caught and reaches the
            // caller.
            activity.startActivity(intent);
        }
    }
}
