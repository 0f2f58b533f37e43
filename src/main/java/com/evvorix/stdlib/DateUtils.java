package com.evvorix.stdlib;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for formatting dates.
 */
public class DateUtils {
    /**
     * fo expiration date formatting.
     * @param expirationDate Date expirationDate.
     * @return String.
     */
    public static String expirationDate(Date expirationDate, Context context) {

        // get exporation info
        Calendar calendarEnd = Calendar.getInstance();
        // The Calendar only turns the date into epoch milliseconds; no calendar fields are used.
        calendarEnd.setTime(expirationDate);
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.getTime();

        // It is negative when the date has already passed.
        long difMillis = calendarEnd.getTimeInMillis() - calendarCurrent.getTimeInMillis();
        // Both values truncate toward zero, e.g. 90 minutes gives 1 hour, and 47 hours gives 1
        // day.
        long difHours = TimeUnit.MILLISECONDS.toHours(difMillis);
        long difDays = TimeUnit.MILLISECONDS.toDays(difMillis);

        String lastExpirationText;
        // date in last 24 hours
        if (difHours > 0 && difHours < 24) {
            // difHours is 1 here, so the singular string is used.
            if (difHours < 2) {
                lastExpirationText = context.getResources().getString(R.string.std_date_utils_hour_remaining, String.valueOf(difHours));
            } else {
                lastExpirationText = context.getResources().getString(R.string.std_date_utils_hours_remaining, String.valueOf(difHours));
            }
            // date in next week
        } else if (difDays > 0 && difDays < 8) {
            // difDays is 1 here, so the singular string is used with a fixed 1.
            if (difDays < 2) {
                // only one day
                lastExpirationText = context.getResources().getString(R.string.std_date_utils_day_remaining, String.valueOf(1));
            } else {
                lastExpirationText = context.getResources().getString(R.string.std_date_utils_days_remaining, String.valueOf(difDays));
            }
            // date in more than a week
        } else {
            // Reached for past dates, for dates less than one hour away and for dates 8 or more
            // days away.
            String lastExpirationDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(expirationDate);
            lastExpirationText = context.getResources().getString(R.string.std_date_utils_remaining_till, lastExpirationDate);
        }
        return lastExpirationText;
    }

    /**
     * for expiration date formatting.
     * @param expirationDate Data expirationDate.
     * @return String.
     */
    public static String expirationDateDays(Date expirationDate, Context context) {

        // get exporation info
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(expirationDate);
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.getTime();

        long difMillis = calendarEnd.getTimeInMillis() - calendarCurrent.getTimeInMillis();
        long difDays = TimeUnit.MILLISECONDS.toDays(difMillis);

        String lastExpirationText;
        // date in next week
        if (difDays < 2) {
            // only one day
            lastExpirationText = context.getResources().getString(R.string.std_date_utils_day_remaining, String.valueOf(1));
        } else if (difDays < 8) {
            lastExpirationText = context.getResources().getString(R.string.std_date_utils_days_remaining, String.valueOf(difDays));
        } else {
            // date in more than a week
            lastExpirationText = "";
        }
        // Empty when 8 or more days remain.
        return lastExpirationText;
    }

    /**
     * get days from now.
     * @param futureDate Date futureDate.
     * @return int.
     */
    public static int daysFromNow(Date futureDate) {
        // get exporation info
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(futureDate);
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.getTime();

        long difMillis = calendarEnd.getTimeInMillis() - calendarCurrent.getTimeInMillis();
        return (int)(TimeUnit.MILLISECONDS.toDays(difMillis));
    }

    /**
     * get hours from now.
     * @param futureDate Date futureDate.
     * @return int.
     */
    public static int hoursFromNow(Date futureDate) {
        // get exporation info
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(futureDate);
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.getTime();

        long difMillis = calendarEnd.getTimeInMillis() - calendarCurrent.getTimeInMillis();
        // Hours left after removing whole days, e.g. 26h 30m gives 2.
        return (int)(TimeUnit.MILLISECONDS.toHours(difMillis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(difMillis)));
    }

    /**
     * get minutes from now.
     * @param futureDate Date futureDate.
     * @return int.
     */
    public static int minutesFromNow(Date futureDate) {
        // get exporation info
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(futureDate);
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.getTime();

        long difMillis = calendarEnd.getTimeInMillis() - calendarCurrent.getTimeInMillis();
        // Minutes left after removing whole hours, e.g. 2h 5m 10s gives 5.
        return (int)(TimeUnit.MILLISECONDS.toMinutes(difMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difMillis)));
    }

    /**
     * get seconds from now.
     * @param futureDate Date futureDate.
     * @return int.
     */
    public static int secondsFromNow(Date futureDate) {
        // get exporation info
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(futureDate);
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.getTime();

        long difMillis = calendarEnd.getTimeInMillis() - calendarCurrent.getTimeInMillis();
        // Seconds left after removing whole minutes, e.g. 5m 42.9s gives 42.
        return (int)(TimeUnit.MILLISECONDS.toSeconds(difMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difMillis)));
    }

    /**
     * get formatted time until the given future date.
     * @param futureDate Date futureDate.
     * @return String.
     */
    public static String timeFromNow(Date futureDate) {
        // Hours exclude whole days, so 1 day 2h 3m 4s prints "02:03:04". Each part reads the clock
        // on its own, so the three parts come from slightly different instants.
        return String.format("%02d:%02d:%02d", DateUtils.hoursFromNow(futureDate), DateUtils.minutesFromNow(futureDate), DateUtils.secondsFromNow(futureDate));
    }
}
