/*
 * Lets the user type an address or copy in the current location address, then returns the text to
 * the caller under "address". Location comes from LocationService over AIDL. Once the service is
 * bound, the connection registers a LocationListener and calls startLocation. Each
 * onReceiveLocation stores the address and posts message 1, and the handler then refreshes the
 * label on the main thread. Binding happens in onCreate when both location permissions are held,
 * otherwise after the permission result.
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
import android.widget.Button
import com.ty.safepolice.R
import com.ty.safepolice.base.BaseActivity
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.bean.LocationAidlLisenter
import com.ty.safepolice.service.LocationAidlInterface
import com.ty.safepolice.service.LocationService
import kotterknife.bindView

/**
 * 修改地址：手动填写，或点击当前定位的地址填入，确定后返回 address
 */
class ChangeAddressActivity : BaseActivity() {

    val context: Context = this
    val toolbar: Toolbar by bindView(R.id.head_layout_toolbar)
    val addressEdit: AppCompatEditText by bindView(R.id.change_address_edit)
    val nowAddressTxt: AppCompatTextView by bindView(R.id.change_address_now)
    val commitBtn: Button by bindView(R.id.change_address_btn)
    /**
     * Remote interface; non-null only between onServiceConnected and onServiceDisconnected.
     */
    private var iService: LocationAidlInterface? = null
    /**
     * Set once bindService has been called, so onDestroy unbinds only a binding this screen made.
     */
    private var isBind = false
    /**
     * Latest located address; it stays empty until the first callback, so tapping the label does
     * nothing before then.
     */
    private var nowAddress = ""
    private val requestCode = 10
    /**
     * One listener instance is kept so that the same binder can later be unregistered.
     */
    private val iServiceListener = LocationListener()
    private val connect = LocationServiceConnection()

    // 1：定位地址更新
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                1 -> {
                    nowAddressTxt.text = nowAddress
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_address)
        initToolBar()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
            isBind = true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), requestCode)
        }
        initView()
    }

    override fun onRequestPermissionsResult(permissionRequestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Binding follows only when the first requested permission, fine location, was granted; a
        // denial still leaves manual entry working.
        if (permissionRequestCode == requestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
            isBind = true
        }
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults)
    }

    private fun initToolBar() {
        toolbar.title = "修改地址"
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.mipmap.back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initView() {
        nowAddressTxt.setOnClickListener {
            if (nowAddress.isNotEmpty()) {
                addressEdit.setText(nowAddress)
                // Puts the cursor at the end of the copied address.
                addressEdit.setSelection(nowAddress.length)
            }
        }
        commitBtn.setOnClickListener {
            // Input is trimmed, so a blank or whitespace-only entry gets the prompt toast instead
            // of being returned.
            val address = addressEdit.text.toString().trim()
            if (address.isEmpty()) {
                CommonUtils.showShortToast(context.applicationContext, "请填写地址")
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra("address", address))
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregisters before unbinding so the service stops calling into this activity; a
            // RemoteException, such as from a dead service, is only logged.
            iService?.unregisterListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (isBind) {
            unbindService(connect)
        }
        isBind = false
        handler.removeCallbacksAndMessages(null)
    }

    inner class LocationListener : LocationAidlLisenter.Stub() {
        /**
         * This call may arrive off the main thread, so the label is updated through the handler
         * rather than here.
         */
        override fun onReceiveLocation(latitude: Double, longitude: Double, address: String) {
            nowAddress = address
            handler.sendEmptyMessage(1)
        }
    }

    inner class LocationServiceConnection : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.unregisterListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            // Clearing the reference turns later iService?. calls, such as the one in onDestroy,
            // into no-ops.
            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iService = LocationAidlInterface.Stub.asInterface(service)
            try {
                iService?.registerListener(iServiceListener)
                // The listener is registered before startLocation so that results produced as soon
                // as locating starts have a receiver.
                iService?.startLocation(0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }
}
