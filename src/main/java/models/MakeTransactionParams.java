package models;

/**
 * Body of PaySmartup POST makeTransaction.
 * JSON: {"accessToken": "...", "chargeToken": "...", "amount": 1250,
 *        "customer": {"fullName": "...", "email": "...", "phone": "...", "requestLang": "el",
 *                     "countryCode": "GR"},
 *        "dev": true}
 * amount is in cents.
 */
public class MakeTransactionParams {

    private String accessToken;
    private String chargeToken;
    private int amount;
    private CustomerData customer;
    /**
     * Sent as the boolean "dev" of the body.
     */
    private boolean dev;

    /**
     * The amount is in cents, so 12.50 becomes 1250. The fields are only set here, because the
     * object exists to be serialized.
     */
    public MakeTransactionParams(String accessToken, String chargeToken, int amount, CustomerData customer,
                                 boolean dev) {
        this.accessToken = accessToken;
        this.chargeToken = chargeToken;
        this.amount = amount;
        this.customer = customer;
        this.dev = dev;
    }

    /**
     * The paying customer, as in Viva's "customer" object.
     */
    public static class CustomerData {

        private String fullName;
        private String email;
        private String phone;
        private String requestLang;
        private String countryCode;

        /**
         * requestLang and countryCode are short codes, such as "el" and "GR" in the example.
         */
        public CustomerData(String fullName, String email, String phone, String requestLang,
                            String countryCode) {
            this.fullName = fullName;
            this.email = email;
            this.phone = phone;
            this.requestLang = requestLang;
            this.countryCode = countryCode;
        }
    }
}
