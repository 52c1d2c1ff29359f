package com.ralnenor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * Amounts in major units (for example dollars) with two decimal places, as the API takes them.
 */
public final class AmountUtils
{
    private AmountUtils()
    {
    }

    /**
     * The "amount" entry of the request parameters (a number or numeric text); zero when it is
     * missing or not a number. Example: 10.5 gives 10.50.
     */
    public static BigDecimal fromParameters(final HashMap parameters)
    {
        final Object amount = parameters == null ? null : parameters.get("amount");
        if (amount == null)
        {
            return BigDecimal.ZERO.setScale(2);
        }
        try
        {
            // Text is trimmed first, so " 10.5 " parses. HALF_EVEN rounds ties to the even cent:
            // 10.005 gives 10.00 and 10.015 gives 10.02.
            return new BigDecimal(amount.toString().trim()).setScale(2, RoundingMode.HALF_EVEN);
        }
        catch (final NumberFormatException e)
        {
            CardFlightLogger.log("AmountUtils: not an amount: " + amount);
            return BigDecimal.ZERO.setScale(2);
        }
    }

    /**
     * valueOf goes through the double's shortest decimal text, so 0.1 gives 0.10 rather than its
     * binary expansion.
     */
    public static BigDecimal fromValue(final double amount)
    {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_EVEN);
    }
}
