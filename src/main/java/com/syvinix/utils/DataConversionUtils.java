package com.syvinix.utils;

/**
 * Number parsing with defaults, and the texts and keys the evaluation engines need.
 */
public class DataConversionUtils {

    /**
     * "11013" gives 11013; anything not a number gives 0.
     */
    public static int parseInt(String value) {
        return convertToInt(value, 0);
    }

    /**
     * The value as an int, or def when it is not one (null, not a number, out of int range).
     */
    public static int convertToInt(Object value, int def) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Keeps printable ASCII only, which is what the English evaluator reads.
     */
    public static String removeInvalidChar(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[^\\x20-\\x7E]", "");
    }

    /**
     * The offline engine's app id. The key is not part of this code: there is none to give.
     */
    public static String getIsfssf(boolean productEnv) {
        return "";
    }

    /**
     * The offline engine's app secret. The key is not part of this code: there is none to give.
     */
    public static String getSkjh(boolean productEnv) {
        return "";
    }
}
