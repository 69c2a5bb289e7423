/*
 * Shows a paged list of notification messages fetched from the server, lets the user accept or
 * reject a guard invitation from a row, and plays each row's recording through a bound
 * RecordService. HTTP callbacks and service callbacks never touch views directly; they post
 * numbered messages to the handler, which updates list, medias and the widgets on the main thread.
 * list and medias are filled together, so one adapter position indexes both. initView must run,
 * after permissions are granted, before any loading, binding or playback happens, and onDestroy
 * undoes the binding it made.
 */
package com.ty.safepolice.module.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.adapter.main.NotifyMessageAdapter
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpUtil
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.NotifyMessageJsonBean
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.service.RecordAidlInterface
import com.ty.safepolice.service.RecordService
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.LoadMorelistview
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

class NotifyMessageActivity:BaseActivity (){
    val context:Context = this
    /**
     * Tags the permission request so onRequestPermissionsResult reacts only to this request.
     */
    private val requestCode = 3
    private var adapter: NotifyMessageAdapter? = null
    /**
     * Rows shown by the adapter; medias holds one MediaPlayBean per row at the same index, so the
     * two are always cleared and appended together.
     */
    private val list = ArrayList<NotifyMessageJsonBean.NotifyItemBean>()
    private val medias = ArrayList<MediaPlayBean>()

    private val connService = ServiceConnectionImpl()
    /**
     * Index in medias of the recording being played, or -1 when none; the player callbacks write
     * only to this entry.
     */
    private var nowPlayPosition:Int = 0
    private var bindBound:Boolean = false // 是否绑定service
    private var iService: RecordAidlInterface? = null // service接口
    private var iServiceListener = RecordListener()

    /**
     * Last page received and the server's page count; load-more asks for pageNumb+1 only while
     * pageNumb < totalPage.
     */
    private var pageNumb = 1
    private var totalPage = 1


