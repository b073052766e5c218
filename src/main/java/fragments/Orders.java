/*
 * Shows the signed-in user's basket for the chosen address, lets the user change quantities or
 * remove rows, and then walks through notes, pickup time, confirmation and payment method before
 * submitting the order. Each server call is an asynchronous request subclassed inline: its
 * onPreExecute shows the shared progress dialog and hides the totals, and its onPostExecute
 * updates basketObj, the adapter and the totals. sendOrder also acts as a price calculator. With
 * onlyCalc true it only fills finalPrice, totalAmount and amountPaidInCents, which is why it runs
 * again after every basket change. The requests read the user's credentials and Main's addressId,
 * so the host activity must be a Main and a saved User must exist.
 */
package fragments;

import activities.Main;

import adapters.OrdersAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import angtrim.com.fivestarslibrary.FiveStarsDialog;

import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OneSignal;
import com.quick.and.easy.demo.R;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;
import com.yarolegovich.lovelydialog.ViewConfigurator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.steamcrafted.loadtoast.LoadToast;

import objects.Basket;
import objects.ErrorItemObject;
import objects.GeneralObject;
import objects.ProductOption;
import objects.Store;
import objects.SubStore;
import objects.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import requests.BasketCount;
import requests.BasketUpdate;
import requests.DowloadBasket;
import requests.LanguagePushUpdate;
import requests.RemoveBasketItem;
import requests.SubmitOrder;

import utilities.Tools;

/**
 * State shared across the callbacks: basketObj is the list the adapter shows, substore is picked
 * from substores after each download, and notes and transactionLog hold what the next submission
 * sends.
 */
public class Orders extends Fragment {


    private Context context;
    private TextView emptyCart;
    private SharedPreferences myPrefs;
    private LinearLayout header;
    private ListView listOrder;
    private TextView finalPrice, fPriceTitle, sendOrder, discountTypeTv;
    private View.OnClickListener rmBtnListener, editQuantityListener;
    private RemoveBasketItem removeFromBasket;
    private OrdersAdapter basket;
    private SubmitOrder submitOrder;
    /**
     * Position in basketObj of the row whose quantity dialog is open. editQuantityListener sets it
     * from the row's view tag, and showQuantity and its submit button read it.
     */
    private int indexObjectChangeQuantity;
    /**
     * finalPriceAmount holds the last server total, formatted to two decimals in the default
     * locale with any commas removed.
     */
    private String finalPriceAmount, discountType;
    private View ordersView;
    private EditText editT;
    private User user;
    private BasketUpdate updateBasket;
    /**
     * Each download replaces this list as a whole, and updateView then builds a new adapter around
     * it. Removals and quantity changes made in place show up after notifyDataSetChanged.
     */
    private LinkedList<Basket> basketObj = new LinkedList<>();
    private AlertDialog.Builder confirmDialogBuilder;
    private DowloadBasket dnloadBasket;
    private AlertDialog alertDialog;
    private ProgressDialog dlog;
    private LinearLayout finalPriceLayout;
    /**
     * oldQty is the row's quantity before the quantity dialog changed it, compared against the
     * new quantity in updateBasket. amountPaidInCents is the server total in whole cents.
     */
    private int errorCode, oldQty, amountPaidInCents;
    int langId;
    private LovelyStandardDialog orderErrorDialog, notificationsDisabledDialog;
    private LovelyTextInputDialog notesDialog;
    private String transactionLog, transactionId;

    /**
     * Last total returned by a calculation request. The send button compares it with the matched
     * substore's minimum, and it stays 0 until the first calculation succeeds.
     */
    private float totalAmount;
    Dialog quantityDialog;
    private Store store;
    private List<SubStore> substores;
    private SubStore substore;
    /**
     * Screen height in pixels, set in onCreateView and used to place the sending toast near the
     * middle of the screen.
     */
    int height = 0;
    private float minimumOrderAmount;
    LoadToast lt;
    private String userName;
    private String password;
    private String errorMessage;
    /**
     * Loaded from storage in onCreateView. store and substores are taken from its start object.
     */
    private GeneralObject GenObject = new GeneralObject();
    private double subStoreRadius = 0, subStoreDistance = 0;
    /**
     * Text sent with the order. The notes dialog sets it, and so do the fragment arguments when
     * returning from card payment.
     */
    private String notes = "";
    int businessType;
    private GeneralObject gObj = new GeneralObject();
    private LinkedList<LatLng> subStoresLoc = new LinkedList<>();
    /**
     * Discount percentage from the last basket download. 0 means no discount: the label stays
     * hidden and prices are not reduced.
     */
    float discount = 0;

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        ordersView = inflater.inflate(R.layout.fragment_orders, container, false);
        context = ordersView.getContext();
        // This preferences file holds the saved language id and the time the discount popup was
        // last shown.
        myPrefs = getActivity().getSharedPreferences("myPrefs_p", Activity.MODE_PRIVATE);
        GenObject = (GeneralObject) Tools.loadObj(context, "generalObject");
        store = GenObject.getStartObj().getStore();
        // The substores are copied into a new list so that updateView can search them later.
        substores = new ArrayList<SubStore>() {{
            addAll(GenObject.getStartObj().getSubStores());
        }};
        // When no language id has been saved, the first language in the start object is used.
        langId = myPrefs.getInt("languagId", GenObject.getStartObj().getLng().get(0).getLangId());
        // Business type 0 takes the regular path, where notification permission is checked through
        // NotificationManagerCompat. Any other value takes the hotel path, which needs stored
        // name, last name and room number.
        businessType = Integer.parseInt(getString(R.string.business_type));
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.y;

