/*
 * Logs a user in. doInBackground posts "user_login" with the username, password and store id, plus
 * the OneSignal subscription user id when privacy consent was given. From the reply it builds a
 * User with its flags and saved addresses. It returns that User, or null when the reply is not
 * JSON or lacks any required key.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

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

public class Login extends AsyncTask<String, Void, Object> {
    private String userName;
    private String password;
    private String baseLink;
    private int storeId;
    private Context ctx;

    public Login(Context ctx, String baseLink, String password,
                 String userName, int storeId, int page) {
        this.baseLink = baseLink;
        this.password = password;
        this.userName = userName;
        this.storeId = storeId;
        this.ctx = ctx;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(String... params) {

        List<NameValuePair> passedParams = new ArrayList<NameValuePair>();
        passedParams.add(new BasicNameValuePair("username", userName));
        passedParams.add(new BasicNameValuePair("password", password));
        passedParams.add(new BasicNameValuePair("store_id", String
                .valueOf(storeId)));
        passedParams.add(new BasicNameValuePair("action", "user_login"));

        // The push id is sent only after the user has granted OneSignal privacy consent; a missing
        // subscription id is sent as "".
        if(OneSignal.userProvidedPrivacyConsent()) {
            OSPermissionSubscriptionState device = OneSignal.getPermissionSubscriptionState();
            String userId = device.getSubscriptionStatus().getUserId();
            if(userId == null) {
                userId = "";
            }
            passedParams.add(new BasicNameValuePair("hwid", userId));
            System.out.println("HW ID: " + userId);
        }

        String json = Tools.getJson2(baseLink, passedParams);
        try {
            JSONObject jObject = new JSONObject(json);
            User usr = null;
            // getString throws when "username" is absent rather than returning null, so a
            // failed-login reply lands in the catch and the task returns null.
            if (jObject.getString("username") != null) {
                int flags = 0;
                // The "flags" value is required; it ends up in setIsEmployee below.
                int regStatus = jObject.getInt("flags");

                if (regStatus == 1) {
                    flags = jObject.getInt("flags");
                } else {
                    flags = jObject.getInt("flags");
                }
                // The User keeps the password this task was given, not one from the reply.
                usr = new User(jObject.getInt("user_id"),
                        jObject.getString("username"), password,
                        jObject.getString("first_name"),
                        jObject.getString("last_name"),
                        jObject.getString("email"),
                        jObject.getString("mobile_phone"),
                        jObject.getString("phone"));
                ArrayList<Address> addrs = new ArrayList<>();
                // Every address needs all ten keys; one missing key discards the whole login
                // result. Note that longitude comes before latitude in the constructor.
                JSONArray jArr = jObject.getJSONArray("addresses");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jO = jArr.getJSONObject(i);

                    Address a = new Address(jO.getInt("address_id"),
                            jO.getString("address"),
                            jO.getString("friendly_name"),
                            jO.getString("postal_code"),
                            jO.getString("bell_name"), jO.getString("floor"),
                            jO.getString("city"), jO.getString("region"),
                            jO.getDouble("longitude"),
                            jO.getDouble("latitude"));
                    addrs.add(a);
                }
                usr.setAddresses(addrs);
                usr.setIsEmployee(flags);
            }
            return usr;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
