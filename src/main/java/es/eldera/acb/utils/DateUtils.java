/*
 * Formats calendars as display and feed date strings and steps them one day at a time; the step
 * methods change the Calendar passed in and return that same object.
 */
package es.eldera.acb.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils
{

    /**
     * For 5 March 2017 this gives "05/03/17", and YYYYMMDD gives "20170305".
     */
    private static final SimpleDateFormat DDMMYY = new SimpleDateFormat("dd/MM/yy");
    private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    private DateUtils()
    {
        // Prevent instantiation
    }

    public static String formatDate(Calendar calendar)
    {
        return DDMMYY.format(calendar.getTime());
    }

    public static String formatDateFeed(Calendar calendar)
    {
        return YYYYMMDD.format(calendar.getTime());
    }

    public static Calendar addDay(Calendar calendar)
    {
        // Adding to DAY_OF_MONTH rolls the month over, so 31 January becomes 1 February.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public static Calendar minusDay(Calendar calendar)
    {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar;
    }

}
