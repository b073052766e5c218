/*
 * Runs one saved-card request against the store server on a background thread, for one of three
 * operations: list, add or remove. onPreExecute shows a blocking progress dialog and binds the
 * card adapter. doInBackground reads the operation and credentials from its positional arguments,
 * looks up the payment details of the selected sub-store and posts the form fields. onPostExecute
 * fills the shared card list for a listing, or reloads the cards screen after a removal, and then
 * dismisses the dialog. The card list and adapter exist only with the four-argument constructor,
 * so a listing only updates the screen when that constructor was used.
 */
package requests;

import activities.Main;

import adapters.CardsAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import fragments.CardsFragment;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import objects.Card;
import objects.GeneralObject;
import objects.Params;
import objects.SubStore;
import objects.VivaDetails;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

/**
 * This class lists, adds or removes the user's saved credit cards
 */
public class CreditCards extends AsyncTask<Object, Void, JSONObject> {

    private Context ctx;
    private String username;
    private String password;
    private ProgressDialog dlog;
    /**
     * Backing list shared with the adapter; onPostExecute appends the parsed cards here and then
     * notifies the adapter.
     */
    private List<Card> cardsList;
    private CardsAdapter adapter;
    private RecyclerView cardsListView;
    private Bundle arguments;
    /**
     * True when the screen was opened to pick a card for an order (bundle flag makeOrder); in that
     * case the empty-list message stays hidden.
     */
    private boolean fromOrder = false;
    /**
     * Set from the second task argument in doInBackground and read again in onPostExecute to
     * choose how the result is handled.
     */
    private String operation;
    private char[] cardNumberArray;
    private Card card;
    private Fragment fragment;

    /**
     * Constructor method when all arguments are provided
     *
     * @param context   Context of the application
     * @param cardsListView   List view that shows the cards
     * @param arguments   Arguments of the cards screen
     * @param fragment   Fragment that hosts the cards list
     */
    public CreditCards(Context context, RecyclerView cardsListView, Bundle arguments, Fragment fragment) {
        // The arguments bundle must be non-null, because the makeOrder flag is read from it below.
        Context ctx = new WeakReference<>(context).get();
        this.setContext(ctx);
        this.cardsList = new ArrayList<>();
        this.adapter = new CardsAdapter(fragment, cardsList, arguments);
        this.cardsListView = cardsListView;
        this.arguments = arguments;
        this.fromOrder = arguments.getBoolean("makeOrder", false);
    }

    /**
     * Constructor method with minimum an argument
     *
     * @param context   Context of the application
     */
    public CreditCards(Context context) {
        Context cxt = new WeakReference<>(context).get();
        this.setContext(cxt);
    }

    private VivaDetails currentVivaDetails;

    @Override
    protected void onPreExecute() {
        dlog = new ProgressDialog(ctx);
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
        dlog.setCancelable(false);
        dlog.show();

        // Bind the adapter to the list view when one was given
        if (cardsListView != null){
            cardsListView.setAdapter(adapter);
        }
    }

    @Override
    protected JSONObject doInBackground(Object... urls) {
        JSONObject result = new JSONObject();

        // Cleared first, then set from the sub-store whose id matches substore_id in store_prefs;
        // with no saved id (-1) or no match it stays null.
        currentVivaDetails = null;

        // Requires a GeneralObject saved earlier under generalObject, which holds the sub-store
        // list searched below.
        List<SubStore> subStores = ((GeneralObject)Tools.loadObj(this.ctx, "generalObject")).getStartObj().getSubStores();
        int substoreID = this.ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE).getInt("substore_id", -1);

        for (SubStore subStore : subStores) {
            if (substoreID == subStore.getSubstore_id()) {
                currentVivaDetails = subStore.getVivaDetails();
                break;
            }
        }

        String baseLink = Params.getBaseLink();
        // Arguments are positional: 0 action, 1 operation (list, add or remove), 2 username, 3
        // password, 4 store id, 5 a Card, and for add also 6 transaction id, 7 expiration date and
        // 8 full card number.
        String action = urls[0].toString();
        this.operation = urls[1].toString();
        this.username = urls[2].toString();
        this.password = urls[3].toString();
        String storeID = urls[4].toString();
        this.card = (Card) urls[5];

        String cardTransactionID = "";
        String cardExpirationDate = "";
        String cardNumber = "";

