/*
 * Server reply wrapper: M holds the payload and R the result code, and isSuccess is true only when
 * R equals "1700", so a null code counts as failure.
 */
package com.ld.android.efb.http;

import android.text.TextUtils;

/**
 * 说明：服务端响应数据对象<br>
 */
public class ResponseVo<T> {
    private T M;

    private String R;

    public T getM() {
        return M;
    }

    public void setM(T data) {
        this.M = data;
    }

    public String getR() {
        return R;
    }

    public void setR(String code) {
        this.R = code;
    }

    public boolean isSuccess() {
        return TextUtils.equals("1700", R);
    }
}
