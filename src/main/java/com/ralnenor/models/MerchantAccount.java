package com.ralnenor.models;

import com.ralnenor.util.CardFlightLogger;

/**
 * A resource for making requests about the status of a merchant's account and return information
 * about the merchant's account, for example: if the merchant is registered for EMV transactions.
 */
public class MerchantAccount extends APIResource
{
    // authorization keys
	private String apiKey;
	private String merchantId;

    // whether the account reported itself as ready for EMV
    boolean emvReady;

    /**
     * Returns the api key for the merchant account
     * @return the api key for the merchant
     */
	public String getApiKey()
    {
		return apiKey;
	}

    /**
     * Returns the merchant id for the merchant account
     * @return the merchant id for the merchant
     */
	public String getMerchantId()
    {
		return merchantId;
	}

    /**
     * Sets the api key for the merchant account, and updates the account information
     * @param apiKey the api key for the merchant
     */
	public void setApiKey(String apiKey)
    {
		this.apiKey = apiKey;
		requestAccountInfo();
	}

    /**
     * Sets the merchant id for the merchant account, and updates the account information
     * @param merchantId the merchant id for the merchant
     */
	public void setMerchantId(String merchantId)
    {
		this.merchantId = merchantId;
		requestAccountInfo();
	}

    /**
     * Runs only once both id and key are set, so either setter may be called first; each later
     * change sends a new request.
     */
    private void requestAccountInfo() {
		if (null == merchantId || null == apiKey) return;

		String route = getBaseUrl() + "/merchant_account/" + merchantId + "/info";

        CardFlightLogger.log("UpdateMerchantAccount: " + route );

        // The key goes in the query string, so it appears in the logged route only if it is added
        // there.
        super.get( route + "?key=" + apiKey, null, new MerchantAccountCallback( this ) );
	}

    /**
     * returns if the merchant account is ready to process EMV payments
     * @return true if the merchant can process EMV transactions, false otherwise
     */
	public boolean isEmvReady()
    {
		// Stays false until the asynchronous request succeeds, and is reset to false on any
		// failure.
		return emvReady;
	}
}
