package com.ty.safepolice.base;

import android.app.Application;
import android.content.Context;

import com.ty.safepolice.bean.LoginJsonBean;

public class MyApplication extends Application {

    /**
     * 当前登录用户的资料，未登录为 null
     */
    public static LoginJsonBean.DataBean loginData;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
    }

    /**
     * 关闭所有页面
     */
    public static void exitApp(Context context) {
        ActivityStack.getInstance().finishAll();
    }
}
