/*
 * Collects a report of up to three photos, an optional recording, free text, a category and the
 * current location, then uploads it as one multipart form. Location comes from a bound
 * LocationService over AIDL: once the service connects, a LocationListener is registered and each
 * fix updates the stored coordinates and address. Photos, recordings and manually chosen addresses
 * come back through onActivityResult, which fills the slot fields that commitData later reads.
 * Upload callbacks and location updates never touch views directly; they post numbered messages to
 * handler, which does all UI work in handleMessage.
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
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.bean.ImgBean
import com.ty.safepolice.bean.LocationAidlLisenter
import com.ty.safepolice.bean.SmsCodeBean
import com.ty.safepolice.service.LocationAidlInterface
import com.ty.safepolice.service.LocationService
import com.ty.safepolice.view.ProgressDialog
import java.io.File
import java.io.IOException
import kotterknife.bindView
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The screen holds three photo slots (1 to 3); each slot is described by a path/name pair that
 * setImgSelect keeps in step with its image view and delete icon.
 */
class CameraEditActivity : BaseActivity() {
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val groupLayout: RelativeLayout by bindView(R.id.c_edit_radio_layout)
    val radioGroup: RadioGroup by bindView(R.id.c_edit_radio_group)
    val changeAddressBtn: LinearLayout by bindView(R.id.c_edit_change_address)
    val locationTxt: AppCompatTextView by bindView(R.id.c_edit_now_location)
    val content_edit: AppCompatEditText by bindView(R.id.c_edit_jb_edit)
    val recordBtn: LinearLayout by bindView(R.id.c_edit_ly_btn)
    val recordTxt: AppCompatTextView by bindView(R.id.c_edit_ly_filename)
    val commitBtn: Button by bindView(R.id.c_edit_commit)
    val addImgViewOne: ImageView by bindView(R.id.c_edit_add_image1)
    val addImgViewTwo: ImageView by bindView(R.id.c_edit_add_image2)
    val addImgViewThree: ImageView by bindView(R.id.c_edit_add_image3)
    val addImgDelOne: ImageView by bindView(R.id.c_edit_add_del1)
    val addImgDelTwo: ImageView by bindView(R.id.c_edit_add_del2)
    val addImgDelThree: ImageView by bindView(R.id.c_edit_add_del3)

    /**
     * The activity itself, used for intents, permission checks and dialogs; toasts are given its
     * applicationContext instead.
     */
    val context: Context = this@CameraEditActivity
    /**
     * When this is "tongjiling", the category radio group is hidden and the report is sent with
     * reportSource "2" instead of "1".
     */
    private var act: String = ""
    /**
     * Path and name of a photo handed in by the caller; when the path is non-empty it is put into
     * slot 1 in initView.
     */
    private var filePath: String = ""
    private var fileName: String = ""
    /**
     * Written both by location fixes and by the address picked in ChangeAddressActivity; whichever
     * came last is what gets uploaded.
     */
    private var address: String = ""
    /**
     * Stays null until the first fix arrives; sendData then sends an empty latitude and longitude
     * rather than omitting the fields.
     */
    private var userLatitude: Double? = null
    private var userLongitude: Double? = null

    private var locationService: LocationAidlInterface? = null
    /**
     * True once bindService has been called, so onDestroy unbinds only when a bind was made, and
     * only once.
     */
    private var serviceBound = false

    /**
     * Code for the permission request below; it is matched against the code passed to
     * onRequestPermissionsResult.
     */
    val requestCode = 2
    private var locationListener = LocationListener()
    private val serviceConnection = serviceConnect()

    /**
     * Recording state returned by RecordActivity; it is sent back there on the next tap so the
     * previous recording can be shown, and it is uploaded in sendData.
     */
    private var recordFilePath: String = ""
    private var recordFileName: String = ""
    private var duration: Int = 0

