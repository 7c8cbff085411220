package com.gzdmrzdb.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.helper.WeChatSender
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat's answer to a share (or auth) request arrives here: handed to [WeChatSender], which calls
 * the request's callback; then the activity closes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatSender.handleIntent(intent, this)
        // Finishes right away: the activity only relays WeChat's answer and shows nothing of its
        // own.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return the latest answer rather than the first one.
        setIntent(intent)
        WeChatSender.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        WeChatSender.onResponse(resp)
    }
}
