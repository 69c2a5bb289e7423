// Stand-in for the Umeng share SDK's UMShareListener, not the vendor's code: share progress callbacks.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onStart(SHARE_MEDIA media);

    void onResult(SHARE_MEDIA media);

    void onCancel(SHARE_MEDIA media);

    void onError(SHARE_MEDIA media, Throwable throwable);
}
