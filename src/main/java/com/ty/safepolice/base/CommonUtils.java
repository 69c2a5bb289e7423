/*
 * Static helpers with no state of their own.
 */
package com.ty.safepolice.base;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 常用工具：日志、Toast、尺寸换算、手机号打码
 */
public class CommonUtils {

    public static void printLog(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.0, so the result is 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dip) {
        return dp2px(context, dip);
    }

    /**
     * 13812345678 -> 138****5678
     */
    public static String maskPhoneNumber(String phone) {
        // A null number or one shorter than 11 characters comes back unchanged. A longer one keeps
        // the first three characters and everything from index 7, so a 12-character string keeps
        // its last five.
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
