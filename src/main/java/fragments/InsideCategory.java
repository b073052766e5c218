/*
 * Shows the products of one category in a swipeable pager with a details panel and a list that
 * slides up over it, and lets a logged-in user favorite products and add them to the basket.
 * onCreateView reads the arguments and stored state, wires the views and runs DownloadItems
 * through Start. The download callback fills the pager with addImage, picks the starting page and
 * fills the details with fillCategoryText. The add button opens either the quantity dialog or the
 * ingredients dialog, which share the producPrice, total, quantity and totalWithQuantity fields,
 * and both submit paths hand an AddToBasketObject to sendOrder. The up flag ties the back button,
 * the list button and the animationUp/animationDown pair together.
 */
package fragments;

import activities.Main;

import adapters.CategoryItemsAdapter;
import adapters.DealsAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Objects;

import objects.AddToBasketObject;
import objects.Deal;
import objects.FavoriteItem;
import objects.GeneralObject;
import objects.Ingredient;
import objects.IngredientsCategory;
import objects.Product;
import objects.SubStore;
import objects.User;

import pager.MyPagerAdapter;
import pager.PagerContainer;

import requests.BasketCount;
import requests.DownloadItems;
import requests.SendOrder;

import utilities.Tools;
import utilities.ZoomOutPageTransformer;

/**
 * Implements OnCheckedChangeListener so that showIngredients can register the fragment itself on
 * every available ingredient checkbox; onCheckedChanged then keeps single-choice categories to one
 * checked item and recomputes the dialog total.
 */
