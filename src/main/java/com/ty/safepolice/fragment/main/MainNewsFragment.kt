/*
 * Shows a paged news list in an UpLoadRecyclerView, requesting ten rows per page by a form POST
 * through HttpClient and parsing the reply with Gson. The request callback writes pageNumber,
 * totalPage and list, then sends a code to handler, which refreshes the view, shows a toast or
 * opens the login-conflict dialog. The first load starts from setUserVisibleHint, initView or
 * mainToGetData, whichever finds the list empty, and scrolling to the end asks for the next page
 * while pages remain. Paging state is saved to and restored from a Bundle, and the host must be a
 * MainTabActivity because context is cast to it.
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

class MainNewsFragment : BaseFragment() {
    private var recyclerView: UpLoadRecyclerView? = null
    /**
     * Set in onAttach; getData sends nothing while this is null.
     */
    private var context: Context? = null
    private val tag2 = "MainNewsFragment"
    /**
     * Holds every page loaded so far, in order; the callback fills it and the view reads it.
     */
    private val list = ArrayList<MainNewsBean>()
    /**
     * Keeps the latest visibility hint so initView can start the first load if the hint arrived
     * before the view existed.
     */
    private var visibleToUser: Boolean = false

    // 1000: page loaded, 10: request failed, 11: login expired (401)
    private val handler = object : Handler() {
        // The no-argument Handler uses the Looper of the thread that builds the fragment, so these
        // branches run there rather than in the HTTP callback.
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 1000) {
                // The second argument says whether more pages remain: page 2 of 3 gives true, page
                // 3 of 3 gives false.
                recyclerView!!.updataDataByAll(list, pageNumber < totalPage)
            } else if (msg.what == 10) {
                CommonUtils.showShortToast(
                    context!!.applicationContext,
                    "网络不给力，请检查设置后再试~"
                )
            } else if (msg.what == 11) {
                (context as MainTabActivity).showLoginConflictDialog()
            }
        }
    }
    /**
     * One-based page last reported by the server.
     */
    private var pageNumber = 1
    private var totalPage = 1

    companion object {
        fun newInstance(): MainNewsFragment {
            val fragment = MainNewsFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        this.context = context
        super.onAttach(context)
    }

    override fun onBeforeArguments() {
        super.onBeforeArguments()
        setArgumentsTag(tag2)
    }

    override fun onFirstTimeLaunched() {
        super.onFirstTimeLaunched()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // These keys must match the ones read in onRestoreState.
        outState.putParcelableArrayList("list", list)
        outState.putInt("pageNumb", pageNumber)
        outState.putInt("totalPage", totalPage)
    }

    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        // Clearing first makes the restored rows replace the current ones instead of being
        // appended.
        list.clear()
        list.addAll(savedInstanceState.getParcelableArrayList("list"))
        recyclerView?.getMyAdapter()?.notifyDataSetChanged()
        // With both defaults at 1, pageNumber < totalPage is false, so a bundle without these keys
        // turns paging off.
        pageNumber = savedInstanceState.getInt("pageNumb", 1)
        totalPage = savedInstanceState.getInt("totalPage", 1)
        recyclerView?.updataDataByAll(list, pageNumber < totalPage)
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        CommonUtils.printLog(tag2, "isVisibleToUser:$isVisibleToUser")
        visibleToUser = isVisibleToUser
        if (isVisibleToUser) {
            // An empty list means nothing has loaded yet, so page 1 is fetched; otherwise the
            // cached rows are shown again without a request.
            if (list.isEmpty()) {
                getData(1)
            } else {
                recyclerView?.updataDataByAll(list, pageNumber < totalPage)
            }
            // Hides the host's top button each time this tab becomes visible; the scroll callback
            // in initView can show it again.
            if (context != null) {
                (context as MainTabActivity).setTopBtnVisibility(View.GONE, 1)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_main_news, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        recyclerView = view.findViewById(R.id.fragment_news_recycler) as UpLoadRecyclerView
        // Load-more callback, which does nothing once the last page is loaded.
        recyclerView!!.setOnUpdataView {
            if (pageNumber < totalPage) {
                getData(pageNumber + 1)
            }
        }

        recyclerView!!.setOnItemClick { position ->
            val intent = Intent(context!!, NewsDetailActivity::class.java)
            // position indexes list directly, so it has to follow the adapter's order.
            intent.putExtra("id", list[position].id)
            intent.putExtra("type", list[position].type)
            startActivity(intent)
        }
        recyclerView!!.setOnShowTopBtn {
            if (it) {
                (context as MainTabActivity).setTopBtnVisibility(View.VISIBLE, 1)
            } else {
                (context as MainTabActivity).setTopBtnVisibility(View.GONE, 1)
            }
        }
        // getData sends nothing while context is null, so a hint that came before attach leaves
        // the list empty; this starts that load once the view exists.
        if (list.isEmpty() && visibleToUser) {
            getData(1)
        }
    }

    fun backTop() {
        recyclerView!!.scrollToPosition(0)
    }

    /**
     * Lets the host start the first load; does nothing if rows are already present.
     */
    fun mainToGetData() {
        if (list.isEmpty()) {
            getData(1)
        }
    }

    private fun getData(pageNumb: Int) {
        if (context != null) {
            // When offline, no request is sent and paging state stays unchanged.
            if (!(context!! as MainTabActivity).isNetworkAvailable()) {
                CommonUtils.showShortToast(getContext().applicationContext, "当前没有网络，请检查网络设置")
                return
            }

            // Form fields are the one-based page, a fixed page size of 10, the stored uid as
            // token, and a fixed type value.
            val requestBody = FormBody.Builder()
            requestBody.add("pageNumber", pageNumb.toString())
            requestBody.add("pageSize", "10")
            requestBody.add("token", PreferenceStore.getInstance(context!!.applicationContext).uid)
            requestBody.add("type","新鲜事")

            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/home/news.json", requestBody, object : HttpClient.PostCallback {
                override fun onFailure(e: IOException?) {
                    handler.sendEmptyMessage(10)
                }

                override fun onExpired() {

                }

                override fun onSuccess(body: String?) {
                    try {
                        val gson = Gson()
                        val javaBean = gson.fromJson<MainListJsonBean>(body, MainListJsonBean::class.java)
                        if (javaBean.code == 200) {
                            // The server's numbers replace the local ones, so the next load-more
                            // asks for the server's pageNumber + 1.
                            pageNumber = javaBean.data.pageNumber
                            totalPage = javaBean.data.totalPages
                            // A page-1 reply is a refresh and replaces the list; any later page is
                            // appended.
                            if (pageNumber == 1) {
                                list.clear()
                            }

                            for (i in 0 until javaBean.data.rows.size) {
                                list.add(javaBean.data.rows[i])
                            }

                            // The view is not touched here; handler applies the update.
                            handler.sendEmptyMessage(1000)
                        } else if(javaBean.code==401){
                            handler.sendEmptyMessage(11)
                        }else {
                            handler.sendEmptyMessage(10)
                        }
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        handler.sendEmptyMessage(10)
                    }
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
        // Drops queued messages so none reaches handleMessage after the view is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
