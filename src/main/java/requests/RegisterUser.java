/*
 * Registers a new account. doInBackground posts "user_add" with the username, the password passed
 * through Tools.md5, the profile fields, the store id and the Main activity's hardware id. On
 * success it returns a User. Otherwise it returns a localized message chosen by the reply's
 * numeric "type" (1 to 4), or "" when the type is unknown or missing. setContext must be given the
 * Main activity before the task runs, because doInBackground reads hwId from it.
 */
package requests;

import activities.Main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.List;

import objects.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class RegisterUser extends AsyncTask<String, Void, Object> {
    private String userName;
    private String password;
    private String actualPassword;
    private String first_name;
    private String last_name;
    private String email;
    private String mobile_phone;
    private String phone;
    private int store_id;
    private String baseLink;
    private JSONObject userData;
    private Context context;

    public RegisterUser(String baseLink, String password, String userName, String first_name, String last_name, String email,
                        String mobile_phone, String phone, int store_id) {
        this.baseLink = baseLink;
        // The hashed value is what is sent and what goes into the returned User.
        this.password = Tools.md5(password);
        this.actualPassword = password;
        this.userName = userName;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.mobile_phone = mobile_phone;
        this.phone = phone;
        this.store_id = store_id;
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
        passedParams.add(new BasicNameValuePair("first_name", first_name));
        passedParams.add(new BasicNameValuePair("last_name", last_name));
        passedParams.add(new BasicNameValuePair("email", email));
        passedParams.add(new BasicNameValuePair("mobile_phone", mobile_phone));
        passedParams.add(new BasicNameValuePair("phone", phone));
        passedParams.add(new BasicNameValuePair("store_id", String.valueOf(store_id)));
        passedParams.add(new BasicNameValuePair("action", "user_add"));

        // context is set only through setContext. If it is still null, home is null and reading
        // hwId throws NullPointerException; if it is not a Main, the cast throws.
        Main home = ((Main) context);
        Log.d("HWID","3"+home.hwId);
        String errorMessage = "";

        // Unlike LanguagePushUpdate, hwId is not null-checked here, so Main must have set it, even
        // if only to "".
        if (!home.hwId.equals("")) {
            Log.d("HWID","3 "+home.hwId);
            passedParams.add(new BasicNameValuePair("hwid", home.hwId));
        }
        String json = Tools.getJson2(baseLink, passedParams);

        try {
            userData = new JSONObject(json);

            // The type picks a resource string, for example type 3 gives usernameUsed. Without a
            // "type" key the message stays "".
            if (userData.has("type"))
                if (userData.getInt("type") == 1)
                    errorMessage = context.getResources().
                            getString(R.string.errorAllFileds);
                else if (userData.getInt("type") == 2)
                    errorMessage = context.getResources().
                            getString(R.string.emailUsed);
                else if (userData.getInt("type") == 3)
                    errorMessage = context.getResources().
                            getString(R.string.usernameUsed);
                else if (userData.getInt("type") == 4)
                    errorMessage = context.getResources().
                            getString(R.string.wrong_email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the reply was not JSON, userData is still null and the call throws. The catch-all
        // then returns errorMessage, and so does a reply without "username".
        try {
            if (userData.getString("username") != null) {
                return new User(
                        userData.getInt("user_id"), userName, password,
                        userData.getString("first_name"),
                        userData.getString("last_name"),
                        userData.getString("email"),
                        userData.getString("mobile_phone"),
                        userData.getString("phone")
                );
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return errorMessage;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
