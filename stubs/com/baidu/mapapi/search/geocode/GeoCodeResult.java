// Stand-in for the Baidu Map SDK's GeoCodeResult, not the vendor's code: forward geocoding is never asked for, so it is empty.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
