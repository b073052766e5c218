package models;

/**
 * Reply of PaySmartup POST makeTransaction.
 * JSON: {"transactionId": "<Viva transaction id>", "error": null}   ("error" is a message text when
 * set; the app only logs it and judges success by the HTTP status and the transaction id)
 */
public class MakeTransactionResult {

    private String transactionId;
    /**
     * Null on success. A set message alone does not mean the payment failed.
     */
    private String error;

    public String getTransactionId() {
        return transactionId;
    }

    public String getError() {
        return error;
    }
}
