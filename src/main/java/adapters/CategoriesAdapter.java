/*
 * Shows a fixed subset of FavoriteItems in a list: only those whose selected flag was true when
 * the adapter was built. Each row shows a title, a description and an image that Picasso loads
 * from the item's URL. The filtered list is built once in the constructor and is the only list
 * that getCount, favListOnlySelected and getView read. Later changes to the given list or to its
 * flags do not appear.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

import objects.FavoriteItem;

public class CategoriesAdapter extends ArrayAdapter<String> {
    private LayoutInflater mInflater;
    private LinkedList<FavoriteItem> favList;
    /**
     * Filtered copy in the original order; its length is the row count.
     */
    private LinkedList<FavoriteItem> favListOnlySelected = new LinkedList<FavoriteItem>();

    private int mViewResourceId;
    private Context ctx;

    public CategoriesAdapter(Context context, int textViewResourceId, LinkedList<FavoriteItem> items) {
        super(context, textViewResourceId);
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.favList = items;
        ctx = context;
        mViewResourceId = textViewResourceId;

        // Keeps the items whose selected flag is true, preserving their order; an empty input
        // gives zero rows.
        for (int i=0; i<favList.size(); i++){
            if (favList.get(i).getSelected()){
                favListOnlySelected.add(favList.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        try {
            return this.favListOnlySelected.size();
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Indexes the filtered list, not the full one; an index past its end throws
     * IndexOutOfBoundsException.
     */
    public FavoriteItem favListOnlySelected(int index) {
        return this.favListOnlySelected.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; otherwise the layout given to the constructor is inflated with
        // no parent.
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);
        }
        // Any exception while filling the row is caught and ignored, and the row is returned as it
        // stands.
        try {
            TextView txtTitle = (TextView) convertView.findViewById(R.id.listTitle);
            TextView txtDesc = (TextView) convertView.findViewById(R.id.listDesc);
            ImageView imgThumb = (ImageView) convertView.findViewById(R.id.thumbItem);

            txtTitle.setText(favListOnlySelected.get(position).getTitle());
            txtDesc.setText(favListOnlySelected.get(position).getDesc());
            Picasso.with(ctx).load(favListOnlySelected.get(position).getImageURL()).into(imgThumb);


        } catch (Exception e) {

        }
        return convertView;
    }


}
