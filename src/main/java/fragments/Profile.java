/*
 * Shows the store's categories for the current user, plus a panel for the chosen substore (hours,
 * address, phone, minimum order, discount) and a list for picking a substore. onCreateView loads
 * the cached GeneralObject and User, wires the header buttons and starts the category download
 * and, unless the fragment tag is "noStartRequest", the start-data download. Each category
 * callback caches the result, fills the list and calls setSubstore, which finds the substore whose
 * id the response carries and fills the panel. Both downloads share one progress dialog, and
 * gsdDataResult and catDataResult let the later one close it.
 */
package fragments;

import activities.Main;

import adapters.CategoryAddressesAdapter;
import adapters.ProfileAdapter;
import adapters.SubstoresAdapter;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quick.and.easy.demo.R;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.ViewConfigurator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import objects.ExtraObjectCategory;
import objects.GeneralObject;
import objects.StartObject;
import objects.Store;
import objects.SubStore;
import objects.User;

import requests.BasketCount;
import requests.DownloadCategoryData;
import requests.GetStartData;

import utilities.AppController;
import utilities.Tools;

/**
 * Implements OnItemClickListener for the address picker built by initAddressesDialog. The substore
 * list gets this fragment through its own adapter instead.
 */
public class Profile extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Start-data task, replaced on every downloadStartObj call.
     */
    public GetStartData gsd;
    /**
     * Address picker. Each category callback dismisses it when a result arrives, and
     * initAddressesDialog dismisses the old one before building a new one.
     */
    Dialog addressesDialog;
    CategoryAddressesAdapter adapter;
    private LinearLayout mapLayout;
    private LinearLayout phoneLayout;
    private LinearLayout minimumOrderLayout;
    private LinearLayout cardSupportedLayout;
    private LinearLayout discountLayout;
    private TextView discountText;
    private TextView address;
    private TextView phone;
    private TextView minimumOrderText;
    private TextView cardSupportedText;
    private View profileView;
    private ListView profileLv;
    private TextView substoreTitle;
    private ImageView chooseSubstoreBtn;
    private ScrollView substoreInfoLayout;
    private ImageView infoBtn;
    private ListView subStoreList;
    private LinearLayout substoreInfoToolbar;
    private GeneralObject genObject = new GeneralObject();
    /**
     * Result of the start-data download, null until its callback runs. setSubstore closes the
     * progress dialog only once this is set or the start request was skipped.
     */
    private Object gsdDataResult;
    /**
     * Last category result, null until a category callback stores it. downloadStartObj reads it to
     * decide whether it may close the progress dialog yet.
     */
    private Object catDataResult;
    /**
     * The current category download. Start executes it, and setSubstore and the callbacks read its
     * substore id and discount values after it completes.
     */
    private DownloadCategoryData catData;
    /**
     * One progress dialog, shared by both downloads and the address adapter. onCreateView shows
     * it, and whichever step finishes last dismisses it.
     */
    private ProgressDialog dlog;
    private Context context;
    private AlertDialog dialogConnection;
    /**
     * Language sent with each category request. It is read from "languagId" in myPrefs, falling
     * back to the first language of the cached start object.
     */
    private int languageId;
    /**
     * Holds the language id, the push flag and the two timestamps that throttle the discount and
     * closed popups.
     */
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor prefsEditor;
    private Store store;
    /**
     * Screen height in pixels. The info panel slides over this distance, so it starts and ends
     * fully above the screen.
     */
    private int screenHeight, screenwidth;
    private ExtraObjectCategory extraObj;
    private Thread thrd;
    /**
     * Stays null when no User could be loaded. getCategoryData then takes the branch for a user
     * without addresses.
     */
    private User user = null;
    /**
     * Substores from the cached start object. setSubstore searches this list for the id the
     * category response carries.
     */
    private List<SubStore> substores;
    /**
     * Substore matched by setSubstore. It is never reset, so it keeps the last match; while it is
     * null, ordering is disabled.
     */
    private SubStore substore;
    /**
     * Preferences holding "substore_id". The default -1 means no substore has been chosen yet.
     */
    SharedPreferences storePrefs;
    private SharedPreferences.Editor storePrefsEditor;
    /**
     * App version code sent with the start-data request. It stays 0 if the package lookup fails.
     */
    private int versionCode;

    /**
     * Shows the progress dialog first and starts the downloads last. getCategoryData reads user,
     * substores and languageId, which are loaded in between.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        profileView = inflater.inflate(R.layout.fragment_profile, container, false);
        ((Main) getActivity()).enableProfile();

        // Reset, so the dismiss checks in downloadStartObj and setSubstore wait for results from
        // this view's downloads.
        gsdDataResult = null;
        catDataResult = null;

        storePrefs = Objects.requireNonNull(getActivity()).getSharedPreferences("store_prefs", Context.MODE_PRIVATE);

        context = profileView.getContext();
        // The dialog can't be cancelled by a back press or an outside tap. Only a callback, Start
        // or setSubstore closes it.
        dlog = new ProgressDialog(getActivity());
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setCancelable(false);
        dlog.setCanceledOnTouchOutside(false);
        dlog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));
        dlog.show();
        profileLv = profileView.findViewById(R.id.profileLv);
        substoreTitle = profileView.findViewById(R.id.substore_name);
        substoreInfoToolbar = profileView.findViewById(R.id.substoreInfoToolbar);
        chooseSubstoreBtn = profileView.findViewById(R.id.chooseSubstoreBtn);
        infoBtn = profileView.findViewById(R.id.infoBtn);
        subStoreList = profileView.findViewById(R.id.substores);
        substoreInfoLayout = profileView.findViewById(R.id.substore_info_layout);
        mapLayout = profileView.findViewById(R.id.substoreAddressLayout);
        address = profileView.findViewById(R.id.substore_address);
        phoneLayout = profileView.findViewById(R.id.substorePhoneLayout);
        phone = profileView.findViewById(R.id.substore_phone);
        minimumOrderLayout = profileView.findViewById(R.id.substore_minimum_order_layout);
        minimumOrderText = profileView.findViewById(R.id.substore_minimum_order);
        cardSupportedLayout = profileView.findViewById(R.id.card_supported_layout);
        cardSupportedText = profileView.findViewById(R.id.card_supported);
        discountLayout = profileView.findViewById(R.id.discount_layout);
        discountText = profileView.findViewById(R.id.discount);

        myPrefs = getActivity().getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE);
        prefsEditor = myPrefs.edit();

        // A NameNotFoundException is only printed, and the start request then goes out with
        // version 0.
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;
        screenwidth = displayMetrics.widthPixels;

        try {
            // Everything in this block depends on the cached GeneralObject. If loading or reading
            // it throws, the exception is printed and store, languageId and substores stay unset.
            genObject = (GeneralObject) Tools.loadObj(context, "generalObject");
            store = genObject.getStartObj().getStore();
            languageId = myPrefs.getInt("languagId", genObject.getStartObj().getLng().get(0).getLangId());
            prefsEditor.apply();
            objects.Params.setLangId(languageId);
            // A new list filled with the same SubStore objects as the cached start data.
            substores = new ArrayList<SubStore>() {{
                addAll(genObject.getStartObj().getSubStores());
            }};
            // With a single substore there is nothing to choose, so the chooser button is hidden
            // and disabled. INVISIBLE keeps its space in the toolbar.
            if (substores.size() == 1) {
                chooseSubstoreBtn.setVisibility(View.INVISIBLE);
                chooseSubstoreBtn.setClickable(false);
            }
            SubstoresAdapter adapter = new SubstoresAdapter(substores, Objects.requireNonNull(getActivity()), this);
            subStoreList.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Opens the substore list. It closes the info panel if open, hides both header buttons,
        // switches the title and toolbar colour, and slides the list in from 1200 px to the left
        // over 200 ms.
        chooseSubstoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (substoreInfoLayout.getVisibility() == View.VISIBLE) {
                    substoreInfoLayout.setVisibility(View.GONE);
                }
                chooseSubstoreBtn.setVisibility(View.GONE);
                infoBtn.setVisibility(View.GONE);
                substoreTitle.setText(R.string.choose_substore);
                subStoreList.setVisibility(View.VISIBLE);
                substoreInfoToolbar.setBackgroundColor(getResources().getColor(R.color.menus_background_white));
                ObjectAnimator translation =
                        ObjectAnimator.ofFloat(subStoreList, "translationX", -1200, 0);
                translation.setDuration(200);
                translation.start();
            }
        });

        // Toggles the info panel. Showing it slides the panel down from one screen height above.
        // Hiding slides it back up and sets GONE after 200 ms, the animation's length, so the
        // panel stays visible while it moves.
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator slide;
                if (substoreInfoLayout.getVisibility() == View.GONE) {
                    substoreInfoLayout.setVisibility(View.VISIBLE);
                    slide =
                            ObjectAnimator.ofFloat(substoreInfoLayout, "translationY", -screenHeight, 0);
                } else {
                    slide =
                            ObjectAnimator.ofFloat(substoreInfoLayout, "translationY", 0, -screenHeight);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            substoreInfoLayout.setVisibility(View.GONE);
                        }
                    }, 200);
                }

                slide.setDuration(200);
                slide.start();
            }
        });

        // Either caught exception is only logged. If the stored object is not a User, user stays
        // null and getCategoryData treats the session as having no addresses.
        try {
            user = (User) Tools.loadObj(context, "User");
            // Stored passwords are expected as MD5 hex; hash a plain one once and save it back
            if (!user.getPassword().matches("^[a-f0-9]{32}$")) {
                user.setPassword(Tools.md5(user.getPassword()));
                Tools.saveObj(user, context, "User");
            }
        } catch (ClassCastException | NullPointerException e) {
            Log.e("setting.class", "" + e);
        }
        // Categories are always requested. The start data is refreshed too, unless the fragment
        // was added with the tag "noStartRequest"; then the cached start object is used.
        if (getTag() != null && getTag().equals("noStartRequest")) {
            getCategoryData();
        } else {
            getCategoryData();
            downloadStartObj();
        }
        return profileView;
    }

    /**
     * Chooses how to request categories from the user's state. With no user or no addresses, it
     * uses the saved substore id and zero coordinates, or opens the chooser if no id is saved.
     * With addresses but Main.addressId still 0, it shows the picker for several addresses or
     * selects the only one. A selected id that matches none of the user's addresses reopens the
     * picker. A valid one downloads with that address's coordinates. Every download is started
     * through Start.
     */
    public void getCategoryData() {
        if (user == null || user.getAddresses().size() == 0) {
            // With no saved substore the chooser opens, ordering is disabled and the dialog
            // closes. Nothing is downloaded until a substore is picked.
            if (storePrefs.getInt("substore_id", -1) == -1) {
                substoreTitle.setText(R.string.choose_substore);
                subStoreList.setVisibility(View.VISIBLE);
                ((Main) Objects.requireNonNull(getActivity())).setCanOrder(false);
                dlog.dismiss();
            } else {
                // Request without an address: coordinates 0.0f and no credentials, with the saved
                // substore id.
                catData = new DownloadCategoryData(
                        objects.Params.getBaseLink(),
                        Integer.parseInt(getString(R.string.store_id)),
                        languageId,
                        storePrefs.getInt("substore_id", -1),
                        0.0f,
                        0.0f,
                        context, null, null
                ) {
                    @Override
                    protected void onPostExecute(Object c) {
                        // Bounces the list in from 1000 px below, through 0, 30 px up, 0, 10 px up
                        // and back to 0, over 700 ms. The other callbacks use the same animation.
                        ObjectAnimator slide =
                                ObjectAnimator.ofFloat(profileLv, "translationY", 1000, 0, -30, 0, -10, 0);
                        slide.setDuration(700);
                        slide.start();

                        if (addressesDialog != null) addressesDialog.dismiss();

                        // A String result is an error code. Only "bad address" is reported, with a
                        // toast and a switch to settings; other strings are ignored.
                        if (c instanceof String) {
                            if (c.equals("bad address")) {
                                Toast.makeText(getActivity(), getString(R.string.bad_address), Toast.LENGTH_SHORT).show();
                                if (getActivity() != null)
                                    ((Main) getActivity()).enableSettings();
                            }
                        } else {
                            // A null result leaves the list, the cache and catDataResult
                            // unchanged, and setSubstore is not called.
                            if (c == null) return;
                            // The HashMap result carries "categories" and "deals". They replace
                            // those in the cached GeneralObject, which is then saved.
                            genObject.setCategories((LinkedList) ((HashMap) c).get("categories"));
                            genObject.setDeals((ArrayList) ((HashMap) c).get("deals"));

                            setSubstore();

                            // Marks the category download as done, so a start-data callback that
                            // runs later may close the progress dialog.
                            catDataResult = c;

                            try {
                                Tools.saveObj(genObject, context, "generalObject");
                                // This branch builds the list with discount 0.0f. The branches
                                // with an address pass catData.getDiscount().
                                ProfileAdapter profileAdapter = new ProfileAdapter(
                                        context,
                                        R.layout.category,
                                        genObject,
                                        getFragmentManager(),
                                        0.0f
                                );
                                profileLv.setAdapter(profileAdapter);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Left empty, so this download doesn't show the progress dialog again;
                    // onCreateView already showed it.
                    @Override
                    protected void onPreExecute() {
                    }
                };
                Start();
            }
        } else {
            // addressId 0 means no address has been chosen in this activity yet.
            if (((Main) Objects.requireNonNull(getActivity())).addressId == 0) {
                // With several addresses, nothing is downloaded until the user picks one.
                // onItemClick then starts the download.
                if (user.getAddresses().size() > 1)
                    initAddressesDialog();
                else {
                    ((Main) Objects.requireNonNull(getActivity())).addressId = user.getAddresses().get(0).getId();
                    // A single address is selected at once, and its basket count is requested
                    // alongside the categories.
                    new BasketCount(context).execute("basket_count",
                            context.getString(R.string.store_id),
                            user.getUsername(),
                            user.getPassword(),
                            String.valueOf(((Main) context).addressId));

                    // Sends the saved substore id, the address's longitude and latitude cast to
                    // float, and the user's credentials.
                    catData = new DownloadCategoryData(
                            objects.Params.getBaseLink(),
                            Integer.parseInt(getString(R.string.store_id)),
                            languageId,
                            storePrefs.getInt("substore_id", -1),
                            (float) user.getAddresses().get(0).getLon(),
                            (float) user.getAddresses().get(0).getLat(),
                            context,
                            user.getUsername(),
                            user.getPassword()
                    ) {
                        @Override
                        protected void onPostExecute(Object c) {
                            // The screen may have been left while the download ran.
                            if (getActivity() == null) return;
                            ObjectAnimator slide = ObjectAnimator.ofFloat(profileLv, "translationY", 1000, 0, -30, 0, -10, 0);
                            slide.setDuration(700);
                            slide.start();

                            if (addressesDialog != null) addressesDialog.dismiss();

                            if (c instanceof String) {
                                if (c.equals("bad address")) {
                                    Toast.makeText(getActivity(), getString(R.string.bad_address), Toast.LENGTH_SHORT).show();
                                    ((Main) getActivity()).enableSettings();
                                }
                            } else if (c != null) {
                                // The substore id from the response is saved, replacing any
                                // earlier choice in "store_prefs".
                                storePrefs.edit().putInt("substore_id", catData.getSubstoreId()).apply();
                                genObject.setCategories((LinkedList) ((HashMap) c).get("categories"));
                                genObject.setDeals((ArrayList) ((HashMap) c).get("deals"));

                                try {
                                    Tools.saveObj(genObject, context, "generalObject");
                                    ProfileAdapter profileAdapter = new ProfileAdapter(
                                            context,
                                            R.layout.category,
                                            genObject,
                                            getFragmentManager(),
                                            catData.getDiscount()
                                    );
                                    profileLv.setAdapter(profileAdapter);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // These three steps run for every result here, error strings and null
                            // included. catDataResult may therefore hold an error string.
                            setSubstore();
                            catDataResult = c;
                            ((Main) Objects.requireNonNull(getActivity())).setCanOrder(true);
                        }

                        @Override
                        protected void onPreExecute() {
                            // The progress dialog is shown only while the activity's
                            // full_screen_view is GONE.
                            if (getActivity().findViewById(R.id.full_screen_view).getVisibility() == View.GONE)
                                dlog.show();
                        }
                    };
                    Start();
                }
            } else if (user.findAddressById(((Main) Objects.requireNonNull(getActivity())).addressId) == null) {
                // The saved address id no longer belongs to this user, so the picker opens again.
                // If full_screen_view is visible, it opens after a 3000 ms delay.
                if (Objects.requireNonNull(getActivity()).findViewById(R.id.full_screen_view).getVisibility() == View.GONE) {
                    initAddressesDialog();
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            initAddressesDialog();
                        }
                    }, 3000);
                }
            } else {
                // Sends -1 instead of the saved substore id. The callback then saves the id the
                // response carries. The coordinates come from the address that matches
                // Main.addressId.
                catData = new DownloadCategoryData(
                        objects.Params.getBaseLink(),
                        Integer.parseInt(getString(R.string.store_id)),
                        languageId,
                        -1,
                        (float) user.findAddressById(((Main) Objects.requireNonNull(getActivity())).addressId).getLon(),
                        (float) user.findAddressById(((Main) getActivity()).addressId).getLat(),
                        context,
                        user.getUsername(),
                        user.getPassword()
                ) {
                    @Override
                    protected void onPostExecute(Object c) {
                        // All view work is skipped if the fragment has no activity any more. The
                        // dialog dismissal below runs in every case.
                        if (getActivity() != null) {
                            ObjectAnimator slide = ObjectAnimator.ofFloat(profileLv, "translationY", 1000, 0, -30, 0, -10, 0);
                            slide.setDuration(700);
                            slide.start();

                            if (addressesDialog != null) addressesDialog.dismiss();

                            if (c instanceof String) {
                                if (c.equals("bad address")) {
                                    Toast.makeText(getActivity(), getString(R.string.bad_address), Toast.LENGTH_SHORT).show();
                                    ((Main) getActivity()).enableSettings();
                                }
                            } else if (c != null) {
                                storePrefs.edit().putInt("substore_id", catData.getSubstoreId()).apply();
                                genObject.setCategories((LinkedList) ((HashMap) c).get("categories"));
                                genObject.setDeals((ArrayList) ((HashMap) c).get("deals"));

                                // When catData is set, the panel and list are refreshed with its
                                // discount; otherwise a timeout toast is shown. The cache is saved
                                // in both cases.
                                if (catData != null) {
                                    setSubstore();

                                    catDataResult = c;

                                    ProfileAdapter profileAdapter = new ProfileAdapter(
                                            context,
                                            R.layout.category,
                                            genObject,
                                            getFragmentManager(),
                                            catData.getDiscount()
                                    );
                                    profileLv.setAdapter(profileAdapter);
                                } else {
                                    Tools.showToast(getActivity(), "Timeout error");
                                }

                                try {
                                    Tools.saveObj(genObject, context, "generalObject");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // This branch closes the progress dialog itself, whatever the result, and
                        // enables ordering while still attached.
                        if (dlog != null && dlog.isShowing()) dlog.dismiss();
                        if (getActivity() != null) {
                            ((Main) getActivity()).setCanOrder(true);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        if (Objects.requireNonNull(getActivity()).findViewById(R.id.full_screen_view).getVisibility() == View.GONE)
                            dlog.show();
                    }
                };
                Start();
            }
        }
    }

    /**
     * Downloads the start data (store, languages, substores) for this store, using the device MAC
     * address from Main and versionCode. On success it replaces the cached start object and saves
     * it. Known error strings each get a toast. The task runs only when Tools.isOnline reports a
     * connection; otherwise the progress dialog closes with a retry toast.
     */
    public void downloadStartObj() {
        gsd = new GetStartData(getActivity().getBaseContext(), objects.Params.getBaseLink(),
                Integer.parseInt(getString(R.string.store_id)), ((Main) getActivity()).getMacAddress(), versionCode) {
            @Override
            protected void onPreExecute() {
                dlog.show();
            }

            @Override
            protected void onPostExecute(Object sto) {
                // "bad_location", "bad version" and "error" each get their own toast. Any other
                // string is ignored.
                if (sto instanceof String) {
                    if (sto.equals("bad_location")) {
                        Tools.showToast(getActivity(), getString(R.string.location_error));
                    } else if (sto.equals("bad version")) {
                        Tools.showToast(getActivity(), getString(R.string.bad_version));
                    } else if (sto.equals("error")) {
                        Tools.showToast(getActivity(), getString(R.string.error));
                    }
                } else if (sto != null) {
                    genObject.setStartObj((StartObject) sto);
                    store = genObject.getStartObj().getStore();
                    // Saved with the AppController instance, not this fragment's context.
                    Tools.saveObj(genObject, AppController.getInstance(), "generalObject");

                    try {
                        // With a single substore its id is saved at once, so getCategoryData finds
                        // a saved id and skips the chooser.
                        if (genObject.getStartObj().getSubStores().size() == 1) {
                            storePrefsEditor = storePrefs.edit();
                            storePrefsEditor.putInt("substore_id", genObject.getStartObj().getSubStores().get(0).getSubstore_id()).apply();
                        }
                        // This code only ever sets the push flag to true.
                        if (genObject.getStartObj().getStore().isPushEnabled()) {
                            prefsEditor.putBoolean("push_enabled", true);
                            prefsEditor.apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set for every result, errors included, so setSubstore's dismiss check passes
                // once this callback has run.
                gsdDataResult = sto;
                if (getActivity() != null)
                    ((Main) getActivity()).enableButtons();
                // Keeps the dialog open while a category download for a loaded user with a saved
                // substore is still pending. Example: start data arrives first, catDataResult is
                // null, user is set and substore_id is 3. The callback returns here, and
                // setSubstore closes the dialog later.
                if (catDataResult == null && user != null && storePrefs.getInt("substore_id", -1) != -1) return;
                dlog.dismiss();
            }
        };

        if (Tools.isOnline(getActivity().getBaseContext())) gsd.execute();
        else {
            dlog.dismiss();
            Tools.showToast(getActivity(), getString(R.string.tryAgain));
        }
    }

    /**
     * Sets the discount line in the panel and, at most once every 5 minutes, shows a popup that
     * closes itself after 3000 ms. It does nothing when discount is 0 or less, when the type is
     * the string "null", or when the arguments set "fromCards".
     */
    private void showDiscountDialog(float discount, String discountType, int nextRemaining) {
        if (discount > 0 && !discountType.equals("null")) {
            if (getArguments() == null || !getArguments().getBoolean("fromCards", false)) {
                int discountInt = (int) discount;
                String discountText;

                // Whole values drop their decimals. Example: 10.0 gives "10" and 12.5 gives
                // "12.50".
                if (discount == discountInt) {
                    discountText = String.valueOf(discountInt);
                } else {
                    discountText = String.format(Locale.getDefault(), "%.02f", discount);
                }

                String title;
                String description = "";

                // An unknown type keeps an empty description but still gets the title, the panel
                // line and the popup.
                switch (discountType) {
                    case "first_order_discount":
                        description = getString(R.string.discount_first_description);
                        break;
                    case "discount_period":
                        // Without both period dates the description stays empty, and the check
                        // below then skips the panel and the popup.
                        if (store.getDiscountPeriodStart() == null || store.getDiscountPeriodStop() == null) {
                            break;
                        }
                        // A period of 363 days or more counts as permanent. Example: a 364-day
                        // period uses the permanent text; a 30-day period lists its start and end.
                        if (store.getDiscountPeriodStop().getTime() - store.getDiscountPeriodStart().getTime() >= TimeUnit.DAYS.toMillis(363)) {
                            description = getString(R.string.permanent_discount, discountText);
                        } else {
                            Calendar c1 = Calendar.getInstance();
                            c1.setTime(store.getDiscountPeriodStart());
                            Calendar c2 = Calendar.getInstance();
                            c2.setTime(store.getDiscountPeriodStop());

                            String pattern = "d MMMM";
                            // The year is added only when start and end fall in different calendar
                            // years. Otherwise the pattern is day and month name.
                            if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
                                pattern = "d MMMM yyyy";
                            }

                            description = getString(R.string.discount_period,
                                    discountText,
                                    new SimpleDateFormat(pattern,
                                            Locale.getDefault()).format(store.getDiscountPeriodStart()),
                                    new SimpleDateFormat(pattern,
                                            Locale.getDefault()).format(store.getDiscountPeriodStop()));
                        }
                        break;
                    case "discount_next":
                        // Plural wording is used for 2 or more remaining orders, and singular
                        // otherwise, 0 included.
                        String orderText = (nextRemaining > 1) ? getString(R.string.orders_plural) : getString(R.string.order_singular);
                        description = getString(R.string.discount_next_description, nextRemaining, orderText, discountText);
                        break;
                }
                title = getString(R.string.discount_title, discountText);

                // Repeats the break condition above: only the "discount_period" type needs both
                // dates before the panel and popup are shown.
                if (!discountType.equals("discount_period") || (discountType.equals("discount_period") && store.getDiscountPeriodStart() != null && store.getDiscountPeriodStop() != null)) {
                    discountLayout.setVisibility(View.VISIBLE);
                    this.discountText.setText(description);
                    long discountPopupLastOpened = myPrefs.getLong("discount_popup_last_opened", 0);
                    // A stored 0 means the popup was never shown. Example: last shown at time t,
                    // it shows again from t + 300000 ms.
                    if (discountPopupLastOpened == 0 || discountPopupLastOpened + TimeUnit.MINUTES.toMillis(5) <= new Date().getTime()) {
                        final LovelyInfoDialog discountDialog = new LovelyInfoDialog(getActivity());
                        discountDialog
                                .setTopColor(Color.parseColor("#FD7C31"))
                                .setIcon(R.drawable.discount)
                                .setTopTitleColor(Color.WHITE)
                                .setTopTitle(title)
                                .setMessage(description)
                                .configureView(new ViewConfigurator<View>() {
                                    @Override
                                    public void configureView(View view) {
                                        ((LinearLayout) view).getChildAt(0).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));
                                    }
                                })
                                .show();
                        myPrefs.edit().putLong("discount_popup_last_opened", new Date().getTime()).apply();
                        // Closes the popup automatically after 3000 ms.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                discountDialog.dismiss();
                            }
                        }, 3000);
                    }
                }
            }
        }
    }

    /**
     * Warns that the substore is closed, at most once a minute, tracked by
     * "closed_popup_last_opened". On Saturday, or on Sunday from 18:00, it shows the no-delivery
     * text instead of the closed text. Day and hour come from the device's default calendar.
     */
    private void showSubstoreClosedDialog() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        boolean noDelivery = false;

        // Example: Sunday 17:59 gives the closed text, and Sunday 18:00 gives the no-delivery
        // text.
        if (day == Calendar.SATURDAY || (day == Calendar.SUNDAY && c.get(Calendar.HOUR_OF_DAY) >= 18)) {
            noDelivery = true;
        }

        // The dialog object is created even when the time check skips showing it.
        final LovelyInfoDialog closedDialog = new LovelyInfoDialog(getActivity());
        String title;
        String message;

        long closedPopupLastOpened = myPrefs.getLong("closed_popup_last_opened", 0);
        if (closedPopupLastOpened == 0 || closedPopupLastOpened + TimeUnit.MINUTES.toMillis(1) <= new Date().getTime()) {
            if (noDelivery) {
                title = getString(R.string.store_no_delivery_title);
                message = getString(R.string.store_no_delivery__body);
            } else {
                title = getString(R.string.store_closed_title);
                message = getString(R.string.store_closed_body);
            }
            closedDialog
                    .setTopColor(Color.parseColor("#FFCF39"))
                    .setIcon(R.drawable.exclamation)
                    .setTopTitleColor(Color.BLACK)
                    .setTopTitle(title)
                    .setMessage(message)
                    .setConfirmButtonColor(Color.BLACK)
                    .setConfirmButtonText(R.string.ok)
                    .configureView(new ViewConfigurator<View>() {
                        @Override
                        public void configureView(View view) {
                            ((LinearLayout) view).getChildAt(0).setPadding(0, Tools.dpToPx(10), 0, Tools.dpToPx(10));
                        }
                    })
                    .show();
            // Written through the shared prefsEditor, while the discount timestamp uses a fresh
            // editor. Both write to myPrefs.
            prefsEditor.putLong("closed_popup_last_opened", new Date().getTime()).apply();
        }
    }

    /**
     * Fills the substore panel for the substore whose id equals catData.getSubstoreId(), and saves
     * that id. It then closes the progress dialog if start data has arrived or was skipped.
     * Without a match, substore keeps its earlier value; if that is null, ordering is disabled and
     * the user is sent to settings with a toast.
     */
    public void setSubstore() {
        // Returns at once when the fragment is detached, before touching views or preferences.
        if (getContext() == null) return;

        for (SubStore sub : substores) {
            // Without a category download no entry can match, so the loop passes over every
            // substore.
            if (catData == null) continue;
            if (catData.getSubstoreId() == sub.getSubstore_id()) {
                substore = sub;
                storePrefsEditor = storePrefs.edit();
                storePrefsEditor.putInt("substore_id", substore.getSubstore_id()).apply();

                substoreTitle.setText(substore.getTitle());
                infoBtn.setVisibility(View.VISIBLE);
                // A closed substore gets a red toolbar and the closed popup. An open one gets the
                // discount popup only for a user with at least one address; otherwise neither
                // popup is shown.
                if (!substore.isOpen() || user == null || user.getAddresses().size() == 0) {
                    if (!substore.isOpen()) {
                        substoreInfoToolbar.setBackgroundColor(Color.parseColor("#E86C55"));
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            showSubstoreClosedDialog();
                        }
                    }
                } else {
                    showDiscountDialog(catData.getDiscount(), catData.getDiscountType(), catData.getNextRemaining());
                }

                // The chooser button is shown again only when several substores exist and there is
                // no user or no address. In every other case it is left as it was.
                if (substores == null || substores.size() <= 1) {

                } else if (user == null || user.getAddresses().size() == 0) {
                    chooseSubstoreBtn.setVisibility(View.VISIBLE);
                }

                // Seven rows, one per entry of getWorkingHours(), using views named
                // subStoreHoursStart{i}, subStoreHoursEnd{i} and substoreHoursSeparator{i}, looked
                // up by name. Each entry is a map with "active", "start", "end", "start2" and
                // "end2".
                for (int i = 0; i < 7; i++) {
                    @SuppressLint("DiscouragedApi") int
                            startTimeColID = context.getResources().getIdentifier("subStoreHoursStart" + i, "id",
                            context.getPackageName());
                    TextView startTimeCol = profileView.findViewById(startTimeColID);
                    @SuppressLint("DiscouragedApi") int
                            endTimeColID = context.getResources().getIdentifier("subStoreHoursEnd" + i, "id",
                            context.getPackageName());
                    TextView endTimeCol = profileView.findViewById(endTimeColID);
                    @SuppressLint("DiscouragedApi") int
                            separatorColID = context.getResources().getIdentifier("substoreHoursSeparator" + i, "id",
                            context.getPackageName());
                    TextView separatorCol = profileView.findViewById(separatorColID);

                    // With an empty hours list every row keeps its layout defaults. Otherwise
                    // indexes 0 to 6 are read, so the list is expected to hold seven entries.
                    if (substore == null || substore.getWorkingHours().size() == 0) continue;

                    if (substore.getWorkingHours().get(i).get("active").equals("true")) {
                        startTimeCol.setText(substore.getWorkingHours().get(i).get("start"));
                        endTimeCol.setText(substore.getWorkingHours().get(i).get("end"));
                    } else {
                        // A day whose "active" isn't "true" shows the closed text in red in place
                        // of the separator, with its background and side margins removed.
                        separatorCol.setText(R.string.closed);
                        separatorCol.setTextColor(Color.RED);
                        separatorCol.setBackground(null);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                        separatorCol.setLayoutParams(layoutParams);
                    }
                }

                // Second shift of each day, using the same view names with the suffix "_2".
                for (int i = 0; i < 7; i++) {
                    @SuppressLint("DiscouragedApi") int
                            startTimeCol2ID = context.getResources().getIdentifier("subStoreHoursStart" + i + "_2", "id",
                            context.getPackageName());
                    TextView startTimeCol2 = profileView.findViewById(startTimeCol2ID);
                    @SuppressLint("DiscouragedApi") int
                            endTimeCol2ID = context.getResources().getIdentifier("subStoreHoursEnd" + i + "_2", "id",
                            context.getPackageName());
                    TextView endTimeCol2 = profileView.findViewById(endTimeCol2ID);

                    if (substore == null || substore.getWorkingHours().size() == 0) continue;

                    // The whole row subStoreHours{i}_2 is hidden when the day is inactive or its
                    // "start2" is empty.
                    if (!substore.getWorkingHours().get(i).get("active").equals("true") || substore.getWorkingHours().get(i).get("start2").equals("")) {
                        @SuppressLint("DiscouragedApi") View
                                subStoreHours2 = profileView.findViewById(context.getResources().
                                getIdentifier("subStoreHours" + i + "_2", "id", context.getPackageName()));
                        subStoreHours2.setVisibility(View.GONE);
                    } else {
                        startTimeCol2.setText(substore.getWorkingHours().get(i).get("start2"));
                        endTimeCol2.setText(substore.getWorkingHours().get(i).get("end2"));
                    }
                }

                address.setText(substore.getAddress());

                phone.setText(substore.getTelephone());

                // Opens Map with the substore's latitude and longitude, replacing content_layout
                // with a slide animation. commitAllowingStateLoss lets the commit go through even
                // after the activity saved its state.
                mapLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map map = new Map();
                        Bundle bundle = new Bundle();
                        bundle.putFloat("lat", sub.getLatitude());
                        bundle.putFloat("lon", sub.getLongitude());
                        map.setArguments(bundle);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        fragmentTransaction.replace(R.id.content_layout, map).commitAllowingStateLoss();
                    }
                });

                phoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_DIAL opens the dialer with the number filled in but doesn't place
                        // the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + sub.getTelephone()));
                        startActivity(intent);
                    }
                });

                // Any exception while building this text hides the whole row. Example: 15.5 shows
                // as "15.50" with the currency string; 0 or less shows the no-minimum text.
                try {
                    if (substore.getMinimumOrderAmount() > 0) {
                        minimumOrderText.setText(getString(R.string.minimum_order_amount, String.format(Locale.getDefault(), "%.02f", substore.getMinimumOrderAmount()), getString(R.string.currency)));
                    } else {
                        minimumOrderText.setText(getString(R.string.no_minimum_order_amount));
                    }
                } catch (Exception e) {
                    minimumOrderLayout.setVisibility(View.GONE);
                }

                // The card row is only ever made visible here, never hidden again.
                if (Tools.supportsOnlinePayments(context)) {
                    cardSupportedLayout.setVisibility(View.VISIBLE);
                    cardSupportedText.setText(R.string.card_supported);
                }

                // Stops at the first match, so with duplicate ids the first substore in the list
                // wins.
                break;
            }
        }

        // Closes the dialog only when the start-data callback has run or the tag skipped it.
        // Otherwise downloadStartObj closes it.
        if (gsdDataResult != null || (getTag() != null && getTag().equals("noStartRequest")))
            dlog.dismiss();

        if (substore == null && getActivity() != null) {
            ((Main) Objects.requireNonNull(getActivity())).setCanOrder(false);
            ((Main) getActivity()).enableSettings();
            Tools.showToast(getActivity(), getString(R.string.error_login_again));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows a modal list of the user's addresses and sends taps to onItemClick. Any picker already
     * open is dismissed first. The adapter also receives the progress dialog.
     */
    public void initAddressesDialog() {

        if (addressesDialog != null)
            addressesDialog.dismiss();

        addressesDialog = new Dialog(getActivity(),
                R.style.CustomDialog);
        addressesDialog.setContentView(R.layout.dialog_category_addresses);
        // Neither a back press nor an outside tap closes the picker. It closes on a selection or
        // in a category callback.
        addressesDialog.setCanceledOnTouchOutside(false);
        addressesDialog.setCancelable(false);
        addressesDialog.setTitle(getString(R.string.select_address));
        ListView list = addressesDialog.findViewById(R.id.list);

        adapter = new CategoryAddressesAdapter(getActivity(), user, dlog);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // now that the dialog is set up, it's time to show it
        addressesDialog.show();

        // Width is set after show() to 90% of the screen width. Example: 1080 px gives 972 px, and
        // integer division drops any fraction.
        int width = getResources().getDisplayMetrics().widthPixels;
        addressesDialog.getWindow().setLayout(width * 9 / 10, LinearLayout.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Selects the tapped address. pos indexes user.getAddresses() directly, so the adapter rows
     * must follow that list's order. It stores the address id in Main.addressId, requests its
     * basket count, and downloads categories for its coordinates with the saved substore id.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        if (user == null) {
            return;
        }

        ((Main) Objects.requireNonNull(getActivity())).addressId = user.getAddresses().get(pos).getId();

        BasketCount bc = new BasketCount(context);
        addressesDialog.dismiss();
        bc.execute("basket_count",
                context.getString(R.string.store_id),
                user.getUsername(),
                user.getPassword(),
                String.valueOf(((Main) context).addressId));

        catData = new DownloadCategoryData(
                objects.Params.getBaseLink(),
                Integer.parseInt(getString(R.string.store_id)),
                languageId,
                storePrefs.getInt("substore_id", -1),
                (float) user.getAddresses().get(pos).getLon(),
                (float) user.getAddresses().get(pos).getLat(),
                context,
                user.getUsername(),
                user.getPassword()
        ) {
            @Override
            protected void onPostExecute(Object c) {
                // The screen may have been left while the download ran.
                if (getActivity() == null) return;
                if (addressesDialog != null) addressesDialog.dismiss();

                if (c instanceof String) {
                    if (c.equals("bad address")) {
                        Toast.makeText(getActivity(), getString(R.string.bad_address), Toast.LENGTH_SHORT).show();
                        ((Main) getActivity()).enableSettings();
                    }
                } else if (c != null) {
                    // Unlike the other address callbacks, this one doesn't write the response's
                    // substore id to preferences. setSubstore saves it when it finds a match.
                    genObject.setCategories((LinkedList) ((HashMap) c).get("categories"));
                    genObject.setDeals((ArrayList) ((HashMap) c).get("deals"));

                    try {
                        Tools.saveObj(genObject, context, "generalObject");
                        ProfileAdapter profileAdapter = new ProfileAdapter(
                                context,
                                R.layout.category,
                                genObject,
                                getFragmentManager(),
                                catData.getDiscount()
                        );
                        profileLv.setAdapter(profileAdapter);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // setSubstore and catDataResult run for every result here, error strings and null
                // included.
                setSubstore();

                catDataResult = c;
            }

            @Override
            protected void onPreExecute() {
                // Always shows the progress dialog, whether or not full_screen_view is visible.
                dlog.show();
            }
        };

        Start();
    }

    /**
     * Executes catData when Tools.isOnline reports a connection. Otherwise it closes the progress
     * dialog and shows a retry toast. catData must be assigned before this is called.
     */
    public void Start() {
        if (Tools.isOnline(context)) {
            catData.execute();
        } else {
            dlog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }
}
