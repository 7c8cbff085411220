// Stand-in for the TBS SDK's internal logger com.tencent.tbs.logging.Log (not served):
// the called members only, handing each record on to android.util.Log.
package com.tencent.tbs.logging;

public final class Log {
    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
