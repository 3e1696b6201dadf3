/*
 * Base screen for two-button messages. Subclasses supply the title, message, button labels and
 * click handlers. onCreate inflates the shared layout, calls the four text providers once to fill
 * the views, and routes the OK and Cancel clicks to onOk and onCancel.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

abstract public class GeneralMessageActivity extends Activity {

    TextView tvTitle;
    TextView tvMessage;
    Button btnOk;
    Button btnCancel;
    ImageView icon;

    /**
     * Click handlers; the base class does not finish the activity, so subclasses decide whether to
     * close.
     */
    abstract void onOk();

    abstract void onCancel();

    /**
     * Called once in onCreate; later changes are not reflected in the views.
     */
    abstract String title();

    abstract String message();

    abstract String ok();

    abstract String cancel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_message);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        tvTitle = findViewById(R.id.tv_title);
        tvMessage = findViewById(R.id.tv_message);
        btnOk = findViewById(R.id.btn_ok);
        btnCancel = findViewById(R.id.btn_cancel);
        icon = findViewById(R.id.icon);

        tvTitle.setText(title());
        tvMessage.setText(message());
        btnOk.setText(ok());
        btnCancel.setText(cancel());

        btnCancel.setOnClickListener(v -> onCancel());
        btnOk.setOnClickListener(v -> onOk());
    }
}
