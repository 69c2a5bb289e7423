/*
 * Safety-level screen. It shows the score from the cached login data, a level label, and a done or
 * not-done status for real-name verification, security password, emergency contacts and first-aid
 * file, and each row opens a follow-up screen. onResume draws the cached copy right away and then
 * refreshes it from the server. The network callback never touches views itself. It posts a what
 * code to the handler, which shows a toast (10), redraws (20) or opens the login-conflict dialog
 * (40).
 */
package com.ty.safepolice.module.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.LoginJsonBean
import com.ty.safepolice.module.login.AuthenticationActivity
import com.ty.safepolice.module.login.LoginActivity
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

/**
 * 安全等级：实名认证、安全密码、紧急联系人、急救档案，每项25分
 */
class SafeClazzActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val scoreText: AppCompatTextView by bindView(R.id.safe_clazz_score)
    val levelText: AppCompatTextView by bindView(R.id.safe_clazz_level)
    val authLayout: LinearLayout by bindView(R.id.safe_clazz_smrz)
    val authStatus: AppCompatTextView by bindView(R.id.safe_clazz_smrz_status)
    val passLayout: LinearLayout by bindView(R.id.safe_clazz_aqmm)
    val passStatus: AppCompatTextView by bindView(R.id.safe_clazz_aqmm_status)
    val contactLayout: LinearLayout by bindView(R.id.safe_clazz_jjlxr)
    val contactStatus: AppCompatTextView by bindView(R.id.safe_clazz_jjlxr_status)
    val aidLayout: LinearLayout by bindView(R.id.safe_clazz_jjda)
    val aidStatus: AppCompatTextView by bindView(R.id.safe_clazz_jjda_status)

    /**
     * Created while the activity is constructed on the main thread, so its messages run there. It
     * is the only route this file uses from the network callback to the UI.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                10 -> CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                20 -> showData()
                40 -> showLoginConflictDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_clazz)
        initToolBar()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Drawing the cached data before the request fills the page at once, including changes
        // other screens wrote into loginData, such as a newly set security password. The page is
        // drawn again when fresh data arrives.
        showData()
        loadUserInfo()
    }

    private fun initToolBar() {
        toolbar.title = "安全等级"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        authLayout.setOnClickListener {
            // Every row checks login first. Without cached login data it opens LoginActivity with
            // act main, whichever item was tapped.
            if (MyApplication.loginData == null) {
                startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
            } else if (MyApplication.loginData!!.user.realName) {
                CommonUtils.showShortToast(context.applicationContext, "您已完成实名认证")
            } else {
                startActivity(Intent(context, AuthenticationActivity::class.java).putExtra("act", "safe"))
            }
        }
        passLayout.setOnClickListener {
            if (MyApplication.loginData == null) {
                startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
            } else if (MyApplication.loginData!!.user.securityCode != "") {
                startActivity(Intent(context, AffirmSafePassActivity::class.java))
            } else {
                startActivity(Intent(context, SafePassWordActivity::class.java).putExtra("act", "main_act"))
            }
        }
        contactLayout.setOnClickListener {
            if (MyApplication.loginData == null) {
                startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
            } else if (MyApplication.loginData!!.contacts.size != 0) {
                startActivity(Intent(context, ContactsActivity::class.java))
            } else {
                startActivity(Intent(context, AddNewContactActivity::class.java))
            }
        }
        aidLayout.setOnClickListener {
            if (MyApplication.loginData == null) {
                startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
            } else {
                startActivity(Intent(context, FirstAidActivity::class.java))
            }
        }
    }

    private fun showData() {
        // Returns without touching any view when there is no login data, leaving the layout
        // defaults.
        val data = MyApplication.loginData ?: return
        val score = data.grade.score
        scoreText.text = "${score}分"
        // Thresholds: 100 or more is high, 60 to 99 is medium, and below 60 is low. For example,
        // 75 gives medium and 59 gives low.
        levelText.text = if (score >= 100) "安全等级：高" else if (score >= 60) "安全等级：中，请完善" else "安全等级：低，请完善"
        setStatus(authStatus, data.user.realName)
        setStatus(passStatus, data.user.securityCode != "")
        setStatus(contactStatus, data.contacts.size != 0)
        // The first-aid item counts as done only when both stature and weight are non-empty.
        setStatus(aidStatus, data.user.stature.isNotEmpty() && data.user.weight.isNotEmpty())
    }

    private fun setStatus(view: AppCompatTextView, done: Boolean) {
        if (done) {
            view.text = "已完成"
            view.setTextColor(resources.getColor(R.color.text_blue2))
        } else {
            view.text = "未完成"
            view.setTextColor(resources.getColor(R.color.board_red))
        }
    }

    /**
     * 刷新用户资料，使分数为最新
     */
    private fun loadUserInfo() {
        // The stored uid is sent as the request token. Without one the refresh is skipped and the
        // cached view stays as drawn.
        val token = PreferenceStore.getInstance(context.applicationContext).uid
        if (token.isNullOrEmpty()) {
            return
        }
        val builder = FormBody.Builder()
        builder.add("token", token)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/passport/search.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    val responseData = Gson().fromJson(result, LoginJsonBean::class.java)
                    if (responseData.code == 200) {
                        val data = responseData.data
                        val user = data.user
                        // On code 200 the fresh data replaces the in-memory login data. The token,
                        // raw JSON, score and push flag are then written to preferences before the
                        // redraw message goes out. Codes other than 200 and 401 are ignored.
                        MyApplication.loginData = data
                        PreferenceStore.getInstance(context.applicationContext).uid = user.token
                        PreferenceStore.getInstance(context.applicationContext).setUserJson(result)
                        PreferenceStore.getInstance(context.applicationContext).safeClass = data.grade.score
                        PreferenceStore.getInstance(context.applicationContext).isNotify = user.newsPushStatus
                        handler.sendEmptyMessage(20)
                    } else if (responseData.code == 401) {
                        handler.sendEmptyMessage(40)
                    }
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
        // Drops messages still queued, so none of them run once the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
