package models;

/**
 * Reply of Viva GET acquiring/v1/cards/chargetokens?token=...
 * JSON: {"chargeToken": "..."}
 */
public class CardTokenToChargeTokenResponse {

    /**
     * Set from the "chargeToken" key of the reply; stays null when the key is absent.
     */
    private String chargeToken;

    public String getChargeToken() {
        return chargeToken;
    }
}
