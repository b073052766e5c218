/*
 * This is the last step of the payment chain and handles the payment service's reply to the
 * transaction request. A reply carrying a transaction id hides the loader and moves to the orders
 * page with that id and the amount. Anything else, including a network failure, goes to
 * handleErrors. The fragment is reached through the chain of earlier callbacks.
 */
package fragments;

import android.util.Log;

import models.MakeTransactionResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TransactionCallback implements Callback<MakeTransactionResult> {

    final CardTokenCallback cardTokenCallback;

    TransactionCallback(CardTokenCallback cardTokenCallback) {
        this.cardTokenCallback = cardTokenCallback;
    }

    @Override
    public void onResponse(Call<MakeTransactionResult> call, Response<MakeTransactionResult> response) {
        // Any non-2xx status, or a reply without a transaction id, counts as a failed payment. A
        // 2xx response with no body would throw here.
        if (!response.isSuccessful() || response.body().getTransactionId() == null) {
            Log.d("Main", "ERROR!");
            cardTokenCallback.chargeTokenCallback.accessTokenCallback.fragment.handleErrors();
            return;
        }

        Log.d("Main", "onResponse: transactionId=" + response.body().getTransactionId());
        // The error field is logged even on success, and it does not change the outcome.
        Log.d("Main", "onResponse: error=" + response.body().getError());

        // returnToOrdersPage does not close the dialog itself, so it is hidden first.
        cardTokenCallback.chargeTokenCallback.accessTokenCallback.fragment.hideLoader();
        cardTokenCallback.chargeTokenCallback.accessTokenCallback.fragment.returnToOrdersPage(response.body().getTransactionId(), cardTokenCallback.chargeTokenCallback.accessTokenCallback.fragment.amount);

    }

    @Override
    public void onFailure(Call<MakeTransactionResult> call, Throwable t) {
        Log.d("Main", "error on transaction: " + t.getLocalizedMessage());
        cardTokenCallback.chargeTokenCallback.accessTokenCallback.fragment.handleErrors();
    }
}
