package com.ty.safepolice.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
        restoreLoginData();
    }

    /**
     * 有 token 时用上次保存的用户资料恢复 loginData
     */
    private void restoreLoginData() {
        PreferenceStore store = PreferenceStore.getInstance(this);
        String userJson = store.getUserJson();
        if (!TextUtils.isEmpty(store.getUid()) && !TextUtils.isEmpty(userJson)) {
            try {
                LoginJsonBean bean = new Gson().fromJson(userJson, LoginJsonBean.class);
                if (bean != null) {
                    loginData = bean.getData();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭所有页面
     */
    public static void exitApp(Context context) {
        ActivityStack.getInstance().finishAll();
    }
}
