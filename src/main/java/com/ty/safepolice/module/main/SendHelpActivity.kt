/*
 * Collects a help request (title, description, up to three camera photos, an optional voice
 * recording, the user's position and a help radius) and uploads it as one multipart form. Each
 * input is gathered by opening another screen for a result, and onActivityResult stores the
 * returned path, name, coordinates or area label in the activity's fields. The position can also
 * come from a bound location service through an AIDL listener, which hands each fix to
 * MessageHandler. On send, checkData validates the form and shows a confirmation dialog before
 * calling sendData. The upload callbacks report progress and the server reply through the same
 * handler, and onDestroy stops location, unregisters the listener, unbinds and clears queued
 * messages.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.app.Activity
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
import android.support.v4.view.GravityCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.HistoryJsonBean
import com.ty.safepolice.bean.ImgBean
import com.ty.safepolice.bean.LocationAidlLisenter
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.service.LocationAidlInterface
import com.ty.safepolice.service.LocationService
import com.ty.safepolice.util.FileUtil
import com.ty.safepolice.view.ProgressDialog
import com.ty.safepolice.view.WarnDialog
import kotterknife.bindView
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.io.IOException

/**
 * Can be opened with an "id" extra, which is sent back with the upload, and a HistoryItemBean
 * "bean" extra that prefills the title, content and help range.
 */
class SendHelpActivity : BaseActivity() {
    val context: Context = this
    /**
     * Null until onServiceConnected and null again after onServiceDisconnected, so every call goes
     * through ?. and does nothing while no service is connected.
     */
    private var iService: LocationAidlInterface? = null
    private var sendBean: HistoryJsonBean.HistoryItemBean? = null
    /**
     * Set to true only after bindService has been called, either in onCreate or once permission is
     * granted; onDestroy checks it so that unbindService is called only for a binding that was
     * actually made.
     */
    private var isBind = false
    /**
     * 0.0 also means "no position yet": checkData treats either coordinate equal to 0.0 as a
     * failed location and offers to locate again.
     */
    private var userLatitude = 0.0
    private var userLongitude = 0.0
    /**
     * Replaced on every send; the previous dialog is dismissed first, so only one progress dialog
     * is held at a time.
     */
    private var uiProgress: ProgressDialog? = null
    /**
     * Comes back from the recording screen with result code 8, is passed to that screen when it is
     * reopened, and is sent as the duration form field, which is 0 when nothing was recorded.
     */
    private var recordDuration = 0

    //Views
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val titleEdit: AppCompatEditText by bindView(R.id.send_around_title)
    val contentEdit: AppCompatEditText by bindView(R.id.send_around_content)
    val img1: ImageView by bindView(R.id.send_around_img1)
    val img2: ImageView by bindView(R.id.send_around_img2)
    val img3: ImageView by bindView(R.id.send_around_img3)
    val del1: ImageView by bindView(R.id.send_around_del1)
    val del2: ImageView by bindView(R.id.send_around_del2)
    val del3: ImageView by bindView(R.id.send_around_del3)
    val recordBtn: LinearLayout by bindView(R.id.send_around_record)
    val recordTxt: AppCompatTextView by bindView(R.id.send_around_record_filename)
    val nowLocationBtn: LinearLayout by bindView(R.id.send_around_location)
    val nowAddress: AppCompatTextView by bindView(R.id.send_around_address)
    val helperBtn: LinearLayout by bindView(R.id.send_around_around)
    val helperArea: AppCompatTextView by bindView(R.id.send_around_juli)
    val sendBtn: Button by bindView(R.id.send_around_btn)

