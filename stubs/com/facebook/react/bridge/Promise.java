/*
 * Stand-in for React Native's Promise: how a native method answers a JavaScript call. The host
 * that calls the module implements it.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message);

    void reject(Throwable throwable);
}
