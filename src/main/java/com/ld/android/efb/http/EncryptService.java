/*
 * Lazily created singleton, with a synchronized getter, that sends GET and POST requests through
 * OkGo with asynchronous callbacks. Each request is tagged with the service instance, so all its
 * requests share one tag. POST copies each map entry into a form parameter and skips a null map.
 */
package com.ld.android.efb.http;

import com.ld.android.efb.ParamConst;
import com.ld.android.efb.logger.Logger;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.Map;

/**
 * 说明：加密http服务<br>
 */
public class EncryptService implements IBaseService {

    private static EncryptService instance;

    public synchronized static EncryptService getInstance() {
        if (instance == null) {
            instance = new EncryptService();
        }
        return instance;
    }


    @Override
    public void postData(String url, Map<String, String> params, StringCallback callback) {
        Logger.i(ParamConst.APP_TAG, "Post Request url is: " + url);
        try {
            PostRequest<String> request = OkGo.post(url);
            request.tag(this);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    request.params(param.getKey(), param.getValue());
                }
            }
            request.execute(callback);
        } catch (Exception e) {
            Logger.e(ParamConst.APP_TAG, e.getMessage());
            // If building or queuing the request throws, the message is logged and the callback's
            // onError gets a Response holding the exception with code -1, so callers see one error
            // path.
            callback.onError(new Response<String>(null, -1, e));
        }
    }

    @Override
    public void getData(String url, StringCallback callback) {
        Logger.i(ParamConst.APP_TAG, "Post Request url is: " + url);
        try {
            // 1、使用get异步方式请求网络
            GetRequest<String> request = OkGo.get(url);
            request.tag(this);
            request.execute(callback);
        } catch (Exception e) {
            Logger.e(ParamConst.APP_TAG, e.getMessage());
            callback.onError(new Response<String>(null, -1, e));
        }
    }
}
