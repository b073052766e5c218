/*
 * Shows the saved cards in RecyclerView rows and, in checkout mode, pays an order with the tapped
 * card. Each row shows a type icon, the masked number, the expiry and the type name. A long press
 * asks for confirmation and then hands removal to CreditCards. When the bundle's "makeOrder" flag
 * is set, a tap starts a chain of three asynchronous Retrofit calls: an access token from
 * PaySmartupService, then a charge token from VivaWalletRequests, then makeTransaction. Each call
 * is made only from the previous call's success callback. A progress dialog held in a field spans
 * the whole chain. The chain ends either in returnToOrdersPage with the transaction id or in
 * handleErrors, and both show an Orders fragment.
 */
package adapters;

import activities.Main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import fragments.Orders;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import models.CardTokenToChargeTokenResponse;
import models.GetAccessTokenResponse;
import models.MakeTransactionParams;
import models.MakeTransactionResult;

import objects.Card;
import objects.Params;
import objects.User;

import requests.CreditCards;
import requests.viva.PaySmartupService;
import requests.viva.RetrofitClientInstance;
import requests.viva.VivaWalletRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utilities.CardType;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {

  /**
   * Rows shown by the adapter; getItemCount returns its size and onBindViewHolder reads it by
   * position.
   */
  private List<Card> cardsList;
  final static String TAG = "Main";
  /**
   * Host fragment; every activity, context, resource and fragment-manager lookup goes through it,
   * so those calls depend on it still being attached.
   */
  final Fragment fragment;
  /**
   * Bundle given at construction and read on every bind; it holds the "makeOrder" flag and the
   * order fields that a payment carries through to the Orders page.
   */
  final Bundle arguments;
  /**
   * Set by showLoader and cleared by hideLoader, but only when the dialog was still showing.
   */
  private ProgressDialog vivaLoadingDialog;
  /**
   * Read from the bundle's "user" entry; it supplies the credentials for card removal and the
   * customer data for payment, and stays null when no bundle was given.
   */
  User user;

  public CardsAdapter(
      final Fragment fragment,
      List<Card> cardsList,
      Bundle bundleArguments) {
    this.fragment = fragment;
    this.cardsList = cardsList;
    arguments = bundleArguments;
    if (bundleArguments != null)
      user = (User) bundleArguments.getSerializable("user");
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
    View view;
    // The fragment's activity supplies the inflater, and the row is inflated against the parent
    // without attaching, as RecyclerView requires.
    LayoutInflater layoutInflater = LayoutInflater.from(fragment.getActivity());
    view = layoutInflater.inflate(R.layout.item_card, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
    final Card card = cardsList.get(position);
    // Masked digits are replaced so the card type can still be detected
    String cardTypeTmp = CardType.detect(card.getCardNumber().replace('*', '1')).toString();
    // The detected type, lowercased, is looked up as a drawable name in the app package. For
    // example, a type named X resolves to drawable "x", and getIdentifier returns 0 when no such
    // drawable exists.
    holder.cardIcon.setImageResource(
        fragment
            .getActivity()
            .getResources()
            .getIdentifier(
                cardTypeTmp.toLowerCase(),
                "drawable",
                fragment.getActivity().getPackageName()));
    holder.cardNumber.setText(card.getCardNumber());
    // The expiry shows only month and year, with the month zero-padded to two digits.
    holder.expirationDate.setText(
        new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(card.getExpirationDate()));

    // An UNKNOWN type leaves the label empty; other names have underscores turned into spaces, so
    // a name like A_B shows as "A B".
    holder.cardType.setText(!cardTypeTmp.equals("UNKNOWN") ? cardTypeTmp.replace("_", " ") : "");

    // The flag comes from the shared bundle, so it is the same for every row: either all rows pay
    // on tap or none get a click listener.
    boolean fromCheckout = arguments.getBoolean("makeOrder", false);
    if (fromCheckout)
      holder.itemView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The card's transaction id is passed as the card token; the other four values come
              // from the bundle and travel unchanged to returnToOrdersPage on success.
              makePayment(
                  card.getTransactionId(),
                  arguments.getInt("save"),
                  arguments.getLong("takeAwayTime"),
                  arguments.getString("notes"),
                  arguments.getString("amount"));
            }
          });
    holder.itemView.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            // Removal needs confirmation; only the positive button starts it.
            AlertDialog.Builder deleteCardDialog = new AlertDialog.Builder(fragment.getActivity());
            deleteCardDialog
                .setTitle("Διαγραφή κάρτας;")
                .setMessage("Θέλετε σίγουρα να διαγράψετε την επιλεγμένη κάρτα;")
                .setPositiveButton(
                    fragment.getActivity().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // CreditCards gets the activity's cardsList RecyclerView, the bundle and
                        // the fragment, and performs the remove request with the user's
                        // credentials, the store id string and the card.
                        CreditCards creditCards =
                            new CreditCards(
                                fragment.getActivity(),
                                (RecyclerView) fragment
                                    .getActivity()
                                    .findViewById(R.id.cardsList),
                                arguments,
                                fragment);
                        // The user field is only set when a bundle was given, so this check keeps
                        // user from being read when the constructor left it null.
                        if (arguments != null) {
                          creditCards.execute(
                              "credit_card",
                              "remove",
                              user.getUsername(),
                              user.getPassword(),
                              fragment.getActivity().getString(R.string.store_id),
                              card);
                        }
                      }
                    })
                .setNegativeButton(
                    fragment.getActivity().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; the card is left untouched.
                        dialog.dismiss();
                      }
                    });
            deleteCardDialog.show();
            // Returning true keeps the long press from also counting as a click, which would pay
            // with the card being deleted.
            return true;
          }
        });
  }

  /**
   * Runs the three-step payment chain for one card. The amount must be a decimal integer string,
   * because it is parsed with Integer.parseInt in the second callback. Results come back only
   * through the callbacks: returnToOrdersPage on success and handleErrors on any failed step.
   */
  private void makePayment(
      String cardToken, int saveCard, long takeAwayTime, String notes, String amount) {

    // Two separate Retrofit services are used: PaySmartupService for the token and the
    // transaction, and VivaWalletRequests for the charge-token exchange.
    PaySmartupService paySmartupService =
        RetrofitClientInstance.getPaySmartupRetrofitInstance()
            .create(PaySmartupService.class);
    final VivaWalletRequests vivaWalletRequests =
        RetrofitClientInstance.getVivaWalletRetrofitInstance()
            .create(VivaWalletRequests.class);
    // Request body for the access token: the project id resource, the dev flag from Params and a
    // substore key.
    HashMap<String, Object> body = new HashMap<>();
    body.put("projectId", fragment.getContext().getString(R.string.pay_smartup_project_id));
    body.put("dev", Params.isDev());
    SharedPreferences storeSettingPrefs = fragment.getContext().getSharedPreferences("store_prefs", Context.MODE_PRIVATE);

    // The substore id comes from the "store_prefs" preferences and defaults to 0. For example, a
    // stored 12 gives "substore_12", and a missing value gives "substore_0".
    int substoreId = storeSettingPrefs.getInt("substore_id", 0);
    body.put("substoreId", "substore_" + substoreId);
    // The loader is shown before the first request, so every exit path below must reach
    // hideLoader, either directly or through handleErrors.
    showLoader();

    paySmartupService
        .getAccessToken(body)
        .enqueue(
            new Callback<GetAccessTokenResponse>() {

              @Override
              public void onResponse(
                  @NonNull Call<GetAccessTokenResponse> call,
                  @NonNull Response<GetAccessTokenResponse> response) {
                // A non-2xx reply for the access token ends the chain with the error page.
                if (!response.isSuccessful()) {
                  handleErrors();
                  return;
                }
                // Kept final because it is used twice: in the Bearer header of the next call and
                // inside MakeTransactionParams.
                final String accessToken = response.body().getAccessToken();
                Log.d("Main", "onResponse: done");
                // The card token is exchanged for a one-time charge token, authorised with the
                // access token as a Bearer header.
                Call<CardTokenToChargeTokenResponse> tokenCallObj =
                    vivaWalletRequests.getChargeTokenFromCardToken(
                        cardToken, "Bearer " + accessToken);
                tokenCallObj.enqueue(
                    new Callback<CardTokenToChargeTokenResponse>() {
                      @Override
                      public void onResponse(
                          @NonNull Call<CardTokenToChargeTokenResponse> call,
                          @NonNull final Response<CardTokenToChargeTokenResponse> tokenResponse) {
                        // The chain also ends when the user has already left the cards screen.
                        if (!tokenResponse.isSuccessful() || tokenResponse.body() == null
                            || fragment.getActivity() == null) {
                          handleErrors();
                          return;
                        }
                        Log.d("pay", "charge token received");
                        String chargeToken = tokenResponse.body().getChargeToken();

                        // Customer data comes from the user's name, email and mobile phone, with
                        // fixed values "el" and "GR".
                        MakeTransactionParams.CustomerData customerData =
                            new MakeTransactionParams.CustomerData(
                                user.getFirst_name() + " " + user.getLast_name(),
                                user.getEmail(),
                                user.getMobile_phone(),
                                "el",
                                "GR");
                        // The amount string is parsed to an int here, so "1250" becomes 1250; a
                        // non-numeric string throws inside this callback.
                        MakeTransactionParams makeTransactionParams =
                            new MakeTransactionParams(
                                accessToken,
                                chargeToken,
                                Integer.parseInt(amount),
                                customerData,
                                Params.isDev());
                        Call<MakeTransactionResult> makeTransactionResultCall =
                            paySmartupService.makeTransaction(makeTransactionParams);
                        makeTransactionResultCall.enqueue(
                            new retrofit2.Callback<MakeTransactionResult>() {
                              @Override
                              public void onResponse(
                                  @NonNull Call<MakeTransactionResult> call,
                                  @NonNull Response<MakeTransactionResult> response1) {
                                if (!response1.isSuccessful()
                                    || response1.body().getTransactionId() == null) {
                                  Log.d(TAG, "ERROR!");
                                  handleErrors();
                                  return;
                                }
                                // Success needs a 2xx status and a transaction id; the error
                                // field is logged.
                                Log.d(
                                    "Main",
                                    "onResponse: transactionId=" + response1.body().getTransactionId());
                                Log.d("Main", "onResponse: error=" + response1.body().getError());
                                // The loader is dismissed before the fragment switch, so the
                                // dialog does not outlive the cards screen.
                                hideLoader();
                                returnToOrdersPage(
                                    response1.body().getTransactionId(),
                                    amount,
                                    takeAwayTime,
                                    saveCard,
                                    notes);
                              }

                              // A network-level failure of the transaction call goes to the error
                              // page, the same as an unsuccessful reply.
                              @Override
                              public void onFailure(
                                  @NonNull Call<MakeTransactionResult> call, @NonNull Throwable t) {
                                Log.d("Main", "error on transaction: " + t.getLocalizedMessage());
                                handleErrors();
                              }
                            });
                      }

                      @Override
                      public void onFailure(
                          @NonNull Call<CardTokenToChargeTokenResponse> call,
                          @NonNull Throwable throwable) {
                        Log.d("Main", "onFailure: Error getting charge Token: " + throwable.getLocalizedMessage());
                        handleErrors();
                      }
                    });
              }

              // A failure to reach the token service also ends on the error page, without any
              // further request.
              @Override
              public void onFailure(
                  @NonNull Call<GetAccessTokenResponse> call, @NonNull Throwable throwable) {
                Log.d("Main", "onFailure: error=" + throwable.getLocalizedMessage());
                handleErrors();
              }
            });
  }

  /**
   * Shows Orders with "fromCards" set and the payment details. It first removes the "addCard" and
   * "cards" fragments if they exist, then replaces content_layout. commitAllowingStateLoss is used
   * because this runs from a network callback that can arrive after the activity saved its state,
   * where commit would throw IllegalStateException.
   */
  private void returnToOrdersPage(
      String transactionId, String amount, Long takeAwayTime, int saveCard, String notes) {
    Orders orders = new Orders();
    Bundle bundle = new Bundle();
    bundle.putBoolean("fromCards", true);
    bundle.putInt("save", saveCard);
    bundle.putLong("takeAwayTime", takeAwayTime);
    bundle.putString("notes", notes);
    bundle.putString("transactionId", transactionId);
    bundle.putString("transactionLog", "LOG");
    bundle.putString("amount", amount);
    orders.setArguments(bundle);
    // The cast requires the hosting activity to be Main.
    FragmentManager fm = ((Main) fragment.getActivity()).getSupportFragmentManager();
    Fragment cardFragmentTmp = fm.findFragmentByTag("addCard");
    Fragment cardsFragmentTmp = fm.findFragmentByTag("cards");
    if (cardFragmentTmp != null) {
      fm.beginTransaction().remove(cardFragmentTmp).commitAllowingStateLoss();
    }
    if (cardsFragmentTmp != null) {
      fm.beginTransaction().remove(cardsFragmentTmp).commitAllowingStateLoss();
    }
    fm.beginTransaction().replace(R.id.content_layout, orders).commitAllowingStateLoss();
  }

  /**
   * Sends the user to Orders with "cardsTransactionFailed" set. The loader is hidden first so the
   * dialog closes even when the fragment has been detached; in that case nothing else happens.
   * Only the "addCard" fragment is removed explicitly before content_layout is replaced.
   */
  private void handleErrors() {
    hideLoader();
    if (fragment.getActivity() == null) {
      return;
    }
    Orders orders = new Orders();
    Bundle bundle = new Bundle();
    bundle.putBoolean("cardsTransactionFailed", true);
    orders.setArguments(bundle);
    FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
    Fragment cardFragmentTmp = fm.findFragmentByTag("addCard");
    if (cardFragmentTmp != null) {
      fm.beginTransaction().remove(cardFragmentTmp).commitAllowingStateLoss();
    }
    fm.beginTransaction().replace(R.id.content_layout, orders).commitAllowingStateLoss();
  }

  /**
   * Builds a new indeterminate dialog on every call and overwrites the field, using the delivery
   * animation as its spinner.
   */
  private void showLoader() {
    vivaLoadingDialog = new ProgressDialog(fragment.getContext());
    vivaLoadingDialog.setIndeterminate(true);
    vivaLoadingDialog.setMessage("Loading...");
    vivaLoadingDialog.setIndeterminateDrawable(
        fragment.getContext().getResources().getDrawable(R.drawable.delivery_animation));
    vivaLoadingDialog.show();
  }

  /**
   * Clears the field only after dismissing a dialog that was showing; calling it again is
   * harmless.
   */
  private void hideLoader() {
    if (vivaLoadingDialog != null && vivaLoadingDialog.isShowing()) {
      vivaLoadingDialog.dismiss();
      vivaLoadingDialog = null;
    }
  }

  @Override
  public int getItemCount() {
    return cardsList.size();
  }

  /**
   * Caches the icon and three text views of one item_card row so binding does not search the
   * layout again.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    ImageView cardIcon;
    TextView cardNumber, cardType, expirationDate;

    public ViewHolder(View itemView) {
      super(itemView);

      cardIcon = itemView.findViewById(R.id.card_icon);
      cardNumber = itemView.findViewById(R.id.card_number);
      cardType = itemView.findViewById(R.id.card_type);
      expirationDate = itemView.findViewById(R.id.expiration_date);
    }
  }
}
