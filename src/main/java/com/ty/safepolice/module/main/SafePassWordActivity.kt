/*
 * Sets the user's security password. Both fields must hold the same four digits before the
 * password is posted with the stored token. The button stays disabled while the request is in
 * flight and is re-enabled whenever a result or a failure reaches the handler. On code 200 the
 * cached login data takes the new password and the returned score, so SafeClazzActivity shows the
 * item as done when it resumes.
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.AppCompatEditText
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
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

/**
 * 设置安全密码（4位数字，输入两次）
 */
class SafePassWordActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val passEdit: AppCompatEditText by bindView(R.id.safe_pass_edit)
    val passEdit2: AppCompatEditText by bindView(R.id.safe_pass_edit2)
    val saveBtn: Button by bindView(R.id.safe_pass_btn)
    /**
     * Holds the submitted value until the reply arrives, because the handler needs it to update
     * the cached user.
     */
    private var password = ""

    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                10 -> {
                    saveBtn.isEnabled = true
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                1000 -> {
                    saveBtn.isEnabled = true
                    val bean = msg.obj as SmsCodeBean
                    if (bean.code == 200) {
                        MyApplication.loginData?.user?.securityCode = password
                        // The response's data field is converted to Int and becomes the cached
                        // score.
                        MyApplication.loginData?.grade?.score = bean.data.toInt()
                        CommonUtils.showShortToast(context.applicationContext, "安全密码设置成功")
                        finish()
                    } else if (bean.code == 401) {
                        showLoginConflictDialog()
                    } else {
                        CommonUtils.showShortToast(context.applicationContext, bean.message)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_pass_word)
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = "设置安全密码"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        saveBtn.setOnClickListener {
            val pass = passEdit.text.toString()
            val pass2 = passEdit2.text.toString()
            when {
                // matches requires the whole string to be four digits: 1234 passes, while 123 and
                // 12a4 fail. Only the first field is checked against the pattern; the second just
                // has to equal it.
                !pass.matches("\\d{4}".toRegex()) -> CommonUtils.showShortToast(context.applicationContext, "请输入4位数字安全密码")
                pass != pass2 -> CommonUtils.showShortToast(context.applicationContext, "两次输入的密码不一致")
                else -> savePassword(pass)
            }
        }
    }

    private fun savePassword(pass: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // Disabled before sending so repeated taps cannot submit twice.
        saveBtn.isEnabled = false
        password = pass
        val builder = FormBody.Builder()
        builder.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        builder.add("password", pass)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/saveSecurityPassword.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                    // The parsed bean travels as the message object so the handler can branch on
                    // its code.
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

    override fun onDestroy() {
        super.onDestroy()
        // Drops messages already queued when the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
