/*
 * Lets the user type or pick an 11-digit phone number, posts a guard invitation for it to the
 * server, and on success texts that number before closing the screen. Input arrives from the send
 * button or the contact picker's result, passes through sendInvite to the HTTP callback, and comes
 * back to the main thread as a Message for the handler. canSendSms is set once the SMS permission
 * is granted, and sendSms checks it. requestCode is shared by the permission request and the
 * picker.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.telephony.SmsManager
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

class SendInviteActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val txlBtn: AppCompatTextView by bindView(R.id.invite_txl_btn)
    val phoneEdit: AppCompatEditText by bindView(R.id.invite_phone_edit)
    val sendBtn: AppCompatTextView by bindView(R.id.invite_send_btn)
    /**
     * The permission request and the picker reuse this value; their results arrive in separate
     * callbacks, so they do not collide.
     */
    private val requestCode = 5
    private var canSendSms = false

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so UI
     * work in handleMessage runs there. Code 10 covers network and parse failures; 1001 carries
     * the parsed reply.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                10 -> {
                    //请求失败
                    dismissWaitDialog()
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                1001 -> {
                    //邀请请求返回
                    dismissWaitDialog()
                    // data holds the invited number, because onSuccess overwrites it before
                    // posting.
                    val codeBean = msg.obj as SmsCodeBean
                    if (codeBean.code == 200) {
                        CommonUtils.showShortToast(context.applicationContext, "守护邀请已发送")

                        //发送短信
                        val sendPhone = codeBean.data
                        // The sender is labelled with the user's name, or with their mobile when
                        // the name is null or empty.
                        val sendContent = "【护航通】${if (MyApplication.loginData?.user?.name.isNullOrEmpty()) MyApplication.loginData?.user?.mobile else MyApplication.loginData?.user?.name}向你发起了守护邀请。护航通，您的贴身安全管家,请在APP消息中心里接受邀请"
                        // Both texts pass through the canSendSms check. Without the permission
                        // they are skipped silently, yet the success toast has shown and the
                        // screen still finishes.
                        sendSms(sendPhone, sendContent)
                        sendSms(codeBean.data, "点击下载APP：http://security-api.example/statics/views/share/index.html")
                        finish()
                    } else if (codeBean.code == 401) {
                        //登录过期，重新登录
                        showLoginConflictDialog()
                    } else {
                        //提示服务端返回的信息
                        CommonUtils.showShortToast(context.applicationContext, codeBean.message)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_invite)
        initToolBar()
        //获取短信权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), requestCode)
        } else {
            canSendSms = true
        }
        initView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            // Only one permission is requested, so only the first result is read. An empty array,
            // as on a cancelled dialog, leaves sending disabled.
            canSendSms = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = "邀请"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode && data != null) {
            // A missing extra turns into the four-character text "null", which fails the
            // 11-character check below and shows the format toast.
            val phone = data.getStringExtra("phone").toString()
            phoneEdit.setText(phone)
            phoneEdit.setSelection(phone.length)
            // Only the length is checked, not whether the characters are digits.
            if (phoneEdit.text.toString().length == 11) {
                //发送邀请短信

                sendInvite(phoneEdit.text.toString())
            } else {
                CommonUtils.showShortToast(context, resources.getString(R.string.phone_format_error))
            }
        }
    }

    private fun initView() {
        sendBtn.setOnClickListener {
            if (phoneEdit.text.toString().length == 11) {
                //邀请
                sendInvite(phoneEdit.text.toString())
            } else {
                CommonUtils.showShortToast(context, resources.getString(R.string.phone_format_error))
            }
        }
        txlBtn.setOnClickListener {
            val intent = Intent(context, TxlActivity::class.java)
            // The picker gets the extra "invite" = 1 and must return a "phone" extra with
            // RESULT_OK for onActivityResult to use it.
            intent.putExtra("invite", 1)
            startActivityForResult(intent, requestCode)
        }
    }

    private fun sendSms(phone: String, content: String) {
        //只有同意发送短信才执行发送短信
        if (!canSendSms) {
            return
        }
        //短信发出后通过该 PendingIntent 打开 GuardActivity
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, GuardActivity::class.java), 0)
        val smsManager = SmsManager.getDefault()
        //内容超过70个字符时拆分为多条发送
        if (content.length > 70) {
            val texts = smsManager.divideMessage(content)
            for (text in texts) {
                smsManager.sendTextMessage(phone, null, text, pendingIntent, null)
            }
        } else {
            smsManager.sendTextMessage(phone, null, content, pendingIntent, null)
        }
    }

    private fun sendInvite(phone: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // This is an exact string match, so the user's own number typed with extra spaces would
        // not be caught here. It would also fail the length check first.
        if (MyApplication.loginData.user.mobile == phone) {
            CommonUtils.showShortToast(context.applicationContext, "不能邀请自己为守护人，请重新填写")
            return
        }
        //联网发送守护邀请
        showWaitDialog()
        val builder = FormBody.Builder()
        builder.add("mobile", phone)
        // The stored uid is sent as the request's token field.
        builder.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.65:8080/security-api/guard/invitation.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    // A reply that is not valid JSON throws JsonSyntaxException and is reported as
                    // code 10, the same as a network failure.
                    val codeBean = Gson().fromJson(result, SmsCodeBean::class.java)
                    // The reply's data is replaced with the requested number, so the texts go to
                    // the number the user entered.
                    codeBean.data = phone
                    Message.obtain(handler, 1001, codeBean).sendToTarget()
                } catch (e1: JsonSyntaxException) {
                    //json解析失败
                    handler.sendEmptyMessage(10)
                }
            }

            // Nothing is posted here, so the handler receives no message for this outcome.
            override fun onExpired() {
            }

            override fun onFailure(e: IOException?) {
                //网络请求失败
                handler.sendEmptyMessage(10)
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping queued messages stops a late reply from showing toasts, sending texts or
        // calling finish after the screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
