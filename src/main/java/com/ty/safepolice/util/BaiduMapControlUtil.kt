/*
 * Wraps a Baidu MapView and a bound location service into one controller. Construction binds the
 * service, and initView builds the map inside a given LinearLayout and wires the status, click and
 * geocoder listeners. Location fixes arrive through the AIDL listener: the first one centres the
 * map, and every fix is passed on to the registered BaiduMapControlListener. The overlay methods
 * each clear the map before drawing, so every call replaces what was drawn before. The host must
 * forward onResume/onPause and call onDestroy or onDestroy2 to stop location, unregister and
 * unbind.
 */
package com.ty.safepolice.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.view.ViewGroup
import android.widget.LinearLayout
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.ty.safepolice.R
import com.ty.safepolice.base.CommonUtils
import com.ty.safepolice.bean.LocationAidlLisenter
import com.ty.safepolice.service.LocationAidlInterface
import com.ty.safepolice.service.LocationService

/**
 * The context is used both to bind and to unbind the service, so it must stay usable until
 * onDestroy or onDestroy2 runs.
 */
class BaiduMapControlUtil(val context: Context) {
    private var iService: LocationAidlInterface? = null
    private var mMapView: MapView? = null
    private var mBaiduMap: BaiduMap? = null
    private var geoCoder: GeoCoder?=null
    var locationLatlng: LatLng? = null
    var bitmap: BitmapDescriptor? = null
    private var controlListener: BaiduMapControlListener? = null


    //绑定service
    private var bindBound = false
    /**
     * The same instance must be given to unbindService, so it is created once and kept.
     */
    private val connect = serviceConnect()


    init {
        // Binding starts at construction, so the connection may arrive before or after initView;
        // both paths request locations with startLocation(0).
        // A binding that was made is undone on destroy even before its connection arrives.
        bindBound = context.bindService(Intent(context, LocationService::class.java), connect, Context.BIND_AUTO_CREATE)
    }

    /**
     * The same stub object is registered and later unregistered; a new instance would not match
     * the registration.
     */
    private var iServiceListener = LocationListener()

    /**
     * Starts at 15, is set to 14 on the first fix, and follows pinch gestures through
     * MapStatusListener, so the zoom buttons step from the current zoom.
     */
    private var zoomLevel = 15f
    /**
     * Stays true until the first fix arrives. initView resets it so a freshly built map is centred
     * again on the next fix.
     */
    private var isFirstLoc = true
    private val mapStatus = MapStatusListener()

    private val mapClickListener = MapClickListener()
    private val mapCoderResultListener=MapCoderResultListener()

    fun getMapView(): MapView? {
        return mMapView
    }

    fun getBaiduMap(): BaiduMap? {
        return mBaiduMap
    }

    /**
     * Creates a new MapView on every call. Location starts here only if the service is already
     * connected; otherwise onServiceConnected starts it. The geocoder is created last, so
     * reverseGeoCode does nothing before this runs.
     */
    fun initView(layout: LinearLayout) {
        mMapView = MapView(context)
        bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.location)
        isFirstLoc = true

