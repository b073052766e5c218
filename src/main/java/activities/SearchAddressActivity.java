/*
 * Lets the user pick a delivery address from a place-autocomplete widget, shows it on a map, and
 * on submit fetches the place's address components and asks the store backend whether that point
 * is served. Values passed in by the caller (addressId, floor, bell, friendly, address) sit in
 * static fields. The selected coordinates and the parsed street, number, postal, city and region
 * join them there, and goToDetails hands them all back to Main. Selecting a place stores it,
 * redraws the map through onMapReady and enables submit. Submit starts GetJSONArrayTask, which
 * does the details request and checkAddress in the background, then parses and navigates on the
 * main thread. Because the fields are static they outlive any one instance until overwritten or
 * reset.
 */
package activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceSelectionListener;
import com.google.android.libraries.places.compat.ui.SupportPlaceAutocompleteFragment;
import com.quick.and.easy.demo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Tools;

public class SearchAddressActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private Button submit;
    private String addressTitle;
    /**
     * Static so the nested static task and the static goToDetails can read and write them without
     * an activity instance; lat and lon also decide in onMapReady whether a marker is drawn or a
     * default view is shown.
     */
    private static String
            placeId,
            lat,
            lon,
            address,
            friendly,
            floor,
            bell,
            addressId,
            street,
            number,
            region,
            postal,
            city;

    /**
     * Created in the task's onPreExecute and dismissed at the end of its onPostExecute; static so
     * the static nested task can reach it.
     */
    private static ProgressDialog dlog;
    private Place place;

    private static Activity activity;

    SupportPlaceAutocompleteFragment autocompleteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);
        activity = this;
        Intent intent = this.getIntent();
        // A missing extra gives null here, and goToDetails passes that null back to Main
        // unchanged.
        addressId = intent.getStringExtra("addressId");
        floor = intent.getStringExtra("floor");
        bell = intent.getStringExtra("bell");
        friendly = intent.getStringExtra("friendly");
        address = intent.getStringExtra("address");

        /* Create an auto complete fragment for google places **/
        autocompleteFragment = (SupportPlaceAutocompleteFragment)
                getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

        /* Set the filter to match the Delivery Location */
        AutocompleteFilter filter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                .setCountry(getString(R.string.store_id).equals("43") ? "CY" : "GR")
                .build();

        // The filter built above limits suggestions to addresses in CY when the store_id resource
        // is "43" and in GR otherwise; the same store_id test picks the default camera in
        // onMapReady.
        autocompleteFragment.setFilter(filter);

        /* Define listener for when place is selected */
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place p) {
                // The Place is kept for submitAddress; lat and lon are stored as strings so
                // onMapReady can parse them back with Double.parseDouble.
                place = p;
                lat = String.valueOf(place.getLatLng().latitude);
                lon = String.valueOf(place.getLatLng().longitude);
                addressTitle = place.getAddress().toString();
                // Before getMapAsync delivers the map, mMap is null; the marker is then drawn when
                // onMapReady first runs, since lat and lon are already set. Clearing first keeps
                // only one marker on the map.
                if (mMap != null) {
                    mMap.clear();
                    onMapReady(mMap);
                }
                // submitAddress still ignores clicks while place is null, so this only matters
                // once a place exists.
                submit.setClickable(true);
            }

            @Override
            public void onError(Status status) {
                Log.i("error", "An error occurred: " + status);
            }
        });


        /* load the map */
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until this callback runs; a place selected earlier is drawn then.
        mapFragment.getMapAsync(this);
        // Assigned after the selection listener is registered; that listener reads submit only on
        // a later user selection.
        submit = findViewById(R.id.submit_address);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume, each call replacing the previous one.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAddress();
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Both are null only when no place has been chosen or submitted since the class was
        // loaded, as the fields are static. The camera then goes to (35, 33) at zoom 8 for
        // store_id "43", otherwise to (39, 24) at zoom 6.
        if (lat == null && lon == null) {
            if (getString(R.string.store_id).equals("43")) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.0, 33.0), 8));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.0, 24.0), 6));
            }

        } else {
            // lat and lon hold String.valueOf of doubles, so parsing returns the same values. The
            // marker is titled with addressTitle and the camera zooms to 15 on it.
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lon);
            LatLng latLng = new LatLng(latitude, longitude);
            mMap.addMarker(new MarkerOptions().position(latLng).title(addressTitle));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));


        }

    }


    /**
     * Does nothing until a place is selected. The four strings are passed as id, address,
     * latitude, longitude, matching the arg0 indices read in doInBackground.
     */
    private void submitAddress() {
        if (place != null) {
            String id = place.getId();
            String placeAddress = place.getAddress().toString();
            String placeLat = String.valueOf(place.getLatLng().latitude);
            String placeLon = String.valueOf(place.getLatLng().longitude);
            new GetJSONArrayTask(this).execute(id, placeAddress, placeLat, placeLon);
        }

    }

    /**
     * Static with a WeakReference so the running task does not keep the activity reachable. A null
     * result means either a failed request or an out-of-service address; noService tells the two
     * apart in onPostExecute.
     */
    private static class GetJSONArrayTask extends AsyncTask<String, Void, JSONArray> {

        private WeakReference<Context> contextRef;
        private boolean noService = false;


        GetJSONArrayTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            Context context = contextRef.get();
            // setup our spot loading dlog
            dlog = new ProgressDialog(context);
            dlog.setIndeterminate(true);
            dlog.setMessage("Loading...");
            dlog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.delivery_animation));
            dlog.setCancelable(false);
            dlog.show();
        }

        @Override
        protected JSONArray doInBackground(String... arg0) {
            Context context = contextRef.get();

            StringBuilder builder = new StringBuilder();
            placeId = arg0[0];
            address = arg0[1];
            lat = arg0[2];
            lon = arg0[3];
            System.out.println("Address: " + address);
            final HttpPost httppost = new HttpPost(objects.Params.getPlaceDetailsUrl() + "placeid=" + placeId + "&key=" + context.getResources().getText(R.string.geo_key));
            final HttpClient httpClient = new DefaultHttpClient();


            // Making HTTP Request
            try {

                // server response
                final org.apache.http.HttpResponse response = httpClient.execute(httppost);

                InputStream content = response.getEntity().getContent();
                InputStreamReader input = new InputStreamReader(content, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(input);
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                final JSONObject object = new JSONObject(builder.toString());
                System.out.println("OBJECT: " + object.toString());
                final JSONArray array = ((JSONObject) object.get("result")).getJSONArray("address_components");
                System.out.println("array: " + array);
                // check if address is inside service
                if (checkAddress(String.valueOf(lat), String.valueOf(lon), context)) {
                    return array;
                } else {
                    noService = true;
                    return null;
                }


            } catch (final IOException | JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONArray json) {
            super.onPostExecute(json);
            SearchAddressActivity activity = (SearchAddressActivity) contextRef.get();
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {

                    try {
                        String type = ((JSONObject) json.get(i)).getJSONArray("types").getString(0);
                        String name = ((JSONObject) json.get(i)).getString("short_name");
                        switch (type) {
                            case "route":
                                street = name;
                                break;
                            case "street_number":
                                number = name;
                                break;
                            case "postal_code":
                                postal = name;
                                break;
                            // A level-5 area fills region only while it is empty, but locality
                            // always overwrites it, so a locality wins whatever the order of the
                            // components.
                            case "administrative_area_level_5":
                                if (region == null || region.equals("")) {
                                    region = name;
                                }
                                break;
                            case "administrative_area_level_3":
                                city = name;
                                break;
                            case "locality":
                                region = name;
                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Runs even if no component matched; unmatched fields pass along whatever they
                // hold, which is null after the previous goToDetails reset.
                goToDetails(activity);
            } else {
                if ((activity != null) && noService) {
                    Toast.makeText(activity, activity.getResources().getText(R.string.no_service), Toast.LENGTH_SHORT).show();
                }
            }

            // Reached on every path, including after goToDetails has started Main and finished
            // this activity.
            dlog.dismiss();


        }
    }

    /**
     * Posts longitude, latitude, store_id and action=check_address to the base link through
     * Tools.getJson2, and returns the reply's "valid" boolean. A reply that is not JSON or has no
     * "valid" key yields false. Integer.valueOf throws if the store_id resource is not a number.
     */
    private static boolean checkAddress(String lat, String lon, Context context) {
        Integer id = Integer.valueOf(context.getResources().getText(R.string.store_id).toString());
        String link = objects.Params.getBaseLink();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf
                (lon)));
        nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf
                (lat)));
        nameValuePairs.add(new BasicNameValuePair("store_id", String.valueOf
                (id)));
        nameValuePairs.add(new BasicNameValuePair("action", "check_address"));

        String s = Tools.getJson2(link, nameValuePairs);
        try {
            JSONObject json = new JSONObject(s);
            if (json.has("valid")) {
                return json.getBoolean("valid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Puts the caller's extras, the coordinates, the parsed parts and fromMap=true into an Intent
     * for Main, started with FLAG_ACTIVITY_CLEAR_TOP, then finishes this activity. Each extra is
     * put before the reset below, so the intent carries the current strings. Only street, number,
     * region, postal and city are cleared, so the next lookup starts from null for those. lat,
     * lon, floor, bell, friendly and addressId keep their values for the next time the screen
     * opens.
     */
    public static void goToDetails(SearchAddressActivity activity) {
        Intent i = new Intent(activity, Main.class);
        // Add extras to the intent
        i.putExtra("lat", lat);
        i.putExtra("lon", lon);
        i.putExtra("addressId", addressId);
        i.putExtra("floor", floor);
        i.putExtra("bell", bell);
        i.putExtra("friendly", friendly);
        i.putExtra("street", street);
        i.putExtra("number", number);
        i.putExtra("postal", postal);
        i.putExtra("city", city);
        i.putExtra("region", region);
        i.putExtra("fromMap", true);

        // reset variables
        street = null;
        number = null;
        region = null;
        postal = null;
        city = null;
        // Starting the new activity
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();

    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, Main.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("mapCancelled", true);
        this.startActivity(i);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
