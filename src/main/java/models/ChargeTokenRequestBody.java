package models;

/**
 * Body of Viva POST nativecheckout/v2/chargetokens.
 * JSON: {"amount": 1250, "cvc": "123", "number": "4111111111111111", "holderName": "...",
 *        "expirationYear": 2027, "expirationMonth": 8, "sessionRedirectUrl": "about:about"}
 * amount is in cents. sessionRedirectUrl is where the 3-D Secure page goes when it is done;
 * SD3AcceptDialog takes a navigation to about:about as the end of 3-D Secure.
 */
public class ChargeTokenRequestBody {

    /**
     * Must stay equal to the URL SD3AcceptDialog watches for, or the end of 3-D Secure is never
     * seen.
     */
    private static final String SESSION_REDIRECT_URL = "about:about";

    private int amount;
    private String cvc;
    private String number;
    private String holderName;
    private int expirationYear;
    private int expirationMonth;
    private String sessionRedirectUrl = SESSION_REDIRECT_URL;

    /**
     * The argument order differs from the field order: cvc comes first, then amount in cents
     * (12.50 becomes 1250).
     */
    public ChargeTokenRequestBody(String cvc, int amount, String number, String holderName,
                                  int expirationYear, int expirationMonth) {
        this.cvc = cvc;
        this.amount = amount;
        this.number = number;
        this.holderName = holderName;
        this.expirationYear = expirationYear;
        this.expirationMonth = expirationMonth;
    }
}
