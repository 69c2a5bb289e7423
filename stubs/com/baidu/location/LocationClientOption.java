// Stand-in for the Baidu Location SDK's LocationClientOption, not the vendor's code: the settings the app sets; only scanSpan and needAddress change what LocationClient does.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {Hight_Accuracy, Battery_Saving, Device_Sensors}

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private int scanSpan;
    private boolean openGps;
    private boolean needAddress;
    private boolean needLocationDescribe;
    private boolean needLocationPoiList;

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /**
     * The coordinate type is ignored, unlike the Baidu SDK, which reports positions in the named
     * system; LocationClient passes on the platform's coordinates unconverted.
     */
    public void setCoorType(String coorType) {
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public boolean isNeedLocationDescribe() {
        return needLocationDescribe;
    }

    public void setNeedLocationDescribe(boolean needLocationDescribe) {
        this.needLocationDescribe = needLocationDescribe;
    }

    public boolean isNeedLocationPoiList() {
        return needLocationPoiList;
    }

    public void setNeedLocationPoiList(boolean needLocationPoiList) {
        this.needLocationPoiList = needLocationPoiList;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
    }
}
