/*
 * Shows a paged list of past help requests fetched over HTTP, each row optionally carrying one
 * audio clip that plays through a bound RecordService. getData posts a form request, and its
 * callback parses the JSON with Gson and sends the result as a Message to the handler. The handler
 * updates list and medias on the main thread and refreshes the adapter. The adapter's callback
 * turns play, pause, resume and seek taps into AIDL calls on iService, and RecordListener feeds
 * playback events back into the medias entry at nowShowPosition. The list view, adapter and
 * service binding are only set up in initView, which runs once the storage and audio permissions
 * are granted.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.annotation.SuppressLint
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
import android.support.v7.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.adapter.main.HistoryItemAdapter
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.HistoryJsonBean
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.service.RecordAidlInterface
import com.ty.safepolice.service.RecordService
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.LoadMorelistview
import kotterknife.bindView
import okhttp3.FormBody
import java.io.IOException

/**
 * 描述：历史求助
 **/
class HistoryHelpActivity:BaseActivity() {
    val context:Context = this@HistoryHelpActivity
    /**
     * Rows shown in the list; medias is kept parallel to it, one entry per row, because both are
     * cleared on page 1 and appended together in the 1000 branch.
     */
    val list = ArrayList<HistoryJsonBean.HistoryItemBean>()
    val medias = ArrayList<MediaPlayBean>()
    var adapter:HistoryItemAdapter ? = null
    /**
     * Records that bindService was called in initView, so onDestroy unbinds only when a binding
     * exists.
     */
    private var bindBound = false
    /**
     * The handler's what codes are: 3 refreshes the list, 11 is a login conflict, 1000 carries a
     * loaded page, 1001 carries a server message, and 10 is a network or parse error.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(){
        override fun handleMessage(msg: Message?) {
            when (msg!!.what){
                3 ->{//刷新列表
                    adapter?.notifyDataSetChanged()
                }
                11 ->{//登录冲突
                    listView.finishLoading()
                    showLoginConflictDialog()
                }
                1000 ->{//历史数据加载成功
                    listView.finishLoading()
                    val data = msg.obj as HistoryJsonBean.HistoryBean
                    // Page 1 replaces the contents, and later pages append, so returning through
                    // onResume never duplicates rows.
                    if (currentPage == 1){
                        list.clear()
                        medias.clear()
                    }
                    list.addAll(data.rows)
                    // For each row, the last file whose type is "2" wins; with no such file the
                    // clip url stays empty and its time stays 0. For example, file types
                    // "1","2","2" use the third file.
                    data.rows.forEach {
                        var playUrl = ""
                        var playTime = 0
                        for ((type, url, time) in it.files) {
                            if (type == "2") {
                                playTime = time
                                playUrl = url
                            }
                        }
                        medias.add(MediaPlayBean(0, playTime, 0, 0, false, playUrl))
                    }
                    // Loading more is disabled once the page reaches the total (for example, page
                    // 3 of 3); the second argument tells the list whether it is empty.
                    if (currentPage >= totalPage){
                        listView.setLoadEnable(false,list.size == 0)
                    }else{
                        listView.setLoadEnable(true,list.size == 0)
                    }
                    adapter?.notifyDataSetChanged()
                }
                1001 ->{//服务器返回的错误信息
                    listView.finishLoading()
                    // A null server message still ends the loading state but shows no toast.
                    val info = msg.obj?.toString() ?:return
                    CommonUtils.showShortToast(context.applicationContext,info)
                }
                10 ->{//网络错误
                    listView.finishLoading()
                    CommonUtils.showShortToast(context.applicationContext,"网络不给力，请检查设置后再试~")
                }
            }
        }
    }
    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's permission
     * request.
     */
    private val requestCode = 8
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_help)
        this.initToolBar()
        // All three permissions must already be granted for initView to run here; otherwise setup
        // waits for the permission result.
        if (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            initView()
        }else{
            //请求权限
            ActivityCompat.requestPermissions(this@HistoryHelpActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO),requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode){
            // An empty result, as when the request is cancelled, counts as not granted, so
            // initView does not run.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }){
                //申请成功后 初始化视图
                initView()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Reloads page 1 each time the activity returns to the foreground, replacing the list
        // through the currentPage == 1 branch.
        getData(page = 1)
    }

    private fun initToolBar(){
        toolbar.setTitle("历史求助")
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    val toolbar:Toolbar by bindView(R.id.head_layout_toolbar)
    val listView:LoadMorelistview by bindView(R.id.history_help_list)
    /**
     * Index into medias of the clip the service is playing; -1 means none.
     */
    private var nowShowPosition = -1

    /**
     * The Play* methods run from RecordListener's binder callbacks. They only change medias and
     * post message 3, so the adapter refresh happens on the handler's thread. The bounds check
     * skips events when medias is shorter than the stored position.
     */
    fun PlayMediaStarted(){
        if (nowShowPosition == -1)  return
        if (medias.size == 0 || nowShowPosition > (medias.size - 1)) return
        medias[nowShowPosition].started = true
        handler.sendEmptyMessage(3)
    }
    fun PlayMediaPrepared(totalTime:Int){
        if (nowShowPosition == -1)  return
        if (medias.size == 0 || nowShowPosition > (medias.size - 1)) return
        medias[nowShowPosition].totalTime = totalTime
        handler.sendEmptyMessage(3)
    }
    fun PlayBufferingUpdate(percent:Int){
        if (nowShowPosition == -1)  return
        if (medias.size == 0 || nowShowPosition > (medias.size - 1)) return
        medias[nowShowPosition].bufferPro = percent
        handler.sendEmptyMessage(3)
    }
    fun PlayProgress(progress: Int){
        if (nowShowPosition == -1)  return
        if (medias.size == 0 || nowShowPosition > (medias.size - 1)) return
        medias[nowShowPosition].playTime = progress
        // A progress of -1 resets the row to idle with zero play time and buffer.
        if (progress == -1){
            medias[nowShowPosition].playStatus = 0
            medias[nowShowPosition].playTime = 0
            medias[nowShowPosition].bufferPro = 0
        }
        handler.sendEmptyMessage(3)
    }
    /**
     * Both values are set from the server response, and onLoadMore asks for currentPage + 1 only
     * while it is below totalPage.
     */
    private var currentPage = 1
    private var totalPage = 1

    private fun initView(){
        listView.setFooterViews(null,null)
        //List滚动到底部时回调
        listView.setLoadMoreListen(object : LoadMorelistview.LoadMoreListener{
            override fun onLoadMore() {
                if (currentPage < totalPage){
                    getData(page = currentPage + 1)
                }
            }
        })
        adapter = HistoryItemAdapter(context = context,list = list,mediaBeans = medias)
        adapter?.setCallBack(object : GuardRecordPopCallBack{
            override fun onPlayProgress(position: Int, status: Int) {
                // The status is the row's current state: 0 (idle) starts the clip, 1 (playing)
                // pauses it, and 2 (paused) resumes it.
                when(status){
                    0 ->{//播放
                        // Before starting, every row that is playing or paused is reset and the
                        // service is stopped, so at most one clip is active at a time.
                        for (i in medias.indices){
                            if (medias[i].playStatus == 2 || medias[i].playStatus == 1){
                                medias[i].playStatus = 0
                                nowShowPosition = -1
                                medias[i].playTime = 0
                                medias[i].started = false
                                stopMediaPlay()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                        medias[position].playStatus = 1
                        medias[position].playTime = 0
                        startMediaPlay(medias[position].fileUrl)
                        nowShowPosition = position
                    }
                    1 ->{
                        medias[position].playStatus = 2
                        pauseMediaPlay()
                    }
                    2 ->{
                        medias[position].playStatus = 1
                        resumeMediaPlay()
                    }
                }
                adapter?.notifyDataSetChanged()
            }

            override fun onSeekProgress(progress: Int, position: Int, max: Int) {
                // The slider only seeks while the row is playing; paused or idle rows ignore it.
                if (medias[position].playStatus == 1) {
                    //滑动进度条时 如果正在播放 则进行跳转
                    seekToService(progress, max)
                }
            }
        })
        listView.adapter = adapter
        //绑定服务
        bindService(Intent(context, RecordService::class.java), connService, Context.BIND_AUTO_CREATE)
        bindBound = true
    }
    private var iService:RecordAidlInterface?= null
    private var iServiceListener = RecordListener()

    /**
     * Each of these wrappers forwards one AIDL call. A null iService skips the call, and a
     * RemoteException is only logged, so the UI state set by the caller stays unchanged.
     */
    private fun seekToService(progress: Int,maxPro: Int) {
        try {
            iService?.seekTo(progress,maxPro)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun resumeMediaPlay(){
        try {
            iService?.resumePlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
    private fun pauseMediaPlay(){
        try {
            iService?.pausePlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
    private fun startMediaPlay(url:String){
        try {
            iService?.startPlay(url)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun stopMediaPlay() {
        try {
            iService?.stopPlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private val connService = connServcie()

    inner class connServcie : ServiceConnection{
        // The service connection was lost, so iService is cleared and later playback calls are
        // skipped until it reconnects.
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.removeListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Registering the listener right after connecting lets the service push playback
            // events into the Play* methods.
            iService = RecordAidlInterface.Stub.asInterface(service)
            try {
                iService?.addListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

    }
    /**
     * Binder stub that forwards each playback event to the matching Play* method; recording
     * results are ignored here.
     */
    inner class RecordListener:RecordAidlLisenter.Stub(){
        override fun onPlayStarted() {
            this@HistoryHelpActivity.PlayMediaStarted()
        }

        override fun onPlayMediaPrepared(totalTime: Int) {
            this@HistoryHelpActivity.PlayMediaPrepared(totalTime)
        }

        override fun onPlayBufferingUpdate(percent: Int) {
            this@HistoryHelpActivity.PlayBufferingUpdate(percent)
        }

        override fun onPlayProgress(progress: Int) {
            this@HistoryHelpActivity.PlayProgress(progress)
        }

        override fun onAudioRecordSuccess(filePath: String?) {

        }

    }

    /**
     * Each request asks for one page of 10 rows and sends the stored uid as the token. Without a
     * network only a toast is shown and no request is made.
     */
    private fun getData(page:Int){
        if (!isNetworkAvailable()){
            //网络不可用
            CommonUtils.showShortToast(context.applicationContext,"当前没有网络，请检查网络设置")
        }else{
            //查询历史记录
            val builder = FormBody.Builder()
            builder.add("pageNumber", page.toString())
            builder.add("pageSize", "10")
            builder.add("token",PreferenceStore.getInstance(context.applicationContext).uid)
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/help/history.json",builder,object : HttpClient.PostCallback{
                override fun onSuccess(returnStr: String?) {
                    try {
                        // Code 200 stores the page counters and sends 1000, 401 sends 11, and any
                        // other code sends 1001 with the server message. Malformed JSON is
                        // reported like a network failure with 10.
                        val bean = Gson().fromJson(returnStr,HistoryJsonBean::class.java)
                        if (bean.code == 200){
                            currentPage = bean.data.pageNumber
                            totalPage = bean.data.totalPages
                            val msg = Message.obtain(handler,1000,bean.data)
                            msg.sendToTarget()
                        }else if (bean.code == 401){
                            handler.sendEmptyMessage(11)
                        }else{
                            val msg = Message.obtain(handler,1001,bean.message)
                            msg.sendToTarget()
                        }
                    }catch (e:JsonSyntaxException){
                        e.printStackTrace()
                        handler.sendEmptyMessage(10)
                    }
                }

                override fun onFailure(e: IOException?) {
                    handler.sendEmptyMessage(10)
                }

                // Expiry gets no handling, so the list is left in its current state.
                override fun onExpired() {
                }

            })
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Dropping pending messages keeps the handler from touching views or the adapter after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        try {
            // Playback is stopped and the listener removed before unbinding, so the service no
            // longer calls back into this activity.
            iService?.stopPlay()
            iService?.removeListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (bindBound){
            unbindService(connService)
            bindBound = false
        }
    }
}
