// Stand-in for OkGo's GetRequest (the real library can't be had here): a GET of the URL.
package com.lzy.okgo.request;

import okhttp3.Request;

public class GetRequest<T> extends BaseRequest<T> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    Request.Builder method(Request.Builder builder) {
        return builder.get();
    }
}
