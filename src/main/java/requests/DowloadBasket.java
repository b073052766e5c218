/*
 * Fetches the user's basket for one delivery address from the store server and turns the JSON
 * reply into a list of Basket entries, deals first and then single products. doInBackground posts
 * the credentials, language, store id and address with include_discount set, stores the discount
 * settings and sub-store id in fields, and returns the list. The getters expose those fields,
 * which only hold server values once doInBackground has finished. Each deal and product carries
 * its ingredient categories, their ingredients and its options, parsed into nested lists. A JSON
 * error stops parsing and returns whatever entries were built up to that point.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import com.quick.and.easy.demo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import objects.Basket;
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

/**
 * This class downloads the user's basket
 *
 */
public class DowloadBasket extends AsyncTask<String, Void, Object> {
    private Context c;
    private String baseLink;
    private int lang_id;
    private int addressId;
    float discount;
    private int substoreId;
    /**
     * Holds the literal string null, not a null reference, when the reply has no discount_type.
     */
    private String discountType;
    private Date discountStart;
    private Date discountStop;
    private int categoryId;
    /**
     * Remaining amount reported as discount_next_remaining; 0 when absent, null or not a whole
     * number.
     */
    private int nextRemaining;
    /**
     * Filled once by doInBackground and returned as the task result.
     */
    private LinkedList<Basket> basket = new LinkedList<>();
    private String password;
    private String userName;

    /**
     * Constructor method with lang_id parameter
     *
     * @param c       Context of the application
     * @param baseLink   the url of the server
     * @param userName   user name
     * @param password   password
     * @param lang_id  lang_id
     * @param addressId   id of the delivery address
     * @param deals   unused
     */
   public DowloadBasket(final Context c, final String baseLink, final String userName, final String password, int lang_id, int addressId, int deals) {
        this.baseLink = baseLink;
        this.lang_id = lang_id;
        this.c = c;
        this.password = password;
        this.userName = userName;
        this.addressId=addressId;
    }



