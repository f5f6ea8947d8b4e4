package com.fendalia.dhi2mseed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

    /**
     * A class for utility methods and constants
     */
    public class Utils {
        private Utils() {}

        public static final String EMPTY_LOCID_STRING = "--";
        public static final String EMPTY_STRING = "";

        /**
         * All date parsing and formatting in this program uses GMT, whatever the host time zone.
         */
        public static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

        public static final long MS_PER_SECOND = 1000;
        public static final long SECONDS_PER_MINUTE = 60;
        /**
         * 1000 * 60 = 60000.
         */
        public static final long MS_PER_MINUTE = MS_PER_SECOND * SECONDS_PER_MINUTE;

        /** Create a new DateFormat with the given pattern and default timezone GMT */
        public static DateFormat createDateFormat(String dateFormatText) {
            // Each call returns a new instance with its own time zone setting.
            final DateFormat dateFormat = new SimpleDateFormat(dateFormatText);
            dateFormat.setTimeZone(GMT_TIME_ZONE);
            return dateFormat;
        }

        /** Get object as string of given length.  Truncate or right pad with spaces as necessary.*/
        public static String getString(Object o, int length) {
            // getString("-f", 5) gives "-f   ", and getString("-outputFilename", 5) gives "-outp".
            final StringBuffer sb = new StringBuffer();
            sb.append(o);
            if (sb.length() > length) {
                sb.setLength(length);
            } else while (sb.length() < length) sb.append(' ');
            return sb.toString();
        }
    }
