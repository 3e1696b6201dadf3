/*
 * Stand-in for React Native's Arguments: makes the arrays that native methods hand to JavaScript.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class Arguments {

    public static WritableArray createArray() {
        return new JavaArray();
    }

    /**
     * A plain Java list; toString() prints it as a JSON-like array.
     */
    private static class JavaArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushString(String value) {
            add(value);
        }
    }
}
