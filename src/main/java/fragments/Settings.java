/*
 * Builds the account and language settings screen. It restores the saved user and general object
 * from local storage, then shows or hides account actions depending on whether someone is signed
 * in and on that user's employee flag. Login, registration, password reset and account deletion go
 * through dialogs; the login and register dialogs get this fragment as their target. Picking a
 * language writes several preferences, switches the process locale and replaces the fragment with
 * a fresh instance so every label reloads. Forward and reverse geocoding helpers run inside
 * AsyncTasks that share the lat, lon, tmpAddress2, city, region, postalString and correct fields
 * between the background thread and the UI thread.
 */
package fragments;

import activities.Main;

import adapters.AddressesAdapter;
import adapters.LanguageAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.quick.and.easy.demo.R;

import dialogs.LoginDialog;
import dialogs.ResetPasswordDialog;
import dialogs.UserDetailsDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import objects.GeneralObject;
import objects.SubStore;
import objects.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import requests.DeleteAccount;
import requests.LanguagePushUpdate;
import requests.RegisterUser;
import requests.UpdateUserData;

import utilities.Tools;

/**
 * Serves as the item click listener that picks a saved address by position, and as a map callback
 * whose onMapReady does nothing.
 */
public class Settings extends Fragment implements AdapterView.OnItemClickListener, OnMapReadyCallback {
    /**
     * Request code given to setTargetFragment for the login and register dialogs, which lets them
     * reach back to this fragment.
     */
    private static final int DIALOG_FRAGMENT = 1;
    AddressesAdapter adapter;
    Dialog addAddressDialog;
    Dialog addressDialog;
    EditText addressInDialog;
    Dialog addressesDialog;
    /**
     * Parsed from a string resource in onCreateView; only the value 0 reveals logout, addresses
     * and payment cards for a signed-in user.
     */
    int businessType;
    MapView map;
    SharedPreferences.Editor prefsEditor;
    /**
     * Progress dialog for the two geocoding tasks; dlog is the separate one used for register,
     * update and the about page.
     */
    ProgressDialog prog;
    String selectedLocale;
    SharedPreferences storePrefs;
    TextView titletable;
    private LinearLayout about;
    private LinearLayout addressesBt;
    private TextView addressesTv;
    private Button closeLoginPopup;
    private Button closeRegPopup;
    private Context context;
    private ProgressDialog dlog;
    private EditText email;
    private EditText first_name;
    private LinearLayout logoutUser;
    private TextView logoutUserTv;
    private EditText mobile_phone;
    private LinearLayout notificationsBtn;
    private TextView notificationsTv;
    private LinearLayout paymentCardsBtn;
    private TextView paymentCardsTv;
    private RelativeLayout registerRl;
    private TextView titleUpdateRegister;
    private Button submitTableNumber;
    private RelativeLayout tableRl;
    private EditText tableNumberEditText;
    private SharedPreferences myPrefs;
    private EditText usname;
    private EditText password;
    private EditText repassword;
    private EditText userName;
    private EditText pass;
    private EditText last_name;
    private EditText phone;
    private ScrollView scroll;
    private LinearLayout loginBtn;
    private LinearLayout registerBtn;
    private LanguageAdapter languageAdapter;
    private ListView languageList;
    private ImageView loginIcon;
    private TextView loginTv;
    private LinearLayout deleteAccountBtn;
    private View settingsView;
    private int languageId;
    private GeneralObject genObject = new GeneralObject();
    private String passwordStr = null;
    private User user = null;
    private Button submitUserData;
    private Button submitLgn;
    private TextView deleteAccountTv;
    private LinearLayout ordersLayout;
    private TextView ordersLabel;
    private RelativeLayout settingsRl;
    private TextView forgotPassword;
    private ImageView registerIcon;
    private TextView registerTv;
    private TextView aboutTv;
    private TextView version;
    /**
     * Seeded from store_prefs in onCreateView, overwritten by findLocationByAddressTask and read
     * by findLocationByLatLonTask as the point to reverse geocode.
     */
    double lon = 0;
    double lat = 0;

    /**
     * Written on a background thread by the geocoding parsers and read afterwards on the UI
     * thread.
     */
    public String postalString = "";
    String addressText = "";
    /**
     * Set true only after a geocode produced a position or a non-empty formatted address, and
     * false after a failed one.
     */
    boolean correct = false;
    String tmpaddress = "";
    String tmpAddress2 = "";
    String city = "";
    String region = "";

    String street = "";
    /**
     * Starts as "0" and keeps its last value until a reverse geocode response carries a
     * street_number component.
     */
    String streetNum = "0";

