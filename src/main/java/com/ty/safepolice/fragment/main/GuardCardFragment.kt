/*
 * Shows one guard card built from the GuardCardItemBean in its arguments, and turns its buttons
 * into calls on the hosting GuardActivity. initView picks the layout by style: style 0 shows only
 * the invite button and returns early, while the other styles fill the info block and show that
 * style's buttons. Three form posts carry the stored token: the recording list, the escort switch
 * and clearing the new-recording flag; each hands its parsed reply to GuardActivity. The fragment
 * keeps its paging position and two lists that grow together, one entry per recording. It assumes
 * its Context is a GuardActivity.
 */
package com.ty.safepolice.fragment.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.GuardCardItemBean
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.RecordPopBean
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.module.main.GuardActivity
import com.ty.safepolice.module.main.SendInviteActivity
import okhttp3.FormBody
import java.io.IOException

/**
 * 守护卡片。style 0：邀请守护；1：我守护的人（电话、停止守护、护送、收听录音）；2：等待接受的邀请（取消邀请）；
 * 3：我的守护人（发送语音、电话）。网络请求的结果交给 GuardActivity 的公开方法处理
 */
class GuardCardFragment : Fragment() {
    private var mContext: Context? = null
    /**
     * setCloakingStatus and setNewsFlagStatus change the cloaking and newsFlag fields of this bean
     * in place.
     */
    private val bean: GuardCardItemBean by lazy { arguments.getParcelable<GuardCardItemBean>("bean") }
    /**
     * Unlike the other views, these three are kept as fields because GuardActivity changes them
     * after initView; the null-safe calls on them do nothing before the view exists.
     */
    private var cloakingTxt: TextView? = null
    private var seeOffBtn: TextView? = null
    private var newsDot: ImageView? = null
    /**
     * Paging state from the last successful recordings reply. canLoadMore compares the two: page 2
     * of 3 gives true, page 3 of 3 gives false.
     */
    private var pageNumb = 1
    private var totalPage = 1
    /**
     * The two lists run in parallel: index i in recordList and in mediaList describes the same
     * recording, because loadRecordList adds to both in one step and clears both together.
     */
    private val recordList = ArrayList<RecordPopBean>()
    private val mediaList = ArrayList<MediaPlayBean>()

