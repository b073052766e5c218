/*
 * Builds two Retrofit clients on first use and caches them, one for the payment backend URL and
 * one for the Viva URL, both converting JSON with Gson. Callers create service interfaces such as
 * PaySmartupService from the matching client.
 */
package requests.viva;

import objects.Params;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientInstance {

    /**
     * Both base URLs are read once, when the class is initialised, so later changes in Params do
     * not reach the clients.
     */
    private static final String PAYSMARTUP_BASE_URL = Params.getPaySmartupUrl();
    private static final String VIVA_BASE_URL = Params.getVivaURL();

    private static Retrofit paySmartupRetrofitInstance;
    private static Retrofit vivaWalletRetrofitInstance;

    public static Retrofit getPaySmartupRetrofitInstance() {
        if (paySmartupRetrofitInstance == null) {
            paySmartupRetrofitInstance = new Retrofit.Builder()
                    .baseUrl(PAYSMARTUP_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        // Each later call returns the same cached instance.
        return paySmartupRetrofitInstance;
    }

    public static Retrofit getVivaWalletRetrofitInstance() {
        if (vivaWalletRetrofitInstance == null) {
            vivaWalletRetrofitInstance = new Retrofit.Builder()
                    .baseUrl(VIVA_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        return vivaWalletRetrofitInstance;
    }
}
