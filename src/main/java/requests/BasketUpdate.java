/*
 * Posts a basket_update request that sets the quantity of one basket entry for the given user and
 * address. All values come from the constructor and the store id from the string resources; the
 * execute arguments are ignored.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class BasketUpdate extends AsyncTask<String, Void, Object> {
	
	private String userName, password;
	private String baseLink;
	private int basket_id;
	private Context context;
	private int addressId;
	private int quantity;
	
	public BasketUpdate(Context ctx, String baseLink, String username, String password, int basket_id, int quantity,
						int addressId, int forWho) {
		this.baseLink = baseLink;
		this.basket_id = basket_id;
		this.context = ctx;
		this.password = password;
		this.userName = username;
		this.quantity = quantity;
		this.addressId = addressId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	
	}

	@Override
	protected Object doInBackground(String... arg) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("address_id", String.valueOf(addressId)));
		// String.valueOf turns a null username or password into the text "null" rather than
		// failing.
		nameValuePairs.add(new BasicNameValuePair("username", String.valueOf(userName)));
		nameValuePairs.add(new BasicNameValuePair("password", String.valueOf(password)));
		nameValuePairs.add(new BasicNameValuePair("basket_id", String.valueOf(basket_id)));
		nameValuePairs.add(new BasicNameValuePair("store_id", context.getString(R.string.store_id)));
		nameValuePairs.add(new BasicNameValuePair("product_quantity", String.valueOf(quantity)));
		nameValuePairs.add(new BasicNameValuePair("action", "basket_update"));
		
		String json = Tools.getJson2(baseLink, nameValuePairs);
		JSONObject jsonObject;
		// Returns the reply's "status" text, or the empty string when the reply is not JSON or
		// lacks that key.
		String obj = "";
		try {
			jsonObject = new JSONObject(json);
			obj = jsonObject.getString("status");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}

	protected void onPostExecute(String obj) {
		super.onPostExecute(obj);
		
	}
	

}
