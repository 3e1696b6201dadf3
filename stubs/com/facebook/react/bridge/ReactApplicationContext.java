/*
 * Stand-in for React Native's ReactApplicationContext (React Native's bridge needs native
 * libraries and cannot run on the JVM). Only what PendarKooshkModule uses: a Context.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
