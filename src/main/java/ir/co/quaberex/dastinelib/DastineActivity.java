package ir.co.quaberex.dastinelib;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the token's screens. A subclass that reads cards resolves the NFC intent it is given
 * and returns true when it found a card; the soft token has none.
 */
public abstract class DastineActivity extends Activity {

    public boolean resolveNFCIntent(Intent intent) {
        return false;
    }
}
