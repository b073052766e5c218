/*
 * Shows a list of deals, each with its title, price in euros and an image, using a row layout
 * passed in by the caller. Tapping a row builds a DealFragment with the deal and the user as
 * serialized arguments. That fragment is added over content_layout in the Main activity and pushed
 * onto the back stack.
 */
package adapters;

import activities.Main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import fragments.DealFragment;
import fragments.InsideCategory;

import java.util.ArrayList;

import objects.Deal;
import objects.User;

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.ViewHolder> {

    /**
     * Must be a Main activity, because the click handler casts it to reach the support fragment
     * manager.
     */
    private Context ctx;
    private ArrayList<Deal> deals;
    private int mViewResourceId;
    private float discount;
    private RecyclerView mRecyclerView;
    private InsideCategory fragment;
    private ViewPager pager;
    /**
     * Fallback image URL, used for deals whose image is null or the text null.
     */
    private final String image;
    private User user;

    public DealsAdapter(Context ctx, int mViewResourceId, ArrayList<Deal> deals, String imageUrl, User user) {
        this.deals = deals;
        this.ctx = ctx;
        this.mViewResourceId = mViewResourceId;
        this.image = imageUrl;
        this.user = user;
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public DealsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(ctx).inflate(mViewResourceId, parent, false);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        final Deal item = deals.get(i);
        holder.title.setText(item.getTitle());
        // Two decimals in the default locale, then a euro sign. A price of 7.5 gives 7.50€, or
        // 7,50€ in a locale that uses a decimal comma.
        holder.price.setText(String.format("%.2f", item.getPrice())+"\u20ac");
        //for debugging
        Picasso.with(ctx).setLoggingEnabled(true);
        // load image
        String imgSrc = (item.getImage() == null || item.getImage().equals("null")) ? image : item.getImage();
        Picasso.with(ctx).load(imgSrc)
                .placeholder(R.drawable.delivery_animation)
                .into(holder.thumb);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a new fragment. add rather than replace keeps the list underneath
                // it, and addToBackStack lets back remove the deal screen. commitAllowingStateLoss
                // commits even after the activity has saved its state, and the transaction may
                // then be lost on restore.
                DealFragment productDialog = new DealFragment();
                Bundle b = new Bundle();
                b.putSerializable("deal", item);
                b.putSerializable("user", user);
                productDialog.setArguments(b);
                ((Main) ctx).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
                        .addToBackStack(null)
                        .add(R.id.content_layout, productDialog, "deal")
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it change.
        return position;
    }

    /**
     * Caches the row's views. mView is the whole row and receives the click.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        TextView desc;
        public TextView price;
        public ImageView thumb;
        View mView;

        ViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.listTitle);
            this.desc = view.findViewById(R.id.listDesc);
            this.price = view.findViewById(R.id.price);
            this.thumb = view.findViewById(R.id.thumbItem);
            this.mView = view;
        }
    }
}
