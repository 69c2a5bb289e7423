/*
 * Shows the user's guard relationships as swipeable cards over a map, and lets the user stop
 * guards, cancel invites, record audio for their accepted guardians and listen to a card's
 * records. The card list comes from a list request whose result, like most network and service
 * results here, is posted as a numbered message to GuardHandler, which applies it to views and
 * dataList on the main thread. Recording and playback run in RecordService, reached through the
 * RecordAidlInterface bound either in onCreate or after permissions are granted. RecordListener
 * receives the service's events and routes them to whichever popup flag is set. The recording
 * popup and the record-list popup keep their state in fields shared between click handlers,
 * service callbacks and the handler.
 */
package com.ty.safepolice.module.main

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.baidu.mapapi.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.adapter.main.GuardCardAdapter
import com.ty.safepolice.adapter.main.GuardRecordPopAdapter
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.GuardCardItemBean
import com.ty.safepolice.bean.GuardListJsonBean
import com.ty.safepolice.bean.MediaPlayBean
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.bean.RecordPopBean
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.service.RecordAidlInterface
import com.ty.safepolice.service.RecordService
import com.ty.safepolice.util.BaiduMapControlUtil
import com.ty.safepolice.util.GuardRecordPopCallBack
import com.ty.safepolice.view.LoadMorelistview
import com.ty.safepolice.view.PlayMediaView
import com.ty.safepolice.view.ProgressDialog
import com.ty.safepolice.view.WarnDialog
import kotterknife.bindView
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

class GuardActivity : BaseActivity(), BaiduMapControlUtil.BaiduMapControlListener {

    /**
     * Holds the activity itself, so the anonymous callbacks below can pass a Context without
     * qualifying this.
     */
    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val viewPage: ViewPager by bindView(R.id.guard_view_pager)
    val mapLayout: LinearLayout by bindView(R.id.guard_map_layout)
    val mapAdd: ImageView by bindView(R.id.guard_add_map)
    val mapLess: ImageView by bindView(R.id.guard_less_map)
    /**
     * Built in initView over dataList, so it stays null until the view is initialised; the pager
     * pages read the same list that the handler refills.
     */
    var adapter: GuardCardAdapter? = null

    /**
     * Last position and address from the map's location callback. uploadRecording sends these with
     * the recording, so they are zero and empty until the first fix arrives.
     */
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0
    /**
     * True only between a bindService call and the unbindService in onDestroy, so onDestroy never
     * unbinds when no binding was made, for example when permissions were refused.
     */
    private var bindBound = false
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use goes through
     * ?. so calls made while unbound do nothing.
     */
    private var iService: RecordAidlInterface? = null
    private var mapControl: BaiduMapControlUtil? = null
    private var uiProgress: ProgressDialog? = null
    var menuItem: MenuItem? = null
    private var isViewLoaded = false
    private var popupWindow: PopupWindow? = null
    private var rpTime: AppCompatTextView? = null
    private var rpImgBtn: ImageView? = null
    private var rpCancelBtn: ImageView? = null
    private var rpWanchengBtn: ImageView? = null
    /**
     * Recorder state for the popup: 0 idle or finished, 1 recording, 2 paused. The start button's
     * click handler uses it to pick the next action.
     */
    private var recordState: Int = 0
    /**
     * Elapsed recording time in milliseconds. The worker thread advances it while recording is
     * true, and it is sent as the upload's duration.
     */
    private var timeLong: Long = 0
    /**
     * Cleared in onDestroy, so the worker loop ends after its current sleep.
     */
    private var running: Boolean = true
    /**
     * Read by the worker thread to decide whether a tick counts. startRecord and resumeRecord set
     * it; pause, stop and reset clear it.
     */
    private var recording: Boolean = false
    private var rpvClose: ImageView? = null
    private var rpView1: RelativeLayout? = null
    private var rpView2: LinearLayout? = null
    private var rpPlaying: PlayMediaView? = null
    private var rpRecordName: AppCompatEditText? = null
    private var rpCheckBox1: AppCompatCheckBox? = null
    private var rpCheckBox2: AppCompatCheckBox? = null
    private var rpCheckBox3: AppCompatCheckBox? = null
    private var rpSendBtn: Button? = null
    /**
     * Set while the recording popup is showing; RecordListener uses it to forward playback events
     * to rpPlaying.
     */
    private var recordPopupShown: Boolean = false
    private var recordUserId: String = ""
    private var recordPop: PopupWindow? = null
    private var popListView: LoadMorelistview? = null
    private var popClose: ImageView? = null
    /**
     * Parallel lists for the record-list popup: the same index names a record in recordPopList and
     * its playback state in recordPopMediaList, and showListenList replaces both together.
     */
    private val recordPopList = ArrayList<RecordPopBean>()
    private val recordPopMediaList = ArrayList<MediaPlayBean>()
    private var popRecordAdapter: GuardRecordPopAdapter? = null
    /**
     * Index of the row currently started in the list popup, or -1 when none, so service callbacks
     * know which row to update.
     */
    private var nowPlayPosition: Int = -1
    /**
     * Index into dataList of the card whose records the list popup shows; onLoadMore and message
     * 1007 ask that card's fragment about paging.
     */
    private var nowBeanPosition: Int = 0
    /**
     * Set while the list popup is showing; gates RecordListener's row updates.
     */
    private var listPopupShown: Boolean = false
    /**
     * Card index saved by setSeeOffStartAct for onActivityResult, because the result carries only
     * a flag.
     */
    private var seeOffPosition: Int = -1
    /**
     * Full path of the finished recording, delivered by message 1030. The send button requires it
     * to contain a '/' before it renames and uploads.
     */
    private var recordFilePath: String = ""
    private var recordFileName: String = ""
    private var lastAddress: String = ""
    /**
     * Request code for the permission request in onCreate, matched in onRequestPermissionsResult.
     */
    val requestCode: Int = 6
    private val connService = GuardConnection()
    private var iServiceListener = RecordListener()
    /**
     * Cards in pager order: byGuards entries (style 1 if accepted, 2 if pending), then one empty
     * style 0 card when there are fewer than three of those, then accepted guards entries (style
     * 3).
     */
    val dataList = ArrayList<GuardCardItemBean>()
    /**
     * Created with the activity on the main thread, so it handles messages there. View updates
     * from network and service callbacks and from the worker thread go through it.
     */
    private val handler = GuardHandler()
    // ticks the recording duration once a second while recording is active
    private val workerThread = Thread {
        while (running) {
            // Each pass sleeps a second and adds 1000 only if recording is still set, so timeLong
            // counts whole seconds; five ticks give 5000, shown as 00:05.
            Thread.sleep(1000)
            if (recording) {
                timeLong += 1000
                // Message 1010 redraws rpTime on the main thread.
                handler.sendEmptyMessage(1010)
            }
        }
    }

