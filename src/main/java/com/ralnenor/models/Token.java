package com.ralnenor.models;

import org.json.JSONObject;

/**
 * A stored card as the tokenize call returns it: the token to charge it by later, and the card's
 * public details.
 */
public class Token
{
    private final String token;
    private final Card card;

    public Token(final JSONObject json)
    {
        // Missing keys don't throw. Text fields become empty strings and month or year become 0.
        token = json.optString("token");
        card = new Card(json.optInt("exp_month"), json.optInt("exp_year"), json.optString("last_4"), json.optString("name"));
        card.setCardType(json.optString("card_type"));
    }

    public String getToken()
    {
        return token;
    }

    public Card getCard()
    {
        return card;
    }
}
