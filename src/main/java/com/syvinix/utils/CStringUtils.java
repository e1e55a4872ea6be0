/*
 * Static string helpers: they append query pairs to a URL, check email, mobile, digit and letter
 * patterns, insert spaces into phone numbers while typing or for display, convert full-width
 * characters, and normalize spacing and quotes. formatPhoneNumber relies on isMobileNO to
 * guarantee an 11-character string before it slices, and replaceBlank passes its result through
 * replaceQuote2Empty as its last step. No state is kept, and the private constructor throws, so
 * the class is never instantiated.
 */
package com.syvinix.utils;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类描述：字符串格式化工具类 
 */
public class CStringUtils {

    private CStringUtils() {
        throw new UnsupportedOperationException("CStringUtils cannot be initialized");
    }

    /**
     * 在url后面拼接参数对
     */
    public static String addUrlParams(String url, String[] keys, String[] values) {
        // A null or empty URL yields an empty string rather than a bare query.
        if (url == null || "".equals(url)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if (values != null && keys != null) {
            // Pairs are appended only when both arrays are non-empty and equal in length;
            // otherwise the URL comes back unchanged.
            if (keys.length > 0 && keys.length == values.length) {
                for (int i = 0; i < keys.length; i++) {
                    // The separator is chosen from the text built so far: for url "a" with keys
                    // {x,y} and values {1,2}, the first pass adds "?x=1" and the second "&y=2",
                    // giving "a?x=1&y=2". A URL already ending in "?" gets no extra separator.
                    // Keys and values are appended as given, without encoding.
                    if (sb.toString().contains("?")) {
                        if (sb.toString().endsWith("?")) {
                            sb.append(keys[i] + "=" + values[i]);
                        } else {
                            sb.append("&" + keys[i] + "=" + values[i]);
                        }
                    } else {
                        sb.append("?" + keys[i] + "=" + values[i]);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * 初始化时设置手机号，中间添加空格
     *
     * @param phone 手机号
     * @param textView 设置号码的TextView
     */
    public static void formatPhoneNumber(String phone,
                                         TextView textView) {
        // isMobileNO guarantees exactly 11 characters, so the fixed substring bounds are in range:
        // "13812345678" becomes "138 1234 5678". Any other input is shown unchanged.
        if (CStringUtils.isMobileNO(phone)) {
            String firstMobileNO = phone.substring(0, 3);
            String secondMobileNO = phone.substring(3, 7);
            String thirdMobileNO = phone.substring(7, 11);
            phone = firstMobileNO + " " + secondMobileNO + " " + thirdMobileNO;
        }

        textView.setText(phone);
    }

    /**
     * 获取pk胜率
     */
    public static String getPKRate(String totalCount, String winCount) {
        // Empty or "0" counts return the fixed string "0.00%" before any parsing, which also keeps
        // a zero total out of the division.
        if ("0".equals(winCount) || "0".equals(totalCount) || TextUtils.isEmpty(winCount) || TextUtils.isEmpty(totalCount)) {
            return "0.00%";
        }
        // Non-integer text makes parseInt throw NumberFormatException. With 1 win of 3 the rate is
        // 33.333…, which "0.##" prints as "33.33%"; 1 of 2 prints "50%" because the optional
        // decimals are dropped.
        float count = Integer.parseInt(winCount) * 100.0F / Integer.parseInt(totalCount);
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        return decimalFormat.format(count) + "%";
    }

    /**
     * 校验email格式
     */
    public static boolean isEmail(String email) {
        final Pattern regex = Pattern.compile("\\w+(\\.\\w+)*@{1}\\w+(\\.{1}\\w+)+");
        final Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }

    /**
     * 校验手机号格式
     */
    public static boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits beginning with 1; spaces, separators or a country prefix make
        // it fail.
        final Pattern p = Pattern.compile("^1\\d{10}$");
        final Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * 校验全数字
     */
    public static boolean isOnlyNumber(String words) {
        return words.matches("\\d+");
    }

    /**
     * 校验全字母
     */
    public static boolean isOnlyWord(String words) {
        return words.matches("[a-zA-Z]+");
    }

    /**
     * 校验字母和数字的组合
     */
    public static boolean isWordsAndNumbers(String words) {
        // The two scans require at least one letter and at least one digit anywhere, and other
        // characters are allowed, so "a1!" passes.
        return words.matches(".*[a-zA-Z]+.*") && words.matches(".*\\d+.*");
    }

    /**
     * 电话号码格式化，避免出现空格连续两次出现的问题，如3 89, 89 78
     */
    public static void phoneNumberFormat(String s,
                                         EditText editText) {
        // Only lengths 4 and 9 are handled, the points where a separator belongs after 3 and 8
        // characters. "1381" becomes "138 1" and "138 12345" becomes "138 1234 5". If that
        // position already holds a space, as with "138 " after deleting, the trailing space is
        // dropped instead. The caret is moved to the end after each rewrite.
        int length = s.length();
        // 当长度为4时，添加一个空格
        if (length == 4) {
            String temp = s.substring(3);
            // 如果不是空格，则在3的位置后面加上空格
            if (!temp.equals(" ")) {
                String tempReplace = s.substring(0, 3);
                String tempAdd = s.substring(3, s.length());
                String tempEnd = tempReplace + " " + tempAdd;
                editText.setText(tempEnd);
                editText.setSelection(tempEnd.length());
            } else {
                // 是空格，在新的文本变化中少变化2和3之间的空格
                String tempReplace = s.substring(0, 3);
                editText.setText(tempReplace);
                editText.setSelection(tempReplace.length());
            }
        } else if (length == 9) {
            String temp = s.substring(8);
            if (!temp.equals(" ")) {
                String tempReplace = s.substring(0, 8);
                String tempAdd = s.substring(8, s.length());
                String tempEnd = tempReplace + " " + tempAdd;
                editText.setText(tempEnd);
                editText.setSelection(tempEnd.length());
            } else {
                String tempReplace = s.substring(0, 8);
                editText.setText(tempReplace);
                editText.setSelection(tempReplace.length());
            }
        }
    }

    /**
     * Same rules as the EditText overload, but the result is returned; strings of any other length
     * come back unchanged.
     */
    public static String phoneNumberFormat(String s) {
        int length = s.length();
        // 当长度为4时，添加一个空格
        if (length == 4) {
            String temp = s.substring(3);
            // 如果不是空格，则在3的位置后面加上空格
            if (!temp.equals(" ")) {
                String tempReplace = s.substring(0, 3);
                String tempAdd = s.substring(3, s.length());
                s = tempReplace + " " + tempAdd;
            } else {
                // 是空格，在新的文本变化中少变化2和3之间的空格
                String tempReplace = s.substring(0, 3);
                s = tempReplace;
            }
        } else if (length == 9) {
            String temp = s.substring(8);
            if (!temp.equals(" ")) {
                String tempReplace = s.substring(0, 8);
                String tempAdd = s.substring(8, s.length());
                s = tempReplace + " " + tempAdd;
            } else {
                String tempReplace = s.substring(0, 8);
                s = tempReplace;
            }
        }
        return s;
    }

    /**
     * 将全角转换为半角
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);

            }
        }
        return new String(c);
    }

    public static String replaceSpace2Empty(String key) {
        if (key != null) {
            // Removes only the plain space character, not tabs or other whitespace, then
            // lowercases; null becomes "".
            return key.replaceAll(" ", "").toLowerCase();
        } else {
            return "";
        }
    }

    public static String replaceQuote2Empty(String key) {
        // Unlike replaceSpace2Empty, this has no null check; replaceBlank always passes it a
        // non-null string.
        return key.replaceAll("\"", "");
    }

    public static String replaceBlank(String str) {
        String dest;
        if (str != null) {
            // Punctuation first gets a trailing space, then line breaks become spaces, then runs
            // of spaces collapse: "a,b.\nc" becomes "a, b. c". Text ending in punctuation keeps a
            // trailing space, so "Hi!" becomes "Hi! ".
            dest = str
                    .replaceAll(",", ", ")
                    .replaceAll("\\.", ". ")
                    .replaceAll("\\?", "? ")
                    .replaceAll("\\!", "! ");// 标点后补一个空格
            Pattern p = Pattern.compile("\n|\r");
            Matcher m = p.matcher(dest);
            dest = m.replaceAll(" ");
            String regEx = " ++"; // 连续空格合并为一个
            Pattern p2 = Pattern.compile(regEx);
            Matcher m2 = p2.matcher(dest);
            dest = m2.replaceAll(" ");
        } else {
            dest = "";
        }
        // Double quotes are removed last, so the empty result for null input also passes through
        // here.
        dest = replaceQuote2Empty(dest);
        return dest;
    }
}
