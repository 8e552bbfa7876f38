package cn.zentetra.vod.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import app.login.WeChatLogin

/**
 * The activity the WeChat SDK calls back (<package>.wxapi.WXEntryActivity): hands WeChat's answer
 * to WeChatLogin, which reports it to the login or binding screen that asked, and closes.
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatLogin.handleIntent(this, intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatLogin.handleIntent(this, intent)
        finish()
    }
}
