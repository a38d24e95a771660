package com.ld.android.efb.logger;

import android.content.Context;
import android.util.Log;

/**
 * 说明：未捕获异常处理，记录崩溃日志后交给原来的处理者<br>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String tag;
    private String packageName;

    private CrashHandler() {
    }

    public synchronized static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Becomes the default handler for uncaught exceptions. A second call keeps the handler found
     * by the first, so a crash is never handed back to this one.
     */
    public void init(Context context, String tag) {
        this.tag = tag;
        this.packageName = context.getPackageName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(tag, packageName + " crash in thread " + thread.getName() + "\n" + Log.getStackTraceString(ex));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
