/*
 * Loads the app's start-up data on a background thread. doInBackground posts a "start" action
 * built from the store id, version code and the mac value passed through Tools.md5, then parses
 * the JSON reply into a list of Language, a list of SubStore and a Store, all wrapped in a
 * StartObject. It then makes a blocking Retrofit call for the substores that take online payments
 * and attaches that list to the same StartObject. The task returns the StartObject, or a status
 * string such as "error", "bad_location" or "bad version". The full-screen image found while
 * parsing is kept in a field that getImage_full_screen reads afterwards.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.quick.and.easy.demo.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import models.SubstoresWithVivaResponse;

import objects.Language;
import objects.StartObject;
import objects.Store;
import objects.SubStore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import requests.viva.PaySmartupService;
import requests.viva.RetrofitClientInstance;

import retrofit2.Response;

import utilities.Tools;

public class GetStartData extends AsyncTask<String, Void, Object> {

    private String baseLink;
    private int storeId;
    private String mac;
    private Context c;
    LatLng location;
    int versionCode;
    /**
     * Built inside doInBackground and returned from it; stays null when an exception is thrown
     * before it is assigned, so the task can return null.
     */
    private StartObject startObj;
    String projectId;
    boolean supportsViva;
    PaySmartupService paySmartupService;
    List<String> substoresWithViva;
    /**
     * Set only while doInBackground parses the store; null until then, and null when the reply has
     * no readable image_fullscreen.
     */
    private String image_full_screen = null;

    /**
     * Reads the project id and online-payment support from resources and builds the Retrofit
     * service up front, so c must be a live Context when the task is created, not just when it
     * runs.
     */
    public GetStartData(Context c, String baseLink, int storeId, String mac, int versionCode) {
        this.baseLink = baseLink;
        this.storeId = storeId;
        this.mac = mac;
        this.c = c;
        this.versionCode = versionCode;
        projectId = c.getString(R.string.pay_smartup_project_id);
        supportsViva = Tools.supportsOnlinePayments(c);
        paySmartupService = RetrofitClientInstance
                .getPaySmartupRetrofitInstance().create(PaySmartupService.class);
    }

    /**
     * Leaves every field at its default (baseLink, c and paySmartupService null), so only the
     * image accessors work on an instance built this way.
     */
    public GetStartData() {
    }


    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(String... params) {
        List<NameValuePair> passedParams = new ArrayList<NameValuePair>();

        passedParams.add(new BasicNameValuePair("store_id", String.valueOf(storeId)));
        passedParams.add(new BasicNameValuePair("version", String.valueOf(versionCode)));
        // The device type is fixed at 1, and both coordinates are always sent as -1.
        passedParams.add(new BasicNameValuePair("device_type", String.valueOf(1)));
        passedParams.add(new BasicNameValuePair("action", "start"));
        passedParams.add(new BasicNameValuePair("longitude", String.valueOf(-1)));
        passedParams.add(new BasicNameValuePair("latitude", String.valueOf(-1)));
        passedParams.add(new BasicNameValuePair("udid", Tools.md5(mac)));

        String data = Tools.getJson2(baseLink, passedParams);
        Tools.logResult(data, "START");

        // The check is a plain substring test on the whole reply, so any reply containing "error"
        // anywhere takes the status-code branch below.
        if (!data.contains("error")) {
            try {
                JSONObject root = new JSONObject(data);
                LinkedList<SubStore> substores = new LinkedList<>();
                LinkedList<Language> langs = new LinkedList<>();
                // parsing languages
                for (int i = 0; i < root.getJSONArray("langs").length(); i++) {
                    JSONObject jsonObj = root.getJSONArray("langs")
                            .getJSONObject(i);
                    int lang_id = jsonObj.getInt("lang_id");
                    String title = jsonObj.getString("title");
                    Language tempLang = new Language(lang_id, title);

                    langs.add(tempLang);
                }

                // parsing substores
                for (int i = 0; i < root.getJSONArray("substores").length(); i++) {
                    JSONObject jsonObj = root.getJSONArray("substores")
                            .getJSONObject(i);
                    JSONArray temp_array = null;
                    List<HashMap<String, String>> list = new ArrayList<>();

                    // Check if working hours array is null or not
                    try {
                        // A missing working_hours comes back from optString as "", and new
                        // JSONArray("") throws, so the catch leaves list empty. If one day entry
                        // is malformed, the days already added stay in the list and the substore
                        // is still built.
                        temp_array = new JSONArray(
                                jsonObj.optString("working_hours"));

                        if (!jsonObj.optString("working_hours").equals(""))
                            for (int j = 0; j < temp_array.length(); j++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("active", (((JSONObject) temp_array
                                        .get(j)).getString("active")));
                                map.put("start", (((JSONObject) temp_array
                                        .get(j)).getString("start")));
                                map.put("end", (((JSONObject) temp_array.get(j))
                                        .getString("end")));

                                // start2 and end2 are optional second shifts; optString stores ""
                                // when either is absent, unlike start and end, which throw.
                                map.put("start2", (((JSONObject) temp_array
                                        .get(j)).optString("start2")));
                                map.put("end2", (((JSONObject) temp_array.get(j))
                                        .optString("end2")));

                                list.add(map);
                            }
                    } catch (JSONException e) {
                        temp_array = null;
                        e.printStackTrace();
                    }

                    String minimum_order_amount = jsonObj
                            .optString("minimum_order_amount");
                    String address = jsonObj.getString("address");
                    String description = jsonObj.getString("description");
                    // The coordinates arrive as strings; a non-numeric value throws
                    // NumberFormatException, which none of the catches below handle.
                    float latitude = Float.parseFloat(jsonObj
                            .getString("latitude"));
                    float longitude = Float.parseFloat(jsonObj
                            .getString("longitude"));
                    int substore_id = jsonObj.getInt("substore_id");
                    String telephone = jsonObj.getString("telephone");
                    String title = jsonObj.getString("title");
                    double radius = jsonObj.getDouble("radius");
                    // Check if take away availability is active or not
                    boolean available_for_take_away = false;
                    // getString yields "null" for a JSON null, so a null value leaves take-away
                    // off; otherwise only 1 turns it on, for example 0 gives false.
                    if (!jsonObj.getString("take_away_availability").equals(
                            "null"))
                        if (jsonObj.getInt("take_away_availability") == 1)
                            available_for_take_away = true;

                    boolean open = false;
                    // Check if substore is opened or closed
                    if (jsonObj.getInt("open") == 1)
                        open = true;

                    // Check if minimum order amount is initialized or not
                    float minOrderAmount = 0.00f;
                    // An absent or empty minimum_order_amount means no minimum (0); a value such
                    // as "7.5" is parsed to 7.5f.
                    if (minimum_order_amount.equals("")) {
                        minOrderAmount = 0f;
                    } else {
                        minOrderAmount = Float.parseFloat(jsonObj
                                .optString("minimum_order_amount"));
                    }

                    SubStore subStore = new SubStore(address, description,
                            latitude, longitude, substore_id, telephone, title,
                            radius, available_for_take_away, open, list,
                            minOrderAmount);

                    // Payment details are looked up per substore id through
                    // Tools.returnVivaDetails before the substore joins the list.
                    subStore.setVivaDetails(Tools.returnVivaDetails(c, subStore.getSubstore_id()));
                    substores.add(subStore);
                }

                // Only business type 1 looks for a generated_user object. If that key is missing,
                // the error is logged and generatedUser stays null, so the three-argument
                // StartObject is used.
                int businessType = Integer.parseInt(c.getString(R.string.business_type));
                JSONObject generatedUser = null;

                if (businessType == 1) {
                    // get username and password
                    try {
                        generatedUser = root.getJSONObject("generated_user");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                JSONObject store = root.getJSONObject("store");
                boolean pushData = false;
                // push_enabled must be present; only the value 1 enables push data.
                if (store.getInt("push_enabled") == 1)
                    pushData = true;

                // image_fullscreen is optional; any failure reading it resets the field to null
                // instead of aborting the parse.
                try {
                    image_full_screen = store.getString("image_fullscreen");
                } catch (Exception e) {
                    image_full_screen = null;
                }

                String description = store.getString("description");
                String image = store.getString("image");
                String title = store.getString("title");

                // optInt truncates before widening to float, so 12.5 becomes 12.0f; a missing key
                // gives 0.
                float permanent_discount = store
                        .optInt("permanent_discount");
                int discount_next_num = store.getInt("discount_next_num");
                float discount_next_percent = Float.valueOf(store
                        .getString("discount_next_percent"));
                float discount_period_percent = Float.valueOf(store
                        .getString("discount_period_percent"));

                Date discount_start = null;
                Date discount_stop = null;
                // An empty period bound stays null. Otherwise it must match yyyy-MM-dd HH:mm:ss,
                // or the ParseException caught below ends parsing with a null result.
                if (!store.getString("discount_period_start").equals(""))
                    discount_start = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .parse(store.getString("discount_period_start"));
                if (!store.getString("discount_period_stop").equals(""))
                    discount_stop = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.getDefault()).parse(store
                            .getString("discount_period_stop"));
                float firstOrderDiscount = Float.valueOf(store
                        .getString("first_order_discount"));

                Store storeObj = new Store(description, image, title,
                        pushData, permanent_discount, discount_next_num,
                        discount_next_percent, discount_period_percent,
                        discount_start, discount_stop, firstOrderDiscount);

                // generatedUser is non-null only for business type 1 with a generated_user in the
                // reply; the username and password then travel inside the StartObject.
                if (generatedUser == null)
                    startObj = new StartObject(langs, substores, storeObj);
                else {
                    // get username and password
                    String userName = generatedUser.getString("username");
                    String password = generatedUser.getString("password");
                    startObj = new StartObject(langs, substores, storeObj,
                            userName, password);
                }

                //get viva substores
                Response<SubstoresWithVivaResponse> substoresWithVivaResponse = paySmartupService
                        .getSubstoresWithViva(projectId).execute();

                // execute() blocks this worker thread. A network failure throws IOException,
                // caught below, which returns a StartObject without the payment substore list. An
                // unsuccessful HTTP status or an empty body returns "error" even though startObj
                // was already built.
                if (substoresWithVivaResponse.isSuccessful() && substoresWithVivaResponse.body() != null) {
                    Log.d("start", "doInBackground: is successful!");
                    substoresWithViva = substoresWithVivaResponse.body().getSubstoreIds();
                    startObj.setSubstoresWithViva(substoresWithViva);
                } else {
                    Log.d("start", "doInBackground: is not successful!!!!");
                    Log.d("start", "error=" + substoresWithVivaResponse.errorBody());
                    return "error";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This is null if parsing threw before startObj was assigned, or a StartObject lacking
            // the payment substore list if only the Retrofit call threw.
            return startObj;
        } else {
            // return code
            try {
                // On the error branch the reply's numeric "code" picks the result: 120 gives
                // "bad_location", 125 gives "bad version" (with a space), and any other code, a
                // missing code or unparsable text gives "error".
                JSONObject jObject = new JSONObject(data);

                int code = jObject.getInt("code");

                if (code == 120) {
                    return "bad_location";
                } else if (code == 125) {
                    return "bad version";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "error";
        }
    }

    /**
     * Meaningful only after doInBackground has run; returns null before that and when the store
     * has no full-screen image.
     */
    public String getImage_full_screen() {
        return image_full_screen;
    }

    public void setImage_full_screen(String image_full_screen) {
        this.image_full_screen = image_full_screen;
    }
}