    /**
     * Handler() without a Looper binds to the thread that creates the activity, which is the main
     * thread, so every branch may touch views; background callbacks reach the UI only by posting
     * one of these codes.
     */
    private val handler =  object :Handler(){
        override fun handleMessage(msg: Message?){
            when (msg!!.what){
                10 -> {//网络不给力
                    // Every failure and success path stops the refresh spinner and the list footer
                    // so neither stays stuck.
                    if (swipe.isShown){
                        swipe.isRefreshing = false
                    }
                    listView.finishLoading()
                    dismissWaitDialog()
                    CommonUtils.showShortToast(context.applicationContext,"网络不给力，请检查设置后再试~")
                }
                11->{//过期
                    if (swipe.isShown){
                        swipe.isRefreshing = false
                    }
                    listView.finishLoading()
                    dismissWaitDialog()
                    showLoginConflictDialog()
                }
                1000->{//数据加载成功更新界面
                    if (swipe.isShown){
                        swipe.isRefreshing = false
                    }
                    listView.finishLoading()
                    val bean:NotifyMessageJsonBean.NotifyMessageBean = msg.obj as NotifyMessageJsonBean.NotifyMessageBean
                    pageNumb = bean.pageNumber
                    totalPage = bean.totalPages
                    // Page 1 means a first load or a refresh, so old rows and their media state
                    // are dropped before appending; later pages are only appended.
                    if (pageNumb == 1){
                        list.clear()
                        medias.clear()
                    }
                    list.addAll(bean.rows)
                    var needReadStatus = false
                    for (ilist in bean.rows){
                        medias.add(MediaPlayBean(0,ilist.duration,0,0,false,ilist.recordingUrl))
                        if (!ilist.readStatus){
                            needReadStatus = true
                        }
                    }
                    // Example: pageNumber 2 of totalPages 3 keeps load-more on, while pageNumber 3
                    // of 3 turns it off; the second argument reports an empty list.
                    listView.setLoadEnable(pageNumb<totalPage,list.size == 0)
                    adapter?.notifyDataSetChanged()
                    if (needReadStatus){//有未读消息，更新为已读
                        // One request carrying only the token is sent, however many rows in the
                        // page are unread.
                        sendReadStatus()
                    }
                }
                1001->{//数据加载失败更新界面
                    if (swipe.isShown){
                        swipe.isRefreshing = false
                    }
                    listView.finishLoading()
                    CommonUtils.showShortToast(context.applicationContext,msg.obj.toString())
                }
                // Posted by the player callbacks after they change a medias entry.
                3 ->{
                    adapter?.notifyDataSetChanged()
                }
                1002 ->{//是否接受
                    dismissWaitDialog()
                    val bean = msg.obj as SmsCodeBean
                    CommonUtils.showShortToast(context.applicationContext,bean.message)
                    // Any non-401 answer reloads page 1, which also resets paging to the first
                    // page.
                    loadData(1)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_message)
        initToolBar()
        // Both storage and recording permissions must already be granted; otherwise initView waits
        // for the permission result.
        if (ContextCompat.checkSelfPermission(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                &&ContextCompat.checkSelfPermission(context,android.Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){
            initView()
        }else{
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.RECORD_AUDIO),requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<String>,grantResults: IntArray) {
        if (requestCode == this.requestCode){
            // Only the first result, WRITE_EXTERNAL_STORAGE in the request order, decides whether
            // initView runs; if it is denied, the list is never set up or loaded.
            if (grantResults.isNotEmpty()&&grantResults[0] == PackageManager.PERMISSION_GRANTED){//允许读存储卡
                initView()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    private fun initToolBar(){
        toolbar.setTitle("消息中心")
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
    val swipe: SwipeRefreshLayout by bindView(R.id.notify_message_swipe)
    val listView: LoadMorelistview by bindView(R.id.notify_message_list)
    private fun initView(){
        swipe.setColorSchemeResources(R.color.colorAccent)
        swipe.setOnRefreshListener {
            loadData(1)
            // Refresh re-enables load-more, which the last page may have switched off.
            listView.setLoadEnable(true,list.size==0)
        }
        listView.setFooterViews(null, null)
        listView.setLoadMoreListen (object :LoadMorelistview.LoadMoreListener{
            override fun onLoadMore() {
                if (pageNumb <totalPage){
                    loadData(pageNumb+1)
                }
            }
        })
        adapter = NotifyMessageAdapter(context,list,medias)
        // The Yes and No buttons send the row's businessId and id; position is used later to mark
        // that row.
        adapter?.setAdapterCallBack(object :NotifyMessageAdapter.NotifyAdapterCallBack{
            override fun onYesBtn(position: Int) {
                changeStatus(list[position].businessId,true,list[position].id,position)
            }

            override fun onNoBtn(position: Int) {
                changeStatus(list[position].businessId,false,list[position].id,position)
            }
        })
        adapter?.setMediaCallBack(object :GuardRecordPopCallBack{
            // status is the row's playStatus as the adapter reports it (0 stopped, 1 playing, 2
            // paused); each branch moves to the next state and drives the service to match.
            override fun onPlayProgress(position: Int, status: Int) {
                when(status){
                    0 ->{//开始播放
                        // Before a new start, any row that is playing or paused is reset and the
                        // service stopped, so at most one row is active.
                        for (index in 0 until medias.size){
                            if (medias[index].playStatus==2||medias[index].playStatus==1){
                                medias[index].playStatus = 0
                                nowPlayPosition = -1
                                medias[index].playTime = 0
                                medias[index].started = false
                                stopMediaPlay()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                        medias[position].playStatus = 1
                        medias[position].playTime = 0
                        startMediaPlay(medias[position].fileUrl)
                        nowPlayPosition = position
                    }
                    1 ->{//播放
                        medias[position].playStatus = 2
                        pauseMediaPlay()
                    }
                    2 ->{//暂停
                        medias[position].playStatus = 1
                        resumeMediaPlay()
                    }
                }
                adapter?.notifyDataSetChanged()
            }

            override fun onSeekProgress(progress: Int, position: Int, max: Int) {
                // Seeking is forwarded only for the row that is playing; paused or stopped rows
                // ignore drags.
                if (medias[position].playStatus == 1){
                    seekToService(progress,max)
                }
            }
        })
        listView.setAdapter(adapter)
        // Binding happens here rather than in onCreate, so bindBound stays false when permissions
        // were refused and onDestroy skips unbinding.
        val intent = Intent(context, RecordService::class.java)
        bindService(intent,connService, Context.BIND_AUTO_CREATE)//绑定service
        bindBound = true
        loadData(1)
    }
    //开始播放
     fun startPlaying(){
        // Ignores callbacks when nothing is playing or when a refresh has shrunk medias below the
        // stored index; the same guard repeats in the update methods below.
        if (nowPlayPosition == -1 || medias.size == 0 || nowPlayPosition > medias.size-1){
            return
        }
        medias[nowPlayPosition].started = true
        handler.sendEmptyMessage(3)
    }
    //播放器提供
     fun updateTotalTime(totalTime:Int){
        if (nowPlayPosition == -1 || medias.size == 0 || nowPlayPosition > medias.size-1){
            return
        }
        medias[nowPlayPosition].totalTime = totalTime
        handler.sendEmptyMessage(3)
    }
    //播放器缓冲
     fun updateBufferPro(pro:Int){
        if (nowPlayPosition == -1 || medias.size == 0 || nowPlayPosition > medias.size-1){
            return
        }
        medias[nowPlayPosition].bufferPro = pro
        handler.sendEmptyMessage(3)
    }
    //播放器更新播放进度
     fun updatePlayProgress(playTime:Int ){
        if (nowPlayPosition == -1 || medias.size == 0 || nowPlayPosition > medias.size-1){
            return
        }
        medias[nowPlayPosition].playTime = playTime
        if (playTime == -1){//播放结束后重置播放状态
            // Example: playTime -1 leaves the row at playStatus 0, playTime 0 and bufferPro 0,
            // ready to start again.
            medias[nowPlayPosition].playStatus = 0
            medias[nowPlayPosition].playTime = 0
            medias[nowPlayPosition].bufferPro = 0
        }
        handler.sendEmptyMessage(3)
    }
    /**
     * Sends only the token to the read-status endpoint; SendReadStatusCallback handles the answer.
     */
    private fun sendReadStatus(){
        if (!isNetworkAvailable()){
            CommonUtils.showShortToast(context,"当前没有网络，请检查网络设置")
            return
        }
        val token = PreferenceStore.getInstance(context.applicationContext).uid
        val body = FormBody.Builder()
        body.add("token",token)
        HttpUtil.getInstance().postFormUtf8("http://203.0.113.1:8080/security-api/news/updateReadStatus.json",body,
                SendReadStatusCallback())
    }
    /**
     * Requests one page of 10 rows; the result arrives on an HTTP callback and is handed to the
     * handler.
     */
    private fun loadData(page:Int){
        if (!isNetworkAvailable()){
            CommonUtils.showShortToast(context,"当前没有网络，请检查网络设置")
            return
        }
        val token = PreferenceStore.getInstance(context.applicationContext).uid
        val body = FormBody.Builder()
        body.add("pageNumber",page.toString())
        body.add("pageSize","10")
        body.add("token",token)
        HttpUtil.getInstance().postFormUtf8("http://203.0.113.1:8080/security-api/news/list.json",body,object: HttpUtil.Http_Post{
            override fun onResponse(data: String?) {
                try {
                    val bean = Gson().fromJson(data, NotifyMessageJsonBean::class.java)
                    // 200 carries the page data, 401 means the token has expired, and any other
                    // code posts the server's message text; malformed JSON is reported as a
                    // network failure.
                    if (bean.code == 200){
                        val mainMessage = bean.data
                        Message.obtain(handler,1000,mainMessage).sendToTarget()
                    }else if (bean.code == 401){
                        handler.sendEmptyMessage(11)
                    }else{
                        Message.obtain(handler,1001,bean.message).sendToTarget()
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    handler.sendEmptyMessage(10)
                }
            }
            override fun onErrorResponse(ex: IOException?) {
                handler.sendEmptyMessage(10)
            }

            // Nothing is done here; expiry reaches this screen through the 401 code in onResponse.
            override fun onTokenOld() {
            }
        })
    }
    /**
     * Stops any playback, shows the wait dialog and posts the answer to an invitation; guardId is
     * the row's businessId, and inviteStatus is sent as 1 or 0.
     */
    private fun changeStatus(guardId:String,inviteStatus:Boolean,newsId:String,position: Int){//是否接受
        if (!isNetworkAvailable()){
            CommonUtils.showShortToast(context,"当前没有网络，请检查网络设置")
            return
        }
        for (index in 0 until medias.size){
            if (medias[index].playStatus==2||medias[index].playStatus==1){
                medias[index].playStatus = 0
                nowPlayPosition = -1
                medias[index].playTime = 0
                medias[index].started = false
                stopMediaPlay()
                adapter?.notifyDataSetChanged()
            }
        }
        showWaitDialog()
        val token = PreferenceStore.getInstance(context.applicationContext).uid
        val body = FormBody.Builder()
        body.add("guardId",guardId)
        body.add("inviteStatus",if (inviteStatus)"1"else "0")
        body.add("newsId",newsId)
        body.add("token",token)
        HttpUtil.getInstance().postFormUtf8("http://203.0.113.1:8080/security-api/news/rejectOrAcceptGuard.json",body,
                object:HttpUtil.Http_Post{
                override fun onResponse(data: String?) {
                    try {
                        val bean = Gson().fromJson(data, SmsCodeBean::class.java)
                        if (bean.code == 401){
                            handler.sendEmptyMessage(11)
                        }else{
                            if (bean.code == 200){
                                // On success the row is marked with newsStatus 3 before the page 1
                                // reload from code 1002 replaces the list.
                                list[position].newsStatus = "3"
                            }
                            Message.obtain(handler,1002,bean).sendToTarget()
                        }
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        handler.sendEmptyMessage(10)
                    }
                }
                override fun onErrorResponse(ex: IOException?) {
                    handler.sendEmptyMessage(10)
                }
                override fun onTokenOld() {
                }
            })
    }

    /**
     * Passes the adapter's progress and seek-bar max to the service; does nothing until the
     * service is connected, and remote errors are ignored.
     */
    fun seekToService(progress: Int,max: Int) {
        try {
            iService?.seekTo(progress,max)
        } catch (e: RemoteException) {

        }
    }

    /**
     * Holds iService only while the service is connected, and registers or removes the listener
     * alongside it.
     */
    inner class ServiceConnectionImpl : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.removeListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Until this runs, iService is null, and every play, pause, seek or stop call is a
            // no-op through the safe call.
            iService = RecordAidlInterface.Stub.asInterface(service)
            try {
                iService?.addListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Binder stub the service calls back on; each playback event is forwarded to the matching
     * update method, and recording results are not used here.
     */
    inner class RecordListener : RecordAidlLisenter.Stub() {

        override fun onPlayStarted() {
            startPlaying()
        }

        override fun onPlayMediaPrepared(totalTime: Int) {
            updateTotalTime(totalTime)
        }

        override fun onAudioRecordSuccess(info: String?) {}

        override fun onPlayBufferingUpdate(percent: Int) {
            updateBufferPro(percent)
        }

        override fun onPlayProgress(position: Int) {
            //更新进度
            updatePlayProgress(position)
        }
    }

    /**
     * The play wrappers share one pattern: they call the service if it is connected and print a
     * RemoteException instead of letting it escape.
     */
    private fun stopMediaPlay() {
        try {
            iService?.stopPlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private fun pauseMediaPlay() {
        try {
            iService?.pausePlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private fun resumeMediaPlay() {
        try {
            iService?.resumePlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private fun startMediaPlay(filePath: String) {
        try {
            iService?.startPlay(filePath)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Drops queued messages first so no handler branch runs against destroyed views.
        handler.removeCallbacksAndMessages(null)
        try {
            iService?.stopPlay()
            iService?.removeListener(iServiceListener)
        } catch (ex: RemoteException) {
            ex.printStackTrace()
        }
        // Unbinding only when initView has bound avoids an IllegalArgumentException from
        // unbindService on a connection that was never registered.
        if (bindBound) {
            //unbindService.
            unbindService(connService)
            bindBound = false
        }
    }
}
