// Stand-in for OkGo's request base (the real library can't be had here): sends a request on one shared OkHttpClient and reports to a StringCallback on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class BaseRequest<T> {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private Object tag;

    BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public BaseRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Sets the method (and body) of this request on the builder.
     */
    abstract Request.Builder method(Request.Builder builder);

    /**
     * A new call for this request on the shared client.
     */
    public Call newCall() {
        return CLIENT.newCall(method(new Request.Builder().url(url).tag(tag)).build());
    }

    /**
     * Sends the request in the background: onStart, then onSuccess (2xx) or onError, then onFinish, on the main thread.
     */
    public void execute(final StringCallback callback) {
        final Call call = newCall();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            callback.onStart();
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    report(mainHandler, callback, new Response<>(null, -1, e));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    Response<String> result;
                    try (response) {
                        result = new Response<>(response.body().string(), response.code(),
                                response.isSuccessful() ? null : new IOException("HTTP " + response.code() + " for " + url));
                    } catch (IOException e) {
                        result = new Response<>(null, response.code(), e);
                    }
                    report(mainHandler, callback, result);
                }
            });
        });
    }

    private static void report(Handler mainHandler, final StringCallback callback, final Response<String> response) {
        mainHandler.post(() -> {
            if (response.getException() == null) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
            callback.onFinish();
        });
    }
}
