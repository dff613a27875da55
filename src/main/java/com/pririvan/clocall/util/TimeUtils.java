/*
 * Formats call durations, timestamps and elapsed seconds into display strings. It also compares
 * dates for the same day, week and year, using the default time zone and calendar throughout.
 * formatSmartDate combines these comparisons to pick a short or long format by the age of a
 * timestamp. It reads its localized patterns from the app's string resources.
 */
package com.pririvan.clocall.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pririvan.clocall.App;
import com.pririvan.clocall.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * 判断两个时间是否在同一年
     */
    private static boolean isSameYear(Date date1, Date date2) {
        // Compares only the calendar year of each date and ignores the rest.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        int year = cal1.get(Calendar.YEAR);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return year == cal2.get(Calendar.YEAR);
    }

    /**
     * Splits duration, treated as seconds, into whole minutes and a remainder. For example, 125
     * gives "2" and "5" for callDetailsDurationSen, 120 gives "2" for call_minutes, and 45 goes to
     * callDetailsDurationMin unchanged. A null context returns an empty string.
     */
    public static String formatCallDuration(Context context, long duration) {
        if (context == null) {
            return "";
        } else if (duration >= 60) {
            long d = duration / 60;
            long r = duration - d * 60;
            if (r == 0) {
                // 刚好 整数分钟数
                return context.getString(R.string.call_minutes, "" + d);
            } else {
                // 不是 整数分钟数
                return context.getString(R.string.callDetailsDurationSen, "" + d, "" + r);
            }
        } else {
            // 不到60秒
            return context.getString(R.string.callDetailsDurationMin, "" + duration);
        }
    }

    /**
     * 时间戳转换成日期格式字符串
     *
     * @param timestamp 时间戳
     * @param format    如：yyyy-MM-dd HH:mm:ss
     */
    public static String formatDate(String format, long timestamp) {
        return DateFormat.format(format, timestamp).toString();
    }

    public static String formatElapsed(long timestamp) {
        // DateUtils.formatElapsedTime takes a count of seconds, so 75 gives "01:15" even though
        // the parameter is named timestamp.
        return DateUtils.formatElapsedTime(timestamp);
    }

    public static CharSequence formatDateTime(long timestamp) {
        return formatDate("yyyy-MM-dd HH:mm:ss", timestamp);
    }

    public static String formatSmartDate(long timestamp) {
        // A zero timestamp is shown as the current time.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        Context context = App.Companion.getContext();
        Date date = new Date();
        date.setTime(timestamp);

        Date now = new Date();
        // 今天零时零分
        Calendar nowDay = Calendar.getInstance();
        nowDay.set(Calendar.HOUR_OF_DAY, 0);
        nowDay.set(Calendar.MINUTE, 0);
        nowDay.set(Calendar.SECOND, 0);
        nowDay.set(Calendar.MILLISECOND, 0);
        Date today = nowDay.getTime();

        // 昨天 凌晨 0:00
        Date yesterday = new Date(today.getTime() - 3600 * 1000 * 24);

        SimpleDateFormat sdf = null;
        // 必须先判断未来时间的情况（超前本机时间10秒以上），否则会落入下面今天的判断
        if (System.currentTimeMillis() + 1000 * 10 < timestamp) {
            sdf = new SimpleDateFormat(context.getString(R.string.day_of_other));
        }else if (!date.before(today)) {
            // 今天 显示为  "HH:mm"
            sdf = new SimpleDateFormat("HH:mm");

        } else if (!date.before(yesterday)) {
            // 如果是昨天 显示为  "昨天 HH:mm"
            sdf = new SimpleDateFormat(" HH:mm");
            // Returns early because the yesterday label comes from a resource and is placed before
            // the " HH:mm" time, giving the label followed by a time such as " 09:30".
            return context.getString(R.string.Yesterday) + sdf.format(date);

        } else {
            // Dates older than yesterday use day_of_week when they fall in the current week, and
            // day_of_other otherwise.
            if (!isSameWeek(date, now)) {
                // 不同周
                sdf = new SimpleDateFormat(context.getString(R.string.day_of_other));
            } else {
                // 同周
                sdf = new SimpleDateFormat(context.getString(R.string.day_of_week));
            }
        }

        return sdf.format(date);
    }

    /**
     * @return 转成 hh:mm:ss
     */
    public static String formatHms(long seconds) {
        // Example: 3725 seconds gives 01:02:05. Hours do not wrap, so 90000 seconds gives
        // 25:00:00.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
    }

    /**
     * 根据时间戳，格式化显示时间
     */
    public static String formatTimestamp(String format, long timestamp) {
        // Zero or negative timestamps return the literal "0" instead of a date.
        if (timestamp <= 0) {
            return "0";
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format(format, calendar).toString();
    }

    /**
     * 判断时间是否是同一周
     *
     * @return 是否在同一周
     */
    static boolean isSameWeek(Date date1, Date date2) {
        // Within one year, both WEEK_OF_YEAR and a day gap under 7 must match. The gap rule
        // rejects pairs such as late December and early January of the same year, which Calendar
        // can both number as week 1.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);

        int yearDiff = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
        if (yearDiff == 0) {
            // 如果是同一年，比较周，并且两者相差不足7天
            return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)
                    && Math.abs(cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR)) < 7;
        } else if (1 == yearDiff && 11 == cal2.get(Calendar.MONTH)) { // 处理：12月31号和1月1号这种情况，相差一天，但是不同年  参数1是年份较大值
            // Here the week number decides the result; a December date matches a January date when
            // Calendar gives the week that spans the new year the same number.
            return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        } else if (-1 == yearDiff && 11 == cal1.get(Calendar.MONTH)) { // 处理：12月31号和1月1号这种情况，相差一天，但是不同年  参数1是年份较小值
            return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        }

        // Dates more than a year apart, and dates in adjacent years where the earlier one is not
        // in December, never count as the same week.
        return false;
    }

    /**
     * 某个时间是否在今天内
     * @param timestamp 给定时间戳
     * @return 是否在今天内
     */
    public static boolean isToday(long timestamp) {
        Calendar cal = Calendar.getInstance();
        Date today = new Date(System.currentTimeMillis());
        cal.setTime(today);

        Calendar otherDay = Calendar.getInstance();
        final Date other = new Date(timestamp);
        otherDay.setTime(other);
        // Same day means the same year and the same day of year in the default time zone.
        if (otherDay.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            return false;
        } else {
            return (otherDay.get(Calendar.DAY_OF_YEAR) - cal
                    .get(Calendar.DAY_OF_YEAR) == 0);
        }
    }

}
