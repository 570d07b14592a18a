/*
 * Static logging facade over android.util.Log. It formats messages with String.format, appends a
 * stack trace when a throwable is given, and writes everything under one fixed tag. A global flag
 * switches output off.
 */
package com.teltatec.signalssdk.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String msg, Object ...vars) {
        logWithLevel(Log.DEBUG, null, msg, vars);
    }

    public static void warn(String msg, Object ...vars) {
        logWithLevel(Log.WARN, null, msg, vars);
    }

    public static void warnWithException(Throwable e, String msg, Object ...vars) {
        logWithLevel(Log.WARN, e, msg, vars);
    }

    public static void error(String msg, Object ...vars) {
        logWithLevel(Log.ERROR, null, msg, vars);
    }

    public static void logException(Throwable ex, Object ...vars) {
        logWithLevel(Log.ERROR, ex, "", vars);
    }

    public static void errorWithMessage(Throwable ex, String message, Object ...vars) {
        logWithLevel(Log.ERROR, ex, message, vars);
    }

    public static void log(int level, String msg, Object ...vars) {
        printLog(true, level, null, msg, vars);
    }

    private static void logWithLevel(int level, Throwable e, String msg, Object[] vars) {
        printLog(false, level, e, msg, vars);
    }

    private static void printLog(boolean alwaysLog, int level, Throwable e, String msg, Object[] vars) {
        try {
            if (enabled && alwaysLog) {
                // msg is a format pattern, so a literal percent sign without a matching argument
                // throws. That exception, like any from Log, is swallowed below, so logging never
                // throws to the caller.
                String logMsg = String.format(msg, vars);
                if (e != null) {
                    logMsg += "\n" + Log.getStackTraceString(e);
                }
                Log.println(level, "com.teltatec", logMsg);
            }
        } catch (Exception ex) {
        }
    }
}