    /**
     * Registers iServiceListener with the record service when the binding connects and removes it
     * on disconnect, so RecordListener receives events only while a service interface is held.
     */
    inner class GuardConnection : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.removeListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iService = RecordAidlInterface.Stub.asInterface(service)
            try {
                iService?.addListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Called by the map helper with each new fix. Besides storing the position for uploads, it
     * redraws the marker for the selected card: a card with both coordinates and an accepted
     * invite gets an address marker at its own position, and any other card, including the empty
     * style 0 card, shows the device location. With no cards it only stores the values.
     */
    override fun onLocationLatLng(latitude: Double, longitude: Double, address: String) {
        lastLatitude = latitude
        lastLongitude = longitude
        lastAddress = address
        if (dataList.size > 0) {
            mapControl?.clearOverlay()
            // A selected card without coordinates or not yet accepted shows the device location.
            if (dataList[viewPage.currentItem].latitude.isNotEmpty() && dataList[viewPage.currentItem].longitude.isNotEmpty() && dataList[viewPage.currentItem].inviteStatus) {
                mapControl?.addAddressMarker(LatLng(dataList[viewPage.currentItem].latitude.toDouble() , dataList[viewPage.currentItem].longitude.toDouble()))
                mapControl?.moveTo(dataList[viewPage.currentItem].latitude.toDouble() , dataList[viewPage.currentItem].longitude.toDouble())
            } else {
                mapControl?.addLocationMarker(mapControl?.locationLatlng)
                mapControl?.moveTo(mapControl?.locationLatlng)
            }
        }
    }

    override fun onMapClick(latLng: LatLng?) { }

    override fun onLatlngToAddress(address: String?) { }

    /**
     * The view and the service binding are set up here only if all eight permissions are already
     * held; otherwise they wait for onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guard)
        initToolBar()
        // A single missing permission is enough to request all eight again.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.CALL_PHONE", "android.permission.SEND_SMS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"), requestCode)
        } else {
            initView()
            val intent = Intent(context, RecordService::class.java)
            bindService(intent, connService, Context.BIND_AUTO_CREATE)
            bindBound = true
        }
    }

    /**
     * Sends the renamed recording and its metadata as a multipart form. It shows a non-cancelable
     * progress dialog and turns the upload callbacks into handler messages: 1005 for progress,
     * 1006 for a parsed reply, and 10 for a parse or network failure.
     */
    private fun uploadRecording(recpath: String, recName: String, ids: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            val builder = MultipartBody.Builder()
            builder.addFormDataPart("address", lastAddress)
            builder.addFormDataPart("guardIds", ids)
            // timeLong is in milliseconds, so a 75-second recording sends 75000.
            builder.addFormDataPart("duration", timeLong.toString())
            builder.addFormDataPart("latitude", lastLatitude.toString())
            builder.addFormDataPart("longitude", lastLongitude.toString())
            builder.addFormDataPart("name", recName)
            builder.addFormDataPart("token", PreferenceStore.getInstance(context.applicationContext).getUid())
            val file = File(recpath)
            val fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
            builder.addFormDataPart("recordings", recName, fileBody)
            // Any dialog still shown from an earlier upload is dismissed before the new one
            // replaces it.
            uiProgress?.let {
                uiProgress?.dismiss()
                uiProgress = null
            }
            uiProgress = ProgressDialog(context, R.style.full_dialog)
            uiProgress?.setCancelable(false)
            uiProgress?.show()
            HttpClient.getInstance().upload("http://203.0.113.10:8080/security-api/guard/send/recordings.json", builder, object : HttpClient.UploadCallback {
                override fun onProgress(progress: Int) {
                    Message.obtain(handler, 1005, progress.toString()).sendToTarget()
                }

                override fun onSuccess(result: String?) {
                    try {
                        val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                        Message.obtain(handler, 1006, bean).sendToTarget()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        handler.sendEmptyMessage(10)
                    }
                }

                override fun onFailure(simpleError: IOException?) {
                    handler.sendEmptyMessage(10)
                }
            })
        }
    }

    /**
     * If any permission is denied, or the result is empty because the request was interrupted,
     * nothing is built, and onResume does not load the list because isViewLoaded stays false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The view is built and the service bound only when all eight are granted.
        if (requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            initView()
            val intent = Intent(context, RecordService::class.java)
            bindService(intent, connService, Context.BIND_AUTO_CREATE)
            bindBound = true
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The message icon reflects flagNews on the logged-in user, where "1" selects the other icon.
     * onResume repeats the check on the kept menuItem, which is null until this method runs.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_tab, menu)
        menuItem = menu!!.findItem(R.id.action_settings)
        if (MyApplication.loginData != null && MyApplication.loginData!!.user.flagNews == "1") {
            menuItem?.setIcon(R.mipmap.xiaoxi_you)
        } else {

            menuItem?.setIcon(R.mipmap.xiaoxi_wu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(context, NotifyMessageActivity::class.java))
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads the cards on every return to the screen once initView has run, so changes made on
     * other screens show up.
     */
    override fun onResume() {
        super.onResume()
        if (isViewLoaded) {
            getGuardList()
        }
        mapControl?.onResume()
        if (MyApplication.loginData != null && MyApplication.loginData!!.user.flagNews == "1") {
            menuItem?.setIcon(R.mipmap.xiaoxi_you)
        } else {
            menuItem?.setIcon(R.mipmap.xiaoxi_wu)
        }
    }

