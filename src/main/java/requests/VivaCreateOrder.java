/*
 * Gets an access token for the selected substore from the PaySmartup service, then asks Viva
 * Wallet to turn the card details into a charge token, both as blocking Retrofit calls on the
 * background thread. doInBackground reads ten execute arguments; on a network failure or a missing
 * token body it replaces the visible screen with the Orders fragment flagged
 * cardsTransactionFailed and removes any addCard fragment. onPreExecute shows a progress dialog,
 * which onPostExecute dismisses. doInBackground returns null on every path, so onPostExecute only
 * closes the dialog.
 */
package requests;

import activities.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quick.and.easy.demo.R;

import fragments.Orders;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import models.ChargeTokenRequestBody;
import models.ChargeTokenResponse;
import models.GetAccessTokenResponse;

import objects.User;
import objects.VivaDetails;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import requests.viva.PaySmartupService;
import requests.viva.RetrofitClientInstance;
import requests.viva.VivaWalletRequests;

import retrofit2.Call;

import utilities.Tools;

public class VivaCreateOrder extends AsyncTask<Object, Void, JSONObject> {

    private ProgressDialog dlog;
    private Context ctx;
    /**
     * Card and order fields are filled from the execute arguments in doInBackground, not from the
     * constructor.
     */
    private String cardNumber, cvc, expirationDate, cardholderName, notes;
    private int save;
    private long takeAwayTime;

    public VivaCreateOrder(Context context) {
        WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
        setContext(contextWeakReference.get());



    }

    @Override
    protected void onPreExecute() {
        dlog = new ProgressDialog(ctx);
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
        dlog.show();
    }
    @Override
    protected JSONObject doInBackground(Object[] params) {
        // Argument order: amount (via toString), User, setDefault Boolean, card number, CVC,
        // expiry, cardholder name, save as Integer, take-away time as Long, notes. Passing an
        // Integer as the take-away time throws ClassCastException on unboxing.
        String amount= params[0].toString();
        User user = (User) params[1];
        boolean setDefault = (boolean) params[2];
        cardNumber = (String) params[3];
        cvc = (String) params[4];
        expirationDate = (String) params[5];
        cardholderName = (String) params[6];
        save = (int) params[7];
        takeAwayTime = (long) params[8];
        notes = params[9].toString();

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Amount", amount));
        nameValuePairs.add(new BasicNameValuePair("SourceCode", "Smartup"));
        nameValuePairs.add(new BasicNameValuePair("ActionUser", user.getUsername()));
        nameValuePairs.add(new BasicNameValuePair("FullName", user.getFirst_name() + " " + user.getLast_name()));
        nameValuePairs.add(new BasicNameValuePair("Email", user.getEmail()));
        nameValuePairs.add(new BasicNameValuePair("Phone", user.getMobile_phone()));

        if(setDefault) {
            nameValuePairs.add(new BasicNameValuePair("AllowRecurring", "true"));
        }

        SharedPreferences pref = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        int selectcStoreId = pref.getInt("substore_id", 0);
        VivaDetails vivaDetails = Tools.returnVivaDetails(ctx, selectcStoreId);


        try {
            String accessToken;
            PaySmartupService paySmartupService = RetrofitClientInstance.getPaySmartupRetrofitInstance().create(PaySmartupService.class);
            VivaWalletRequests vivaWalletRequests = RetrofitClientInstance.getVivaWalletRetrofitInstance().create(VivaWalletRequests.class);

            HashMap<String, Object> accessTokenBody = new HashMap<>();
            accessTokenBody.put("projectId", "YOUR_PROJECT_ID");
            // The substore id is sent as text, so 7 becomes "7".
            accessTokenBody.put("substoreId", "" + selectcStoreId);
            Call<GetAccessTokenResponse> accessTokenCall = paySmartupService.getAccessToken(accessTokenBody);
            // execute() blocks until the reply arrives, which is why this runs in doInBackground.
            GetAccessTokenResponse getAccessTokenResponse = accessTokenCall.execute().body();
            // body() is null on a non-2xx reply, which throws NullPointerException here, caught
            // below like an IOException.
            accessToken = getAccessTokenResponse.getAccessToken();

            // amount must be a base-10 integer string; "12.50" throws NumberFormatException, which
            // the catch below does not cover.
            int amountInt = Integer.parseInt(amount, 10);
            String accessTokenString = "Bearer " + accessToken;
            // Expiry is split on "-" with the month first, so "04-27" gives month 4 and year 27; a
            // value without "-" throws ArrayIndexOutOfBoundsException.
            String arr[] = expirationDate.split("-");
            String month = arr[0];
            String year = arr[1];

            Call<ChargeTokenResponse> callAsync = vivaWalletRequests.getChargeToken(new ChargeTokenRequestBody(cvc, amountInt, cardNumber, cardholderName,
                    Integer.parseInt(month), Integer.parseInt(year)), accessTokenString);

            ChargeTokenResponse chargeTokenResponse = callAsync.execute().body();
            // A null charge-token body ends the task without switching to the Orders screen.
            if (chargeTokenResponse == null) {
                return null;
            }


        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Orders ordersFragment = new Orders();
            Bundle bundle = new Bundle();
            bundle.putBoolean("cardsTransactionFailed", true);
            ordersFragment.setArguments(bundle);


            // The cast needs ctx to be a Main activity.
            FragmentManager fm = ((Main) ctx).getSupportFragmentManager();

            // The card entry fragment is removed first, then the content layout is replaced with
            // Orders; commitAllowingStateLoss lets both commits go through even after the activity
            // state has been saved.
            Fragment addCardsFragment = fm.findFragmentByTag("addCard");
            if(addCardsFragment != null) {
                fm.beginTransaction().remove(addCardsFragment).commitAllowingStateLoss();
            }

            fm.beginTransaction().replace(R.id.content_layout, ordersFragment).commitAllowingStateLoss();

        }
        return null;
    }
    @Override
    protected void onPostExecute(JSONObject transaction) {
        // dlog can be null if onPreExecute did not create it, so both the null and showing checks
        // guard the dismiss.
        if (dlog != null && dlog.isShowing()) {
            dlog.dismiss();
        }

    }

    public void setContext(final Context context) {
        ctx =context;
    }

}
