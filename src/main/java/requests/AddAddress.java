/*
 * Adds or updates a delivery address for the stored user in the background and then refreshes the
 * address list. doInBackground reads the User saved under "User", posts the form fields with
 * Tools.getJson2 and builds an Address from the reply; onPostExecute adds or updates it on the
 * user, saves the user again and shows MyAddressesFragment. The context must be a Main, since the
 * result handling casts it, and a progress dialog stays up from onPreExecute until the result
 * arrives.
 */
package requests;

import activities.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import fragments.MyAddressesFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import objects.Address;
import objects.Params;
import objects.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class AddAddress extends AsyncTask<String, Void, Object> {
	
	private Context ctx;
	private User user;
	private String action;
	private String addressId;
	private ProgressDialog dlog;
	String password;
	String userName;
	
	public AddAddress(Context ctx) {
		this.setContext(new WeakReference<>(ctx).get());
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		dlog = new ProgressDialog(ctx);
		dlog.setIndeterminate(true);
		dlog.setMessage("Loading...");
		dlog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.delivery_animation));
		dlog.show();
	}
	
	@Override
	protected Address doInBackground(String... arg0) {
		String baseLink = Params.getBaseLink();
		user = (User) Tools.loadObj(ctx, "User");
		int userId = user.getUserId();
		
		String address = arg0[0];
		String postal = arg0[1];
		String bellname = arg0[2];
		String bellnumber = arg0[3];
		String friendlyName = arg0[4];
		String city = arg0[5];
		String region = arg0[6];
		String longitude = arg0[7];
		String latitude = arg0[8];
		action = arg0[9];
		if(action.equals("address_update")){
			addressId = arg0[10];
		}
		userName = user.getUsername();
		password = user.getPassword();
		String storeId = ctx.getString(R.string.store_id);
		
		List<NameValuePair> nvps = new ArrayList<>();
		// "address_add" sends the user id; any other action sends the address id instead, which
		// stays null and goes out as the text "null" unless the action is "address_update".
		if(action.equals("address_add")){
			nvps.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		}else{
			nvps.add(new BasicNameValuePair("address_id", String.valueOf(addressId)));
		}
		nvps.add(new BasicNameValuePair("friendly_name", friendlyName));
		nvps.add(new BasicNameValuePair("address", address));
		nvps.add(new BasicNameValuePair("postal_code", postal));
		nvps.add(new BasicNameValuePair("city", city));
		nvps.add(new BasicNameValuePair("region", region));
		// The fourth argument is sent as bell_name and the third as floor.
		nvps.add(new BasicNameValuePair("bell_name", bellnumber));
		nvps.add(new BasicNameValuePair("floor", bellname));
		nvps.add(new BasicNameValuePair("longitude", longitude));
		nvps.add(new BasicNameValuePair("latitude", latitude));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("username", userName));
		nvps.add(new BasicNameValuePair("store_id", storeId));
		nvps.add(new BasicNameValuePair("action", action));

		String json = Tools.getJson2(baseLink, nvps);
		JSONObject jsonObject;
		Address addressObj = null;
		try {
			jsonObject = new JSONObject(json);
			// An empty "address" in the reply, or any missing key or JSON parse error, leaves the
			// result null, which onPostExecute treats as a failure.
			if(!jsonObject.getString("address").equals("")) {
				addressObj = new Address(jsonObject.getInt("address_id"), 
						jsonObject.getString("address"),
						jsonObject.getString("friendly_name"), 
						jsonObject.getString("postal_code"),
						jsonObject.getString("bell_name"),
						jsonObject.getString("floor"),
						jsonObject.getString("city"),
						jsonObject.getString("region"),
						jsonObject.getDouble("longitude"),
						jsonObject.getDouble("latitude"));

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return addressObj;
	}
	
	@Override
	protected void onPostExecute(Object obj) {
		if(obj != null) {

			if(action.equals("address_add")){
				user.addAddress((Address) obj);
			}else{
				user.updateAddress((Address) obj);
			}
			Tools.saveObj(user, ((Main)ctx).getBaseContext(), "User");

			// When the user has exactly one address, it becomes the current one on Main.
			if(user.getAddresses().size() == 1){
				((Main)ctx).addressId = user.getAddresses().get(0).getId();
			}
			// The dialog is closed before the list is swapped in; commitAllowingStateLoss below
			// lets the replacement go through even after the activity has saved its state, rather
			// than throwing.
			dlog.dismiss();
			((Main)ctx).getSupportFragmentManager().
			beginTransaction().replace(R.id.mainrl, new MyAddressesFragment(), "addresses").
			commitAllowingStateLoss();
			if(action.equals("address_add")){
				Tools.showToast((Main)ctx, ctx.getString(R.string.address_submit_success));
				((Main) Objects.requireNonNull(ctx)).setCanOrder(true);
			}else{
				Tools.showToast((Main)ctx, ctx.getString(R.string.address_modify_success));
			}
			
		} else {
			Tools.showToast((Main)ctx, ctx.getString(R.string.error));
			dlog.dismiss();
		}
	}
	
	public void setContext(Context ctx) {
		this.ctx = ctx; 
	}

}
