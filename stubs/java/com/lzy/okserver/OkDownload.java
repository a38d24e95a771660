// Stand-in for OkServer's OkDownload (not served here): the download folder and the download tasks by tag, in the order they were requested.
package com.lzy.okserver;

import android.os.Environment;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {

    private static final OkDownload INSTANCE = new OkDownload();

    private final Map<String, DownloadTask> taskMap = Collections.synchronizedMap(new LinkedHashMap<String, DownloadTask>());

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    /**
     * The download folder under external storage, made again when it has been deleted.
     */
    public String getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "download");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * The task for the tag, kept in the task map until it is removed; a tag still queued gives its task back.
     */
    public static DownloadTask request(String tag, GetRequest<File> request) {
        synchronized (INSTANCE.taskMap) {
            DownloadTask task = INSTANCE.taskMap.get(tag);
            if (task == null) {
                task = new DownloadTask(tag, request);
                INSTANCE.taskMap.put(tag, task);
            }
            return task;
        }
    }

    /**
     * Null when no task has the tag.
     */
    public DownloadTask getTask(String tag) {
        return taskMap.get(tag);
    }

    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    public void removeTask(String tag) {
        DownloadTask task = taskMap.remove(tag);
        if (task != null) {
            task.remove(false);
        }
    }

    public void removeAll() {
        removeAll(false);
    }

    /**
     * Cancels and drops every task; with deleteFiles their files go too.
     */
    public void removeAll(boolean deleteFiles) {
        List<DownloadTask> tasks;
        synchronized (taskMap) {
            tasks = new ArrayList<>(taskMap.values());
            taskMap.clear();
        }
        for (DownloadTask task : tasks) {
            task.remove(deleteFiles);
        }
    }
}
