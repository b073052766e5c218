/*
 * Carries one substore's merchant id, API key and public key as a serializable value; the
 * constructor sets all three, and the class offers only getters, with no way to change them
 * afterwards.
 */
package objects;

import java.io.Serializable;

/**
 * The Viva Wallet keys of one substore.
 */
public class VivaDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private String merchantId;
    private String apiKey;
    private String publicKey;

    public VivaDetails(String merchantId, String apiKey, String publicKey) {
        this.merchantId = merchantId;
        this.apiKey = apiKey;
        this.publicKey = publicKey;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
