package com.ld.android.efb.http;

import com.lzy.okgo.callback.StringCallback;

import java.util.Map;

/**
 * 说明：http服务提供者<br>
 */
public interface IBaseService {

    /**
     * 请求post方式服务端接口
     * @param serviceNo 服务端接口编号
     * @param dataParam 请求参数入实体
     * @param callback 请求回调
     */
    void postData(String serviceNo, Map<String, String> dataParam, StringCallback callback);

    /**
     * 请求get方式服务端接口
     * @param serviceNo 服务端接口编号
     * @param callback get请求回调
     */
    void getData(String serviceNo, StringCallback callback);
}