        layout.addView(mMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mBaiduMap = mMapView?.map


        mBaiduMap?.mapType = BaiduMap.MAP_TYPE_NORMAL
        mBaiduMap?.uiSettings?.isCompassEnabled = false//指南针
        mBaiduMap?.uiSettings?.isScrollGesturesEnabled = true //允许拖动

        mBaiduMap?.setOnMapStatusChangeListener(mapStatus)
        mBaiduMap?.setOnMapClickListener(mapClickListener)

        mMapView?.showZoomControls(false)

        if (iService != null) {
            try {
                iService?.startLocation(0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        //地理编码
        geoCoder=GeoCoder.newInstance()
        geoCoder?.setOnGetGeoCodeResultListener(mapCoderResultListener)
    }

    /**
     * Increments up to 21. For example 20 becomes 21, 19.5 becomes 20.5, and any fractional value
     * above 20 from a gesture, such as 20.3, snaps to 21.
     */
    fun addZoom() {
        if (zoomLevel <= 20f) {
            zoomLevel++
        } else {
            zoomLevel = 21f
        }
        val u = MapStatusUpdateFactory.zoomTo(zoomLevel)
        mBaiduMap?.animateMapStatus(u)
    }

    /**
     * Decrements down to 3. For example 4 becomes 3, 4.5 becomes 3.5, and any value below 4, such
     * as 3.6, snaps to 3.
     */
    fun lessZoom() {
        if (zoomLevel >= 4) {
            zoomLevel--
        } else {
            zoomLevel = 3f
        }
        val u = MapStatusUpdateFactory.zoomTo(zoomLevel)
        mBaiduMap?.animateMapStatus(u)
    }

    /**
     * Clears isFirstLoc first, so later fixes are only forwarded and no longer recentre the map.
     * It also fixes the zoom at 14 and replaces all overlays with the location marker.
     */
    private fun initLocation(latitude: Double, longitude: Double) {
        isFirstLoc = false
        locationLatlng = LatLng(latitude, longitude)
        val builder = MapStatus.Builder()
        zoomLevel = 14f
        builder.target(locationLatlng!!).zoom(zoomLevel)
        mBaiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        addLocationMarker(locationLatlng)
    }

    /**
     * The span is passed to the service unchanged. This is a no-op while the service is unbound,
     * and a RemoteException is only logged.
     */
    fun startLocation(span: Int) {
        try {
            iService?.startLocation(span)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    fun stopLocation() {
        try {
            iService?.stopLocation()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    /**
     * Keeps the current zoomLevel and ignores null.
     */
    fun moveTo(ll: LatLng?) {
        if (ll != null) {
            val builder = MapStatus.Builder()
            builder.target(ll).zoom(zoomLevel)
            mBaiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        }
    }

    /**
     * Builds the LatLng from raw coordinates and otherwise behaves like moveTo(LatLng?), but needs
     * no null check.
     */
    fun moveTo(latitude: Double, longitude: Double) {
        val ll = LatLng(latitude, longitude)
        val builder = MapStatus.Builder()
        builder.target(ll).zoom(zoomLevel)
        mBaiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }

    fun clearOverlay() {
        mBaiduMap?.clear()
    }

    /**
     * Clears all overlays, then draws the address icon at zIndex 13, above the location marker's
     * 12.
     */
    fun addAddressMarker(ll: LatLng?) {
        if (ll != null) {
            clearOverlay()
            val icon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_address)
            val option = MarkerOptions().icon(icon).position(ll).draggable(false).zIndex(13)
            mBaiduMap?.addOverlay(option)
            icon.recycle()
        }

    }

    /**
     * Uses the shared bitmap, which stays null until initView loads it. The anchor of 0.5 centres
     * the icon on the point instead of its bottom edge.
     */
    fun addLocationMarker(ll: LatLng?) {
        if (ll != null) {
            clearOverlay()
            val option = MarkerOptions().icon(bitmap).position(ll).draggable(false).zIndex(12).anchor(0.5f, 0.5f)
            mBaiduMap?.addOverlay(option)
        }
    }

    //位置标记加半径圆
    fun setCircleOverlay(ll: LatLng, radius: Int) {
        // The marker is drawn at zIndex 11 over the circle at 10. The stroke width of 1dp is
        // converted to pixels for the current screen density.
        clearOverlay()
        val option = MarkerOptions().icon(bitmap).position(ll).draggable(false).zIndex(11).anchor(0.5f, 0.5f)
        val circle = CircleOptions().center(ll).radius(radius).stroke(Stroke(CommonUtils.dp2px(context, 1f), context.resources.getColor(R.color.text_blue2))).zIndex(10).fillColor(context.resources.getColor(R.color.circle_fill))
        mBaiduMap?.addOverlay(option)
        mBaiduMap?.addOverlay(circle)
    }

    //点坐标转成地址名
    fun reverseGeoCode(latLng: LatLng) {
        // The result arrives asynchronously in MapCoderResultListener and is passed on as
        // onLatlngToAddress.
        geoCoder?.reverseGeoCode(ReverseGeoCodeOption().location(latLng))
    }

    fun setBaiduMapListener(controlListener: BaiduMapControlListener) {
        this.controlListener = controlListener
    }

    /**
     * Releases the map resources first, then stops location and unregisters through the service if
     * it is connected. It unbinds only when bindService succeeded, and resetting the flag keeps a
     * second call from unbinding again.
     */
    fun onDestroy() {
        bitmap?.recycle()
        geoCoder?.destroy()
        mMapView?.onDestroy()
        mMapView = null

        try {
            iService?.stopLocation()
            iService?.unregisterListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        if (bindBound) {
            context.unbindService(connect)
            bindBound = false
        }
    }

    /**
     * Performs the same teardown as onDestroy, except that MapView.onDestroy is not called; the
     * view reference is only dropped.
     */
    fun onDestroy2() {
        bitmap?.recycle()
        geoCoder?.destroy()
        mMapView = null
        try {
            iService?.stopLocation()
            iService?.unregisterListener(iServiceListener)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        if (bindBound) {
            context.unbindService(connect)
            bindBound = false
        }
    }

    fun onResume() {
        mMapView?.onResume()
    }

    fun onPause() {
        mMapView?.onPause()
    }


    /**
     * Receives the binder for the service that init bound.
     */
    inner class serviceConnect : ServiceConnection {
        /**
         * Unregistering may fail once the connection is gone; that is caught. Nulling iService
         * turns the later start/stop calls into no-ops until a reconnect.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iService?.unregisterListener(iServiceListener)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            iService = LocationAidlInterface.Stub.asInterface(service)
            try {
                iService?.registerListener(iServiceListener)
                // Covers the case where initView ran before the service connected; initView covers
                // the reverse order.
                if (mBaiduMap != null) {
                    iService?.startLocation(0)

                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The first fix after initView centres the map. Every fix, including that first one, is then
     * reported with its address.
     */
    inner class LocationListener : LocationAidlLisenter.Stub() {
        override fun onReceiveLocation(latitude: Double, longitude: Double, address: String) {
            if (isFirstLoc) {
                initLocation(latitude, longitude)
            }
            controlListener?.onLocationLatLng(latitude, longitude, address)
        }
    }


    inner class MapStatusListener : BaiduMap.OnMapStatusChangeListener {
        override fun onMapStatusChangeStart(mapStatus: MapStatus?, reason: Int) {

        }

        override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
        }

        override fun onMapStatusChangeFinish(mapStatus: MapStatus) {

        }

        /**
         * Runs during gestures, keeping zoomLevel in step with the map the user sees.
         */
        override fun onMapStatusChange(mapStatus: MapStatus) {
            zoomLevel = mapStatus.zoom
        }

    }

    inner class MapClickListener : BaiduMap.OnMapClickListener {
        override fun onMapClick(latLng: LatLng?) {
            controlListener?.onMapClick(latLng)
        }

        /**
         * Reports a POI tap the same way as a plain map tap, using the POI's position, which is
         * null if mapPoi is null.
         */
        override fun onMapPoiClick(mapPoi: MapPoi?): Boolean {
            controlListener?.onMapClick(mapPoi?.position)
            return true
        }

    }



    inner class MapCoderResultListener : OnGetGeoCoderResultListener {
        override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?) {

        }

        /**
         * The address is null when the result itself is null.
         */
        override fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?) {
            controlListener?.onLatlngToAddress(reverseGeoCodeResult?.address)
        }

    }

    /**
     * Implemented by the host and registered with setBaiduMapListener. Callbacks made before
     * registration are dropped.
     */
    interface BaiduMapControlListener {
        fun onLocationLatLng(latitude: Double, longitude: Double, address: String)
        fun onMapClick(latLng: LatLng?)

        fun onLatlngToAddress(address:String?)
    }



}
