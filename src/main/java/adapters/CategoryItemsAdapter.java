/*
 * Binds a category's products into rows with a title, description, price, optional discounted
 * price and thumbnail. Unavailable products are greyed out and labelled not available. The
 * discount is a percentage applied only to available products that are not excluded. Tapping a row
 * moves the ViewPager to the same position and hides and disables the list, then calls animationUp
 * on the fragment. This only works if the pager's pages follow the order of the products list.
 */
package adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import fragments.InsideCategory;

import java.util.LinkedList;

import objects.Product;

public class CategoryItemsAdapter extends RecyclerView.Adapter<CategoryItemsAdapter.ViewHolder> {
    private LinkedList<Product> products;
    private Context ctx;
    /**
     * Pager whose page index is kept in step with the product positions; a tap selects the
     * matching page.
     */
    private ViewPager pager;
    private InsideCategory fragment;
    /**
     * Set when the adapter is attached; the row click handler hides and disables this list.
     */
    private RecyclerView mRecyclerView;
    /**
     * Percentage off, for example 20 for 20 percent; 0 or less shows plain prices.
     */
    private float discount;
    /**
     * Row layout used for every product, inflated in onCreateViewHolder.
     */
    private int mViewResourceId;


    public CategoryItemsAdapter(Context context, ViewPager pager, int textViewResourceId, LinkedList<Product> items, InsideCategory fragment, float discount) {
        this.products = items;
        ctx = context;
        this.pager = pager;
        this.fragment = fragment;
        this.discount = discount;
        this.mViewResourceId = textViewResourceId;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Caches one row's views; discountedPrice is an extra text view that is left empty when no
     * discount applies.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        TextView desc;
        public TextView price;
        private final TextView discountedPrice;
        public ImageView thumb;
        View mView;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.listTitle);
            desc = (TextView) itemView.findViewById(R.id.listDesc);
            price = (TextView) itemView.findViewById(R.id.price);
            discountedPrice = (TextView) itemView.findViewById(R.id.discountedPrice);
            thumb = (ImageView) itemView.findViewById(R.id.thumbItem);
            mView = itemView;
        }
    }

    @NonNull
    @Override
    public CategoryItemsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(mViewResourceId, parent, false);
        return new CategoryItemsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CategoryItemsAdapter.ViewHolder holder, final int position) {

        final Product product = products.get(position);
        boolean stockExist = product.isAvailable();

        // Both branches set all three colours, so a recycled row never keeps the colours of a
        // product with a different availability.
        if(stockExist){
            holder.title.setText(product.getTitle());
            holder.title.setTextColor(fragment.getResources().getColor(R.color.dark_gray));
            holder.desc.setTextColor(fragment.getResources().getColor(R.color.dark_gray));
            holder.price.setTextColor(fragment.getResources().getColor(R.color.dark_gray));
        }else{
            // An unavailable product gets the not-available text on a new line of its title.
            holder.title.setText(product.getTitle() + "\n(" +fragment.getString(R.string.not_available) + ")");
            holder.title.setTextColor(fragment.getResources().getColor(R.color.disabled));
            holder.desc.setTextColor(fragment.getResources().getColor(R.color.disabled));
            holder.price.setTextColor(fragment.getResources().getColor(R.color.disabled));
        }

        // A listener is added on every bind; it removes itself after the first layout, since the
        // line changes below request another layout.
        holder.title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                holder.title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Give the description one line less when the title wraps
                if(holder.title.getLineCount() > 1){
                    holder.desc.setMinLines(4);
                    holder.desc.setMaxLines(4);
                }else{
                    holder.desc.setMinLines(5);
                    holder.desc.setMaxLines(5);
                }
            }
        });

        holder.desc.setText(product.getDescription());

        // Two decimals plus a euro sign, so 4.5 shows as "4.50€"; String.format uses the default
        // locale, so the decimal separator may be a comma.
        String priceTxt = String.format("%.2f", product.getPrice()) + "\u20ac";
        holder.price.setText(priceTxt);

        boolean excludeDiscount = product.isExcludeDiscount();

        // Out-of-stock and excluded products keep the plain price, without a strike-through or a
        // discounted price left from a recycled row.
        if (discount > 0 && !excludeDiscount && stockExist) {
            // Only this branch sets a discounted price; the else branch clears it again.
            float price = product.getPrice();

            // Strike-through marks the original price as replaced by the discounted one.
            holder.price.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            // The price is reduced by the percentage: a price of 10 with a discount of 15 gives 10
            // - 1.5 = 8.5, which shows as "8.50€".
            float discountedPrice = price - (price * discount / 100);
            String priceDisTxt = String.format("%.2f", discountedPrice) + "\u20ac";

            holder.discountedPrice.setText(priceDisTxt);

        } else {
            // Removes only the strike-through bit and keeps the other paint flags.
            holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.discountedPrice.setText("");
        }
        // Picasso.with returns a shared instance, so this switches logging on for every load in
        // the app, on every bind.
        Picasso.with(ctx).setLoggingEnabled(true);
        // The delivery animation stays in place until the thumbnail arrives.
        Picasso.with(ctx).load(product.getThumb()).placeholder(R.drawable.delivery_animation).into(holder.thumb);

        holder.mView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click uses the position from bind time, which matches the pager only
                        // while the list order is unchanged.
                        pager.setCurrentItem(position);
                        mRecyclerView.setVisibility(View.INVISIBLE);
                        mRecyclerView.setEnabled(false);
                        fragment.animationUp();
                    }
                });

        // Free products hide both prices; other products show them again on a recycled row.
        if (product.getPrice() == 0) {
            holder.price.setVisibility(View.INVISIBLE);
            holder.discountedPrice.setVisibility(View.INVISIBLE);
        } else {
            holder.price.setVisibility(View.VISIBLE);
            holder.discountedPrice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids change whenever items move.
        return position;
    }


}
