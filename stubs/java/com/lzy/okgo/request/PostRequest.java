// Stand-in for OkGo's PostRequest (the real library can't be had here): a POST of the URL with its params as form fields.
package com.lzy.okgo.request;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostRequest<T> extends BaseRequest<T> {

    private final FormBody.Builder form = new FormBody.Builder();

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> params(String key, String value) {
        form.add(key, value);
        return this;
    }

    @Override
    Request.Builder method(Request.Builder builder) {
        return builder.post(form.build());
    }
}
