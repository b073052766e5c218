/*
 * Removes a saved address. doInBackground posts "address_remove" with the address id, the
 * credentials and the store id. It returns "success" when the reply parses as JSON and its raw
 * text contains "success", and "fail" otherwise.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class RemoveAddress extends AsyncTask<String, Void, Object> {
    private int addressId;
    private String baseLink;
    String userName;
    String password;
    private int storeId;
    private Context ctx;

    public RemoveAddress(Context ctx, String baseLink, int addressId,
                         String userName, String password, int storeId) {
        this.ctx = ctx;
        this.baseLink = baseLink;
        this.addressId = addressId;
        this.userName = userName;
        this.password = password;
        this.storeId = storeId;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(String... params) {

        List<NameValuePair> passedParams = new ArrayList<NameValuePair>();
        passedParams.add(new BasicNameValuePair("address_id", String
                .valueOf(addressId)));
        passedParams.add(new BasicNameValuePair("password", password));
        passedParams.add(new BasicNameValuePair("username", userName));
        passedParams.add(new BasicNameValuePair("store_id", String
                .valueOf(storeId)));
        passedParams.add(new BasicNameValuePair("action", "address_remove"));

        String json = Tools.getJson2(baseLink, passedParams);
        try {
            // throws if the response is not valid JSON
            new JSONObject(json);
            // The test searches the whole reply text, so "success" appearing in any key or value
            // counts, whatever the reply's structure.
            if (json.contains("success"))
                return "success";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "fail";
    }
}
