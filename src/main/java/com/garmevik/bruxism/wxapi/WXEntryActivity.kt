/*
 * Receives WeChat SDK callbacks routed to this activity and passes each incoming intent to the
 * shared API for dispatch. Responses are forwarded to WeChatClient, and the activity finishes once
 * there is nothing left to do.
 */
package com.garmevik.bruxism.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.garmevik.bruxism.api.WeChatClient
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handled = WeChatClient.api(this)?.handleIntent(intent, this)
        // If the API is null or the intent is not handled, the activity closes rather than staying
        // open and empty.
        if (handled != true) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return the new one.
        setIntent(intent)
        val handled = WeChatClient.api(this)?.handleIntent(intent, this)
        if (handled != true) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // A failure in response handling is only logged, so finish still runs.
        runCatching {
            WeChatClient.onResp(this, resp)
        }.onFailure {
            Log.w("GARMEVIK_WeChat", "处理微信回调失败: ${it.message}")
        }
        finish()
    }
}
