/*
 * Escort setup. The user picks 30, 60 or 120 in a radio group, and the choice is posted together
 * with the token and the id from the launching intent. A wait dialog covers the request. The
 * handler dismisses that dialog on both of its message codes and, on response code 200, returns
 * RESULT_OK to the caller and closes the screen.
 */
package com.ty.safepolice.module.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.RadioGroup
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.SmsCodeBean
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

/**
 * 护送：选择护送时长（分钟），成功后返回 seeOff = "true"
 */
class SetSeeOffActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val timeGroup: RadioGroup by bindView(R.id.see_off_group)
    val commitBtn: Button by bindView(R.id.see_off_btn)
    /**
     * Id supplied by the caller under the extra key id and sent unchanged in the request.
     */
    private var id = ""

    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                10 -> {
                    //请求失败
                    dismissWaitDialog()
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                1001 -> {
                    dismissWaitDialog()
                    val codeBean = msg.obj as SmsCodeBean
                    if (codeBean.code == 200) {
                        CommonUtils.showShortToast(context.applicationContext, codeBean.message)
                        // The caller receives seeOff as the string true, not as a Boolean extra.
                        setResult(Activity.RESULT_OK, Intent().putExtra("seeOff", "true"))
                        finish()
                    } else if (codeBean.code == 401) {
                        //登录过期，重新登录
                        showLoginConflictDialog()
                    } else {
                        CommonUtils.showShortToast(context.applicationContext, codeBean.message)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_see_off)
        id = intent.getStringExtra("id")
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        toolbar.title = "护送"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initView() {
        // Preselecting 30 means the group normally has a checked button when commit is pressed.
        timeGroup.check(R.id.see_off_30)
        commitBtn.setOnClickListener {
            // Maps the checked button to the value sent: see_off_60 gives 60, see_off_120 gives
            // 120, and anything else, including see_off_30 or no selection, gives 30.
            val seeOff = when (timeGroup.checkedRadioButtonId) {
                R.id.see_off_60 -> "60"
                R.id.see_off_120 -> "120"
                else -> "30"
            }
            setSeeOff(seeOff)
        }
    }

    private fun setSeeOff(seeOff: String) {
        // Checked before the dialog is shown, so an offline tap only shows a toast and leaves no
        // dialog to dismiss.
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        showWaitDialog()
        val builder = FormBody.Builder()
        builder.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        builder.add("id", id)
        builder.add("seeOff", seeOff)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/seeOff.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    val codeBean = Gson().fromJson(result, SmsCodeBean::class.java)
                    Message.obtain(handler, 1001, codeBean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    // Parse errors go through the same message as a network failure.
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
