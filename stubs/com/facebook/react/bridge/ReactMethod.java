/*
 * Stand-in for React Native's ReactMethod: marks the methods JavaScript may call. Kept at run time
 * so that a host can find them by reflection, as the bridge does.
 */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
