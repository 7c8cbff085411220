/*
 * A web page host built on NavigationActivity. handleIntent reads the url, title and optional
 * safeArea extras and opens one web route. A missing url falls back to the backup link.
 */
package com.evmedex.finance.view

import android.content.Intent
import android.os.Bundle
import app.config.AppConfig
import app.config.WebNavigator
import app.result.view.NavigationActivity
import com.gzdmrzdb.app.R

/**
 * Web 页面壳
 */
class WebActivity : NavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        containerId = R.id.fragment_container
        super.onCreate(savedInstanceState)
    }

    override fun handleIntent(intent: Intent): Boolean {
        val url = intent.getStringExtra("url") ?: AppConfig.getBackupUrl() // 默认使用备用链接
        val title = intent.getStringExtra("title") ?: "" // 默认空字符串
        // safeArea stays null when the extra is absent, so setSafeArea is never called and the
        // builder keeps its own default.
        val safeArea = if (intent.hasExtra("safeArea")) { // 检查是否存在该Intent 额外值
            intent.getBooleanExtra("safeArea", false) // 默认false
        } else {
            null // 未传入时保持默认
        }
        // If even the fallback url is blank, no route opens and false is returned.
        if (url.isBlank()) return false

        navigation.openRoute(WebNavigator.builder(url).apply {
            setTitle(title)
            safeArea?.let { setSafeArea(it) }
        }.build())

        return true
    }
}
