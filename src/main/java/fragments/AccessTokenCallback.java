/*
 * Handles the reply to the access-token request, the first link in the chain of callbacks that the
 * add-card screen starts. On success it builds a charge-token request from the card form, the
 * cardholder name and the fragment's amount. It sends that request with the token as a bearer
 * header and passes the token on to ChargeTokenCallback. An error status or a network failure goes
 * to the fragment's handleErrors instead.
 */
package fragments;

import android.util.Log;
import android.widget.EditText;

import com.braintreepayments.cardform.view.CardForm;

import models.ChargeTokenRequestBody;
import models.GetAccessTokenResponse;

import requests.viva.PaySmartupService;
import requests.viva.VivaWalletRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AccessTokenCallback implements Callback<GetAccessTokenResponse> {
    final AddCardFragment fragment;
    final CardForm cardForm;
    final EditText cardHolderName;
    final VivaWalletRequests vivaWalletRequests;
    /**
     * A one-element array shared with the save-card checkbox listener, so later steps read
     * whatever the box holds when they run.
     */
    final boolean[] saveCard;
    final PaySmartupService paySmartupService;

    AccessTokenCallback(AddCardFragment fragment, CardForm cardForm,
                        EditText cardHolderName, VivaWalletRequests vivaWalletRequests,
                        boolean[] saveCard, PaySmartupService paySmartupService) {
        this.fragment = fragment;
        this.cardForm = cardForm;
        this.cardHolderName = cardHolderName;
        this.vivaWalletRequests = vivaWalletRequests;
        this.saveCard = saveCard;
        this.paySmartupService = paySmartupService;
    }

    @Override
    public void onResponse(Call<GetAccessTokenResponse> call, Response<GetAccessTokenResponse> response) {
        if (!response.isSuccessful()) {
            fragment.handleErrors();
            return;
        }

        String token = response.body().getAccessToken();
        Log.d("Main", "onResponse: done");
        // The amount and the expiry year and month are parsed as integers here, so a missing or
        // non-numeric value throws NumberFormatException before any request is sent.
        ChargeTokenRequestBody chargeTokenRequestBody = new ChargeTokenRequestBody(cardForm.getCvv(), Integer.parseInt(fragment.amount), cardForm.getCardNumber(), cardHolderName.getText().toString(), Integer.parseInt(cardForm.getExpirationYear()), Integer.parseInt(cardForm.getExpirationMonth()));
        // Later callbacks keep this object, and through it they reach the fragment, the form and
        // both services.
        vivaWalletRequests.getChargeToken(chargeTokenRequestBody, "Bearer " + token).enqueue(new ChargeTokenCallback(this, token));
    }

    @Override
    public void onFailure(Call<GetAccessTokenResponse> call, Throwable t) {
        Log.d("Main", "onFailure: error=" + t.getLocalizedMessage());
        fragment.handleErrors();
    }
}
