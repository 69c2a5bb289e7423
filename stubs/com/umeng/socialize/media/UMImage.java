// Stand-in for the Umeng share SDK's UMImage, not the vendor's code: a thumbnail image resource (nothing shows it).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public UMImage(Context context, int resId) {
    }
}
