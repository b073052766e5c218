/*
 * Fetches a store's categories and deals on a background thread. It returns them as a map with the
 * keys "categories" and "deals", or returns the string "bad address" when the server answers with
 * error code 120. If both coordinates are 0, the request is keyed by substore id. Otherwise it is
 * keyed by coordinates and also carries the user's credentials. While parsing, doInBackground also
 * writes the discount, discount type, next-remaining value and substore id into fields, so the
 * getters return server values only after the task has run.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import objects.Category;
import objects.Deal;
import objects.DealProduct;
import objects.Ingredient;
import objects.IngredientsCategory;
import objects.ProductOption;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class DownloadCategoryData  extends AsyncTask<String, Void, Object> {

    /**
     * Filled from the response only when both username and password are non-null. Otherwise they
     * keep their defaults of 0, null and 0.
     */
    private float discount;
    private String discountType;
    private int nextRemaining;

    /**
     * Before execution this is the constructor value. After doInBackground it is the server's
     * substore_id, with a missing or zero value reported as -1.
     */
    public int getSubstoreId() {
        return substoreId;
    }

    private String baseLink;
    /**
     * Both ids stay 0 when the default constructor is used.
     */
    private int storeId = 0;
    private int substoreId = 0;
    /**
     * A pair of exactly 0 and 0 selects the substore-based request instead of the location-based
     * one.
     */
    private float longitude,latitude;
    private int lang_id;
    private Context context;
    private String username, password;

    /**
     * Default Constructor
     */
    public DownloadCategoryData() {
    }

    /**
     * Constructor with all data
     */
    public DownloadCategoryData(String baseLink, int storeId, int lang_id, int substoreId, float longitude, float latitude, Context context, String username, String password) {
        // Only stores the arguments; no request is made until the task is executed.
        this.baseLink = baseLink;
        this.storeId = storeId;
        this.substoreId = substoreId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.lang_id = lang_id;
        this.context = context;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(String... args) {
        List<NameValuePair> params = new ArrayList<>();
        // Both coordinates must be exactly 0 to take this branch. For example, longitude 0 with
        // latitude 37.9 still sends the location request.
        if(longitude == 0 && latitude == 0) {
            params.add(new BasicNameValuePair("store_id", String.valueOf(storeId)));
            params.add(new BasicNameValuePair("substore_id", String.valueOf(substoreId)));
            params.add(new BasicNameValuePair("lang_id", String.valueOf(lang_id)));
            params.add(new BasicNameValuePair("action", "categories"));
            params.add(new BasicNameValuePair("include_deals", "1"));
            params.add(new BasicNameValuePair("include_substore_id", "1"));
        }else{
            params.add(new BasicNameValuePair("store_id", String.valueOf(storeId)));
            params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
            params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
            params.add(new BasicNameValuePair("lang_id", String.valueOf(lang_id)));
            params.add(new BasicNameValuePair("include_substore_id", "1"));
            params.add(new BasicNameValuePair("include_discount", "1"));
            params.add(new BasicNameValuePair("include_deals", "1"));
            // Credentials are sent only in the location request, although the discount fields are
            // parsed whenever they are non-null.
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("action", "categories"));
        }
        // The raw response text is scanned for the substring "error" before full parsing. Only a
        // JSON body with code 120 ends the task early; any other error falls through to the normal
        // parse.
        String result = Tools.getJson2(baseLink, params);
        if(result.contains("error")){
            try{
                JSONObject json = new JSONObject(result);
                if(json.getInt("code") == 120 ){
                    // Callers have to check the result type, since this String comes back instead
                    // of the map.
                    return "bad address";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LinkedList<Category> listCategories = new LinkedList<>();
        ArrayList<Deal> listDeals = new ArrayList<>();

        Category category;
        boolean isDeals;

        try {
            JSONObject jsonObject = new JSONObject(result);
            // json result
            Tools.logResult(result, "CATEGORIES RESULT");

            // A missing discount becomes 0f. A discount_next_remaining given as the text "null"
            // becomes 0 instead of reaching Integer.valueOf, which would throw
            // NumberFormatException on it.
            if(username != null && password != null) {
                discount = Float.valueOf(jsonObject.has("discount") ? jsonObject.getString("discount") : "0");
                discountType = jsonObject.has("discount_type") ? jsonObject.getString("discount_type") : "";

                String dis_next_remaining = (jsonObject.has("discount_next_remaining") ? jsonObject.getString("discount_next_remaining") : "0");
                if (dis_next_remaining.equals("null")) {
                    nextRemaining = 0;
                } else {
                    nextRemaining = Integer.valueOf(dis_next_remaining);
                }
            }

            // optInt gives 0 when substore_id is missing or not numeric, and that 0 is then stored
            // as -1.
            substoreId = jsonObject.optInt("substore_id");
            if(substoreId == 0){
                substoreId = -1;
            }

            // A missing categories array is treated as empty, so the loop runs zero times and the
            // list stays empty.
            JSONArray jsonArrayCategories = jsonObject.optJSONArray("categories");
            if(jsonArrayCategories == null){
                jsonArrayCategories = new JSONArray();
            }

            // parse categories section
            for (int x = 0; x < jsonArrayCategories.length(); x++) {
                int categoryId = jsonArrayCategories.getJSONObject(x).getInt("category_id");
                String image = jsonArrayCategories.getJSONObject(x).get("image").toString();
                String title = jsonArrayCategories.getJSONObject(x).get("title").toString();
                // A category counts as a deals category only when special_type equals the string
                // "deals". Any other value, or a missing key, gives false.
                if(jsonArrayCategories.getJSONObject(x).has("special_type") &&
                        jsonArrayCategories.getJSONObject(x).get("special_type").equals("deals")){
                    isDeals = true;
                }else{
                    isDeals = false;
                }
                category = new Category(categoryId, image, title, lang_id, isDeals);
                listCategories.add(category);
            }
            // If the response has no deals key, this empty array makes the deal loop run zero
            // times.
            JSONArray array = new JSONArray();
            if(jsonObject.has("deals")) {
                array = (JSONArray) jsonObject.get("deals");
            }

            // Each deal must have products, deal_id, price and title. A missing one throws
            // JSONException, which ends parsing but keeps the categories and the deals already
            // added.
            for (int i = 0; i < array.length(); i++) {
                ArrayList<DealProduct> dealProducts = new ArrayList<>();
                // Each entry of the deal's products becomes one DealProduct.
                JSONArray products = (JSONArray) array.getJSONObject(i).get("products");

                for (int j = 0; j < products.length(); j++) {
                    ArrayList<IngredientsCategory> ingredientCategories = new ArrayList<>();
                    JSONArray jsonArr = new JSONArray();

                    // ingredient_categories is optional per product; without it the product gets
                    // an empty ingredient category list.
                    if (!products.getJSONObject(j).has("ingredient_categories")) {
                        jsonArr = new JSONArray();
                    } else {
                        jsonArr = (JSONArray) products.getJSONObject(j).get("ingredient_categories");
                    }

                    for (int k = 0; k < jsonArr.length(); k++) {
                        JSONObject jsonObj = (JSONObject) jsonArr.get(k);
                        JSONArray ingrArr = jsonObj.getJSONArray("ingredients");
                        ArrayList<Ingredient> ingredientsList = new ArrayList<>();
                        for (int l = 0; l < ingrArr.length(); l++) {
                            JSONObject jsonObect = (JSONObject) ingrArr.get(l);
                            int id = jsonObect.getInt("id");
                            // Flags arrive as ints and only 1 means true, so 0 or 2 both give
                            // false. Here deal_excluded is required, whereas DownloadItems
                            // defaults it with optInt.
                            boolean available = jsonObect.getInt("available") == 1 ? true : false;
                            double price = jsonObect.getDouble("price");
                            String title = jsonObect.getString("title");
                            boolean deal_excluded = jsonObect.getInt("deal_excluded") == 1 ? true : false;

                            Ingredient ingredient = new Ingredient(id, available, price, title, deal_excluded);
                            ingredientsList.add(ingredient);
                        }
                        IngredientsCategory ingCat = new IngredientsCategory(
                                jsonObj.getInt("id"),
                                ingredientsList,
                                jsonObj.getString("title"),
                                jsonObj.getInt("multiselect") == 1,
                                jsonObj.getInt("required") == 1,
                                jsonObj.getInt("basic_ingredients") == 1
                        );
                        ingredientCategories.add(ingCat);
                    }

                    // product_id is read as a string here, description and available are optional,
                    // and the product options are always an empty list.
                    DealProduct dealProduct = new DealProduct(
                            products.getJSONObject(j).getString("category_title"),
                            products.getJSONObject(j).getInt("group_id"),
                            products.getJSONObject(j).getString("image"),
                            products.getJSONObject(j).getString("product_id"),
                            products.getJSONObject(j).getString("title"),
                            products.getJSONObject(j).optString("description"),
                            ingredientCategories,
                            new ArrayList<ProductOption>(),
                            products.getJSONObject(j).optInt("available") == 1
                    );

                    dealProducts.add(dealProduct);
                }
                Deal deal = new Deal(
                        array.getJSONObject(i).getInt("deal_id"),
                        Float.valueOf(array.getJSONObject(i).getString("price")),
                        dealProducts,
                        array.getJSONObject(i).getString("title"),
                        array.getJSONObject(i).has("thumb") ? array.getJSONObject(i).getString("thumb") : null,
                        array.getJSONObject(i).has("image") ? array.getJSONObject(i).getString("image") : null
                );
                listDeals.add(deal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both keys are always present, holding possibly empty lists.
        HashMap<String, Object> results = new HashMap<>();
        results.put("categories", listCategories);
        results.put("deals", listDeals);

        return results;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    public float getDiscount() {
        return discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    /**
     * Meaningful only after doInBackground has run with non-null credentials.
     */
    public int getNextRemaining() {
        return nextRemaining;
    }
}
