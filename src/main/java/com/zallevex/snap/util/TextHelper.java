/*
 * Static text helpers: checks for phone numbers and usernames, a width count that weights
 * characters outside Latin-1 double, newline collapsing with trimming, and a formatter that turns
 * timestamps into Chinese relative labels.
 */
package com.zallevex.snap.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {

    public static boolean isEmpty(@Nullable CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isPhoneNumber(CharSequence phoneNumber) {
        // Accepts exactly 11 digits; the length test also rejects the empty string, which
        // isDigitsOnly accepts.
        return TextUtils.isDigitsOnly(phoneNumber) && phoneNumber.length() == 11;
    }

    public static boolean isValidUsername(CharSequence username) {
        // Because of the anchors, find() succeeds only when the whole input is 6 to 16 ASCII
        // letters or digits.
        Pattern pt = Pattern.compile("^[A-Za-z0-9]{6,16}$");
        Matcher mc = pt.matcher(username);
        return mc.find();
    }

    // characters outside the single-byte range count twice
    public static int getDisplayLength(String content) {
        String wideChars = content.replaceAll("(?s)[\\x00-\\xFF]", "");
        String narrowChars = content.replaceAll("(?s)[^\\x00-\\xFF]", "");
        // Example: "ab中" has one wide and two narrow characters, giving 1*2 + 2 = 4.
        return wideChars.length() * 2 + narrowChars.length();
    }

    public static String normalizeText(String content) {
        return replaceNewlines(content, "\n").trim();
    }

    public static String replaceNewlines(String original, String replacement) {
        if (original == null) return "";

        // Matches consecutive lines that contain only horizontal whitespace, when the run starts
        // right after a non-whitespace character, and takes the whole run; for example "a\n \n\nb"
        // becomes "a", the replacement, then "b".
        Pattern ptn = Pattern.compile("(?s)(?<!\\s)([ \t\\x0B\f]*\n)+(?![ \t\\x0B\f]*\n)");
        Matcher mc = ptn.matcher(original);

        return mc.replaceAll(replacement);
    }

    public static String formatRelativeTime(long timeInMillis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeInMillis);

        GregorianCalendar now = new GregorianCalendar();
        int yearDelta = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
        int dayDelta = now.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);

        String time = "";
        // Any earlier calendar year gets the full date, even for a time only minutes before the
        // new year.
        if (yearDelta > 0) {
            time = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        } else if (dayDelta == 0) {
            // Counts whole seconds: 90 s gives 90/60 = 1 minute, and a future time on the same day
            // gives a negative delta and the just-now label.
            long delta = (now.getTimeInMillis() - timeInMillis) / 1000;
            if (delta < 1) {
                time = "刚刚";
            } else if (delta < 60) {
                time = delta + "秒前";
            } else if (delta < 60 * 60) {
                time = (delta / 60) + "分钟前";
            } else {
                time = (delta / (60 * 60)) + "小时前";
            }
        } else if (dayDelta == 1) {
            time = "昨天" + new SimpleDateFormat("HH:mm").format(calendar.getTime());
        } else {
            time = new SimpleDateFormat("MM-dd").format(calendar.getTime());
        }

        return time;
    }
}
