/*
 * Process-wide holder for the API key and account token that every Card request sends, plus static
 * flags for logging, test mode and the environment. getInstance creates the single instance on
 * first call, and that instance keeps both tokens in a MerchantAccount session.
 * setApiTokenAndAccountToken must run before card operations, since checkCredentials rejects empty
 * or placeholder tokens.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.util.CardFlightLogger;

public class CardFlight
{

    private static CardFlight instance = null;
    public static boolean logging = true;
    public static boolean testMode = false;
    public static SuperUserMode environment = SuperUserMode.PRODUCTION;
    private MerchantAccount session = new MerchantAccount();

    private CardFlight()
    {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static CardFlight getInstance()
    {
        if (instance == null)
        {
            instance = new  CardFlight();
        }
        return instance;
    }

    public String getApiToken()
    {
        CardFlightLogger.log("CardFlight: getApiToken");
        return session.getApiKey();
    }

    public String getAccountToken()
    {
        CardFlightLogger.log("CardFlight: getAccountToken");
        return session.getMerchantId();
    }

    /**
     * Checks to see if the API token and the account token have been set by the app.
     */
    public CardFlightError checkCredentials()
    {
        // The API key is checked first, so when both tokens are unset only API_KEY_NOT_SET is
        // returned; the placeholder values count as unset.
        if (getApiToken().equals("YOUR_API_TOKEN") || getApiToken().equals(""))
        {
            return CardFlightError.API_KEY_NOT_SET;
        }
        if (getAccountToken().equals("YOUR_ACCOUNT_TOKEN") || getAccountToken().equals(""))
        {
            return CardFlightError.ACCOUNT_TOKEN_NOT_SET;
        }
        return null;
    }

    public void setApiTokenAndAccountToken(final String apiToken, final String accountToken)
    {
        CardFlightLogger.log("CardFlight: setApiTokenAndAccountToken");
        session.setMerchantId(accountToken);
        session.setApiKey(apiToken);
    }

    public void setLogging(final Boolean logging)
    {
        // Updates the static flag, which is shared by all callers.
        CardFlight.logging = logging;
    }

    public static String getVersion()
    {
        return "3.0.7";
    }

    public static int getBuild()
    {
        return 10;
    }

    public static void setLoggingHandler(final LoggingHandler loggingHandler)
    {
        CardFlightLogger.setLoggingHandler(loggingHandler);
    }
    
    public boolean isEMVMerchantAccount()
    {
    	return session.isEmvReady();
    }

}
