package com.tencent.smtt.tbs.bugly;

import android.content.Context;

import com.tencent.bugly.tbscore.crashreport.CrashReport;
import com.tencent.tbs.logging.Log;

import java.lang.reflect.Method;

/**
 * Loaded by the X5 SDK, which calls initBugly; registers WebViewCrashExtraCallback with the crash
 * service so each crash report carries the WebView's extra message.
 */
public class TBSBuglyManager {
    public static final String TAG = "TBSBuglyManager";

    static Context appContext;

    public static synchronized void initBugly(Context context) {
        // The application context, not the caller's, is kept, because it lives in a static field.
        appContext = context.getApplicationContext();
        CrashReport.initCrashReport(appContext, new WebViewCrashExtraCallback());
        Log.i(TAG, "initBugly done");
    }

    /** Calls a static method by reflection; a missing or failing method throws. */
    static Object invokeStatic(Class<?> cls, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = cls.getDeclaredMethod(methodName, parameterTypes);
        // This lets private methods be called. A non-static method throws NullPointerException, as
        // invoke gets a null receiver.
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
