package com.ld.android.efb.logger;

import android.util.Log;

/**
 * 说明：日志工具，打开日志时输出到 android.util.Log<br>
 */
public class Logger {

    private static boolean logState;

    /**
     * 打开或关闭日志，并以应用标签记录一次当前状态
     * @param state true 输出日志
     * @param tag 应用日志标签
     */
    public static void setLogState(boolean state, String tag) {
        logState = state;
        Log.i(tag, "log state is " + state);
    }

    /**
     * Messages go through String.valueOf, so a null message such as e.getMessage() logs "null".
     */
    public static void i(String tag, String msg) {
        if (logState) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (logState) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (logState) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
