package com.ld.android.efb.util;

/**
 * 说明：URL 工具<br>
 */
public class UrlUtil {

    /**
     * URL 路径最后一段的文件名，不含查询和锚点。
     * Example: "http://host/files/a/b.pdf?v=2" gives "b.pdf". Downloaded books are saved and
     * looked up under this name.
     */
    public static String getUrlFileName(String url) {
        String path = url;
        int end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