public class InsideCategory extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private PagerAdapter adapter;
    private ViewPager pager;
    private ImageView backToProfile, favoritesIv, listBtn, addIv, closeDialogP;
    private TextView categoryTitle, itemTx, priceTx, discountedPriceTx, descTx, categoryTx;
    private TextView noDiscountMessage;
    private RecyclerView lv;
    private ListView gradiendLv;
    private FragmentManager fm;
    private RelativeLayout insideCatRl, grad;
    /**
     * True while the details panel is slid away and the list is showing. The back button leaves
     * the fragment only in this state; otherwise its first press slides the panel down. It starts
     * false, so the first list-button click, including the one from getItUp, runs animationDown.
     */
    boolean up;
    private LayoutInflater inf;
    private String passwordSrt = null;
    /**
     * categoryId selects the products DownloadItems fetches and is stored with each new favorite.
     */
    private int categoryId = 0, t = 0;
    private String categoryName = "";
    /**
     * Replaced by the list DownloadItems returns; idx indexes into it for the favorite and add
     * buttons, and actives runs parallel to it.
     */
    private LinkedList<Product> products = new LinkedList<Product>();
    private LinkedList<AddToBasketObject> basketObj = new LinkedList<>();
    /**
     * Favorites read from storage under "favorites" when a User is stored; saveFavorites edits
     * this list in place and writes it back.
     */
    private LinkedList<FavoriteItem> favList = new LinkedList<FavoriteItem>();
    private AddToBasketObject bskt = null;
    private Thread thread = new Thread();
    /**
     * status 1 means the fragment was opened for one product: productId is looked up in the
     * downloaded list to give pageIndex, the pager opens on that page, and the list is not raised
     * automatically.
     */
    private int status = 0, pageIndex = 0, productId = 0;
    private User user = null;
    private PagerContainer mContainer;
    /**
     * Percentage discount from the arguments, 0 when absent; prices use it unless a product is
     * excluded from discounts.
     */
    private float discount;
    /**
     * Product whose add dialog is open; set by addListener before a dialog is built, and
     * onCheckedChanged reads its exclusion flag.
     */
    private Product product;
    Dialog ingredientsDialog;
    private LinkedList<SubStore> substoresList;
    TextView totalIngredients;
    /**
     * One row per ingredient of the open ingredients dialog, in display order, cleared at the
     * start of each showIngredients. Rows of available ingredients carry tags; rows of unavailable
     * ones carry none.
     */
    ArrayList<LinearLayout> ingredientCheckBoxes;
    /**
     * Ingredient group layouts; a header click collapses any other layout in this list whose tag
     * is "expanded".
     */
    ArrayList<LinearLayout> layouts;
    ArrayList<IngredientsCategory> categories;
    Dialog quantityDialog;
    double lon = 0.0;
    double lat = 0.0;
    SharedPreferences storePrefs;
    int businessType;
    private String thumb;
    private ProgressDialog dlog;
    private SendOrder sendOrder;
    /**
     * Availability of each downloaded product, in the same order as products, passed to the pager
     * adapter.
     */
    boolean[] actives;
    private Button closeBtn;
    /**
     * Set by onPageSelected to the page now shown; the favorite and add buttons act on
     * products.get(idx), so it is 0 until a page change is reported.
     */
    private int idx;
    private TranslateAnimation downInfo, upInfo;
    private TranslateAnimation downList, upList;
    private Animation.AnimationListener downListener, upListener;
    private ScrollView information;
    private View insideCategoryView;
    private Context context;
    private DownloadItems di;

    private AlertDialog.Builder conBuilder, conBuilderBasket;
    private AlertDialog dialogConnection;
    private ArrayList<Deal> dealsList;
    /**
     * When true the list shows the deals from the arguments' GeneralObject instead of the
     * products, and the list button is hidden.
     */
    boolean deals;

    /**
     * Reads all arguments and stored state before touching views, because the adapters and the
     * download callback below depend on categoryId, status, deals and discount. Ends by starting
     * the download and returning the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        insideCategoryView = inflater.inflate(R.layout.fragment_inside_category, container, false);
        ingredientCheckBoxes = new ArrayList<>();
        layouts = new ArrayList<>();
        storePrefs = getActivity().getSharedPreferences("store_prefs", Main.MODE_PRIVATE);
        // Stored coordinates are read as floats; each is 0 when no value was saved.
        lat = storePrefs.getFloat("lat", 0);
        lon = storePrefs.getFloat("lon", 0);
        // Parsed once from a string resource and passed to every SendOrder.
        businessType = Integer.parseInt(getString(R.string.business_type));
        Bundle args = getArguments();
        categoryId = args.getInt("categoryId");
        try {
            categoryName = args.getString("categoryName");
        } catch (Exception e) {
            Log.e("Exception", "" + e);
        }
        thumb = args.getString("categoryThumb");

        // Only status 1 marks a jump to one product; any other value leaves status 0 so the first
        // product is shown.
        if (args.getInt("status") == 1) {
            productId = args.getInt("productId", 0);
            status = 1;
        }

        deals = args.getBoolean("deals", false);
        // genObj is optional; without it dealsList and substoresList stay null.
        GeneralObject genObj = (GeneralObject)args.getSerializable("genObj");
        if (genObj != null) {
            dealsList = genObj.getDeals();
            substoresList = genObj.getStartObj().getSubStores();
        }
        discount = args.getFloat("discount", 0);

        context = insideCategoryView.getContext(); /**context*/
        // One non-cancelable progress dialog shared by the download and sendOrder: each shows it
        // in onPreExecute and dismisses it in onPostExecute, and the Cancel button of the
        // connection dialog dismisses it too.
        dlog = new ProgressDialog(getActivity());
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setCancelable(false);
        dlog. setCanceledOnTouchOutside(false);
        dlog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));

        insideCatRl = (RelativeLayout) insideCategoryView.findViewById(R.id.insideCatRl);
        information = (ScrollView) insideCategoryView.findViewById(R.id.information);

        // Kept invisible until the download callback runs, so the empty pager and blank text
        // fields are not seen.
        insideCatRl.setVisibility(View.INVISIBLE);
        backToProfile = (ImageView) insideCategoryView.findViewById(R.id.backToProfile);
        //noinspection ConstantConditions
        inf = getLayoutInflater(savedInstanceState);
        // If no user is stored or reading it fails, user and passwordSrt stay null; the add and
        // favorite buttons check for a stored User again before they use it.
        try {
            /**load User*/
            user = (User) Tools.loadObj(context, "User");
            passwordSrt = user.getPassword();

        } catch (Exception e) {
            Log.e("Exception", "insidecategory readUser" + e);
        }

        backToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the panel already down, back replaces this fragment: with Favorites when
                // the arguments say fromFavorites, otherwise with Profile tagged "noStartRequest".
                // With the panel up, the first press only slides it down.
                if (up) {
                    fm = getFragmentManager();
                    assert fm != null;
                    FragmentTransaction ft = fm.beginTransaction();

                    if (getArguments() != null && getArguments().getBoolean("fromFavorites", false)) {
                        Favorites favorites = new Favorites();
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                        ft.replace(R.id.content_layout, favorites);/**vgazoume InsideCategory kai bazoume to Favorites*/
                    } else {
                        Profile pr = new Profile();
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                        ft.replace(R.id.content_layout, pr, "noStartRequest");
                    }
                    // commitAllowingStateLoss lets the replace go through even after state has
                    // been saved, which matters when this click is simulated from the download
                    // callback's empty-category branch.
                    ft.commitAllowingStateLoss();
                } else {
                    up = true;
                    animationDown();
                }
            }
        });

        categoryTitle = (TextView) insideCategoryView.findViewById(R.id.categoryTitle);
        itemTx = (TextView) insideCategoryView.findViewById(R.id.itemTx);
        priceTx = (TextView) insideCategoryView.findViewById(R.id.priceTx);
        discountedPriceTx = (TextView) insideCategoryView.findViewById(R.id.discountedPriceTx);
        noDiscountMessage = (TextView) insideCategoryView.findViewById(R.id.no_discount_text);
        descTx = (TextView) insideCategoryView.findViewById(R.id.descTx);
        addIv = (ImageView) insideCategoryView.findViewById(R.id.addIv);
        favoritesIv = (ImageView) insideCategoryView.findViewById(R.id.favoriteIv);
        listBtn = (ImageView) insideCategoryView.findViewById(R.id.listBtn);
        lv = (RecyclerView) insideCategoryView.findViewById(R.id.listCategoryItems);
        categoryTitle.setText(categoryName);

        System.out.println("CATEGORY TEXTVIEW: " + categoryTitle.getText());

        // Favorites are loaded only when a User is stored, and the same step also overwrites the
        // "orderit" entry.
        if (Tools.loadObj(context, "User") instanceof User) {
            try {
                favList = (LinkedList<FavoriteItem>) Tools.loadObj(context, "favorites");
                Tools.saveObj("", context, "orderit");
            } catch (Exception e) {
                Log.e("Exception", "" + e);
            }
        }
        // This first adapter gets the still-empty products list and a pager that is still null,
        // since only addImage assigns it; the download callback installs a fresh adapter once data
        // arrives.
        if (!deals) {
            lv.setAdapter(new CategoryItemsAdapter(context, pager, R.layout.all_product_list, products, this, discount));
        } else {
            lv.setAdapter(new DealsAdapter(context, R.layout.all_product_list, dealsList, thumb, user));
            listBtn.setVisibility(View.INVISIBLE);
        }
        /**xrisi recycleView*/
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        lv.setLayoutManager(manager);

        // Built once here and run by Start; its onPostExecute drives the rest of the setup after
        // the download.
        di = new DownloadItems(context, objects.Params.getBaseLink(), categoryId, objects.Params.getLangId(), Integer.parseInt(getString(R.string.store_id))) {
            @Override
            protected void onPreExecute() {
                dlog.show();
            }

            @Override
            protected void onPostExecute(Object obj) {
                dlog.dismiss();
                products.clear();
                // The downloaded list replaces products, and one pass fills actives and, for
                // status 1, pageIndex. Example: with productId 42 sitting at index 3, pageIndex
                // becomes 3.
                products = (LinkedList<Product>) obj;
                actives = new boolean[products.size()];
                for (int j = 0; j < products.size(); j++) {
                    actives[j] = products.get(j).isAvailable();
                    if (status == 1) {
                        if (products.get(j).getProduct_id() == productId) {
                            pageIndex = j;
                        }
                    }
                }
                // addImage runs before the text is filled because for status 1 it sets the pager
                // page and fills the details from pageIndex itself.
                addImage(products.toArray(new Product[products.size()]));
                insideCatRl.setVisibility(View.VISIBLE); /**emfanizetai o xoros pou periexei ola ta stoixeia*/

                // For status 0 the first product fills the details. An empty list, whatever the
                // status, hides the view, shows a toast and forces up to true, so the simulated
                // back press leaves the fragment instead of just sliding the panel.
                if (!deals) {
                    if (products.size() > 0 && !(status == 1)) {
                        fillCategoryText(products.get(0));
                    } else if (products.size() == 0 && !(status == 1)) {
                        insideCategoryView.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, getString(R.string.empty_category), Toast.LENGTH_SHORT).show();
                        up = true;
                        backToProfile.callOnClick();
                    } else if (products.size() == 0 && status == 1) {
                        insideCategoryView.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, getString(R.string.empty_category), Toast.LENGTH_SHORT).show();
                        up = true;
                        backToProfile.callOnClick();
                    }
                    CategoryItemsAdapter ca = new CategoryItemsAdapter(context, pager, R.layout.all_product_list, products, InsideCategory.this, discount);
                    lv.setAdapter(ca);

                } else {
                    lv.setAdapter(new DealsAdapter(context, R.layout.all_product_list, dealsList, thumb, user));
                }
                // On a jump to one product the list stays down so that product's details remain in
                // view; otherwise getItUp raises the list once the view has a width.
                if (status != 1) {
                    getItUp();
                }
            }
        };

        // Connection dialog shown by Start when offline: Repeat calls Start again, Cancel closes
        // it and the progress dialog.
        conBuilder = new AlertDialog.Builder(context);
        conBuilder.setMessage("No Network Connection");
        conBuilder.setCancelable(true);
        conBuilder.setPositiveButton("Repeat", new repeatOnClickListener());
        conBuilder.setNegativeButton("Cancel", new cancelOnClickListener());
        dialogConnection = conBuilder.create();
        Start(); /**xekinisma ergasion*/

        mContainer = (PagerContainer) insideCategoryView.findViewById(R.id.pager_container);
        favoritesIv.setOnClickListener(favoriteListener);
        addIv.setOnClickListener(addListener);
        /*adding the animation listener to the animation*/
        upListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { /**animation afisis - krifis*/
                listUp();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lv.setVisibility(View.VISIBLE);
                lv.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Attached to the panel's slide-up in animationUp: the list slides down and, at the end,
        // is hidden, disabled and moved behind its siblings so the panel is drawn over it.
        downListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listDown();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lv.setVisibility(View.INVISIBLE);
                moveToBack(lv);
                lv.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Toggles between the details panel and the list and swaps the button icon to match;
        // getItUp also clicks it programmatically.
        listBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (up) {
                    animationUp();
                    listBtn.setImageResource(R.drawable.list);
                    up = false;
                } else {
                    animationDown();
                    listBtn.setImageResource(R.drawable.listp);
                    up = true;
                }
            }
        });
        return insideCategoryView; /**return view tis insideCategory*/
    }

    /**
     * Acts on the product at idx. The loop over favList only adjusts the product's selected flag
     * and the icon; saveFavorites then adds or removes the favorite and saves the list. Without a
     * stored User it asks Main to enable settings and shows a login toast.
     */
    View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((Tools.loadObj(context, "User") instanceof User)) {
                for (FavoriteItem i : favList) {
                    if (products.get(idx).getProduct_id() == i.getProductId()) {
                        products.get(idx).setSelected(false);
                    } else {
                        products.get(idx).setSelected(true);
                        favoritesIv.setImageResource(R.drawable.favoritessmallp);
                    }
                }
                saveFavorites(favList, products.get(idx)); /**kalei tin saveFavorites*/
            } else {
                ((Main) getActivity()).enableSettings();
                Toast.makeText(getActivity(), getString(R.string.login_first), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * When the store_id resource is "49", only a fixed message is shown. Otherwise a logged-in
     * user adding an available product gets the ingredients dialog if the product has ingredient
     * categories, else the quantity dialog; product is set first because onCheckedChanged reads
     * it.
     */
    View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getString(R.string.store_id).equals("49")) {
                Tools.showToast(getActivity(), "Η δυνατότητα παραγγελίας δεν είναι διαθέσιμη προς το παρόν.");
            } else if ((Tools.loadObj(context, "User") instanceof User)) {
                if (products.get(idx).isAvailable()) {
                    product = products.get(idx);
                    if (products.get(idx).getIngredientCategories().size() > 0) {
                        showIngredients(products.get(idx));
                    } else {
                        showQuantity(products.get(idx));
                    }
                } else {
                    Tools.showToast(getActivity(), getString(R.string.not_available));
                }
            } else {
                ((Main) getActivity()).enableSettings();
                Tools.showToast(getActivity(), getString(R.string.login_first));
            }
        }
    };


    /**
     * Slides the list from one list-height below up to its place over 500 ms and brings it in
     * front of its siblings; setFillAfter keeps it at the end position.
     */
    public void listUp() {
        int height = lv.getHeight();
        upList = new TranslateAnimation(0, 0, height, 0);
        lv.bringToFront();
        upList.setDuration(500); /**duration of the animation*/
        upList.setFillAfter(true); /**do not move back*/
        lv.setAnimation(upList);
    }

    /**
     * Mirror of listUp: moves the list down by its own height over 450 ms and holds it there. The
     * list's drawing order is changed later, in downListener's end callback.
     */
    public void listDown() {
        int height = lv.getHeight();
        downList = new TranslateAnimation(0, 0, 0, height);
        downList.setDuration(450);
        downList.setFillAfter(true);
        lv.setAnimation(downList);
    }

    /**
     * Quantity dialog for products without ingredients. producPrice is the unit price after
     * discount, for example 10.00 at discount 15 gives 8.50, unless the product is excluded; total
     * starts at that price and becomes producPrice times the typed quantity.
     */
    public void showQuantity(final Product product) {
        quantityDialog = new Dialog(Objects.requireNonNull(getActivity()), R.style.CustomDialog);

        LayoutInflater li = getActivity().getLayoutInflater();

        //Then we have to inflate our layout in the prompt itself
        View promptsView = li.inflate(R.layout.dialog_quantity_total, null);
        quantityDialog.setContentView(promptsView);

        final TextView totalTxt = (TextView) quantityDialog.findViewById(R.id.total);
        if (discount != 0 && !product.isExcludeDiscount()) {
            totalTxt.setTextColor(getResources().getColor(R.color.discount_price));
            producPrice = product.getPrice() - (product.getPrice() * discount / 100);
        } else {
            producPrice = product.getPrice();
        }
        this.total = producPrice;
        TextView title = (TextView) quantityDialog.findViewById(R.id.titleIngregients);
        title.setText(product.getTitle());

        final EditText quantityTxt = (EditText) quantityDialog.findViewById(R.id.quantityEditText);
        final ImageView closeView = (ImageView) quantityDialog.findViewById(R.id.closeDialog);
        final Button submitBtn = (Button) quantityDialog.findViewById(R.id.submitQuant);

        // Tapping clears the field so a new number can be typed; the watcher ignores empty text,
        // so quantity keeps its last value until digits appear.
        quantityTxt.setOnTouchListener(new View.OnTouchListener() {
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
        // "1" is set before the watcher is attached, so this change runs no onTextChanged;
        // quantity and the shown total are set directly instead.
        quantityTxt.setText("1");
        quantity = Integer.valueOf(quantityTxt.getText().toString());
        totalTxt.setText(String.format("%.02f", this.total) + "€");

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityDialog.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinkedList<Ingredient> selectedIngredients = new LinkedList<>();
                // The quantity dialog always sends an empty ingredient list; the dialog stays open
                // until sendOrder's callback reports success.
                AddToBasketObject basketObject = new AddToBasketObject(product, quantity, selectedIngredients);
                sendOrder(basketObject);
            }
        });

        // Adding Listener
        quantityTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing 3 with producPrice 8.50 shows 25.50€. A non-numeric or overflowing entry
                // sets quantity to 0 and empties the field, and that second change is empty text,
                // which the check above skips.
                if (!charSequence.toString().equals("")) {
                    try {
                        quantity = Integer.valueOf(charSequence.toString());
                        total = producPrice * quantity;
                        totalTxt.setText(String.format("%.02f", total) + "€");
                    } catch (NumberFormatException e) {
                        quantity = 0;
                        quantityTxt.setText("");
                        total = producPrice * quantity;
                        totalTxt.setText(String.format("%.02f", total) + "€");
                    }
                }
            }
        });
        quantityDialog.show();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Width is 90% of the screen, e.g. 972 px on a 1080 px wide display; height follows the
        // content.
        quantityDialog.getWindow().setLayout(9 * width / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one collapsible section per ingredient category, registers this fragment on each
     * available ingredient checkbox, then pre-checks basic ingredients after the dialog is shown,
     * which runs onCheckedChanged and adds their prices to the total.
     */
    public void showIngredients(final Product product) {
        ingredientsDialog = new Dialog(getActivity(), R.style.CustomDialog);

        LayoutInflater li = Objects.requireNonNull(getActivity()).getLayoutInflater();

        //Then we have to inflate our layout in the prompt itself
        View promptsView = li.inflate(R.layout.ingredients_dialog, null);
        ingredientsDialog.setContentView(promptsView);

        totalIngredients = (TextView) ingredientsDialog.findViewById(R.id.total);
        if (discount != 0 && !product.isExcludeDiscount()) {

            totalIngredients.setTextColor(getResources().getColor(R.color.discount_price));
            producPrice = product.getPrice() - (product.getPrice() * discount / 100);
        } else {
            producPrice = product.getPrice();
        }

        // total here is the unit price plus checked ingredients, and totalWithQuantity is that
        // times quantity. Clearing ingredientCheckBoxes first keeps rows of an earlier dialog out
        // of the totals and the required-category check.
        total = producPrice;
        ingredientCheckBoxes.clear();

        TextView title = (TextView) ingredientsDialog.findViewById(R.id.titleIngregients);
        title.setText(product.getTitle());

        LinearLayout dialogLayout = (LinearLayout) ingredientsDialog.findViewById(R.id.content);
        final ImageView closeView = (ImageView) ingredientsDialog.findViewById(R.id.closeDialog);
        final Button addToBasketBtn = (Button) ingredientsDialog.findViewById(R.id.add_to_basket);

        final EditText quantityTxt = (EditText) ingredientsDialog.findViewById(R.id.quantityEditText);

        quantityTxt.setOnTouchListener(new View.OnTouchListener() {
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

        quantityTxt.setText("1");
        quantity = Integer.valueOf(quantityTxt.getText().toString());
        // The first display shows the unit price, which equals the full total because quantity is
        // 1.
        totalIngredients.setText(String.format("%.02f", total) + "€");

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingredientsDialog.dismiss();
            }
        });

        addToBasketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinkedList<Ingredient> selectedIngredients = new LinkedList<>();
                // Checkboxes of unavailable ingredients are unchecked and disabled when built, so
                // the collected rows are the checked available ones with an ingredient_object tag.
                for (int i = 0; i < ingredientCheckBoxes.size(); i++) {
                    CheckBox checkBox = (CheckBox) ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
                    if (checkBox.isChecked()) {
                        selectedIngredients.add((Ingredient) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_object));
                    }
                }

                // The basket item is sent only when every required category has a checked
                // ingredient; otherwise a warning is shown and the dialog stays open for changes.
                if (checkSelectedIngredients()) {
                    AddToBasketObject basketObject = new AddToBasketObject(product, quantity, selectedIngredients);
                    sendOrder(basketObject);
                } else {
                    Tools.showToast(getActivity(), getString(R.string.ingredients_warning));
                }
            }
        });

        // Adding Listener
        quantityTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Unlike the quantity dialog, a bad entry writes "0" into the field; the watcher
                // then runs again with "0", which parses and shows 0.00€.
                if (!charSequence.toString().equals("")) {
                    try {
                        quantity = Integer.valueOf(charSequence.toString());
                        totalWithQuantity = total * quantity;
                        totalIngredients.setText(String.format("%.02f", totalWithQuantity) + "€");
                    } catch (NumberFormatException e) {
                        quantity = 0;
                        quantityTxt.setText("0");
                        totalWithQuantity = total * quantity;
                        totalIngredients.setText(String.format("%.02f", totalWithQuantity) + "€");
                    }
                }
            }
        });
        // Kept in a field because checkSelectedIngredients reads the categories after the dialog
        // is built.
        categories = product.getIngredientCategories();
        final ArrayList<TextView> catButtons = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            Boolean b = categories.get(i).isBasic();
            final ArrayList<Ingredient> ingredients = categories.get(i).getIngredients();
            final LinearLayout headerLayout = (LinearLayout) li.inflate(R.layout.ingredient_category_header, null);
            final TextView catButton = (TextView) headerLayout.findViewById(R.id.title);
            catButton.setText(categories.get(i).getTitle());
            // Required categories get a trailing "*" on their header.
            if (categories.get(i).isRequired()) {
                catButton.setText(categories.get(i).getTitle() + "*");
            }
            // The header tag records whether the category is basic; each available row also stores
            // the flag under ingredient_item_basic for the pre-checking after show.
            if (b) {
                catButton.setTag(true);
            } else {
                catButton.setTag(false);
            }
            catButtons.add(catButton);
            dialogLayout.addView(headerLayout);
            final LinearLayout ingredientsLayout = (LinearLayout) li.inflate(R.layout.ingredient_category_layout, null);
            for (int j = 0; j < ingredients.size(); j++) {
                // Each available row carries its category id, ingredient id, the category's
                // multiselect flag, its price and the Ingredient itself as tags; onCheckedChanged
                // and the add button read them back from the checkbox's parent row.
                if (ingredients.get(j).isAvailable()) {
                    final LinearLayout ingredientItem = (LinearLayout) li.inflate(R.layout.item_ingredient, null);
                    CheckBox ingredientCheckBox = (CheckBox) ingredientItem.findViewById(R.id.ingredient_checkbox);
                    ingredientItem.setTag(R.string.category_id, categories.get(i).getId());
                    ingredientItem.setTag(R.string.ingredient_id, ingredients.get(j).getId());
                    ingredientItem.setTag(R.string.multiselect, categories.get(i).isMultiselect());
                    ingredientItem.setTag(R.string.ingredient_price, ingredients.get(j).getPrice());
                    ingredientItem.setTag(R.string.ingredient_object, ingredients.get(j));
                    if (b) {
                        ingredientItem.setTag(R.string.ingredient_item_basic, true);
                    } else {
                        ingredientItem.setTag(R.string.ingredient_item_basic, false);
                    }
                    ingredientCheckBox.setText(new SpannableString(ingredients.get(j).getTitle() + "   "));
                    TextView priceIngredient = (TextView) ingredientItem.findViewById(R.id.ingredient_price);
                    priceIngredient.setText(String.format("%.02f", ingredients.get(j).getPrice()) + "€");
                    ingredientCheckBox.setOnCheckedChangeListener(this);
                    ingredientsLayout.addView(ingredientItem);
                    ingredientCheckBoxes.add(ingredientItem);
                } else {
                    final LinearLayout ingredientItem = (LinearLayout) li.inflate(R.layout.item_ingredient, null);
                    CheckBox ingredientCheckBox = (CheckBox) ingredientItem.findViewById(R.id.ingredient_checkbox);
                    ingredientCheckBox.setText((ingredients.get(j).getTitle()));
                    ingredientCheckBox.setChecked(false);
                    ingredientCheckBox.setEnabled(false);
                    ingredientsLayout.addView(ingredientItem);
                    ingredientCheckBoxes.add(ingredientItem);
                }
            }
            // Sections start collapsed; the "collapsed"/"expanded" tag, not the visibility, is
            // what the header click reads to decide which way to toggle.
            ingredientsLayout.setTag("collapsed");
            collapse(ingredientsLayout);
            // Toggles this section and swaps its icon, then collapses any other expanded section
            // and resets every other header's icon, so only the clicked section can stay open.
            catButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ingredientsLayout.getTag().equals("collapsed")) {
                        ingredientsLayout.setTag("expanded");
                        expand(ingredientsLayout);
                        catButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_remove_white_24dp), null, null, null);
                    } else if (ingredientsLayout.getTag().equals("expanded")) {
                        ingredientsLayout.setTag("collapsed");
                        collapse(ingredientsLayout);
                        catButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_add_white_24dp), null, null, null);
                    }
                    for (int j = 0; j < layouts.size(); j++) {
                        if (layouts.get(j).getTag().equals("expanded")) {
                            if (layouts.get(j) != ingredientsLayout) {
                                collapse(layouts.get(j));
                                layouts.get(j).setTag("collapsed");
                            }
                        }
                    }
                    for (TextView t : catButtons) {
                        if (t != catButton) {
                            t.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_add_white_24dp), null, null, null);
                        }
                    }
                }
            });
            layouts.add(ingredientsLayout);
            dialogLayout.addView(ingredientsLayout);

            // With a single category there is nothing to choose between, so its section opens
            // right away.
            if (categories.size() == 1) {
                ingredientsLayout.setTag("expanded");
                expand(ingredientsLayout);
                catButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_remove_white_24dp), null, null, null);
            }
        }

        ingredientsDialog.show();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int heigh = displayMetrics.heightPixels;

        // 90% of screen width and 70% of height, e.g. 972 by 1344 px on a 1080 by 1920 display.
        ingredientsDialog.getWindow().setLayout(9 * width / 10, 7 * heigh / 10);

        // Runs after show; each setChecked(true) fires onCheckedChanged, so the total already
        // includes the basic ingredients' prices when the user first sees it.
        for (int i = 0; i < ingredientCheckBoxes.size(); i++) {
            if (ingredientCheckBoxes.get(i).getTag(R.string.ingredient_item_basic) != null) {
                if ((boolean) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_item_basic)) {
                    CheckBox checkboxBasic = (CheckBox) ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
                    checkboxBasic.setChecked(true);
                }
            }
        }
    }

    /**
     * For a category without multiselect, checking one ingredient unchecks the others with the
     * same category id but a different ingredient id; each unchecking re-enters this method with
     * isChecked false, which only recomputes the total. Then the unit total is rebuilt from
     * producPrice and all checked rows and multiplied by quantity.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if ((boolean) ((LinearLayout) buttonView.getParent()).getTag(R.string.multiselect)) {
                buttonView.setChecked(true);
            } else {
                System.out.println("it is not multiselect");
                for (int i = 0; i < ingredientCheckBoxes.size(); i++) {
                    if (ingredientCheckBoxes.get(i).getTag(R.string.category_id) != null) {
                        if ((int) ingredientCheckBoxes.get(i).getTag(R.string.category_id) == ((int) ((LinearLayout) buttonView.getParent()).getTag(R.string.category_id))) {
                            if ((int) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_id) != ((int) ((LinearLayout) buttonView.getParent()).getTag(R.string.ingredient_id))) {
                                CheckBox checkBox = (CheckBox) ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
        total = producPrice;
        for (int i = 0; i < ingredientCheckBoxes.size(); i++) {
            CheckBox checkBox = (CheckBox) ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
            if (checkBox.isChecked()) {
                // Each checked ingredient adds its price minus the same percentage discount as the
                // product. With a price of 2.00 and a discount of 10, it adds 1.80. A product
                // excluded from the discount keeps its ingredients' full prices.
                total = total + ((double) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_price) - ((double) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_price) * (product.isExcludeDiscount() ? 0 : discount) / 100));
            }
        }
        // Example with no discount: producPrice 8.00, checked ingredients 1.00 and 0.50, quantity
        // 2 gives (8.00 + 1.50) × 2 = 19.00.
        totalWithQuantity = total * quantity;
        totalIngredients.setText(String.format("%.02f", totalWithQuantity) + "€");
    }

    /**
     * For each required category, scans the rows tagged with its id and stops at the first checked
     * one; it returns false as soon as a required category has rows but none checked. A required
     * category with no available rows leaves b true, and no categories at all gives true.
     */
    public boolean checkSelectedIngredients() {
        boolean b = true;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).isRequired()) {
                b = true;
                for (int j = 0; j < ingredientCheckBoxes.size(); j++) {
                    Log.d("SKATA", String.valueOf(ingredientCheckBoxes.get(j).getTag(R.string.category_id)));
                    if (ingredientCheckBoxes.get(j).getTag(R.string.category_id) != null) {
                        if ((int) ingredientCheckBoxes.get(j).getTag(R.string.category_id) == categories.get(i).getId()) {
                            CheckBox checkBox = (CheckBox) ingredientCheckBoxes.get(j).findViewById(R.id.ingredient_checkbox);
                            if (checkBox.isChecked()) {
                                b = true;
                                break;
                            } else {
                                b = false;
                            }
                        }
                    }
                }
                if (!b) {
                    return false;
                }
            }
        }
        return b;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Dismisses any open add dialog when the fragment pauses; the dialog fields keep their last
     * values until a dialog is built again.
     */
    @Override
    public void onPause() {
        if (ingredientsDialog != null) {
            ingredientsDialog.dismiss();
        }
        if (quantityDialog != null) {
            quantityDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Polls every 100 ms until the root view has a width, then clicks the list button, which at
     * that point slides the details panel down and the list up. An exception, such as a null view
     * once the fragment is gone, is printed and ends the polling.
     */
    public void getItUp() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getView().getWidth() != 0) {
                        listBtn.performClick();
                    } else {
                        getItUp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Slides the details panel up from its height over 500 ms; downListener starts the list's
     * slide down at the same moment. The panel is made visible and up is cleared.
     */
    public void animationUp() { /**infos*/
        int height = information.getHeight();
        upInfo = new TranslateAnimation(0, 0, height, 0);
        upInfo.setDuration(500);
        upInfo.setFillAfter(true);
        upInfo.setAnimationListener(downListener);
        information.setAnimation(upInfo);
        information.startAnimation(upInfo);
        information.setVisibility(View.VISIBLE);
        up = false;
    }

    /**
     * Only when the panel is on screen does it slide down, with upListener raising the list;
     * otherwise the list is raised directly with listUp.
     */
    public void animationDown() {
        if (information.isShown()) {
            up = true;

            int height = information.getHeight();
            downInfo = new TranslateAnimation(0, 0, 0, height);
            downInfo.setDuration(500);
            downInfo.setFillAfter(true);
            downInfo.setAnimationListener(upListener);
            information.setAnimation(downInfo);
            information.startAnimation(downInfo);
            information.setVisibility(View.INVISIBLE);
        } else {
            listUp();
        }
    }

    /**
     * Measures the content height, starts the view at 1 px and grows it linearly, switching to
     * WRAP_CONTENT on the last frame so later content changes still resize it. Duration is the
     * height in dp as milliseconds, e.g. 300 px at density 2.0 gives 150 ms.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks from the last measured height to nothing and sets GONE on the final frame, using the
     * same 1 dp per ms rule; an unmeasured view has height 0 and so a duration of 0.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);

                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Unit price after discount for the product in the open dialog; set by showQuantity and
     * showIngredients, and the base onCheckedChanged adds ingredient prices to.
     */
    double producPrice = 0;

    /**
     * Removing the adapter and old pages before installing a new MyPagerAdapter lets a repeated
     * download rebuild the pager. Each call adds another page-change listener, which sets idx and
     * refills the details from the array passed in.
     */
    public void addImage(final Product[] products) {

        pager = mContainer.getViewPager();
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        pager.setAdapter(null);
        adapter = new MyPagerAdapter(context, products, actives, InsideCategory.this);
        pager.removeAllViews();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                idx = position;
                fillCategoryText(products[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.setPageMargin(0);

        // For a product jump, the pager opens on pageIndex and the details come from that product;
        // the size check avoids indexing an empty list.
        if (status == 1) {
            pager.setCurrentItem(pageIndex);
            if (this.products.size() != 0) {
                fillCategoryText(this.products.get(pageIndex));
            }
        }
        // Turning off child clipping lets pages draw beyond the pager's own bounds.
        pager.setClipChildren(false);
    }

    /**
     * Runs the download only when online; otherwise shows the connection dialog, whose Repeat
     * button calls Start again.
     */
    public void Start() {
        if (Tools.isOnline(context)) {
            di.execute();
        } else {
            dialogConnection = conBuilder.create();
            dialogConnection.show();
        }
    }

    /**
     * Resets text colors to dark gray, then: with a discount and an available product, either
     * shows the no-discount note for an excluded product or strikes the price and shows the
     * discounted one, e.g. 12.00 at 25 gives 9.00; an unavailable product gets disabled colors and
     * no discounted price. A price of 0 hides both price fields.
     */
    public void fillCategoryText(Product product) {
        boolean exclude_discount = product.isExcludeDiscount();

        priceTx.setText(String.format("%.2f", product.getPrice()) + "€"); /**price of item*/

        itemTx.setTextColor(getResources().getColor(R.color.dark_gray));
        descTx.setTextColor(getResources().getColor(R.color.dark_gray));
        priceTx.setTextColor(getResources().getColor(R.color.dark_gray));
        if (discount > 0 && product.isAvailable()) {
            if (exclude_discount) {
                noDiscountMessage.setVisibility(View.VISIBLE);
                priceTx.setPaintFlags(priceTx.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                discountedPriceTx.setVisibility(View.INVISIBLE);
            } else {
                noDiscountMessage.setVisibility(View.GONE);
                priceTx.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                discountedPriceTx.setVisibility(View.VISIBLE);
                discountedPriceTx.setText(String.format("%.2f", (product.getPrice() - (product.getPrice() * discount / 100))) + "€");
            }
        } else if (!product.isAvailable()) {
            priceTx.setPaintFlags(priceTx.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            discountedPriceTx.setVisibility(View.INVISIBLE);
            itemTx.setTextColor(getResources().getColor(R.color.disabled));
            descTx.setTextColor(getResources().getColor(R.color.disabled));
            priceTx.setTextColor(getResources().getColor(R.color.disabled));
        }

        itemTx.setText(product.getTitle()); /**title of item*/
        descTx.setText(product.getDescription()); /**description of item*/

        // The icon turns filled at the first matching favorite and the loop stops; with no match
        // it ends as the empty icon, and an empty favList leaves the icon unchanged.
        for (FavoriteItem i : favList) {
            if (i.getProductId() == product.getProduct_id()) {
                favoritesIv.setImageResource(R.drawable.favoritessmallp);
                break;
            } else {
                favoritesIv.setImageResource(R.drawable.favorites);
            }
        }
        if (product.getPrice() == 0) {
            priceTx.setVisibility(View.INVISIBLE);
            discountedPriceTx.setVisibility(View.INVISIBLE);
        } else {
            priceTx.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles p in the list: removes the first entry with the same product id, or appends a new
     * FavoriteItem with this category, Main's current address id and the product's details; either
     * way the whole list is then saved under "favorites".
     */
    public void saveFavorites(LinkedList<FavoriteItem> list, Product p) {
        Boolean alreadyExists = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getProductId() == p.getProduct_id()) {
                list.remove(i);
                favoritesIv.setImageResource(R.drawable.favorites);
                alreadyExists = true;
                break;
            }
        }

        if (!alreadyExists) {
            /**add favorite product*/
            list.add(new FavoriteItem(p.getProduct_id(), p.getSelected(), categoryId, p.getPrice(), p.getDescription(), p.getTitle(), categoryName, ((Main) getActivity()).addressId, p.getImage()));
            p.setSelected(true);
            favoritesIv.setImageResource(R.drawable.favoritessmallp);
        }
        Tools.saveObj(list, context, "favorites"); /**Adding favorites object*/
    }

    /**
     * Moves each sibling before the view to the end of the child list, one at a time, so the view
     * ends at index 0 and is drawn beneath the others. Example: with A, B, view, C the view is at
     * index 2, and two moves give view, C, A, B.
     */
    private void moveToBack(View current) {
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        for (int i = 0; i < index; i++) {
            parent.bringChildToFront(parent.getChildAt(0));
        }
    }

    /**
     * Shared by both dialogs: quantity from the field, total as the full total in the quantity
     * dialog but the unit total in the ingredients dialog, and totalWithQuantity only in the
     * ingredients dialog.
     */
    int quantity = 1;
    double total = 0;
    double totalWithQuantity = 0;

    /**
     * Sends one basket item with the stored user's credentials and Main's address id. On "success"
     * it refreshes the basket count and closes any open dialog; a response containing "code":120
     * shows a store message; a user with no addresses gets an address warning; anything else a
     * generic error. Offline, it only shows a retry toast.
     */
    private void sendOrder(AddToBasketObject basketObject) {
        sendOrder = new SendOrder(objects.Params.getBaseLink(), user.getPassword(), user.getUsername(), basketObject, ((Main) getActivity()).addressId, businessType, getActivity(), false, 0, null) {
            @Override
            protected void onPreExecute() {
                dlog.show();
            }

            @Override
            protected void onPostExecute(Object obj) {

                dlog.dismiss();
                System.out.println("RESULT: " + obj);
                if (obj.equals("success")) {
                    new BasketCount(context).execute("basket_count", context.getString(R.string.store_id), user.getUsername(), user.getPassword(), String.valueOf(((Main) context).addressId));
                    Tools.showToast((Activity) context, getResources().getText(R.string.addToBasketmsg).toString());
                    if (ingredientsDialog != null) {
                        ingredientsDialog.dismiss();
                    }

                    if (quantityDialog != null) {
                        quantityDialog.dismiss();
                    }
                    /**if to proion prostethike panepitixos*/
                } else if ((obj.toString()).contains("\"code\":120")) {
                    boolean isInactive = false;
                    Calendar currentTime = Calendar.getInstance();
                    int currentDay = currentTime.get(Calendar.DAY_OF_WEEK);
                    // Saturday all day, or Sunday from hour 18 on, selects the no-delivery text;
                    // any other time selects the closed text, worded for a single substore or for
                    // several.
                    if (currentDay == Calendar.SATURDAY || (currentDay == Calendar.SUNDAY && currentTime.get(Calendar.HOUR_OF_DAY) >= 18)) {
                        isInactive = true;
                    }
                    if (substoresList.size() == 1) {
                        Tools.showToast((Activity) context, isInactive ? getString(R.string.store_no_delivery__body) : getString(R.string.store_closed_title));
                    } else {
                        Tools.showToast((Activity) context, isInactive ? getString(R.string.store_no_delivery__body) : getString(R.string.no_open_substore));
                    }
                } else if (user != null && user.getAddresses().size() == 0) {
                    Tools.showToast((Activity) context, getString(R.string.address_warning));
                } else {
                    Tools.showToast((Activity) context, getString(R.string.errorBasket));
                }

                // The superclass callback runs after the result has been handled here.
                super.onPostExecute(obj);
            }
        };
        if (Tools.isOnline(context)) {
            sendOrder.execute();
        } else {
            Tools.showToast(getActivity(), getResources().getString(R.string.tryAgain));
        }
    }

    /**
     * Gives callers the details panel that animationUp and animationDown slide.
     */
    public ScrollView getInformation() {
        return information;
    }

    /**
     * Closes the connection dialog and the progress dialog; no download is started.
     */
    private final class cancelOnClickListener implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialogConnection.dismiss();
            dlog.dismiss();
        }
    }

    /**
     * Retries Start, which checks connectivity again and either downloads or shows the connection
     * dialog anew.
     */
    private final class repeatOnClickListener implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Start();
        }
    }
}
