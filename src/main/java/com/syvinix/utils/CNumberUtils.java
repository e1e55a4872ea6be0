/*
 * Turns numbers into words. convertString rewrites the digits inside a text into English:
 * dash-separated numbers go digit by digit through convertPhone, and plain digit runs go through
 * convertNum. number2Chinese spells an int in Chinese numerals, and decimal2Percent formats a
 * fraction as a percentage. The English lookup tables are indexed by digit or place. convertNum
 * spells values below ten million in words and reads larger ones digit by digit through
 * number2StringOneByOne.
 */
package com.syvinix.utils;

import androidx.annotation.NonNull;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CNumberUtils {

    private CNumberUtils() {
        throw new UnsupportedOperationException("CNumberUtils cannot be initialized");
    }

    /**
     * Indexed directly by a digit 0-9.
     */
    private static final String[] BITS = {
            "zero",
            "one",
            "two",
            "three",
            "four",
            "five",
            "six",
            "seven",
            "eight",
            "nine"
    };
    /**
     * Indexed by value minus 10, so 13 maps to index 3, "thirteen".
     */
    private static final String[] TEENS = {
            "ten",
            "eleven",
            "twelve",
            "thirteen",
            "fourteen",
            "fifteen",
            "sixteen",
            "seventeen",
            "eighteen",
            "nineteen"
    };
    /**
     * Indexed by the tens digit minus 2, because the table starts at twenty; 47 uses index 2,
     * "forty".
     */
    private static final String[] TIES = {
            "twenty",
            "thirty",
            "forty",
            "fifty",
            "sixty",
            "seventy",
            "eighty",
            "ninety"
    };
    private static final String[] GRANDS = {
            "thousand",
            "million"
    };

    /**
     * 小数转百分数
     *
     * @param number 0.87318649778556
     */
    public static String decimal2Percent(double number) {
        // The percent instance multiplies by 100 and follows the default locale, so
        // 0.87318649778556 formats as "87%". Integer digits beyond three are dropped from the
        // front, so 12.5 (1250%) shows as "250%".
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumIntegerDigits(3);//小数点前保留几位
        numberFormat.setMaximumFractionDigits(0);//小数点后保留几位
        return numberFormat.format(number);
    }


    private static Pattern sNumPattern = Pattern.compile("\\d+");
    /**
     * Matches an optional "+", digits, then at least one "-digits" group. "+1-234-5678" matches;
     * "12345" does not, because a dash group is required.
     */
    private static Pattern sPhonePattern = Pattern.compile("(\\+)?[0-9]+(-[0-9]+)+");

    public static String convertString(String text) {
        // The matcher keeps scanning the string it was created on; replacements go into a new
        // text. Numbers are replaced one at a time, left to right (earlier ones are already words).
        Matcher matcher = sPhonePattern.matcher(text);
        while (matcher.find()) {
            String s = matcher.group(0);
            if (s.indexOf('-') >= 0 || s.indexOf('+') >= 0) {
                String newString = convertPhone(s);
                // Pattern.quote makes "+" literal in replaceFirst. For example, "dial 12-34"
                // becomes "dial one two three four".
                text = text.replaceFirst(Pattern.quote(matcher.group(0)), newString);
            }
        }
        // The second pass runs over the updated text, so the phone digits are already words and
        // only the remaining digit runs match.
        matcher = sNumPattern.matcher(text);
        while (matcher.find()) {
            try {
                String s = matcher.group(0);
                // Runs longer than Long can hold make parseLong throw. The break then leaves that
                // run, and every run after it, as digits. Leading zeros are lost, so "007" becomes
                // "seven".
                long num = Long.parseLong(s);
                String newString = convertNum(num);
                // A digit run contains no regex metacharacters, so it works as a pattern without
                // quoting.
                text = text.replaceFirst(matcher.group(0), newString);
            } catch (NumberFormatException e) {
                break;
            }
        }
        return text;
    }

    private static String convertPhone(String phone) {
        StringBuilder phoneBuilder = new StringBuilder();
        int length = phone.length();
        for (int i = 0; i < length; i++) {
            // Subtracting '0' from the character code gives the digit, so '7' indexes BITS[7].
            int num = phone.charAt(i);
            if (num == '-' || num == '+') {
                continue;
            }
            phoneBuilder.append(BITS[num - '0'] + " ");
        }
        return phoneBuilder.toString().trim();
    }

    private static String convertNum(long num) {
        // Each branch handles one magnitude and recurses on the remainder. For example, 345
        // becomes "three hundred and " plus convertNum(45), which gives "forty five".
        if (num < 10) {
            return BITS[(int) num];
        } else if (num < 20) {
            return TEENS[(int) num - 10];
        } else if (num < 100) {
            int mod = (int) num % 10;
            if (mod > 0) {
                return TIES[(int) (num / 10) - 2] + " " + convertNum(mod);
            } else {
                return TIES[(int) (num / 10) - 2];
            }
        } else if (num < 1000) {
            int mod = (int) num % 100;
            if (mod > 0) {
                return BITS[(int) (num / 100)] + " hundred and " + convertNum(mod);
            } else {
                return BITS[(int) num / 100] + " hundred";
            }
        } else if (num < 1000000) {
            // For example, 12345 gives "twelve thousand" plus " three hundred and forty five".
            // Remainders of 100 or less take " and " instead, so 5007 gives "five thousand and
            // seven".
            int numThousand = (int) num / 1000;
            int numRemaining = (int) num % 1000;
            String numStr = convertNum(numThousand) + " " + GRANDS[0];
            if (numRemaining > 0) {
                if (numRemaining > 100) {
                    numStr += " " + convertNum(numRemaining);
                } else {
                    numStr += " and " + convertNum(numRemaining);
                }
            }
            return numStr;
        } else if (num < 10000000) {
            // Reached only below ten million, so the millions part is a single digit from 1 to 9.
            int numMillion = (int) num / 1000000;
            int numRemaining = (int) num % 1000000;
            String numStr = convertNum(numMillion) + " " + GRANDS[1];
            if (numRemaining > 0) {
                numStr += " " + convertNum(numRemaining);
            }
            return numStr;
        } else {
            // Values from 10,000,000 up are read digit by digit rather than spelled as one number.
            return number2StringOneByOne(num);
        }
    }

    @NonNull
    private static String number2StringOneByOne(long num) {
        // Digits are taken from the least significant end and each is inserted at the front. The
        // first one is appended without a trailing space, so 120 builds "zero", then "two zero",
        // then "one two zero".
        StringBuilder stringBuilder = new StringBuilder();
        boolean isAppend = true;
        int number = 0;
        while (num >= 10) {
            number = (int) (num % 10);
            num = num / 10;
            if (isAppend) {
                stringBuilder.append(BITS[number]);
                isAppend = false;
            } else {
                stringBuilder.insert(0, BITS[number] + " ");
            }
        }
        // Handles the last, leading digit. A single-digit input never enters the loop and takes
        // the append branch.
        if (isAppend) {
            stringBuilder.append(BITS[(int) num]);
        } else {
            stringBuilder.insert(0, BITS[(int) num] + " ");
        }
        return stringBuilder.toString();
    }

    /**
     * Each digit gets a unit from units by its position k. Example 100000: "一十零万零千零百零十零"
     * collapses to "十万" through the steps below.
     */
    public static String number2Chinese(int num) {
        int v;
        int k = 3, digitCount = 0;
        String result = "";
        // units is indexed by the power of ten k. An int has at most ten digits, so k stays at or
        // below 9.
        String[] units = new String[]{"", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千"};
        String[] digits = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        try {
            digitCount = String.valueOf(num).length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (k = digitCount - 1; k >= 0; k--) {
                double arrayNum = num;
                // Dividing by 10^k and taking % 10 extracts the digit at position k. For num=305
                // and k=1, 30.5 truncates to 30, and 30 % 10 gives 0.
                v = (int) (arrayNum / (Math.pow(10, k))) % 10;  //求出每位数并转换为大写
                result = result + digits[v] + units[k];//生成中文数字
            }
            result = result.replaceAll("零[十, 百, 千]", "零");//零十, 百, 千省略为零
            //4. 将连续的零用一个零表示
            result = result.replaceAll("零+", "零");
            // Worked trace: 1005 first builds "一千零百零十五". The 零百 and 零十 collapse to 零, the run of
            // two 零 merges into one, and the result is "一千零五".
            result = result.replaceAll("零([万, 亿])", "$1");// 零在万或亿的前面省略
            result = result.replaceAll("亿万", "亿"); // 亿万两个字连用时，去掉万字
            // Dropping the leading 一 makes 15 read "十五" instead of "一十五".
            if (result.startsWith("一十")) {
                result = result.substring(1);
            }
            // A trailing 零 is removed, so 1050, which becomes "一千零五十零" after the first rule, ends
            // as "一千零五十". The length check keeps a lone "零" for zero.
            if (result.endsWith("零") && result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
