/*
 * Static methods that forward each tag and message, plus an optional Throwable, to one shared s
 * instance.
 */
package com.google.android.gms.internal;

public final class bk {
    /**
     * Built once when the class loads, with the "Games" argument, and reused by every method.
     */
    private static final s logger = new s("Games");

    public static void a(String tag, String message) {
        logger.a(tag, message);
    }

    public static void a(String tag, String message, Throwable t) {
        logger.a(tag, message, t);
    }

    public static void b(String tag, String message) {
        logger.b(tag, message);
    }

    public static void d(String tag, String message) {
        logger.d(tag, message);
    }

    public static void c(String tag, String message) {
        logger.c(tag, message);
    }
}
