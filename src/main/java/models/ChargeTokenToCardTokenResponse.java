package models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of Viva GET acquiring/v1/cards/tokens?chargetoken=...
 * JSON: {"token": "<reusable card token>"}
 */
public class ChargeTokenToCardTokenResponse {

    /**
     * The reusable token that Card keeps as its transactionId.
     */
    @SerializedName("token")
    private String cardToken;

    public String getCardToken() {
        return cardToken;
    }
}
