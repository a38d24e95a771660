// Stand-in for OkGo's StringCallback (the real library can't be had here): the hooks of a request whose body is read as text, all called on the main thread.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

    /**
     * Called before the request goes out.
     */
    public void onStart() {
    }

    /**
     * A 2xx status; the body is the text of the reply.
     */
    public abstract void onSuccess(Response<String> response);

    /**
     * An HTTP error status (the body is the error page) or a failed connection (code -1, no body).
     */
    public void onError(Response<String> response) {
        Log.e("OkGo", "request failed, code " + response.code(), response.getException());
    }

    /**
     * Called after onSuccess or onError.
     */
    public void onFinish() {
    }
}
