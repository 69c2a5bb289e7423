// 定位结果回调
package com.ty.safepolice.bean;

interface LocationAidlLisenter {
    void onReceiveLocation(double latitude, double longitude, String address);
}
