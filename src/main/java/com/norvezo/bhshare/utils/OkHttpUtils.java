/*
 * Wraps one lazily created OkHttpClient for form posts and single-file uploads. Both builders end
 * in execute, which first posts onLoadingBefore to the main thread and then enqueues the call. On
 * OkHttp's callback thread, the response status is checked and the whole body is read as a string.
 * That string is turned into T using the callback's captured type. Every outcome reaches the main
 * thread through one Handler: a non-2xx status goes to onError, while network, read and JSON
 * failures go to onFailure.
 */
package com.norvezo.bhshare.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

/**
 * One OkHttp client for the whole app. The body is read on OkHttp's thread, then every MyCallBack
 * method is posted to the main thread.
 */
public class OkHttpUtils {

    /**
     * Created on the first getInstance call. The lock on that method keeps two threads from
     * building two clients.
     */
    private static OkHttpUtils instance;

    private final OkHttpClient client;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Gson serves all parses. Gson instances are thread-safe, which matters because parse runs
     * on OkHttp's threads.
     */
    private final Gson gson = new Gson();

    private OkHttpUtils() {
        // Allows 10s to connect and 30s without progress on a read or write. A slower server ends
        // in onFailure with the timeout exception.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * Form POST. A null map sends an empty form; null values are left out.
     */
    public <T> void PostWithFormData(String url, Map<String, String> params, MyCallBack<T> callBack) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        execute(request, callBack);
    }

    /**
     * Multipart POST of one file in the part "file". The file is read first: one that cannot be read
     * while the body is being sent would leave a half-sent request on a pooled connection, and the
     * next call on it would get this one's answer.
     */
    public <T> void PostWithFromToUpload(String url, File file, MyCallBack<T> callBack) {
        // The content type is guessed from the file name's extension. An unknown one becomes the
        // generic binary type.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            type = "application/octet-stream";
        }
        byte[] bytes;
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            // The file is read whole into memory, and the part is then built from this array
            // rather than from the file.
            bytes = source.readByteArray();
        } catch (IOException e) {
            // Built only to give onFailure a Request carrying the url. It is never sent, and
            // onLoadingBefore is not called on this path.
            Request request = new Request.Builder().url(url).build();
            mHandler.post(() -> callBack.onFailure(request, e));
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(type), bytes))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        execute(request, callBack);
    }

    private <T> void execute(final Request request, final MyCallBack<T> callBack) {
        // Posted rather than called, so it runs on the main thread and is queued ahead of any
        // result the call posts later.
        mHandler.post(() -> callBack.onLoadingBefore(request));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> callBack.onFailure(request, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Covers any status outside 200..299. The body is closed unread so the connection
                // can be reused, and onError still gets the Response for its code and headers.
                if (!response.isSuccessful()) {
                    response.close();
                    mHandler.post(() -> callBack.onError(response));
                    return;
                }
                try {
                    // string() reads and closes the body on this background thread, so the
                    // main-thread callbacks never touch the network.
                    String body = response.body().string();
                    // Gson returns null for an empty body, and onSuccess then receives that null
                    // as t.
                    T result = parse(body, callBack);
                    mHandler.post(() -> callBack.onSuccess(response, result));
                } catch (IOException | JsonParseException e) {
                    mHandler.post(() -> callBack.onFailure(request, e));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T parse(String body, MyCallBack<T> callBack) {
        // An identity check, so only callbacks typed exactly as String get the raw text. A type
        // such as List<String> goes through Gson.
        if (callBack.mType == String.class) {
            return (T) body;
        }
        return gson.fromJson(body, callBack.mType);
    }
}
