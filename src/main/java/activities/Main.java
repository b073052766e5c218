/*
 * Runs the app's home screen and its start-up sequence. onCreate sets up push messaging with
 * privacy consent tied to the accepted terms version, reads stored preferences, logs a saved user
 * back in, creates the five tab fragments and requests start data from the backend. When that data
 * arrives, downloadStartObj saves it and opens the language dialog, the terms dialog or the splash
 * image. Each of these paths ends in startDefaultFragment, which places the first fragment.
 * Returns from the map screen arrive through onNewIntent and onResume; their address extras are
 * copied into static fields that startDefaultFragment hands to PlaceDetailsFragment. State is
 * shared through three preference files ("myPrefs_p", "store_prefs" and one named after the
 * package) and through currentFragment, which records the selected tab or overlay.
 */
package activities;

import adapters.LanguageAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import angtrim.com.fivestarslibrary.NegativeReviewListener;
import angtrim.com.fivestarslibrary.ReviewListener;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.quick.and.easy.demo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fragments.AddCardFragment;
import fragments.AddressDetailsFragment;
import fragments.CardsFragment;
import fragments.DealFragment;
import fragments.Favorites;
import fragments.InsideCategory;
import fragments.Map;
import fragments.MyAddressesFragment;
import fragments.NotificationsFragment;
import fragments.Orders;
import fragments.PlaceDetailsFragment;
import fragments.Profile;
import fragments.Settings;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import objects.Address;
import objects.GeneralObject;
import objects.Params;
import objects.StartObject;
import objects.User;

import org.json.JSONObject;

import requests.BasketCount;
import requests.GetStartData;
import requests.LanguagePushUpdate;
import requests.Login;
import requests.SendNotificationId;

import utilities.AppController;
import utilities.Tools;

/**
 * Hosts the bottom tab bar and the tagged overlay fragments, and receives the star-rating
 * callbacks through onReview and onNegativeReview.
 */
public class Main extends AppCompatActivity implements NegativeReviewListener, ReviewListener {
    /**
     * Kept as a field because showSplashScreen reads the full-screen image URL from the finished
     * task.
     */
    public GetStartData gsd;
    /**
     * Badge that setCanOrder hides when ordering is disabled.
     */
    private TextView itemCount;
    private ImageView profileBtn;
    private ImageView mapBtn;
    private ImageView favoritesBtn;
    private ImageView orderBtn;
    private ImageView settingsBtn;
    private ImageView mainImg;
    /**
     * Tab fragment instances are created once in onCreate and reused by every tab click; reload
     * instead creates fresh instances.
     */
    private Fragment profile;
    private Fragment map;
    /**
     * Holds the selected tab, or the overlay placed by startDefaultFragment; onCreate sets it to
     * profile or settings, but no transaction happens until startDefaultFragment or a tab click.
     */
    private Fragment currentFragment = null;
    private Fragment favorites;
    private Fragment orders;
    private Fragment settings;
    User user;
    /**
     * One editor shared by many methods, which mix commit (synchronous) and apply (asynchronous)
     * on it.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences myPrefs;


    private ListView languageList;
    public int businessType;
    /**
     * Holds the StartObject from the latest download; it is saved as "generalObject" so that logIn
     * can later read the language list from storage.
     */
    private GeneralObject genObject = new GeneralObject();
    /**
     * Sent as the address id in the basket count request; nothing in this class changes it from 0.
     */
    public int addressId = 0;
    public String macAddress = "";
    /**
     * Set from the launching intent; a value above 0 makes onCreate report it to the backend.
     */
    int notificationId = 0;
    public ImageView fullScreenView;
    /**
     * True until the OK button in showAbout stores false; on a normal launch it decides between
     * the first-run dialogs and the splash image.
     */
    private boolean firstTime;
    public String hwId = "";

    ImageView offerImg;
    Button closeOffer;
    FrameLayout offerLayout;
    /**
     * Compared with the stored accepted version; raising it makes earlier acceptances count as
     * outdated, so the terms are shown again and push consent is not given at start-up.
     */
    private int TERMS_VERSION_NUMBER = 1;
    /**
     * Push subscription state, read only after the user has given privacy consent.
     */
    private OSPermissionSubscriptionState status;
    private int acceptedTermsVersionNumber;
    int versionCode = 0;

    private SharedPreferences ratePrefs;
    SharedPreferences storePrefs;

    private int ADD_ADDRESS_REQUEST_CODE = 1;
    private int EDIT_ADDRESS_REQUEST_CODE = 2;

    /**
     * Address parts from the map result, written in onResume and read by startDefaultFragment.
     * Being static, they are shared by every Main instance in the process and survive recreation
     * of the activity.
     */
    private static String foundAddress;
    private static String foundStreet;
    private static String foundNumber;
    private static String foundCity;
    private static String foundRegion;
    private static String foundLat;
    private static String foundLon;
    private static String foundPostal;
    private static String friendly;
    private static String bell;
    private static String floor;
    /**
     * True when the map result carried an addressId, so startDefaultFragment forwards that id for
     * an edit.
     */
    private static boolean edit;
    private static String editedAddresId;
    /**
     * Set by onResume on a map return and reset by startDefaultFragment once it has used the
     * fields.
     */
    private static boolean fromMapAutocomplete;

