/*
 * Shows a paged list of received help requests, lets the user accept a request or phone its
 * requester, and drives playback of each row's voice file through the hosting activity. loadData
 * posts a form request, and its callback stores the server's paging values and posts a Message to
 * the handler, which merges the rows into list and rebuilds mediaList. list and mediaList are
 * parallel by index: the adapter reads both by position, so they must keep the same size and
 * order. Player events from the activity arrive through the public on* methods and update the
 * mediaList entry at nowPlayPosition. Every cast of mContext assumes the host is a BoardActivity.
 */
package com.ty.safepolice.fragment.other

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.adapter.main.BoardListAdapter
import com.ty.safepolice.base.BaseFragment
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.BoardListBean
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.ReceiveBoardJson
import com.ty.safepolice.bean.ReceiveBoardJsonBean
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.module.main.BoardActivity
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.LoadMorelistview

import java.io.IOException

import okhttp3.FormBody

class ReceiveBoardFragment : BaseFragment() {
    /**
     * Set in onAttach and cast to BoardActivity throughout, so attaching this fragment to any
     * other activity throws ClassCastException on first use.
     */
    private var mContext: Context?=null
    override fun onAttach(context: Context?) {
        this.mContext = context
        super.onAttach(context)
    }

    private var swipe: SwipeRefreshLayout?=null
    private var listView: LoadMorelistview?=null
    private var adapter:BoardListAdapter?=null
    private val mTag = "ReceiveBoardFragment"
    /**
     * Last page number reported by the server, not the page requested; a value of 1 when data
     * arrives makes the handler replace the list instead of appending.
     */
    private var pageNumb= 1
    private var totalPage = 1
    /**
     * Rows shown by the adapter; mediaList holds one playback state per row at the same index.
     */
    private val list = ArrayList<BoardListBean>()
    private val mediaList = ArrayList<MediaPlayBean>()
    /**
     * Message codes: 1000 carries page data, 10 a network or parse failure, 1001 the accept
     * result, 3 only a redraw, 1003 a server error message and 1004 a login conflict.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg!!.what == 1000) {
                val bean= msg.obj as ReceiveBoardJsonBean
                // Page 1 replaces the rows and later pages append, e.g. with pageNumb 2 the first
                // 20 rows stay and the next 20 follow.
                if(pageNumb==1){
                    list.clear()

                }
                // mediaList is rebuilt from the whole list so its indices match list again, which
                // also drops any play, buffer or time state of rows already shown.
                mediaList.clear()
                list.addAll(bean.rows)


                // For each row the last file with fileType "2" supplies duration and URL; a row
                // without one still gets an entry with duration 0 and an empty URL, keeping the
                // indices aligned.
                for(i in 0 until list.size){
                    var duration=0
                    var url= ""
                    list[i].files.forEach {
                            when(it.fileType){
                            "2"->{
                                duration=it.duration
                                url=it.fileUrl
                            }
                            else->{
                            }
                        }
                    }
                    mediaList.add(MediaPlayBean(0, duration,
                            0,0,false,url))
                }


                listView?.finishLoading()
                // The refresh spinner is only cleared while the swipe layout is on screen.
                if(swipe!!.isShown){
                    swipe?.isRefreshing=false
                }


                // Load-more stays off once the last page is reached; the second argument tells the
                // list whether it has no rows.
                if(pageNumb>=totalPage){
                    listView?.setLoadEnable(false, list.size==0)
                }else{
                    listView?.setLoadEnable(true, list.size==0)
                }
                adapter?.notifyDataSetChanged()
            }else if(msg.what== 10){
                (mContext as BoardActivity).dismissWaitDialog()
                listView?.finishLoading()
                if(swipe!!.isShown){
                    swipe?.isRefreshing=false
                }
                // Network or parse failure: stop both loading indicators and show a connection
                // warning.
                CommonUtils.showShortToast(context,"网络不给力，请检查设置后再试~")
            }else if(msg.what== 1001){//接单返回的值
                (mContext as BoardActivity).dismissWaitDialog()
                val bean= msg.obj as SmsCodeBean
                // On success the first page is reloaded so the accepted row's status comes from
                // the server; load-more is switched off until that response re-enables it.
                if(bean.code == 200){
                    loadData(1)
                    listView?.setLoadEnable(false,list.size==0)
                    CommonUtils.showShortToast(mContext!!.applicationContext,bean.message)
                }else if(bean.code == 401){
                    (mContext as BoardActivity).showLoginConflictDialog()
                }else{
                    CommonUtils.showShortToast(mContext!!.applicationContext,bean.message)
                }
            } else if(msg.what== 3){
                adapter?.notifyDataSetChanged()

            }else if(msg.what== 1003){//请求结果非200且非401时返回
                listView?.finishLoading()
                if(swipe!!.isShown){
                    swipe?.isRefreshing=false
                }
                CommonUtils.showShortToast(context.applicationContext,msg.obj.toString())
            }else if(msg.what== 1004){//账户登录冲突
                listView?.finishLoading()
                if(swipe!!.isShown){
                    swipe?.isRefreshing=false
                }
                (mContext as BoardActivity).showLoginConflictDialog()
            }
        }
    }


    /**
     * Requests one page for the current token; does nothing if the fragment is not attached, and
     * only toasts when the activity reports no network.
     */
    private fun loadData(page: Int){
        if(mContext !=null){
            if(!(mContext as BoardActivity).isNetworkAvailable()){
                CommonUtils.showShortToast(context,"当前没有网络，请检查网络设置")
            }else{
                val body= FormBody.Builder().apply {
                    add("token",PreferenceStore.getInstance(mContext!!.applicationContext).getUid())
                    add("pageNumber",page.toString())
                    // Fixed page size of 20, which is also the step between pages when appending.
                    add("pageSize","20")
                }
                HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/help/receive.json",body,object: HttpClient.PostCallback {
                    override fun onSuccess(body: String?) {
                        try {
                            val result=Gson().fromJson(body, ReceiveBoardJson::class.java)
                            if(result.code==200){
                                val data= result.data
                                // Paging fields are written here in the callback, before message
                                // 1000 is handled, so onLoadMore computes the next page from the
                                // server's answer.
                                pageNumb = data.pageNumber
                                totalPage = data.totalPages
                                Message.obtain(handler, 1000,data).sendToTarget()

                            }else if(result.code==401){
                                handler.sendEmptyMessage(1004)
                            }else {
                                Message.obtain(handler, 1003,result.message).sendToTarget()
                            }
                        }catch (e:JsonSyntaxException){
                            handler.sendEmptyMessage(10)
                            e.printStackTrace()
                        }

                    }

                    override fun onFailure(e: IOException?) {
                        handler.sendEmptyMessage(10)
                    }

                    // Expiry is ignored here; login conflicts are handled through code 401
                    // instead.
                    override fun onExpired() {

                    }

                })
            }
        }
    }


    companion object {
        /**
         * Creates the fragment with an empty arguments Bundle.
         */
        fun newInstance() =
                ReceiveBoardFragment().apply {
                    arguments = Bundle()

                }
    }

    override fun onBeforeArguments() {
        super.onBeforeArguments()
        // Registers mTag as this fragment's arguments tag with the base class.
        setArgumentsTag(mTag)
    }

    override fun onFirstTimeLaunched() {
        super.onFirstTimeLaunched()

    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Playback fields are zeroed before saving so a restored list shows every row idle; the
        // player itself is not stopped here.
        outState.putParcelableArrayList("list",list)
        for(i in  0 until mediaList.size){
            mediaList[i].bufferPro=0
            mediaList[i].playStatus=0
            mediaList[i].playTime=0
        }
        outState.putParcelableArrayList("mediaList",mediaList)
        outState.putInt("pageNumb",pageNumb)
        outState.putInt("totalPage",totalPage)
    }

    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        list.clear()
        list.addAll(savedInstanceState.getParcelableArrayList<BoardListBean>("list"))
        mediaList.clear()
        mediaList.addAll(savedInstanceState.getParcelableArrayList<MediaPlayBean>("mediaList"))
        // Saved paging values win; the current values are only defaults when a key is missing.
        pageNumb = savedInstanceState.getInt("pageNumb",pageNumb)
        totalPage = savedInstanceState.getInt("totalPage",totalPage)

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible with no rows loads the first page; after a restore or an earlier load
        // nothing is fetched.
        if(isVisibleToUser){
            if(list.size==0){
                loadData(1)
            }
        }else{
            // When hidden, spinners are stopped so none stays visible on return.
            swipe?.isRefreshing=false
            listView?.finishLoading()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view= inflater!!.inflate(R.layout.fragment_receive_board, container, false)
        initView(view)
        return view
    }


    private fun initView(view:View){
        swipe=view.findViewById(R.id.receive_board_swipe) as SwipeRefreshLayout
        listView=view.findViewById(R.id.receive_board_list) as LoadMorelistview
        swipe!!.setColorSchemeResources(R.color.colorAccent)
        // Pull-to-refresh reloads page 1 and disables load-more until the response decides again.
        swipe!!.setOnRefreshListener {
            loadData(1)
            listView?.setLoadEnable(false,list.size==0)
        }
        listView!!.setFooterViews(null,null)
        listView!!.setLoadMoreListen(object : LoadMorelistview.LoadMoreListener{
            override fun onLoadMore() {
                // Only asks for the next page while more remain, e.g. pageNumb 2 and totalPage 5
                // loads page 3; at the last page nothing is sent.
                if(pageNumb<totalPage){
                    val pageIndex= pageNumb + 1
                    loadData(pageIndex)
                }
            }

        })
        adapter= BoardListAdapter(context,list,mediaList).apply {
            this.setOnItemClick {
                // An accepted request is called directly; otherwise the position is passed to the
                // activity's acceptHelpDialog.
                if(list[it].acceptStatus){
                    toCallHelper(it)
                }else{
                    (mContext!! as BoardActivity).acceptHelpDialog(it)
                }
            }
            this.setOnCallBack(object : GuardRecordPopCallBack {

                override fun onSeekProgress(progress: Int, position: Int, max: Int) {
                    // Seeking is forwarded only while this row is playing, since the activity's
                    // player holds just the current row's audio.
                    if(mediaList[position].playStatus==1){
                        (mContext as BoardActivity).seekToService(progress, max)
                    }

                }

                override fun onPlayProgress(position: Int, status: Int) {
                    // Status from the adapter: 0 starts, 1 pauses, 2 continues. playStatus itself
                    // uses 0 idle, 1 playing, 2 paused.
                    when(status){
                        0->{//start
                            // Any other row that is playing or paused is reset and the player
                            // stopped first, so at most one row is active.
                            for(i in 0 until mediaList.size){
                                if(mediaList[i].playStatus==2 || mediaList[i].playStatus==1){
                                    mediaList[i].playStatus=0
                                    nowPlayPosition= -1
                                    mediaList[i].playTime=0
                                    mediaList[i].started=false
                                    stopMediaPlay()
                                    adapter?.notifyDataSetChanged()
                                }

                            }
                            mediaList[position].playStatus=1
                            mediaList[position].playTime=0
                            // nowPlayPosition is set after starting so later player callbacks
                            // update this row.
                            startMediaPlay(mediaList[position].fileUrl)
                            nowPlayPosition=position
                        }
                        1->{//pause
                            mediaList[position].playStatus=2
                            pauseMediaPlay()
                        }
                        2->{//continue
                            mediaList[position].playStatus=1
                            resumeMediaPlay()
                        }
                        else->{

                        }
                    }
                    adapter?.notifyDataSetChanged()
                }
            })
        }

        listView!!.adapter=adapter!!

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

    }


    /**
     * ACTION_CALL dials immediately and needs the CALL_PHONE permission; the number comes from the
     * row's user.mobile.
     */
    private fun toCallHelper(position: Int){
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:"+list[position].user.mobile)))
    }

    /**
     * Sends the row id and token to the accept endpoint with a wait dialog shown; the handler
     * closes it when message 1001 or 10 arrives.
     */
    fun acceptItem(position: Int){
        if(!(mContext as BoardActivity).isNetworkAvailable()){
            CommonUtils.showShortToast(context,"当前没有网络，请检查网络设置")
        }else{
            (mContext as BoardActivity).showWaitDialog()
            val body= FormBody.Builder().apply {
                add("id", list[position].id)
                add("token",PreferenceStore.getInstance(context.applicationContext).getUid())
            }
            // Only JSON syntax errors are caught; a parsed result of any code goes to the handler
            // as message 1001.
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/help/accept.json",body,object:
                    HttpClient.PostCallback {
                override fun onSuccess(body: String?) {
                    try {
                        val result= Gson().fromJson(body, SmsCodeBean::class.java)
                        Message.obtain(handler,1001,result).sendToTarget()
                    }catch (e: JsonSyntaxException){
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

    /**
     * Index of the row whose audio the activity is playing; -1 means none.
     */
    private var nowPlayPosition = -1

    fun onPlayStarted(){
        // Events are dropped when nothing is playing or the index is beyond mediaList, which can
        // happen after a reload shrinks the list.
        if(!(nowPlayPosition == -1 || mediaList.size==0 || nowPlayPosition>mediaList.lastIndex)){
            mediaList[nowPlayPosition].started=true
            handler.sendEmptyMessage(3)
        }

    }

    /**
     * Stores the prepared duration as the row's total time; message 3 redraws the list through the
     * handler.
     */
    fun onPlayMediaPrepared(duration: Int){
        if(!(nowPlayPosition == -1 || mediaList.size==0 || nowPlayPosition>mediaList.lastIndex)){
            mediaList[nowPlayPosition].totalTime=duration
            handler.sendEmptyMessage(3)
        }

    }

    /**
     * Stores the buffering progress reported by the player for the playing row.
     */
    fun onPlayBufferingUpdate(buffPro: Int){
        if(!(nowPlayPosition == -1 || mediaList.size==0 || nowPlayPosition>mediaList.lastIndex)){
            mediaList[nowPlayPosition].bufferPro=buffPro
            handler.sendEmptyMessage(3)
        }

    }

    fun onPlayProgress(progress: Int){
        if(!(nowPlayPosition == -1 || mediaList.size==0 || nowPlayPosition>mediaList.lastIndex)){
            mediaList[nowPlayPosition].playTime=progress
            // A progress of -1 resets the row to idle with zero time and buffer.
            if(progress==-1){
                mediaList[nowPlayPosition].playStatus=0
                mediaList[nowPlayPosition].playTime=0
                mediaList[nowPlayPosition].bufferPro=0
            }
            handler.sendEmptyMessage(3)
        }

    }

    private fun resumeMediaPlay(){
        (mContext as BoardActivity).resumeMediaPlay()
    }
    private fun pauseMediaPlay(){
        (mContext as BoardActivity).pauseMediaPlay()
    }

    private fun startMediaPlay(url: String){
        (mContext as BoardActivity).startMediaPlay(url)
    }

    private fun stopMediaPlay(){
        (mContext as BoardActivity).stopMediaPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending messages so none is handled after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the player and resets any playing or paused row when the view goes away;
        // nowPlayPosition is left unchanged.
        for(i in 0 until mediaList.size){
            if(mediaList[i].playStatus==2 || mediaList[i].playStatus==1){
                mediaList[i].playStatus=0
                mediaList[i].playTime=0
                stopMediaPlay()
            }
        }
        adapter?.notifyDataSetChanged()
    }
}
