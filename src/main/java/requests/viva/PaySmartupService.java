/*
 * Declares the Retrofit endpoints of the payment backend whose base URL is
 * Params.getPaySmartupUrl(), as built in RetrofitClientInstance. They are a transaction POST with
 * a JSON body, an access-token GET whose map entries become query parameters, and a lookup of
 * Viva-enabled substores by project id.
 */
package requests.viva;

import java.util.Map;

import models.GetAccessTokenResponse;
import models.MakeTransactionParams;
import models.MakeTransactionResult;
import models.SubstoresWithVivaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PaySmartupService {

    @POST("makeTransaction")
    Call<MakeTransactionResult> makeTransaction(@Body MakeTransactionParams body);

    @GET("getAccessToken")
    Call<GetAccessTokenResponse> getAccessToken(@QueryMap Map<String, Object> urlParams);

    @GET("substoresWithViva")
    Call<SubstoresWithVivaResponse> getSubstoresWithViva(@Query(value = "projectId") String projectId);

}
