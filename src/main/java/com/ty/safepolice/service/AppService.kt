/*
 * Started service that binds LocationService when created, registers a listener with it and starts
 * location updates. Each position the listener receives is posted to the server with the stored
 * token. Teardown runs in reverse order: stop updates, unregister the listener, then unbind.
 */
package com.ty.safepolice.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.ty.safepolice.base.HttpClient
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.base.printLog
import com.ty.safepolice.bean.LocationAidlLisenter
import okhttp3.FormBody
import java.io.IOException

/**
 * 后台位置上报：登录后每分钟把当前位置报给服务器（user/location.json），守护和附近求助都用到它。
 * MainTabActivity 在定位和电话权限都有时启动，退出时停止。
 */
class AppService : Service() {
    val Tag = "AppService"
    private var iService: LocationAidlInterface? = null
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that was made.
     */
    private var isBind = false
    private val iServiceListener = LocationListener()
    private val connect = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iService = LocationAidlInterface.Stub.asInterface(service)
            try {
                iService?.registerListener(iServiceListener)
                // If registerListener throws, startLocation is skipped and the exception is only
                // printed.
                iService?.startLocation(60000)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Cleared so the null-safe calls in onDestroy skip a connection that has gone away.
            iService = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients can only start this service, not bind to it.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        isBind = bindService(Intent(this, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
    }

    private fun sendLocation(latitude: Double, longitude: Double, address: String) {
        val token = PreferenceStore.getInstance(applicationContext).uid
        // Without a stored token no upload is made.
        if (token.isNullOrEmpty()) {
            return
        }
        val body = FormBody.Builder()
        body.add("token", token)
        // Coordinates are sent as Double.toString text; for example, 30.25 becomes "30.25".
        body.add("latitude", latitude.toString())
        body.add("longitude", longitude.toString())
        body.add("address", address)
        HttpClient.getInstance().postFormUtf8("http://203.0.113.10:8080/security-api/user/location.json", body, object : HttpClient.PostCallback {
            override fun onSuccess(responseJson: String?) {
            }

            // Failures are only logged; the next position triggers a new upload anyway.
            override fun onFailure(e: IOException?) {
                printLog(Tag, "location upload failed")
            }

            override fun onExpired() {
            }
        })
    }

    override fun onDestroy() {
        try {
            iService?.stopLocation()
            iService?.unregisterListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // unbindService throws when the connection is not bound, which is why the flag is checked
        // and then reset.
        if (isBind) {
            unbindService(connect)
            isBind = false
        }
        super.onDestroy()
    }

    inner class LocationListener : LocationAidlLisenter.Stub() {
        override fun onReceiveLocation(latitude: Double, longitude: Double, address: String?) {
            printLog(Tag, "latitude:$latitude--longitude:$longitude--address:$address")
            // A null address is sent as an empty string.
            sendLocation(latitude, longitude, address ?: "")
        }
    }
}
