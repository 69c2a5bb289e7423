// 定位服务。startLocation(span)：按 span 毫秒间隔开始定位（小于 1000 只定位一次）；stopLocation()：停止定位
package com.ty.safepolice.service;

import com.ty.safepolice.bean.LocationAidlLisenter;

interface LocationAidlInterface {
    void registerListener(LocationAidlLisenter l);
    void unregisterListener(LocationAidlLisenter l);
    void stopLocation();
    void startLocation(int span);
}
