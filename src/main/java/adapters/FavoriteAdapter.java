/*
 * Shows the saved favourite items and lets the user open or remove them. A tap opens
 * InsideCategory for the item's product and category in place of the current content. A long press
 * asks the Favorites fragment to remove the item, saves the list under favorites and redraws the
 * rows. The Favorites fragment supplies the fragment manager, the stack clearing and the removal
 * for these gestures.
 */
package adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import fragments.Favorites;
import fragments.InsideCategory;

import java.util.LinkedList;
import java.util.Objects;

import objects.FavoriteItem;
import objects.GeneralObject;

import utilities.Tools;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    /**
     * One Bundle is shared by all rows. Each tap overwrites all six keys before the Bundle is
     * handed to the new screen.
     */
    private Bundle data = new Bundle();
    private LinkedList<FavoriteItem> favList;
    private int mViewResourceId;
    private Favorites fragment;
    private Context ctx;

    public FavoriteAdapter(Context ctx, int mViewResourceId, LinkedList<FavoriteItem> favList, Favorites fragment) {
        this.ctx = ctx;
        this.mViewResourceId = mViewResourceId;
        this.favList = favList;
        this.fragment = fragment;
    }

    /**
     * Replaces the list and redraws every row. notifyDataSetChanged is used because no per-item
     * change is reported.
     */
    private void setFavList(LinkedList<FavoriteItem> favList) {
        this.favList = favList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FavoriteAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(ctx).inflate(mViewResourceId, parent, false);
        return new FavoriteAdapter.ViewHolder(item);
    }

    @Override
    public int getItemCount() {
        return favList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final FavoriteAdapter.ViewHolder holder, int position) {
        final FavoriteItem item = favList.get(position);
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getDesc());
        // load image
        Picasso.with(ctx).load(item.getImageURL()).into(holder.thumb);

        // Clears the fragment back stack first, then replaces the content with InsideCategory.
        // Status 1, fromFavorites and the saved start data (genObj) are passed to that screen.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InsideCategory products = new InsideCategory();
                FragmentManager fragmentManager = fragment.getFragmentManager();
                // requireNonNull throws at once if the fragment has no fragment manager. The
                // transaction is begun before the stack is cleared and committed after it.
                FragmentTransaction fragmentTransaction = Objects.requireNonNull(fragmentManager).beginTransaction();
                data.putString("categoryName", item.getCategoryName());
                data.putInt("productId", item.getProductId());
                data.putInt("categoryId", item.getCategoryId());
                data.putInt("status", 1);
                data.putBoolean("fromFavorites", true);
                // The cast throws ClassCastException if something other than a GeneralObject is
                // stored under generalObject; a null value passes through.
                data.putSerializable("genObj", (GeneralObject) Tools.loadObj(ctx, "generalObject"));

                fragment.clearFragmentStack(fragmentManager);
                products.setArguments(data);
                // This transaction is not added to the back stack.
                fragmentTransaction.replace(R.id.content_layout, products).commitAllowingStateLoss();
            }
        });
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Saves and redraws the adapter's own list as it stands after removeItemById.
                // Returning true consumes the long press, so no click follows it.
                fragment.removeItemById(item.getProductId());
                Tools.saveObj(favList, ctx, "favorites");
                FavoriteAdapter.this.setFavList(favList);
                return true;
            }
        });
    }

    /**
     * Caches the title, description, image and the whole row, which receives both the click and
     * the long click.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView desc;
        ImageView thumb;
        View mView;

        ViewHolder(@NonNull View view) {
            super(view);
            this.title = view.findViewById(R.id.listTitle);
            this.desc = view.findViewById(R.id.listDesc);
            this.thumb = view.findViewById(R.id.thumbItem);
            this.mView = view;
        }
    }

    @Override
    public long getItemId(int position) {
        // Position ids shift after a removal.
        return position;
    }

}
