/*
 * Deletes the signed-in user's account on the store server in a background task and, on success,
 * clears the locally saved user and shows the settings screen. onPreExecute shows a progress
 * dialog, doInBackground posts the action, store id and credentials, taken in that positional
 * order from its arguments, and onPostExecute checks the returned status and dismisses the dialog.
 */
package requests;

import activities.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import fragments.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import objects.Params;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class DeleteAccount extends AsyncTask<String, Void, JSONObject> {

    private Context ctx;
    private ProgressDialog dlog;

    public DeleteAccount(Context context) {
        Context ctx = new WeakReference<>(context).get();
        setContext(ctx);
    }

    @Override
    protected void onPreExecute() {
        // Unlike the card task, this dialog keeps the default cancelable setting.
        dlog = new ProgressDialog(ctx);

        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
        dlog.show();
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        String result = null;
        JSONObject obj = new JSONObject();
        String baseLink = Params.getBaseLink();
        // Expected order: 0 action, 1 store id, 2 username, 3 password.
        String action = urls[0];
        String storeID = urls[1];
        String username = urls[2];
        String password = urls[3];

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("action", action));
        nameValuePairs.add(new BasicNameValuePair("store_id", storeID));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        try {
            result = Tools.getJson2(baseLink, nameValuePairs);

            // A response that is not JSON leaves obj empty, without a success status.
            obj = new JSONObject(result);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        System.out.println("GET USER DELETE RESULT: " + obj);

        return obj;
    }

    private void setContext(Context context) {
        this.ctx = context;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        try {
            // get throws when status is missing, so the catch below skips the account cleanup; the
            // dialog is still dismissed afterwards.
            if (result.get("status").toString().equals("success")){
                // Overwrites the stored User object with null before the screen changes.
                Tools.saveObj(null, ctx, "User");
                // ctx must be a Main activity; the settings fragment replaces whatever is shown in
                // content_layout.
                Objects.requireNonNull(((Main) ctx).getSupportFragmentManager()).beginTransaction().replace(R.id.content_layout, new Settings()).commitAllowingStateLoss();
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        dlog.dismiss();
    }
}
