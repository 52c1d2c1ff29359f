package com.ralnenor.util;

import java.util.Calendar;

/**
 * Expiry checks against today's date. A two-digit year means 20YY.
 */
public final class DateUtils
{
    private DateUtils()
    {
    }

    /** True once the whole of the given month is over. */
    public static boolean hasMonthPassed(final int year, final int month)
    {
        final Calendar now = Calendar.getInstance();
        final int fullYear = fullYear(year);
        final int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1, and month is taken as 1 to 12. The current
        // month has not passed.
        return fullYear < thisYear || (fullYear == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    /** True once the whole of the given year is over. */
    public static boolean hasYearPassed(final int year)
    {
        return fullYear(year) < Calendar.getInstance().get(Calendar.YEAR);
    }

    private static int fullYear(final int year)
    {
        // Years below 100 get 2000 added. Larger values are taken as full years.
        return year < 100 ? 2000 + year : year;
    }
}
