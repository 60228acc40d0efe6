/*
 * Stand-in for the loader of the second PDF engine's native library. That library cannot be had
 * here, so loading it always fails and the app keeps that engine off (it renders with the first).
 */
package com.adobe.reader;

import java.io.File;

public class JNIInitializer {

    private JNIInitializer() {
    }

    /** Whether the native library at soPath was loaded. */
    public static boolean ensureInit(String soPath) {
        if (!new File(soPath).exists()) {
            return false;
        }
        try {
            System.load(soPath);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
