/*
 * Process-wide setup and state. On start it installs the crash handler and a handler for taps on
 * push notifications. It also holds the logged-in user's data in a static field, which
 * BaseActivity's login-expired dialog sets back to null. exitApp finishes the activities held in
 * ActivityStack, where BaseActivity pages register themselves in onCreate.
 */
package com.ty.safepolice.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ty.safepolice.bean.LoginJsonBean;
import com.ty.safepolice.module.main.MainTabActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class MyApplication extends Application {

    /**
     * 当前登录用户的资料，未登录为 null
     */
    public static LoginJsonBean.DataBean loginData;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        // 点击推送通知：打开主页，再进入消息中心
        PushAgent.getInstance(this).setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a context that is
                // not an activity.
                startActivity(new Intent(context, MainTabActivity.class).putExtra("toact", "notify").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    /**
     * 关闭所有页面
     */
    public static void exitApp(Context context) {
        ActivityStack.getInstance().finishAll();
    }
}
