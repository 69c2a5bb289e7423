/*
 * Adds an emergency contact, either typed in or picked from TxlActivity through
 * startActivityForResult. Save checks the fields, then addContact disables the button and posts
 * token, name and mobile as a form. The HTTP callback hands the handler either a parsed
 * SmsCodeBean (message 1000) or a failure (message 10), and the handler updates the UI. On code
 * 200 the handler appends the contact to the in-memory login data, stores the returned score and
 * closes the screen.
 */
package com.ty.safepolice.module.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.ty.safepolice.bean.ContactBean
import com.ty.safepolice.bean.SmsCodeBean
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

/**
 * 添加紧急联系人：手动填写或从通讯录选择
 */
class AddNewContactActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val nameEdit: AppCompatEditText by bindView(R.id.add_contact_name)
    val phoneEdit: AppCompatEditText by bindView(R.id.add_contact_phone)
    val txlBtn: AppCompatTextView by bindView(R.id.add_contact_txl)
    val saveBtn: Button by bindView(R.id.add_contact_save)
    /**
     * Request code for the contact-picker result; onActivityResult matches it against the incoming
     * code.
     */
    private val requestCode = 3
    /**
     * Copies of the values last submitted, set in addContact so the handler can build the
     * ContactBean once the reply arrives.
     */
    private var name = ""
    private var phone = ""

    /**
     * Message 10 means the request failed or the reply could not be parsed, and 1000 carries the
     * SmsCodeBean; both branches re-enable the save button that addContact disabled.
     */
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
                        MyApplication.loginData?.contacts?.add(ContactBean(name, phone))
                        // On success the reply's data field is taken as the updated grade score.
                        MyApplication.loginData?.grade?.score = bean.data.toInt()
                        CommonUtils.showShortToast(context.applicationContext, "紧急联系人已添加")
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
        setContentView(R.layout.activity_add_new_contact)
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = "添加紧急联系人"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        txlBtn.setOnClickListener {
            // The picker reports back through onActivityResult under request code 3; it fills the
            // fields but saves nothing.
            startActivityForResult(Intent(context, TxlActivity::class.java).putExtra("invite", 0), requestCode)
        }
        saveBtn.setOnClickListener {
            // The name is trimmed and must not be empty. The phone is not trimmed and only its
            // length is checked, so a 10-character entry gets the format-error toast and exactly
            // 11 characters pass.
            val name = nameEdit.text.toString().trim()
            val phone = phoneEdit.text.toString()
            when {
                name.isEmpty() -> CommonUtils.showShortToast(context.applicationContext, "请输入联系人姓名")
                phone.length != 11 -> CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.phone_format_error))
                else -> addContact(name, phone)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing extra becomes the text "null" through toString. The picked values only fill
        // the fields, and the user still has to tap save.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode && data != null) {
            val name = data.getStringExtra("name").toString()
            val phone = data.getStringExtra("phone").toString()
            nameEdit.setText(name)
            phoneEdit.setText(phone)
            // Puts the cursor after the last character of the filled-in number.
            phoneEdit.setSelection(phoneEdit.text.toString().length)
            // A picked number of the wrong length is still shown, with a warning; save rejects it
            // until it is edited.
            if (phone.length != 11) {
                CommonUtils.showShortToast(context.applicationContext, resources.getString(R.string.phone_format_error))
            }
        }
    }

    private fun addContact(name: String, phone: String) {
        // With no network no request is sent and the button stays enabled.
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // Disabled to block repeat submissions while a request is in flight.
        saveBtn.isEnabled = false
        this.name = name
        this.phone = phone
        val builder = FormBody.Builder()
        builder.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        builder.add("name", name)
        builder.add("mobile", phone)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/addContact.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                // A malformed body raising JsonSyntaxException is reported the same way as an IO
                // failure, through message 10.
                try {
                    val bean = Gson().fromJson(result, SmsCodeBean::class.java)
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
        // Discards replies already queued for the handler when the screen is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
