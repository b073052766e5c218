/*
 * Asks the server for a terms action chosen by language, on a background thread. When the response
 * carries a non-empty address, it builds an Address from it; otherwise the result is null. The
 * constructor only stores the context, language and link.
 */
package requests;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import objects.Address;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class GetAbout extends AsyncTask<String, Void, Object> {

    private Context ctx;
    private String lang;
    private String baseLink;

    /**
     * SEND Constructor Parameters
     * @param link .of the app (Application BaseLink)
     * @param lang .the language that the user choose
     * @param ctx .context of the caller (Activity)
     */
    public GetAbout(Context ctx, String link, String lang){
        this.ctx = ctx;
        this.lang = lang;
        this.baseLink = link;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(String... strings) {

        List<NameValuePair> params = new ArrayList<>();

        // Only "el" selects terms_el; any other value, including "EL", falls back to terms_en. A
        // null lang throws NullPointerException.
        if(lang.equals("el")){
            params.add(new BasicNameValuePair("action",  "terms_el"));
        }else{
            params.add(new BasicNameValuePair("action",  "terms_en"));
        }

        String response = Tools.getJson2(baseLink, params);

        try {
            JSONObject jObject = new JSONObject(response);

            // An empty address string gives null. A missing address or any missing field throws
            // JSONException, which is logged and also ends in null.
            if(!jObject.getString("address").equals("")) {
                return new Address(
                        jObject.getInt("address_id"),
                        jObject.getString("address"),
                        jObject.getString("friendly_name"),
                        jObject.getString("postal_code"),
                        jObject.getString("bell_name"),
                        jObject.getString("floor"),
                        jObject.getString("city"),
                        jObject.getString("region"),
                        jObject.getDouble("longitude"),
                        jObject.getDouble("latitude")
                );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(String result) {

        super.onPostExecute(result);

    }

}
