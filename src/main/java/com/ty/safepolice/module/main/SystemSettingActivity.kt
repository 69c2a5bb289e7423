/*
 * Shows a settings screen whose buttons open account management and about screens, toggle push
 * notifications and share a download link through the Umeng share SDK. onCreate requests
 * permissions, and only the permission result wires up the buttons and builds the share popup. A
 * push toggle runs through the handler: the enable or disable message calls the Umeng push agent,
 * and its success posts a message that sends the user's token to the server. The server's reply
 * returns to the handler, which flips isNotifyOpen and the switch icon. Share callbacks and the
 * network request show and hide the wait dialog inherited from BaseActivity.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.view.WarnDialog
import com.umeng.message.IUmengCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import java.io.IOException

import kotterknife.bindView
import okhttp3.FormBody

class SystemSettingActivity : BaseActivity(), UMShareListener {

    val context: Context = this
    /**
     * Must match the value checked in onRequestPermissionsResult, or the buttons are never wired.
     */
    private val requestCode = 123
    private var popupWindow: PopupWindow? = null
    private var web: UMWeb? = null
    /**
     * Local copy of the user's push flag; it starts false and is read from MyApplication.loginData
     * in initView.
     */
    private var isNotifyOpen = false

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    /**账号管理*/
    val managerBtn: LinearLayout by bindView(R.id.system_set_manager)
    /**消息推送*/
    val notifyBtn: ImageView by bindView(R.id.system_set_notify)
    /**分享*/
    val shareBtn: LinearLayout by bindView(R.id.system_set_share)
    /**关于*/
    val aboutBtn: LinearLayout by bindView(R.id.system_set_about)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_setting)

        initToolBar()
        val permissions: Array<String> = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_APN_SETTINGS)
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    /**
     * initView and initPopupWindow run only from here, so the buttons stay unresponsive until the
     * result for requestCode 123 arrives. Results for any other request code are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The buttons work whatever is granted; the permissions serve the share SDK.
        if (requestCode == this.requestCode) {
            initView()
            initPopupWindow()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to the share SDK so it can finish a share started in a
        // platform app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    private fun initToolBar() {
        toolbar.title = "系统设置"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // Hides any wait dialog still showing when the user comes back to this screen, such as one
        // opened by onStart or sendNotifyData.
        dismissWaitDialog()
    }

    private fun initView() {
        managerBtn.setOnClickListener { startActivity(Intent(context, AccountManageActivity::class.java)) }
        // The null check covers a tap before initPopupWindow has run.
        shareBtn.setOnClickListener { if (popupWindow != null) popupWindow!!.showAtLocation(shareBtn, Gravity.CENTER, 0, 0) }
        aboutBtn.setOnClickListener { startActivity(Intent(context, AboutMineActivity::class.java)) }
        // Without login data, isNotifyOpen stays false. The icon then shows off, and a tap takes
        // the enable path.
        if (MyApplication.loginData != null)
            isNotifyOpen = MyApplication.loginData.user.newsPushStatus

        if (isNotifyOpen) notifyBtn.setImageResource(R.mipmap.qiehuan_h)
        else notifyBtn.setImageResource(R.mipmap.qiehuan)

        // Turning push off asks for confirmation first, while turning it on goes straight to
        // message 1006. Either path changes isNotifyOpen only after the server replies in message
        // 1000.
        notifyBtn.setOnClickListener {
            if (isNotifyOpen) showConfirmDialog("确认关闭消息推送", "关闭消息推送将无法收到最新求助消息", "确认", "取消", 1,
                    false, Gravity.CENTER, object : WarnDialog.WarnCallback {
                override fun onCommit() {
                    handler.sendEmptyMessage(1005)
                }
                override fun onCancel() {}
            })
            else handler.sendEmptyMessage(1006)
        }
    }

    /**
     * Builds the shared web link and a full-screen popup with four targets. Each target passes its
     * position, 1 to 4, to shareUI.
     */
    private fun initPopupWindow() {
        web = UMWeb("http://app.example/statics/views/share/index.html")
        web!!.title = "软件分享"//标题
        web!!.setThumb(UMImage(context, R.mipmap.ic_launcher))  //缩略图
        web!!.description = "小安云防，您的贴身安全管家！实时定位全面防护，一键报警安全无忧，危急时刻多方帮助，速拍举报安全大家！点击下载APP"//描述

        val view = LayoutInflater.from(context).inflate(R.layout.share_pop_ui, null)
        val shareBg: View = view.findViewById(R.id.share_bg)
        val shareWx = view.findViewById(R.id.share_wx) as AppCompatTextView
        val sharePyq = view.findViewById(R.id.share_pyq) as AppCompatTextView
        val shareQq = view.findViewById(R.id.share_qq) as AppCompatTextView
        val shareDx = view.findViewById(R.id.share_dx) as AppCompatTextView

        // Tapping the popup background closes it.
        shareBg.setOnClickListener { if (popupWindow != null) popupWindow!!.dismiss() }
        shareWx.setOnClickListener { shareUI(1) }
        sharePyq.setOnClickListener { shareUI(2) }
        shareQq.setOnClickListener { shareUI(3) }
        shareDx.setOnClickListener { shareUI(4) }

        // The last argument makes the popup focusable, so it takes touches and the back key while
        // shown.
        popupWindow = PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true)
        popupWindow!!.setBackgroundDrawable(ColorDrawable(0xffffff))
    }

    /**
     * Positions 1 to 3 share the prepared web object, but only if the platform app is installed;
     * otherwise a toast is shown. Position 4 sends an SMS with fixed text and a separate link
     * object that has no description. Any other value shares nothing.
     */
    private fun shareUI(position: Int) {
        when (position) {
            1 -> { //微信
                if (UMShareAPI.get(context).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).setCallback(this).share()
                } else {
                    CommonUtils.showToast(context.applicationContext, "请先安装微信客户端")
                }
            }
            2 -> { //朋友圈
                if (UMShareAPI.get(context).isInstall(this, SHARE_MEDIA.WEIXIN_CIRCLE)) {
                    ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web).setCallback(this).share()
                } else {
                    CommonUtils.showToast(context.applicationContext, "请先安装微信客户端")
                }
            }
            3 -> { //QQ
                if (UMShareAPI.get(context).isInstall(this, SHARE_MEDIA.QQ)) {
                    ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withMedia(web).setCallback(this).share()
                } else {
                    CommonUtils.showToast(context.applicationContext, "请先安装手机QQ客户端")
                }
            }
            4 -> { //短信
                // Builds its own link object rather than reusing web.
                val umWeb: UMWeb = UMWeb("http://app.example/statics/views/share/index.html")
                umWeb.title = "软件分享"
                umWeb.setThumb(UMImage(context, R.mipmap.ic_launcher))
                ShareAction(this).setPlatform(SHARE_MEDIA.SMS)
                        .withText("小安云防，您的贴身安全管家！实时定位全面防护，一键报警安全无忧，危急时刻多方帮助，速拍举报安全大家！点击下载APP：").withMedia(umWeb).setCallback(this).share()
            }
        }
        // The popup closes after every tap, including when the app is missing and nothing is
        // shared.
        if (popupWindow != null) popupWindow!!.dismiss()
    }

    /**
     * The share listener's four callbacks bracket a share: onStart shows the wait dialog, and the
     * result, cancel and error callbacks each hide it.
     */
    override fun onStart(media: SHARE_MEDIA?) {
        showWaitDialog()
    }

    override fun onResult(media: SHARE_MEDIA?) {
        dismissWaitDialog()
    }

    override fun onCancel(media: SHARE_MEDIA?) {
        dismissWaitDialog()
    }

    override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
        dismissWaitDialog()
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 10) {
                dismissWaitDialog()
                CommonUtils.showToast(context.applicationContext, "网络不给力，请检查设置后再试~")
            } else if (msg.what == 1000) {
                dismissWaitDialog()
                val bean: SmsCodeBean = msg.obj as SmsCodeBean
                // On code 200 the flag and icon are inverted and written back into the login data.
                // For example, if push was on, it becomes false, the icon changes to qiehuan, and
                // newsPushStatus is set to false.
                if (bean.code == 200) {
                    CommonUtils.showToast(context.applicationContext, bean.message)
                    if (isNotifyOpen) {
                        isNotifyOpen = false
                        notifyBtn.setImageResource(R.mipmap.qiehuan)
                    } else {
                        isNotifyOpen = true
                        notifyBtn.setImageResource(R.mipmap.qiehuan_h)
                    }
                    MyApplication.loginData.user.newsPushStatus = isNotifyOpen
                } else if (bean.code == 401) showLoginConflictDialog()
                else CommonUtils.showToast(context.applicationContext, bean.message)
            } else if (msg.what == 1005) {
                // With no network, only a toast is shown and the push agent is not called.
                if (!isNetworkAvailable()) CommonUtils.showToast(context.applicationContext, "当前没有网络，请检查网络设置")
                else PushAgent.getInstance(context.applicationContext).disable(object : IUmengCallback {
                    override fun onSuccess() {
                        sendEmptyMessage(1007)
                    }
                    // A failed disable sends no message, so no request is made and the switch
                    // keeps its state.
                    override fun onFailure(s: String, s1: String) {
                    }
                })
            } else if (msg.what == 1006) {
                if (!isNetworkAvailable()) CommonUtils.showToast(context.applicationContext, "当前没有网络，请检查网络设置")
                else PushAgent.getInstance(context.applicationContext).enable(object : IUmengCallback {
                    override fun onSuccess() {
                        // After push is enabled, the user's token is registered as an exclusive
                        // alias of type "MYFUN"; the result is only logged. Message 1007 is sent
                        // without waiting for this alias callback.
                        PushAgent.getInstance(context.applicationContext).addExclusiveAlias(MyApplication.loginData.user.token,
                                "MYFUN", UTrack.ICallBack { b, s ->
                            CommonUtils.printLog("Login", "Alias--b:" + b.toString() + "s:" + s)
                        })
                        sendEmptyMessage(1007)
                    }
                    override fun onFailure(s: String, s1: String) {
                    }
                })
            } else if (msg.what == 1007) {
                sendNotifyData()
            }
        }
    }

    /**
     * The form carries only the stored uid as "token" and no on/off value. The handler inverts the
     * local flag when the reply has code 200.
     */
    private fun sendNotifyData() {
        showWaitDialog()
        val builder: FormBody.Builder = FormBody.Builder()
        builder.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/newsPush.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(s: String?) {
                try {
                    // The reply is handed back to the handler as a Message, so the UI is updated
                    // on the main thread. Malformed JSON is reported like a network failure.
                    val bean = Gson().fromJson(s, SmsCodeBean::class.java)
                    Message.obtain(handler, 1000, bean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    handler.sendEmptyMessage(10)
                }
            }
            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }
            // Nothing is sent when the request expires, so the wait dialog shown above stays until
            // onResume or another dismiss.
            override fun onExpired() {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the popup so its window does not outlive the activity.
        if (popupWindow != null) popupWindow!!.dismiss()
        // Drops pending handler messages so none of them runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        UMShareAPI.get(this).release()
    }
}
