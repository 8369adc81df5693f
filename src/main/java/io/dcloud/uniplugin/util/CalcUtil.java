/*
 * Reads typed values out of a page's option map, falling back to a caller-given default when a key
 * is absent or its value can't be read as the wanted type, and maps a size letter to a text size.
 * Each getter does one map lookup, so a null map throws NullPointerException rather than yielding
 * the default.
 */
package io.dcloud.uniplugin.util;

import java.util.Map;

/**
 * 读取页面传入的参数
 */
public class CalcUtil {

    /**
     * 文本值，没有该参数时返回 null
     */
    public static String getMapValue(Map<String, Object> options, String key) {
        return getMapValue(options, key, null);
    }

    /**
     * 文本值，没有该参数时返回默认值
     */
    public static String getMapValue(Map<String, Object> options, String key, String defaultValue) {
        Object value = options.get(key);
        // Any non-null value is turned into text, so a number 5 comes back as "5"; only a missing
        // key or a null value gives the default.
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * 布尔值：Boolean 或 "true"/"false" 文本，其他返回默认值
     */
    public static boolean getMapValue(Map<String, Object> options, String key, boolean defaultValue) {
        Object value = options.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String text = String.valueOf(value).trim();
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                // Text is trimmed and matched without regard to case, so " TRUE " gives true,
                // while "yes" or "1" gives the default.
                return Boolean.parseBoolean(text);
            }
        }
        return defaultValue;
    }

    /**
     * 整数值：数字类型或数字文本，其他返回默认值
     */
    public static int getMapIntValue(Map<String, Object> options, String key, int defaultValue) {
        Object value = options.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Parsing as a double first lets decimal text through: "12.7" becomes 12 and
                // "-3.9" becomes -3, since the cast truncates toward zero; text that isn't a
                // number gives the default.
                return (int) Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 标签字号 S 小 M 中 L 大，其他按 M
     */
    public static int getTextSizeByString(String size) {
        if ("S".equals(size)) {
            return 12;
        }
        if ("L".equals(size)) {
            return 18;
        }
        return 15;
    }
}