    /**
     * Created fresh on each submit in sendData and dismissed on each outcome and in onDestroy.
     */
    var uiProgress: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_edit)

        act = intent.getStringExtra("act")
        filePath = intent.getStringExtra("filePath")
        fileName = intent.getStringExtra("fileName")


        initToolBar()
        // The service is bound only when every listed permission is already granted; otherwise the
        // permissions are requested and binding is retried in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE
                ) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(context, LocationService::class.java)
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            // Set as soon as bindService is called, before onServiceConnected has run.
            serviceBound = true
        } else {
            // The array is filled by index, so positions 0 to 5 each map to one permission and the
            // else branch is never reached.
            ActivityCompat.requestPermissions(
                    this,
                    Array(6) {
                        when (it) {
                            0 -> Manifest.permission.ACCESS_FINE_LOCATION
                            1 -> Manifest.permission.ACCESS_COARSE_LOCATION
                            2 -> Manifest.permission.READ_EXTERNAL_STORAGE
                            3 -> Manifest.permission.READ_PHONE_STATE
                            4 -> Manifest.permission.ACCESS_FINE_LOCATION
                            5 -> Manifest.permission.ACCESS_WIFI_STATE
                            else -> ""
                        }
                    },
                    requestCode
            )
        }
        // Runs in both branches, so the form is usable even while location permission is still
        // pending.
        initView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            this.requestCode -> {
                // Binding depends only on the first result, which is ACCESS_FINE_LOCATION; the
                // other results are not checked.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        val intent = Intent(context, LocationService::class.java)
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                        serviceBound = true
                    }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so slots, address and recording keep their current
        // values.
        if (resultCode == Activity.RESULT_OK) {
            // Codes ImgOne, ImgTwo and ImgThree (3, 4, 5) route the returned photo into slots 1, 2
            // and 3.
            if (requestCode == ImgOne) {
                if (data != null) {
                    val filePathDate: String = data.getStringExtra("filePath")
                    val fileNameData: String = data.getStringExtra("fileName")
                    setImgSelect(1, filePathDate, fileNameData, true)
                }
            }
            else if (requestCode == ImgTwo) {
                if (data != null) {
                    val filePathDate: String = data.getStringExtra("filePath")
                    val fileNameData: String = data.getStringExtra("fileName")
                    setImgSelect(2, filePathDate, fileNameData, true)
                }
            }
            else if (requestCode == ImgThree) {
                if (data != null) {
                    val filePathDate: String = data.getStringExtra("filePath")
                    val fileNameData: String = data.getStringExtra("fileName")
                    setImgSelect(3, filePathDate, fileNameData, true)
                }
            }
            else if (requestCode == 10) {
                if (data != null) {
                    try {
                        locationService?.stopLocation()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    address = data.getStringExtra("address")
                    // The label is refreshed through message 1000, the same path that location
                    // fixes use.
                    handler.sendEmptyMessage(1000)
                }
            }else if (requestCode==11){
                if (data!=null){
                    recordFileName = data.getStringExtra("fileName")
                    recordFilePath = data.getStringExtra("filePath")
                    // A returned path of "cn" is treated as no recording; the empty path then
                    // makes sendData skip the recording part.
                    if (recordFilePath == "cn"){
                        recordFilePath = ""
                    }
                    // Defaults to 0 when no duration comes back; the value is sent as the
                    // "duration" form field.
                    duration = data.getIntExtra("duration",0)
                    recordTxt.text = recordFileName
                }
            }
        }
    }

    private fun initToolBar() {
        toolbar.title = "速拍举报"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener {
            this.onBackPressed()
        }
    }

    private fun initView() {
        // The first category is preselected, so a label is chosen even if the user never touches
        // the group.
        radioGroup.check(R.id.c_edit_wf_rb)
        if (act == "tongjiling") {
            groupLayout.visibility = View.GONE
        } else {
            groupLayout.visibility = View.VISIBLE
        }
        if (filePath.isNotEmpty()) {
            setImgSelect(1, filePath, fileName, true)
        }
        addImgViewOne.setOnClickListener {
            // A tap only opens the camera screen while the slot is empty; a filled slot must first
            // be cleared with its delete icon.
            if (firstPath.isNullOrEmpty()) {
                startActivityForResult(Intent(context, CameraReportActivity::class.java).putExtra("headName", "拍照").putExtra("act", ""), ImgOne)
            }
        }
        addImgViewTwo.setOnClickListener {
            if (secondPath.isNullOrEmpty()) {
                startActivityForResult(Intent(context, CameraReportActivity::class.java).putExtra("headName", "拍照").putExtra("act", ""), ImgTwo)
            }
        }
        addImgViewThree.setOnClickListener {
            if (thirdPath.isNullOrEmpty()) {
                startActivityForResult(Intent(context, CameraReportActivity::class.java).putExtra("headName", "拍照").putExtra("act", ""), ImgThree)
            }
        }
        addImgDelOne.setOnClickListener {
            setImgSelect(1, "", "", false)
        }
        addImgDelTwo.setOnClickListener {
            setImgSelect(2, "", "", false)
        }
        addImgDelThree.setOnClickListener {
            setImgSelect(3, "", "", false)
        }
        recordBtn.setOnClickListener {
            // The current recording is passed along, so RecordActivity starts from the previous
            // state rather than from nothing.
            startActivityForResult(Intent(context, RecordActivity::class.java).putExtra("filePath", recordFilePath).putExtra("fileName", recordFileName).putExtra("duration",duration), 11)
        }
        commitBtn.setOnClickListener {
            commitData()
        }
        changeAddressBtn.setOnClickListener {
            startActivityForResult(Intent(context, ChangeAddressActivity::class.java), 10)
        }
    }

    private fun commitData() {
        val imgList = ArrayList<ImgBean>()
        // A slot is uploaded only when both its path and name are non-null; setImgSelect always
        // sets or clears the two together.
        firstPath?.let { firstPath ->
            firstName?.let { firstName ->
                imgList.add(ImgBean(firstPath, firstName))
            }
        }
        secondPath?.let { secondPath ->
            secondName?.let { secondName ->
                imgList.add(ImgBean(secondPath, secondName))
            }
        }
        thirdPath?.let { thirdPath ->
            thirdName?.let { thirdName ->
                imgList.add(ImgBean(thirdPath, thirdName))
            }
        }
        // At least one photo is required; with none, only a toast is shown and nothing is sent.
        if (imgList.size == 0) {
            CommonUtils.showShortToast(context.applicationContext, "请选择上传照片")
        } else {
            // Maps the checked button to the label sent to the server: first button 1, second 2,
            // third 3, and anything else, including no selection, falls back to 1.
            val labelId = when (radioGroup.checkedRadioButtonId) {
                R.id.c_edit_wf_rb -> {
                    1
                }
                R.id.c_edit_xf_rb -> {
                    2
                }
                R.id.c_edit_other_rb -> {
                    3
                }
                else -> {
                    1
                }
            }
            // A null or empty text becomes "", so the value passed on below is never null.
            var content = content_edit.text?.toString()
            if (content.isNullOrEmpty()) {
                content = ""
            }
            // Coordinates stay null when no fix has arrived; reportSource is "2" for "tongjiling"
            // and "1" otherwise.
            sendData(address, content!!, imgList, labelId.toString(), userLatitude?.toString(), userLongitude?.toString(), if (act == "tongjiling") "2" else "1",recordFileName,recordFilePath)
        }
    }

    private fun sendData(address: String, content: String, imgList: ArrayList<ImgBean>, label: String, latitude: String?, longitude: String?, reportSource: String,recordFileName: String,recordFilePath: String) {
        // With no network, only a toast is shown and the submit button stays enabled.
        if (!isNetworkAvailable()) {
            CommonUtils.showShortToast(context.applicationContext, "当前没有网络，请检查网络设置")
        } else {
            // Disabled until message 10 or 1001 re-enables it, so a second submit cannot start
            // while an upload is running.
            commitBtn.isEnabled = false
            uiProgress = ProgressDialog(context,R.style.full_dialog)
            uiProgress?.setCancelable(false)
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            builder.addFormDataPart("address", address)
            builder.addFormDataPart("content", content)
            // Uses the duration field stored from RecordActivity, not a parameter.
            builder.addFormDataPart("duration", duration.toString())
            builder.addFormDataPart("label", label)
            if (latitude == null) {
                builder.addFormDataPart("latitude", "")
            } else {
                builder.addFormDataPart("latitude", latitude)
            }
            if (longitude == null) {
                builder.addFormDataPart("longitude", "")
            } else {
                builder.addFormDataPart("longitude", longitude)
            }
            builder.addFormDataPart("reportSource", reportSource)
            // The user token is read from PreferenceStore and sent as a form field with each
            // report.
            builder.addFormDataPart("token", PreferenceStore.getInstance(context.applicationContext).getUid())
            // Every photo goes under the same part name "file"; component1 and component2 are the
            // path and name in the order they were passed to the ImgBean constructor.
            imgList.forEach {
                val imgPath = it.component1()
                val imgName = it.component2()
                val file = File(imgPath)
                builder.addFormDataPart("file", imgName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
            }
            // The recording part is added only when both its path and its name are non-empty.
            if (recordFilePath.isNotEmpty()){
                if (recordFileName.isNotEmpty()){
                    val file = File(recordFilePath)
                    builder.addFormDataPart("recording",recordFileName,RequestBody.create(MediaType.parse("application/octet-stream"), file))
                }
            }
            uiProgress?.show()
            // Each callback only posts a message to handler; all dialog, button and toast changes
            // happen in handleMessage.
            HttpClient.getInstance().upload(
                    "http://203.0.113.1:8080/security-api/report.json",
                    builder,
                    object : HttpClient.UploadCallback {
                        override fun onSuccess(result: String?) {
                            try {
                                // A response that cannot be parsed is handled exactly like a
                                // network failure, through message 10.
                                val bean = Gson().fromJson(result, SmsCodeBean::class.java)
                                Message.obtain(handler, 1001, bean).sendToTarget()
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                handler.sendEmptyMessage(10)
                            }
                        }

                        override fun onFailure(e: IOException?) {
                            handler.sendEmptyMessage(10)
                        }

                        override fun onProgress(value: Int) {
                            // Progress travels as a string in msg.obj and is parsed back to an Int
                            // in the 2001 case.
                            Message.obtain(handler, 2001, value.toString()).sendToTarget()
                        }
                    }
            )
        }
    }


    /**
     * Request codes for the three photo slots; they are distinct from 2, 10 and 11 used elsewhere
     * in this class.
     */
    val ImgOne = 3
    val ImgTwo = 4
    val ImgThree = 5
    /**
     * A null path means the slot is empty; the add-image click handlers test this before opening
     * the camera.
     */
    private var firstPath: String? = null
    private var secondPath: String? = null
    private var thirdPath: String? = null
    private var firstName: String? = null
    private var secondName: String? = null
    private var thirdName: String? = null
    /**
     * When isShow is true, the image is loaded through Glide and the path and name are stored;
     * when false, the add icon is restored and both fields are cleared. For example, tapping the
     * second delete icon calls (2, "", "", false), which empties slot 2 and hides its delete icon.
     */
    private fun setImgSelect(position: Int, path: String, name: String, isShow: Boolean) {
        when (position) {
            1 -> {
                if (isShow) {
                    addImgDelOne.visibility = View.VISIBLE
                    Glide.with(this)
                            .load(path)
                            .asBitmap()
                            .placeholder(R.drawable.error_img)
                            .into(addImgViewOne)
                    firstPath = path
                    firstName = name
                } else {
                    // INVISIBLE rather than GONE, so the delete icon keeps its space and the
                    // layout does not shift.
                    addImgDelOne.visibility = View.INVISIBLE
                    addImgViewOne.setImageResource(R.mipmap.tianjia)
                    firstPath = null
                    firstName = null
                }
            }
            2 -> {
                if (isShow) {
                    addImgDelTwo.visibility = View.VISIBLE
                    Glide.with(this)
                            .load(path)
                            .asBitmap()
                            .placeholder(R.drawable.error_img)
                            .into(addImgViewTwo)
                    secondPath = path
                    secondName = name
                } else {
                    addImgDelTwo.visibility = View.INVISIBLE
                    addImgViewTwo.setImageResource(R.mipmap.tianjia)
                    secondPath = null
                    secondName = null
                }
            }
            3 -> {
                if (isShow) {
                    addImgDelThree.visibility = View.VISIBLE
                    Glide.with(this)
                            .load(path)
                            .asBitmap()
                            .placeholder(R.drawable.error_img)
                            .into(addImgViewThree)
                    thirdPath = path
                    thirdName = name
                } else {
                    addImgDelThree.visibility = View.INVISIBLE
                    addImgViewThree.setImageResource(R.mipmap.tianjia)
                    thirdPath = null
                    thirdName = null
                }
            }
        }
    }

    /**
     * Teardown order: dismiss the dialog, stop location and unregister the listener while the
     * service is still reachable, then unbind only if a bind was made.
     */
    override fun onDestroy() {
        super.onDestroy()
        uiProgress?.dismiss()
        try {
            locationService?.stopLocation()
            locationService?.unregisterListener(locationListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Connects the bound service to this activity: on connect it registers the listener and starts
     * locating, and on disconnect it drops the reference.
     */
    inner class serviceConnect : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                locationService?.unregisterListener(locationListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            // With the reference cleared, every later locationService?. call is skipped.
            locationService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Wraps the raw binder in the AIDL interface, so the stopLocation and
            // unregisterListener calls elsewhere go through it.
            locationService = LocationAidlInterface.Stub.asInterface(service)
            try {
                locationService?.registerListener(locationListener)
                locationService?.startLocation(0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Receives fixes from the service and stores them; the location label is updated through
     * message 1000 rather than in this method.
     */
    inner class LocationListener : LocationAidlLisenter.Stub() {
        override fun onReceiveLocation(latitude: Double, longitude: Double, address: String) {
            userLatitude = latitude
            userLongitude = longitude
            // Qualified with the activity, because the parameter of the same name would otherwise
            // shadow the field.
            this@CameraEditActivity.address = address
            handler.sendEmptyMessage(1000)
            CommonUtils.printLog("CallingActivity",this@CameraEditActivity.address)
            CommonUtils.printLog("CallingActivity",userLatitude.toString())
            CommonUtils.printLog("CallingActivity",userLongitude.toString())
        }
    }

    // 10: upload failed, 1000: location changed, 1001: upload response, 2001: upload progress
    private val handler = object : Handler() {
        // Runs on the thread the handler was created on, which is where all UI changes from the
        // upload and location paths happen.
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                1000 -> {
                    locationTxt.text = address
                }
                1001 -> {
                    commitBtn.isEnabled = true
                    uiProgress?.dismiss()
                    val bean = msg.obj as SmsCodeBean
                    // Code 200 shows the server message and closes the screen, 401 opens the
                    // login-conflict dialog, and any other code shows the message while keeping
                    // the form open for another try.
                    if (bean.code == 200) {
                        CommonUtils.showShortToast(context.applicationContext, bean.message)
                        finish()
                    } else if (bean.code == 401) {
                        showLoginConflictDialog()
                    } else {
                        CommonUtils.showShortToast(context.applicationContext, bean.message)
                    }
                }
                10 -> {
                    // Both failure sources, IOException and unparseable JSON, arrive here: the
                    // button is re-enabled and the dialog is closed.
                    commitBtn.isEnabled = true
                    uiProgress?.dismiss()
                    CommonUtils.showShortToast(context.applicationContext, "网络不给力，请检查设置后再试~")
                }
                2001 -> {
                    val progress = msg.obj.toString().toInt()
                    // Progress is capped at 99, so a reported 100 shows as 99 and the upload only
                    // looks finished once the 1001 or 10 message dismisses the dialog.
                    if (progress < 100) {
                        uiProgress?.setProgress(progress)
                    }else{
                        uiProgress?.setProgress(99)
                    }
                }
            }
        }
    }
}
