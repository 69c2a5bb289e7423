/*
 * Shows a paged news list in an UpLoadRecyclerView, loading pages from a form POST when the tab
 * becomes visible or when the list asks for more. getData sends the page request, and its callback
 * parses the response into the shared list and the paging counters. The callback then reports the
 * outcome to the handler, which refreshes the view, shows an error toast or opens the
 * login-conflict dialog. The list, pageNumb and totalPage survive state saving, and "more pages"
 * always means pageNumb < totalPage. The host activity must be a MainTabActivity, because the
 * context is cast to it.
 */
package com.ty.safepolice.fragment.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseFragment
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.MainListJsonBean
import com.ty.safepolice.bean.MainNewsBean
import com.ty.safepolice.module.main.MainTabActivity
import com.ty.safepolice.module.main.NewsDetailActivity
import com.ty.safepolice.view.UpLoadRecyclerView
import okhttp3.FormBody
import java.io.IOException

class MainSpreadFragment : BaseFragment() {
    private val mTag = "MainSpreadFragment"
    private var recyclerView: UpLoadRecyclerView? = null
    /**
     * Holds every row loaded so far, in page order. It is cleared only when page 1 arrives or when
     * state is restored.
     */
    private val list = ArrayList<MainNewsBean>()
    private var mContext :Context ?= null
    /**
     * Cached so that initView can load the first page if the tab became visible before its view
     * existed.
     */
    private var isVisibleToUser :Boolean = false
    // 1000：数据加载成功，10：网络或服务器错误，11：登录失效
    private val handler :Handler = object : Handler(){
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                // The second argument tells the list whether more pages exist. For example, page 2
                // of 5 gives true, while page 5 of 5 gives false and turns off load-more.
                1000 -> recyclerView!!.updataDataByAll(list,pageNumb < totalPage)
                10 -> CommonUtils.showShortToast(mContext!!.applicationContext,"网络不给力，请检查设置后再试~")
                11 -> (mContext as MainTabActivity).showLoginConflictDialog()
            }
        }
    }
    /**
     * This is the page number the server last reported, not the one requested. totalPage starts at
     * 1, so no load-more happens before the first response.
     */
    private var pageNumb = 1
    private var totalPage = 1
    companion object {
       fun newInstance (): MainSpreadFragment{
            val fragment =MainSpreadFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        // Stored before super runs so that later callbacks can reach the host activity.
        this.mContext = context
        super.onAttach(context)
    }
    override fun onBeforeArguments() {
        super.onBeforeArguments()
        setArgumentsTag(mTag)
    }

    override fun onFirstTimeLaunched() {
        super.onFirstTimeLaunched()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Saving the list this way requires MainNewsBean to be Parcelable.
        outState.putParcelableArrayList("list",list)
        outState.putInt("pageNumb",pageNumb)
        outState.putInt("totalPage",totalPage)
    }

    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        list.clear()
        list.addAll(savedInstanceState.getParcelableArrayList("list"))
        // The default of 1 for both counters means no more pages until fresh data arrives.
        pageNumb = savedInstanceState.getInt("pageNumb",1)
        totalPage = savedInstanceState.getInt("totalPage",1)
        // The refresh is skipped when the view has not been built yet.
        recyclerView?.updataDataByAll(list, pageNumb<totalPage)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        CommonUtils.printLog(mTag,"isVisibleToUser:"+isVisibleToUser.toString())
        this.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser){
            // An empty list means nothing has loaded yet, so page 1 is requested. Otherwise the
            // cached rows are redrawn without a network call.
            if (list.size ==0){
                getData(1)
            }else{
                recyclerView?.updataDataByAll(list,pageNumb<totalPage)
            }
            // The top button for tab index 3 is hidden each time this tab becomes visible. The
            // context is null before attach.
            if (mContext !=null){
                (mContext as MainTabActivity).setTopBtnVisibility(View.GONE,3)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater!!.inflate(R.layout.fragment_main_spread,container,false)
        initView(contentView)
        return contentView
    }

    private fun initView(contentView :View ){
        recyclerView = contentView.findViewById(R.id.fragment_spread_recycler) as UpLoadRecyclerView
        // Load-more requests the next page only while pages remain. For example, at page 3 of 3 it
        // does nothing.
        recyclerView!!.setOnUpdataView {
            if (pageNumb < totalPage){
                getData(pageNumb + 1)
            }
        }
        recyclerView!!.setOnItemClick { position ->
            val intent = Intent(mContext!!, NewsDetailActivity::class.java)
            // The position indexes the list directly, so the adapter order must match the list
            // order.
            intent.putExtra("id",list[position].id)
            intent.putExtra("type",list[position].type)
            startActivity(intent)
        }
        recyclerView!!.setOnShowTopBtn { isShow ->
            if (isShow){
                (mContext as MainTabActivity).setTopBtnVisibility(View.VISIBLE,3)
            }else{
                (mContext as MainTabActivity).setTopBtnVisibility(View.GONE,3)
            }
        }
        // Covers the case where the visibility hint arrived before the view existed.
        if (list.size ==0 && isVisibleToUser){
            getData(1)
        }
    }

    fun backTop(){
        recyclerView!!.scrollToPosition(0)
    }

    /**
     * Nothing happens if the fragment is not attached. Without a network, only a toast is shown
     * and no request is sent.
     */
    fun getData(page :Int){
        if (mContext != null) {
            if (!(mContext!! as MainTabActivity).isNetworkAvailable()) {
                CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            } else {
                val builder = FormBody.Builder()
                builder.add("pageNumber", page.toString())
                // The page size is fixed at 10, so each response adds at most one page of rows.
                builder.add("pageSize", "10")
                builder.add("token", PreferenceStore.getInstance(mContext!!.applicationContext).uid)
                builder.add("type", "普法宣传")
                HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/home/news.json", builder, object : HttpClient.PostCallback {
                    override fun onSuccess(result: String?) {
                        try {
                            val bean = Gson().fromJson(result, MainListJsonBean::class.java)
                            if (bean.code == 200) {
                                val data = bean.data
                                // The server's page number replaces the local one. A response for
                                // page 1 clears the list, so a refresh replaces rows instead of
                                // appending them.
                                pageNumb = data.pageNumber
                                totalPage = data.totalPages
                                if (pageNumb ==1){
                                    list.clear()//加载第一页，删除原有list的内容
                                }
                                list.addAll(data.rows)
                                // The type is rewritten on every row, including earlier pages. The
                                // item click passes this type to the detail screen.
                                for (i in 0 until list.size){
                                    list[i].type = "普法宣传"
                                }

                                handler.sendEmptyMessage(1000)
                            }else if (bean.code == 401){
                                handler.sendEmptyMessage(11)
                            }else {
                                handler.sendEmptyMessage(10)
                            }
                        } catch (e: JsonSyntaxException) {
                            // Malformed JSON is reported to the user the same way as a network
                            // failure.
                            e.printStackTrace()
                            handler.sendEmptyMessage(10)
                        }
                    }

                    // Expiry is ignored, so no message is sent and the list stays as it was.
                    override fun onExpired() {
                    }

                    override fun onFailure(e: IOException?) {
                        handler.sendEmptyMessage(10)
                    }


                })
            }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops queued messages so that none refreshes the list or opens a dialog after the view
        // is torn down.
        handler.removeCallbacksAndMessages(null)
    }
}