        final LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        listOrder = ordersView.findViewById(R.id.listOrder);
        final RelativeLayout popUpLayout = ordersView.findViewById(R.id.popUpChangeQuant);
        RelativeLayout orderLayout = ordersView.findViewById(R.id.orderRl);
        finalPrice = ordersView.findViewById(R.id.finalPrice);
        fPriceTitle = ordersView.findViewById(R.id.fPrice);
        discountTypeTv = ordersView.findViewById(R.id.discountType);
        sendOrder = ordersView.findViewById(R.id.sendOrder);
        emptyCart = ordersView.findViewById(R.id.cart_empty);
        finalPriceLayout = ordersView.findViewById(R.id.totalPriceLayout);
        header = ordersView.findViewById(R.id.header);
        // One progress dialog is shared by every basket request. It cannot be cancelled, so the
        // list cannot be touched while a request is running.
        dlog = new ProgressDialog(getActivity());
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setCancelable(false);
        dlog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));

        // Reused for every failed submission or calculation. sendOrder sets the message each time
        // before showing it.
        orderErrorDialog = new LovelyStandardDialog(getActivity())
                .setTopColor(Color.RED)
                .setIcon(R.drawable.exclamation_white)
                .setTopTitleColor(Color.WHITE)
                .setCancelable(false)
                .setTopTitle(getString(R.string.error))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        orderErrorDialog.dismiss();
                    }
                })
                .configureView(new ViewConfigurator<View>() {
                    @Override
                    public void configureView(View view) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        // Adds 10dp of padding above and below the first child of the dialog's
                        // root layout.
                        linearLayout.getChildAt(0).setPadding(0, Tools.dpToPx(10), 0, Tools.dpToPx(10));
                    }
                });


        // The inline quantity popup is inflated into popUpLayout. editT, submitQuant and
        // closePopup below are looked up from it, while showQuantity builds a separate Dialog of
        // its own.
        popUpLayout.addView(layoutInflater.inflate(R.layout.dialog_quantity_popup, popUpLayout, false));

        // The adapter is expected to tag each remove button with its row position as an Integer.
        // Unboxing that tag gives the index passed to removeFromBasket.
        rmBtnListener = new View.OnClickListener() {
            public void onClick(View v) {
                int i = (int) v.getTag();
                removeFromBasket(i);

            }
        };

        // If loading fails, the exception is only logged and gObj keeps the empty GeneralObject
        // created at its declaration.
        try {
            gObj = (GeneralObject) Tools.loadObj(context, "generalObject");
        } catch (Exception e) {
            Log.e("Exception", "error load user class order" + e);
        }


        // If the load fails, user stays null and the else branch below shows the empty cart with
        // the totals hidden.
        try {
            user = (User) Tools.loadObj(context, "User");
        } catch (Exception e) {
            Log.e("Exception", "error load user class order" + e);

        }

        // A price calculation and the basket download are started together. Both are asynchronous,
        // so either may finish first.
        if (user != null && Tools.isOnline(context)) {
            sendOrder(0, true, 0, "");
            visibleOrderTexts();
            downloadBasket();
        } else {
            emptyCart.setVisibility(View.VISIBLE);

            invisibleOrderTexts();
        }


        editT = ordersView.findViewById(R.id.quantityEditText);
        Button submitQuant = ordersView.findViewById(R.id.submitQuant);
        Button closePopup = ordersView.findViewById(R.id.closePopup);
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom);

        // Shown when notifications are off. Its continue button still opens the notes dialog, so
        // disabled notifications warn the user but do not block the order.
        notificationsDisabledDialog = new LovelyStandardDialog(getActivity()).
                setTopColor(getResources().getColor(R.color.warning))
                .setTopTitle(R.string.estimated_delivery_error)
                .setMessage(R.string.estimated_delivery_error_description)
                .setMessageGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                .setIcon(getResources().getDrawable(R.drawable.exclamation))
                .configureView(new ViewConfigurator<View>() {
                    @Override
                    public void configureView(View view) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        linearLayout.getChildAt(0).setPadding(0, Tools.dpToPx(10), 0, Tools.dpToPx(10));
                    }
                }).setPositiveButton(getString(R.string.cont), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationsDisabledDialog.dismiss();
                        notesDialog.show();
                    }
                })
                .setNeutralButton(getString(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Links to this app's notification settings
                        Intent intent = new Intent();
                        // Above API 25 the platform's package extra is used. From API 21 to 25 the
                        // app_package and app_uid extras are used, and older versions fall back to
                        // the app details screen.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra("app_package", context.getPackageName());
                            intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        } else {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }
                        notificationsDisabledDialog.dismiss();
                        context.startActivity(intent);
                    }
                });
        notesDialog = new LovelyTextInputDialog(getActivity())
                .setTopColor(getResources().getColor(R.color.discount_price))
                .setTopTitle(getString(R.string.notes))
                .setTopTitleColor(Color.WHITE)
                .setInputFilter(R.string.no_special_characters, new LovelyTextInputDialog.TextFilter() {
                    @Override
                    public boolean check(String text) {
                        // The filter accepts letters of any script, digits, space, hyphen,
                        // underscore, comma, period, the €, £ and $ signs, parentheses and
                        // semicolon. Because of the star quantifier, empty text also passes.
                        return text.matches("^[-a-zA-Z0-9 _\\p{L},.€£$();]*$");
                    }
                })
                .setMessage(getString(R.string.notes_message))
                .setIcon(getResources().getDrawable(R.drawable.edit_pencil))
                .configureView(new ViewConfigurator<View>() {
                    @Override
                    public void configureView(View view) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        linearLayout.getChildAt(0).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));
                    }
                })
                .setConfirmButton(getString(R.string.cont), new LovelyTextInputDialog.OnTextInputConfirmListener() {
                    @Override
                    public void onTextInputConfirmed(String text) {
                        // For business type 0 the notes are the typed text with € replaced by 'e',
                        // so "5€ tip" becomes "5e tip". For the hotel path, the typed text is
                        // followed by the stored guest name, last name and room number, each after
                        // its label string.
                        if (businessType == 0) {
                            notes = text;
                            notes = notes.replace('€', 'e');
                        } else {
                            SharedPreferences hotelPrefs = getActivity().getSharedPreferences("hotel_prefs", Context.MODE_PRIVATE);
                            String name = hotelPrefs.getString("hotel_name", "");
                            String lastName = hotelPrefs.getString("hotel_lastname", "");
                            String roomNumber = hotelPrefs.getString("hotel_room_number", "");
                            notes = getString(R.string.hotel_notes) + text + ", " + getString(R.string.hotel_name) + name + ", " +
                                    getString(R.string.hotel_lastname) + lastName + ", " + getString(R.string.hotel_room_number) + roomNumber;
                        }
                        notesDialog.dismiss();
                        // A takeaway substore asks for pickup type and time first. Otherwise the
                        // confirm dialog opens with a null time, which means delivery.
                        if (substore != null && substore.isTakeAway()) {
                            showPickupTypeDialog();
                        } else
                            showConfirmDialog(null);

                    }
                }).setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notesDialog.dismiss();
                    }
                });


        sendOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For this store id, the send button only shows a fixed toast and no order flow
                // starts.
                if (getString(R.string.store_id).equals("49")) {
                    Tools.showToast(getActivity(), "Η δυνατότητα παραγγελίας δεν είναι διαθέσιμη προς το παρόν.");
                } else if (checkAvailable() && (substore == null || totalAmount >= substore.getMinimumOrderAmount())) {
                    if (businessType == 0) {
                        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                            notificationsDisabledDialog.show();
                        } else {
                            notesDialog.show();
                            // For regular business, the language is pushed to the server at the
                            // same moment the notes dialog opens.
                            new LanguagePushUpdate(getActivity(), objects.Params.getBaseLink(), langId, user.getUsername(), user.getPassword()).execute();
                        }
                    } else {
                        SharedPreferences hotelPrefs = getActivity().getSharedPreferences("hotel_prefs", Context.MODE_PRIVATE);
                        String name = hotelPrefs.getString("hotel_name", "");
                        String lastName = hotelPrefs.getString("hotel_lastname", "");
                        String roomNumber = hotelPrefs.getString("hotel_room_number", "");
                        // If any hotel field is empty, a toast is shown and Main's settings are
                        // enabled so the guest can fill the fields in.
                        if (name.equals("") || lastName.equals("") || roomNumber.equals("")) {
                            Tools.showToast(getActivity(), getString(R.string.all_fields));
                            ((Main) getActivity()).enableSettings();
                        } else {
                            // The hotel path proceeds only when OneSignal reports the device as
                            // both subscribed and permission-enabled. Otherwise the notifications
                            // warning is shown.
                            if (OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getSubscribed() &&
                                    OneSignal.getPermissionSubscriptionState().getPermissionStatus().getEnabled()) {
                                notesDialog.show();
                            } else {
                                notificationsDisabledDialog.show();
                            }

                        }
                    }
                } else if (substore != null && (totalAmount < substore.getMinimumOrderAmount())) {
                    // The minimum is formatted to two decimals and followed by the currency
                    // string.
                    Tools.showToast(getActivity(), getString(R.string.minimum_value, String.format("%.02f", substore.getMinimumOrderAmount()) + getString(R.string.currency)));
                } else
                    Tools.showToast(getActivity(), getString(R.string.not_available_long));

            }
        });
        // Rows that belong to a deal (dealId not 0) cannot change quantity here. Only a toast is
        // shown for them.
        editQuantityListener = new View.OnClickListener() {
            public void onClick(View v) {
                indexObjectChangeQuantity = (int) v.getTag();
                if (basketObj.get(indexObjectChangeQuantity).getDealId() == 0)
                    showQuantity();
                else {
                    Tools.showToast(getActivity(), getActivity().getString(R.string.change_deal_quantity));


                }

            }

        };

        // When returning from a card payment, the notes, transaction log and id are restored. The
        // amount string is multiplied by 100 and cast to int, and the order is submitted with
        // payment type "viva". A failed card transaction only shows a toast.
        if (getArguments() != null) {
            if (getArguments().getBoolean("fromCards", false)) {
                notes = getArguments().getString("notes");
                transactionLog = getArguments().getString("transactionLog");
                transactionId = getArguments().getString("transactionId");
                amountPaidInCents = (int) (Float.valueOf(getArguments().getString("amount")) * 100);
                sendOrder(getArguments().getInt("save"), false, getArguments().getLong("takeAwayTime"), "viva");
            } else if (getArguments().getBoolean("cardsTransactionFailed", false)) {
                Tools.showToast(getActivity(), getString(R.string.viva_error));
            }
        }


        return ordersView;
    }


    /**
     * Opens a dialog for the row at indexObjectChangeQuantity that shows a live total of unit
     * price times typed quantity. Submitting saves the old quantity in oldQty, writes the new
     * quantity into the row and calls updateBasket, which restores oldQty if the server rejects
     * the change.
     */
    public void showQuantity() {

        quantityDialog = new Dialog(Objects.requireNonNull(getActivity()), R.style.CustomDialog);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_quantity_total, null);
        quantityDialog.setContentView(layout);
        final TextView totalTxt = quantityDialog.findViewById(R.id.total);
        // One-element arrays let the anonymous listeners below change these values.
        final float[] price = new float[1];
        final float[] total = new float[1];
        float optionsPrice = 0;
        // The unit price includes the prices of all selected options.
        for (ProductOption o : basketObj.get(indexObjectChangeQuantity).getOptSelect()) {
            optionsPrice = optionsPrice + o.getPrice();
        }
        final EditText editText = quantityDialog.findViewById(R.id.quantityEditText);
        editText.setText(String.valueOf(basketObj.get(indexObjectChangeQuantity).getQuantity()));
        final int[] quantity = {Integer.valueOf(editText.getText().toString())};
        // The discount is a percentage of base price plus options, except for rows excluded from
        // discounts. For example, price 4.00 plus options 1.00 at discount 10 gives 5.00 − 0.50 =
        // 4.50, and quantity 3 shows 13.50.
        if (discount != 0 && (!basketObj.get(indexObjectChangeQuantity).isExcludeDiscount())) {
            totalTxt.setTextColor(getResources().getColor(R.color.discount_price));
            price[0] = basketObj.get(indexObjectChangeQuantity).getPrice() + optionsPrice - (((basketObj.get(indexObjectChangeQuantity).getPrice() + optionsPrice)) * discount) / 100;
        } else {
            price[0] = basketObj.get(indexObjectChangeQuantity).getPrice() + optionsPrice;
        }
        total[0] = price[0] * quantity[0];
        ((TextView) quantityDialog.findViewById(R.id.titleIngregients)).setText(basketObj.get(indexObjectChangeQuantity).getTitle());
        final ImageView image = quantityDialog.findViewById(R.id.closeDialog);
        Button sbmtQuant = quantityDialog.findViewById(R.id.submitQuant);
        // Lifting a finger on the field clears it so a fresh number can be typed. Returning false
        // lets the field handle the touch as usual.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    v.requestFocus();
                    EditText editText = (EditText) v;
                    editText.setCursorVisible(true);
                    editText.setText("");
                }
                return false;
            }
        });
        totalTxt.setText(String.format("%.02f", total[0]) + "€");
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityDialog.dismiss();
            }
        });
        sbmtQuant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // quantity[0] holds the last value parsed from the field. If the field was cleared
                // and left empty, the previous quantity is submitted unchanged.
                oldQty = basketObj.get(indexObjectChangeQuantity).getQuantity();
                basketObj.get(indexObjectChangeQuantity).setQuantity(quantity[0]);
                updateBasket(indexObjectChangeQuantity);
                quantityDialog.dismiss();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Empty text is skipped, so clearing the field keeps the previous quantity. Text
                // that does not parse as an int, for example a number too large for int, sets
                // quantity to 0 and clears the field. That re-enters this method with empty text,
                // which is then skipped.
                if (!s.toString().equals("")) {
                    try {
                        quantity[0] = Integer.valueOf(s.toString());
                        total[0] = price[0] * quantity[0];
                        totalTxt.setText(String.format("%.02f", total[0]) + "€");
                    } catch (NumberFormatException e) {
                        quantity[0] = 0;
                        editText.setText("");
                        total[0] = price[0] * quantity[0];
                        totalTxt.setText(String.format("%.02f", total[0]) + "€");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        quantityDialog.show();

        // The width is set after show, to 90% of the screen width. For example, 1080 px gives 972
        // px.
        int measuredWidth = getResources().getDisplayMetrics().widthPixels;
        quantityDialog.getWindow().setLayout((9 * measuredWidth) / 10, ViewGroup.LayoutParams.WRAP_CONTENT);


    }

    /**
     * Delivery is preselected, and the time picker is shown only while the takeaway radio button
     * is checked.
     */
    private void showPickupTypeDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pickup_type, null);
        TimePicker timePicker = view.findViewById(R.id.takeawayTime);
        final LinearLayout timepickerLayout = view.findViewById(R.id.timepickerLayout);
        RadioButton delivery = view.findViewById(R.id.deliveryRadio);
        delivery.setChecked(true);
        RadioGroup pickupTypeRadioGroup = view.findViewById(R.id.pickupTimeRadioGroup);
        pickupTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.takeawayRadio)
                    timepickerLayout.setVisibility(View.VISIBLE);
                else
                    timepickerLayout.setVisibility(View.GONE);

            }
        });
        new LovelyCustomDialog(getActivity())
                .setView(view)
                .setTopColor(getResources().getColor(R.color.bt_blue))
                .setTopTitle(R.string.choose_pickup_title)
                .setTopTitleColor(Color.WHITE)
                .setIcon(getResources().getDrawable(R.drawable.take_away))
                .setMessage(getString(R.string.choose_pickup_message))
                .configureTitleView(new ViewConfigurator<TextView>() {
                    @Override
                    public void configureView(TextView view) {
                        // Goes up three parents from the title to reach the dialog's root and
                        // adjust the padding of its first child.
                        ViewGroup viewGroup = (ViewGroup) view.getParent().getParent().getParent();
                        viewGroup.getChildAt(0).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));

                    }
                })
                .setListener(R.id.cancel_pickup_type_dialog, true, null)
                .setListener(R.id.confirm_pickup_type, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Whether the time picker is visible decides between takeaway and
                        // delivery. The pickup time is today's midnight plus the picked hour and
                        // minute, moved one day ahead if it is already past. For example, at 21:30
                        // a pick of 09:15 becomes 09:15 the next day. Seconds are zeroed, but
                        // milliseconds stay as they were.
                        if (timepickerLayout.getVisibility() == View.VISIBLE) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.add(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                            calendar.add(Calendar.MINUTE, timePicker.getCurrentMinute());
                            if (calendar.getTime().before(new Date()))
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                            showConfirmDialog(calendar.getTime());
                        } else
                            showConfirmDialog(null);
                    }
                })
                .show();

    }


    public void showConfirmDialog(Date time) {
        // The pickup time is sent in Unix seconds. 0 means no pickup time, which is delivery.
        final long takeAwayTime = time != null ? time.getTime() / 1000 : 0;
        boolean tomorrow = false;
        if (time != null) {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(time);

            int takeAwayDay = c1.get(Calendar.DAY_OF_YEAR);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(new Date());
            // Any other day than today is tomorrow, also across the end of a month or year.
            if (takeAwayDay != c2.get(Calendar.DAY_OF_YEAR)) {
                tomorrow = true;
            }

        }
        LovelyChoiceDialog dialog = new LovelyChoiceDialog(getActivity());

        dialog.setTopTitle(getResources().getString(R.string.sendOrderVerif))

                .setTopTitleColor(Color.WHITE)
                .setTopColor(getResources().getColor(R.color.discount_price))
                .setIcon(getResources().getDrawable(R.drawable.ic_check_green_48dp))
                .setIconTintColor(Color.WHITE)
                .configureView(new ViewConfigurator<View>() {
                    @Override
                    public void configureView(View view) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        linearLayout.getChildAt(0).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));
                    }
                })
                .setItemsMultiChoice(new String[]{getString(R.string.save_order)},
                        new LovelyChoiceDialog.OnItemsSelectedListener<String>() {
                            @Override
                            public void onItemsSelected(List<Integer> positions, List<String> items) {
                                if (items.size() == 0) {
                                    if (Tools.supportsOnlinePayments(context))
                                        showPaymentMethodDialog(0, takeAwayTime);
                                    else
                                        sendOrder(0, false, takeAwayTime, "cash");
                                } else {
                                    if (Tools.supportsOnlinePayments(context))
                                        showPaymentMethodDialog(1, takeAwayTime);
                                    else
                                        sendOrder(1, false, takeAwayTime, "cash");
                                }
                            }
                        })
                .setConfirmButtonText(R.string.send)
                .setMessage(
                        time == null ?
                                getString(R.string.chooseOrderAction) + " " + user.findAddressById(((Main) getActivity()).addressId).getName() :
                                getString(R.string.confirm_takeaway_message, tomorrow ? getString(R.string.tomorrow) : " ",
                                        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time))

                )
                .show();

    }

    /**
     * The confirm button is enabled and recoloured once any payment option is chosen. Any option
     * other than cash counts as card.
     */
    public void showPaymentMethodDialog(final int save, long takeAwayTime) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_payment_method, null);
        final AppCompatButton confirm = view.findViewById(R.id.confirm_payment_method);
        RadioGroup paymentMethodRadioGroup = view.findViewById(R.id.paymentMethodRadioGroup);
        final boolean[] card = {false};
        paymentMethodRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                card[0] = checkedId != R.id.cashRadio;
                confirm.setEnabled(true);
                confirm.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        });
        new LovelyCustomDialog(getActivity())
                .setView(view)
                .setTopTitle(R.string.payment_method_title)
                .setTopTitleColor(Color.WHITE)
                .setTopColor(getResources().getColor(R.color.discount_price))
                .setIcon(getResources().getDrawable(R.drawable.euro))
                .setMessage(R.string.payment_method_message)
                .setListener(R.id.cancel_payment_method, true, null)
                .setListener(R.id.confirm_payment_method, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The card path adds CardsFragment over mainrl under the tag
                        // cards_from_basket and passes the user, save flag, pickup time, amount in
                        // cents as a string, and notes. sendOrder removes that fragment by tag
                        // before it submits. The cash path submits at once.
                        if (card[0]) {
                            Bundle args = new Bundle();
                            args.putSerializable("user", user);
                            args.putInt("save", save);
                            args.putLong("takeAwayTime", takeAwayTime);
                            args.putBoolean("makeOrder", true);
                            args.putString("amount", String.valueOf(amountPaidInCents));
                            args.putString("notes", notes);
                            CardsFragment fragment = new CardsFragment();
                            fragment.setArguments(args);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainrl, fragment, "cards_from_basket").commitAllowingStateLoss();
                        } else
                            sendOrder(save, false, takeAwayTime, "cash");

                    }
                })
                .setCancelable(false)
                .configureView(new ViewConfigurator<View>() {
                    @Override
                    public void configureView(View view) {
                        // Goes up four parents from the content view to the dialog root and pads
                        // its first child.
                        LinearLayout dialogRoot = (LinearLayout) view.getParent().getParent().getParent().getParent();
                        ((LinearLayout) dialogRoot.getChildAt(0)).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));
                    }
                })
                .show();
    }

    /**
     * Downloads the basket for the current address, language and business type. On completion the
     * list is replaced, the discount is read, the view is rebuilt only while the fragment is still
     * attached, and the basket count is refreshed. When offline, only a toast is shown.
     */
    public void downloadBasket() {
        dnloadBasket = new DowloadBasket(context, objects.Params.getBaseLink(), user.getUsername(), user.getPassword(), objects.Params.getLangId(),
                ((Main) getActivity()).addressId, businessType) {
            @Override
            protected void onPreExecute() {
                dlog.show();
                invisibleOrderTexts();
            }

            @Override
            protected void onPostExecute(Object result) {
                dlog.dismiss();
                // The request result is cast to the basket list unchecked, and the result replaces
                // the list the old adapter was holding.
                basketObj = (LinkedList<Basket>) result;
                discount = dnloadBasket.getDiscount();
                if (getActivity() != null)
                    updateView();
                // The basket count request gets the store id, the credentials and the address id
                // as a string, and it casts context to Main.
                new BasketCount(context).execute("basket_count", context.getString(R.string.store_id),
                        user.getUsername(), user.getPassword(), String.valueOf(((Main) context).addressId));
                super.onPostExecute(result);

            }
        };
        if (Tools.isOnline(context)) {
            dnloadBasket.execute();
        } else
            Tools.showToast((Activity) context, getResources().getText(R.string.tryAgain).toString());
    }

    /**
     * The index is the row position captured when the request is built. On "success" that row is
     * removed from the local list, and on any other result a toast is shown. The price is
     * recalculated either way, and the empty-cart label follows whether any rows remain.
     */
    public void removeFromBasket(final int index) {
        removeFromBasket = new RemoveBasketItem(context, objects.Params.getBaseLink(), user.getUsername(), user.getPassword(), basketObj.get(index).getBasketId(),
                ((Main) getActivity()).addressId, businessType) {
            @Override
            protected void onPreExecute() {
                dlog.show();
                invisibleOrderTexts();
            }

            @Override
            protected void onPostExecute(Object result) {
                dlog.dismiss();
                sendOrder(0, true, 0, "");
                if (result.equals("success")) {
                    basketObj.remove(index);
                    basket.notifyDataSetChanged();
                    new BasketCount(context).execute("basket_count", context.getString(R.string.store_id),
                            user.getUsername(), user.getPassword(), String.valueOf(((Main) context).addressId));
                    sendOrder(0, true, 0, "");
                } else
                    Tools.showToast((Activity) context, getResources().getText(R.string.errorBasket).toString());
                // With no rows left, the totals stay hidden from onPreExecute and only the
                // empty-cart label shows.
                if (!basketObj.isEmpty()) {
                    visibleOrderTexts();
                    emptyCart.setVisibility(View.GONE);
                } else {
                    emptyCart.setVisibility(View.VISIBLE);
                }
                super.onPostExecute(result);


            }
        };
        if (Tools.isOnline(context)) {
            removeFromBasket.execute();
        } else
            Tools.showToast((Activity) context, getResources().getText(R.string.tryAgain).toString());
    }

    /**
     * Sends the row's current local quantity to the server. On failure, the local quantity goes
     * back to the value it had before the quantity dialog.
     */
    public void updateBasket(final int index) {

        // Sends the quantity the dialog has already written into the row, not a value passed in.
        updateBasket = new BasketUpdate(context, objects.Params.getBaseLink(), user.getUsername(), user.getPassword(), basketObj.get(index).getBasketId(),
                basketObj.get(index).getQuantity(), ((Main) getActivity()).addressId, businessType) {
            @Override
            protected void onPreExecute() {
                dlog.show();
                invisibleOrderTexts();
            }

            @Override
            protected void onPostExecute(Object result) {
                dlog.dismiss();
                sendOrder(0, true, 0, "");
                // The totals come back only when rows remain.
                if (!basketObj.isEmpty()) visibleOrderTexts();
                if (result.equals("success")) {
                    basketObj.get(index).setQuantity(basketObj.get(index).getQuantity());
                    // Refreshes the badge count after a successful change, because the item count
                    // may have changed.
                    new BasketCount(context).execute("basket_count", context.getString(R.string.store_id),
                            user.getUsername(), user.getPassword(), String.valueOf(((Main) context).addressId));
                    // A lowered quantity clears the insufficient-stock mark.
                    if (basketObj.get(index).getQuantity() < oldQty) {
                        basketObj.get(index).setSufficient(true);
                    }
                    basket.notifyDataSetChanged();
                    sendOrder(0, true, 0, "");
                } else {
                    // Restores the quantity saved before the dialog changed it, so the list shows
                    // what the server still holds.
                    basketObj.get(index).setQuantity(oldQty);
                    basket.notifyDataSetChanged();
                    Tools.showToast((Activity) context, getResources().getText(R.string.errorBasket).toString());
                }
                super.onPostExecute(result);
            }
        };
        if (Tools.isOnline(context))
            updateBasket.execute();
        else
            Tools.showToast((Activity) context, getResources().getText(R.string.tryAgain).toString());
    }


    /**
     * Runs in two modes. With onlyCalc true, the server only computes the total, which fills the
     * price fields with no loading toast. With onlyCalc false, it submits the order: the card
     * fragment is removed, a loading toast is shown, and on success the user is moved to Profile.
     * Any failure shows the error dialog and downloads the basket again. paymentType is "cash",
     * "viva", or empty for calculations.
     */
    private void sendOrder(final int save, final boolean onlyCalc, long takeAwayTime, final String paymentType) {
        SubmitOrder order = new SubmitOrder(getActivity(), objects.Params.getBaseLink(), user.getUsername(), user.getPassword(), ((Main) getActivity()).addressId, notes, save,
                businessType, langId, onlyCalc, takeAwayTime, paymentType, transactionLog) {
            @Override
            protected void onPreExecute() {


                if (!onlyCalc) {
                    try {
                        // Any exception while removing the card fragment or showing the loading
                        // toast is only printed, and the request still runs.
                        Fragment cards = getActivity().getSupportFragmentManager().findFragmentByTag("cards_from_basket");
                        if (cards != null)
                            getActivity().getSupportFragmentManager().beginTransaction().remove(cards).commitAllowingStateLoss();
                        lt = new LoadToast(getActivity());
                        // The loading toast is moved down by half the screen height minus 100 px.
                        // For example, a height of 1920 gives 860 px.
                        lt.setTranslationY((height / 2) - 100);
                        lt.setText(getString(R.string.sendOrderStr));
                        lt.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                // Success means a non-null result whose "error" is empty or absent, since
                // optString returns an empty string for a missing key.
                if (result != null && result.optString("error").equals("")) {
                    if (onlyCalc) {
                        try {
                            finalPriceAmount = String.format("%.02f", Float.valueOf(result.getString("total_amount"))).replace(",", "");
                            finalPrice.setText(String.format("%.02f", Float.valueOf(result.getString("total_amount"))) + "€");
                            totalAmount = Float.valueOf(result.getString("total_amount"));
                            // Rounded to whole cents, so 12.34 becomes 1234.
                            amountPaidInCents = Math.round(totalAmount * 100);

                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Tools.showToast((Activity) context, getResources().getString(R.string.successSendOrder));
                        lt.success();
                        new BasketCount(context).execute("basket_count", context.getString(R.string.store_id),
                                user.getUsername(), user.getPassword(), String.valueOf(((Main) context).addressId));
                        // The rating prompt reports back through Main for both listeners, so the
                        // host activity must implement both.
                        new FiveStarsDialog(getActivity(), getActivity().getPackageName())
                                .setRateText(getString(R.string.rate_body))
                                .setTitle(getString(R.string.rate_title))
                                .setForceMode(false)
                                .setUpperBound(4)
                                .setPositiveButtonText(getString(android.R.string.ok))
                                .setNegativeButtonText(getString(R.string.rate_not_now))
                                .setNeverButtonText(getString(R.string.rate_never))
                                .setStarColor(getResources().getColor(R.color.discount_price))
                                .setNegativeReviewListener((Main) getActivity())
                                .setReviewListener((Main) getActivity())
                                .showAfter(2);
                        // After a successful order, this fragment is replaced by Profile in
                        // content_layout.
                        getFragmentManager().beginTransaction().replace(R.id.content_layout, new Profile()).commitAllowingStateLoss();
                    }
                } else {
                    if (result != null) {
                        try {
                            // The server's error text is used when present, and the generic basket
                            // error otherwise.
                            errorMessage = result.getString("error");
                        } catch (JSONException e) {
                            errorMessage = getString(R.string.errorBasket);
                        }
                        int errorCode = result.optInt("code");
                        // For code 118, in either mode, the message depends on the current day.
                        // Any time on Saturday, or Sunday from 18:00, gives the no-delivery text,
                        // so Sunday 18:05 counts while Sunday 17:59 gives the closed-substore
                        // text. The empty-cart label is set to match.
                        if (errorCode == 118) {
                            Calendar now = Calendar.getInstance();
                            int currentDayOfWeek = now.get(Calendar.DAY_OF_WEEK);
                            boolean noDelivery = ((currentDayOfWeek == Calendar.SATURDAY) || (currentDayOfWeek == Calendar.SUNDAY && now.get(Calendar.HOUR_OF_DAY) >= 18));
                            errorMessage = getString(noDelivery ? R.string.store_no_delivery__body : R.string.substore_closed);
                            emptyCart.setText(getResources().getString(noDelivery ? R.string.store_no_delivery__body : R.string.no_open_substore));
                        } else if (errorCode == 119 && !onlyCalc) {
                            // The minimum comes from the server's minimum_order_amount, followed
                            // by the currency string and a period.
                            errorMessage = getString(R.string.minimum_value, result.optString("minimum_order_amount")) + context.getString(R.string.currency) + ".";
                        } else if (errorCode == 129 && !onlyCalc) {
                            errorMessage = getString(R.string.errorBasket);
                        } else if (errorCode == 124 && !onlyCalc) {
                            errorMessage = getString(R.string.not_available_long);
                            try {
                                // Reads each listed basket_id with its max_available. Every row is
                                // first reset to available and sufficient. Each listed row with
                                // max 0 then becomes unavailable and insufficient. Otherwise the
                                // row stays available and is sufficient only if its quantity is at
                                // most max, so quantity 5 with max 3 becomes insufficient.
                                JSONArray errorItemsArray = result.getJSONArray("items");
                                int length = errorItemsArray.length();
                                ErrorItemObject[] errorItems = new ErrorItemObject[length];
                                for (int i = 0; i < length; i++) {
                                    JSONObject jsonObject = (JSONObject) errorItemsArray.get(i);
                                    errorItems[i] = new ErrorItemObject(jsonObject.getInt("basket_id"), jsonObject.getInt("max_available"));
                                }
                                for (int i = 0; i < basketObj.size(); i++) {
                                    basketObj.get(i).setSufficient(true);
                                    basketObj.get(i).setAvailable(true);
                                }
                                for (int i = 0; i < length; i++) {
                                    for (int j = 0; j < basketObj.size(); j++) {
                                        if (basketObj.get(j).getBasketId() == errorItems[i].getBasketId()) {
                                            if (errorItems[i].getMax() == 0) {
                                                basketObj.get(j).setAvailable(false);
                                                basketObj.get(j).setSufficient(false);
                                            } else {
                                                basketObj.get(j).setAvailable(true);
                                                if (basketObj.get(j).getQuantity() > errorItems[i].getMax())
                                                    basketObj.get(j).setSufficient(false);
                                                else basketObj.get(j).setSufficient(true);
                                            }
                                        }
                                    }
                                }
                                basket.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } else
                        errorMessage = context.getString(R.string.errorBasket);
                    // The loading toast is only created for submissions, so calculation failures
                    // before any submission skip this.
                    if (lt != null)
                        lt.error();
                    // A failed order after a card payment adds a notice that the user has been
                    // charged.
                    if (paymentType.equals("viva"))
                        errorMessage += " " + getString(R.string.you_have_been_charged);
                    // Every failure, calculation included, shows the dialog and downloads the
                    // basket again. downloadBasket does not call sendOrder, so this does not loop.
                    orderErrorDialog.setMessage(errorMessage).show();
                    downloadBasket();
                }
            }
        };
        // Nothing is sent without a positive address id or while offline; both show the try-again
        // toast.
        if (Tools.isOnline(context) && ((Main) getActivity()).addressId > 0) {
            order.execute();
        } else
            Tools.showToast((Activity) context, getResources().getText(R.string.tryAgain).toString());
    }

    /**
     * Builds a new adapter around the current list with the remove and quantity listeners and the
     * discount. Then it matches the downloaded substore id against substores to set substore and
     * its minimum. When a discount applies, it fills the discount label and may show the discount
     * popup. If no id matches, substore keeps its earlier value.
     */
    public void updateView() {
        basket = new OrdersAdapter(context, R.layout.item_order, basketObj, rmBtnListener, editQuantityListener, discount);
        listOrder.setAdapter(basket);
        if (!basketObj.isEmpty()) {
            emptyCart.setVisibility(View.GONE);
            visibleOrderTexts();
        } else {
            emptyCart.setVisibility(View.VISIBLE);
        }
        for (SubStore s : substores) {
            if (dnloadBasket.getSubstoreId() == s.getSubstore_id()) {
                substore = s;
                this.minimumOrderAmount = substore.getMinimumOrderAmount();
                break;
            }
        }
        // A discount type equal to the text "null" is treated as having no type.
        if (discount > 0 && !dnloadBasket.getDiscountType().equals("null")) {
            float discountFloat = discount;
            // Whole-number discounts drop the decimals, so 10.0 shows as "10" while 12.5 shows
            // with two decimals in the default locale.
            String discount = discountFloat == (int) discountFloat ? String.valueOf((int) discountFloat) : String.format(Locale.getDefault(), "%.02f", discountFloat);
            String discountTitle = "";
            String discountDescription = "";
            SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.getDefault());
            // Types not listed here leave the title and description empty.
            switch (dnloadBasket.getDiscountType()) {
                case "first_order_discount":
                    discountDescription = getString(R.string.discount_first_description);
                    discountTitle = getString(R.string.discount_first, discount);
                    break;
                case "discount_next":
                    discountDescription = getString(R.string.discount_next_description, dnloadBasket.getNextRemaining(),
                            getString(dnloadBasket.getNextRemaining() > 1 ? R.string.orders_plural : R.string.order_singular), discount);
                    discountTitle = getString(R.string.discount_next, discount, dnloadBasket.getNextRemaining());
                    break;
                case "discount_period":
                    // Dates from the download come first, then the store's. A span of at least 363
                    // days is shown as permanent. Shorter spans show start and stop as day and
                    // month name. If neither pair is complete, the title stays empty.
                    if (dnloadBasket.getDiscountStart() != null && dnloadBasket.getDiscountStop() != null)
                        discountTitle = dnloadBasket.getDiscountStop().getTime() - dnloadBasket.getDiscountStart().getTime() >= TimeUnit.DAYS.toMillis(363) ?
                                getString(R.string.permanent_discount, discount) :
                                getString(R.string.discount_period, discount, format.format(dnloadBasket.getDiscountStart()), format.format(dnloadBasket.getDiscountStop()));
                    else if (store.getDiscountPeriodStart() != null && store.getDiscountPeriodStop() != null)
                        discountTitle = store.getDiscountPeriodStop().getTime() - store.getDiscountPeriodStart().getTime() >= TimeUnit.DAYS.toMillis(363) ?
                                getString(R.string.permanent_discount, discount) :
                                getString(R.string.discount_period, discount, format.format(store.getDiscountPeriodStart()), format.format(store.getDiscountPeriodStop()));
                    discountDescription = discountTitle;
            }

            long lastOpened = myPrefs.getLong("discount_popup_last_opened", 0L);
            // The popup shows on first use, or once 5 × 60 × 1000 = 300000 ms have passed since it
            // was last shown. For example, after 4 minutes it is skipped.
            if (lastOpened == 0L || (lastOpened + 5 * 60 * 1000) <= new Date().getTime()) {
                LovelyInfoDialog discountDialog = new LovelyInfoDialog(getActivity())
                        .setTopColor(Color.parseColor("#FD7C31"))
                        .setIcon(R.drawable.discount)
                        .setTopTitleColor(Color.WHITE)
                        .setTopTitle(getString(R.string.discount_title, discount))
                        .setMessage(discountDescription)
                        .configureView(new ViewConfigurator<View>() {
                            @Override
                            public void configureView(View view) {
                                LinearLayout linearLayout = (LinearLayout) view;
                                linearLayout.getChildAt(0).setPadding(0, Tools.dpToPx(5), 0, Tools.dpToPx(10));
                            }
                        });
                discountDialog.show();
                myPrefs.edit().putLong("discount_popup_last_opened", new Date().getTime()).apply();
                // The popup is dismissed after 3000 ms by a handler on the current thread's
                // looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        discountDialog.dismiss();
                    }
                }, 3 * 1000);
            }
            discountTypeTv.setText(discountTitle);
            // The total is shown in the discount colour when at least one item gets the discount
            for (Basket b : basketObj) {
                if (!b.isExcludeDiscount()) {
                    finalPrice.setTextColor(getResources().getColor(R.color.discount_price));
                    return;
                }
            }
        }
    }

    /**
     * Asks the adapter for a fresh view of each row and checks its not-available warning. Any
     * visible warning returns false, and an empty basket returns true. The adapter must exist,
     * which updateView ensures.
     */
    public boolean checkAvailable() {
        for (int i = 0; i < basketObj.size(); i++) {
            if (basket.getView(i, null, listOrder).findViewById(R.id.not_available_warning).getVisibility() == View.VISIBLE)
                return false;
        }
        return true;
    }

    /**
     * INVISIBLE keeps the space these views take, so the layout does not shift while a request
     * runs.
     */
    private void invisibleOrderTexts() {
        finalPrice.setVisibility(View.INVISIBLE);
        fPriceTitle.setVisibility(View.INVISIBLE);
        sendOrder.setVisibility(View.INVISIBLE);
        header.setVisibility(View.INVISIBLE);
        listOrder.setVisibility(View.INVISIBLE);
        finalPriceLayout.setVisibility(View.INVISIBLE);
        discountTypeTv.setVisibility(View.INVISIBLE);

    }

    /**
     * The discount label is shown only when a discount applies, and this method never hides it.
     */
    private void visibleOrderTexts() {
        finalPrice.setVisibility(View.VISIBLE);
        fPriceTitle.setVisibility(View.VISIBLE);
        sendOrder.setVisibility(View.VISIBLE);
        header.setVisibility(View.VISIBLE);
        listOrder.setVisibility(View.VISIBLE);
        finalPriceLayout.setVisibility(View.VISIBLE);
        if (discount > 0)
            discountTypeTv.setVisibility(View.VISIBLE);
    }
}
