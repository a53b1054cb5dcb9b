package com.ai.ipu.basic.string;

/**
 * 字符串工具类
 */
public class StringUtil {
    /**
     * 判断字符串是否为空
     *
     * @param str 字符串
     * @return null或""时返回true
     */
    public static boolean isEmpty(String str) {
        // A whitespace-only string such as " " counts as non-empty.
        return str == null || str.isEmpty();
    }
}
