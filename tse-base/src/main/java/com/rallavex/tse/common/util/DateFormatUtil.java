package com.rallavex.tse.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

    public enum Format {
        YYYYMMDD_HHMMSS_3("yyyy-MM-dd HH:mm:ss");

        private final String pattern;

        Format(String pattern) {
            this.pattern = pattern;
        }

        /**
         * SimpleDateFormat is not thread-safe, so each call makes its own.
         */
        public String format(Date date) {
            return new SimpleDateFormat(pattern).format(date);
        }
    }
}
