/*
 * Thin wrappers over fastjson. The three parse methods return null for blank text and for text
 * that fails to parse, logging the error, so callers check for null instead of catching; the two
 * writers pass straight through to JSON.toJSONString.
 */
package com.ld.android.efb.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.logger.Logger;

/**
 * 说明：fastjson 解析工具，空文本或解析失败返回 null，不抛异常<br>
 */
public class FastJsonUtils {

    public static JSONObject parseObject(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text);
        } catch (Exception e) {
            Logger.e(ParamConst.APP_TAG, "parseObject error: " + e.getMessage());
            return null;
        }
    }

    public static <T> T parseObject(String text, TypeReference<T> type) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // The TypeReference keeps the generic type, e.g. HashMap<String, String>, which a
            // plain Class argument would lose.
            return JSON.parseObject(text, type);
        } catch (Exception e) {
            Logger.e(ParamConst.APP_TAG, "parseObject error: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray parseArray(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // Text holding a JSON object instead of an array also fails here and yields null.
            return JSON.parseArray(text);
        } catch (Exception e) {
            Logger.e(ParamConst.APP_TAG, "parseArray error: " + e.getMessage());
            return null;
        }
    }

    public static String toJSONString(Object object) {
        // A null object becomes the text "null".
        return JSON.toJSONString(object);
    }

    /**
     * 格式化输出（缩进换行），parseObject 可以读回
     */
    public static String format(Object object) {
        return JSON.toJSONString(object, SerializerFeature.PrettyFormat);
    }
}
