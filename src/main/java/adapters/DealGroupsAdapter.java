/*
 * Lists groups of deal products, one row per entry of a SparseArray taken by index, and each row
 * holds a collapsible list of that group's products. getItemViewType gives each position its own
 * view type, so onCreateViewHolder stores it in pos before it builds a ViewHolder. The holder's
 * constructor then inflates one product row per product in the group at that index.
 * onBindViewHolder fills those rows by index, joins the group's distinct category titles into the
 * header, and passes a product tap to the fragment after checking availability, login and address.
 * Tapping a whole row switches between the product list and the selected product's summary.
 */
package adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import fragments.DealFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import objects.DealProduct;
import objects.User;

import utilities.Tools;

public class DealGroupsAdapter extends RecyclerView.Adapter<DealGroupsAdapter.ViewHolder> {

    /**
     * The group a new holder sizes its product list from. onCreateViewHolder sets it from the view
     * type, which is the position the holder is bound to.
     */
    private int pos = 0;
    /**
     * Groups are read with valueAt, so adapter position p maps to the p-th entry in ascending key
     * order, not to key p. Every group is read with get(0), so it must have at least one product.
     */
    private SparseArray<ArrayList<DealProduct>> groups;
    LinearLayoutManager layoutManager;
    DealFragment fragment;
    /**
     * Set by the constructor and set again from each new holder's view; used for strings, the
     * inflater, Picasso and loading the stored user.
     */
    Context context;

    /**
     * Holder for one group row. Its product rows are created once, in the constructor, so the
     * holder only fits the group whose index was in pos when it was made.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle, selectedTitle, selectedDesc;
        public LinearLayout dealProductsLayout, selectedTitleDescLayout;
        public ImageView arrow, selectedThumb;
        public View separator;
        /**
         * Read when the list collapses, to decide whether the selected product's thumb and text
         * return. This adapter never sets it; it is public on the holder, and the holder is passed
         * to showIngredients.
         */
        public boolean selected;