    /**
     * An empty path means the slot is free: tapping an image opens the camera only while its path
     * is empty, and checkData uploads only the slots whose path is non-empty.
     */
    private var imgFilePath1: String = ""
    private var imgFilePath2: String = ""
    private var imgFilePath3: String = ""
    private var imgFileName1: String = ""
    private var imgFileName2: String = ""
    private var imgFileName3: String = ""
    /**
     * Request code for the location permission prompt, compared in onRequestPermissionsResult.
     * Inside onActivityResult, the parameter of the same name hides this field, and activity
     * results use the literal codes 2, 5, 6 and 8.
     */
    private val requestCode = 10
    /**
     * Holds the display label of the help radius. checkData maps the label to the metre value sent
     * as seekHelpScope, so a label outside the four known ones sends an empty scope.
     */
    private var areaAroundValue = "周边一公里"
    /**
     * The same binder instance must be passed to registerListener and unregisterListener so the
     * service can match the two calls.
     */
    private var iServiceListener: LocationListener = LocationListener()
    private val connect: LocationServiceConnection = LocationServiceConnection()
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; binder and upload callbacks post to it instead of touching views themselves.
     */
    private val handler: MessageHandler = MessageHandler()
    private var sendId: String = ""
    private var address = ""
    private var recordFilePath: String = ""
    private var recordFileName: String = ""
    private var imgSelector: Int = 1//which image slot (1..3) the camera result is shown in

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_help)
        sendId = intent.getStringExtra("id")
        // The bean is nullable; when the extra is absent, initView skips the prefill.
        sendBean = intent.getParcelableExtra("bean")
        initToolBar()
        // Binds immediately only if both location permissions are already granted; otherwise
        // binding waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
            isBind = true
        } else {
            //ask for permission
            val permissionLst: Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            ActivityCompat.requestPermissions(this, permissionLst, requestCode)
        }
        initView()
    }

    override fun onRequestPermissionsResult(permissionRequestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result, the fine location permission, is checked. If it is denied, the
        // service is never bound and iService stays null, so location comes only from the
        // result-code-5 path.
        if (permissionRequestCode == requestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //get permission
            bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
            isBind = true
        }
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = "周边求助"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled screen returns something other than RESULT_OK and leaves the form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Camera result. imgSelector, set by the tapped image just before launching, picks
                // which of the three slots receives the path, the file name and a visible delete
                // button.
                6 -> {
                    data?.let {
                        val imgPath = it.getStringExtra("filePath")
                        val fileName = it.getStringExtra("fileName")
                        when (imgSelector) {
                            1 -> {
                                Glide.with(this).load(imgPath).asBitmap().placeholder(R.drawable.error_img).into(img1)
                                imgFilePath1 = imgPath
                                imgFileName1 = fileName
                                del1.visibility = View.VISIBLE
                            }
                            2 -> {
                                Glide.with(this).load(imgPath).asBitmap().placeholder(R.drawable.error_img).into(img2)
                                imgFilePath2 = imgPath
                                imgFileName2 = fileName
                                del2.visibility = View.VISIBLE
                            }
                            3 -> {
                                Glide.with(this).load(imgPath).asBitmap().placeholder(R.drawable.error_img).into(img3)
                                imgFilePath3 = imgPath
                                imgFileName3 = fileName
                                del3.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                8 -> {
                    data?.let {
                        recordFilePath = it.getStringExtra("filePath")
                        // A returned path of "cn" is stored as empty, so sendData adds no
                        // recording part, although the returned file name is still shown.
                        if (recordFilePath == "cn") {
                            recordFilePath = ""
                        }
                        recordFileName = it.getStringExtra("fileName")
                        recordDuration = it.getIntExtra("duration", 0)
                        recordTxt.text = recordFileName
                    }
                }
                5 -> {
                    data?.let {
                        try {
                            // A position chosen by hand replaces the tracked one, so live location
                            // is stopped first. Otherwise a later listener callback would
                            // overwrite these coordinates and the shown address.
                            iService?.stopLocation()
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                        nowAddress.text = it.getStringExtra("address")
                        userLatitude = it.getDoubleExtra("latitude", 0.0)
                        userLongitude = it.getDoubleExtra("longitude", 0.0)
                    }
                }
                // Area picker result: the label returned under "area" becomes the help radius that
                // is displayed and later mapped in checkData.
                2 -> {
                    data?.let {
                        areaAroundValue = it.getStringExtra("area")
                        helperArea.text = areaAroundValue
                    }
                }
            }
        }
    }

    private fun initView() {
        // Prefills the form from the passed bean. seekHelpScope in metres is turned back into its
        // label, and an unlisted value keeps the default label, which maps to 1000.
        sendBean?.let {
            titleEdit.setText(it.title)
            titleEdit.setSelection(it.title.length)
            contentEdit.setText(it.content)
            contentEdit.setSelection(it.content.length)
            when (it.seekHelpScope) {
                1000 -> areaAroundValue = "周边一公里"
                2000 -> areaAroundValue = "周边二公里"
                3000 -> areaAroundValue = "周边三公里"
                5000 -> areaAroundValue = "周边五公里"
            }
            helperArea.text = areaAroundValue
        }

        // Repeated outside the let so the default label is also shown when no bean was passed.
        helperArea.text = areaAroundValue
        img1.setOnClickListener {
            // A filled slot ignores taps; its photo must be removed with the delete button before
            // a new one can be taken.
            if (imgFilePath1.isEmpty()) {
                val intent = Intent(context, CameraReportActivity::class.java)
                intent.putExtra("headName", "拍照")
                intent.putExtra("act", "")
                imgSelector = 1
                startActivityForResult(intent, 6)
            }
        }

        img2.setOnClickListener {
            if (imgFilePath2.isEmpty()) {
                val intent = Intent(context, CameraReportActivity::class.java)
                intent.putExtra("headName", "拍照")
                intent.putExtra("act", "")
                imgSelector = 2
                startActivityForResult(intent, 6)
            }
        }

        img3.setOnClickListener {
            if (imgFilePath3.isEmpty()) {
                val intent = Intent(context, CameraReportActivity::class.java)
                intent.putExtra("headName", "拍照")
                intent.putExtra("act", "")
                imgSelector = 3
                startActivityForResult(intent, 6)
            }
        }

        del1.setOnClickListener {
            // Passes the path to FileUtil.deleteFile, then blanks the image and clears both
            // strings, so the slot can be refilled and is skipped on upload.
            FileUtil.getInstance().deleteFile(imgFilePath1)
            img1.setImageResource(0)
            del1.visibility = View.INVISIBLE
            imgFilePath1 = ""
            imgFileName1 = ""
        }

        del2.setOnClickListener {
            FileUtil.getInstance().deleteFile(imgFilePath2)
            img2.setImageResource(0)
            del2.visibility = View.INVISIBLE
            imgFilePath2 = ""
            imgFileName2 = ""
        }

        del3.setOnClickListener {
            FileUtil.getInstance().deleteFile(imgFilePath3)
            img3.setImageResource(0)
            del3.visibility = View.INVISIBLE
            imgFilePath3 = ""
            imgFileName3 = ""
        }

        // Passes the current recording path, duration and name to the recording screen so it can
        // show the existing recording; its result comes back with code 8.
        recordBtn.setOnClickListener {
            val intent = Intent(context, RecordActivity::class.java).putExtra("filePath", recordFilePath).putExtra("duration", recordDuration).putExtra("fileName", recordFileName)
            startActivityForResult(intent, 8)
        }

        nowLocationBtn.setOnClickListener { }

        helperBtn.setOnClickListener {
            // The range picker receives the current label under typeStr and returns the chosen one
            // under "area" with request code 2.
            val intent = Intent(context, ChangeBloodTypeActivity::class.java).putExtra("typeStr", areaAroundValue).putExtra("headName", "求助范围")
            startActivityForResult(intent, 2)
        }

        sendBtn.setOnClickListener {
            //send data
            checkData()
        }
    }

    private fun checkData() {
        // Checks run in a fixed order: network, title, at least one photo, location, then a
        // confirmation dialog. The first check that fails shows a toast or dialog and stops the
        // send.
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            val nowTitle = titleEdit.text?.toString()
            if (nowTitle.isNullOrEmpty()) {
                CommonUtils.showShortToast(context.applicationContext, "请填写求助事件标题")
            } else {
                // Only filled slots are collected, in slot order. For example, photos in slots 1
                // and 3 give a two-item list, which sendData sends as two parts.
                val imgLst: ArrayList<ImgBean> = ArrayList()
                if (imgFilePath1.isNotEmpty()) imgLst.add(ImgBean(imgFilePath1, imgFileName1))
                if (imgFilePath2.isNotEmpty()) imgLst.add(ImgBean(imgFilePath2, imgFileName2))
                if (imgFilePath3.isNotEmpty()) imgLst.add(ImgBean(imgFilePath3, imgFileName3))
                if (imgLst.isEmpty()) {
                    CommonUtils.showShortToast(context.applicationContext, "请选择上传图片/视频")
                } else {
                    //=====send data to server========
                    val addressText = nowAddress.text?.toString()
                    // Location counts as failed if the address text is empty or either coordinate
                    // is still 0.0. Confirming restarts tracking through the service, and the user
                    // must press send again afterwards.
                    if (addressText.isNullOrEmpty() || userLatitude == 0.0 || userLongitude == 0.0) {
                        showConfirmDialog("", "您的地址定位失败，点击确定重新定位", "确定", "确定", 0, false, Gravity.CENTER, object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                try {
                                    iService?.startLocation(0)
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onCancel() {

                            }
                        })
                    } else {
                        // Dialog, clicking the sure button sends the data
                        val nowContent = contentEdit.text.toString()
                        var nowSeekHelpScope = ""
                        // Mirrors the mapping in initView. For example, the two-kilometre label
                        // gives "2000"; an unmatched label leaves the scope empty.
                        when (areaAroundValue) {
                            "周边一公里" -> nowSeekHelpScope = "1000"
                            "周边三公里" -> nowSeekHelpScope = "3000"
                            "周边二公里" -> nowSeekHelpScope = "2000"
                            "周边五公里" -> nowSeekHelpScope = "5000"
                        }
                        val content: String = "       当您发起求助后（非紧急联系人），我们会向您所在地${areaAroundValue}的用户发起求助信息。" + "\n" + "       您可在【历史求助】里查看到帮助者的联系方式。"
                        showConfirmDialog("提醒", content, "我知道了", "取消", 1, false, GravityCompat.START, object : WarnDialog.WarnCallback {
                            override fun onCommit() {
                                // addressText and nowTitle were already checked as non-empty, so
                                // the !! cannot fail here. Title, content, address, scope and the
                                // photo list are the values read before the dialog opened, while
                                // the coordinates and recording path are read when it is
                                // confirmed.
                                sendData(addressText!!, nowContent, userLatitude.toString(), userLongitude.toString(), nowSeekHelpScope, recordFilePath, nowTitle!!, imgLst)
                            }
                            override fun onCancel() {

                            }
                        })
                    }
                }
            }
        }
    }

    private fun sendData(address: String, content: String, latitude: String, longitude: String, seekHelpScope: String, recording: String, title: String, files: ArrayList<ImgBean>) {
        val builder = MultipartBody.Builder()

        // Drops any dialog left from an earlier send before creating a non-cancellable one, so the
        // back key cannot close it during the upload.
        if (uiProgress != null) {
            uiProgress?.dismiss()
            uiProgress = null
        }
        uiProgress = ProgressDialog(context, R.style.full_dialog)
        uiProgress?.setCancelable(false)
        uiProgress?.show()

        builder.addFormDataPart("id", sendId)
        builder.addFormDataPart("duration", recordDuration.toString())
        builder.addFormDataPart("address", address)
        builder.addFormDataPart("content", content)
        builder.addFormDataPart("latitude", latitude)
        builder.addFormDataPart("longitude", longitude)
        builder.addFormDataPart("seekHelpScope", seekHelpScope)
        builder.addFormDataPart("title", title)
        // The stored uid is sent as the token form field.
        val userToken = PreferenceStore.getInstance(context.applicationContext).uid
        builder.addFormDataPart("token", userToken)
        // The audio part takes its file name from the recordFileName field, not from the recording
        // argument.
        if (recording.isNotEmpty()) {
            val soundFile = File(recording)
            val audioBody = RequestBody.create(MediaType.parse("application/octet-stream"), soundFile)
            builder.addFormDataPart("recording", recordFileName, audioBody)
        }
        // Each ImgBean is destructured into its path and name, and every image is added under the
        // same part name, "file".
        for ((imgPath, imgName) in files) {
            val imgFile = File(imgPath)
            val imgBody = RequestBody.create(MediaType.parse("application/octet-stream"), imgFile)
            builder.addFormDataPart("file", imgName, imgBody)
        }

        builder.toString()

        // None of the callbacks touch views; each one posts a message instead: 1000 with the
        // percentage as text, 1001 with the parsed reply, and 10 on a parse or network failure.
        HttpClient.getInstance().upload("http://203.0.113.10:8080/security-api/help.json", builder, object : HttpClient.UploadCallback {
            override fun onProgress(i: Int) {
                Message.obtain(handler, 1000, i.toString()).sendToTarget()
            }

            override fun onSuccess(resultJson: String?) {
                try {
                    val resultBean = Gson().fromJson(resultJson, SmsCodeBean::class.java)
                    Message.obtain(handler, 1001, resultBean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    handler.sendEmptyMessage(10)
                }
            }

            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the dialog does not outlive the activity's window.
        uiProgress?.dismiss()
        try {
            iService?.stopLocation()
            iService?.unregisterListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // unbindService on a connection that was never bound throws, which is why the isBind flag
        // is checked first.
        if (isBind) {
            unbindService(connect)
        }
        isBind = false
        // Removes queued location, progress and result messages so that none of them runs against
        // the destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Message codes: 1 shows the address stored by the listener, 10 ends the upload with a network
     * error toast, 1000 updates progress, and 1001 handles the server reply.
     */
    inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                1 -> {
                    nowAddress.text = address
                }
                10 -> {
                    uiProgress?.dismiss()
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                1000 -> {
                    val progressInt = msg.obj.toString().toInt()
                    // Progress is capped at 99 so that 100 appears only once the reply arrives in
                    // 1001; for example, an upload report of 100 displays 99 until then.
                    var progress: Int = if (progressInt >= 100) {
                        99
                    } else {
                        progressInt
                    }
                    uiProgress?.setProgress(progress)
                }
                1001 -> {
                    uiProgress?.setProgress(100)
                    uiProgress?.dismiss()
                    val resultBean: SmsCodeBean = msg.obj as SmsCodeBean
                    when {
                        // Code 200 shows the server message and closes the screen, 401 opens the
                        // login conflict dialog, and any other code shows the message and keeps
                        // the form open for another attempt.
                        resultBean.code == 200 -> {
                            //successful
                            CommonUtils.showShortToast(context.applicationContext, resultBean.message)
                            finish()
                        }
                        resultBean.code == 401 -> {
                            showLoginConflictDialog()
                        }
                        else -> {
                            CommonUtils.showShortToast(context.applicationContext, resultBean.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from the service over a binder thread, so it only stores values and posts message 1.
     * The address travels through the activity field because the message carries no payload.
     */
    inner class LocationListener : LocationAidlLisenter.Stub() {
        override fun onReceiveLocation(latitude: Double, longitude: Double, address: String) {
            userLatitude = latitude
            userLongitude = longitude
            this@SendHelpActivity.address = address
            handler.sendEmptyMessage(1)
        }

    }

    inner class LocationServiceConnection : ServiceConnection {
        /**
         * Called when the service connection is lost, not on unbindService. The listener is
         * unregistered and iService cleared so later calls are skipped.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.unregisterListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            iService = null
        }

        /**
         * Registers the listener before calling startLocation(0) so that a fix reported right
         * after starting already has a receiver.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iService = LocationAidlInterface.Stub.asInterface(service)
            try {
                iService?.registerListener(iServiceListener)
                iService?.startLocation(0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

    }
}
