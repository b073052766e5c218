/*
 * Reports a push-notification id to the server with action push_stat and ignores the answer.
 * doInBackground does not read its arguments; it posts the id and base link given to the
 * constructor through Tools.getJson2 and returns null.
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

public class SendNotificationId extends AsyncTask<String, Void, Object> {

    private Context ctx;
    int notificationId;
    String baseLink;

    public SendNotificationId(Context context, String baseLink, int notificationId) {
        this.ctx = context;
        this.notificationId = notificationId;
        this.baseLink = baseLink;
    }


    @Override
    protected void onPreExecute() {
    }
    @Override
    protected Object doInBackground(String... params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();


        nameValuePairs.add(new BasicNameValuePair("notification_id", String.valueOf(notificationId)));
        nameValuePairs.add(new BasicNameValuePair("action", "push_stat"));

        String jsonString = Tools.getJson2(baseLink,nameValuePairs);

        try {
            // The parsed object is discarded; parsing only surfaces a malformed reply as a printed
            // stack trace.
            new JSONObject(jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
