/*
 * Updates one saved delivery address. doInBackground posts "address_update" with every field of
 * the given Address, the user's credentials and the store id. It returns a new Address built from
 * the server's reply, or null when the reply is not JSON, lacks a key or carries an empty address.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import objects.Address;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class ModifyAddress extends AsyncTask<String, Void, Object> {
    private Address address;
    private String baseLink;
    String userName;
    String password;
    int storeId;
    private Context ctx;

    public ModifyAddress(Context ctx, String baseLink, Address address,
                         String userName, String password, int storeId) {
        this.ctx = ctx;
        this.baseLink = baseLink;
        this.address = address;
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
                .valueOf(address.getId())));
        passedParams.add(new BasicNameValuePair("friendly_name",
                address.getFriendlyName()));
        passedParams.add(new BasicNameValuePair("address",
                address.getName()));
        passedParams.add(new BasicNameValuePair("postal_code",
                address.getPostal()));
        passedParams.add(new BasicNameValuePair("city", address
                .getCity()));
        passedParams.add(new BasicNameValuePair("region",
                address.getRegion()));
        passedParams.add(new BasicNameValuePair("bell_name",
                address.getBellName()));
        passedParams.add(new BasicNameValuePair("floor",
                address.getFloorNumber()));
        // The coordinates are narrowed to float before formatting, so the sent text has only float
        // precision, about seven significant digits.
        passedParams.add(new BasicNameValuePair("longitude", String
                .valueOf((float) address.getLon())));
        passedParams.add(new BasicNameValuePair("latitude", String
                .valueOf((float) address.getLat())));
        passedParams.add(new BasicNameValuePair("password", password));
        passedParams.add(new BasicNameValuePair("username", userName));
        passedParams.add(new BasicNameValuePair("store_id", String
                .valueOf(storeId)));
        passedParams.add(new BasicNameValuePair("action", "address_update"));

        String json = Tools.getJson2(baseLink, passedParams);
        try {
            JSONObject jObject = new JSONObject(json);

            // An empty "address" in the reply means no update and gives null; a missing key throws
            // and also gives null through the catch.
            if (!jObject.getString("address").equals("")) {
                return new Address(jObject.getInt("address_id"),
                        jObject.getString("address"),
                        jObject.getString("friendly_name"),
                        jObject.getString("postal_code"),
                        jObject.getString("bell_name"),
                        jObject.getString("floor"), jObject.getString("city"),
                        jObject.getString("region"),
                        jObject.getDouble("longitude"),
                        jObject.getDouble("latitude"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