        if (operation.equals("add")) {
            JSONObject viva_details = new JSONObject();
            try {
                // A null currentVivaDetails raises a NullPointerException here, and the catch
                // below absorbs it.
                viva_details.put("viva_public_key", currentVivaDetails.getPublicKey()).put("transaction_id", urls[6].toString());
            } catch (JSONException | NullPointerException ex) {
                ex.printStackTrace();
            }

            cardTransactionID = urls[6].toString();
            cardExpirationDate = urls[7].toString();
            // The number needs at least 12 characters: positions 4 to 11 are overwritten, so
            // 1234567812345678 becomes 1234********5678 and only the first and last four digits
            // are sent.
            this.cardNumberArray = urls[8].toString().toCharArray();
            // Mask the middle digits of the card number
            for (int i = 4; i < 12; i++) {
                this.cardNumberArray[i] = '*';
            }
            StringBuilder sb = new StringBuilder();
            for (char digit : cardNumberArray) {
                sb.append(digit);
            }
            cardNumber = sb.toString();
        }

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("action", action));
        nameValuePairs.add(new BasicNameValuePair("operation", operation));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("store_id", storeID));
        if (operation.equals("remove")){
            // Removal identifies the card by the id of the Card passed as argument 5, so that
            // argument must be non-null for remove.
            nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(card.getId())));
        }
        if (operation.equals("add")){
            nameValuePairs.add(new BasicNameValuePair("transaction_id", cardTransactionID));
            SimpleDateFormat sdfr = new SimpleDateFormat("yy-MM-dd");
            try {
                // Converts year-MM-dd to MM-yyyy, e.g. 27-03-31 (the card form's two-digit year)
                // or 2027-03-31 becomes 03-2027; on a parse failure the expiration_date field is
                // left out.
                Date date = sdfr.parse(cardExpirationDate);
                SimpleDateFormat s = new SimpleDateFormat("MM-yyyy" ,Locale.getDefault());
                cardExpirationDate = s.format(date);
                nameValuePairs.add(new BasicNameValuePair("expiration_date", cardExpirationDate));
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            nameValuePairs.add(new BasicNameValuePair("card_number", cardNumber));
        }

        try {
            // A JSON parse failure leaves result empty: no cards and no success status.
            result = new JSONObject(Tools.getJson2(baseLink, nameValuePairs));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (adapter != null && operation.equals("list")) {
            try {
                // getJSONArray throws when cards is missing, so the catch leaves the list empty; a
                // bad entry stops the loop but keeps the cards parsed before it.
                JSONArray cards = result.getJSONArray("cards");

                if (cards != null) {
                    for (int i = 0; i < cards.length(); i++) {
                        JSONObject item = cards.getJSONObject(i);
                        // Expiration dates are read back in the MM-yyyy form that add sends, for
                        // example 03-2027.
                        cardsList.add(new Card(item.getInt("id"), item.getString("card_number"), new SimpleDateFormat("MM-yyyy").parse(item.getString("expiration_date")), item.getString("transaction_id"), item.getInt("user_id")));
                    }
                }
            } catch (JSONException | ParseException ex) {
                ex.printStackTrace();
            }
            for (Card card : cardsList) {
                System.out.println(card.toString());
            }
            if (cardsList.isEmpty() && !fromOrder) {
                ((Activity) ctx).findViewById(R.id.card_list_empty_message).setVisibility(View.VISIBLE);
            } else {
                ((Activity) ctx).findViewById(R.id.card_list_empty_message).setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        }

        // optString gives an empty string when status is absent, so a failed or unparsable
        // response skips the reload.
        if (result.optString("status").equals("success") && operation.equals("remove")) {
            // reload the cards fragment after a card was removed
            // commitAllowingStateLoss lets the swap proceed even if the activity already saved its
            // state.
            Fragment cards = new CardsFragment();
            // Passing the same arguments keeps the makeOrder flag for the reloaded screen, whose
            // new task lists the cards again.
            cards.setArguments(this.arguments);

            ((Main) this.ctx).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mainrl, cards, "cards")
                    .commitAllowingStateLoss();
        }

        // The dialog is dismissed last, after both result branches, whatever the operation.
        if (dlog != null) {
            if (dlog.isShowing()) {
                dlog.dismiss();
            }

        }

    }

    /**
     * Set the context of the application
     *
     * @param ctx   Context of the application
     * @see Context
     */
    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

}