    @Override
    protected Object doInBackground(String... urls) {
        JSONObject obj = null;
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("username", userName));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("lang_id", String.valueOf(lang_id)));
        // The store id comes from a string resource rather than from saved preferences.
        nameValuePairs.add(new BasicNameValuePair("store_id", this.c.getString(R.string.store_id)));
        nameValuePairs.add(new BasicNameValuePair("address_id", String.valueOf(addressId)));
        nameValuePairs.add(new BasicNameValuePair("action", "basket"));
        nameValuePairs.add(new BasicNameValuePair("include_discount", "1"));

        String result = Tools.getJson2(this.baseLink, nameValuePairs);

        try {
            obj = new JSONObject(result);
            Tools.logResult(result, "BASKET RESULT");

            // Defaults to 0 when the reply carries no substore_id.
            this.substoreId = (obj.has("substore_id")) ? obj.getInt("substore_id") : 0;

            // The discount arrives as a string and defaults to 0 when absent, null or not a number.
            this.discount = (float) obj.optDouble("discount", 0);
            this.discountType = (obj.has("discount_type")) ? obj.getString("discount_type") : "null";
            String next_remaining_str = obj.optString("discount_next_remaining");

            try {
                // An empty string or null gives 0, 15 gives 15, and text such as abc throws
                // NumberFormatException, which the catch also turns into 0.
                this.nextRemaining = (next_remaining_str.equals("") || next_remaining_str.equals("null")) ? 0 : Integer.valueOf(next_remaining_str);

            } catch (NumberFormatException ex) {
                nextRemaining = 0;
                ex.printStackTrace();
            }

            // Both dates use yyyy-MM-dd HH:mm:ss and become null when empty; a parse failure on
            // the start date skips the stop date, leaving it null.
            try {
                String discount_period_start_str = obj.optString("discount_period_start");
                this.discountStart = (discount_period_start_str.equals("")) ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(discount_period_start_str);
                String discount_period_stop_str = obj.optString("discount_period_stop");
                this.discountStop = (discount_period_stop_str.equals("")) ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(discount_period_stop_str);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }

            // Deals are optional: optJSONArray returns null when the key is absent, and only
            // products are then read.
            JSONArray deals = obj.optJSONArray("deals");
            if (deals != null) {
                for (int i = 0; i < deals.length(); i++) {
                    // Every deal must have a products array; otherwise the JSONException ends all
                    // parsing.
                    JSONArray deal_products = deals.getJSONObject(i).getJSONArray("products");
                    LinkedList<DealProduct> deal_products_list_result = new LinkedList<>();
                    // parse deal's products
                    for (int j = 0; j < deal_products.length(); j++) {
                        // Ingredient categories are optional and default to an empty array.
                        JSONArray ingredient_categories = deal_products.getJSONObject(j).has("ingredient_categories") ? (JSONArray) deal_products.getJSONObject(j).get("ingredient_categories") : new JSONArray();
                        ArrayList<IngredientsCategory> ingredient_categories_list_result = new ArrayList<>();
                        // parse deal's product's categories
                        for (int k = 0; k < ingredient_categories.length(); k++) {
                            JSONObject ingredient_category = (JSONObject) ingredient_categories.get(k);
                            JSONArray ingredients = ingredient_category.getJSONArray("ingredients");
                            ArrayList<Ingredient> ingredients_list_result = new ArrayList<>();
                            // parse deal's product's categories' ingredients
                            for (int x = 0; x < ingredients.length(); x++) {
                                JSONObject ingredient = (JSONObject) ingredients.get(x);
                                // Deal ingredients must carry deal_excluded, read with getInt; a
                                // flag counts as true only when it equals 1.
                                Ingredient ingredientResult = new Ingredient(ingredient.getInt("id"), ingredient.getInt("available") == 1, ingredient.getDouble("price"), ingredient.getString("title"),ingredient.getInt("deal_excluded") == 1);
                                ingredients_list_result.add(ingredientResult);
                            }
                            IngredientsCategory ingredientsCategoryResult = new IngredientsCategory(ingredient_category.getInt("id"), ingredients_list_result, ingredient_category.getString("title"), ingredient_category.getInt("multiselect") == 1, ingredient_category.getInt("required") == 1, ingredient_category.getInt("basic_ingredients") == 1);
                            ingredient_categories_list_result.add(ingredientsCategoryResult);
                        }
                        JSONObject product = deal_products.getJSONObject(j);
                        // parse deal's product's options if any
                        ArrayList<ProductOption> product_options = new ArrayList<>();

                        // Options are optional for deal products; each option price arrives as a
                        // string and is parsed to a float.
                        JSONArray options = deal_products.getJSONObject(j).has("options") ? (JSONArray) deal_products.getJSONObject(j).get("options") : new JSONArray();

                        for (int k = 0; k < options.length(); k++) {
                            JSONObject option = (JSONObject) options.get(k);
                            ProductOption product_option = new ProductOption(option.getInt("option_id"), Float.parseFloat(option.getString("price")), option.getString("title"));
                            product_options.add(product_option);
                        }
                        DealProduct productResult = new DealProduct(product.getString("category_name"), product.getInt("group_id"), product.getString("image"), product.getString("product_id"), product.getString("title"), product.getString("description"), ingredient_categories_list_result, product_options,product.getInt("available")==1);
                        deal_products_list_result.add(productResult);
                    }
                    // A deal entry always gets quantity 1; its price may be a number or a numeric
                    // string, since it is parsed from toString, and a missing enabled flag reads
                    // as 0, meaning disabled.
                    Basket dealResult = new Basket(deals.getJSONObject(i).getInt("basket_id"), deals.getJSONObject(i).optString("description"), Float.parseFloat(deals.getJSONObject(i).get("price").toString()), deals.getJSONObject(i).getInt("deal_id"), 1, deals.getJSONObject(i).getString("title"), deal_products_list_result, (deals.getJSONObject(i).optInt("enabled")==1), true);
                    basket.add(dealResult);
                }
            }


            // products is required: without it the JSONException ends parsing after the deals, and
            // the list holds only deals.
            JSONArray products = obj.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    // Unlike deal products, every single product must carry an options array.
                    JSONArray product_options = products.getJSONObject(i).getJSONArray("options");
                    LinkedList<ProductOption> product_options_list_result = new LinkedList<>();
                    // parse product's options
                    for (int x = 0; x < product_options.length(); x++) {
                        ProductOption productOptionResult = new ProductOption(product_options.getJSONObject(x).getInt("option_id"), Float.parseFloat(product_options.getJSONObject(x).getString("price")), product_options.getJSONObject(x).getString("title"));
                        product_options_list_result.add(productOptionResult);
                    }
                    JSONArray ingredient_categories = products.getJSONObject(i).has("ingredient_categories") ? (JSONArray) products.getJSONObject(i).get("ingredient_categories") : new JSONArray();
                    ArrayList<IngredientsCategory> ingredient_categories_list_result = new ArrayList<>();
                    // parse product's categories
                    for (int k = 0; k < ingredient_categories.length(); k++) {
                        JSONObject ingredient_category = (JSONObject) ingredient_categories.get(k);
                        JSONArray ingredients = ingredient_category.getJSONArray("ingredients");
                        ArrayList<Ingredient> ingredients_list_result = new ArrayList<>();
                        // parse product's categories' ingredients
                        for (int x = 0; x < ingredients.length(); x++) {
                            JSONObject ingredient = (JSONObject) ingredients.get(x);
                            // Here deal_excluded is optional; optInt gives 0 when it is absent, so
                            // the ingredient counts as not excluded.
                            Ingredient ingredientResult = new Ingredient(ingredient.getInt("id"), ingredient.getInt("available") == 1, ingredient.getDouble("price"), ingredient.getString("title"),ingredient.optInt("deal_excluded") == 1);
                            ingredients_list_result.add(ingredientResult);
                        }
                        IngredientsCategory ingredientsCategoryResult = new IngredientsCategory(ingredient_category.getInt("id"), ingredients_list_result, ingredient_category.getString("title"), ingredient_category.getInt("multiselect") == 1, ingredient_category.getInt("required") == 1, ingredient_category.getInt("basic_ingredients") == 1);
                        ingredient_categories_list_result.add(ingredientsCategoryResult);
                    }
                    // exclude_discount is true only when the key is present and equals 1, and
                    // available reads as 0 when missing.
                    Basket itemResult = new Basket(products.getJSONObject(i).getInt("basket_id"), products.getJSONObject(i).getString("description"), Float.parseFloat(products.getJSONObject(i).get("price").toString()), products.getJSONObject(i).getInt("product_id"), products.getJSONObject(i).getInt("quantity"), products.getJSONObject(i).getString("title"), ingredient_categories_list_result, product_options_list_result, products.getJSONObject(i).optInt("available")==1, true, products.getJSONObject(i).has("exclude_discount") && products.getJSONObject(i).getInt("exclude_discount")==1);
                    basket.add(itemResult);
                }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The same list is returned on failure too, possibly empty or holding only the entries
        // parsed before the error.
        return basket;
    }


    /**
     * Returns 0 until doInBackground has run, and also when the reply has no usable discount.
     */
    public float getDiscount() {
        return discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public int getNextRemaining() {
        return nextRemaining;
    }

    public int getSubstoreId() {
        return substoreId;
    }

    /**
     * The int argument is widened to the float field.
     */
    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public Date getDiscountStart() {
        return discountStart;
    }

    public Date getDiscountStop() {
        return discountStop;
    }

    /**
     * Hands the string straight to the AsyncTask implementation.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Does nothing, so no progress dialog is shown while the basket downloads.
     */
    @Override
    protected void onPreExecute() {
    }
}
