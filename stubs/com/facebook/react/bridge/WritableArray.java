/*
 * Stand-in for React Native's WritableArray: an array a native method hands to JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);
}
