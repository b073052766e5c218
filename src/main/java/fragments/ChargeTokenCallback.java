/*
 * Handles the charge-token reply. On success it prepares the transaction parameters and shows
 * SD3AcceptDialog with the redirect markup from the response. The chain goes on only when that
 * dialog's redirect listener fires, which dismisses the dialog and requests a card token, with
 * CardTokenCallback handling the reply. A network failure or an error reply goes to handleErrors.
 */
package fragments;

import android.util.Log;

import models.ChargeTokenResponse;
import models.MakeTransactionParams;

import objects.Params;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargeTokenCallback implements Callback<ChargeTokenResponse> {
    final AccessTokenCallback accessTokenCallback;
    final String accessToken;

    ChargeTokenCallback(AccessTokenCallback accessTokenCallback, String accessToken) {
        this.accessTokenCallback = accessTokenCallback;
        this.accessToken = accessToken;
    }

    @Override
    public void onResponse(Call<ChargeTokenResponse> call, Response<ChargeTokenResponse> response) {
        // An error status, or a card screen the user has already left, ends the chain.
        if (!response.isSuccessful() || accessTokenCallback.fragment.getActivity() == null) {
            accessTokenCallback.fragment.handleErrors();
            return;
        }

        String chargeToken = response.body().getChargeToken();
        Log.d("Main", "onResponse: charge token received");
        // The customer name is the user's first and last name joined by a space, followed by the
        // email, the mobile phone and two fixed codes.
        MakeTransactionParams.CustomerData customerData = new MakeTransactionParams.CustomerData(accessTokenCallback.fragment.user.getFirst_name() + " " + accessTokenCallback.fragment.user.getLast_name(), accessTokenCallback.fragment.user.getEmail(), accessTokenCallback.fragment.user.getMobile_phone(), "el", "GR");
        // The amount string is parsed again here, so a non-numeric value throws before the dialog
        // opens.
        MakeTransactionParams makeTransactionParams = new MakeTransactionParams(accessToken, chargeToken, Integer.parseInt(accessTokenCallback.fragment.amount), customerData, Params.isDev());
        SD3AcceptDialog secureThreeDialog = SD3AcceptDialog.newInstance(response.body().getRedirectMarkup());
        // The listener captures the charge token and the prepared parameters, which keeps them
        // until the redirect happens.
        secureThreeDialog.setRedirectListener(() -> {
            secureThreeDialog.dismiss();
            accessTokenCallback.vivaWalletRequests.getCardTokenFromChargeToken(chargeToken, "Bearer " + accessToken).enqueue(new CardTokenCallback(this, accessTokenCallback.saveCard, accessTokenCallback.cardForm, accessTokenCallback.paySmartupService,
                    makeTransactionParams));
        });

        // Shown through the child fragment manager, so the dialog is tied to the card screen
        // rather than the activity.
        secureThreeDialog.show(accessTokenCallback.fragment.getChildFragmentManager(), "SD3");
    }

    @Override
    public void onFailure(Call<ChargeTokenResponse> call, Throwable t) {
        Log.d("Main", "onFailure: Error getting charge Token: " + t.getLocalizedMessage());
        accessTokenCallback.fragment.handleErrors();
    }
}