    companion object {
        // Stores the card bean under the "bean" key that the lazy bean property reads.
        fun newInstance(itemBean: GuardCardItemBean) =
                GuardCardFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("bean", itemBean)
                    }
                }
    }

    override fun onAttach(context: Context?) {
        // The context is kept for the casts to GuardActivity in the click handlers and the request
        // callbacks.
        this.mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_guard_card, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        val addLayout = view.findViewById(R.id.guard_card_add_layout) as LinearLayout
        val infoLayout = view.findViewById(R.id.guard_card_info_layout) as LinearLayout
        val addBtn = view.findViewById(R.id.guard_card_add_btn) as TextView
        val nameTxt = view.findViewById(R.id.guard_card_name) as TextView
        val statusTxt = view.findViewById(R.id.guard_card_status) as TextView
        val mobileTxt = view.findViewById(R.id.guard_card_mobile) as TextView
        val addressTxt = view.findViewById(R.id.guard_card_address) as TextView
        val callBtn = view.findViewById(R.id.guard_card_call) as TextView
        val stopBtn = view.findViewById(R.id.guard_card_stop) as TextView
        val listenLayout = view.findViewById(R.id.guard_card_listen_layout) as View
        val listenBtn = view.findViewById(R.id.guard_card_listen) as TextView
        val cancelBtn = view.findViewById(R.id.guard_card_cancel) as TextView
        val recordBtn = view.findViewById(R.id.guard_card_record) as TextView
        cloakingTxt = view.findViewById(R.id.guard_card_cloaking) as TextView
        seeOffBtn = view.findViewById(R.id.guard_card_see_off) as TextView
        newsDot = view.findViewById(R.id.guard_card_news_dot) as ImageView

        // Style 0 is the empty invite slot: it shows only the add button and returns before any of
        // the click listeners below are set.
        if (bean.style == 0) {
            addLayout.visibility = View.VISIBLE
            infoLayout.visibility = View.GONE
            addBtn.setOnClickListener {
                startActivity(Intent(mContext, SendInviteActivity::class.java))
            }
            return
        }
        addLayout.visibility = View.GONE
        infoLayout.visibility = View.VISIBLE
        // Falls back to the mobile number when the name is empty. stopGuardView later receives
        // this shown text, not bean.name.
        nameTxt.text = if (bean.name.isEmpty()) bean.mobile else bean.name
        mobileTxt.text = bean.mobile
        addressTxt.text = if (bean.address.isEmpty()) "位置：暂无" else "位置：${bean.address}"
        when (bean.style) {
            1 -> {
                statusTxt.text = "我守护的人"
                callBtn.visibility = View.VISIBLE
                stopBtn.visibility = View.VISIBLE
                listenLayout.visibility = View.VISIBLE
                // Only style 1 sets the escort and new-recording indicators from the bean; the
                // other styles leave those views as the layout defines them.
                setCloakingStatus(bean.cloaking)
                setNewsFlagStatus(bean.newsFlag)
            }
            2 -> {
                statusTxt.text = "等待对方接受邀请"
                addressTxt.visibility = View.GONE
                cancelBtn.visibility = View.VISIBLE
            }
            3 -> {
                statusTxt.text = "我的守护人"
                recordBtn.visibility = View.VISIBLE
                callBtn.visibility = View.VISIBLE
            }
        }
        // Listeners are set on every button whatever the style; only the buttons that the layout
        // and the style make visible can be reached.
        callBtn.setOnClickListener {
            (mContext as GuardActivity).callPhone(bean.mobile)
        }
        stopBtn.setOnClickListener {
            (mContext as GuardActivity).stopGuardView(bean.userId, bean.id, nameTxt.text.toString())
        }
        seeOffBtn!!.setOnClickListener {
            (mContext as GuardActivity).setSeeOffStartAct(bean.id)
        }
        // The reply is passed to GuardActivity.handleCloakResult together with this card's id.
        cloakingTxt!!.setOnClickListener {
            //结束护送
            postCloaking(false)
        }
        // Clears the unread flag on the server first if it is set. Then it loads page 1 with
        // loadMore false, which replaces any rows already held.
        listenBtn.setOnClickListener {
            if (bean.newsFlag) {
                postNewsFlag()
            }
            loadRecordList(bean.byGuardId, 1, false)
        }
        cancelBtn.setOnClickListener {
            (mContext as GuardActivity).cancelInvite(bean.userId, bean.id)
        }
        recordBtn.setOnClickListener {
            (mContext as GuardActivity).onInviteReceived(bean.userId)
        }
    }

    /**
     * Public so GuardActivity can update the card after a reply. It writes the state back into the
     * bean and shows either the end-escort text or the start-escort button, never both.
     */
    fun setCloakingStatus(cloaking: Boolean) {
        bean.cloaking = cloaking
        cloakingTxt?.visibility = if (cloaking) View.VISIBLE else View.GONE
        seeOffBtn?.visibility = if (cloaking) View.GONE else View.VISIBLE
    }

    /**
     * Also stores the flag in the bean, so the next listen tap posts newsFlag.json only while the
     * flag is true.
     */
    fun setNewsFlagStatus(newsFlag: Boolean) {
        bean.newsFlag = newsFlag
        newsDot?.visibility = if (newsFlag) View.VISIBLE else View.GONE
    }

    fun canLoadMore(): Boolean = pageNumb < totalPage

    fun currentPage(): Int = pageNumb

    /**
     * 加载 byGuardId 发来的录音，成功后把已加载的全部行交给 GuardActivity.showListenList
     */
    fun loadRecordList(byGuardId: String, page: Int, loadMore: Boolean) {
        val activity = mContext as GuardActivity
        // Offline, it shows a toast and still calls onLoadComplete, so GuardActivity is told that
        // this load ended.
        if (!activity.isNetworkAvailable()) {
            CommonUtils.showShortToast(activity.applicationContext, "当前没有网络，请检查网络设置")
            activity.onLoadComplete()
            return
        }
        val builder = FormBody.Builder()
        // The stored uid is sent as the token. The server pages by pageNumber with a fixed
        // pageSize of 10.
        builder.add("token", PreferenceStore.getInstance(activity.applicationContext).uid)
        builder.add("byGuardId", byGuardId)
        builder.add("pageNumber", page.toString())
        builder.add("pageSize", "10")
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/recordings.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    // On code 200, the reply's page numbers replace the local paging state,
                    // whatever page was requested.
                    val json = Gson().fromJson(result, RecordJsonBean::class.java)
                    if (json.code == 200) {
                        pageNumb = json.data.pageNumber
                        totalPage = json.data.totalPages
                        // A first load clears both lists, while a load-more appends. After pages 1
                        // and 2 of 10 rows each, both lists hold 20 entries.
                        if (!loadMore) {
                            recordList.clear()
                            mediaList.clear()
                        }
                        for (row in json.data.rows) {
                            // Each row becomes a display entry plus a play state that is stopped
                            // at 0 ms with no buffer, with totalTime taken from the row's
                            // duration.
                            recordList.add(RecordPopBean(row.recordingName, row.address, row.firstDate, row.fileUrl, row.duration))
                            mediaList.add(MediaPlayBean(0, row.duration, 0, 0, false, row.fileUrl))
                        }
                        // GuardActivity receives the whole accumulated lists, not just this page,
                        // along with this card's id.
                        activity.showListenList(recordList, mediaList, bean.id)
                    } else {
                        // Any other code is re-read as a plain code/message reply for
                        // GuardActivity, and then the record list is refreshed.
                        activity.postSmsCodeResult(Gson().fromJson(result, SmsCodeBean::class.java))
                        activity.refreshRecordList()
                    }
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON is reported to the activity the same way as a network
                    // failure.
                    e.printStackTrace()
                    activity.showNetworkError()
                }
            }

            override fun onFailure(e: IOException?) {
                activity.showNetworkError()
            }

            override fun onExpired() {
            }
        })
    }

    private fun postCloaking(cloaking: Boolean) {
        val activity = mContext as GuardActivity
        // Unlike loadRecordList, the offline case here only shows a toast and does not notify the
        // activity.
        if (!activity.isNetworkAvailable()) {
            CommonUtils.showShortToast(activity.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        val builder = FormBody.Builder()
        builder.add("token", PreferenceStore.getInstance(activity.applicationContext).uid)
        builder.add("id", bean.id)
        // The flag is sent as the text "true" or "false".
        builder.add("cloaking", cloaking.toString())
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/cloaking.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    activity.handleCloakResult(Gson().fromJson(result, SmsCodeBean::class.java), bean.id)
                } catch (e: JsonSyntaxException) {
                    activity.showNetworkError()
                }
            }

            override fun onFailure(e: IOException?) {
                activity.showNetworkError()
            }

            override fun onExpired() {
            }
        })
    }

    private fun postNewsFlag() {
        // Sends without a network check. A network failure or bad JSON changes nothing here; only
        // a parsed reply is passed to GuardActivity.handleNewsFlagResult.
        val activity = mContext as GuardActivity
        val builder = FormBody.Builder()
        builder.add("token", PreferenceStore.getInstance(activity.applicationContext).uid)
        builder.add("id", bean.id)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/newsFlag.json", builder, object : HttpClient.PostCallback {
            override fun onSuccess(result: String?) {
                try {
                    activity.handleNewsFlagResult(Gson().fromJson(result, SmsCodeBean::class.java), bean.id)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(e: IOException?) {
            }

            override fun onExpired() {
            }
        })
    }

    /** guard/recordings.json 的返回：{code, message, data:{pageNumber, totalPages, rows}} */
    class RecordJsonBean {
        var code: Int = 0
        var message: String = ""
        var data: RecordPageBean = RecordPageBean()
    }

    /**
     * The page part of the recordings reply. Its rows are copied into RecordPopBean and
     * MediaPlayBean entries rather than kept.
     */
    class RecordPageBean {
        var pageNumber: Int = 1
        var totalPages: Int = 1
        var rows: ArrayList<RecordItemBean> = ArrayList()
    }

    /**
     * One recording row. Its duration feeds both the display entry and the play state's totalTime.
     */
    class RecordItemBean {
        var id: String = ""
        var recordingName: String = ""
        var address: String = ""
        var firstDate: String = ""
        var fileUrl: String = ""
        var duration: Int = 0
    }
}
