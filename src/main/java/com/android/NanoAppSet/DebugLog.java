/*
 * Writes info and error messages to the Android log under one shared tag, and writes nothing while
 * the enabled flag is false.
 */
package com.android.NanoAppSet;

import android.util.Log;

public class DebugLog {
    private static String tag = "#RC2113#";
    private static boolean enabled = true;

    private static String resolveTag() {
        if (tag != null && !tag.isEmpty()) return tag;
        // This fallback is used only when the tag is null or empty: the class name at stack frame
        // 2 of an exception created inside callerClassName.
        return callerClassName();
    }

    public static void error(String msg) {
        if (isEnabled()) Log.e(resolveTag(), msg);
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static String callerClassName() {
        StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
        return stackTraceElements[2].getClassName();
    }

    public static void info(String msg) {
        if (isEnabled()) Log.i(resolveTag(), msg);
    }
}
