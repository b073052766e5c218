/*
 * Stand-in for the Places compat library (com.google.android.libraries.places.compat.ui), written
 * for this project: Google's place search is not served here. An androidx Fragment (declared in a
 * layout with <fragment class=...>) showing a text field and a search button. A search (button or
 * the keyboard's action) looks the typed text up, case-insensitively, as a part of the addresses
 * listed in the classpath resource /places.json (stubs/resources/places.json), skipping places of
 * another country than the filter's, and calls onPlaceSelected with the first match, or onError
 * with a Status when nothing matches.
 */
package com.google.android.libraries.places.compat.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SupportPlaceAutocompleteFragment extends Fragment {

    /** Status codes of the error answers (this stand-in's own choice). */
    static final int NO_MATCH = 13;
    static final int DATA_ERROR = 8;

    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;
    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(inflater.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(inflater.getContext());
        input.setHint("Search");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button button = new Button(inflater.getContext());
        button.setText("Search");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString());
            }
        });
        row.addView(button);
        return row;
    }

    /**
     * Only the filter's country is read here; its type filter is ignored, whereas the Places
     * fragment limits answers to that type (addresses for TYPE_FILTER_ADDRESS).
     */
    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String text) {
        if (listener == null) {
            return;
        }
        String query = text.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            listener.onError(new Status(NO_MATCH, "empty search"));
            return;
        }
        JSONArray places;
        try {
            places = loadPlaces();
        } catch (Exception e) {
            listener.onError(new Status(DATA_ERROR, "cannot read /places.json: " + e));
            return;
        }
        String country = filter == null ? null : filter.getCountry();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            if (p == null) {
                continue;
            }
            String address = p.optString("address");
            String placeCountry = p.optString("country", "");
            if (country != null && !placeCountry.isEmpty() && !country.equalsIgnoreCase(placeCountry)) {
                continue;
            }
            if (address.toLowerCase(Locale.ROOT).contains(query)) {
                Place place = new Place(p.optString("id"), address,
                        new LatLng(p.optDouble("lat"), p.optDouble("lng")));
                input.setText(address);
                listener.onPlaceSelected(place);
                return;
            }
        }
        listener.onError(new Status(NO_MATCH, "no place matches \"" + text + "\""));
    }

    private static JSONArray loadPlaces() throws Exception {
        InputStream in = SupportPlaceAutocompleteFragment.class.getResourceAsStream("/places.json");
        if (in == null) {
            throw new IllegalStateException("/places.json not on the classpath");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("places");
        } finally {
            in.close();
        }
    }
}
