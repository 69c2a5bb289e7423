/*
 * Logs a user in with a mobile number and an SMS code. The code button starts a 60-second
 * countdown and asks the server to send a code. The login button checks for an 11-character number
 * and a 4-character code and posts both. On a good login, the network callback saves the token,
 * the raw JSON, the score and the push setting, then posts to a Handler. The Handler updates the
 * UI, binds the push alias and picks the next screen, which depends on the optional "act" extra.
 */
package com.ty.safepolice.module.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.widget.Button
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.LoginJsonBean
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.module.main.MainTabActivity
import com.umeng.message.IUmengCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

/**
 * 登录：手机号 + 短信验证码
 */
class LoginActivity : BaseActivity() {

    /**
     * Refers to the activity itself; the callbacks and the handler use it for the application
     * context and for Intents.
     */
    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val phoneEdit: AppCompatEditText by bindView(R.id.login_phone)
    val codeEdit: AppCompatEditText by bindView(R.id.login_code)
    val codeBtn: AppCompatTextView by bindView(R.id.login_code_btn)
    val loginBtn: Button by bindView(R.id.login_btn)
    /**
     * The entry marker from the starting Intent; "main" means the page just closes after login.
     */
    private var act: String? = null
    /**
     * One timer instance, started by getSmsCode and cancelled by handler message 1001 and by
     * onDestroy.
     */
    private val mDownTimer = DownTimer()

    /**
     * The network callbacks never touch the views directly; they post here with the reply or the
     * message text in obj.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                // 网络异常
                10 -> {
                    loginBtn.isEnabled = true
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                // 登录结果
                1000 -> {
                    loginBtn.isEnabled = true
                    val bean = msg.obj as LoginJsonBean
                    if (bean.code == 200) {
                        CommonUtils.showShortToast(context.applicationContext, "登录成功")
                        // The push alias is bound only if notifications are on, a setting login()
                        // has just saved from newsPushStatus.
                        if (PreferenceStore.getInstance(context.applicationContext).isNotify) {
                            PushAgent.getInstance(context.applicationContext).enable(object : IUmengCallback {
                                override fun onSuccess() {
                                    // The stored uid, just set to the login token, becomes the
                                    // exclusive alias; the result of this call is only logged.
                                    PushAgent.getInstance(context.applicationContext).addExclusiveAlias(PreferenceStore.getInstance(context.applicationContext).uid,
                                            "MYFUN", UTrack.ICallBack { b, s -> CommonUtils.printLog("Login", "Alias--b:" + b.toString() + "s:" + s) })
                                }

                                override fun onFailure(s: String, s1: String) {
                                }
                            })
                        }
                        // loginSuccess runs right after push is asked to enable, without waiting
                        // for that callback.
                        loginSuccess()
                    } else {
                        CommonUtils.showShortToast(context.applicationContext, bean.message)
                    }
                }
                // 验证码发送失败
                1001 -> {
                    // Stops the countdown early and restores the button, so the user can ask for a
                    // code again.
                    mDownTimer.cancel()
                    codeBtn.text = "重新发送"
                    codeBtn.isEnabled = true
                    CommonUtils.showShortToast(context.applicationContext, msg.obj.toString())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        act = intent.getStringExtra("act")
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = "登录"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        codeBtn.setOnClickListener {
            val phone = phoneEdit.text.toString()
            // Only the length is checked, so any 11 characters go on to getSmsCode.
            if (phone.length == 11) {
                getSmsCode(phone)
            } else {
                CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.phone_format_error))
            }
        }
        loginBtn.setOnClickListener {
            val phone = phoneEdit.text.toString()
            val code = codeEdit.text.toString()
            when {
                phone.length != 11 -> CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.phone_format_error))
                // Both checks test only the length: any 11-character phone and any 4-character
                // code go on to login.
                code.length != 4 -> CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.sms_code_format_error))
                else -> login(phone, code)
            }
        }
    }

    /**
     * 从主页进入的登录直接返回，主页在 onResume 中继续；
     * 其他入口：未实名的用户先去实名认证（认证页结束时打开主页并关闭本页），否则打开主页
     */
    private fun loginSuccess() {
        // With act "main" the page just finishes. Otherwise the next screen depends on realName in
        // the data that login() cached in MyApplication.
        if (act == "main") {
            finish()
        } else if (!MyApplication.loginData.user.realName) {
            // This page is not finished here; it stays under the verification page.
            startActivity(Intent(context, AuthenticationActivity::class.java).putExtra("act", "login"))
        } else {
            startActivity(Intent(context, MainTabActivity::class.java).putExtra("toact", "login"))
            finish()
        }
    }

    private fun getSmsCode(phone: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // The button is disabled and the countdown started before the request is sent. Taps stay
        // blocked for up to 60 seconds unless message 1001 restores the button sooner.
        codeBtn.isEnabled = false
        mDownTimer.start()
        val builder = FormBody.Builder()
        builder.add("mobile", phone)
        builder.add("type", "1")
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/passport/sendCode.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                    // A 200 reply changes nothing and the countdown keeps running; any other code
                    // is shown through message 1001.
                    if (bean.code != 200) {
                        Message.obtain(handler, 1001, bean.message).sendToTarget()
                    }
                } catch (e: JsonSyntaxException) {
                    // Bad JSON here is only logged, and the countdown keeps running.
                    e.printStackTrace()
                }
            }

            override fun onFailure(e: IOException?) {
                Message.obtain(handler, 1001, "验证码发送失败，请重试").sendToTarget()
            }

            override fun onExpired() {
            }
        })
    }

    private fun login(phone: String, code: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // Handler messages 10 and 1000 turn the button back on.
        loginBtn.isEnabled = false
        val builder = FormBody.Builder()
        builder.add("mobile", phone)
        builder.add("code", code)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/passport/login.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    val bean = Gson().fromJson(result, LoginJsonBean::class.java)
                    // Everything is saved on the callback's thread before the handler is told, so
                    // the token is already stored when the handler binds the push alias.
                    if (bean.code == 200) {
                        val data = bean.data
                        val user = data.user
                        MyApplication.loginData = data
                        PreferenceStore.getInstance(context.applicationContext).uid = user.token
                        // The whole raw reply is stored, not only the user part.
                        PreferenceStore.getInstance(context.applicationContext).setUserJson(result)
                        PreferenceStore.getInstance(context.applicationContext).safeClass = data.grade.score
                        PreferenceStore.getInstance(context.applicationContext).isNotify = user.newsPushStatus
                    }
                    // Every parsed reply is sent to the handler, which shows the server message
                    // for codes other than 200.
                    Message.obtain(handler, 1000, bean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    handler.sendEmptyMessage(10)
                }
            }

            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }

            override fun onExpired() {
            }
        })
    }

    /**
     * 获取验证码倒计时
     */
    inner class DownTimer : CountDownTimer(60000, 1000) {

        override fun onTick(l: Long) {
            // Shows whole seconds left, rounded down: 42,300 ms left shows as 42.
            codeBtn.text = resources.getString(R.string.login_code_count, (l / 1000).toInt())
        }

        override fun onFinish() {
            codeBtn.text = "重新发送"
            codeBtn.isEnabled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown and drops pending messages, so neither touches the views after the
        // activity is destroyed.
        mDownTimer.cancel()
        handler.removeCallbacksAndMessages(null)
    }
}
