/*
 * Runs the Baidu location client inside a bound Android service and pushes each position, with an
 * address, to remote listeners registered over AIDL. Fixes reach SPLocationListener; one that
 * already has an address goes straight to sendToClient, and one without goes to GeoCoder, whose
 * reverse result later reaches sendToClient through MapCoderResultListener. onCreate only
 * configures the client and geocoder, so no fixes arrive until a bound client calls startLocation.
 * The option field is shared by initLocation and startLocation, so a restart keeps every setting
 * except the scan span.
 */
package com.ty.safepolice.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.ty.safepolice.base.printLog
import com.ty.safepolice.bean.LocationAidlLisenter

class LocationService : Service() {
    private var geoCoder: GeoCoder? = null
    val Tag = "LocationService"
    var mLocationClient: LocationClient? = null
    var myListener: BDLocationListener = SPLocationListener()
    val myBind = MyBind()
    /**
     * Holds the AIDL callbacks added through MyBind; the broadcast in sendToClient reads them from
     * here.
     */
    private val mListener = RemoteCallbackList<LocationAidlLisenter>()
    private val mapCoderResultListener = MapCoderResultListener()
    /**
     * Kept as a field so startLocation can change only the scan span and reapply it with the
     * settings from initLocation.
     */
    val option = LocationClientOption()

    override fun onBind(intent: Intent?): IBinder? {
        return myBind
    }

    /**
     * Null coordinates come only from a reverse-geocode result without a location, and such a
     * result is dropped; a null address is sent as an empty string.
     */
    private fun sendToClient(latitude: Double?, longitude: Double?, address: String?) {
        if (latitude == null || longitude == null) {
            return
        }
        val listeners = ArrayList<LocationAidlLisenter>()
        // beginBroadcast opens a broadcast that must be closed by finishBroadcast below; the items
        // are copied into a local list first, and the calls are made from that list.
        for (i in 0 until mListener.beginBroadcast()) {
            mListener.getBroadcastItem(i)?.let {
                listeners.add(it)
            }
        }
        for (listener in listeners) {
            try {
                listener.onReceiveLocation(latitude, longitude, address ?: "")
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        mListener.finishBroadcast()

    }

    override fun onCreate() {
        mLocationClient = LocationClient(applicationContext)
        // The listener and options are set before any start, and location is never started here.
        mLocationClient!!.registerLocationListener(myListener)
        initLocation()
        initGeoCode()
    }

    private fun initLocation() {
        //设置定位模式
//LocationMode.Hight_Accuracy：高精度；
//LocationMode. Battery_Saving：低功耗；
//LocationMode. Device_Sensors：仅使用设备；
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
//设置返回经纬度坐标类型
//gcj02：国测局坐标；
//bd09ll：百度经纬度坐标；
//bd09：百度墨卡托坐标；
        option.setCoorType("bd09ll")
//设置发起定位请求的间隔，int类型，单位ms
        option.setScanSpan(1000)
//设置是否使用gps
        option.isOpenGps = true
//设置是否当GPS有效时输出GPS结果
        option.setLocationNotify(true)
//设置是否在stop的时候杀死定位进程
        option.setIgnoreKillProcess(false)
//设置是否忽略缓存异常
        option.SetIgnoreCacheException(true)
//设置是否需要地址信息
        option.isNeedAddress = true
//设置是否需要位置描述
        option.isNeedLocationDescribe = false
//设置是否获取周边Poi（兴趣点）列表
        option.isNeedLocationPoiList = false
//设置是否允许模拟GPS结果
        option.setEnableSimulateGps(false)
        mLocationClient?.locOption = option
    }


    fun initGeoCode() { //初始化反地理编码

        geoCoder = GeoCoder.newInstance()
        geoCoder?.setOnGetGeoCodeResultListener(mapCoderResultListener)

    }

    fun toGeoCode(latLng: LatLng) {
        // Asynchronous: the address comes back later in onGetReverseGeoCodeResult, and nothing
        // happens if geoCoder is null.
        geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(latLng))

    }

    inner class SPLocationListener : BDLocationListener {
        override fun onReceiveLocation(location: BDLocation?) {
            location?.let {
                val adr = it.addrStr
                val latitude = it.latitude
                val longitude = it.longitude
                // 没有地址时通过反地理编码获取地址
                if (adr.isNullOrEmpty()) {
                    printLog(Tag, "latitude:$latitude--longitude:$longitude")
                    // This fix is not sent now; clients receive the coordinates carried by the
                    // geocode result instead.
                    toGeoCode(LatLng(latitude, longitude))
                } else {
                    printLog(Tag, "latitude:$latitude--longitude:$longitude--address:$adr")
                    sendToClient(latitude, longitude, adr)
                }
            }
        }
    }

    inner class MapCoderResultListener : OnGetGeoCoderResultListener {
        override fun onGetGeoCodeResult(result: GeoCodeResult?) {
        }

        override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
            result?.run {
                printLog(Tag, "address:$address")
                // Coordinates come from the result's location, not from the original fix, so a
                // result without a location sends nothing.
                sendToClient(location?.latitude, location?.longitude, result.address)
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The geocoder is destroyed and the client stopped before the listener is removed and the
        // client reference cleared.
        geoCoder?.destroy()
        mLocationClient?.stop()
        mLocationClient?.unRegisterLocationListener(myListener)
        mLocationClient = null
    }

    inner class MyBind : LocationAidlInterface.Stub() {
        override fun registerListener(listener: LocationAidlLisenter?) {
            mListener.register(listener)

        }

        override fun unregisterListener(listener: LocationAidlLisenter?) {
            mListener.unregister(listener)
        }

        override fun stopLocation() {
            mLocationClient?.stop()
        }

        override fun startLocation(span: Int) {
            // Stopping first lets the new span take effect on restart; for example,
            // startLocation(5000) restarts with a fix requested every 5000 ms.
            mLocationClient?.stop()
            option.setScanSpan(span)
            mLocationClient?.locOption = option
            mLocationClient?.start()
        }


    }

}