    override fun onPause() {
        super.onPause()
        mapControl?.onPause()
    }

    /**
     * Request code 1 comes from setSeeOffStartAct. When that screen returns seeOff "true", the
     * card at seeOffPosition and its fragment are marked as cloaking.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    if (data != null && data.getStringExtra("seeOff") == "true") {
                        dataList[seeOffPosition].cloaking = true
                        dataList[seeOffPosition].fragment.setCloakingStatus(true)
                    }
                }
            }
        }
    }

    /**
     * Stops the worker thread and the recording counter and drops pending handler messages, so no
     * queued result touches views after this. It also closes both popups and unregisters the
     * service listener before unbinding.
     */
    override fun onDestroy() {
        super.onDestroy()
        recording = false
        running = false
        uiProgress?.dismiss()
        mapControl?.onDestroy()
        handler.removeCallbacksAndMessages(null)
        recordPop?.dismiss()
        popupWindow?.dismiss()
        try {
            iService?.removeListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        if (bindBound) {
            unbindService(connService)
            bindBound = false
        }
    }

    private fun initToolBar() {
        toolbar.title = "守护"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Connects the pager to dataList and creates the map helper. isViewLoaded is set last, so
     * onResume calls getGuardList only once mapControl exists.
     */
    private fun initView() {
        viewPage.offscreenPageLimit = 3
        viewPage.pageMargin = CommonUtils.dip2px(context, 8.0f)
        val fragmentManager = supportFragmentManager
        adapter = GuardCardAdapter(fragmentManager, dataList)
        viewPage.adapter = adapter
        viewPage.currentItem = 0
        viewPage.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Each swipe recentres the map on the newly selected card through toLocationAddress.
            override fun onPageSelected(position: Int) {
                toLocationAddress(dataList[position])
            }
        })
        mapAdd.setOnClickListener { mapControl?.addZoom() }
        mapLess.setOnClickListener { mapControl?.lessZoom() }
        mapControl = BaiduMapControlUtil(context)
        mapControl?.initView(mapLayout)
        mapControl?.setBaiduMapListener(this)
        isViewLoaded = true
    }

    /**
     * Adds a marker and centres on the card's own position when it has both coordinates and an
     * accepted invite; otherwise it falls back to the device location held by the map helper.
     */
    fun toLocationAddress(bean: GuardCardItemBean) {
        if (bean.latitude.isNotEmpty() && bean.longitude.isNotEmpty()) {
            if (bean.inviteStatus) {
                val latLng = LatLng(bean.latitude.toDouble(), bean.longitude.toDouble())
                mapControl?.addAddressMarker(latLng)
                mapControl?.moveTo(latLng)
            } else {
                mapControl?.addLocationMarker(mapControl?.locationLatlng)
                mapControl?.moveTo(mapControl?.locationLatlng)
            }
        } else {
            mapControl?.addLocationMarker(mapControl?.locationLatlng)
            mapControl?.moveTo(mapControl?.locationLatlng)
        }
    }

    /**
     * Asks for confirmation, naming the person, before calling stopGuard; cancelling does nothing.
     */
    fun stopGuardView(byId: String, id: String, name: String) {
        showConfirmDialog("", "停止对" + name + "的守护？", "确定", "取消", 1, false, Gravity.CENTER, object : WarnDialog.WarnCallback {
            override fun onCommit() {
                stopGuard(byId, id)
            }

            override fun onCancel() { return }
        })
    }