        ViewHolder(View view) {
            super(view);
            // Writes the adapter's shared context field, not a field of the holder.
            context = view.getContext();
            groupTitle = view.findViewById(R.id.group_title);
            arrow = view.findViewById(R.id.group_arrow);
            selectedThumb = view.findViewById(R.id.selected_product_thumb);
            selectedTitle = view.findViewById(R.id.selected_product_title);
            selectedDesc = view.findViewById(R.id.selected_product_desc);
            dealProductsLayout = view.findViewById(R.id.deal_products_layout);
            selectedTitleDescLayout = view.findViewById(R.id.selected_title_desc_layout);
            separator = view.findViewById(R.id.deal_product_separator);

            // Adds one item_deal_product row per product in group pos. Because inflate is given a
            // root, each row is attached to dealProductsLayout, so its child count ends equal to
            // the group's size, and onBindViewHolder relies on that count. The returned view is
            // that root layout, which is why the cast holds.
            for (int i = 0; i < groups.valueAt(pos).size(); i++) {
                LinearLayout item = (LinearLayout) ((LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_deal_product, dealProductsLayout);
            }

            // Moves on to the next group. onCreateViewHolder sets pos from the view type first,
            // which is the position, so a holder is sized for the group it is bound to.
            pos++;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Collapsing shows the down arrow and brings back the selected product's
                    // summary only when selected is true. Expanding shows the up arrow and always
                    // hides the summary, so the list and the summary never show together.
                    if (dealProductsLayout.getVisibility() == View.VISIBLE) {

                        dealProductsLayout.setVisibility(View.GONE);
                        arrow.setImageResource(R.drawable.dropdown_arrow_down);

                        if (selected) {
                            selectedThumb.setVisibility(View.VISIBLE);
                            selectedTitleDescLayout.setVisibility(View.VISIBLE);
                        }

                    } else {

                        dealProductsLayout.setVisibility(View.VISIBLE);
                        arrow.setImageResource(R.drawable.dropdown_arrow_up);
                        selectedThumb.setVisibility(View.GONE);
                        selectedTitleDescLayout.setVisibility(View.GONE);
                    }
                }
            });
        }


    }

    /**
     * The fragment takes product taps and supplies colours, strings and the activity for toasts.
     * layoutManager is only stored.
     */
    public DealGroupsAdapter(Context ctx,
                             SparseArray<ArrayList<DealProduct>> groups,
                             DealFragment fragment,
                             LinearLayoutManager layoutManager) {

        this.groups = groups;
        this.context = ctx;
        this.fragment = fragment;
        this.layoutManager = layoutManager;
    }


    @Override
    public DealGroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_deal_group, parent, false);
        pos = viewType;
        return new DealGroupsAdapter.ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Each group has a view type of its own, so a holder is only reused for that group.
        return position;
    }


    @Override
    public void onBindViewHolder(final DealGroupsAdapter.ViewHolder holder, final int position) {

        // category starts with the first product's category title and gains each new title, joined
        // by the or string. Example: products in categories A, B, A first give A, then A+or+B. The
        // third product adds nothing, because splitting on the or string already yields A.
        StringBuilder category = new StringBuilder(groups.valueAt(position).get(0).getCategoryTitle());
        // This choose_from text is replaced at the end of the method by the joined category
        // string.
        holder.groupTitle.setText(context.getString(R.string.choose_from,
                groups.valueAt(position).get(0).getCategoryTitle()));
        holder.arrow.setImageResource(R.drawable.dropdown_arrow_down);

        // The loop runs over the rows built for this holder. Index i addresses both the i-th child
        // row and the i-th product of the group at position.
        for (int i = 0; i < holder.dealProductsLayout.getChildCount(); i++) {

            // Pattern.quote makes the split treat the or string literally, even if it contains
            // regex characters.
            if (!Arrays.asList(category.toString().split(Pattern.quote(context.getString(R.string.or)))).contains(groups.valueAt(position).get(i).getCategoryTitle()))
                category.append(context.getString(R.string.or)).append(groups.valueAt(position).get(i).getCategoryTitle());

            TextView title = holder.dealProductsLayout.getChildAt(i).findViewById(R.id.product_title);
            TextView desc = holder.dealProductsLayout.getChildAt(i).findViewById(R.id.product_desc);
            ImageView thumb = holder.dealProductsLayout.getChildAt(i).findViewById(R.id.product_thumb);

            // Adding the corresponding data
            title.setText(groups.valueAt(position).get(i).getTitle());
            desc.setText(groups.valueAt(position).get(i).getDescription());
            Picasso.with(context)
                    .load(groups.valueAt(position).get(i).getImage())
                    .placeholder(R.drawable.delivery_animation)
                    .fit()
                    .into(thumb);

            // Unavailable products are greyed out. A holder is only bound to its own group, so the
            // colour stays with the same product.
            if (!groups.valueAt(position).get(i).isAvailable()) {
                title.setTextColor(fragment.getResources().getColor(R.color.disabled));
                desc.setTextColor(fragment.getResources().getColor(R.color.disabled));
            }

            // Only the last row hides its separator, so the rows are divided without a line after
            // the last one.
            if (i == holder.dealProductsLayout.getChildCount() - 1) {
                holder.dealProductsLayout.getChildAt(i).findViewById(R.id.deal_product_separator).setVisibility(View.GONE);
            }

            // Show the ingredients of the chosen product if it can be ordered
            final int j = i;
            // j copies i because the listener needs an effectively final index. The checks run in
            // order: unavailable product, no stored User (instanceof is also false for null), user
            // with no addresses. Each of these shows a toast and stops; otherwise the fragment
            // shows that product's ingredients with this holder.
            holder.dealProductsLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!groups.valueAt(position).get(j).isAvailable())
                        Tools.showToast(fragment.getActivity(), fragment.getString(R.string.not_available));
                    else if (!(Tools.loadObj(context, "User") instanceof User))
                        Tools.showToast(fragment.getActivity(), fragment.getString(R.string.login_first));
                    else if (((User) Tools.loadObj(context, "User")).getAddresses().size() == 0)
                        Tools.showToast(fragment.getActivity(), fragment.getString(R.string.address_warning));
                    else
                        fragment.showIngredients(groups.valueAt(position).get(j), holder);
                }
            });
        }

        // The header ends as the distinct category titles joined by the or string.
        holder.groupTitle.setText(category.toString());
    }


    @Override
    public int getItemCount() {
        // One row per group in the SparseArray.
        return groups.size();
    }

}
