/*
 * Charges a card through the Viva transactions endpoint on a background thread, then shows the
 * Orders fragment with the result. The caller passes positional arguments to execute(), and
 * withAmount, set in the constructor, decides which slots hold the amount or order code, the card
 * data and the order extras. doInBackground copies save, takeAwayTime, notes, user and the card
 * fields into instance fields so that onPostExecute can read them on the main thread. A response
 * whose StatusId is "F" builds the success arguments for Orders and, for recurring payments,
 * starts CreditCards to store the card. Any other response, including a null one, goes through
 * transactionFailed.
 */
package requests;

import activities.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quick.and.easy.demo.R;

import fragments.Orders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import objects.GeneralObject;
import objects.Params;
import objects.SubStore;
import objects.User;
import objects.VivaDetails;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

/**
 * An AsyncTask runs only once, so each payment needs a new instance. The fields filled in
 * doInBackground are read later by onPostExecute.
 */
public class VivaPayment extends AsyncTask<Object, Void, JSONObject> {

    /**
     * This must be the Main activity, because onPostExecute and transactionFailed cast it to Main
     * to reach its fragment manager.
     */
    private Context ctx;
    /**
     * withAmount is fixed at construction and picks the argument layout. isRecurrentPayment comes
     * from an optional twelfth argument.
     */
    private boolean withAmount, isRecurrentPayment;
    /**
     * expirationDate and cardNumber are filled only in the card layout, when withAmount is false.
     * notes is filled in both layouts.
     */
    private String cardNumber, expirationDate, notes;

    /**
     * save and takeAwayTime are read from the arguments and passed unchanged to Orders as bundle
     * extras on success.
     */
    private int save;
    private long takeAwayTime;
    /**
     * Stays null if onPreExecute ran off the main looper, so every dismiss checks for null first.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept after doInBackground because onPostExecute needs the username and password for
     * CreditCards.
     */
    private User user;

    /**
     * The weak reference is dereferenced at once, so ctx holds the context directly for the life
     * of the task.
     */
    public VivaPayment(Context context, boolean withAmount) {
        WeakReference<Context> weakRefCtx = new WeakReference<>(context);
        setContext(weakRefCtx.get());
        this.withAmount = withAmount;
    }