    @Override
    public File getFileStreamPath(String name) {
        return super.getFileStreamPath(name);

    }

    ArrayList<Address> addressArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the in-focus option set to Notification, pushes that arrive while the app is open
        // still appear as system notifications.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        // Starts Main afresh with the backend's id from the push's data (read in onCreate).
                        JSONObject data = result.notification.payload.additionalData;
                        Intent opened = new Intent(getApplicationContext(), Main.class);
                        opened.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // optInt yields 0 when the key is missing and a null payload also gives 0,
                        // and onCreate treats 0 as nothing to report.
                        opened.putExtra("notification_id", data == null ? 0 : data.optInt("notification_id"));
                        startActivity(opened);
                    }
                })
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        // Once consent is required, the push SDK holds back subscription work until
        // provideUserConsent(true) is called.
        OneSignal.setRequiresUserPrivacyConsent(true);

        // Consent is granted at launch only if the stored accepted terms version is at least the
        // current one; otherwise showAbout or showLanguages grants it later.
        if (getSharedPreferences("myPrefs_p", MODE_PRIVATE).getInt("accepted_terms_version_number", 0) >= TERMS_VERSION_NUMBER)
            OneSignal.provideUserConsent(true);
        // The subscription user id can be null before registration finishes, so it is normalised
        // to an empty string.
        if (OneSignal.userProvidedPrivacyConsent()) {
            status = OneSignal.getPermissionSubscriptionState();
            hwId = status.getSubscriptionStatus().getUserId();
            if (hwId == null)
                hwId = "";
            System.out.println("HW ID: " + hwId);
        }


        fullScreenView = (ImageView) findViewById(R.id.full_screen_view);
        Fabric.with(this, new Crashlytics());

        // If the package lookup fails, versionCode stays 0 and that value is sent with the start
        // data request.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The business_type resource must hold an integer string, or parseInt throws
        // NumberFormatException; startDefaultFragment branches on values 0 and 1.
        businessType = Integer.parseInt(getString(R.string.business_type));

        getMac();

        addressArrayList = new ArrayList<>();

        this.setContentView(R.layout.main);

        // The banner appears only when the resource equals "1"; the close button hides it for this
        // activity instance only.
        if (getString(R.string.banner_enabled).equals("1")) {
            offerLayout = (FrameLayout) findViewById(R.id.offer);
            offerLayout.setVisibility(View.VISIBLE);
            offerImg = (ImageView) findViewById(R.id.offer_img);
            offerLayout = (FrameLayout) findViewById(R.id.offer);
            closeOffer = (Button) findViewById(R.id.close_offer);
            // The banner image is chosen by the store id resource and loaded into offerImg with
            // Picasso.
            Picasso.with(getApplicationContext()).load("http://live.shopapp.example/qae/offers/" + getString(R.string.store_id) + ".png").into(offerImg);
            closeOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    offerLayout.setVisibility(View.GONE);
                }
            });
        }


        if (businessType == 1)
            findViewById(R.id.mainrl).setBackgroundResource(R.drawable.hotel_bg);


        myPrefs = getSharedPreferences("myPrefs_p", MODE_PRIVATE);
        prefsEditor = myPrefs.edit();
        firstTime = myPrefs.getBoolean("firstTime", true);
        acceptedTermsVersionNumber = myPrefs.getInt("accepted_terms_version_number", 0);

        Intent intent = getIntent();

        // The id is taken only when the activity was not relaunched from recents, so reopening an
        // old task from history does not report the same notification twice.
        if (intent.hasExtra("notification_id")) {
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                notificationId = Objects.requireNonNull(intent.getExtras()).getInt("notification_id");
            }
        }
        if (notificationId > 0) {
            sendNotificationId();
        }


        // finish() only takes effect after onCreate returns, so the rest of this method still runs
        // when Play services are missing.
        if (!Tools.checkGooglePlayServiceAvailability(this, -1)) {
            Toast.makeText(this, getString(R.string.no_google_play), Toast.LENGTH_SHORT).show();
            finish();
        }

        // Rating state sits in prefs named after the package. With the defaults, a missing version
        // reads as 70, so the reset runs only for a stored version below 70: for example, stored
        // version 60 with rating 2 clears "disabled". Writing 70 afterwards makes the reset happen
        // once.
        ratePrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        int version = ratePrefs.getInt("version_code", 70);
        int rating = ratePrefs.getInt("rating", 0);
        // An app update & user rated 3 stars or less before. Re-enable the rating.
        if (rating <= 3 && version < 70) {
            ratePrefs.edit().putBoolean("disabled", false).apply();
        }
        ratePrefs.edit().putInt("version_code", 70).apply();

        storePrefs = getSharedPreferences("store_prefs", MODE_PRIVATE);
        // The stored value is a language title, which setLocale maps to a locale code; the Greek
        // title is the default.
        String lang = myPrefs.getString("languagName", "Ελληνικά");
        setLocale(lang);
        // -5 marks first-open time as never recorded; the first run stores the current time in
        // seconds, so 5000 ms becomes 5.
        long firstOpen = myPrefs.getLong("firstOpen", -5);


        if (firstOpen == -5) {
            prefsEditor.putLong("firstOpen", new Date().getTime() / 1000);
            prefsEditor.apply();
        }
        // If no user was saved, loading throws or the null user fails on getPassword; either way
        // the catch logs it, user stays null and no login is attempted.
        try {
            user = (User) Tools.loadObj(this, "User");
            // A stored password that is not 32 lowercase hex characters is treated as plain text,
            // passed through Tools.md5 and saved again, so logIn always sends the hashed form.
            if (!user.getPassword().matches("^[a-f0-9]{32}$")) {
                user.setPassword(Tools.md5(user.getPassword()));
                Tools.saveObj(user, this, "User");
            }
            SharedPreferences.Editor editor = storePrefs.edit();

            // A user without addresses gets substore id -1, the same value startDefaultFragment
            // reads as its default.
            if (user.getAddresses().size() == 0) {
                editor.putInt("substore_id", -1);
                editor.apply();
            }
        } catch (Exception e) {
            Log.e("setting.class", "" + e);
        }
        if (user != null) {
            logIn(user.getUsername(), user.getPassword());
        }
        profileBtn = (ImageView) findViewById(R.id.profile);
        mapBtn = (ImageView) findViewById(R.id.map);
        favoritesBtn = (ImageView) findViewById(R.id.favorites);
        orderBtn = (ImageView) findViewById(R.id.order);
        settingsBtn = (ImageView) findViewById(R.id.settings);
        mainImg = (ImageView) findViewById(R.id.mainImg);

        // These instances are what imgListener and the enable methods switch between; tab clicks
        // do nothing until enableButtons attaches imgListener, which onCreate does not call.
        profile = new Profile();
        map = new Map();
        favorites = new Favorites();
        orders = new Orders();
        settings = new Settings();
        itemCount = (TextView) findViewById(R.id.item_count);
        // Returning from the map with no logged-in user preselects settings; every other launch
        // preselects profile.
        if (getIntent() != null && getIntent().getBooleanExtra("fromMap", false) && user == null) {
            currentFragment = settings;
        } else {
            currentFragment = profile;
        }


        // The response to this request drives the rest of start-up: dialogs, splash image and the
        // first fragment.
        downloadStartObj();
    }

    public void enableButtons() {
        profileBtn.setOnClickListener(imgListener);
        mapBtn.setOnClickListener(imgListener);
        favoritesBtn.setOnClickListener(imgListener);
        orderBtn.setOnClickListener(imgListener);
        settingsBtn.setOnClickListener(imgListener);
    }


    /**
     * Reloads the saved user on every click so changes stored by other screens are seen, clears
     * all icons, then highlights the tapped one. A view that matches no button leaves
     * currentFragment unchanged.
     */
    final View.OnClickListener imgListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                user = (User) Tools.loadObj(Main.this, "User");
            } catch (Exception e) {
                Log.e("setting.class", "" + e);
            }
            resetImageIcons(v);
            if (v == profileBtn) {
                currentFragment = profile;
                profileBtn.setImageResource(R.drawable.profilep);
            } else if (v == mapBtn) {
                currentFragment = map;
                mapBtn.setImageResource(R.drawable.mapp);
            } else if (v == favoritesBtn) {
                currentFragment = favorites;
                favoritesBtn.setImageResource(R.drawable.favoritesp);
            } else if (v == orderBtn) {
                currentFragment = orders;
                orderBtn.setImageResource(R.drawable.ordersp);
            } else if (v == settingsBtn) {
                currentFragment = settings;
                settingsBtn.setImageResource(R.drawable.settingsp);
            }

            FragmentTransaction fragTr = getSupportFragmentManager().beginTransaction();
            // Replacing only when the fragment is not already added makes a tap on the current tab
            // do nothing.
            if (!currentFragment.isAdded()) {
                fragTr.replace(R.id.content_layout, currentFragment).commitAllowingStateLoss();
            }
        }
    };

    /**
     * Looks up each tagged overlay and handles only the first match, in this order: category list,
     * address, notification or card lists, address or place details, add card, cards from basket,
     * deal, and finally the exit prompt.
     */
    @Override
    public void onBackPressed() {
        Fragment insideCategory = getSupportFragmentManager().findFragmentByTag("insideCategory");
        Fragment addresses = getSupportFragmentManager().findFragmentByTag("addresses");
        Fragment addressDetails = getSupportFragmentManager().findFragmentByTag("addressDetails");
        Fragment placeDetails = getSupportFragmentManager().findFragmentByTag("placeDetails");
        Fragment notifications = getSupportFragmentManager().findFragmentByTag("notifications");
        Fragment cards = getSupportFragmentManager().findFragmentByTag("cards");
        Fragment cardsFromBasket = getSupportFragmentManager().findFragmentByTag("cards_from_basket");
        Fragment addCard = getSupportFragmentManager().findFragmentByTag("addCard");
        Fragment deal = getSupportFragmentManager().findFragmentByTag("deal");
        FragmentManager frag_manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = frag_manager.beginTransaction();
        // The animations apply only to transactions made from this object, not to those begun
        // later from frag_manager.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);

        // A category view goes back to a new Profile unless a deal overlay is open; in that case
        // the deal branch removes the deal first.
        if (insideCategory instanceof InsideCategory && !(deal instanceof DealFragment)) {
            fragmentTransaction.replace(R.id.content_layout, new Profile(), "category");
            fragmentTransaction.commitAllowingStateLoss();
        } else if ((addresses instanceof MyAddressesFragment) || (notifications instanceof NotificationsFragment) || (cards instanceof CardsFragment)) {
            // Notifications and cards reuse the addresses variable so one remove call serves all
            // three lists.
            if (!(addresses instanceof MyAddressesFragment)) {
                if (notifications instanceof NotificationsFragment) {
                    addresses = notifications;
                } else {
                    addresses = cards;
                }
            }

            // The list is removed in its own transaction because it may sit in mainrl, which the
            // content_layout replace below does not touch.
            fragmentTransaction.remove(addresses);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction = frag_manager.beginTransaction();
            fragmentTransaction.replace(R.id.content_layout, new Settings());
            fragmentTransaction.commitAllowingStateLoss();
        } else if ((addressDetails instanceof AddressDetailsFragment) || (placeDetails instanceof PlaceDetailsFragment)) {
            fragmentTransaction.replace(R.id.mainrl, new MyAddressesFragment(),
                    "addresses");
            fragmentTransaction.commitAllowingStateLoss();
        } else if (addCard instanceof AddCardFragment) {
            getSupportFragmentManager().beginTransaction().remove(addCard).commitAllowingStateLoss();
        } else if (cardsFromBasket instanceof CardsFragment) {
            getSupportFragmentManager().beginTransaction().remove(cardsFromBasket).commitAllowingStateLoss();
        } else if (deal instanceof DealFragment) {
            fragmentTransaction.remove(deal).commitAllowingStateLoss();
        } else {
            // With no overlay open, leaving needs confirmation; OK runs the default back
            // behaviour, which finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.leave_app));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Main.super.onBackPressed();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.show();
        }
    }


    protected void onResume() {
        super.onResume();
        // Looked up again each time the activity resumes so the field points at the current
        // layout's view.
        fullScreenView = (ImageView) findViewById(R.id.full_screen_view);

        getMac();
        Intent intent = getIntent();
        // A map return, whether picked or cancelled, hides the splash overlay, re-enables the tab
        // buttons and copies every address extra; missing extras become null.
        if (intent.getBooleanExtra("fromMap", false) || intent.getBooleanExtra("mapCancelled", false)) {
            fullScreenView.setVisibility(View.GONE);
            profileBtn.setEnabled(true);
            mapBtn.setEnabled(true);
            favoritesBtn.setEnabled(true);
            orderBtn.setEnabled(true);
            settingsBtn.setEnabled(true);
            foundAddress = intent.getStringExtra("address");
            foundStreet = intent.getStringExtra("street");
            foundNumber = intent.getStringExtra("number");
            foundCity = intent.getStringExtra("city");
            foundLat = intent.getStringExtra("lat");
            foundLon = intent.getStringExtra("lon");
            foundPostal = intent.getStringExtra("postal");
            foundRegion = intent.getStringExtra("region");
            floor = intent.getStringExtra("floor");
            bell = intent.getStringExtra("bell");
            friendly = intent.getStringExtra("friendly");
            editedAddresId = intent.getStringExtra("addressId");
            // An addressId extra means an existing address was edited instead of a new one being
            // added.
            edit = editedAddresId != null;
            fromMapAutocomplete = true;
            startDefaultFragment();
        }

        // Runs on each resume; the hourly limit inside keeps the cache from being cleared every
        // time.
        clearVolleyCache();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the MAC address from the current Wi-Fi connection info; downloadStartObj sends it with
     * the start data request. requireNonNull throws if the Wi-Fi service is unavailable.
     */
    public void getMac() {
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = Objects.requireNonNull(wifiMan).getConnectionInfo();
        macAddress = wifiInf.getMacAddress();
    }

    /**
     * Replacing the stored intent lets onResume read the extras of the map result instead of the
     * original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Clears the Volley response cache when more than one hour (3,600,000 ms) has passed since the
     * last recorded clear. Example: last 1,000,000 and now 5,000,000 gives a difference of
     * 4,000,000, so the cache is cleared and now is stored. A missing value reads as 0, so the
     * first run always clears.
     */
    public void clearVolleyCache() {
        long now = Calendar.getInstance().getTimeInMillis();

        long lastRecordedTime = myPrefs.getLong("last_open", 0);

        if ((now - lastRecordedTime) > 3600000) {
            SharedPreferences.Editor editor = myPrefs.edit();

            editor.putLong("last_open", now);

            editor.apply();
            AppController.getInstance().getRequestQueue().getCache().clear();
        }
    }


    /**
     * Switches to the settings tab with a slide animation and always replaces the fragment, unlike
     * imgListener, which skips a fragment that is already added.
     */
    public void enableSettings() {
        currentFragment = settings;
        settingsBtn.setImageResource(R.drawable.settingsp);
        profileBtn.setImageResource(R.drawable.profile);
        mapBtn.setImageResource(R.drawable.map);
        orderBtn.setImageResource(R.drawable.orders);
        favoritesBtn.setImageResource(R.drawable.favorites);
        FragmentTransaction fragTr = getSupportFragmentManager().beginTransaction();
        fragTr.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragTr.replace(R.id.content_layout, currentFragment).commitAllowingStateLoss();
    }

    /**
     * Changes only the icons and currentFragment; no transaction is made, so the caller must show
     * the fragment.
     */
    public void enableProfile() {
        currentFragment = profile;
        profileBtn.setImageResource(R.drawable.profilep);
        favoritesBtn.setImageResource(R.drawable.favorites);
        mapBtn.setImageResource(R.drawable.map);
        orderBtn.setImageResource(R.drawable.orders);
        settingsBtn.setImageResource(R.drawable.settings);
    }

    /**
     * Like enableProfile, this only updates icons and currentFragment, with no transaction.
     */
    public void enableMap() {
        currentFragment = map;
        profileBtn.setImageResource(R.drawable.profile);
        mapBtn.setImageResource(R.drawable.mapp);
        favoritesBtn.setImageResource(R.drawable.favorites);
        orderBtn.setImageResource(R.drawable.orders);
        settingsBtn.setImageResource(R.drawable.settings);
    }

    /**
     * The view argument is ignored; every icon goes back to its plain image.
     */
    public void resetImageIcons(View v) {
        profileBtn.setImageResource(R.drawable.profile);
        mapBtn.setImageResource(R.drawable.map);
        favoritesBtn.setImageResource(R.drawable.favorites);
        orderBtn.setImageResource(R.drawable.orders);
        settingsBtn.setImageResource(R.drawable.settings);

    }

    public void downloadStartObj() {
        // The anonymous task receives either a status string or a StartObject; store id, MAC
        // address and versionCode go with the request.
        gsd = new GetStartData(getBaseContext(), Params.getBaseLink(), Integer.parseInt(getString(R.string.store_id)), macAddress, versionCode) {
            protected void onPreExecute() {
            }

            protected void onPostExecute(Object t) {
                fullScreenView = (ImageView) findViewById(R.id.full_screen_view);
                // "bad_location" and "bad version" close the activity after a toast, "error" shows
                // a toast only; any string hides the splash overlay.
                if ((t instanceof String)) {
                    if (t.equals("bad_location")) {
                        Toast.makeText(Main.this, getString(R.string.location_error), Toast.LENGTH_LONG).show();
                        Main.this.finish();
                    } else if (t.equals("bad version")) {
                        Toast.makeText(Main.this, getString(R.string.bad_version), Toast.LENGTH_LONG).show();
                        Main.this.finish();
                    } else if (t.equals("error")) {
                        Tools.showToast(Main.this, "An unexpected error occurred");
                    }
                    fullScreenView.setVisibility(View.GONE);

                } else if (t != null) {
                    genObject.setStartObj((StartObject) t);
                    if (genObject.getStartObj().getSubstoresWithViva() != null) {
                        // Substore ids are stored as a string set under the key held in the
                        // stores_with_viva resource.
                        storePrefs.edit().putStringSet(getString(R.string.stores_with_viva), new HashSet<>(genObject.getStartObj().getSubstoresWithViva())).apply();
                    }
                    try {
                        Picasso.with(Main.this.getApplicationContext()).load(((StartObject) t).getStore()
                                .getImage()).into(mainImg);
                        // Dialogs and splash run only on normal launches; map returns are handled
                        // by onResume instead. On a first run, more than one language opens the
                        // language dialog, which leads to the terms dialog; otherwise the terms
                        // dialog opens if acceptance is outdated.
                        if (getIntent() == null || (!getIntent().getBooleanExtra("fromMap", false)
                                && !getIntent().getBooleanExtra("mapCancelled", false))) {
                            if (firstTime) {
                                if (genObject.getStartObj().getLng().size() > 1) {
                                    showLanguages();
                                } else if (acceptedTermsVersionNumber < TERMS_VERSION_NUMBER) {
                                    showAbout();
                                }
                            } else
                                showSplashScreen();
                        }

                    } catch (Exception e) {
                        Log.e("exc", "" + e);
                    }

                    // Saved for logIn, which reads the language list from storage rather than from
                    // genObject.
                    Tools.saveObj(genObject, getBaseContext(), "generalObject");

                    try {
                        // With exactly one substore it is selected automatically, using commit so
                        // it is written before the method goes on.
                        if (genObject.getStartObj().getSubStores().size() == 1) {

                            SharedPreferences.Editor editor = storePrefs.edit();

                            editor.putInt("substore_id", genObject.getStartObj()
                                    .getSubStores().get(0).getSubstore_id());
                            editor.commit();
                        }


                        // Only ever sets push_enabled to true here; a store with push disabled
                        // leaves the earlier value.
                        if (genObject.getStartObj().getStore()
                                .isPushEnabled()) {
                            prefsEditor.putBoolean("push_enabled", true);
                            prefsEditor.commit();
                        }


                        // Refreshes the push id, which may have been assigned since onCreate read
                        // it.
                        if (OneSignal.userProvidedPrivacyConsent()) {
                            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
                            hwId = status.getSubscriptionStatus().getUserId();
                            if (hwId == null)
                                hwId = "";
                            System.out.println("HW ID: " + hwId);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Order and favourites tabs are enabled only for a logged-in user with at least
                // one address, judged by user as it is when the response arrives.
                setCanOrder(user != null && user.getAddresses().size() > 0);
                // Clearing the flag keeps a later resume or launch check from treating this intent
                // as a map return again.
                if (getIntent() != null)
                    getIntent().putExtra("fromMap", false);

            }
        };


        // When offline, no request is made and only a toast appears, so none of the post-response
        // steps run.
        if (Tools.isOnline(getBaseContext())) {
            gsd.execute();
        } else {
            Toast.makeText(this, getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the backend's full-screen image over the placeholder. After a load, the user can tap
     * to dismiss it, or it closes itself after 5000 ms; the visibility check stops the timer from
     * starting the default fragment again after a tap. A load error or a missing image goes
     * straight to the default fragment.
     */
    private void showSplashScreen() {
        if (gsd.getImage_full_screen() != null) {
            Picasso.with(getApplication()).load(gsd.getImage_full_screen()).placeholder(R.drawable.launch_screen).into(fullScreenView, new Callback() {
                @Override
                public void onSuccess() {
                    fullScreenView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fullScreenView.setVisibility(View.GONE);
                            startDefaultFragment();
                        }
                    });
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fullScreenView.getVisibility() == View.VISIBLE) {
                                fullScreenView.setVisibility(View.GONE);
                                startDefaultFragment();
                            }
                        }
                    }, 5000);
                }

                @Override
                public void onError() {
                    fullScreenView.setVisibility(View.GONE);
                    startDefaultFragment();
                }
            });
        } else {
            fullScreenView.setVisibility(View.GONE);
            startDefaultFragment();
        }


    }

    /**
     * For business type 0: no user opens the profile tab; a pending map return opens either the
     * address list (cancelled) or the place details screen in mainrl; any other case opens
     * profile. Business type 1 always opens profile, and other values place nothing.
     */
    private void startDefaultFragment() {
        if (businessType == 0) {
            int subStoreOneId = storePrefs.getInt("substore_id", -1);
            if (user == null) {
                profileBtn.setImageResource(R.drawable.profilep);
                currentFragment = profile;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, profile).commitAllowingStateLoss();
            } else if (fromMapAutocomplete) {
                // Flags are cleared first so a later call or resume does not replay the same map
                // result.
                fromMapAutocomplete = false;
                if (getIntent() != null) {
                    getIntent().putExtra("fromMap", false);
                }

                settingsBtn.setImageResource(R.drawable.settingsp);
                profileBtn.setImageResource(R.drawable.profile);

                if (getIntent() != null && getIntent().getBooleanExtra("mapCancelled", false)) {
                    getIntent().putExtra("mapCancelled", false);
                    currentFragment = new MyAddressesFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainrl, currentFragment, "addresses").commitAllowingStateLoss();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("address", foundAddress);
                    bundle.putString("street", foundStreet);
                    bundle.putString("number", foundNumber);
                    bundle.putString("postal", foundPostal);
                    bundle.putString("city", foundCity);
                    bundle.putString("region", foundRegion);
                    bundle.putString("lat", foundLat);
                    bundle.putString("lon", foundLon);
                    bundle.putString("friendly", friendly);
                    bundle.putString("bell", bell);
                    bundle.putString("floor", floor);
                    // The address id is passed only for edits, so a new address reaches
                    // PlaceDetailsFragment without that argument.
                    if (edit) {
                        bundle.putString("addressId", editedAddresId);
                    }
                    PlaceDetailsFragment placeDetailsFragment = new PlaceDetailsFragment();
                    placeDetailsFragment.setArguments(bundle);
                    currentFragment = placeDetailsFragment;
                    // The "placeDetails" tag is what onBackPressed looks for to return to the
                    // address list.
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainrl, placeDetailsFragment, "placeDetails").commitAllowingStateLoss();
                }

            } else {
                profileBtn.setImageResource(R.drawable.profilep);
                currentFragment = profile;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, profile).commitAllowingStateLoss();
            }

        } else {
            if (businessType == 1) {
                profileBtn.setImageResource(R.drawable.profilep);
                currentFragment = profile;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, profile).commitAllowingStateLoss();
            }
        }
    }


    /**
     * Maps a stored language title to a locale code, with unknown titles falling back to "en". It
     * sets the default locale, updates the base context's resources and stores the code as
     * "selected_lang", which showAbout uses to choose the terms page.
     */
    private void setLocale(String lang) {
        String languageToLoad;
        switch (lang) {
            case "Ελληνικά":
                languageToLoad = "el";
                break;
            case "English":
                languageToLoad = "en";
                break;
            case "Deutsch":
                languageToLoad = "de";
                break;
            case "Русский":
                languageToLoad = "ru";
                break;
            case "Français":
                languageToLoad = "fr";
                break;
            case "Italiano":
                languageToLoad = "it";
                break;
            case "Español":
                languageToLoad = "sp";
                break;
            default:
                languageToLoad = "en";
        }

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Only resources loaded after this call use the new locale; views already on screen keep
        // their text until they are recreated, which is what reload does.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        prefsEditor.putString("selected_lang", languageToLoad);

        prefsEditor.commit();
    }


    /**
     * Deletes a directory tree, so an existing file must be a directory. Subdirectories named
     * "thumbs" are not entered; File.delete removes only empty directories, so a non-empty thumbs
     * folder stays, its parent's delete fails and the method returns false.
     */
    public static boolean delete(File file) {
        if (file.exists()) {
            for (File child : file.listFiles()) {
                if (child.isDirectory() && !child.getName().equals("thumbs"))
                    delete(child);
                else
                    child.delete();
            }
        }
        return file.delete();
    }

    /**
     * Places a new instance of the current tab's class so its views are inflated with the newly
     * set locale; if currentFragment is none of the five tabs, a blank Fragment is placed.
     */
    private void reload() {

        FragmentManager frag_manager = getSupportFragmentManager();
        FragmentTransaction fragTr = frag_manager.beginTransaction();
        Fragment tmpFragment = new Fragment();
        if (currentFragment instanceof Profile) {
            tmpFragment = new Profile();
        } else if (currentFragment instanceof Map) {
            tmpFragment = new Map();
        } else if (currentFragment instanceof Favorites) {
            tmpFragment = new Favorites();
        } else if (currentFragment instanceof Orders) {
            tmpFragment = new Orders();
        } else if (currentFragment instanceof Settings) {
            tmpFragment = new Settings();
        }

        fragTr.replace(R.id.content_layout, tmpFragment).commitAllowingStateLoss();
    }


    /**
     * Reports the opened notification's id to the backend; when offline only a toast is shown and
     * the report is not retried.
     */
    private void sendNotificationId() {
        SendNotificationId sni = new SendNotificationId(this, Params.getBaseLink(), notificationId) {
            protected void onPreExecute() {
            }

            protected void onPostExecute(Object t) {
                super.onPostExecute(t);
            }
        };
        if (Tools.isOnline(this)) {
            sni.execute();
        } else {
            Toast.makeText(this, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * On success, sets the username from the argument, saves the user, requests the basket count
     * and resets the substore when there are no addresses, then syncs the push language. A null
     * result changes nothing.
     */
    private void logIn(final String usname, String password) {
        Login logTask = new Login(this, Params.getBaseLink(), password, usname,
                Integer.parseInt(getString(R.string.store_id)), 0) {
            protected void onPreExecute() {
            }

            protected void onPostExecute(Object obj) {
                if (obj != null) {
                    User usr = (User) obj;
                    usr.setUsername(usname);
                    Tools.saveObj(usr, Main.this, "User");
                    user = usr;
                    SharedPreferences.Editor editor = storePrefs.edit();
                    if (user != null) {
                        BasketCount basketCount = new BasketCount(Main.this);
                        basketCount.execute("basket_count", getString(R.string.store_id), user.getUsername(), user.getPassword(), String.valueOf(addressId));
                        if (user.getAddresses().size() == 0) {
                            editor.putInt("substore_id", -1);
                            editor.apply();
                        }
                    }
                    GeneralObject generalObject = (GeneralObject) Tools.loadObj(Main.this, "generalObject");
                    // The default argument is evaluated even when languagId is stored, so the
                    // saved general object must already exist; otherwise the first language of the
                    // start data is used.
                    updatePushLanguage(myPrefs.getInt("languagId", generalObject.getStartObj().getLng().get(0).getLangId()));

                }
                super.onPostExecute(obj);
            }
        };
        if (Tools.isOnline(this)) {
            logTask.execute();
        } else {
            Toast.makeText(this, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends the chosen language id with the current user's credentials, so user must be non-null;
     * a "success" reply marks push_inited.
     */
    public void updatePushLanguage(int lng) {
        LanguagePushUpdate update = new LanguagePushUpdate(this, Params.getBaseLink(), lng, user.getUsername(),
                user.getPassword()) {
            protected void onPreExecute() {
            }

            protected void onPostExecute(Object t) {
                // The reply must be non-null, since equals is called on it.
                if (t.equals("success")) {
                    prefsEditor.putBoolean("push_inited", true);
                    prefsEditor.commit();
                }

                super.onPostExecute(t);
            }
        };
        if (Tools.isOnline(this)) {
            update.execute();
        } else {
            Toast.makeText(this, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the non-cancelable terms dialog. OK opens the splash image, records first-run
     * completion and the accepted terms version, grants push consent and refreshes the push id.
     */
    public void showAbout() {
        final Dialog termsDialog = new Dialog(this);
        termsDialog.setContentView(R.layout.dialog_about);
        termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        termsDialog.setCancelable(false);


        Button ok = (Button) termsDialog.findViewById(R.id.ok);
        WebView wv = (WebView) termsDialog.findViewById(R.id.webview);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSplashScreen();
                termsDialog.dismiss();
                prefsEditor.putBoolean("firstTime", false);
                prefsEditor.putInt("accepted_terms_version_number", TERMS_VERSION_NUMBER);
                prefsEditor.apply();
                OneSignal.provideUserConsent(true);
                if (OneSignal.userProvidedPrivacyConsent()) {
                    OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
                    hwId = status.getSubscriptionStatus().getUserId();
                    if (hwId == null)
                        hwId = "";
                    System.out.println("HW ID: " + hwId);
                }

            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The dialog takes 90% of each screen dimension; for example, 1080 by 1920 pixels gives
        // 972 by 1728.
        termsDialog.getWindow().setLayout(9 * width / 10, 9 * height / 10);

        // The dialog is only shown once the terms page has loaded.
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isFinishing()) {
                    termsDialog.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!isFinishing()) {
                    // If the page fails to load, the dialog is dismissed before it was ever shown.
                    termsDialog.dismiss();
                }
            }
        });

        // A stored code of "el", or none, loads the Greek terms page; any other code loads the
        // English one.
        if (myPrefs.getString("selected_lang", "el").equals("el")) {
            wv.loadUrl(Params.getBaseLink() + "action=terms_el");
        } else {
            wv.loadUrl(Params.getBaseLink() + "action=terms_en");
        }
    }

    /**
     * Lists the language titles from the start data. Each list position matches the index in
     * getLng(), so the chosen position selects that language's id and title.
     */
    public void showLanguages() {
        final Dialog listDialog = new Dialog(this);
        listDialog.setContentView(R.layout.dialog_languages);
        listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        listDialog.setCancelable(false);

        languageList = (ListView) listDialog.findViewById(R.id.languageListMain);

        String[] langs = new String[genObject.getStartObj().getLng().size()];

        for (int i = 0; i < genObject.getStartObj().getLng().size(); i++) {
            langs[i] = genObject.getStartObj().getLng().get(i).getTitle();
        }
        LanguageAdapter languageAdapter = new LanguageAdapter(this,
                R.layout.language_list_item, langs);
        languageList.setAdapter(languageAdapter);

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                languageList.setVisibility(View.INVISIBLE);

                // The id, position and title are stored so onCreate can restore the locale and
                // logIn can sync push language on later launches.
                prefsEditor.putInt("languagId", genObject.getStartObj().getLng().get(position)
                        .getLangId());
                prefsEditor.putInt("index", position);
                prefsEditor.putString("languagName", genObject.getStartObj().getLng().get(position)
                        .getTitle());
                prefsEditor.commit();

                Params.setLangId(genObject.getStartObj().getLng().get(position).getLangId());

                setLocale(genObject.getStartObj().getLng().get(position).getTitle());

                // Rebuilds the current tab so it shows text in the newly set locale.
                reload();

                if (user != null) {
                    updatePushLanguage(genObject.getStartObj().getLng().get(position).getLangId());
                }
                // Outdated terms acceptance leads to the terms dialog, which grants consent on OK;
                // otherwise consent is granted here directly.
                if (acceptedTermsVersionNumber < TERMS_VERSION_NUMBER)
                    showAbout();
                else
                    OneSignal.provideUserConsent(true);
                listDialog.dismiss();
            }
        });

        listDialog.show();

    }


    /**
     * Disabled buttons are drawn at half alpha (128 of 255). The item count badge is hidden when
     * disabling but is not shown again when enabling.
     */
    public void setCanOrder(boolean can) {
        favoritesBtn.setEnabled(can);
        orderBtn.setEnabled(can);
        if (can) {
            favoritesBtn.setImageAlpha(255);
            orderBtn.setImageAlpha(255);
        } else {
            favoritesBtn.setImageAlpha(128);
            itemCount.setVisibility(View.GONE);
            orderBtn.setImageAlpha(128);
        }
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Stores the star count, which onCreate's re-enable rule reads later, then offers to send
     * feedback by email. Android 5.0 and later use the Material light alert theme.
     */
    @Override
    public void onNegativeReview(int stars) {
        Context context = this;

        // Save current rating for future reference.
        ratePrefs.edit().putInt("rating", stars).apply();

        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert) :
                new AlertDialog.Builder(context);

        builder.setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_body)
                .setNegativeButton(R.string.feedback_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel the dialog
                    }
                })
                .setPositiveButton(R.string.feedback_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev@shopapp.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " (2.3.1) feedback");
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_app_chooser)));
                    }
                })
                .show();
    }

    @Override
    public void onReview(int stars) {
        Context context = this;

        // Save current rating for future reference.
        ratePrefs.edit().putInt("rating", stars).apply();

        // Send positive feedback to the play store.
        if (stars > 3) {

            String packageName = context.getPackageName();

            try {
                // The market scheme opens the store app; when no activity handles it, the same
                // page opens over https in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }

        }

    }

}
