/*
 * Fetches the user's messages and appends each one as a Notification to a list shown through a
 * NotificationsAdapter in the given RecyclerView, with a progress dialog on screen meanwhile. The
 * constructor builds the adapter over notificationList. onPreExecute shows the dialog and attaches
 * the adapter. doInBackground posts five positional string arguments. onPostExecute fills the
 * list, refreshes the adapter and dismisses the dialog. The context must be an Activity, because
 * it is cast for the adapter.
 */
package requests;

import adapters.NotificationsAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import objects.Notification;
import objects.Params;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

/**
 * Downloads the user's messages and shows them in a list.
 *
 */
public class DownloadUserMessages extends AsyncTask<String, Void, JSONObject> {

    private Context ctx;
    private ProgressDialog dlog;
    private NotificationsAdapter adapter;
    private List<Notification> notificationList;
    private RecyclerView notificationsListView;

    /**
     * Constructor for this object (message list download)
     * @param context .of the caller
     */
    public DownloadUserMessages(Context context, RecyclerView notificationsListView) {
        setContext(new WeakReference<>(context).get());
        this.notificationsListView = notificationsListView;
        notificationList = new ArrayList<>();
        // The adapter shares notificationList, so entries added in onPostExecute appear after
        // notifyDataSetChanged.
        adapter = new NotificationsAdapter((Activity) context, notificationList);
    }

    /**
     * Set the context of the view
     * @param ctx .this context
     */
    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread before the background work starts, and dismissed in
        // onPostExecute.
        dlog = new ProgressDialog(ctx);
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setIndeterminateDrawable(
                ctx.getResources().getDrawable(R.drawable.delivery_animation));
        dlog.show();

        notificationsListView.setAdapter(adapter);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        String baseLink = Params.getBaseLink();
        // Arguments are positional: action, store id, username, password and limit. Fewer than
        // five throws ArrayIndexOutOfBoundsException.
        String action = params[0];
        String store_id = params[1];
        String username = params[2];
        String password = params[3];
        String limit = params[4];
        /*
         * Add the parameters of the params array into an array list
         * Attributes:
         * action = action
         * store_id = store id
         * username = username
         * password = password
         * limit = limit
         */
        JSONObject jsonObject = null;
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("action", action));
        list.add(new BasicNameValuePair("store_id", store_id));
        list.add(new BasicNameValuePair("username", username));
        list.add(new BasicNameValuePair("password", password));
        list.add(new BasicNameValuePair("limit", limit));

        try {
            // A body that is not a JSON object leaves jsonObject null, and onPostExecute then only
            // refreshes the adapter and dismisses the dialog.
            jsonObject = new JSONObject(Tools.getJson2(baseLink, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("GET USER MESSAGES RESULT: " + jsonObject);
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // A missing "messages" key makes getJSONArray throw, so the catch is reached and
                // nothing is added. Messages added before a malformed entry stay in the list.
                JSONArray jsonArray = jsonObject.getJSONArray("messages");
                if(jsonArray != null){
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        notificationList.add(new Notification(obj.getString("date"), obj.getString("message")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on every outcome handled here, so the list shows whatever was added and the
        // dialog closes.
        adapter.notifyDataSetChanged();

        dlog.dismiss();
    }
}
