/*
 * Shows a store's substores as markers on a Google map, with a list view you can switch to and a
 * panel that slides up with details of the substore that was tapped. onCreateView loads the saved
 * general object and user, wires the list and map buttons, and passes creation on to the MapView.
 * onMapReady runs when getMapAsync delivers the map and again whenever the map button is pressed.
 * It adds a marker for each substore not yet in markersHash and moves the camera to the lat/lon
 * arguments or to the bounds of all markers. A marker click looks its substore up in markersHash
 * and opens the panel through showSubstorePopup, whose buttons dial the number or switch to
 * Profile after saving substore_id in "store_prefs". listShown is shared by both button handlers
 * to track whether the list is in front.
 */
package fragments;

import activities.Main;

import adapters.SubstoresAdapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quick.and.easy.demo.R;

import java.util.HashMap;
import java.util.Objects;

import objects.GeneralObject;
import objects.SubStore;
import objects.User;

import utilities.Tools;

/**
 * Serves as the async map callback (getMapAsync in onCreateView) and as the marker-click listener
 * (set in onMapReady), and is passed to SubstoresAdapter in onResume.
 */
public class Map extends Fragment implements AdapterView.OnItemClickListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener{
    /**
     * Null until onMapReady stores it; getMap returns this value.
     */
    GoogleMap map;
    private Context context;
    private MapView mMapView;
    /**
     * Camera target from the fragment arguments; 0 means no target, and the map button resets both
     * to 0 so onMapReady fits all markers instead.
     */
    private float lat,lon;
    ListView subStoreList ;
    ImageView substoreCall,substoreHide,substoreMenu;
    TextView substoreTitle,substoreAddress,substoreTelephone;
    LinearLayout substoreLayout, substoreViewOptions;
    Animation toUp, toDown;
    /**
     * Keys are the markers this fragment added to the map and values their substores; used both to
     * skip substores already drawn when onMapReady runs again and to find the substore behind a
     * tapped marker.
     */
    HashMap<Marker, SubStore> markersHash;

    ImageView mapViewbtn, listViewBtn;

    SharedPreferences storePrefs;

    private TextView storeDescription;
    TextView scrollingText;
    private GeneralObject gObject = new GeneralObject();
    /**
     * Collects marker positions across repeated onMapReady calls; it is recreated only when the
     * view is recreated.
     */
    private LatLngBounds.Builder builder;
    /**
     * True while the substore list is slid in over the hidden map.
     */
    private boolean listShown;
    private User user = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //pineiar local storage gia to an imame loggin
        markersHash= new HashMap<>();
        builder = new LatLngBounds.Builder();
        try{
            // A failure here is only logged and user stays null.
            user = (User) Tools.loadObj(context, "User");
        }catch (Exception ex){
            Log.e("Exception", "error load user class order"+ex);
        }
        // set variable isMapActive = true so we can enable search view from main activity
        ((Main) getActivity()).enableMap();

        toUp = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        toUp.setInterpolator(new DecelerateInterpolator());
        toUp.setDuration(400);
        toDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        toDown.setInterpolator(new DecelerateInterpolator());
        toDown.setDuration(400);
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        mMapView = v.findViewById(R.id.gmap);

        subStoreList = (ListView) v.findViewById(R.id.substores);

        substoreTitle = (TextView) v.findViewById(R.id.substore_title);

        substoreAddress = (TextView) v.findViewById(R.id.substore_address);
        substoreTelephone = (TextView) v.findViewById(R.id.substore_telephone);
        substoreCall = (ImageView) v.findViewById(R.id.substore_call);
        substoreHide = (ImageView) v.findViewById(R.id.substore_hide);
        substoreMenu = (ImageView) v.findViewById(R.id.substore_menu);
        substoreLayout = (LinearLayout) v.findViewById(R.id.substore_layout);
        substoreViewOptions= (LinearLayout) v.findViewById(R.id.substore_view_options);

        scrollingText = (TextView)v.findViewById(R.id.scrollingText);

        listViewBtn = (ImageView) v.findViewById(R.id.listView);
        mapViewbtn = (ImageView) v.findViewById(R.id.mapView);

