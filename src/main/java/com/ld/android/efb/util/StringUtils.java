package com.ld.android.efb.util;

/**
 * 说明：字符串工具<br>
 */
public class StringUtils {

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    public static boolean equals(CharSequence str1, CharSequence str2) {
        if (str1 == null || str2 == null) {
            return str1 == str2;
        }
        return str1.toString().equals(str2.toString());
    }

    /**
     * null, empty or only whitespace.
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /**
     * 去掉结尾的 remove，例如 removeEnd("a，b，", "，") 得到 "a，b"
     */
    public static String removeEnd(String str, String remove) {
        if (str == null || remove == null || remove.isEmpty() || !str.endsWith(remove)) {
            return str;
        }
        return str.substring(0, str.length() - remove.length());
    }
}
