/*
 * Recursive file helpers: delete walks a folder depth first so children go before their parent,
 * and getFileLength sums file sizes through all subfolders.
 */
package com.ld.android.efb.util;

import java.io.File;

/**
 * 说明：删除文件或文件夹，统计文件夹大小<br>
 */
public class DeleteFileUtil {

    /**
     * 删除文件，或删除文件夹及其中的全部内容
     * @param path 文件或文件夹路径
     * @return 删除成功返回 true，不存在或删除失败返回 false
     */
    public static boolean delete(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        if (!file.exists()) {
            return false;
        }
        // listFiles is null for a plain file or an unreadable folder, so the loop runs only for
        // listable folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; a child that stays makes the folder's own delete fail
                // and return false.
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * 文件夹中所有文件的总大小（字节），包括子文件夹；传入文件时为该文件大小
     */
    public static long getFileLength(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // A missing path also lands here and counts 0.
            return file.isFile() ? file.length() : 0;
        }
        long length = 0;
        for (File child : children) {
            length += getFileLength(child);
        }
        return length;
    }
}
