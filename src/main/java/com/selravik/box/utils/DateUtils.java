/*
 * Formats the current time, or a given Date, as strings in the default time zone and locale, and
 * converts second counts to clock text. The numeric layouts are assembled by hand from Calendar
 * fields and padded by the private sprintf. The day and hour offset methods and getLocalDateTime
 * use SimpleDateFormat patterns instead. getUtcTime returns epoch milliseconds.
 */
package com.selravik.box.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Returns today moved by p_offset_of_day days as yyyy-MM-dd, where negative values go back in
     * time. Calendar carries over month and year ends, so -1 on the first of a month gives the
     * last day of the previous month.
     */
    public static String getDateWithOffsetOfDay(int p_offset_of_day){
        Calendar c = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() );
        c.add(Calendar.DATE, p_offset_of_day);
        return sdf.format( c.getTime() );
    }


    /**
     * Works like the day version but for hours, formatted as yyyy-MM-dd HH:mm:ss. For example, +5
     * at 22:00 lands at 03:00 on the next day.
     */
    public static String getDateWithOffsetOfHour(int p_offset_of_hour){
        Calendar c = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
        c.add(Calendar.HOUR_OF_DAY, p_offset_of_hour);
        return sdf.format( c.getTime() );
    }

    /**
     * @Method 설명 : 현재 일자 가져오기
     **/
    public static String getCurrDate(int gubun) {
        // gubun selects one field or layout. Codes 0 to 7 give a single field without padding, 8
        // to 17 give zero-padded layouts, and any other value gives an empty string.
        // Calendar.MONTH counts from 0, hence the +1 on every month field.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(new Date());
        String resultStr = "";
        String[] week_str = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

        switch (gubun) {
            case 0:
                resultStr += cal.get(Calendar.YEAR);// year
                break;
            case 1:
                resultStr += cal.get(Calendar.MONTH) + 1;// month
                break;
            case 2:
                resultStr += cal.get(Calendar.DAY_OF_MONTH);// day
                break;
            case 3:
                resultStr += cal.get(Calendar.HOUR_OF_DAY);// hour
                break;
            case 4:
                resultStr += cal.get(Calendar.MINUTE);// min
                break;
            case 5:
                resultStr += cal.get(Calendar.SECOND);// sec
                break;
            case 6:
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. This gives 0 for Sunday
                // through 6 for Saturday, and the same value indexes week_str in case 7.
                resultStr += cal.get(Calendar.DAY_OF_WEEK) - 1;// week-1
                break;
            case 7:
                resultStr += week_str[cal.get(Calendar.DAY_OF_WEEK) - 1];// week name
                break;
            case 8:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH));
                break;
            case 9:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + "-" + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + "-" + sprintf(2, cal.get(Calendar.DAY_OF_MONTH));
                break;
            case 10:
                resultStr = sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 11:
                resultStr = sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + ":" + sprintf(2, cal.get(Calendar.MINUTE))
                        + ":" + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 12:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 13:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + "-" + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + "-" + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + " " + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + ":" + sprintf(2, cal.get(Calendar.MINUTE))
                        + ":" + sprintf(2, cal.get(Calendar.SECOND));
                break;
            case 14:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + "-" + sprintf(2, cal.get(Calendar.MONTH) + 1);
                break;
            case 15:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + "/" + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + "/" + sprintf(2, cal.get(Calendar.DAY_OF_MONTH));
                break;
            // Gives year_month_day_hour_minute_second_millis, with the milliseconds padded to
            // three digits, so 7 ms appears as 007.
            case 16:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + "_" + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + "_" + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + "_" + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + "_" + sprintf(2, cal.get(Calendar.MINUTE))
                        + "_" + sprintf(2, cal.get(Calendar.SECOND))
                        + "_" + sprintf(3, cal.get(Calendar.MILLISECOND));
                break;
            // The same fields as case 16 without separators, always 4+2+2+2+2+2+3 = 17 digits.
            case 17:
                resultStr = sprintf(4, cal.get(Calendar.YEAR))
                        + sprintf(2, cal.get(Calendar.MONTH) + 1)
                        + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                        + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                        + sprintf(2, cal.get(Calendar.MINUTE))
                        + sprintf(2, cal.get(Calendar.SECOND))
                        + sprintf(3, cal.get(Calendar.MILLISECOND));
                break;
            default:
                break;
        }
        return resultStr;
    }

    /**
     * Formats the given Date like case 13, as yyyy-MM-dd HH:mm:ss in the default zone.
     */
    public static String getCurrDate(Date trialTime){
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(trialTime);
        String resultStr = "";
        resultStr = sprintf(4, cal.get(Calendar.YEAR))
                + "-" + sprintf(2, cal.get(Calendar.MONTH) + 1)
                + "-" + sprintf(2, cal.get(Calendar.DAY_OF_MONTH))
                + " " + sprintf(2, cal.get(Calendar.HOUR_OF_DAY))
                + ":" + sprintf(2, cal.get(Calendar.MINUTE))
                + ":" + sprintf(2, cal.get(Calendar.SECOND));
        return resultStr;
    }

    /**
     * Returns only the language code of the default locale, such as "en", without the country.
     */
    public static String getCurrentLanguageDevice() {

        return Locale.getDefault().getLanguage();
    }

    // 숫자 앞을 0으로 채워 지정한 자릿수로 맞춘다.
    private static String sprintf(int str, int param) {
        // Example: width 2 and 7 give "07", and width 3 and 45 give "045". A number already longer
        // than the width, such as 123 at width 2, is returned whole and never cut.
        StringBuilder strB = new StringBuilder();
        strB.append(param);
        if (strB.length() > str)
            return strB.toString();
        while (strB.length() < str) {
            strB.insert(0, "0");
        }

        return strB.toString();
    }

    public static String getLocalDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date currentTime = new Date();

        String mDate = sdf.format(currentTime).toString();

        return mDate;
    }

    /**
     * Epoch milliseconds do not depend on the calendar's zone, so the GMT calendar gives the same
     * instant as the system clock. 0 comes back only if the calendar call throws.
     */
    public static long getUtcTime() {
        long time = 0;
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            time = calendar.getTimeInMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds. For example, 3725 gives 1 hour
     * with 125 seconds left, which is 2 minutes and 5 seconds, so "01:02:05". Hours do not wrap at
     * 24 and take more digits past 99, so 360000 gives "100:00:00".
     */
    public static String getTimeString(int key_time) {
        int nHour = key_time / (60 * 60);
        int remain_time = key_time % (60 * 60);
        int nMin = remain_time / 60;
        int nSec = remain_time % (60);

        return String.format("%02d:%02d:%02d", nHour, nMin, nSec);
    }
}
