// Stand-in for the Umeng push SDK's UmengNotificationClickHandler, not the vendor's code: what a tap on a push notification does.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void launchApp(Context context, UMessage msg) {
    }
}
