/*
 * Shows one news article, fetched from the server by the id passed in the launch intent. It also
 * gates two actions, the message center and a quick-photo report, behind login. onCreate reads the
 * extras, and initView builds a WebView and calls getData. getData's HTTP callback posts a result
 * code to MessageHandler, which fills the title, time and WebView body on the handler's thread.
 * pendingAction is shared between the click handlers and onResume. A click that has to send the
 * user to LoginActivity records its target there, and the next resume replays it only if a uid now
 * exists. onDestroy tears down the WebView and drops queued handler messages.
 */
package com.ty.safepolice.module.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.NewsDetailBean
import com.ty.safepolice.module.login.LoginActivity

import java.io.IOException

import kotterknife.bindView
import okhttp3.FormBody

class NewsDetailActivity : BaseActivity() {

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val newsType: AppCompatTextView by bindView(R.id.news_detail_type)
    val newsTitle: AppCompatTextView by bindView(R.id.news_detail_title)
    val newsTime: AppCompatTextView by bindView(R.id.news_detail_times)
    val newsWebLayout: LinearLayout by bindView(R.id.news_detail_web)
    val newsReportBtn: AppCompatTextView by bindView(R.id.news_detail_report)

    var menuItem: MenuItem? = null
    val context: Context = this
    var webView: WebView? = null
    /**
     * Article id sent as the articleId form field. It stays empty until onCreate reads the intent.
     */
    private var id: String = ""
    /**
     * Built with the no-argument Handler constructor during activity construction, so results
     * posted from the HTTP callback are handled on that thread's looper.
     */
    private val handler = MessageHandler()
    /**
     * Category text from the intent. The 1000 case checks whether it contains the wanted-notice
     * label to decide if the report button is shown.
     */
    private var mType: String = ""
    // Action to continue with once the user has logged in
    private var pendingAction: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        // Both extras are read into non-null properties, so the launching code must supply "id"
        // and "type".
        id = intent.getStringExtra("id")
        mType = intent.getStringExtra("type")
        initToolBar()
        initView()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        // A logged-in state is detected only by a non-empty stored uid. The same check is used by
        // both click handlers.
        val uid = PreferenceStore.getInstance(context.applicationContext).uid
        if (!uid.isNullOrEmpty()) {
            // On the first resume menuItem can still be null, because the options menu may not be
            // created yet. The safe calls then skip the icon update.
            if (MyApplication.loginData != null && MyApplication.loginData.user.flagNews == "1") {
                menuItem?.setIcon(R.mipmap.xiaoxi_you)
            } else {
                menuItem?.setIcon(R.mipmap.xiaoxi_wu)
            }
            // Replays the action recorded before the login redirect. With "消息中心" and a uid
            // present, the message center opens without a second tap.
            when (pendingAction) {
                "消息中心" -> startActivity(Intent(context, NotifyMessageActivity::class.java))
                "速拍举报" -> {
                    val intent = Intent(context, CameraReportActivity::class.java)
                    intent.putExtra("headName", "速拍举报")
                    intent.putExtra("act", "tongjiling")
                    startActivity(intent)
                }
            }
        }
        // Cleared whether or not login succeeded. Backing out of login drops the action, and later
        // resumes do not repeat it.
        pendingAction = ""
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    private fun initToolBar() {
        toolbar.title = "文章详情"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_tab, menu)
        // The message-center entry reuses the action_settings item of the main_tab menu. Its icon
        // reflects the flagNews value of the cached login data.
        menuItem = menu!!.findItem(R.id.action_settings)
        if (MyApplication.loginData != null && MyApplication.loginData.user.flagNews == "1") {
            menuItem?.setIcon(R.mipmap.xiaoxi_you)
        } else {
            menuItem?.setIcon(R.mipmap.xiaoxi_wu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_settings -> {
                val uid = PreferenceStore.getInstance(context.applicationContext).uid
                if (!uid.isNullOrEmpty()) {
                    startActivity(Intent(context, NotifyMessageActivity::class.java))
                } else {
                    startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
                    // Set right after startActivity. The login screen only covers this activity
                    // after this method returns, so onResume sees the value when the user comes
                    // back.
                    pendingAction = "消息中心"
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        // The type label is never shown. The backgrounds set in MessageHandler change only this
        // hidden view.
        newsType.visibility = View.GONE
        newsReportBtn.setOnClickListener {
            val uid = PreferenceStore.getInstance(context.applicationContext).uid
            if (!uid.isNullOrEmpty()) {
                val intent = Intent(context, CameraReportActivity::class.java)
                intent.putExtra("headName", "速拍举报")
                intent.putExtra("act", "tongjiling")
                startActivity(intent)
            } else {
                startActivity(Intent(context, LoginActivity::class.java).putExtra("act", "main"))
                pendingAction = "速拍举报"
            }
        }
        // The WebView is created in code and held in a field, so onDestroy can detach and destroy
        // it.
        webView = WebView(context)
        webView?.setLayerType(View.LAYER_TYPE_NONE, null)
        initWebSetting()
        newsWebLayout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        getData()
    }

    private fun getData() {
        // With no network a toast is shown and no request is made, so the title and body stay
        // empty.
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        val formBody = FormBody.Builder()
        formBody.add("articleId", id)
        // Result routing: code 200 posts 1000 with the data object, code 401 posts 11, and any
        // other code posts 1001 with the server message. Malformed JSON or an IOException posts
        // 10. onExpired does nothing.
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/home/detail.json", formBody, object : HttpClient.PostCallback {
            override fun onSuccess(info: String?) {
                try {
                    val detail = Gson().fromJson(info, NewsDetailBean::class.java)
                    if (detail.code == 200) {
                        Message.obtain(handler, 1000, detail.data).sendToTarget()
                    } else if (detail.code == 401) {
                        handler.sendEmptyMessage(11)
                    } else {
                        Message.obtain(handler, 1001, detail.message).sendToTarget()
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    handler.sendEmptyMessage(10)
                }
            }

            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }

            override fun onExpired() {}
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebSetting() {
        // JavaScript and file access are off, while DOM storage, the database and the app cache
        // are on, with default cache mode.
        val settings = webView!!.settings
        // The article is the server's HTML: it runs no script and reaches no local file.
        settings.javaScriptEnabled = false
        settings.useWideViewPort = true
        settings.displayZoomControls = false
        settings.setSupportZoom(false)
        settings.blockNetworkImage = false
        settings.setNeedInitialFocus(true)
        settings.defaultTextEncodingName = "utf-8"
        settings.allowFileAccess = false
        settings.saveFormData = false
        settings.databaseEnabled = true
        settings.setAppCacheEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        // TEXT_AUTOSIZING is only applied on API 19 and above. Older devices use the NORMAL layout
        // algorithm.
        if (Build.VERSION.SDK_INT >= 19) {
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        } else {
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }
        settings.setLoadWithOverviewMode(false)
        // Images load automatically only on API 19 and above. On older devices this is false, so
        // images are not fetched unless something else requests them.
        settings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= 19
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above, HTTP resources inside an HTTPS page are never loaded.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }

    // Wraps the article body in a page that scales images to the screen width
    private fun getHtmlData(bodyHTML: String): String {
        // For example, the body "<p>a</p><img src=x>" becomes a full page. Its viewport matches
        // the device width, and its style limits each image to 100% of the width while keeping its
        // aspect ratio.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>" + bodyHTML + "</body></html>"
    }

    /**
     * Codes: 10 is a network or parse failure toast, 1000 renders the article, 1001 shows the
     * server message, and 11 opens the login-conflict dialog.
     */
    private inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                10 -> CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                1000 -> {
                    val detail = msg.obj as NewsDetailBean.DetailBean
                    newsTitle.text = detail.title
                    newsTime.text = detail.pushDate
                    // The HTML is loaded with a null base URL and utf-8 encoding, so relative
                    // links in the content have no page to resolve against.
                    webView?.loadDataWithBaseURL(null, getHtmlData(detail.content), "text/html", "utf-8", null)
                    // A type such as "通缉令" shows the report button and uses the red background.
                    // Any type without that substring hides the button and uses the light-blue
                    // background.
                    if (mType.contains("通缉令")) {
                        newsReportBtn.visibility = View.VISIBLE
                        newsType.setBackgroundResource(R.drawable.red_round)
                    } else {
                        newsReportBtn.visibility = View.GONE
                        newsType.setBackgroundResource(R.drawable.low_blue_round)
                    }
                }
                1001 -> CommonUtils.showShortToast(context.applicationContext, msg.obj.toString())
                11 -> showLoginConflictDialog()
            }
        }
    }

    // Prefixes the text with its category label
    private fun suojin(title: AppCompatTextView, isFour: Boolean) {
        val tag = if (isFour) "普法宣传" else "通缉令"
        val spanString = SpannableStringBuilder(tag + title.text)
        spanString.setSpan(ForegroundColorSpan(0), 0, tag.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        title.text = spanString
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is removed from the layout before stopLoading and destroy, and the field is
        // nulled so later safe calls skip it.
        newsWebLayout.removeAllViews()
        webView?.run {
            stopLoading()
            removeAllViews()
            destroy()
            webView = null
        }
        // Drops any queued result messages, so none are handled after the views are torn down.
        handler.removeCallbacksAndMessages(null)
    }
}
