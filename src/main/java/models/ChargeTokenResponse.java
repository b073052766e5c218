package models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of Viva POST nativecheckout/v2/chargetokens.
 * JSON: {"chargeToken": "...", "redirectToACSForm": "<3-D Secure HTML>"}
 */
public class ChargeTokenResponse {

    private String chargeToken;
    /**
     * The annotation fixes the JSON key, so this field can be renamed without changing the wire
     * format.
     */
    @SerializedName("redirectToACSForm")
    private String redirectMarkup;

    public String getChargeToken() {
        return chargeToken;
    }

    /**
     * Null when the reply has no 3-D Secure page.
     */
    public String getRedirectMarkup() {
        return redirectMarkup;
    }
}
