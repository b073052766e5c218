/*
 * Sends a user's chosen language as a push-tag setting. doInBackground posts the action
 * "push_tags_set" with the language id, the credentials, the store id from resources and, when the
 * Main activity holds a non-empty hardware id, that id as well. It returns the reply's "status"
 * string, or "" when the reply is not JSON or has no status.
 */
package requests;

import activities.Main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class LanguagePushUpdate extends AsyncTask<String, Void, Object> {

    private String userName;
    private String password;
    private int languageId;
    private Context c;
    private String baseLink;

    public LanguagePushUpdate(Context c, String baseLink, int languageId,
                              String userName, String password) {
        this.baseLink = baseLink;
        this.c = c;
        this.password = password;
        this.userName = userName;
        this.languageId = languageId;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(String... params) {

        List<NameValuePair> passedParams = new ArrayList<NameValuePair>();
        // String.valueOf turns a null username or password into the text "null" rather than
        // omitting the field.
        passedParams.add(new BasicNameValuePair("language_id", String
                .valueOf(languageId)));
        passedParams.add(new BasicNameValuePair("username", String
                .valueOf(userName)));
        passedParams.add(new BasicNameValuePair("password", String
                .valueOf(password)));
        passedParams
                .add(new BasicNameValuePair("store_id", c
                        .getString(R.string.store_id)));

        // c must be the Main activity; any other Context makes this cast throw ClassCastException
        // on the worker thread.
        Main home = ((Main) c);

        // hwid is sent only when Main's hwId is both non-null and non-empty; otherwise the request
        // goes out without it.
        if (home.hwId != null)
            if (!home.hwId.equals("")) {
                Log.d("HWID", home.hwId);
                passedParams.add(new BasicNameValuePair("hwid", home.hwId));
            }

        passedParams.add(new BasicNameValuePair("action", "push_tags_set"));

        String json = Tools.getJson2(baseLink, passedParams);
        try {
            JSONObject jObject = new JSONObject(json);
            return jObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
