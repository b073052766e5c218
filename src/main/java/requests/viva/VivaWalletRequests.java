package requests.viva;

import models.CardTokenToChargeTokenResponse;
import models.ChargeTokenRequestBody;
import models.ChargeTokenResponse;
import models.ChargeTokenToCardTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Viva Wallet endpoints, relative to the Viva base URL. Each call takes the full Authorization
 * header value from the caller.
 */
public interface VivaWalletRequests {

    /**
     * Get a chargeToken for the Native Checkout.
     *
     * @param requestBody      The data required to create a chargeToken.
     * @param authorizationKey The Authorization Key to access Viva API.
     *
     */

    @POST("nativecheckout/v2/chargetokens")
    Call<ChargeTokenResponse> getChargeToken(@Body ChargeTokenRequestBody requestBody,
                                             @Header("Authorization") String authorizationKey);

    /**
     * Get cardToken from a chargeToken.
     *
     * @param chargeToken      The chargeToken.
     * @param authorizationKey The Authorization Key to access Viva API.
     *
     */

    @GET("acquiring/v1/cards/tokens")
    Call<ChargeTokenToCardTokenResponse> getCardTokenFromChargeToken(@Query(value = "chargetoken") String chargeToken, @Header("Authorization") String authorizationKey);

    /**
     * Get chargeTokens from a cardToken.
     *
     * @param cardToken        The cardToken.
     * @param authorizationKey The Authorization Key to access Viva API.
     *
     */

    @GET("acquiring/v1/cards/chargetokens")
    Call<CardTokenToChargeTokenResponse> getChargeTokenFromCardToken(@Query(value = "token") String cardToken, @Header("Authorization") String authorizationKey);

}
