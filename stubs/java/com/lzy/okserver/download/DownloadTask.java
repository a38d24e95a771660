// Stand-in for OkServer's DownloadTask (not served here): downloads one URL into the download folder on its own thread, reporting to its listeners on the main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadTask {

    private interface Event {
        void report(DownloadListener listener);
    }

    private final GetRequest<File> request;
    private final Progress progress = new Progress();
    /** The file is named after the last segment of the URL's path, as written (not decoded), without query or anchor. */
    private final File file;
    private final Map<Object, DownloadListener> listeners = Collections.synchronizedMap(new LinkedHashMap<Object, DownloadListener>());
    private volatile Call call;
    private volatile boolean running;
    private volatile boolean removed;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress.tag = tag;
        String path = request.getUrl().split("[?#]", 2)[0];
        file = new File(OkDownload.getInstance().getFolder(), path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Tasks are not kept across runs, so there is nothing to save.
     */
    public DownloadTask save() {
        return this;
    }

    /**
     * The app starts its queued tasks itself, so the order needs no priority.
     */
    public DownloadTask priority(int priority) {
        return this;
    }

    /**
     * Replaces the listener that has the same tag.
     */
    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    /**
     * Starts the download unless it is running already.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        progress.fraction = 0;
        progress.exception = null;
        call = request.newCall();
        report(false, listener -> listener.onStart(progress));
        new Thread(this::download, "download " + file.getName()).start();
    }

    /**
     * Cancels the download, tells the listeners, and with deleteFile deletes the file.
     */
    public void remove(boolean deleteFile) {
        removed = true;
        if (call != null) {
            call.cancel();
        }
        if (deleteFile) {
            file.delete();
        }
        report(true, listener -> listener.onRemove(progress));
    }

    private void download() {
        File temp = new File(file.getPath() + ".tmp");
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.getUrl());
            }
            long total = response.body().contentLength();
            long done = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    // Reported once per whole percent.
                    if (total > 0 && (done + read) * 100 / total > done * 100 / total) {
                        progress.fraction = (done + read) / (float) total;
                        report(false, listener -> listener.onProgress(progress));
                    }
                    done += read;
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp + " to " + file);
            }
            progress.fraction = 1;
            report(false, listener -> listener.onFinish(file, progress));
        } catch (IOException e) {
            temp.delete();
            progress.exception = e;
            report(false, listener -> listener.onError(progress));
        } finally {
            running = false;
        }
    }

    /**
     * Reports to every listener on the main thread; after removal only onRemove (always) still goes out.
     */
    private void report(final boolean always, final Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (removed && !always) {
                return;
            }
            for (DownloadListener listener : new ArrayList<>(listeners.values())) {
                event.report(listener);
            }
        });
    }
}
