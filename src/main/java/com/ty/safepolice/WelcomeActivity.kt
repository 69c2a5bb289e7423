/*
 * Splash page that waits 1.5 seconds and then opens the login page when its launching intent
 * carries "other" set to "true", or the main tab page otherwise. onCreate shows the expired-login
 * toast for that same extra and posts message 100 with a delay. The handler reacts to that message
 * only, and onDestroy removes anything still pending.
 */
package com.ty.safepolice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.module.login.LoginActivity
import com.ty.safepolice.module.main.MainTabActivity

/**
 * 启动页：显示片刻后进入主页（主页通过 ActivityStack 关闭本页）；登录失效时进入登录页，登录后再进入主页
 */
class WelcomeActivity : BaseActivity() {

    val context: Context = this

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may start activities.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                100 -> if (intent.getStringExtra("other") == "true") {
                    startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "login"))
                } else {
                    startActivity(Intent(context, MainTabActivity::class.java))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        //服务端拒绝了保存的token
        if (intent.getStringExtra("other") == "true") {
            CommonUtils.showShortToast(context.applicationContext, "登录已失效，请重新登录")
        }
        handler.sendEmptyMessageDelayed(100, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending message, so leaving during the 1.5 second wait does
        // not still open the next page.
        handler.removeCallbacksAndMessages(null)
    }
}
