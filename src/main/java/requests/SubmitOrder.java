/*
 * Sends the basket as an order (action order) on a background thread, or only prices it, and
 * returns the parsed reply, or null when the reply is not valid JSON. Every request value comes
 * from the constructor; the execute arguments are not read. Optional fields are added only when
 * set: only_calc=1 when onlyCalc is true, save=1 only when save is exactly 1, transaction_log only
 * for payment type "viva", and take_away_time only when it is non-zero.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class SubmitOrder extends AsyncTask<String, Void, JSONObject> {

    private Context c;
    private String userName, password;
    private int addressId, langId, save;
    private String notes;
    private boolean onlyCalc;
    /**
     * Zero means no take-away time; any other value is sent as its decimal text.
     */
    private final long takeAwayTime;
    private String baseLink;
    private String paymentType;
    private String transactionLog;

    public SubmitOrder(Context c, String baseLink, String userName, String password, int addressId, String notes, int save, int substoreId, int langId, boolean onlyCalc, long takeAwayTime, String paymentType, String transactionLog) {
        this.baseLink = baseLink;
        this.addressId = addressId;
        this.langId = langId;
        this.onlyCalc = onlyCalc;
        this.takeAwayTime = takeAwayTime;
        this.c = c;
        this.password = password;
        this.userName = userName;
        this.notes = notes;
        this.save = save;
        this.paymentType = paymentType;
        this.transactionLog = transactionLog;
    }


    @Override
    protected JSONObject doInBackground(String... params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // The store id is read from string resources, so c must be a live Context when this runs.
        nameValuePairs.add(new BasicNameValuePair("store_id", c.getString(R.string.store_id)));
        nameValuePairs.add(new BasicNameValuePair("username", userName));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("address_id", String.valueOf(addressId)));
        nameValuePairs.add(new BasicNameValuePair("notes", notes));
        nameValuePairs.add(new BasicNameValuePair("lang_id", String.valueOf(langId)));
        nameValuePairs.add(new BasicNameValuePair("action", "order"));
        if(onlyCalc)
            nameValuePairs.add(new BasicNameValuePair("only_calc", "1"));
        if(save == 1)
            nameValuePairs.add(new BasicNameValuePair("save", String.valueOf(1)));
        nameValuePairs.add(new BasicNameValuePair("payment_type", paymentType));
        // paymentType must not be null, or equals throws NullPointerException here before the
        // request is sent.
        if (paymentType.equals("viva")) {
            nameValuePairs.add(new BasicNameValuePair("transaction_log", transactionLog));
        }
        if (takeAwayTime != 0) {
            nameValuePairs.add(new BasicNameValuePair("take_away_time", String.valueOf(takeAwayTime)));
        }
        String jsonString = Tools.getJson2(baseLink,nameValuePairs);

        // Stays null when parsing fails, and onPostExecute passes that on without any check.
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj;
    }
    @Override
    protected void onPostExecute(JSONObject jObj) {
        super.onPostExecute(jObj);

    }
    @Override
    protected void onPreExecute() {
    }
}
