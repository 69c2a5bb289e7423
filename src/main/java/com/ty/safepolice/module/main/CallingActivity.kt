/*
 * Runs the alarm screen: once seven runtime permissions are granted it binds a location service
 * and a recording service, records for 30 seconds under a countdown, and offers buttons to call
 * 110, text 12110 and open a four-digit safety-password keypad. Keypad taps, the timer's end, the
 * finished recording, upload progress and the server replies all post coded messages to one
 * Handler, which does the work on the main thread. When the record service reports its file,
 * location is stopped and the file is uploaded with the last coordinates and address. A password
 * the server accepts closes the screen. The state shared between these paths is the password
 * buffer, the latest location fields and the recording file name.
 */
package com.ty.safepolice.module.main

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.telephony.SmsManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.LocationAidlLisenter
import com.ty.safepolice.bean.RecordAidlLisenter
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.service.LocationAidlInterface
import com.ty.safepolice.service.LocationService
import com.ty.safepolice.service.RecordAidlInterface
import com.ty.safepolice.service.RecordService
import com.ty.safepolice.view.ProgressDialog
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotterknife.bindView
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class CallingActivity : BaseActivity() {

    /**
     * Set only after both bindService calls are issued, so onDestroy unbinds only when binding
     * happened; if permissions were refused nothing is unbound.
     */
    private var bindBound = false

    //设置经纬度
    private var userLatitude = 0.0
    /**
     * Both coordinates stay 0.0 until LocationListener receives its first fix, so an upload before
     * any fix sends "0.0" for each.
     */
    private var userLongitude = 0.0

    //进度条
    private var uiProgress: ProgressDialog? = null

    //popupWindow
    private var popupWindow: PopupWindow? = null

    //密码字符串
    private var passWord: String = ""

    //view
    val toolbar: Toolbar by bindView(R.id.calling_head_toolbar)
    val timeLabel: AppCompatTextView by bindView(R.id.calling_time)
    val phone110: AppCompatTextView by bindView(R.id.calling_phone_btn)
    val sms110: AppCompatTextView by bindView(R.id.calling_sms_btn)
    val safeBtn: Button by bindView(R.id.calling_safe_btn)
    val gifImg: ImageView by bindView(R.id.calling_gif)

    /**
     * These dot views are looked up in initPopupWindow and stay null until then; onInput
     * dereferences them with !!, so it must not run before initPopupWindow.
     */
    var passImgOne: ImageView? = null
    var passImgTwo: ImageView? = null
    var passImgThree: ImageView? = null
    var passImgFour: ImageView? = null

    //全局
    val context: Context = this

    /**
     * Dispatches on message codes: 1001 is a digit, 1002 a redraw of the dots, 10 a network or
     * parse error, 1007 the password result, 1010 the end of the countdown, 2000 a finished
     * recording, 1003 upload progress and 1004 the upload result. Handler() with no Looper
     * attaches to the thread that builds the activity, so HTTP and service callbacks reach the
     * views through it.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 1001) {
                //输入密码
                this@CallingActivity.onNumberClick(msg.obj.toString())
            } else if (msg.what == 1002) {
                //密码长度
                this@CallingActivity.onInput()
            } else if (msg.what == 10) {
                //network error
                uiProgress?.dismiss()
                // Both dialogs are dismissed because code 10 can come from the password check
                // (wait dialog) or from the upload (progress dialog).
                dismissWaitDialog()
                CommonUtils.showShortToast(context, "网络不给力，请检查设置后再试~")
            } else if (msg.what == 1007) {
                //检验密码结果
                dismissWaitDialog()
                val bean = msg.obj as SmsCodeBean
                // 200 means the password was accepted, 401 means the token has expired, and any
                // other code shows the server text.
                if (bean.code == 200) {
                    //验证成功关闭activity
                    this@CallingActivity.backAct()
                } else if (bean.code == 401) {
                    //token过期
                    this@CallingActivity.showLoginConflictDialog()
                } else {
                    //验证失败提示
                    CommonUtils.showShortToast(context, bean.message)
                    // Clearing the whole buffer means a wrong password must be retyped from the
                    // first digit, and onInput then hides all four dots.
                    passWord = ""
                    this@CallingActivity.onInput()
                }
            } else if (msg.what == 1010) {
                //结束录音
                try {
                    // Only RecordListener.onAudioRecordSuccess posts code 2000 with the file path,
                    // so the upload starts from that callback, not from here.
                    iRecordService?.finishRecord()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                (gifImg.drawable as AnimationDrawable).stop()
            } else if (msg.what == 2000) {
                //发送语音数据
                sendData(recordFileName, msg.obj.toString())
            } else if (msg.what == 1003) {
                //进度
                var p = msg.obj.toString().toInt()
                // Capped at 99 so the bar reaches 100 only when the parsed reply (1004) arrives; a
                // progress callback of 100 shows 99 until then.
                if (p >= 100) {
                    p = 99
                }
                uiProgress?.setProgress(p)
            } else if (msg.what == 1004) {
                //求助网络回调
                val bean = msg.obj as SmsCodeBean
                uiProgress?.setProgress(100)
                uiProgress?.dismiss()
                if (bean.code == 401) {
                    //token过期
                    this@CallingActivity.showLoginConflictDialog()
                } else {
                    //提示服务器消息
                    CommonUtils.showShortToast(context.applicationContext, bean.message)
                }
            }
        }
    }

    /*请求权限码*/
    val requestCode: Int = 6

    /*连接定位服务*/
    private val connect = serviceConnect()

    /*位置信息接口*/
    private var iService: LocationAidlInterface? = null

    /*位置信息监听*/
    private var iServiceListener = LocationListener()

    /*录音监听*/
    private val iRecordListener = RecordListener()

    /*连接录音服务*/
    private val rConnect = recordConnect()

    /*录音服务*/
    private var iRecordService: RecordAidlInterface? = null

    /*录音文件*/
    private var recordFileName: String = ""

    /*30秒倒计时*/
    private val mDownTimer = DownTimer()

    //用户坐标信息
    private var userLocation = ""

    /**
     * Recording, the animation and the countdown do not start here; they start when the record
     * service connects. If any of the seven permissions is missing, the request is made and setup
     * resumes in onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling)
        //1.初始化toolbar
        this.initToolBar()
        // All seven permissions are needed: calling, texting, two location levels, audio, external
        // storage and phone state.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            //2.初始化控件
            this.initView()
            //3.初始化安全密码输入框
            this.initPopupWindow()
            //4.初始化定位监听
            bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
            //5.初始化Service
            bindService(Intent(context, RecordService::class.java), rConnect, Context.BIND_AUTO_CREATE)
            // The two binds are asynchronous, so the service fields stay null until their
            // ServiceConnection callbacks run.
            bindBound = true
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE), requestCode)
        }
    }

    /**
     * Repeats the setup from onCreate when every result is granted. An empty grantResults array,
     * as when the request is cancelled, counts as a refusal.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                //2.初始化控件
                this.initView()
                //3.初始化安全密码输入框
                this.initPopupWindow()
                //4.初始化定位监听
                bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
                bindService(Intent(context, RecordService::class.java), rConnect, Context.BIND_AUTO_CREATE)
                bindBound = true
            } else {
                // Without them the alarm can neither call, record, locate nor text: the screen closes.
                CommonUtils.showShortToast(context.applicationContext, "请允许使用电话、短信、定位、录音和存储权限")
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 1.初始化toolbar
     */
    private fun initToolBar() {
        toolbar.setTitle("我们已成功链接到您的报警")
        setSupportActionBar(toolbar)
    }

    /**
     * 2.初始化控件
     */
    private fun initView() {
        // The call buttons only start the phone call; they do not stop the recording or the
        // upload.
        phone110.setOnClickListener({ _ ->
            this.call110()
        })
        sms110.setOnClickListener {
            try {
                //发送短信给110
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(System.currentTimeMillis()))
                // The text carries the user's name and mobile number. If loginData or user is
                // null, Kotlin's string template inserts the text "null" in their place.
                sendSms("12110", "【求助】本人（${MyApplication.loginData?.user?.name}-${MyApplication.loginData?.user?.mobile}）于时间$timestamp" +
                        "在${userLocation}遇到危险，请求帮助!")
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        // safeBtn only opens the keypad; the password check starts when the fourth digit is
        // entered.
        safeBtn.setOnClickListener({ _ ->
            popupWindow?.showAtLocation(safeBtn, Gravity.CENTER, 0, 0)
        })
    }

    /**
     * 发送短信给紧急联系人
     */
    private fun sendSmsToContacts() {
        MyApplication.loginData?.let { it ->
            it.contacts?.let { contacts ->
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(System.currentTimeMillis()))
                contacts.forEach {
                    sendSms(it.mobile, "【求助】${MyApplication.loginData?.user?.name}遇到危险向您发起求助，于$timestamp" +
                            "在${userLocation}遇到危险，请求帮助，打开APP消息通知查看具体位置及听取求助录音")
                }
            }
        }
    }

    /**
     * 发送音频文件
     * @param filePath 文件路径
     */
    private fun sendData(fileName: String, filePath: String?) {
        // Location is stopped first, so the coordinates uploaded are the last ones reported. This
        // also happens when the path is empty or the network is down.
        try {
            //结束定位
            iService?.stopLocation()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // The recording is not retried when the network is unavailable; the method just shows a
        // toast and returns.
        if (!filePath.isNullOrEmpty()) {
            //判断网络情况
            if (!isNetworkAvailable()) {
                CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
                return
            }
            // An earlier progress dialog is dismissed before a new one is made, so a repeated 2000
            // message does not stack dialogs.
            uiProgress?.dismiss()
            uiProgress = ProgressDialog(context, R.style.full_dialog)
            uiProgress?.setCancelable(false)
            uiProgress?.show()
            // The fixed "30000" duration matches the 30000 ms length of DownTimer. The token is
            // the uid saved in PreferenceStore.
            val bodyBuilder = MultipartBody.Builder().addFormDataPart("address", userLocation)
                    .addFormDataPart("duration", "30000")
                    .addFormDataPart("latitude", userLatitude.toString())
                    .addFormDataPart("longitude", userLongitude.toString())
                    .addFormDataPart("token", PreferenceStore.getInstance(context.applicationContext).uid)
            val sourceFile = File(filePath)
            //文件上传
            bodyBuilder.addFormDataPart("recording", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), sourceFile))
            // The callbacks only post messages: progress becomes 1003, a parsed reply becomes
            // 1004, and a JSON syntax error or an IOException becomes 10.
            HttpClient.getInstance().upload("http://203.0.113.10:8080/security-api/call/police.json", bodyBuilder, object : HttpClient.UploadCallback {
                override fun onProgress(progress: Int) {
                    // Progress is sent as a string, and the 1003 branch parses it back with toInt.
                    Message.obtain(handler, 1003, progress.toString()).sendToTarget()
                }

                override fun onSuccess(response: String?) {
                    try {
                        val bean = Gson().fromJson(response, SmsCodeBean::class.java)
                        Message.obtain(handler, 1004, bean).sendToTarget()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        handler.sendEmptyMessage(10)
                    }
                }

                override fun onFailure(e: IOException?) {
                    handler.sendEmptyMessage(10)
                }

            })
        } else {
            CommonUtils.showShortToast(context.applicationContext, "录音文件为空")
        }
    }

    /**
     * 3.初始化Dialog
     */
    private fun initPopupWindow() {
        val contentView = layoutInflater.inflate(R.layout.cp_pop, null)
        passImgOne = contentView.findViewById(R.id.cp_pop_img1) as ImageView
        passImgTwo = contentView.findViewById(R.id.cp_pop_img2) as ImageView
        passImgThree = contentView.findViewById(R.id.cp_pop_img3) as ImageView
        passImgFour = contentView.findViewById(R.id.cp_pop_img4) as ImageView
        val one = contentView.findViewById(R.id.cp_pop_one) as AppCompatTextView
        val two = contentView.findViewById(R.id.cp_pop_two) as AppCompatTextView
        val three = contentView.findViewById(R.id.cp_pop_three) as AppCompatTextView
        val four = contentView.findViewById(R.id.cp_pop_four) as AppCompatTextView
        val five = contentView.findViewById(R.id.cp_pop_five) as AppCompatTextView
        val six = contentView.findViewById(R.id.cp_pop_six) as AppCompatTextView
        val seven = contentView.findViewById(R.id.cp_pop_seven) as AppCompatTextView
        val eight = contentView.findViewById(R.id.cp_pop_eight) as AppCompatTextView
        val nine = contentView.findViewById(R.id.cp_pop_nine) as AppCompatTextView
        val zero = contentView.findViewById(R.id.cp_pop_zero) as AppCompatTextView
        val warn = contentView.findViewById(R.id.cp_pop_warn) as AppCompatTextView
        val delete = contentView.findViewById(R.id.cp_pop_delete) as ImageView
        // Full-screen and focusable, so the keypad covers the alarm screen and takes input until
        // it is dismissed.
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        // Each digit key posts its character instead of editing passWord directly, so every change
        // to the buffer happens in the handler in tap order.
        one.setOnClickListener { Message.obtain(handler, 1001, "1").sendToTarget() }
        two.setOnClickListener { Message.obtain(handler, 1001, "2").sendToTarget() }
        three.setOnClickListener { Message.obtain(handler, 1001, "3").sendToTarget() }
        four.setOnClickListener { Message.obtain(handler, 1001, "4").sendToTarget() }
        five.setOnClickListener { Message.obtain(handler, 1001, "5").sendToTarget() }
        six.setOnClickListener { Message.obtain(handler, 1001, "6").sendToTarget() }
        seven.setOnClickListener { Message.obtain(handler, 1001, "7").sendToTarget() }
        eight.setOnClickListener { Message.obtain(handler, 1001, "8").sendToTarget() }
        nine.setOnClickListener { Message.obtain(handler, 1001, "9").sendToTarget() }
        zero.setOnClickListener { Message.obtain(handler, 1001, "0").sendToTarget() }
        // This key ends password entry and places the 110 call at once.
        warn.setOnClickListener {
            //取消操作
            popupWindow?.dismiss()
            //报警
            this@CallingActivity.call110()
        }
        // Removes only the last digit, and only when there is one. For example, "123" becomes "12"
        // and two dots show.
        delete.setOnClickListener {
            if (passWord.isNotEmpty()) {
                passWord = passWord.substring(0, passWord.length - 1)
                handler.sendEmptyMessage(1002)
            }
        }
        popupWindow!!.setBackgroundDrawable(ColorDrawable(0xffffff))
    }

    /**
     * 安全密码输入监听
     */
    private fun onNumberClick(number: String) {
        // Digits beyond four are ignored. For example, "123" plus "4" shows four dots and then
        // sends "1234". While that check is pending, further taps are dropped, because the length
        // stays 4 until a failure clears the buffer.
        if (passWord.length < 4) {
            passWord += number
            onInput()
            if (passWord.length == 4) {
                sendCheckPass(passWord)
            }
        }

    }

    /**
     * 请求服务器验证密码
     */
    private fun sendCheckPass(pass: String) {
        //判断网络情况
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
            return
        }
        // The wait dialog is closed by the 1007 or the 10 branch of the handler.
        this.showWaitDialog()
        val bodyBuilder = FormBody.Builder()
        bodyBuilder.add("password", pass)
        bodyBuilder.add("token", PreferenceStore.getInstance(context.applicationContext).uid)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/validateSecurityPassword.json", bodyBuilder, object : HttpClient.PostCallback {
            override fun onExpired() {
            }

            override fun onFailure(e: IOException?) {
                handler.sendEmptyMessage(10)
            }

            // The server body is parsed off the main thread, and only the resulting bean is handed
            // to the handler.
            override fun onSuccess(response: String?) {
                try {
                    val bean = Gson().fromJson(response, SmsCodeBean::class.java)
                    Message.obtain(handler, 1007, bean).sendToTarget()
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    handler.sendEmptyMessage(10)
                }
            }

        })
    }

    /**
     * 按已输入的密码位数显示圆点
     */
    private fun onInput() {
        // Hides all four dots, then shows one per typed digit. onNumberClick keeps the length at
        // four or less, so the when covers every index.
        passImgOne!!.visibility = View.INVISIBLE
        passImgTwo!!.visibility = View.INVISIBLE
        passImgThree!!.visibility = View.INVISIBLE
        passImgFour!!.visibility = View.INVISIBLE
        for (i in 0 until passWord.length) {
            when (i) {
                0 -> passImgOne!!.visibility = View.VISIBLE
                1 -> passImgTwo!!.visibility = View.VISIBLE
                2 -> passImgThree!!.visibility = View.VISIBLE
                3 -> passImgFour!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 拨打110电话
     */
    private fun call110() {
        // ACTION_CALL dials straight away without the dialer's confirmation, which is why
        // CALL_PHONE is among the checked permissions.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:110"))
        startActivity(intent)
    }

    /**
     * 发送短信到对应联系人
     * @param phone 电话号码
     * @param message 消息
     */
    private fun sendSms(phone: String, message: String) {
        // The same PendingIntent is given as the sent-status intent for every part that is sent.
        val sentPI = PendingIntent.getActivity(this, 0, Intent(this, CallingActivity::class.java), 0)
        val smsManager = SmsManager.getDefault()
        // Seventy characters is the single-SMS limit for UCS-2 text such as Chinese. Longer text
        // is split by divideMessage, and each part is sent separately to the same number.
        if (message.length > 70) {
            val msgs = smsManager.divideMessage(message)
            for (msg in msgs) {
                smsManager.sendTextMessage(phone, null, msg, sentPI, null)
            }
        } else {
            smsManager.sendTextMessage(phone, null, message, sentPI, null)
        }
    }

    /**
     * 关闭当前activity
     */
    private fun backAct() {
        // The popup is dismissed before finish so its window is not left attached to a finishing
        // activity.
        popupWindow?.dismiss()
        this.finish()
    }

    /**
     * 捕获返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed, so this screen closes only through an accepted password or a
        // permission refusal.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            //自定义禁止返回键
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops onFinish from posting 1010 after teardown. The service calls
        // are null-safe because the bindings may never have connected.
        mDownTimer.cancel()
        uiProgress?.dismiss()
        (gifImg.drawable as AnimationDrawable).stop()
        // All four remote calls share one try block, so a RemoteException in one of them skips the
        // ones after it.
        try {
            iService?.stopLocation()
            iRecordService?.finishRecord()
            iService?.unregisterListener(iServiceListener)
            iRecordService?.removeListener(iRecordListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (bindBound) {
            unbindService(connect)
            unbindService(rConnect)
            bindBound = false
        }
        // Dropping queued messages keeps a pending 2000, 1004 or 1007 from touching views after
        // destruction.
        handler.removeCallbacksAndMessages(null)
    }

    inner class LocationListener : LocationAidlLisenter.Stub() {
        /**
         * Each callback overwrites the previous fix. The address is what the SMS text and the
         * upload's address field use.
         */
        override fun onReceiveLocation(latitude: Double, longitude: Double, address: String) {
            userLatitude = latitude
            userLongitude = longitude
            userLocation = address
        }
    }

    inner class serviceConnect : ServiceConnection {
        /**
         * Nulling the reference makes later calls through iService skip instead of reaching a dead
         * binder.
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
         * The listener is registered before location starts, so the first fix is not missed; 10000
         * is passed to startLocation unchanged.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iService = LocationAidlInterface.Stub.asInterface(service)
            try {
                iService?.registerListener(iServiceListener)
                iService?.startLocation(10000)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 接收录音服务监听
     */
    inner class RecordListener : RecordAidlLisenter.Stub() {
        /**
         * Of these callbacks, only onAudioRecordSuccess does any work.
         */
        override fun onPlayStarted() {
            //空实现
        }

        override fun onPlayMediaPrepared(totalTime: Int) {
            //空实现
        }

        override fun onPlayBufferingUpdate(percent: Int) {
            //空实现
        }

        override fun onPlayProgress(progress: Int) {
            //空实现
        }

        /**
         * The path is handed to the handler, which pairs it with recordFileName in sendData.
         */
        override fun onAudioRecordSuccess(filePath: String?) {
            //录音成功，发送消息
            Message.obtain(handler, 2000, filePath).sendToTarget()
        }

    }

    /*绑定RecordService*/
    inner class recordConnect : ServiceConnection {
        /**
         * Nulling the reference makes finishRecord on timer end and the calls in onDestroy skip.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iRecordService?.removeListener(iRecordListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            iRecordService = null
        }

        /**
         * The 30-second countdown and the animation start only here, once the record service is
         * connected, not when the screen opens.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iRecordService = RecordAidlInterface.Stub.asInterface(service)
            try {
                iRecordService?.addListener(iRecordListener)
                // The file name is stamped with the current milliseconds, and the same name is
                // used as the upload's part filename.
                recordFileName = "Myfun_" + System.currentTimeMillis() + ".wav"
                iRecordService?.startRecord(recordFileName)
                (gifImg.drawable as AnimationDrawable).start()
                mDownTimer.start()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 录音30秒倒计时
     */
    inner class DownTimer : CountDownTimer(30000, 1000) {
        /**
         * Shows "00:00" and posts 1010, which ends the recording and stops the animation.
         */
        override fun onFinish() {
            timeLabel.text = "00:00"
            handler.sendEmptyMessage(1010)
        }

        /**
         * Remaining milliseconds are formatted as a time of day in UTC so the local offset does
         * not shift the minutes. For example, 29500 shows "00:29" and 9000 shows "00:09".
         */
        override fun onTick(millisUntilFinished: Long) {
            timeLabel.text = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millisUntilFinished)
        }

    }

}
