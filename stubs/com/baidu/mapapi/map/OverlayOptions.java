// Stand-in for the Baidu Map SDK's OverlayOptions, not the vendor's code: common type of what BaiduMap.addOverlay takes.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
