/*
 * Removes one item from the user's basket. doInBackground posts "basket_remove" with the
 * credentials, the basket id, the store id from resources and the address id. It returns the
 * reply's "status" string, or "" when the reply is not JSON or has no status.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import objects.Basket;
import objects.ProductOption;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class RemoveBasketItem extends AsyncTask<String, Void, Object> {
    private LinkedList<ProductOption> productOption;
    private String userName;
    private String password;
    private int basket_id;
    private LinkedList<Basket> basket = new LinkedList<Basket>();
    private int lang_id;
    private int addressId;
    private Context c;
    private String baseLink;

    public RemoveBasketItem(Context c, String baseLink, String userName,
                            String password, int basket_id, int addressId, int lang_id) {
        this.baseLink = baseLink;
        this.basket_id = basket_id;
        this.c = c;
        this.password = password;
        this.userName = userName;
        this.addressId = addressId;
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
        passedParams.add(new BasicNameValuePair("basket_id", String
                .valueOf(basket_id)));
        // The store id comes from the string resource, not from a constructor argument, so c must
        // be able to read app resources when the task runs.
        passedParams
                .add(new BasicNameValuePair("store_id", c
                        .getString(R.string.store_id)));
        passedParams.add(new BasicNameValuePair("address_id", String
                .valueOf(addressId)));
        passedParams.add(new BasicNameValuePair("action", "basket_remove"));

        String json = Tools.getJson2(baseLink, passedParams);

        try {
            JSONObject jObject = new JSONObject(json);
            // Whatever "status" text the server sends is returned unchanged; callers compare it
            // themselves.
            return jObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
