/*
 * Downloads the products of one category, including unavailable ones, on a background thread. It
 * returns them as a LinkedList<Product>, each with its ingredient categories. The response is
 * expected to be a top-level JSON array. setFavorites is separate from the task and works on such
 * a returned list, marking the products that match selected favorites.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import objects.FavoriteItem;
import objects.Ingredient;
import objects.IngredientsCategory;
import objects.Product;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class DownloadItems extends AsyncTask<String, Void, Object> {

    private String baseLink;
    private int categoryId;
    private int lang_id;
    private int store_id;
    private Context context;

    /**
     * Default Constructor
     */
    public DownloadItems() {
    }

    /**
     * Constructor with all data
     */
    public DownloadItems(Context context, String baseLink, int categoryId, int lang_id, int store_id) {
        this.baseLink = baseLink;
        this.categoryId = categoryId;
        this.lang_id = lang_id;
        this.store_id = store_id;

        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(String... args) {

        // fill POST parameters
        List<NameValuePair> params = new ArrayList<>();
        // include_non_available is always 1, and each product's availability is read into its
        // available flag.
        params.add(new BasicNameValuePair("category_id", String.valueOf(categoryId)));
        params.add(new BasicNameValuePair("lang_id", String.valueOf(lang_id)));
        params.add(new BasicNameValuePair("include_non_available", "1"));
        params.add(new BasicNameValuePair("action", "products"));

        // get the json string of results
        String result = Tools.getJson2(baseLink, params);
        Product product;
        LinkedList<Product> listProducts = new LinkedList<>();
        JSONArray jsonArray = null;
        try {
            // The response must be a JSON array. An object or error body throws here, and an empty
            // list is returned.
            jsonArray = new JSONArray(result);
            // log results
            Tools.logResult(result, "CATEGORY PRODUCTS RESULT");
            for (int x = 0; x < jsonArray.length(); x++) {
                ArrayList<IngredientsCategory> tempList = new ArrayList<>();
                // ingredient_categories is required here. A product without it throws and stops
                // the loop, leaving only the earlier products in the list.
                JSONArray jsonArr = jsonArray.getJSONObject(x).getJSONArray("ingredient_categories");

                for (int j = 0; j < jsonArr.length(); j++) {
                    JSONObject jsonObj = (JSONObject) jsonArr.get(j);
                    JSONArray ingrArr = jsonObj.getJSONArray("ingredients");
                    ArrayList<Ingredient> ingredients = new ArrayList<>();
                    for (int k = 0; k < ingrArr.length(); k++) {
                        JSONObject jsonObect = (JSONObject) ingrArr.get(k);
                        int id = jsonObect.getInt("id");
                        boolean available = jsonObect.getInt("available") == 1 ? true : false;
                        double price = jsonObect.getDouble("price");
                        String title = jsonObect.getString("title");
                        // deal_excluded is optional here; optInt yields 0, and therefore false,
                        // when it is absent.
                        boolean deal_excluded = jsonObect.optInt("deal_excluded") == 1 ? true : false;
                        Ingredient ingredient = new Ingredient(id, available, price, title, deal_excluded);
                        ingredients.add(ingredient);
                    }

                    int cat_id = jsonObj.getInt("id");
                    String cat_title = jsonObj.getString("title");
                    boolean multiselect = jsonObj.getInt("multiselect") == 1 ? true : false;
                    boolean required = jsonObj.getInt("required") == 1 ? true : false;
                    boolean basicIngredients = jsonObj.getInt("basic_ingredients") == 1 ? true : false ;

                    IngredientsCategory ingCat = new IngredientsCategory(cat_id, ingredients, cat_title, multiselect, required, basicIngredients);
                    tempList.add(ingCat);
                }

                String description = jsonArray.getJSONObject(x).getString("description");
                String image = jsonArray.getJSONObject(x).getString("image");
                // The price is read through toString, so both 4.5 and "4.50" become 4.5f.
                float price = Float.parseFloat(jsonArray.getJSONObject(x).get("price").toString());
                int product_id = jsonArray.getJSONObject(x).getInt("product_id");
                String thumb = jsonArray.getJSONObject(x).getString("thumb");
                String title = jsonArray.getJSONObject(x).getString("title");
                // Every product starts unselected; setFavorites can switch it on later.
                Boolean selected = false;
                Boolean available = jsonArray.getJSONObject(x).getInt("available") == 1 ? true : false;
                // exclude_discount is optional and is false when absent; only the value 1 gives
                // true.
                boolean exclude_discount = jsonArray.getJSONObject(x).has("exclude_discount") ? ((jsonArray.getJSONObject(x).getInt("exclude_discount") == 1) ? true : false) : false;
                product = new Product(description, image, tempList, price, product_id, thumb, title, selected, available, exclude_discount);
                listProducts.add(product);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listProducts;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Compares every favorite with every product by product id. A match sets selected to true only
     * when the favorite is selected, and nothing is ever set back to false. Duplicate favorites or
     * empty lists therefore change nothing extra.
     */
    public void setFavorites(LinkedList<FavoriteItem> favItems, LinkedList<Product> listProducts) {
        for(int x=0;x < favItems.size();x++) {
            for (int i = 0; i < listProducts.size(); i++) {
                if (listProducts.get(i).getProduct_id() == favItems.get(x).getProductId()) {
                    if(favItems.get(x).getSelected()) {
                        listProducts.get(i).setSelected(true);
                    }
                }
            }
        }
    }

}
