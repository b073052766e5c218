/*
 * Sends profile changes (action user_update) and, when the reply carries the user, saves the
 * refreshed User with its addresses locally under the key "User". doInBackground reads seven
 * strings in a fixed order, posts them with the store id, and builds a User from reply fields plus
 * the username and password that were sent. onPostExecute saves that User through Tools.saveObj,
 * or logs an error when the result is null. The Context is held weakly and read in both phases.
 */
package requests;

import activities.Main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quick.and.easy.demo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import objects.Address;
import objects.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class UpdateUserData extends AsyncTask<String, Void, Object> {

    /**
     * get() returns null once the context has been collected, so the context must still be alive
     * whenever either phase runs.
     */
    private WeakReference<Context> activityReference;

    public UpdateUserData(Context cts) {
        activityReference = new WeakReference<>(cts);
    }


    @Override
    protected void onPreExecute() {
    }
    @Override
    protected User doInBackground(String... params) {

        Context context = activityReference.get();

        // Arguments arrive in this order: username, password, old password, first name, last name,
        // mobile phone, phone; fewer than seven throw ArrayIndexOutOfBoundsException.
        String username = params[0];
        String password = params[1];
        String oldPassword = params[2];
        String firstName = params[3];
        String lastName = params[4];
        String mobilePhone = params[5];
        String phone = params[6];

        String url = objects.Params.getBaseLink();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("old_password", oldPassword));
        nameValuePairs.add(new BasicNameValuePair("first_name", firstName));
        nameValuePairs.add(new BasicNameValuePair("last_name", lastName));
        nameValuePairs.add(new BasicNameValuePair("mobile_phone", mobilePhone));
        nameValuePairs.add(new BasicNameValuePair("phone", phone));
        nameValuePairs.add(new BasicNameValuePair("store_id", context.getString(R.string.store_id)));
        nameValuePairs.add(new BasicNameValuePair("action", "user_update"));

        String jsonString = Tools.getJson2(url,nameValuePairs);

        try {
            JSONObject jObj = new JSONObject(jsonString);
            // A "username" key is the success test; any other reply leads to a null result.
            if(jObj.has("username")) {
                // The stored user keeps the username and password sent in the request, not values
                // from the reply.
                User us = new User(jObj.getInt("user_id"), username, password, jObj.getString("first_name"), jObj.getString("last_name")
                        , jObj.getString("email"), jObj.getString("mobile_phone"), jObj.getString("phone"));

                ArrayList<Address> addresses = new ArrayList<>();
                JSONArray adressesJson = jObj.getJSONArray("addresses");
                for(int i=0; i< adressesJson.length(); i++) {
                    JSONObject address = adressesJson.getJSONObject(i);
                    // Each address must have all ten keys; one missing key throws JSONException,
                    // which drops the whole result and returns null.
                    addresses.add(new Address(address.getInt("address_id"), address.getString("address"), address.getString("friendly_name"),
                            address.getString("postal_code"), address.getString("bell_name"), address.getString("floor"),
                            address.getString("city"), address.getString("region"), address.getDouble("longitude"), address.getDouble("latitude")));
                }
                us.setAddresses(addresses);

                return us;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
    @Override
    protected void onPostExecute(Object object) {
        if (object != null) {
            User user = (User) object;
            Context context = activityReference.get();
            // The cast needs the context to be a Main activity, otherwise ClassCastException is
            // thrown.
            Tools.saveObj(user, ((Main)context).getBaseContext(),"User");
        } else {
            Log.e("error", "error updating user property");
        }
    }
}
