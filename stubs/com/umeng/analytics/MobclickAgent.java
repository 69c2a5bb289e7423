// Stand-in for the Umeng analytics SDK's MobclickAgent, not the vendor's code: error reports go to the log instead of Umeng's servers.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void reportError(Context context, Throwable error) {
        Log.e("MobclickAgent", "reportError", error);
    }
}
