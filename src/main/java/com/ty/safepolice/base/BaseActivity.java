/*
 * Base activity that adds itself to ActivityStack on create and removes itself on destroy, so
 * exitApp can finish every page registered there. It also owns two dialogs created on first use: a
 * wait dialog the user cannot cancel, and a login-expired dialog that wipes the stored login and
 * opens the login page. The network check, confirm dialog and toolbar setup are thin helpers over
 * platform and app classes.
 */
package com.ty.safepolice.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ty.safepolice.R;
import com.ty.safepolice.module.login.LoginActivity;
import com.ty.safepolice.view.SimpleDialog;
import com.ty.safepolice.view.WarnDialog;

/**
 * 所有页面的基类：活动栈、网络判断、等待框、确认框、登录失效提示
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Built on the first showWaitDialog call and reused after that.
     */
    private SimpleDialog waitDialog;
    /**
     * Kept so that repeated expired-login replies show only one dialog at a time.
     */
    private AlertDialog loginConflictDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        // The wait dialog is closed before super.onDestroy, so it is not left attached to a window
        // that is being destroyed.
        dismissWaitDialog();
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that exists but is not
        // connected all return false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new SimpleDialog(this, R.style.full_dialog);
            waitDialog.setCancelable(false);
            waitDialog.setMessage(true, "请稍候...");
        }
        // Calling showWaitDialog again while the dialog is up has no effect.
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    public void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * 服务器返回 401：账号在别处登录或登录失效。清除登录信息后进入登录页。
     */
    public void showLoginConflictDialog() {
        // Returns while a dialog is still showing. A dismissed dialog is replaced by a new one on
        // the next call.
        if (loginConflictDialog != null && loginConflictDialog.isShowing()) {
            return;
        }
        loginConflictDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您的账号已在其他设备登录或登录已失效，请重新登录")
                .setCancelable(false)
                .setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The saved preferences and the in-memory login are cleared before the
                        // login page opens, so that page starts logged out. This activity itself
                        // is not finished here.
                        PreferenceStore.getInstance(getApplicationContext()).clear();
                        MyApplication.loginData = null;
                        startActivity(new Intent(BaseActivity.this, LoginActivity.class).putExtra("act", "main"));
                    }
                })
                .create();
        loginConflictDialog.show();
    }

    /**
     * type 0：只有确认按钮；flag：点返回键可关闭；gravity：正文的对齐方式
     */
    public void showConfirmDialog(String title, String message, String confirmText, String cancelText, int type,
                                  boolean flag, int gravity, WarnDialog.WarnCallback callback) {
        // Builds a new WarnDialog on every call and keeps no reference to it, so two calls show
        // two dialogs.
        new WarnDialog(this, title, message, confirmText, cancelText, type, flag, gravity, callback).show();
    }

    public void exitApp() {
        MyApplication.exitApp(this);
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