    /**
     * Posts the stop request. On code 200 it posts 1004 (close the wait dialog and reload the
     * cards) before 1000 (show the server message), so the reload starts first. Other codes only
     * produce 1000, where 401 opens the login conflict dialog.
     */
    fun stopGuard(byId: String, id: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            showWaitDialog()
            val form = FormBody.Builder()
            form.add("guardUserId", byId)
            form.add("token", PreferenceStore.getInstance(context.applicationContext).getUid())
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/stop.json", form, object : HttpClient.PostCallback {
                override fun onSuccess(result: String?) {
                    try {
                        val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                        if (bean.code == 200) {
                            Message.obtain(handler, 1004, id).sendToTarget()
                        }
                        Message.obtain(handler, 1000, bean).sendToTarget()
                    } catch (e: JsonSyntaxException) {
                        handler.sendEmptyMessage(10)
                    }
                }

                override fun onFailure(simpleError: IOException?) {
                    handler.sendEmptyMessage(10)
                }

                override fun onExpired() {}
            })
        }
    }

    /**
     * Cancels the invitation for byId. The reply goes to message 1002, which reloads the cards
     * only on code 200.
     */
    fun cancelInvite(byId: String, id: String) {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            showWaitDialog()
            val form = FormBody.Builder()
            form.add("userId", byId)
            form.add("token", PreferenceStore.getInstance(context.applicationContext).getUid())
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/invitation/cancel.json", form, object : HttpClient.PostCallback {
                override fun onSuccess(result: String?) {
                    try {
                        val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                        Message.obtain(handler, 1002, bean).sendToTarget()
                    } catch (e: JsonSyntaxException) {
                        handler.sendEmptyMessage(10)
                    }
                }

                override fun onFailure(simpleError: IOException?) {
                    handler.sendEmptyMessage(10)
                }

                override fun onExpired() {}
            })
        }
    }

    /**
     * Loads the card list and builds GuardCardItemBean entries from the reply, then passes them in
     * a Bundle as message 1003. Code 401 becomes message 11; other codes post nothing.
     */
    private fun getGuardList() {
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            val form = FormBody.Builder()
            form.add("token", PreferenceStore.getInstance(context.applicationContext).getUid())
            HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/guard/list.json", form, object : HttpClient.PostCallback {
                override fun onSuccess(result: String?) {
                    try {
                        val bean = Gson().fromJson(result, GuardListJsonBean::class.java)
                        if (bean.code == 200) {
                            val strangeList = bean.data.byGuards
                            val myList = bean.data.guards
                            val itemList = ArrayList<GuardCardItemBean>()
                            itemList.clear()
                            for (strangeItem in strangeList) {
                                // Accepted entries get style 1 and pending ones style 2; both
                                // kinds are listed.
                                if (strangeItem.inviteStatus) {
                                    itemList.add(GuardCardItemBean(strangeItem.newsFlag, strangeItem.cloaking, strangeItem.latitude, strangeItem.longitude, strangeItem.address, strangeItem.headUrl, strangeItem.id, strangeItem.inviteStatus, strangeItem.mobile, strangeItem.name, strangeItem.userId, strangeItem.byGuardId, 1))
                                } else {
                                    itemList.add(GuardCardItemBean(strangeItem.newsFlag, strangeItem.cloaking, strangeItem.latitude, strangeItem.longitude, strangeItem.address, strangeItem.headUrl, strangeItem.id, strangeItem.inviteStatus, strangeItem.mobile, strangeItem.name, strangeItem.userId, strangeItem.byGuardId, 2))
                                }
                            }
                            // an empty card offers adding another guardian
                            if (itemList.size < 3) {
                                itemList.add(GuardCardItemBean(false, false, "", "", "", "", "", false, "", "", "", "", 0))
                            }
                            for (myItem in myList) {
                                // Only accepted guards become cards, as style 3; showRecordView
                                // offers these as recipients.
                                if (myItem.inviteStatus) {
                                    itemList.add(GuardCardItemBean(myItem.newsFlag, myItem.cloaking, myItem.latitude, myItem.longitude, myItem.address, myItem.headUrl, myItem.id, myItem.inviteStatus, myItem.mobile, myItem.name, myItem.userId, myItem.byGuardId, 3))
                                }
                            }
                            // The list is wrapped as parcelables so that the handler can read it
                            // back with getParcelableArrayList.
                            val data = Bundle()
                            data.putParcelableArrayList("list", itemList)
                            val msg = Message()
                            msg.what = 1003
                            msg.obj = data
                            handler.sendMessage(msg)
                        } else if (bean.code == 401) {
                            handler.sendEmptyMessage(11)
                        }
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        handler.sendEmptyMessage(10)
                    }
                }

                override fun onFailure(simpleError: IOException?) {
                    handler.sendEmptyMessage(10)
                }

                override fun onExpired() {}
            })
        }
    }

    /**
     * Stores the user id and asks the handler, via message 2, to open a fresh recording popup on
     * the main thread.
     */
    fun onInviteReceived(userId: String) {
        recordUserId = userId
        handler.sendEmptyMessage(2)
    }

    /**
     * Inflates and wires the recording popup. The first panel holds the timer and the start,
     * cancel and finish buttons. After the service reports a finished file (message 1030), the
     * second panel shows playback, a name field and one checkbox per accepted guardian. Closing
     * the popup resets recording, playback and the timer through the dismiss listener.
     */
    private fun showRecordView() {
        // A Thread can be started only once, so the worker starts with the first popup only.
        if (workerThread.state == Thread.State.NEW) workerThread.start()
        val recordView = layoutInflater.inflate(R.layout.record_pop_view, null)
        rpView1 = recordView.findViewById(R.id.rpv_view1) as RelativeLayout
        rpView2 = recordView.findViewById(R.id.rpv_view2) as LinearLayout
        rpTime = recordView.findViewById(R.id.rpv_time) as AppCompatTextView
        rpImgBtn = recordView.findViewById(R.id.rpv_start_btn) as ImageView
        rpvClose = recordView.findViewById(R.id.rpv_close) as ImageView
        rpCancelBtn = recordView.findViewById(R.id.rpv_cancel) as ImageView
        rpWanchengBtn = recordView.findViewById(R.id.rpv_wancheng) as ImageView
        rpPlaying = recordView.findViewById(R.id.rpv_playing) as PlayMediaView
        rpRecordName = recordView.findViewById(R.id.rpv_record_name) as AppCompatEditText
        rpCheckBox1 = recordView.findViewById(R.id.rpv_record_guard1) as AppCompatCheckBox
        rpCheckBox2 = recordView.findViewById(R.id.rpv_record_guard2) as AppCompatCheckBox
        rpCheckBox3 = recordView.findViewById(R.id.rpv_record_guard3) as AppCompatCheckBox
        rpSendBtn = recordView.findViewById(R.id.rpv_send_record) as Button
        rpView1!!.visibility = View.VISIBLE
        rpView2!!.visibility = View.GONE
        // Recipients are the style 3 cards in dataList order. Checkbox n maps to myItemList[n-1],
        // and the send handler relies on this when it builds ids.
        val myItemList = ArrayList<GuardCardItemBean>()
        for (item in dataList) {
            if (item.style == 3) {
                myItemList.add(item)
            }
        }
        // Up to three recipients get a checkbox, labelled with the name, or with the mobile number
        // when the name is empty, and checked by default.
        when (myItemList.size) {
            1 ->{
                rpCheckBox1!!.visibility = View.VISIBLE
                rpCheckBox1!!.text = if (myItemList[0].name.isEmpty()) myItemList[0].mobile else myItemList[0].name
                rpCheckBox1!!.isChecked = true
            }
            2 -> {
                rpCheckBox1!!.visibility = View.VISIBLE
                rpCheckBox1!!.text = if (myItemList[0].name.isEmpty()) myItemList[0].mobile else myItemList[0].name
                rpCheckBox1!!.isChecked = true
                rpCheckBox2!!.visibility = View.VISIBLE
                rpCheckBox2!!.text = if (myItemList[1].name.isEmpty()) myItemList[1].mobile else myItemList[1].name
                rpCheckBox2!!.isChecked = true
            }
            3 -> {
                rpCheckBox1!!.visibility = View.VISIBLE
                rpCheckBox1!!.text = if (myItemList[0].name.isEmpty()) myItemList[0].mobile else myItemList[0].name
                rpCheckBox1!!.isChecked = true
                rpCheckBox2!!.visibility = View.VISIBLE
                rpCheckBox2!!.text = if (myItemList[1].name.isEmpty()) myItemList[1].mobile else myItemList[1].name
                rpCheckBox2!!.isChecked = true
                rpCheckBox3!!.visibility = View.VISIBLE
                rpCheckBox3!!.text = if (myItemList[2].name.isEmpty()) myItemList[2].mobile else myItemList[2].name
                rpCheckBox3!!.isChecked = true
            }
        }
        // Passing true makes the popup focusable so the name field can take input.
        popupWindow = PopupWindow(recordView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow!!.setBackgroundDrawable(ColorDrawable(16777215))
        // Runs on every dismiss, including the one that message 2 makes before rebuilding. An
        // active or paused recording is cancelled, playback is stopped, and the timer, time label
        // and name field return to their start values.
        popupWindow!!.setOnDismissListener {
            recordPopupShown = false
            rpView1?.visibility = View.VISIBLE
            rpView2?.visibility = View.GONE
            rpImgBtn!!.setImageResource(R.mipmap.kaishiluyin)
            if (recordState != 0) {
                resetRecord()
            }
            if (rpPlaying!!.playing != 0) {
                rpPlaying?.setPlaying(0)
                try {
                    iService?.stopPlay()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }

            }
            timeLong = 0
            rpTime!!.text = "00:00"
            rpRecordName!!.setText("")
        }

        // Renames the finished file to the typed name and uploads it to the checked guardians.
        // Nothing happens until message 1030 has set a path that contains '/'.
        rpSendBtn!!.setOnClickListener {
            if (recordFilePath.isNotEmpty() && recordFilePath.contains("/")) {
                val oldName = recordFilePath
                val newname = rpRecordName?.getText()?.toString()
                when (newname) {
                    null -> {
                        CommonUtils.showShortToast(context, "请填写文件名")
                    }
                    "" -> {
                        CommonUtils.showShortToast(context, "请填写文件名")
                    }
                    else -> {
                        // the file name always ends in ".wav" and has no other dots
                        var newname2 = ""
                        // Examples: "trip.wav" is kept, "trip" becomes "trip.wav", "a.b" becomes
                        // "ab.wav", and ".wav" on its own (length 4) becomes "wav.wav".
                        if (newname.length > 4 && newname.substring(newname.length - 4, newname.length) == ".wav") {
                            newname2 = newname
                        } else {
                            newname2 = newname.replace(".", "") + ".wav"
                        }
                        val oldFile = File(oldName)
                        // Only the part after the last '/' is replaced, so the file stays in its
                        // folder; "/x/y/old" becomes "/x/y/trip.wav".
                        val i = oldName.lastIndexOf("/") + 1
                        val newFilepath = oldName.substring(0, i) + newname2
                        // If renameTo fails, nothing is uploaded and no message is shown.
                        if (oldFile.renameTo(File(newFilepath))) {
                            recordFilePath = newFilepath
                            recordFileName = newname2
                            var ids = ""
                            // Each checked box appends that guardian's id and a comma. Boxes 1 and
                            // 3 give "u1,u3,", which is trimmed below to "u1,u3".
                            if (rpCheckBox1!!.isChecked) {
                                ids += "${myItemList[0].userId},"
                            }
                            if (rpCheckBox2!!.isChecked) {
                                ids += "${myItemList[1].userId},"
                            }
                            if (rpCheckBox3!!.isChecked) {
                                ids += "${myItemList[2].userId},"
                            }
                            // With no box checked, ids is empty and the user is asked to pick a
                            // recipient.
                            if (ids.length > 1) {
                                ids = ids.substring(0, ids.length - 1)
                                uploadRecording(recordFilePath, recordFileName, ids)
                            } else {
                                CommonUtils.showShortToast(context, "请选择发送对象")
                            }
                        }
                    }
                }

            }
        }

        rpPlaying!!.setOnPlayMediaViewCallBack(object : PlayMediaView.OnPlayMediaViewCallBack {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int) { return }

            override fun onStartTrackingTouch() { return }

            // The service gets both progress and max so it can scale the position to the media
            // length.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    try {
                        iService?.seekTo(seekBar.progress, seekBar.max)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }

            // status is the player's current state: 0 (stopped) starts the recorded file, 1
            // (playing) pauses and 2 (paused) resumes. The view switches to the new state only if
            // the service call returns without a RemoteException.
            override fun onPlayProgress(status: Int) {
                when (status) {
                    0 -> {
                        if (recordFilePath.isNotEmpty()) {
                            try {
                                iService?.startPlay(recordFilePath)
                                rpPlaying?.setPlaying(1)
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    1 -> {
                        try {
                            iService?.pausePlay()
                            rpPlaying?.setPlaying(2)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    2 -> {
                        try {
                            iService?.resumePlay()
                            rpPlaying?.setPlaying(1)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })

        rpvClose!!.setOnClickListener {
            popupWindow?.dismiss()
        }

        // Cycles the recorder: idle starts a new file named from the current time, recording
        // pauses, and paused resumes, with the button icon swapped to match.
        rpImgBtn!!.setOnClickListener {
            when (recordState) {
                0 -> {
                    startRecord("myFun" + System.currentTimeMillis())
                    rpImgBtn!!.setImageResource(R.mipmap.ztly)
                }
                1 -> {
                    pauseRecord()
                    rpImgBtn!!.setImageResource(R.mipmap.kaishiluyin)
                }
                2 -> {
                    resumeRecord()
                    rpImgBtn!!.setImageResource(R.mipmap.ztly)
                }
            }

        }

        // Cancel and finish do nothing while idle (recordState 0).
        rpCancelBtn!!.setOnClickListener {
            if (recordState != 0) {
                resetRecord()
            }
        }

        rpWanchengBtn!!.setOnClickListener {
            if (recordState != 0) {
                stopRecord()
            }
        }

    }

    /**
     * Starts recording and location updates, so the position sent with the upload is current.
     * recordState 1 makes the next button tap pause.
     */
    private fun startRecord(recordName: String) {
        try {
            iService?.startRecord(recordName)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        mapControl?.startLocation(5000)
        recording = true
        recordState = 1
    }

    private fun resumeRecord() {
        try {
            iService?.resumeRecord()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        recording = true
        recordState = 1
    }

    private fun pauseRecord() {
        try {
            iService?.pauseRecord()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        recording = false
        recordState = 2
    }

    /**
     * Ends recording. The file path arrives later through onAudioRecordSuccess as message 1030,
     * which switches the popup to its playback panel. timeLong is left as it is, so that panel and
     * the upload get the length.
     */
    private fun stopRecord() {
        recording = false
        mapControl?.stopLocation()
        CommonUtils.showShortToast(context, "正在生成录音文件...")
        try {
            iService?.finishRecord()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        recordState = 0
    }

    /**
     * Discards the current recording: it clears the timer, path and name, tells the service to
     * cancel, stops location updates and leaves recordState at 0.
     */
    private fun resetRecord() {
        timeLong = 0
        recording = false
        recordFileName = ""
        recordFilePath = ""
        rpImgBtn!!.setImageResource(R.mipmap.kaishiluyin)
        rpTime!!.text = "00:00"
        try {
            iService?.cancelRecord()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        recordState = 0
        mapControl?.stopLocation()
    }

    /**
     * Builds the record-list popup; message 1 creates it only while recordPop is null and reuses
     * it afterwards. Rows play through the same service as the recorder, and starting one row
     * stops any other.
     */
    private fun showLisenPop() {
        val recordPopView = layoutInflater.inflate(R.layout.recordlist_pop, null)
        popListView = recordPopView.findViewById(R.id.rd_pop_recycler) as LoadMorelistview
        popListView!!.setFooterViews(null, null)
        popListView!!.setLoadMoreListen(object : LoadMorelistview.LoadMoreListener {
            // Paging asks the fragment of the card at nowBeanPosition for the page after its
            // current one, and only while it reports more.
            override fun onLoadMore() {
                val bean = dataList[nowBeanPosition]
                if (bean.fragment.canLoadMore()) {
                    bean.fragment.loadRecordList(bean.byGuardId, bean.fragment.currentPage() + 1, true)
                }
            }
        })
        popClose = recordPopView.findViewById(R.id.rd_pop_close) as ImageView
        popRecordAdapter = GuardRecordPopAdapter(context, recordPopList, recordPopMediaList)
        popListView!!.setAdapter(popRecordAdapter!!)

        popRecordAdapter!!.setOnCallBack(object : GuardRecordPopCallBack {
            override fun onSeekProgress(progress: Int, position: Int, max: Int) {
                // Seeking is forwarded only for the row that is playing; a paused or stopped row
                // ignores it.
                if (recordPopMediaList[position].playStatus == 1) {
                    try {
                        iService?.seekTo(progress, max)
                    } catch (e: RemoteException) {

                    }
                }
            }

            override fun onPlayProgress(position: Int, status: Int) {
                when (status) {
                    // Starting a row first stops every row that is playing or paused and resets
                    // its time, buffer and started flag. It then marks the chosen row as playing
                    // and starts its file URL; nowPlayPosition then points at that row, so service
                    // callbacks update it.
                    0 -> {
                        for (index in 0..recordPopMediaList.size - 1) {
                            if (recordPopMediaList[index].playStatus == 2 || recordPopMediaList[index].playStatus == 1) {
                                recordPopMediaList[index].playStatus = 0
                                nowPlayPosition = -1
                                recordPopMediaList[index].playTime = 0
                                recordPopMediaList[index].bufferPro = 0
                                recordPopMediaList[index].started = false
                                stopMediaPlay()
                            }
                        }
                        recordPopMediaList[position].playStatus = 1
                        recordPopMediaList[position].playTime = 0
                        startMediaPlay(recordPopMediaList[position].fileUrl)
                        nowPlayPosition = position
                    }
                    1 -> {
                        recordPopMediaList[position].playStatus = 2
                        pauseMediaPlay()
                    }
                    2 -> {
                        recordPopMediaList[position].playStatus = 1
                        resumeMediaPlay()
                    }
                }
                // One refresh covers all three branches.
                popRecordAdapter?.notifyDataSetChanged()
            }
        })

        popClose!!.setOnClickListener {
            recordPop?.dismiss()
        }
        recordPop = PopupWindow(recordPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        recordPop!!.setBackgroundDrawable(ColorDrawable(16777215))
        // Leaving the popup stops playback and resets every active row, so reopening it shows all
        // rows stopped.
        recordPop!!.setOnDismissListener {
            listPopupShown = false
            for (index in 0..recordPopMediaList.size - 1) {
                if (recordPopMediaList[index].playStatus == 2 || recordPopMediaList[index].playStatus == 1) {
                    recordPopMediaList[index].playStatus = 0
                    recordPopMediaList[index].playTime = 0
                    recordPopMediaList[index].started = false
                    stopMediaPlay()
                }
            }
            popRecordAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Posts message 1, which creates the list popup on first use and otherwise dismisses it and
     * shows it again.
     */
    fun showRecordPopup() {
        handler.sendEmptyMessage(1)
    }

    /**
     * Posts bean as message 1009, which shows its message, or opens the login conflict dialog on
     * code 401.
     */
    fun postSmsCodeResult(bean: SmsCodeBean) {
        Message.obtain(handler, 1009, bean).sendToTarget()
    }

    /**
     * Finds the card's index by id, where the last match wins, and replaces both popup lists. It
     * then queues message 1 to show the popup and 1007 to refresh paging and the adapter, in that
     * order.
     */
    fun showListenList(list: ArrayList<RecordPopBean>, MediaList: ArrayList<MediaPlayBean>, id: String) {
        for (index in 0..dataList.size - 1) {
            if (dataList[index].id == id) {
                nowBeanPosition = index
            }
        }
        this.recordPopList.clear()
        this.recordPopMediaList.clear()
        this.recordPopList.addAll(list)
        this.recordPopMediaList.addAll(MediaList)
        showRecordPopup()
        handler.sendEmptyMessage(1007)
    }

    fun showNetworkError() {
        handler.sendEmptyMessage(10)
    }

    /**
     * On code 200 it finds the card by id and posts 1011, which clears its cloaking flag on the
     * main thread. The reply is posted as 1009 whatever the code.
     */
    fun handleCloakResult(bean: SmsCodeBean, id: String) {
        if (bean.code == 200) {
            val index = dataList.indexOfLast { it.id == id }
            if (index > -1) {
                Message.obtain(handler, 1011, index.toString()).sendToTarget()
            }
        }
        Message.obtain(handler, 1009, bean).sendToTarget()
    }

    /**
     * Works like handleCloakResult but posts 1012 to clear newsFlag and shows no message.
     */
    fun handleNewsFlagResult(bean: SmsCodeBean, id: String) {
        if (bean.code == 200) {
            val index = dataList.indexOfLast { it.id == id }
            if (index > -1) {
                Message.obtain(handler, 1012, index.toString()).sendToTarget()
            }
        }
    }

    /**
     * Remembers the card index for onActivityResult and opens the see-off screen with the card's
     * userId; an unknown id opens nothing.
     */
    fun setSeeOffStartAct(id: String) {
        seeOffPosition = dataList.indexOfLast { it.id == id }
        if (seeOffPosition > -1) {
            val intent = Intent(context, SetSeeOffActivity::class.java).putExtra("id", dataList[seeOffPosition].userId)
            startActivityForResult(intent, 1)
        }
    }

    fun refreshRecordList() {
        handler.sendEmptyMessage(1008)
    }

    fun onLoadComplete() {
        popListView?.finishLoading()
    }

    /**
     * Shows the number in a confirmation dialog and dials only on confirm.
     */
    fun callPhone(phoneNumb: String) {
        showConfirmDialog(null, phoneNumb, null, null, 1, false, Gravity.CENTER, object : WarnDialog.WarnCallback {
            override fun onCommit() {
                dialPhone(phoneNumb)
            }

            override fun onCancel() { return }
        })
    }

    private fun dialPhone(number: String) {
        // ACTION_CALL places the call directly, which needs the CALL_PHONE permission requested in
        // onCreate.
        val dialIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        startActivity(dialIntent)
    }

    private fun resumeMediaPlay() {
        try {
            iService?.resumePlay()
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

    private fun stopMediaPlay() {
        try {
            iService?.stopPlay()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun startMediaPlay(url: String) {
        try {
            iService?.startPlay(url)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Performs the UI changes triggered by network replies, service callbacks and the worker
     * thread. The message number selects the case, and obj carries a bean, a Bundle or a number as
     * a string, depending on the case.
     */
    private inner class GuardHandler: Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg!!.what == 1) {
                if (recordPop == null) {
                    showLisenPop()
                } else {
                    recordPop!!.dismiss()
                }
                // Shown centred over the pager, after a dismiss that resets playback in the reused
                // popup.
                recordPop?.showAtLocation(viewPage, Gravity.CENTER, 0, 0)
                listPopupShown = true
            } else if (msg.what == 2) {
                // Each message builds the popup anew, so its recipients are the current guards.
                // An existing one is dismissed first, which runs its dismiss listener and resets
                // the recording state and views.
                popupWindow?.dismiss()
                showRecordView()
                popupWindow?.showAtLocation(viewPage, Gravity.CENTER, 0, 0)
                recordPopupShown = true
                // Resets the counter and shows it. The format reads the millisecond count in UTC,
                // so it prints elapsed minutes and seconds; 75000 would print 01:15.
                timeLong = 0
                rpTime?.text = SimpleDateFormat("mm:ss", Locale.SIMPLIFIED_CHINESE).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(timeLong)
            } else if (msg.what == 10) {
                // Message 10 is the shared failure path: it closes both kinds of progress dialog
                // and any paging spinner before showing the toast.
                uiProgress?.dismiss()
                dismissWaitDialog()
                onLoadComplete()
                CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
            } else if (msg.what == 11) {
                showLoginConflictDialog()
            } else if (msg.what == 1000) {
                dismissWaitDialog()
                val result = msg.obj as SmsCodeBean
                if (result.code == 401) {
                    showLoginConflictDialog()
                } else {
                    CommonUtils.showShortToast(context.applicationContext, result.message)
                }
            } else if (msg.what == 1002) {
                dismissWaitDialog()
                val result = msg.obj as SmsCodeBean
                if (result.code == 200) {
                    CommonUtils.showShortToast(context.applicationContext, result.message)
                    getGuardList()
                } else if (result.code == 401) {
                    showLoginConflictDialog()
                } else {
                    CommonUtils.showShortToast(context.applicationContext, result.message)
                }
            } else if (msg.what == 1003) {
                // Index 0 always exists (see getGuardList). The map shows that card's position
                // because the pager is set back to page 0 below.
                val data = msg.obj as Bundle
                val list = data.getParcelableArrayList<GuardCardItemBean>("list")
                mapControl?.clearOverlay()
                if (list[0].latitude.isNotEmpty() && list[0].longitude.isNotEmpty() && list[0].inviteStatus) {
                    mapControl?.addAddressMarker(LatLng(list[0].latitude.toDouble() , list[0].longitude.toDouble()))
                    mapControl?.moveTo(list[0].latitude.toDouble() , list[0].longitude.toDouble())
                } else {
                    mapControl?.addLocationMarker(mapControl?.locationLatlng)
                    mapControl?.moveTo(mapControl?.locationLatlng)
                }
                // dataList is cleared and refilled in place because the adapter holds this same
                // list.
                dataList.clear()
                dataList.addAll(list)
                adapter?.notifyDataSetChanged()
                viewPage.setCurrentItem(0)
            } else if (msg.what == 3) {
                popRecordAdapter?.notifyDataSetChanged()
            } else if (msg.what == 1004) {
                dismissWaitDialog()
                getGuardList()
            } else if (msg.what == 1005) {
                // Progress is capped at 99, so the dialog reaches 100 only when message 1006
                // reports the reply; an upload at 100 percent that still waits for the server
                // shows 99.
                var progress = msg.obj.toString().toInt()
                if (progress >= 100) {
                    progress = 99
                }
                uiProgress?.setProgress(progress)
            } else if (msg.what == 1006) {
                // Upload reply: the dialog and the recording popup close whatever the code, and
                // the popup's dismiss listener resets its state.
                val result = msg.obj as SmsCodeBean
                uiProgress?.setProgress(100)
                uiProgress?.dismiss()
                popupWindow?.dismiss()
                if (result.code == 401) {
                    showLoginConflictDialog()
                } else {
                    CommonUtils.showShortToast(context.applicationContext, result.message)
                }
            } else if (msg.what == 1007) {
                popListView?.finishLoading()
                // Paging stays enabled while the card's fragment reports more pages; the second
                // argument is true when the list is empty.
                popListView?.setLoadEnable(dataList[nowBeanPosition].fragment.canLoadMore(), if (recordPopList.size == 0) true else false)
                popRecordAdapter?.notifyDataSetChanged()
            } else if (msg.what == 1008) {
                onLoadComplete()
            } else if (msg.what == 1009) {
                val result = msg.obj as SmsCodeBean
                if (result.code == 401) {
                    showLoginConflictDialog()
                } else {
                    CommonUtils.showShortToast(context.applicationContext, result.message)
                }
            } else if (msg.what == 1030) {
                // The service reported the finished file. The name after the last '/' fills the
                // name field, so "/a/b/myFun123" gives "myFun123", and the popup switches to the
                // playback panel with the recorded length as its total time.
                recordFilePath = msg.obj.toString()
                if (recordFilePath.contains("/")) {
                    val i = recordFilePath.lastIndexOf("/") + 1
                    recordFileName = recordFilePath.substring(i, recordFilePath.length)
                }
                rpRecordName?.setText(recordFileName)
                rpRecordName?.setSelection(recordFileName.length)
                rpView1?.visibility = View.GONE
                rpView2?.visibility = View.VISIBLE
                rpPlaying?.setTotalTime(timeLong.toInt())
                rpPlaying?.setStartTime(0)
                rpPlaying?.setPlaying(0)
            } else if (msg.what == 1010) {
                rpTime?.text = SimpleDateFormat("mm:ss", Locale.SIMPLIFIED_CHINESE).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(timeLong)
            } else if (msg.what == 5000) {
                // Messages 5000 to 5004 drive rpPlaying in the recording popup: position, playback
                // started, total length, buffer, and 5004 for the end of playback, which resets
                // the player to stopped at 0.
                rpPlaying?.setStartTime(msg.obj.toString().toInt())
            } else if (msg.what == 5001) {
                rpPlaying?.startPlay()
            } else if (msg.what == 5002) {
                rpPlaying?.setTotalTime(msg.obj.toString().toInt())
            } else if (msg.what == 5003) {
                rpPlaying?.setsecondaryProgress(msg.obj.toString().toInt())
            } else if (msg.what == 5004) {
                rpPlaying?.setPlaying(0)
                rpPlaying?.setStartTime(0)
            } else if (msg.what == 1011) {
                // The index arrives as a string and refers to dataList as it was when the reply
                // was handled.
                val index = msg.obj.toString().toInt()
                dataList[index].cloaking = false
                dataList[index].fragment.setCloakingStatus(false)
            } else if (msg.what == 1012) {
                val index = msg.obj.toString().toInt()
                dataList[index].newsFlag = false
                dataList[index].fragment.setNewsFlagStatus(false)
            }
        }
    }

    /**
     * Receives playback and recording events from the record service. Each event updates the list
     * popup's current row when that popup is showing and nowPlayPosition is in range, and is
     * forwarded to rpPlaying when the recording popup is showing; views change only through
     * handler messages.
     */
    inner class RecordListener: RecordAidlLisenter.Stub() {
        override fun onPlayProgress(progress: Int) {
            CommonUtils.printLog("onPlayProgress" , progress.toString())
            if (listPopupShown) {
                if (nowPlayPosition == -1) {
                    return
                }
                if (recordPopList.size == 0) {
                    return
                }
                if (nowPlayPosition > recordPopList.size - 1) {
                    return
                }
                // -1 marks the end of playback: the row returns to stopped, with its time and
                // buffer cleared.
                if (progress == -1) {
                    recordPopMediaList[nowPlayPosition].playTime = 0
                    recordPopMediaList[nowPlayPosition].playStatus = 0
                    recordPopMediaList[nowPlayPosition].bufferPro = 0
                } else {
                    recordPopMediaList[nowPlayPosition].playTime = progress
                }
                handler.sendEmptyMessage(3)
            }
            if (recordPopupShown) {
                if (progress == -1) {
                    handler.sendEmptyMessage(5004)
                } else {
                    Message.obtain(handler, 5000, progress.toString()).sendToTarget()
                }
            }
        }

        override fun onPlayBufferingUpdate(progress: Int) {
            if (listPopupShown) {
                if (nowPlayPosition == -1) {
                    return
                }
                if (recordPopList.size == 0) {
                    return
                }
                if (nowPlayPosition > recordPopList.size - 1) {
                    return
                }
                recordPopMediaList[nowPlayPosition].bufferPro = progress
                handler.sendEmptyMessage(3)
            }
            if (recordPopupShown) {
                Message.obtain(handler, 5003, progress.toString()).sendToTarget()
            }
        }

        override fun onPlayMediaPrepared(mediaLong: Int) {
            if (listPopupShown) {
                if (nowPlayPosition == -1) {
                    return
                }
                if (recordPopList.size == 0) {
                    return
                }
                if (nowPlayPosition > recordPopList.size - 1) {
                    return
                }
                recordPopMediaList[nowPlayPosition].totalTime = mediaLong
                handler.sendEmptyMessage(3)
            }
            if (recordPopupShown) {
                Message.obtain(handler, 5002, mediaLong.toString()).sendToTarget()
            }
        }

        /**
         * A null path is ignored, which leaves the popup on its recording panel.
         */
        override fun onAudioRecordSuccess(recordPath: String?) {
            if (recordPath != null) {
                Message.obtain(handler, 1030, recordPath).sendToTarget()
            }
        }

        override fun onPlayStarted() {
            if (listPopupShown) {
                if (nowPlayPosition == -1) {
                    return
                }
                if (recordPopList.size == 0) {
                    return
                }
                if (nowPlayPosition > recordPopList.size - 1) {
                    return
                }
                recordPopMediaList[nowPlayPosition].started = true
                handler.sendEmptyMessage(3)
            }
            if (recordPopupShown) {
                handler.sendEmptyMessage(5001)
            }
        }
    }

}
