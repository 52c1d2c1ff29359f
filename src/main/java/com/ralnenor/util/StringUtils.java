package com.ralnenor.util;

public final class StringUtils
{
    private StringUtils()
    {
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(final String value)
    {
        // trim() strips every char up to U+0020, so a string of only tabs or newlines is blank.
        return value == null || value.trim().length() == 0;
    }

    /** Null or empty. */
    public static boolean isEmpty(final String value)
    {
        return value == null || value.length() == 0;
    }

    /** Non-empty and made of the digits 0-9 only. */
    public static boolean isNumeric(final String value)
    {
        if (isEmpty(value))
        {
            return false;
        }
        for (int i = 0; i < value.length(); i++)
        {
            // Only ASCII 0-9 pass. Other Unicode digits do not.
            if (value.charAt(i) < '0' || value.charAt(i) > '9')
            {
                return false;
            }
        }
        return true;
    }
}
