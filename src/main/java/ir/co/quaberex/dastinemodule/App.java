/*
 * Application subclass with no overrides, so it behaves exactly as the platform default.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Application;

public class App extends Application {
}
