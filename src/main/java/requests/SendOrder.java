/*
 * Adds one item to the user's basket on the server (action basket_insert) from a background thread
 * and returns the reply's status text. A plain product sends its id, quantity and a comma-joined
 * list of selected option ids from the AddToBasketObject; a deal sends the deal id and a JSON
 * array describing each chosen deal product. Both kinds also send the credentials, the store id
 * from string resources, and the address id. All inputs come from the constructor; the execute
 * arguments are not read.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.List;

import objects.AddToBasketObject;
import objects.DealProduct;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class SendOrder extends AsyncTask<String, Void, Object> {
    /**
     * options starts empty and createOptionString appends to it without resetting, so every call
     * adds the ids again.
     */
    private String userName, password, options="";
    private int addressId;
    private ArrayList<DealProduct> dealOptions;
    private int dealId;
    private boolean deal;
    private AddToBasketObject basket;
    private Context c;
    private String baseLink;

    public SendOrder(String baseLink, String password, String userName, AddToBasketObject basket, int addressId, int substoreId, Context c, boolean deal, int dealId, ArrayList<DealProduct> dealOptions) {
        this.userName = userName;
        this.c = c;
        this.password = password;
        this.baseLink = baseLink;
        this.basket = basket;
        this.addressId = addressId;
        this.deal = deal;
        this.dealId = dealId;
        this.dealOptions = dealOptions;
    }

    /**
     * Builds the option list in selection order; for selected ids 3, 7 and 9 the loop yields
     * "3,7,9", since a comma is added only when i is below size - 1. An empty selection leaves "".
     */
    public void createOptionString() {
        for (int i = 0; i < basket.getOptSelect().size(); i++) {
            this.options += String.valueOf(basket.getOptSelect().get(i).getId());
            if (i < basket.getOptSelect().size() - 1) {
               this.options += ",";
            }
        }
    }


    @Override
    protected void onPreExecute() {
    }
    @Override
    protected Object doInBackground(String... params) {
        // Deals carry their options inside deal_options, so the flat option string is built only
        // for plain products.
        if(!deal) {
            createOptionString();

        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("username", userName));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        if(!deal) {
            nameValuePairs.add(new BasicNameValuePair("product_id", String.valueOf(basket.getProduct().getProduct_id())));
            nameValuePairs.add(new BasicNameValuePair("product_quantity", String.valueOf(basket.getQuantity())));
            nameValuePairs.add(new BasicNameValuePair("options", options));
        } else {
            nameValuePairs.add(new BasicNameValuePair("deal_id", String.valueOf(dealId)));
            JSONArray dealProductsJSONArray = new JSONArray();
            // Each deal product becomes one object; group 2, product 15 with options 4 and 6 gives
            // {"group_id":2,"product_id":15,"options":[4,6]}. A JSONException skips only that
            // product, because it is added to the array last.
            for(DealProduct dealProduct : dealOptions) {
                JSONObject dealProductJSON = new JSONObject();
                try {
                    dealProductJSON.put("group_id", dealProduct.getGroupId());
                    dealProductJSON.put("product_id", dealProduct.getProductId());
                    JSONArray optionsJSONArray = new JSONArray();
                    for (int option : dealProduct.getOptions()) {
                        optionsJSONArray.put(option);
                    }
                    dealProductJSON.put("options", optionsJSONArray);
                    dealProductsJSONArray.put(dealProductJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The whole array travels as its JSON text in a single form field.
            nameValuePairs.add(new BasicNameValuePair("deal_options", dealProductsJSONArray.toString()));
            System.out.println("DEALS ADD REQUEST: " + nameValuePairs);
        }
        nameValuePairs.add(new BasicNameValuePair("store_id", c.getString(R.string.store_id)));
        nameValuePairs.add(new BasicNameValuePair("address_id", String.valueOf(addressId)));
        nameValuePairs.add(new BasicNameValuePair("action", "basket_insert"));

        String jsonString = Tools.getJson2(baseLink,nameValuePairs);

        // falls back to the raw response when it has no readable status
        String status = jsonString;
        try {
            JSONObject response = new JSONObject(jsonString);
            // getString throws when "status" is missing, leaving status as the raw response text,
            // so the caller gets either the status value or the unparsed reply.
            status = response.getString("status");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return status;
    }
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
