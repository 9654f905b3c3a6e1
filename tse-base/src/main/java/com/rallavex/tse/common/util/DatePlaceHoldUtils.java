package com.rallavex.tse.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期占位符: a date pattern of y, M, d, H, m, s and separators, with an optional day offset, e.g.
 * yyyyMMdd, yyyy-MM-dd-1, yyyyMMdd+7.
 */
public class DatePlaceHoldUtils {

    private static final Pattern DATE_PLACE = Pattern.compile("^([yMdHms]+(?:[-/:. _]+[yMdHms]+)*)([+-]\\d+)?$");

    public static boolean matchDatePlace(String value) {
        return value != null && DATE_PLACE.matcher(value).matches();
    }

    /**
     * Formats the date moved by the placeholder's day offset with the placeholder's pattern.
     */
    public static String getFormatBizDate(Date date, String placeHolder) {
        Matcher matcher = DATE_PLACE.matcher(placeHolder);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a date placeholder: " + placeHolder);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (matcher.group(2) != null) {
            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(2)));
        }
        return new SimpleDateFormat(matcher.group(1)).format(calendar.getTime());
    }
}
