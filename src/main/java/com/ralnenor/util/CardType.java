/*
 * fromName matches the display name, not the constant name or the abbreviation. fromCardNumber
 * checks the prefix rules in a fixed order, and the first match wins.
 */
package com.ralnenor.util;

/**
 * Card brands, told apart by the leading digits of the card number.
 */
public enum CardType
{
    VISA("Visa", "VI"),
    MASTERCARD("MasterCard", "MC"),
    AMERICAN_EXPRESS("American Express", "AX"),
    DISCOVER("Discover", "DS"),
    DINERS_CLUB("Diners Club", "DC"),
    JCB("JCB", "JC"),
    UNKNOWN_CARD("Unknown", "UN");

    private final String name;
    private final String abbreviation;

    CardType(final String name, final String abbreviation)
    {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public String getName()
    {
        return name;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * The type whose name matches, ignoring case; UNKNOWN_CARD otherwise.
     */
    public static CardType fromName(final String name)
    {
        for (final CardType type : values())
        {
            // equalsIgnoreCase(null) is false, so a null name gives UNKNOWN_CARD.
            if (type.name.equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return UNKNOWN_CARD;
    }

    /**
     * The brand by issuer prefix; spaces and hyphens are ignored. Example: "4111..." is VISA.
     */
    public static CardType fromCardNumber(final String cardNumber)
    {
        if (cardNumber == null)
        {
            return UNKNOWN_CARD;
        }
        final String digits = cardNumber.replaceAll("[\\s-]", "");
        // At least two digits are needed, so "4" alone is UNKNOWN_CARD even though it starts with
        // 4.
        if (digits.length() < 2 || !StringUtils.isNumeric(digits))
        {
            return UNKNOWN_CARD;
        }
        final int two = Integer.parseInt(digits.substring(0, 2));
        // When the number is too short for a prefix, that prefix is -1, which no rule matches. So
        // "60" gives UNKNOWN_CARD, not DISCOVER.
        final int three = digits.length() >= 3 ? Integer.parseInt(digits.substring(0, 3)) : -1;
        final int four = digits.length() >= 4 ? Integer.parseInt(digits.substring(0, 4)) : -1;
        if (digits.charAt(0) == '4')
        {
            return VISA;
        }
        // For example, "2221..." has four = 2221 and gives MASTERCARD, and "2720" is the top of
        // the 2-series range.
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
        {
            return MASTERCARD;
        }
        if (two == 34 || two == 37)
        {
            return AMERICAN_EXPRESS;
        }
        // For example, "6445..." has three = 644 and gives DISCOVER.
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649))
        {
            return DISCOVER;
        }
        // For example, "3056..." has three = 305 and gives DINERS_CLUB.
        if (two == 36 || two == 38 || (three >= 300 && three <= 305))
        {
            return DINERS_CLUB;
        }
        if (two == 35)
        {
            return JCB;
        }
        return UNKNOWN_CARD;
    }
}
