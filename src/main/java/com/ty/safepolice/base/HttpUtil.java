/*
 * Adapts HttpClient's form-post callback to the Http_Post interface. Failure, success and expiry
 * map one to one onto onErrorResponse, onResponse and onTokenOld. The singleton holds no state of
 * its own, so one shared instance serves all callers.
 */
package com.ty.safepolice.base;

import java.io.IOException;

import okhttp3.FormBody;

/**
 * 表单请求，交给 HttpClient 发送。回调在 OkHttp 的后台线程执行。
 */
public class HttpUtil {

    private static HttpUtil instance;

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    public void postFormUtf8(String url, FormBody.Builder formBuilder, final Http_Post callback) {
        HttpClient.getInstance().postFormUtf8(url, formBuilder, new HttpClient.PostCallback() {
            @Override
            public void onFailure(IOException e) {
                callback.onErrorResponse(e);
            }

            @Override
            public void onSuccess(String responseJson) {
                callback.onResponse(responseJson);
            }

            @Override
            public void onExpired() {
                callback.onTokenOld();
            }
        });
    }

    /**
     * Whatever implements this runs on the same thread as HttpClient's callbacks, as the class
     * comment notes.
     */
    public interface Http_Post {
        void onResponse(String data);

        void onErrorResponse(IOException ex);

        void onTokenOld();
    }
}
