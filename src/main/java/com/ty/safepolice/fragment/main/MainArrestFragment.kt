/*
 * Shows a paged list of news items of one fixed type in an UpLoadRecyclerView, loads pages with a
 * form POST, and opens NewsDetailActivity when an item is tapped. getData sends the request, and
 * its callback updates pageNumb, totalPage and the shared list before posting a code to
 * MessageHandler, which refreshes the view or reports the error. Loading is lazy: the first page
 * is fetched only when the fragment is visible and the list is empty. The host context is always
 * cast to MainTabActivity, so the fragment must be attached to that activity.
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

import java.io.IOException

import okhttp3.FormBody

class MainArrestFragment : BaseFragment() {

    /**
     * Set in onAttach; getData does nothing while this is still null.
     */
    private var mContext: Context? = null
    private var isVisibleToUser:Boolean = false

    private var recyclerView: UpLoadRecyclerView? = null

    private val mTag = "MainArrestFragment"

    /**
     * Holds every page loaded so far, in order; the network callback fills it, the handler
     * displays it, and it is saved and restored with the fragment state.
     */
    private val list = ArrayList<MainNewsBean>()

    override fun onAttach(context: Context?) {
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
        outState.putParcelableArrayList("list",list)
        outState.putInt("pageNumb",pageNumb)
        outState.putInt("totalPage",totalPage)
    }

    /**
     * Replaces the list with the saved items and restores paging; the defaults of 1 give 1 < 1, so
     * no further pages are offered.
     */
    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        list.clear()
        list.addAll(savedInstanceState.getParcelableArrayList<MainNewsBean>("list"))
        recyclerView?.adapter?.notifyDataSetChanged()
        pageNumb = savedInstanceState.getInt("pageNumb",1)
        totalPage = savedInstanceState.getInt("totalPage",1)
        recyclerView?.updataDataByAll(list, pageNumb < totalPage)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        CommonUtils.printLog(mTag,"isVisibleToUser:$isVisibleToUser")
        this.isVisibleToUser = isVisibleToUser
        // On becoming visible, fetches page 1 if nothing is cached, otherwise pushes the cached
        // list again; the tab's top button is hidden either way.
        if (isVisibleToUser){
            if (list.size == 0){
                getData(1)
            }else{
                recyclerView?.updataDataByAll(list, pageNumb < totalPage)
            }
            if (mContext != null){
                (mContext as MainTabActivity).setTopBtnVisibility(View.GONE,2)
            }
        }
    }

    /**
     * pageNumb is the last page received and totalPage comes from the server; more pages exist
     * while pageNumb < totalPage, so page 2 of 5 enables loading more and page 5 of 5 disables it.
     */
    private var pageNumb = 1
    private var totalPage = 1

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.fragment_main_arrest, container, false)
        initView(view)
        return view
    }

    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so messages sent from
     * the network callback are handled on that thread.
     */
    private val handler = MessageHandler()

    // 1000: page loaded, 10: request failed, 11: token rejected by the server
    private inner class MessageHandler:Handler(){
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 1000){
                recyclerView!!.updataDataByAll(list, pageNumb < totalPage)
            }else if (msg.what == 10){
                CommonUtils.showShortToast(mContext!!.applicationContext,"网络不给力，请检查设置后再试~")
            }else if (msg.what == 11){
                (mContext as MainTabActivity).showLoginConflictDialog()
            }
        }
    }

    private fun initView(contentView: View) {
        recyclerView = contentView.findViewById(R.id.fragment_arrest_recycler) as UpLoadRecyclerView
        // Load-more requests the next page only while pages remain.
        recyclerView!!.setOnUpdataView {
            if (pageNumb < totalPage){
                getData(pageNumb+1)
            }
        }
        recyclerView!!.setOnItemClick { position ->
            run {
                val intent = Intent(mContext!!, NewsDetailActivity::class.java)
                // The type forwarded here is the one stamped onto every item in getData.
                intent.putExtra("id", list[position].id)
                intent.putExtra("type",list[position].type)
                startActivity(intent)
            }
        }

        // Shows or hides the shared top button for this tab, index 2, as the list reports
        // scrolling.
        recyclerView!!.setOnShowTopBtn { isShow ->
            if (isShow){
                (mContext as MainTabActivity).setTopBtnVisibility(View.VISIBLE,2)
            }else{
                (mContext as MainTabActivity).setTopBtnVisibility(View.GONE,2)
            }
        }

        // Covers the case where setUserVisibleHint(true) ran before the view existed, so the call
        // there could only return early or skip the view update.
        if (list.size == 0 && isVisibleToUser){
            getData(1)
        }
    }

    fun backTop(){
        recyclerView!!.scrollToPosition(0)
    }

    /**
     * Requests one page; a response for page 1 replaces the list and any later page is appended.
     * Without a network connection, only a toast is shown.
     */
    fun getData(page:Int){
        if (mContext != null){
            if (!(mContext!! as MainTabActivity).isNetworkAvailable()){
                CommonUtils.showShortToast(context.applicationContext,"当前没有网络，请检查网络设置")
                return
            }
            val body = FormBody.Builder()
            body.add("pageNumber",page.toString())
            // The page size is fixed at 10, and the stored uid is sent as the token.
            body.add("pageSize","10")
            body.add("token",PreferenceStore.getInstance(mContext!!.applicationContext).uid)
            body.add("type","通缉令")
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/home/news.json",body,object:HttpClient.PostCallback{
                override fun onSuccess(response: String?) {
                    try {
                        val jsonBean = Gson().fromJson(response,MainListJsonBean::class.java)
                        if (jsonBean.code == 200){
                            val dataJsonBean = jsonBean.data
                            pageNumb = dataJsonBean.pageNumber
                            totalPage = dataJsonBean.totalPages
                            // Clearing only on page 1 stops a refresh from duplicating rows.
                            if (pageNumb == 1){
                                list.clear()
                            }
                            list.addAll(dataJsonBean.rows)
                            // Every item, including those from earlier pages, gets the same type
                            // string that was sent in the request.
                            for (index in 0..(list.size-1)){
                                list[index].type = "通缉令"
                            }
                            handler.sendEmptyMessage(1000)
                        }else if (jsonBean.code == 401){
                            handler.sendEmptyMessage(11)
                            return
                        }else{
                            handler.sendEmptyMessage(10)
                            return
                        }
                    }catch (e:JsonSyntaxException){
                        e.printStackTrace()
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
        // Drops messages still queued when the view is destroyed, so they do not update the old
        // list view.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        fun newInstance():MainArrestFragment{
            val fragment = MainArrestFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