        // Toggles between list and map, first sliding the detail panel away if it is showing.
        listViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (substoreLayout.getVisibility()==View.VISIBLE){
                    substoreLayout.startAnimation(toDown);
                    substoreLayout.setVisibility(View.INVISIBLE);
                }
                if (!listShown) {

                    subStoreList.setVisibility(View.VISIBLE);
                    // Keyframes start the list 1200 px below, then overshoot upward by 30 px and
                    // 10 px for a bounce, all within 800 ms.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(subStoreList, "translationY", 1200f,0f, -30f,0f, -10f,0f);
                    animation.setDuration(800);
                    animation.start();

                    // The map is hidden only after 200 ms, so the rising list already covers part
                    // of it when it disappears.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mMapView.setVisibility(View.GONE);
                        }
                    }, 200);

                }else{

                    // The list slides 1200 px down while the map is made visible at once, so the
                    // map shows behind it.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(subStoreList, "translationY", 0f, 1200f);
                    animation.setDuration(800);
                    animation.start();
                    mMapView.setVisibility(View.VISIBLE);
                }
                // Flipped after either branch so the next press does the opposite.
                listShown = !listShown;
            }
        });
        // Always returns to the map: hides the list and panel and refits the camera through
        // onMapReady.
        mapViewbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listShown){
                    ObjectAnimator animation = ObjectAnimator.ofFloat(subStoreList, "translationY", 0f, 1200f);
                    animation.setDuration(800);
                    animation.start();
                }
                listShown = false;
                mMapView.setVisibility(View.VISIBLE);
                // Clearing the target makes onMapReady fit the bounds of all substores instead of
                // zooming back on the argument point.
                lat=0;
                lon=0;
                // map is null until the map has loaded; onMapReady then runs when it comes.
                if (map != null)
                    onMapReady(map);

                if (substoreLayout.getVisibility()==View.VISIBLE) {
                    substoreLayout.startAnimation(toDown);
                    substoreLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Holds substore_id, written when the panel's menu button is pressed.
        storePrefs  = Objects.requireNonNull(getActivity()).getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        substoreHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                substoreLayout.startAnimation(toDown);
                substoreLayout.setVisibility(View.INVISIBLE);
            }
        });
        // MapView needs the lifecycle calls forwarded by hand: onCreate here, onResume, onPause
        // and onDestroy in the fragment's own.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // context is assigned inside the condition and is later used by the toast, onMapReady and
        // loadObj; when offline, gObject keeps its empty default and only a retry message is
        // shown.
        if (Tools.isOnline(context = v.getContext())){
            storeDescription = v.findViewById(R.id.description);
            try {
                // If loading fails, gObject keeps the default instance created with the field.
                gObject = (GeneralObject) Tools.loadObj(context, "generalObject");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            Toast.makeText(context, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The maps library is initialised before super.onCreate; any failure is only printed.
        try{
            MapsInitializer.initialize(Objects.requireNonNull(getActivity()));
        }catch (Exception ex){ex.printStackTrace();}
        // A missing key gives 0, which onMapReady reads as no target.
        if (getArguments() != null) {
            lat = getArguments().getFloat("lat",0);
            lon = getArguments().getFloat("lon",0);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            // The adapter is rebuilt on each resume from the current substores; if gObject has no
            // start object, the exception is printed and the list keeps its previous adapter.
            SubstoresAdapter adapter = new SubstoresAdapter(gObject.getStartObj().getSubStores(), Objects.requireNonNull(getActivity()), this);
            subStoreList.setAdapter(adapter);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // MapView must receive resume and pause explicitly, or the map does not update while
        // shown.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every marker on this map was put into markersHash in onMapReady, so the lookup finds its
        // substore.
        SubStore s = markersHash.get(marker);
        showSubstorePopup(s);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(s.getLatitude(), s.getLongitude()),16));
        // Returning true consumes the click, so the map's default centering and info window do not
        // run; the camera zooms to level 16 instead.
        return true;
    }

    /**
     * Fills the panel and rebinds both buttons on every call, so their listeners always refer to
     * the substore last shown, then slides the panel up.
     */
    public void showSubstorePopup(final SubStore substore){
        substoreTitle.setText(substore.getTitle());
        substoreAddress.setText(substore.getAddress());
        substoreTelephone.setText(substore.getTelephone());
        substoreCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);

                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; no call
                // is placed.
                intent.setData(Uri.parse("tel:" + substore.getTelephone()));

                Objects.requireNonNull(getActivity()).startActivity(intent);
            }
        });
        substoreMenu.setOnClickListener(new View.OnClickListener() {
            // The editor is created once when the listener is built, that is each time the popup
            // is shown.
            final SharedPreferences.Editor editor = storePrefs.edit();
            @Override
            public void onClick(View v) {
                Fragment pFragment = new Profile();
                // The id is saved and applied before the transaction, so it is in store_prefs when
                // Profile takes over content_layout.
                editor.putInt("substore_id", substore.getSubstore_id());
                editor.apply();
                // commitAllowingStateLoss lets the switch go through even after the activity has
                // saved its state.
                Objects.requireNonNull(getFragmentManager()).beginTransaction()
                        .replace(R.id.content_layout,pFragment)
                        .commitAllowingStateLoss();
            }
        });

        substoreLayout.startAnimation(toUp);
        substoreLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Kept so getMap and the map button's repeat call can reach it.
        this.map = map;
        ((Main) getActivity()).enableButtons();
        // Tapping empty map does the same as the map button: closes the list and panel and refits
        // the camera.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mapViewbtn.performClick();
            }
        });
        try{
            for (SubStore s : gObject.getStartObj().getSubStores()){
                // Skips substores that already have markers, so repeated calls add nothing twice;
                // the builder keeps all earlier positions.
                if (!markersHash.containsValue(s)){
                    MarkerOptions marker = new MarkerOptions().position(new LatLng(s.getLatitude(), s.getLongitude()));
                    marker.title(s.getTitle()+"\n"+s.getAddress());
                    markersHash.put(map.addMarker(marker),s);
                    builder.include(marker.getPosition());
                }
            }
            // Both values must be nonzero, so a target lying exactly on the equator or the prime
            // meridian counts as none; otherwise the camera zooms to that point at level 16 over
            // 400 ms.
            if (lat!=0 && lon!=0){
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16), 400, null);
            }else {
                // With no substores nothing was included, and build() throws
                // IllegalStateException; the catch below then skips the rest of the setup.
                LatLngBounds bounds = builder.build();
                int width = mMapView.getWidth();
                int height = mMapView.getHeight();
                // For a map 1080 px wide this gives 270 px of padding on each side.
                int padding = (int) (width * 0.25); // offset from edges of the map, a quarter of its width
                // Several substores fit the bounds at the view's measured size; exactly one zooms
                // to that substore at level 16.
                if (gObject.getStartObj().getSubStores().size()>1)
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                else if (gObject.getStartObj().getSubStores().size()==1)
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gObject.getStartObj().getSubStores().get(0).getLatitude(), gObject.getStartObj().getSubStores().get(0).getLongitude()),16),400,null);
            }
            storeDescription.setText(gObject.getStartObj().getStore().getDescription());
            map.setOnMarkerClickListener(this);
            // Login is checked by loading "User" again here; when logged in, the menu button is
            // hidden and the call button gets a 50 px right margin to take its place.
            if (Tools.loadObj(context, "User") instanceof User){
                scrollingText.setText(R.string.logged_in_ticker);
                substoreMenu.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) substoreCall.getLayoutParams();
                mlp.rightMargin = 50;
                substoreCall.setLayoutParams(mlp);
            }else {
                scrollingText.setText(R.string.not_logged_in_ticker);
            }
        }catch (Exception ex){
            // Markers added before a failure stay on the map.
            Log.e("Map", "Map exception install Gmap v2"+ex);
        }
    }

    public GoogleMap getMap(){
        return  map;
    }

    public ImageView getListViewBtn() {
        return listViewBtn;
    }
}
