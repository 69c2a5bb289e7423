/*
 * Screen that binds a new phone number to the logged-in user. The code button requests an SMS code
 * and starts a 60-second countdown, and the bind button posts the number, the stored uid as token
 * and the code. Both requests go through HttpClient callbacks, which parse the reply with Gson and
 * post a Message to MessageHandler, and that handler changes the views. Message 10 means a network
 * or parse failure while binding, 1000 carries the bind result, and 1001 carries an error text for
 * the code request and stops the countdown. onDestroy cancels the timer and clears queued
 * messages.
 */
package com.ty.safepolice.module.main

import android.content.Context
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
import com.ty.safepolice.bean.SmsCodeBean

import java.io.IOException

import kotterknife.bindView
import okhttp3.FormBody

class BindingNewPhoneActivity : BaseActivity() {

    val context: Context = this

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)

    val phoneEdit: AppCompatEditText by bindView(R.id.binding_new_phone)

    val codeBtn: AppCompatTextView by bindView(R.id.binding_new_code_btn)

    val codeEdit: AppCompatEditText by bindView(R.id.binding_new_code)

    val bindingBtn: Button by bindView(R.id.binding_new_btn)

    /**
     * Created along with the activity, so it uses the main thread's looper; the network callbacks
     * post here instead of touching views themselves.
     */
    private val handler = MessageHandler()
    private val mDownTimer = DownTimer()

    /**
     * 网络请求回调
     */
    private inner class MessageHandler : Handler() {
        override fun handleMessage(message: Message?) {
            // The what codes are the only link between the callbacks below and this switch; a
            // message with any other what is ignored.
            when (message!!.what) {
                // 网络异常
                10 -> {
                    // Re-enables the button that sendData disabled, so the user can try again.
                    bindingBtn.isEnabled = true
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                // 绑定结果
                1000 -> {
                    bindingBtn.isEnabled = true
                    val smsCodeBean = message.obj as SmsCodeBean
                    if (smsCodeBean.code == 200) {
                        CommonUtils.showShortToast(context.applicationContext, smsCodeBean.message)
                        finish()
                    } else if (smsCodeBean.code == 401) {
                        showLoginConflictDialog()
                    } else {
                        CommonUtils.showShortToast(context.applicationContext, smsCodeBean.message)
                    }
                }

                // 验证码发送失败
                1001 -> {
                    // Stops the countdown early, so the button can be used again right away
                    // instead of after 60 seconds.
                    mDownTimer.cancel()
                    codeBtn.text = "重新发送"
                    codeBtn.isEnabled = true
                    CommonUtils.showShortToast(context.applicationContext, message.obj.toString())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_binding_new_phone)
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = "绑定新手机号"
        setToolbar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        codeBtn.setOnClickListener {
            val phone = phoneEdit.text.toString()
            // Only the length is checked, so any 11-character input is accepted, whether or not it
            // is all digits.
            if (phone.length == 11) {
                getSmsCode(phone)
            } else {
                CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.phone_format_error))
            }
        }
        bindingBtn.setOnClickListener {
            val code = codeEdit.text.toString()
            val phone = phoneEdit.text.toString()

            // Checks run in order, so a bad number is reported before a bad code; the code must be
            // exactly 4 characters.
            when {
                phone.length != 11 -> CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.phone_format_error))
                code.length != 4 -> CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.sms_code_format_error))
                else -> sendData(phone, code)
            }
        }
    }

    private fun startDownTime() {
        codeBtn.isEnabled = false
        mDownTimer.start()
    }

    private fun getSmsCode(phone: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            // The countdown starts before the request is sent and disables the button, so repeated
            // taps cannot send more requests while it runs.
            startDownTime()
            val formBody = FormBody.Builder().apply {
                add("mobile", phone)
                add("type", "2")
            }
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/passport/sendCode.json", formBody, object : HttpClient.PostCallback {
                override fun onSuccess(result: String?) {
                    try {
                        val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                        // Only code 400 is treated as a failure; any other code leaves the
                        // countdown running.
                        if (bean.code == 400) {
                            Message.obtain(handler, 1001, bean.message).sendToTarget()
                        }
                    } catch (e1: JsonSyntaxException) {
                        e1.printStackTrace()
                        Message.obtain(handler, 1001, "网络不给力，请检查设置后再试~").sendToTarget()
                    }

                }

                override fun onFailure(e: IOException?) {
                    Message.obtain(handler, 1001, "网络不给力，请检查设置后再试~").sendToTarget()
                }

                // Left empty, so this callback changes nothing and the countdown goes on.
                override fun onExpired() {

                }
            })
        }
    }

    private fun sendData(phone: String, code: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            // Stays disabled until the handler gets message 10 or 1000, which blocks a second
            // submit while the request is pending.
            bindingBtn.isEnabled = false
            val formBody = FormBody.Builder().apply {
                add("mobile", phone)
                add("token", PreferenceStore.getInstance(context.applicationContext).uid)
                add("code", code)
            }
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/editMobile.json", formBody, object : HttpClient.PostCallback {
                override fun onSuccess(result: String?) {
                    try {
                        val smsCodeBean = Gson().fromJson(result, SmsCodeBean::class.java)
                        if (smsCodeBean.code == 200) {
                            // Updates the cached login data before the result message is posted,
                            // so it is already changed when the handler finishes the screen.
                            MyApplication.loginData.user.mobile = phone
                        }
                        Message.obtain(handler, 1000, smsCodeBean)
                                .sendToTarget()
                    } catch (e: JsonSyntaxException) {
                        // A reply that is not valid JSON is reported the same way as a network
                        // failure.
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
    }

    /**
     * 获取验证码倒计时
     */
    inner class DownTimer : CountDownTimer(60000, 1000) {

        override fun onTick(l: Long) {
            // Shows whole seconds left, truncated: a tick at 59,400 ms shows 59.
            codeBtn.text = resources.getString(R.string.login_code_count, (l / 1000).toInt())
        }

        override fun onFinish() {
            // Runs only after the full 60 seconds; message 1001 resets the button itself, because
            // cancel() skips this method.
            codeBtn.text = "重新发送"
            codeBtn.isEnabled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mDownTimer.cancel()
        // Passing null removes every queued message, so none is handled after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