    @Override
    protected void onPreExecute() {
        // AsyncTask calls onPreExecute on the thread that called execute(), so the dialog is built
        // only when that thread is the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
            progressDialog.show();
        }
    }

    @Override
    protected JSONObject doInBackground(Object... parameters) {
        // Amount layout: 0 installments, 1 amount, 2 merchantTrns, 3 customerTrns, 4 User, 5
        // transaction id or JSON, 6 save (Integer), 7 takeAwayTime (Long), 8 notes. Card layout: 1
        // order code, 5 card token, 6 expiry, 7 card number, 8 save, 9 takeAwayTime, 10 notes.
        String installments = parameters[0].toString();

        /**
         * If withAmount, parameters[1] is amount and parameters[5] holds the transactionId.
         * If not, parameters[1] is orderCode.
         *
         */

        String amount = "", orderCode = "", transactionId = "", creditCard = "";

        if (withAmount) {
            amount = parameters[1].toString();
        } else {
            orderCode = parameters[1].toString();
        }
        String merchantTrns = parameters[2].toString();

        String customerTrns = parameters[3].toString();

        user = (User) parameters[4];

        if (withAmount) {
            JSONObject jsonObject = new JSONObject();
            GeneralObject generalObject = (GeneralObject) Tools.loadObj(ctx, "generalObject");
            for (SubStore subStore : generalObject.getStartObj().getSubStores()) {
                SharedPreferences prefs = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
                int substore_id = prefs.getInt("substore_id", -1);
                if (substore_id == subStore.getSubstore_id()) {
                    VivaDetails vivaDetails = subStore.getVivaDetails();
                }
            }
            // Boolean.valueOf accepts "true" in any case, and then the id is read from the
            // transaction_id key of a JSON argument. If that argument is unparseable or null,
            // transactionId stays empty and the URL ends in "transactions/".
            if (Boolean.valueOf(ctx.getString(R.string.different_viva_per_substore))) {
                try {
                    jsonObject = new JSONObject(parameters[5].toString());
                    transactionId = jsonObject.getString("transaction_id");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // Without per-substore details, the argument text itself is the transaction id.
                transactionId = parameters[5].toString();
            }

        } else {
            creditCard = parameters[5].toString();
            expirationDate = parameters[6].toString();
            cardNumber = parameters[7].toString();
        }

        // These casts unbox, so the slots must hold an Integer and a Long. A null or any other
        // type throws and aborts the task.
        save = (int) parameters[withAmount ? 6 : 8];
        takeAwayTime = (long) parameters[withAmount ? 7 : 9];
        notes = parameters[withAmount ? 8 : 10].toString();

        isRecurrentPayment = false;
        // The recurring flag is read only when exactly twelve arguments are passed. Any other
        // count leaves it false.
        if (parameters.length == 12) {
            isRecurrentPayment = (boolean) parameters[11];
        }

        // Tools.getQuery turns these pairs into a JSON body and wraps the CreditCard value as a
        // nested object with a Token field.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("Installments", installments));
        // The amount layout sends only Amount. The order layout sends the order code, the card
        // token and a source code, plus AllowsRecurring when requested.
        if (withAmount) {
            nameValuePairs.add(new BasicNameValuePair("Amount", amount));
        } else {
            nameValuePairs.add(new BasicNameValuePair("SourceCode", "Smartup"));
            nameValuePairs.add(new BasicNameValuePair("OrderCode", orderCode));
            nameValuePairs.add(new BasicNameValuePair("CreditCard", creditCard));
            if (isRecurrentPayment) {
                nameValuePairs.add(new BasicNameValuePair("AllowsRecurring", "true"));
            }
        }
        nameValuePairs.add(new BasicNameValuePair("MerchantTrns", merchantTrns));
        nameValuePairs.add(new BasicNameValuePair("CustomerTrns", customerTrns));
        nameValuePairs.add(new BasicNameValuePair("ActionUser", user.getUsername()));
        nameValuePairs.add(new BasicNameValuePair("FullName", user.getFirst_name() + " " + user.getLast_name()));
        nameValuePairs.add(new BasicNameValuePair("Email", user.getEmail()));
        nameValuePairs.add(new BasicNameValuePair("Phone", user.getMobile_phone()));

        /**
         * The transaction id goes in the url.
         *
         */

        JSONObject jsonObject = null;

        SharedPreferences sharedPreferences = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        // The default here is 0, so a device with no stored substore asks returnVivaDetails for
        // the resources ending in _0 when per-substore details are on.
        int substore_id = sharedPreferences.getInt("substore_id", 0);

        VivaDetails vivaDetails = Tools.returnVivaDetails(ctx, substore_id);
        String merchantId = vivaDetails.getMerchantId();
        String apiKey = vivaDetails.getApiKey();
        String publicKey = vivaDetails.getPublicKey();

        try {
            // The transaction id goes into the path. vivaPost returns an empty string on any
            // failure, JSONObject rejects it, and jsonObject stays null, which sends onPostExecute
            // to the failure path.
            jsonObject = new JSONObject(Tools.vivaPost(Params.getVivaURL() + "transactions/" + transactionId, nameValuePairs, merchantId, apiKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("TRANSACTION ID IN URL: " + transactionId);
        System.out.println("TRANSACTION RESULT: " + jsonObject);

        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        try {
            // Only StatusId "F" counts as success. A response without StatusId throws
            // JSONException, and the catch below also shows the failure screen.
            if (jsonObject != null && jsonObject.getString("StatusId").equals("F")) {

                if (isRecurrentPayment) {
                    // Stores the card under the new TransactionId, together with the expiry and
                    // card number captured in doInBackground. The store id comes from resources.
                    new CreditCards(ctx).execute("credit_card", "add", user.getUsername(), user.getPassword(), ctx.getString(R.string.store_id), null, jsonObject.getString("TransactionId"), expirationDate, cardNumber);
                }

                Orders orders = new Orders();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromCards", true);
                bundle.putInt("save", save);
                bundle.putLong("takeAwayTime", takeAwayTime);
                bundle.putString("notes", notes);
                // The whole response JSON is passed as transactionLog, next to the id and amount
                // read from it.
                bundle.putString("transactionLog", jsonObject.toString());
                bundle.putString("transactionId", jsonObject.getString("TransactionId"));
                bundle.putString("amount", jsonObject.getString("Amount"));

                /**
                 * Removes the addCard and cards fragments, if present, before showing the orders.
                 * */

                orders.setArguments(bundle);

                // The cast fails unless ctx is the Main activity.
                FragmentManager fragmentManager = ((Main) ctx).getSupportFragmentManager();
                Fragment checkFragment = fragmentManager.findFragmentByTag("addCard");
                Fragment cardsFragment = fragmentManager.findFragmentByTag("cards");

                // Each removal is a separate transaction committed with state loss allowed, so it
                // does not throw after the activity state has been saved.
                if (checkFragment != null) {
                    fragmentManager.beginTransaction().remove(checkFragment).commitAllowingStateLoss();
                }

                if (cardsFragment != null) {
                    fragmentManager.beginTransaction().remove(cardsFragment).commitAllowingStateLoss();
                }

                // Orders replaces whatever content_layout holds, after the card fragments have
                // been removed.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_layout, orders)
                        .commitAllowingStateLoss();

            } else {
                transactionFailed();
            }

            // The dialog is dismissed after either branch. The catch repeats this because a
            // JSONException skips this line.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            transactionFailed();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shows Orders with only the cardsTransactionFailed flag. Unlike the success path, it looks up
     * and removes only the addCard fragment before the replace.
     */
    private void transactionFailed() {

        Orders orders = new Orders();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cardsTransactionFailed", true);

        orders.setArguments(bundle);

        FragmentManager fragmentManager = ((Main) ctx).getSupportFragmentManager();
        Fragment checkFragment = fragmentManager.findFragmentByTag("addCard");

        if (checkFragment != null) {
            fragmentManager.beginTransaction().remove(checkFragment).commitAllowingStateLoss();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.content_layout, orders)
                .commitAllowingStateLoss();
    }

    /**
     * The context given here must still be a Main activity when onPostExecute runs.
     */
    public void setContext(Context ctx) {
        this.ctx = ctx;
    }
}
