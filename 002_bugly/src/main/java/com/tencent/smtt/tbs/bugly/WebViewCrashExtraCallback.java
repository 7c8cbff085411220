/*
 * Supplies crash-report user data: when a crash is handled, it asks the WebView class for an extra
 * message and returns it in a map under the key "extraMessage".
 */
package com.tencent.smtt.tbs.bugly;

import android.content.Context;

import com.tencent.bugly.tbscore.crashreport.CrashReport;
import com.tencent.tbs.logging.Log;

import java.util.HashMap;
import java.util.Map;

class WebViewCrashExtraCallback extends CrashReport.CrashHandleCallback {
    @Override
    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
        String extraMessage = "";

        // Any Throwable here, such as a missing class or method, is caught, so the map is still
        // built with whatever extraMessage holds.
        try {
            // Ask the WebView, looked up by reflection, for extra crash details
            Class<?> cls = Class.forName("com.tencent.smtt.sdk.WebView");
            Object extraMsg = TBSBuglyManager.invokeStatic(cls, "getCrashExtraMessage", new Class[]{Context.class}, TBSBuglyManager.appContext);
            // A null or non-String result is ignored, leaving the empty string.
            if (extraMsg instanceof String) {
                extraMessage = (String) extraMsg;
            }
        } catch (Throwable e) {
            Log.i(TBSBuglyManager.TAG, "onCrashHandleStart extraMsg = " + extraMessage);
        }
        Log.i(TBSBuglyManager.TAG, "onCrashHandleStart extraMsg = " + extraMessage);


        Map<String, String> userDatas = new HashMap<>();
        userDatas.put("extraMessage", extraMessage);

        return userDatas;
    }

    @Override
    public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {

        // No extra binary data is attached to the report.
        return null;
    }
}
