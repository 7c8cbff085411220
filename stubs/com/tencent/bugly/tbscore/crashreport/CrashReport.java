// Stand-in for the TBS-internal Bugly crash service com.tencent.bugly.tbscore.crashreport.CrashReport
// (not served): the called members only. When a crash reaches it (an uncaught exception, or one
// handed in with postCatchedException) it asks the registered CrashHandleCallback for the report's
// user data and extra bytes and logs the report with them; nothing is uploaded.
package com.tencent.bugly.tbscore.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class CrashReport {
    public static final String TAG = "CrashReport";
    public static final int CRASHTYPE_JAVA_CRASH = 0;
    public static final int CRASHTYPE_JAVA_CATCH = 1;

    /** Asked for the report's extra data when a crash is being handled. */
    public static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    private static volatile CrashHandleCallback callback;
    private static boolean handlerInstalled;

    private CrashReport() {
    }

    /** Registers the callback and catches uncaught exceptions, handing them on to the previous handler. */
    public static synchronized void initCrashReport(Context context, CrashHandleCallback crashHandleCallback) {
        callback = crashHandleCallback;
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handleCrash(CRASHTYPE_JAVA_CRASH, e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    /** Reports a caught exception as a crash of type CRASHTYPE_JAVA_CATCH. */
    public static void postCatchedException(Throwable e) {
        handleCrash(CRASHTYPE_JAVA_CATCH, e);
    }

    private static void handleCrash(int crashType, Throwable e) {
        String errorType = e.getClass().getName();
        String errorMessage = String.valueOf(e.getMessage());
        String errorStack = Log.getStackTraceString(e);
        Map<String, String> userData = null;
        byte[] extraData = null;
        CrashHandleCallback cb = callback;
        if (cb != null) {
            userData = cb.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
            extraData = cb.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
        }
        Log.e(TAG, "crash report: type=" + crashType + " " + errorType + ": " + errorMessage
                + " userData=" + userData + " extraData=" + (extraData == null ? 0 : extraData.length) + " bytes\n" + errorStack);
    }
}
