/*
 * Sends a password-reset request for one email and store on a background thread and reports the
 * server's answer with toasts while a progress dialog is shown. onPreExecute shows the dialog,
 * doInBackground posts the action, email and store id to the base link through Tools.getJson2 and
 * parses the reply, and onPostExecute turns the reply into a message, closing the reset dialog on
 * success, then dismisses the progress dialog. The dialog field links the two UI-thread phases, so
 * onPreExecute must have run before onPostExecute.
 */
package requests;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quick.and.easy.demo.R;

import dialogs.ResetPasswordDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class ResetPassword extends AsyncTask<String, Void, JSONObject> {

    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute.
     */
    private ProgressDialog dlog;
    private Context ctx;
    private ResetPasswordDialog resetPasswordDialog;

    public ResetPassword(Context context, ResetPasswordDialog resetPasswordDialog) {
        WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
        setContext(contextWeakReference.get());
        this.resetPasswordDialog = resetPasswordDialog;
    }

    @Override
    protected void onPreExecute() {
        dlog = new ProgressDialog(ctx);
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
        dlog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        String url = objects.Params.getBaseLink();
        // execute must get at least three strings in this order (action, email, store id); fewer
        // throw ArrayIndexOutOfBoundsException.
        String action = params[0];
        String email = params[1];
        String store_id = params[2];

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("action", action));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("store_id", store_id));

        // Stays empty when the response is not valid JSON, so onPostExecute finds neither a code
        // nor a status.
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(Tools.getJson2(url, nameValuePairs));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("RESET PASS RESULT: " + jObj);
        return jObj;
    }
    @Override
    protected void onPostExecute(JSONObject jObj) {
        try {
            // JSONObject.get throws JSONException for a missing key rather than returning null, so
            // a reply without "code" jumps to the catch block below.
            if(jObj.get("code") != null) {
                // equals compares against a boxed Integer, so this matches only a numeric JSON
                // 101, not the string "101". Codes other than 101 and 121 show no message.
                if(jObj.get("code").equals(101)){
                    Toast.makeText(ctx, R.string.email_empty, Toast.LENGTH_SHORT).show();
                } else if (jObj.get("code").equals(121)) {
                    Toast.makeText(ctx, R.string.forgot_wrong_email, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            // no "code" in the response, so check for a success status instead
            e.printStackTrace();
            try {
                // Reached only when "code" is absent; a missing "status" throws again and is just
                // logged.
                if(jObj.get("status").equals("success")) {
                    resetPasswordDialog.dismiss();
                    Toast.makeText(ctx, R.string.forgot_success, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Runs after either branch, so the spinner closes whether the reply was an error code, a
        // success or unreadable.
        dlog.dismiss();
    }

    public void setContext(final Context context){
        ctx =context;
    }
}
