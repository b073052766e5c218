/*
 * Asks the Viva payment service to cancel or refund a transaction for a given amount, then tells
 * the user whether it worked. doInBackground takes transaction id, amount, user and substore from
 * the execute arguments, looks up the merchant id and API key for the substore id saved in
 * "store_prefs", and calls Tools.vivaCancel. onPostExecute treats a StatusId of "F" as success and
 * shows a toast; any other result opens the failure dialog. That dialog offers Try again, which
 * starts a new VivaCancel with timeCalled one higher, until timeCalled exceeds 2, after which it
 * offers to call the store.
 */
package requests;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.quick.and.easy.demo.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.yarolegovich.lovelydialog.ViewConfigurator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import objects.GeneralObject;
import objects.SubStore;
import objects.User;
import objects.VivaDetails;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class VivaCancel extends AsyncTask<Object, Void, JSONObject> {

    private ProgressDialog dlog;
    private Context ctx;
    private String transactionId;
    private int amount;
    private User user;
    /**
     * Built once per task with a red header and no cancel; its message and buttons are set later
     * in showRefundFailedDialog.
     */
    private final LovelyStandardDialog refundErrorDialog;
    /**
     * Number of attempts so far; compared with 2 to choose between retry and contact options.
     */
    private int timeCalled;
    private SubStore substore;
    private SharedPreferences storePrefs;

    public VivaCancel(Context context, int timeCalled) {
        WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
        setContext(contextWeakReference.get());
        this.timeCalled = timeCalled;

        refundErrorDialog = new LovelyStandardDialog(context);
        refundErrorDialog.setTopColor(Color.RED)
                .setIcon(R.drawable.exclamation_white)
                .setTopTitleColor(Color.WHITE)
                .setCancelable(false)
                .setTopTitle(context.getString(R.string.refund))
                .configureView(new ViewConfigurator<View>() {
            @Override
            public void configureView(View view) {
                LinearLayout vg = (LinearLayout) view;
                // Pads the first child of the dialog's view, converting 5 dp and 10 dp to pixels.
                vg.getChildAt(0).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));
            }
        });
    }

    @Override
    protected void onPreExecute() {
        // The progress dialog is created only on the main looper; otherwise dlog stays null, which
        // is why onPostExecute checks it before dismissing.
        if(Looper.myLooper()==Looper.getMainLooper()) {
            dlog = new ProgressDialog(ctx);
            dlog.setIndeterminate(true);
            dlog.setMessage(ctx.getString(R.string.cancelling_transaction));
            dlog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
            dlog.show();
        }
    }
    @Override
    protected JSONObject doInBackground(Object[] params) {
        // Argument order is transaction id (any object, via toString), amount as an Integer, User,
        // SubStore; the retry passes the same order.
        transactionId = params[0].toString();
        amount = (Integer) params[1];
        user = (User) params[2];
        substore = (SubStore) params[3];

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("ActionUser", user.getUsername()));

        SharedPreferences pref = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        // Defaults to 0 when no substore has been chosen.
        int selectcStoreId = pref.getInt("substore_id", 0);
        VivaDetails vivaDetails = Tools.returnVivaDetails(ctx, selectcStoreId);
        String merchantId = vivaDetails.getMerchantId();
        String password = vivaDetails.getApiKey();


        JSONObject transaction = null;
        try {
            // For transaction "abc" and amount 1250 this builds the Viva URL followed by
            // "transactions/abc?amount=1250".
            String url = objects.Params.getVivaURL() + "transactions/" + transactionId + "?amount=" + amount;
            // A parse failure leaves transaction null, which onPostExecute treats as a failed
            // refund.
            transaction = new JSONObject(Tools.vivaCancel(url, nameValuePairs, merchantId, password));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("TRANSACTION RESULT: " + transaction);
        return transaction;
    }
    @Override
    protected void onPostExecute(JSONObject transaction) {
       try {
           // getString throws when StatusId is missing, which lands in the catch below and also
           // shows the failure dialog.
           if (transaction != null && transaction.getString("StatusId").equals("F")) {
               Tools.showToast((Activity) ctx, ctx.getString(R.string.refund_success));
           } else {
               showRefundFailedDialog();
           }

           if (dlog != null && dlog.isShowing()) {
               dlog.dismiss();
           }
       } catch (JSONException e) {
           e.printStackTrace();
           if (dlog != null && dlog.isShowing()) {
               dlog.dismiss();
           }
           showRefundFailedDialog();
       }

    }

    /**
     * Chooses message and buttons from timeCalled; a task created with 2 still offers Try again,
     * and that retry, at 3, offers contact instead.
     */
    private void showRefundFailedDialog() {
        String message = ctx.getString(R.string.refund_failed);
        // after repeated failures, offer to contact the store instead of retrying
        if (timeCalled > 2) {
            storePrefs = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
            // Defaults to -1 here; if no substore matches, substore keeps the one passed to
            // execute.
            int substoreId = storePrefs.getInt("substore_id", -1);
            GeneralObject generalObject = (GeneralObject) Tools.loadObj(ctx, "generalObject");
            // Copies the substores of the cached object stored under "generalObject".
            List<SubStore> allSubStores = new ArrayList<SubStore>() {{
                addAll(generalObject.getStartObj().getSubStores());
            }};
            for (SubStore s : allSubStores) {
                if (substoreId == s.getSubstore_id()) {
                    substore = s;
                    break;
                }
            }


            message = ctx.getString(R.string.refund_failed_contact_store);
            if(substore != null) {
                // Shown only when a substore is known; ACTION_DIAL opens the dialer with its phone
                // number without placing the call.
                refundErrorDialog.setNeutralButton(ctx.getString(R.string.contact), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + substore.getTelephone()));
                        ctx.startActivity(intent);
                    }
                });

            }

            refundErrorDialog.setPositiveButton(ctx.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refundErrorDialog.dismiss();
                }
            });
        } else {
            refundErrorDialog.setPositiveButton(R.string.try_again_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retries with the same transaction, amount, user and substore from this run.
                    new VivaCancel(ctx, timeCalled + 1).execute(transactionId, amount, user, substore);
                }
            });
        }
        refundErrorDialog.setMessage(message).show();
    }

    public void setContext(final Context context) {
        ctx =context;
    }

}
