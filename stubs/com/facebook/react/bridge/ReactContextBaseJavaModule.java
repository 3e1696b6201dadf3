/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its
 * ReactApplicationContext, found by JavaScript under getName().
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactApplicationContext;

    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    public abstract String getName();
}
