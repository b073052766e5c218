/*
 * Shows a deal whose products are split into groups, lets the user pick one product per group
 * along with its ingredient options, and sends the assembled selection as a basket order. onCreate
 * reads the deal and user from the arguments. onCreateView buckets the deal's products by group id
 * into a SparseArray, hands it to DealGroupsAdapter together with this fragment, and wires the
 * basket button to a SendOrder task. showIngredients builds a dialog for one product; its confirm
 * button stores a DealProduct for that group in the shared products list. onCheckedChanged and
 * checkSelectedIngredients apply the single-select and required-category rules over the shared
 * ingredientCheckBoxes list.
 */
package fragments;

import activities.Main;

import adapters.DealGroupsAdapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import objects.Deal;
import objects.DealProduct;
import objects.Ingredient;
import objects.IngredientsCategory;
import objects.User;

import requests.BasketCount;
import requests.SendOrder;

import utilities.Tools;

public class DealFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Row layouts of the ingredients dialog currently being built, one per ingredient, unavailable
     * ones included; only available rows carry the category and ingredient tags, which is why
     * readers null-check those tags.
     */
    ArrayList<LinearLayout> ingredientCheckBoxes;
    /**
     * Category content layouts that expand and collapse as an accordion; showIngredients appends
     * to this list and does not clear it.
     */
    ArrayList<LinearLayout> layouts;
    ArrayList<RelativeLayout> groupsLayouts;
    Dialog ingredientsDialog;
    /**
     * Selections to order, at most one per group id, because confirming a product first removes
     * any earlier entry with the same group id.
     */
    ArrayList<DealProduct> products;
    TextView addToBasket;
    private DealGroupsAdapter adapter;
    private ProgressDialog dlog;
    private User user;
    private Deal deal;
    private RecyclerView dealGroups;
    /**
     * Group id to the deal products in that group; its size is the number of selections needed
     * before the basket button is enabled.
     */
    private SparseArray<ArrayList<DealProduct>> groups;
    private LinearLayoutManager layoutManager;

    public DealFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, deal and user stay null, and onCreateView then needs deal for the
        // title.
        if (getArguments() != null) {
            deal = (Deal) getArguments().getSerializable("deal");
            user = (User) getArguments().getSerializable("user");
        }
        // Created empty here and filled in onCreateView from the deal's products.
        groups = new SparseArray<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_deal, container, false);

        // Blocking, non-cancellable progress dialog shown only while SendOrder runs.
        dlog = new ProgressDialog(getActivity());
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        dlog.setCancelable(false);
        dlog.setCanceledOnTouchOutside(false);
        dlog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));

        ImageView back = v.findViewById(R.id.back);
        addToBasket = v.findViewById(R.id.send_to_basket);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(getActivity()).onBackPressed();
            }
        });

        ((TextView) v.findViewById(R.id.dealTitle)).setText(deal.getTitle());
        dealGroups = v.findViewById(R.id.deal_groups_list);
        dealGroups.setHasFixedSize(true);

        // Buckets products by group id; for example, products with group ids 3, 3, 5 give {3: [a,
        // b], 5: [c]}, which is two groups.
        for (final DealProduct p : deal.getProducts()) {
            int currentGroupId = p.getGroupId();

            if (groups.get(currentGroupId) == null)
                groups.put(currentGroupId, new ArrayList<DealProduct>() {{
                    add(p);
                }});

            else
                groups.get(currentGroupId).add(p);
        }

        groupsLayouts = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        dealGroups.setLayoutManager(layoutManager);
        // The adapter receives the grouped products, this fragment and the layout manager.
        adapter = new DealGroupsAdapter(getActivity(), groups, this, layoutManager);
        dealGroups.setAdapter(adapter);

        // These lists exist before any ingredients dialog opens, so showIngredients and the basket
        // click can read them.
        ingredientCheckBoxes = new ArrayList<>();
        layouts = new ArrayList<>();
        products = new ArrayList<>();

        addToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isOnline(getActivity())) {
                    // Sends the credentials, the address id held by the Main activity, the
                    // business type parsed from a string resource, the deal id and the selected
                    // products; the overrides wrap the request in the progress dialog.
                    new SendOrder(objects.Params.getBaseLink(), user.getPassword(), user.getUsername(), null, ((Main) getActivity()).addressId, Integer.parseInt(getString(R.string.business_type)), getActivity(), true, deal.getDealId(), products) {
                        @Override
                        protected void onPreExecute() {
                            dlog.show();
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            dlog.dismiss();
                            System.out.println("RESULT: " + result);
                            // Only the exact result "success" counts as added; then the basket
                            // count is refreshed and any ingredients dialog still referenced is
                            // closed, otherwise an error toast is shown.
                            if (result.equals("success")) {
                                new BasketCount(getActivity()).execute("basket_count", getActivity().getString(R.string.store_id), user.getUsername(),
                                        user.getPassword(), String.valueOf(((Main) getActivity()).addressId));
                                Tools.showToast(getActivity(), getResources().getText(R.string.addToBasketmsg).toString());
                                if (ingredientsDialog != null) {
                                    ingredientsDialog.dismiss();
                                }
                            } else {
                                Tools.showToast(getActivity(), getResources().getText(R.string.errorBasket).toString());
                            }

                            super.onPostExecute(result);
                        }
                    }.execute();
                } else {
                    // Offline: nothing is sent and the user is asked to retry.
                    Tools.showToast(getActivity(), getResources().getString(R.string.tryAgain));
                }
            }
        });

        return v;
    }

    /**
     * Builds and shows a dialog listing the product's ingredient categories, each a collapsible
     * section of checkbox rows. Confirming stores the choice for the product's group and updates
     * the adapter row in holder to show the selected product.
     */
    public void showIngredients(final DealProduct product, final DealGroupsAdapter.ViewHolder holder) {
        ingredientsDialog = new Dialog(getActivity(), R.style.CustomDialog);


        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        View ingredientsView = inflater.inflate(R.layout.ingredients_dialog, null);
        ingredientsDialog.setContentView(ingredientsView);
        // The quantity controls of the shared dialog layout are hidden here.
        ingredientsDialog.findViewById(R.id.quantity_layout).setVisibility(View.GONE);
        // Clearing makes validation and id collection read only this dialog's rows.
        ingredientCheckBoxes.clear();

        ((TextView) ingredientsDialog.findViewById(R.id.titleIngregients)).setText(product.getTitle());

        final LinearLayout categoriesLayout = ingredientsDialog.findViewById(R.id.content);
        ImageView close = ingredientsDialog.findViewById(R.id.closeDialog);
        Button addToBasket = ingredientsDialog.findViewById(R.id.add_to_basket);
        addToBasket.setText(R.string.add_to_deal);
        final ArrayList<IngredientsCategory> categories = product.getIngredientCategories();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingredientsDialog.dismiss();
            }
        });

        addToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds only if every required category has a checked row.
                if (checkSelectedIngredients(categories)) {
                    List<Integer> ingredientIds = new ArrayList<>();
                    // Collects ids from the ingredient_object tag; unavailable rows lack that tag,
                    // but their click listener forces them back to unchecked, so they never reach
                    // it.
                    for (int i = 0; i < ingredientCheckBoxes.size(); i++) {
                        CheckBox ingredientCheckbox = ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
                        if (ingredientCheckbox.isChecked()) {
                            ingredientIds.add(((Ingredient) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_object)).getId());
                        }
                    }
                    // Breaking right after remove stops the enhanced for loop before it iterates
                    // over the modified list, which would otherwise throw
                    // ConcurrentModificationException.
                    for (DealProduct p : products) {
                        if (product.getGroupId() == p.getGroupId()) {
                            products.remove(p);
                            break;
                        }
                    }
                    products.add(new DealProduct(product.getGroupId(), product.getProductId(), ingredientIds));
                    // Collapses the group's product list in the adapter row and shows the chosen
                    // product's image, title and description instead.
                    holder.dealProductsLayout.setVisibility(View.GONE);
                    Picasso.with(getContext()).load(product.getImage()).into(holder.selectedThumb);
                    holder.selectedTitle.setText(product.getTitle());
                    holder.selectedDesc.setText(product.getDescription());
                    holder.selectedThumb.setVisibility(View.VISIBLE);
                    holder.selectedTitleDescLayout.setVisibility(View.VISIBLE);
                    holder.arrow.setImageResource(R.drawable.dropdown_arrow_down);
                    holder.selected = true;
                    ingredientsDialog.dismiss();
                    // Enables the fragment's basket button once each group has a selection; with
                    // two groups, the second confirmed group brings products.size() to 2.
                    if (products.size() == groups.size()) {
                        DealFragment.this.addToBasket.setEnabled(true);
                        DealFragment.this.addToBasket.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    }
                } else {
                    Tools.showToast(getActivity(), getString(R.string.ingredients_warning));
                }
            }
        });

        // Header buttons of this dialog only, used to reset the other headers' icons when one is
        // toggled.
        final ArrayList<TextView> catButtons = new ArrayList<>();

        for (int i = 0; i < categories.size(); i++) {

            // Unboxed in the checks below, so a null isBasic value would throw.
            Boolean isbasic = categories.get(i).isBasic();

            final ArrayList<Ingredient> ingredients = categories.get(i).getIngredients();
            LinearLayout cateLayout = ((LinearLayout) inflater.inflate(R.layout.ingredient_category_header, null));
            final TextView catButton = cateLayout.findViewById(R.id.title);

            catButton.setText(categories.get(i).getTitle());

            // Required categories get an asterisk after their title.
            if (categories.get(i).isRequired()) catButton.setText(categories.get(i).getTitle() + "*");
            if (isbasic) {
                catButton.setTag(true);
            } else
                catButton.setTag(false);

            catButtons.add(catButton);
            categoriesLayout.addView(cateLayout);

            final LinearLayout categoryLayout = ((LinearLayout) inflater.inflate(R.layout.ingredient_category_layout, null));
            //Add ingredients
            for (int j = 0; j < ingredients.size(); j++) {
                // Only available ingredients that are not excluded from deals get the tags and the
                // shared check listener; the others become inert grey rows.
                if (ingredients.get(j).isAvailable() && !ingredients.get(j).isDealExcluded()) {

                    final LinearLayout ingredientLayout = (LinearLayout) inflater.inflate(R.layout.item_ingredient, null);
                    final CheckBox checkBox = ingredientLayout.findViewById(R.id.ingredient_checkbox);
                    // Tags are keyed by string resource ids; onCheckedChanged and
                    // checkSelectedIngredients read the same keys.
                    ingredientLayout.setTag(R.string.category_id, categories.get(i).getId());
                    ingredientLayout.setTag(R.string.ingredient_id, ingredients.get(j).getId());
                    ingredientLayout.setTag(R.string.multiselect, categories.get(i).isMultiselect());
                    ingredientLayout.setTag(R.string.ingredient_price, ingredients.get(j).getPrice());
                    ingredientLayout.setTag(R.string.ingredient_object, ingredients.get(j));

                    // The basic flag marks rows that are pre-checked after the dialog is shown.
                    if (isbasic) {
                        ingredientLayout.setTag(R.string.ingredient_item_basic, true);
                    } else
                        ingredientLayout.setTag(R.string.ingredient_item_basic, false);

                    SpannableString spannableText = new SpannableString(ingredients.get(j).getTitle() + "   ");
                    checkBox.setText(spannableText);
                    ((TextView) ingredientLayout.findViewById(R.id.ingredient_price)).setText(String.format("%.02f", ingredients.get(j).getPrice()) + "\u20ac");
                    // The fragment is the listener, so single-select handling runs for every
                    // available row.
                    checkBox.setOnCheckedChangeListener(DealFragment.this);
                    categoryLayout.addView(ingredientLayout);
                    ingredientCheckBoxes.add(ingredientLayout);

                } else {
                    final LinearLayout ingredientLayout = (LinearLayout) inflater.inflate(R.layout.item_ingredient, null);
                    final CheckBox checkBox = ingredientLayout.findViewById(R.id.ingredient_checkbox);
                    checkBox.setText(ingredients.get(j).getTitle());
                    checkBox.setTextColor(getResources().getColor(R.color.disabled));
                    checkBox.setChecked(false);
                    final int position = j;

                    // A tap toggles the box, then this resets it to unchecked and explains why the
                    // option can't be chosen.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkBox.setChecked(false);
                            if (ingredients.get(position).isDealExcluded())
                                Tools.showToast(getActivity(), getString(R.string.option_excluded_message));
                            else
                                Tools.showToast(getActivity(), getString(R.string.option_unavailable_message));
                        }
                    });

                    categoryLayout.addView(ingredientLayout);
                    ingredientCheckBoxes.add(ingredientLayout);
                }
            }

            // The "collapsed"/"expanded" tag holds the section state read by the header click;
            // collapse on a still-unmeasured layout has zero height and so zero duration, leaving
            // the section GONE.
            categoryLayout.setTag("collapsed");
            collapse(categoryLayout);

            catButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles this section and switches its header icon between remove and add.
                    if (categoryLayout.getTag().equals("collapsed")) {
                        categoryLayout.setTag("expanded");
                        expand(categoryLayout);
                        catButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_remove_white_24dp), null, null, null);
                    } else if (categoryLayout.getTag().equals("expanded")) {
                        categoryLayout.setTag("collapsed");
                        collapse(categoryLayout);
                        catButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_add_white_24dp), null, null, null);
                    }

                    // Accordion behaviour: any other section tagged expanded is collapsed, so at
                    // most one stays open.
                    for (int i = 0; i < layouts.size(); i++) {
                        if (layouts.get(i).getTag().equals("expanded") && layouts.get(i) != categoryLayout) {
                            collapse(layouts.get(i));
                            layouts.get(i).setTag("collapsed");
                        }
                    }
                    for (TextView button : catButtons) {
                        if (button != catButton)
                            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_add_white_24dp), null, null, null);
                    }
                }
            });

            layouts.add(categoryLayout);
            categoriesLayout.addView(categoryLayout);

            // A product with a single category shows it already expanded.
            if (categories.size() == 1) {
                categoryLayout.setTag("expanded");
                expand(categoryLayout);
                catButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_remove_white_24dp), null, null, null);
            }
        }

        ingredientsDialog.show();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // The dialog takes 90% of the screen width and 70% of the height, or 30% without
        // categories; a 1080x1920 screen gives 972x1344.
        if (product.getIngredientCategories().size() > 0)
            ingredientsDialog.getWindow().setLayout(width * 9 / 10, height * 7 / 10);
        else
            ingredientsDialog.getWindow().setLayout(width * 9 / 10, height * 3 / 10);

        // Pre-checks basic rows after the dialog is shown; each check fires onCheckedChanged, so
        // in a single-select category with several basic rows only the last stays checked.
        for (int i = 0; i < ingredientCheckBoxes.size(); i++) {
            if ((ingredientCheckBoxes.get(i).getTag(R.string.ingredient_item_basic) != null) && ((boolean) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_item_basic))) {

                CheckBox cb = ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
                cb.setChecked(true);
            }
        }
    }

    /**
     * Only checking acts; unchecking, including the unchecks done here, is ignored, so the loop
     * does not recurse. This relies on the checkbox's parent being the row layout that carries the
     * tags.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Multiselect categories allow any number of checked rows.
            if ((Boolean) ((LinearLayout) buttonView.getParent()).getTag(R.string.multiselect)) {
                buttonView.setChecked(true);
            } else {
                System.out.println("it is not multiselect");
                for (int i = 0; i < ingredientCheckBoxes.size(); i++) {

                    // Rows without a category tag are unavailable ones; the others in the same
                    // category, apart from the one just checked, are unchecked, leaving one
                    // choice.
                    if ((ingredientCheckBoxes.get(i).getTag(R.string.category_id) != null) && (int) ingredientCheckBoxes.get(i).getTag(R.string.category_id) == (int) ((LinearLayout) buttonView.getParent()).getTag(R.string.category_id)) {

                        if ((int) ingredientCheckBoxes.get(i).getTag(R.string.ingredient_id) != (int) ((LinearLayout) buttonView.getParent()).getTag(R.string.ingredient_id)) {
                            CheckBox cb = ingredientCheckBoxes.get(i).findViewById(R.id.ingredient_checkbox);
                            cb.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false if some required category has no checked row among this dialog's tagged rows;
     * categories that are not required are ignored.
     */
    public boolean checkSelectedIngredients(ArrayList<IngredientsCategory> categories) {
        boolean checked = true;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).isRequired()) {
                // For each row of the category, an unchecked row sets false and a checked one sets
                // true and stops; rows [unchecked, checked] end true, while [unchecked, unchecked]
                // end false.
                for (int j = 0; j < ingredientCheckBoxes.size(); j++) {
                    if ((ingredientCheckBoxes.get(j).getTag(R.string.category_id) != null) && ((int) ingredientCheckBoxes.get(j).getTag(R.string.category_id) == categories.get(i).getId())) {
                        CheckBox box = ingredientCheckBoxes.get(j).findViewById(R.id.ingredient_checkbox);
                        if (box.isChecked()) {
                            checked = true;
                            break;
                        } else
                            checked = false;
                    }
                }
                // The first failing category ends the scan; a required category with no tagged
                // rows leaves the previous value.
                if (!checked)
                    break;
            }
        }
        return checked;
    }

    /**
     * Animates v from height 1 to its measured content height.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Starting at 1 pixel rather than 0 lets the view be laid out from the first frame.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration is one millisecond per dp of height; 300 px at density 2 takes 150 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks v from its current measured height to zero and then hides it.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // GONE on the last frame keeps the section from taking space even though its
                    // height parameter was never set to zero.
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
        // Same one millisecond per dp rule as expand.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
