/*
 * Wraps android.util.Log with printf-style formatting, a single on/off switch, and a prefix naming
 * the calling method and line. Each public v/d/i/w/e/wtf overload passes a level constant to the
 * private out method, which formats the message, adds the prefix and sends it to the matching Log
 * call.
 */
package com.galdador.android.widget.weather2.debug;

import android.util.Log;

public class L {

    public static final String pkg_name = "com.galdador.android.widget.weather2";

    /**
     * These values equal android.util.Log's own priority constants, from Log.VERBOSE through
     * Log.ASSERT.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * When false, out returns at once, so no message is formatted or logged.
     */
    private static boolean LOG_FLAG = true;

    private static void out(int level, String tag, String msg_fmt, Object ... params) {
        if (LOG_FLAG) {
            // A null format, which the single-argument overloads pass, becomes "", so the log line
            // holds only the caller prefix. A format whose specifiers do not match params makes
            // String.format throw.
            String msg = String.format(msg_fmt == null ? "" : msg_fmt, params);

            // Prefix the message with the method and line of the caller of the public log method
            StackTraceElement caller_info = new RuntimeException().getStackTrace()[2];
            msg = caller_info.getMethodName() + "():" + caller_info.getLineNumber() + ": " + msg;

            // A level outside 2..7 matches no case, and the message is dropped.
            switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
            case ASSERT:
                Log.wtf(tag, msg);
            }
        }
    }

    public static void v(String tag) {
        out(VERBOSE, tag, null);
    }

    public static void v(String tag, String msg_fmt, Object ... params) {
        out(VERBOSE, tag, msg_fmt, params);
    }

    public static void d(String tag) {
        out(DEBUG, tag, null);
    }

    public static void d(String tag, String msg_fmt, Object ... params) {
        out(DEBUG, tag, msg_fmt, params);
    }

    public static void i(String tag) {
        out(INFO, tag, null);
    }

    public static void i(String tag, String msg_fmt, Object ... params) {
        out(INFO, tag, msg_fmt, params);
    }

    public static void w(String tag) {
        out(WARN, tag, null);
    }

    public static void w(String tag, String msg_fmt, Object ... params) {
        out(WARN, tag, msg_fmt, params);
    }

    public static void e(String tag) {
        out(ERROR, tag, null);
    }

    public static void e(String tag, String msg_fmt, Object ... params) {
        out(ERROR, tag, msg_fmt, params);
    }

    public static void wtf(String tag) {
        out(ASSERT, tag, null);
    }

    public static void wtf(String tag, String msg_fmt, Object ... params) {
        out(ASSERT, tag, msg_fmt, params);
    }
}
