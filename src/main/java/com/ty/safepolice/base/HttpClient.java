/*
 * Sends HTTP requests through OkHttp and hands the response text to caller callbacks on OkHttp's
 * background threads. GET requests build their query from a map. Form posts share one client with
 * 30-second read and connect timeouts. Uploads use a separate client with hour-long timeouts and
 * report percent progress through ProgressRequestBody. Every request URL passes through apiUrl,
 * which can redirect a fixed test address to one given by a system property. Each response body is
 * read whole as a string and logged, then routed to onFailure when blank and to onSuccess
 * otherwise, and postForm also checks an expiry code.
 */
package com.ty.safepolice.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

    private String logTag = "http_request_tag";
    /**
     * Public and volatile so that the double-checked lock in getInstance publishes a fully built
     * object; the public constructor still lets callers create other instances with their own
     * clients.
     */
    public static volatile HttpClient instance;
    private OkHttpClient client;

    /**
     * Shared by get, postForm and postFormUtf8; OkHttp's default write timeout applies.
     */
    public HttpClient() {
        client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public void get(String url, Map<String, String> params, GetCallback callback) {
        // buildUrl runs twice, once for the log and once for the request. When it returns null, no
        // request is made and no callback is ever called.
        CommonUtils.printLog(logTag, buildUrl(url, params));
        Request.Builder builder = new Request.Builder();
        String fullUrl = buildUrl(url, params);
        if (fullUrl != null) {
            builder.url(apiUrl(fullUrl));
            builder.get();
            Request request = builder.build();
            // onFailure is forwarded. The response text is logged and passed to onSuccess; an
            // empty answer, which no caller can parse, goes to onFailure.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null)
                        callback.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads and closes the whole body without looking at the HTTP status,
                    // so an error response that has text is still passed to onSuccess.
                    String responseText = response.body().string();
                    CommonUtils.printLog("JSON", responseText == null ? "" : responseText);
                    if (callback != null && (responseText == null || responseText.trim().isEmpty()))
                        callback.onFailure(new IOException("empty response"));
                    else if (callback != null)
                        callback.onSuccess(responseText);
                }
            });
        }
    }

    /**
     * Posts a URL-encoded form. The response is parsed as TokenBean only to check its code. A code
     * of -1 calls onExpired. An empty answer calls onFailure. Anything else reaches onSuccess with
     * the raw text, including text Gson cannot parse.
     */
    public void postForm(String url, FormBody.Builder formBuilder, PostCallback callback) {
        CommonUtils.printLog(logTag, url);
        FormBody formBody = formBuilder.build();
        Request request = new Request.Builder()
                .url(apiUrl(url))
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null)
                    callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseJson = response.body().string();
                if (responseJson == null) {
                    responseJson = "";
                }
                CommonUtils.printLog("JSON", responseJson);
                if (responseJson.trim().isEmpty()) {
                    if (callback != null)
                        callback.onFailure(new IOException("empty response"));
                    return;
                }
                try {
                    // Parsing is done only to read the code. For example, {"code":-1} calls
                    // onExpired, while {"code":0} or a JSON array, which fails to parse, calls
                    // onSuccess with the raw text. A body of just null makes Gson return null,
                    // which also goes to onSuccess.
                    TokenBean tokenBean = new Gson().fromJson(responseJson, TokenBean.class);
                    if (tokenBean == null) {
                        if (callback != null)
                            callback.onSuccess(responseJson);
                    } else {
                        if (tokenBean.getCode() == -1) {
                            if (callback != null)
                                callback.onExpired();
                        } else {
                            if (callback != null)
                                callback.onSuccess(responseJson);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    if (callback != null)
                        callback.onSuccess(responseJson);
                }
            }
        });
    }

    /**
     * Same as postForm, but declares a UTF-8 charset and skips the code check, so onExpired is
     * never called here. An empty answer calls onFailure.
     */
    public void postFormUtf8(String url, FormBody.Builder formBuilder, PostCallback callback) {
        CommonUtils.printLog(logTag, url);
        FormBody formBody = formBuilder.build();
        Request request = new Request.Builder()
                .url(apiUrl(url))
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null)
                    callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseJson = response.body().string();
                if (responseJson == null) {
                    responseJson = "";
                }
                CommonUtils.printLog("JSON", responseJson);
                if (callback != null && responseJson.trim().isEmpty())
                    callback.onFailure(new IOException("empty response"));
                else if (callback != null)
                    callback.onSuccess(responseJson);
            }
        });
    }

    public void upload(String url, MultipartBody.Builder multipartBuilder, UploadCallback callback) {
        CommonUtils.printLog(logTag, url);
        // A local client shadows the field, so only uploads get hour-long read, connect and write
        // timeouts; a new one is built on each call.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(3600, TimeUnit.SECONDS)
                .connectTimeout(3600, TimeUnit.SECONDS)
                .writeTimeout(3600, TimeUnit.SECONDS)
                .build();
        MultipartBody multipartBody = multipartBuilder.build();
        ProgressRequestBody progressRequestBody = new ProgressBodyFactory().create(multipartBody, new ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength, boolean done) {
                // Integer percent by float division: 4500 of 18000 bytes gives 25.
                int progress = (int) (bytesWritten / (float) contentLength * 100);
                // done is true only when the written count equals the length, and then 100 is sent
                // instead of the computed value.
                if (done) {
                    if (callback != null)
                        callback.onProgress(100);
                } else {
                    if (callback != null)
                        callback.onProgress(progress);
                }
            }
        });
        Request request = new Request.Builder()
                .url(apiUrl(url))
                .post(progressRequestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null)
                    callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseJson = response.body().string();
                if (responseJson == null) {
                    responseJson = "";
                }
                CommonUtils.printLog("JSON", responseJson);
                if (callback != null && responseJson.trim().isEmpty())
                    callback.onFailure(new IOException("empty response"));
                else if (callback != null)
                    callback.onSuccess(responseJson);
            }
        });
    }

    private String buildUrl(String url, Map<String, String> params) {
        String fullUrl = url;
        if (params != null) {
            try {
                for (String key : params.keySet()) {
                    if (url.indexOf("?") == -1) {
                        url += "?" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                    } else {
                        url += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                    }
                }
                fullUrl = url;
            } catch (UnsupportedEncodingException e) {
                fullUrl = null;
            }
        }
        return fullUrl;
    }

    /**
     * When the system property safepolice.api is set (e.g. http://127.0.0.1:43210), it replaces the
     * http://203.0.113.<n>:8080 prefix of the URL.
     */
    private static String apiUrl(String url) {
        // Read on every call, so setting the property affects later requests.
        String api = System.getProperty("safepolice.api");
        if (api == null || api.isEmpty()) {
            return url;
        }
        // The property value is used as a regex replacement, so a $ or backslash in it is read as
        // a group reference or escape; URLs with any other host or port are returned unchanged.
        return url.replaceFirst("^http://203\\.0\\.113\\.\\d+:8080", api);
    }

    /**
     * get never calls onExpired; only onFailure and onSuccess are reached.
     */
    public interface GetCallback {
        void onFailure(IOException e);

        void onSuccess(String responseJson);

        void onExpired();
    }

    /**
     * onExpired is reached only from postForm.
     */
    public interface PostCallback {
        void onFailure(IOException e);

        void onSuccess(String responseJson);

        void onExpired();
    }

    /**
     * onProgress gets the percent computed in upload, with 100 sent once the written byte count
     * equals the body length.
     */
    public interface UploadCallback {
        void onFailure(IOException e);

        void onSuccess(String responseJson);

        void onProgress(int progress);
    }

}
