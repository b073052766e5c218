/*
 * Fetches the basket item count from the server and shows it on Main's item_count badge. The five
 * string arguments are action, store id, username, password and address id, posted as form fields;
 * the reply's "count" value is shown when it is not "0", and the badge is hidden otherwise.
 */
package requests;

import activities.Main;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.quick.and.easy.demo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import objects.Params;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class BasketCount extends AsyncTask<String, Void, JSONObject> {

	private Context ctx;
	private final TextView itemCount;

	public BasketCount(Context ctx) {
		this.setContext(new WeakReference<>(ctx).get());
		// Looked up once here, so the context must be a Main with the badge in its current layout;
		// a missing view gives null, which onPostExecute tolerates.
		itemCount = ((Main)ctx).findViewById(R.id.item_count);
	}

	protected JSONObject doInBackground(String... arg) {

		String baseLink = Params.getBaseLink();
		String action = arg[0];
		String storeId = arg[1];
		String username = arg[2];
		String password = arg[3];
		String addressId = arg[4] ;

		List<NameValuePair> nvps = new ArrayList<>();

		nvps.add(new BasicNameValuePair("action", action));
		nvps.add(new BasicNameValuePair("store_id", storeId));
		nvps.add(new BasicNameValuePair("username", username));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("address_id", addressId));

		String json = Tools.getJson2(baseLink, nvps);

		JSONObject jObject = null;
		try {
			jObject = new JSONObject(json);
			Tools.logResult(jObject.toString(), "GET BASKET COUNT RESULT");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObject;
	}

	protected void onPostExecute(JSONObject result) {

		try {
			String count;
			// A failed parse leaves result null and counts as "0", which hides the badge; a reply
			// without "count" throws and leaves the badge as it was.
			if(result != null)
				count = result.getString("count");
			else
				count = "0";
			if (!count.equals("0") && itemCount != null) {
				itemCount.setVisibility(View.VISIBLE);
				itemCount.setText(count);
			} else {
				if (itemCount != null)
					itemCount.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void setContext(Context context) {
		ctx = context;
	}

}
