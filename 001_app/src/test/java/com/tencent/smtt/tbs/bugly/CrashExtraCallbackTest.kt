package com.tencent.smtt.tbs.bugly

import android.app.Application
import com.tencent.bugly.tbscore.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashExtraCallbackTest {
    @Test
    fun crashReportCarriesTheWebViewExtraMessage() {
        QbSdk.initTbsSettings(hashMapOf<String, Any>(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD to "false"))
        val app = RuntimeEnvironment.getApplication()
        // the X5 SDK's part: load the bugly part and init it
        TBSBuglyManager.initBugly(app)

        CrashReport.postCatchedException(IllegalStateException("boom"))

        // single() requires exactly one log line under CrashReport.TAG for the crash, so any other
        // logging under that tag fails the test.
        val report = ShadowLog.getLogsForTag(CrashReport.TAG).single().msg
        // no X5 core here: the system WebView's answer, "system webview get nothing..." and versions
        val extra = WebView.getCrashExtraMessage(app)
        assertTrue(extra, extra.contains("tbs_core_version:0"))
        // The callback's message arrives as userData under the key extraMessage.
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom userData={extraMessage=$extra}"))
    }
}
