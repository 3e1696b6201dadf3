/*
 * Supplies the update title, message and button labels to GeneralMessageActivity. OK opens the
 * update page in Chrome only when AppConfig.latestConfig holds a value, and both buttons finish
 * the activity.
 */
package ir.co.quaberex.dastinemodule;

import ir.co.quaberex.dastinemodule.model.AppConfig;
import util.HtmlUtils;

public class UpdateMessageActivity extends GeneralMessageActivity {

    @Override
    String title() {
        return getString(R.string.update);
    }

    @Override
    String message() {
        return getString(R.string.update_message);
    }

    @Override
    String ok() {
        return getString(R.string.update);
    }

    @Override
    String cancel() {
        return getString(R.string.cancel);
    }

    @Override
    void onOk() {
        if (AppConfig.latestConfig.get() != null)
            HtmlUtils.openUpdateHtmlInChrome(this);
        finish();
    }

    @Override
    void onCancel() {
        finish();
    }
}
