package com.synelio.app;

import android.app.Application;

import util.ApplicationContextWrapper;

/**
 * The app's Application. It keeps itself for MainApplication.Companion.getInstance() and builds
 * the app-wide Crypto through ApplicationContextWrapper.
 */
public class MainApplication extends Application {

    public static final Companion Companion = new Companion();

    private static volatile MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApplicationContextWrapper.init(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public MainApplication getInstance() {
            return instance;
        }
    }
}
