/*
 * Asks the server whether a coordinate lies in a store's service area and shows a no_service toast
 * when it does not. The arguments are base link, latitude, longitude and store id; doInBackground
 * maps the reply to "success" or "error", and onPostExecute reacts only to "error".
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quick.and.easy.demo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class CheckAddress extends AsyncTask<String, Void, String> {

	private JSONObject userData;
	private Context context;

	String baseLink;
	double lat;
	double lon;
	private int store_id;

	public CheckAddress(Context context) {
		this.setContext(new WeakReference<>(context).get());
	}

	@Override
	protected String doInBackground(String... arg) {


		baseLink = arg[0];
		// The strings are parsed and written back with String.valueOf, so "37.980" is sent as
		// "37.98"; a non-numeric argument throws NumberFormatException, which the JSONException
		// handler below does not catch.
		lat = Double.valueOf(arg[1]);
		lon = Double.valueOf(arg[2]);
		store_id = Integer.valueOf(arg[3]);

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(lon)));
		nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("store_id", String.valueOf(store_id)));
		nameValuePairs.add(new BasicNameValuePair("action", "check_address"));
		
		String json = Tools.getJson2(baseLink, nameValuePairs);
		
		
		try {
			userData = new JSONObject(json);
			// Only a "valid" field that is true yields "success"; a false value, a missing field
			// or unparseable JSON all give "error".
			if(userData.has("valid")){
				if(userData.getBoolean("valid"))
					return "success";
				else
					return "error";
			}else{
				return "error";
			}
						
		} catch (JSONException e) {
			e.printStackTrace();
			return "error";
		}
		
	}
	
	@Override
	protected void onPostExecute(String obj) {
		super.onPostExecute(obj);
		if(obj.equals("error")){
			Toast.makeText(context, context.getResources().getText(R.string.no_service), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public void setContext(Context ctx) {
		this.context = ctx;
	}
}
