/*
 * Handles the reply that turns a charge token into a card token, reached only after the 3-D Secure
 * dialog redirects. On success, with the card screen still attached, it saves the card through
 * CreditCards when the save box is checked. It then sends the prepared transaction to the payment
 * service with TransactionCallback. Error replies and network failures go to handleErrors.
 */
package fragments;

import android.util.Log;

import com.braintreepayments.cardform.view.CardForm;
import com.quick.and.easy.demo.R;

import models.ChargeTokenToCardTokenResponse;
import models.MakeTransactionParams;

import requests.CreditCards;
import requests.viva.PaySmartupService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CardTokenCallback implements Callback<ChargeTokenToCardTokenResponse> {
    final boolean[] saveCard;
    final CardForm cardForm;
    /**
     * This is the route back to the fragment, through the access-token callback it holds.
     */
    final ChargeTokenCallback chargeTokenCallback;
    final PaySmartupService paySmartupService;
    /**
     * Built by the charge-token step before the dialog was shown, holding the access token, the
     * charge token and the amount.
     */
    final MakeTransactionParams makeTransactionParams;

    CardTokenCallback(ChargeTokenCallback chargeTokenCallback,
                             boolean[] saveCard, CardForm cardForm,
                             PaySmartupService paySmartupService,
                             MakeTransactionParams makeTransactionParams) {
        this.chargeTokenCallback = chargeTokenCallback;
        this.saveCard = saveCard;
        this.cardForm = cardForm;
        this.paySmartupService = paySmartupService;
        this.makeTransactionParams = makeTransactionParams;
    }

    @Override
    public void onResponse(Call<ChargeTokenToCardTokenResponse> call, Response<ChargeTokenToCardTokenResponse> response) {
        Log.d("pay", "onResponse: url=" + call.request().url());

        // A card screen the user has already left ends the chain here, before the card is saved or
        // charged.
        if (response.isSuccessful() && chargeTokenCallback.accessTokenCallback.fragment.getActivity() != null) {
            String cardToken = response.body().getCardToken();
            // The checkbox is read at this point, so a change made while the 3-D Secure dialog was
            // open still counts.
            if (saveCard[0]) {
                // The expiry goes out as year, month and a fixed day of 15 joined by hyphens. The
                // card is saved in a separate task that the transaction below does not wait for.
                new CreditCards(chargeTokenCallback.accessTokenCallback.fragment.getActivity()).execute("credit_card", "add", chargeTokenCallback.accessTokenCallback.fragment.user.getUsername(), chargeTokenCallback.accessTokenCallback.fragment.user.getPassword(), chargeTokenCallback.accessTokenCallback.fragment.getContext().getString(R.string.store_id), null, cardToken, cardForm.getExpirationYear() + "-" + cardForm.getExpirationMonth() + "-15", cardForm.getCardNumber());
            }

            // The transaction is sent whether the card is saved or not.
            paySmartupService.makeTransaction(makeTransactionParams).enqueue(new TransactionCallback(this));
        } else {
            chargeTokenCallback.accessTokenCallback.fragment.handleErrors();
            Log.d("pay", "error=: " + response.errorBody());
            Log.d("pay", "error=: " + response.code());
        }
    }

    @Override
    public void onFailure(Call<ChargeTokenToCardTokenResponse> call, Throwable t) {
        chargeTokenCallback.accessTokenCallback.fragment.handleErrors();
        Log.d("pay", "onFailure: " + t.getLocalizedMessage());

    }
}