    /**
     * Inflates the layout, loads the persisted user and general object, sets labels for the
     * signed-in state, fills the language list and wires every button; the order matters because
     * setLocale needs context and prefsEditor already assigned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        settingsView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Integer.parseInt throws NumberFormatException if the business_type resource is not a
        // plain integer.
        businessType = Integer.parseInt(getActivity().getString(R.string.business_type));
        context = getActivity();

        // Mpourtze ta stoixeia pou einai apothikevmena gia to marker tou katastimatos
        storePrefs = getActivity().getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        // Coordinates are stored as floats, so reading them widens to double with float precision,
        // about seven significant digits; a missing key gives 0.
        lat = storePrefs.getFloat("lat", 0);
        lon = storePrefs.getFloat("lon", 0);

        prog = new ProgressDialog(getActivity());


        scroll = settingsView.findViewById(R.id.scroll);

        about = settingsView.findViewById(R.id.about);
        logoutUser = settingsView.findViewById(R.id.logoutUser);
        logoutUserTv = settingsView.findViewById(R.id.logoutUserTv);
        addressesBt = settingsView.findViewById(R.id.addresses);
        addressesTv = settingsView.findViewById(R.id.addressesTv);
        loginBtn = settingsView.findViewById(R.id.logInBtn);
        loginTv = settingsView.findViewById(R.id.logInTv);
        loginIcon = settingsView.findViewById(R.id.login_icon);
        registerBtn = settingsView.findViewById(R.id.registerBtn);
        registerTv = settingsView.findViewById(R.id.registerTv);
        registerIcon = settingsView.findViewById(R.id.register_icon);
        ordersLabel = settingsView.findViewById(R.id.orders_label);
        ordersLayout = settingsView.findViewById(R.id.orders_layout);
        notificationsBtn = settingsView.findViewById(R.id.notifications);
        notificationsTv = settingsView.findViewById(R.id.notificationsTv);
        settingsRl = settingsView.findViewById(R.id.settingsRl);
        registerRl = settingsView.findViewById(R.id.registerRl);
        languageList = settingsView.findViewById(R.id.languageListMain);
        deleteAccountBtn = settingsView.findViewById(R.id.delete_account);
        paymentCardsBtn = settingsView.findViewById(R.id.payment_cards);
        version = settingsView.findViewById(R.id.version);
        // The version text is formatted into the app_version string resource's placeholder.
        version.setText(getString(R.string.app_version, "2.3.1"));

        TextView accountTxt = settingsView.findViewById(R.id.accountTxt);

        // Holds the language keys languagId, index, languagName and selected_lang, plus
        // push_inited; prefsEditor is shared by every writer in this class.
        myPrefs = getActivity().getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE);
        prefsEditor = myPrefs.edit();

        // This inflater is used further down to inflate the login and user-update layouts into
        // their overlay containers.
        final LayoutInflater layflater = getLayoutInflater(savedInstanceState);
        // The default title is used when no language has been saved; setLocale turns the title
        // into a language code and updates the resources before any getString call below.
        String loc = myPrefs.getString("languagName", "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac");
        setLocale(loc);


        // Read after setLocale has committed, so it holds the code setLocale just chose, with "el"
        // only as a fallback.
        selectedLocale = myPrefs.getString("selected_lang", "el");
        // Indeterminate and not cancelable, so the user cannot dismiss it while a request is
        // running.
        dlog = new ProgressDialog(getActivity());
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setCancelable(false);
        dlog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));

        // Edo gia oti einai me invisibility na mporoun na patithoun tha epanenerg
        ((Main) getActivity()).enableButtons();
        // If loading fails, the exception is only logged and user stays null, which makes the
        // screen behave as signed out.
        try {
            user = (User) Tools.loadObj(getActivity().getBaseContext(), "User");
        } catch (Exception e) {
            Log.e("setting.class", "" + e);
        }
        System.out.println("USER: " + user);
        // On an exception, genObject keeps the empty GeneralObject from its field initializer; the
        // language list below reads getStartObj() from it without a null check, so it relies on a
        // loaded start object.
        try {
            genObject = (GeneralObject) Tools.loadObj(context, "generalObject");
        } catch (Exception e) {
            Log.e("genobject setting.class", "" + e);
        }

        // The register row changes meaning with the employee flag: 0 edits account data, 1 asks
        // for a table number and 2 asks for a room number; any other value keeps the register
        // label.
        if (user != null) {
            loginTv.setText(user.getFirst_name() + " " + user.getLast_name());
            loginIcon.setImageResource(R.drawable.user);
            if (user.getIsEmployee() == 0) {
                registerTv.setText(getResources().getString(R.string.changeData));
                registerIcon.setImageResource(R.drawable.edit_account);
            } else if (user.getIsEmployee() == 1) {
                registerTv.setText(getResources().getString(R.string.tableNumber));
            } else if (user.getIsEmployee() == 2) {
                registerTv.setText(getResources().getString(R.string.roomnumber));
            }
            // Only business type 0 shows logout, addresses and payment cards, and disables login
            // because someone is already signed in.
            if (businessType == 0) {
                logoutUser.setVisibility(View.VISIBLE);
                addressesBt.setVisibility(View.VISIBLE);
                if (genObject != null) {
                    // The check inside does not use sb, so the loop breaks on its first pass when
                    // online payments are supported; with zero substores it never runs and the
                    // button stays hidden.
                    for (SubStore sb : genObject.getStartObj().getSubStores()) {
                        if (Tools.supportsOnlinePayments(context)) {
                            paymentCardsBtn.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
                loginBtn.setEnabled(false);
            }
            // Upper-cases the first character, for example "orders" becomes "Orders"; substring(0,
            // 1) throws on an empty label.
            ordersLabel.setText(ordersLabel.getText().toString().substring(0, 1).toUpperCase() + ordersLabel.getText().toString().substring(1));
            ordersLabel.setVisibility(View.VISIBLE);
            ordersLayout.setVisibility(View.VISIBLE);
            deleteAccountBtn.setVisibility(View.VISIBLE);
        }
        try {
            // The default is the first language's id; if that lookup throws, for example on an
            // empty list, the error is logged and languageId stays 0.
            languageId = myPrefs.getInt("languagId", genObject.getStartObj().getLng().get(0).getLangId());
        } catch (Exception e) {
            Log.e("genobject setting.class", "" + e);
        }
        // The titles array is built in the same order as getLng(), so a click at position i maps
        // back to the same language entry.
        String[] languagesAr = new String[genObject.getStartObj().getLng().size()];
        for (int i = 0; i < genObject.getStartObj().getLng().size(); i++) {
            languagesAr[i] = genObject.getStartObj().getLng().get(i).getTitle();
        }
        String languageName = myPrefs.getString("languagName", genObject.getStartObj().getLng().get(0).getTitle());
        languageAdapter = new LanguageAdapter(context, R.layout.language_list_item, languagesAr);
        languageList.setAdapter(languageAdapter);
        // Saves the chosen language's id, index and title, then updates Params, refreshes the
        // labels, switches the locale and rebuilds the fragment. commit() is synchronous, so the
        // new instance reads the saved values.
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
                prefsEditor.putInt("languagId", genObject.getStartObj().getLng().get(i).getLangId());
                prefsEditor.putInt("index", i);
                prefsEditor.putString("languagName", genObject.getStartObj().getLng().get(i).getTitle());
                prefsEditor.commit();
                objects.Params.setLangId(genObject.getStartObj().getLng().get(i).getLangId());
                accountTxt.setText(getResources().getString(R.string.account));

                if (user == null) {
                    logoutUserTv.setText(getResources().getString(R.string.logout));
                    loginTv.setText(getResources().getString(R.string.login));
                    registerTv.setText(getResources().getString(R.string.register));
                    // submitUserData is assigned further down in onCreateView, but this listener
                    // only runs after onCreateView has returned, so the field is set by then.
                    submitUserData.setText(getResources().getString(R.string.register));
                }

                // setLocale runs before reload so the replacement fragment inflates with the new
                // resources; the push language is updated only for a signed-in user because that
                // request sends the username and password.
                setLocale(genObject.getStartObj().getLng().get(i).getTitle());
                reload();
                if (user != null) {
                    updatePushLanguage(genObject.getStartObj().getLng().get(i).getLangId());
                }
            }
        });


        // The login and update layouts become children of settingsView, which is why the
        // findViewById calls below can reach their fields.
        View loginDialog = layflater.inflate(R.layout.dialog_login, settingsRl, false);
        settingsRl.addView(loginDialog);

        View userUpdateDialog = layflater.inflate(R.layout.dialog_user_update, registerRl, false);
        registerRl.addView(userUpdateDialog);

        password = settingsView.findViewById(R.id.password);
        repassword = settingsView.findViewById(R.id.repassword);

        userName = settingsView.findViewById(R.id.username);
        first_name = settingsView.findViewById(R.id.name);
        last_name = settingsView.findViewById(R.id.lastname);
        email = settingsView.findViewById(R.id.email);
        mobile_phone = settingsView.findViewById(R.id.mobilePhone);
        phone = settingsView.findViewById(R.id.phone);
        usname = settingsView.findViewById(R.id.usernameLgn);
        pass = settingsView.findViewById(R.id.passwordLgn);
        forgotPassword = settingsView.findViewById(R.id.forgot_password);
        titleUpdateRegister = settingsView.findViewById(R.id.titleUpdateRegister);
        closeRegPopup = settingsView.findViewById(R.id.closeRegPopup);
        closeLoginPopup = settingsView.findViewById(R.id.closeLoginPopup);
        submitUserData = settingsView.findViewById(R.id.submitUserData);
        submitLgn = settingsView.findViewById(R.id.submitLgn);
        // Opens the reset dialog on the activity's fragment manager under the tag
        // "reset_password".
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ResetPasswordDialog resetDialog = new ResetPasswordDialog();
                resetDialog.show(fm, "reset_password");
            }
        });

        if (user == null) {
            submitUserData.setText(getResources().getString(R.string.register));
        }

        // Signing out restores the signed-out labels, overwrites the stored user with null, clears
        // the in-memory user, tells Main that ordering is not allowed and hides the cart badge and
        // account-only rows.
        logoutUser.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addressesBt.setVisibility(View.GONE);
                logoutUser.setVisibility(View.GONE);
                loginTv.setText(getResources().getString(R.string.login));
                loginIcon.setImageResource(R.drawable.login);
                registerTv.setText(getResources().getString(R.string.register));
                registerIcon.setImageResource(R.drawable.register);
                loginBtn.setEnabled(true);
                Tools.saveObj(null, context, "User");
                user = null;
                ((Main) Objects.requireNonNull(getActivity())).setCanOrder(false);
                ordersLabel.setVisibility(View.GONE);
                ordersLayout.setVisibility(View.GONE);
                submitUserData.setText(getResources().getString(R.string.register));
                getActivity().findViewById(R.id.item_count).setVisibility(View.GONE);
                deleteAccountBtn.setVisibility(View.GONE);
            }
        });

        // The target fragment lets the login dialog reach this fragment afterwards, for example
        // through public methods such as finishUserData or getUser.
        loginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.setStyle(R.style.AppTheme, R.style.CustomDialog);
                loginDialog.setTargetFragment(Settings.this, DIALOG_FRAGMENT);
                loginDialog.show(fm, "login");
            }
        });
        about.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAbout();
            }
        });
        // Deletion needs the word "delete" typed in any letter case: the text watcher enables the
        // positive button only on a match, and the click handler checks the text again before
        // running the request.
        deleteAccountBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new DeleteAccount is created on each click because an AsyncTask instance can
                // execute only once.
                final DeleteAccount deleteAccount = new DeleteAccount(context);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final EditText deleteInput = new EditText(context);
                deleteInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                final AlertDialog deleteDialog = builder.setMessage(R.string.delete_account_confirmation)
                        .setTitle(R.string.delete_account_title).setView(deleteInput).setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (deleteInput.getText().toString().equalsIgnoreCase("delete")) {
                                    // Sends the action name, the store id and the signed-in user's
                                    // username and stored password; this relies on user being
                                    // non-null, which holds while the delete row is shown.
                                    deleteAccount.execute("user_delete", getString(R.string.store_id), user.getUsername(), user.getPassword());
                                }
                            }
                        }).create();
                deleteInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if (charSequence.toString().equalsIgnoreCase("delete")) {
                            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                // getButton returns null until the dialog is shown, so onShow is the first point
                // where the positive button can be disabled to begin with.
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });
                deleteDialog.show();
            }
        });
        // Opens the user details dialog, passing the current user as a serializable argument (null
        // when signed out) and this fragment as target, then prepares the inline form.
        registerBtn.setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                UserDetailsDialog registerDialog = new UserDetailsDialog();
                registerDialog.setStyle(R.style.AppTheme, R.style.CustomDialog);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                registerDialog.setArguments(bundle);
                registerDialog.setTargetFragment(Settings.this, DIALOG_FRAGMENT);
                registerDialog.show(fm, "register");
                // When user is null, getIsEmployee throws a NullPointerException; it is caught and
                // logged so the signed-out flow continues.
                try {
                    if (user.getIsEmployee() == 1 || user.getIsEmployee() == 2) {
                        registerRl.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.i("Error 392 line settings", e + "");
                }


                // Signed out: every field is cleared and email and username are editable for a new
                // account. Signed in: the fields are prefilled, and email and username are locked
                // because they identify the account. The password fields are cleared in both
                // cases.
                if (user == null) {
                    titleUpdateRegister.setText(getResources().getString(R.string.create));
                    submitUserData.setText(getResources().getString(R.string.create));
                    email.setText("");
                    phone.setText("");
                    password.setText("");
                    repassword.setText("");
                    userName.setText("");
                    first_name.setText("");
                    last_name.setText("");
                    mobile_phone.setText("");
                    email.setEnabled(true);
                    userName.setEnabled(true);
                } else {
                    titleUpdateRegister.setText(getResources().getString(R.string.update));
                    submitUserData.setText(getResources().getString(R.string.update));
                    email.setText(user.getEmail());
                    phone.setText(user.getPhone());
                    password.setText("");
                    repassword.setText("");
                    userName.setText(user.getUsername());
                    first_name.setText(user.getFirst_name());
                    last_name.setText(user.getLast_name());
                    mobile_phone.setText(user.getMobile_phone());
                    email.setEnabled(false);
                    userName.setEnabled(false);
                }
                // For employee flags 1 and 2 the table or room prompt is shown and logout is
                // disabled until enableButtons runs; the catch also absorbs the null user case.
                try {
                    if (user.getIsEmployee() == 1) {
                        titletable.setText(getResources().getString(R.string.tableNumber));
                        tableRl.setVisibility(View.VISIBLE);
                        logoutUser.setEnabled(false);

                    }
                    if (user.getIsEmployee() == 2) {
                        titletable.setText(getResources().getString(R.string.roomnumber));
                        tableRl.setVisibility(View.VISIBLE);
                        logoutUser.setEnabled(false);
                    }
                } catch (Exception e) {
                    Log.i("Error 434 line settings", e + "");
                }


            }
        });
        // Hides the login overlay and restores the buttons; enableButtons leaves login disabled
        // while a user is signed in.
        closeLoginPopup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                settingsRl.setVisibility(View.INVISIBLE);
                enableButtons();
            }
        });
        addressesBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initAddressesDialog();
            }
        });

        // Reads the credentials from user, so this expects a signed-in user;
        // commitAllowingStateLoss lets the replacement run even after state is saved, but the
        // transaction can be lost if the activity is recreated.
        notificationsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("username", user.getUsername());
                bundle.putString("password", user.getPassword());
                Fragment notificationFragment = new NotificationsFragment();
                notificationFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainrl, notificationFragment, "notifications")
                        .commitAllowingStateLoss();
            }
        });

        // Passes both the user object and its credentials to the cards screen, which replaces the
        // content of mainrl.
        paymentCardsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                bundle.putString("username", user.getUsername());
                bundle.putString("password", user.getPassword());
                Fragment cardsFragment = new CardsFragment();
                cardsFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainrl, cardsFragment, "cards")
                        .commitAllowingStateLoss();
            }
        });

        return settingsView;
    }

    /**
     * Gives the language list a fixed height equal to all its rows. It measures row 0 and
     * multiplies by the count, for example 3 languages × 48 px = 144 px, so it assumes equal row
     * heights and at least one language.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Tools.dpToPx(10), 0, 0);
        View item = languageAdapter.getView(0, null, languageList);
        item.measure(params.width, View.MeasureSpec.UNSPECIFIED);
        int itemHeight = item.getMeasuredHeight();
        params.height = (languageAdapter.getCount() * itemHeight);
        languageList.setLayoutParams(params);
    }

    /**
     * Initializes the Maps SDK before super.onCreate; any failure is printed and ignored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Forward geocodes free text. Only spaces are encoded, as %20; the request is sent as a POST
     * and blocks, so it must run off the main thread, as it does in
     * findLocationByAddressTask.doInBackground.
     */
    public JSONObject getLocationInfo(String address) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            address = address.replaceAll(" ", "%20");
            HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false&language=" + selectedLocale);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            stringBuilder = new StringBuilder();
            response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            // Lines are appended without separators, which is harmless for JSON.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the request failed, the body is empty or partial, parsing throws, and the empty
        // object is returned; callers then fail on the missing "results" key and treat that as no
        // result.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Reverse geocodes a coordinate pair in the selected language; it blocks in the same way and
     * is called from findLocationByLatLonTask.doInBackground.
     */
    public JSONObject getLocationInfo(LatLng point) {

        StringBuilder stringBuilder = new StringBuilder();
        try {
            HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?latlng=" + point.latitude + "," + point.longitude + "&sensor=false&language=" + selectedLocale);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            stringBuilder = new StringBuilder();

            response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // called from findLocationbyLatLon.doInbg
    private void getAddrByWebFromLatLon(JSONObject jsonObject) {
        // Only city and region are reset here; postalString, street and streetNum keep earlier
        // values unless this response supplies them.
        city = "";
        region = "";
        JSONArray resultArray;
        try {
            resultArray = (JSONArray) jsonObject.get("results");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Reads only the first result; an empty results array throws JSONException, which
            // clears tmpAddress2, and onPostExecute reads the empty value as a failure.
            tmpAddress2 = resultArray.getJSONObject(0).getString("formatted_address");
            Address addressResult = new Address(Locale.getDefault());
            addressResult.setLatitude(lat);
            addressResult.setLongitude(lon);
            addressResult.setAddressLine(0, tmpAddress2 != null ? tmpAddress2 : "");
            JSONArray addressComponents = resultArray.getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i < addressComponents.length(); i++) {
                // Each component is classified by its first type only. Locality always sets
                // region, while administrative_area_level_5 sets it only if region is still empty,
                // so a later locality still overrides an earlier level 5.
                String types = ((JSONObject) addressComponents.get(i)).getJSONArray("types").getString(0);
                boolean typePostal = types.equals("postal_code");
                if (typePostal)
                    postalString = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("administrative_area_level_3"))
                    city = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("locality"))
                    region = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("administrative_area_level_5") && region.equals(""))
                    region = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("route"))
                    street = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("street_number")) {
                    // The street number can arrive as a JSON number or as a string, and both are
                    // stored as a String.
                    if (((JSONObject) addressComponents.get(i)).get("short_name") instanceof Integer) {
                        streetNum = String.valueOf(((JSONObject) addressComponents.get(i))
                                .getInt("short_name"));

                    } else if (((JSONObject) addressComponents.get(i)).get("short_name") instanceof String) {
                        streetNum = ((JSONObject) addressComponents.get(i))
                                .getString("short_name");
                    }
                }
            }

        } catch (JSONException e) {
            // Clearing tmpAddress2 is the failure signal that findLocationByLatLonTask checks.
            tmpAddress2 = "";
            postalString = "";
            e.printStackTrace();
        }
    }

    /**
     * Takes the first geocode result's geometry.location and fills postal code, city and region
     * with the same rules as the reverse parser, but does not reset city or region and does not
     * read the street. The local lat and lng shadow the fields, so the fields are not written
     * here.
     */
    private LatLng getAddrByWeb(JSONObject jsonObject) {
        List<Address> addresses = new ArrayList<Address>();

        try {
            JSONArray resultArray = (JSONArray) jsonObject.get("results");

            Double lng = new Double(0);
            Double lat = new Double(0);
            lng = resultArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            lat = resultArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");
            tmpAddress2 = resultArray.getJSONObject(0).getString("formatted_address");

            Address addressResult = new Address(Locale.getDefault());
            addressResult.setLatitude(lat);
            addressResult.setLongitude(lng);
            addressResult.setAddressLine(0, tmpAddress2 != null ? tmpAddress2 : "");

            JSONArray addressComponents = resultArray.getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i < addressComponents.length(); i++) {
                String types = ((JSONObject) addressComponents.get(i)).getJSONArray("types").getString(0);
                boolean typePostal = types.equals("postal_code");
                if (typePostal)
                    postalString = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("administrative_area_level_3"))
                    city = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("locality"))
                    region = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
                else if (types.equals("administrative_area_level_5") && region.equals(""))
                    region = ((JSONObject) addressComponents.get(i))
                            .getString("short_name");
            }

            // The list holds at most one entry; if parsing failed before this line it stays empty,
            // get(0) throws IndexOutOfBoundsException and null is returned, which the caller
            // reports as no address.
            addresses.add(addressResult);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LatLng gp_res = null;
        try {
            gp_res = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

        }
        return gp_res;
    }


    /**
     * Slides MyAddressesFragment into mainrl and dismisses dlog in case a load was still showing
     * it.
     */
    public void initAddressesDialog() {
        MyAddressesFragment myAddressesFragment = new MyAddressesFragment();
        FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.mainrl, myAddressesFragment, "addresses");
        fragmentTransaction.commitAllowingStateLoss();
        dlog.dismiss();
    }

    /**
     * Runs only when allowed is true. The password is not passed to the task; it is kept in
     * passwordStr only after a successful result. Any non-User result is shown to the user as its
     * text.
     */
    public void RegisterUser(final String email, final String extra, final String password, final String firstName, final String userName, final String lastName,
                             final String phone, final String mobilePhone, boolean allowed) {
        if (allowed) {
            RegisterUser registerTask = new RegisterUser(objects.Params.getBaseLink(), firstName, userName, lastName, phone, email, mobilePhone, extra, Integer.parseInt(getString(R.string.store_id))) {
                @Override
                protected void onPreExecute() {
                    dlog.show();
                }

                @Override
                protected void onPostExecute(Object result) {
                    dlog.dismiss();
                    // The stored user is cleared before the result is checked, so a failed
                    // registration also leaves no saved user.
                    Tools.saveObj(null, Settings.this.context, "User");
                    if (result instanceof User) {
                        passwordStr = password;
                        User registeredUser = (User) result;
                        registeredUser.setUsername(userName);
                        finishUserData(registeredUser);
                        // Uses languageId as read in onCreateView, so the new account gets the
                        // language currently in effect.
                        updatePushLanguage(languageId);
                    } else {
                        Toast.makeText(Settings.this.context, result.toString(), Toast.LENGTH_SHORT).show();
                    }
                    super.onPostExecute(result);
                }
            };
            registerTask.setContext(context);
            if (Tools.isOnline(context)) {
                registerTask.execute();
            } else {
                Toast.makeText(context, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the MD5 of the typed password. passwordStr changes only if a new password was typed,
     * and a null result is reported as a wrong username or password.
     */
    public void updateData(final String email, final String password, final String first_name, final String userName, final String last_name, final String phone,
                           final String mobile_phone, boolean allowed) {

        if (allowed) {
            UpdateUserData updateTask = new UpdateUserData(getActivity()) {

                @Override
                protected void onPreExecute() {
                    dlog.show();
                }

                @Override
                protected void onPostExecute(Object result) {
                    dlog.dismiss();
                    if (result != null) {
                        if (password.length() > 0) {
                            passwordStr = password;
                        }
                        User updatedUser = (User) result;
                        updatedUser.setUsername(userName);
                        finishUserData(updatedUser);
                    } else {
                        Toast.makeText(Settings.this.context, getResources().getText(R.string.errorPassOrUsname), Toast.LENGTH_SHORT).show();
                    }
                    super.onPostExecute(result);
                }
            };
            if (Tools.isOnline(context)) {
                updateTask.execute(userName, Tools.md5(password), first_name, last_name, phone, mobile_phone, email);
            } else {
                Toast.makeText(context, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Counterpart of enableButtons; it turns off login and register while another flow is active.
     */
    public void disableButtons() {
        loginBtn.setEnabled(false);
        registerBtn.setEnabled(false);
    }

    /**
     * Login is re-enabled only when nobody is signed in; re-enabling logout also undoes the lock
     * set for employee flags 1 and 2.
     */
    private void enableButtons() {
        if (user == null) {
            loginBtn.setEnabled(true);
        }
        logoutUser.setEnabled(true);
        registerBtn.setEnabled(true);
    }

    /**
     * Shared end point of login, registration and update. It saves the user before touching the
     * UI, shows the account-only rows, and calls enableButtons last so that login stays disabled
     * now that user is non-null.
     */
    public void finishUserData(User user) {
        this.user = user;
        Tools.saveObj(user, context, "User");
        registerRl.setVisibility(View.GONE);
        settingsRl.setVisibility(View.GONE);
        loginTv.setText(user.getFirst_name() + " " + user.getLast_name());
        loginIcon.setImageResource(R.drawable.user);
        if (this.user.getIsEmployee() == 0) {
            registerTv.setText(getResources().getString(R.string.changeData));
            registerIcon.setImageResource(R.drawable.edit_account);
        } else if (this.user.getIsEmployee() == 1) {
            registerTv.setText(getResources().getString(R.string.tableNumber));
        } else if (this.user.getIsEmployee() == 2) {
            registerTv.setText(getResources().getString(R.string.roomnumber));
        }
        notificationsBtn.setVisibility(View.VISIBLE);
        deleteAccountBtn.setVisibility(View.VISIBLE);
        logoutUser.setVisibility(View.VISIBLE);
        addressesBt.setVisibility(View.VISIBLE);
        ordersLayout.setVisibility(View.VISIBLE);
        if(genObject != null) {
            if (Tools.supportsOnlinePayments(context)) {
                paymentCardsBtn.setVisibility(View.VISIBLE);
            }
        }
        enableButtons();
    }

    /**
     * Six known language titles map to their codes and anything else falls back to "en"; the code
     * is always written to selected_lang and committed before the default Locale and the resources
     * configuration are changed.
     */
    private void setLocale(String lang) {
        if (lang.equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) {
            lang = "ru";
            prefsEditor.putString("selected_lang", lang);
        } else if (lang.equals("\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac")) {
            lang = "el";
            prefsEditor.putString("selected_lang", lang);
        } else if (lang.equals("Deutsch")) {
            lang = "de";
            prefsEditor.putString("selected_lang", lang);
        } else if (lang.equals("Espa\u00f1ol")) {
            lang = "sp";
            prefsEditor.putString("selected_lang", lang);
        } else if (lang.equals("Fran\u00e7ais")) {
            lang = "fr";
            prefsEditor.putString("selected_lang", lang);
        } else if (lang.equals("Italiano")) {
            lang = "it";
            prefsEditor.putString("selected_lang", lang);
        } else {
            lang = "en";
            prefsEditor.putString("selected_lang", lang);
        }
        prefsEditor.commit();

        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Replaces content_layout with a new Settings so onCreateView runs again under the new locale.
     */
    private void reload() {
        Objects.requireNonNull(getFragmentManager()).beginTransaction().replace(R.id.content_layout, new Settings()).commitAllowingStateLoss();
    }

    /**
     * onPreExecute copies the address text on the UI thread so that doInBackground does not touch
     * the view; on success the position becomes the new lat and lon, and the typed text becomes
     * addressText.
     */
    private class findLocationByAddressTask extends AsyncTask<Void, Void, LatLng> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            tmpaddress = addressInDialog.getText().toString();
            prog.show();
        }

        @Override
        protected LatLng doInBackground(Void... arg0) {

            JSONObject jsonObject = getLocationInfo(tmpaddress);
            LatLng position = getAddrByWeb(jsonObject);

            return position;
        }

        @Override
        protected void onPostExecute(LatLng position) {
            prog.dismiss();
            if (position == null) {
                Toast.makeText(getActivity(), getString(R.string.no_address), Toast.LENGTH_SHORT).show();
                correct = false;

            } else {
                correct = true;
                lon = position.longitude;
                lat = position.latitude;
                addressText = addressInDialog.getText().toString();
            }
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
    }

    /**
     * Reverse geocodes the current lat and lon fields; the result travels through tmpAddress2,
     * which is empty on failure and otherwise copied into the address field.
     */
    private class findLocationByLatLonTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            JSONObject jsonObject = getLocationInfo(new LatLng(lat, lon));
            getAddrByWebFromLatLon(jsonObject);

            return null;
        }
        @Override
        protected void onPostExecute(Void v) {
            prog.dismiss();

            if (tmpAddress2.equals("")) {
                Toast.makeText(getActivity(), getString(R.string.no_address),Toast.LENGTH_SHORT).show();
                correct = false;
            } else {
                correct = true;
                addressInDialog.setText(tmpAddress2);
            }
        }
    }

    /**
     * position indexes the user's address list, so the adapter must show the same list in the same
     * order; the chosen id is stored on Main as addressId.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((Main) Objects.requireNonNull(getActivity())).addressId = user.getAddresses().get(position).getId();
        addressesDialog.dismiss();
        Toast.makeText(getActivity(), getString(R.string.address_select_success), Toast.LENGTH_SHORT).show();

    }

    /**
     * Needs a signed-in user because it sends the username and password. Only the result "success"
     * marks push_inited; the empty onPreExecute replaces the parent's. When offline, it shows a
     * retry toast instead.
     */
    public void updatePushLanguage(int langId) {
        LanguagePushUpdate languagePushUpdate = new LanguagePushUpdate(context, objects.Params.getBaseLink(), langId, user.getUsername(), user.getPassword()) {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result.equals("success")) {
                    prefsEditor.putBoolean("push_inited", true);
                    prefsEditor.commit();
                }
                super.onPostExecute(result);
            }
        };

        if (Tools.isOnline(context)) {
            languagePushUpdate.execute();
        } else {
            Toast.makeText(context, getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Loads the terms page for the selected locale ("el" gets the Greek page, anything else the
     * English one) and shows the dialog only from onPageFinished, while dlog covers the loading
     * time. The window is 90% of the screen, for example 1080×1920 gives 972×1728.
     */
    public void showAbout() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_about);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button ok = dialog.findViewById(R.id.ok);
        WebView webview = dialog.findViewById(R.id.webview);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (selectedLocale.equals("el")) {
            webview.loadUrl(objects.Params.getBaseLink() + "action=terms_el");
        } else {
            webview.loadUrl(objects.Params.getBaseLink() + "action=terms_en");
        }
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                dlog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (dlog.isShowing()) {
                    dlog.dismiss();
                }
                dialog.show();
            }
        });
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        int height = dm.heightPixels;

        dialog.getWindow().setLayout(width * 9 / 10, height * 9 / 10);
    }

    /**
     * Returns the current user, which is null when signed out.
     */
    public User getUser() {
        return user;
    }

    public Button getSubmitUserData() {
        return submitUserData;
    }

    /**
     * Sets the password string that this fragment keeps for the current user.
     */
    public void setPasswordStr(String passwordStr) {
        this.passwordStr = passwordStr;
    }

    public LinearLayout getLoginBtn() {
        return loginBtn;
    }
}
