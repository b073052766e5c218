/*
 * Lists a user's saved addresses in a dialog-backed list, showing each address's friendly name in
 * upper case above its full address. The count, the items and the rows all read
 * user.getAddresses() on each call, so they reflect the user's current list. The same list backs
 * every position.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quick.and.easy.demo.R;

import objects.Address;
import objects.User;

public class CategoryAddressesAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    Activity activity;
    Dialog dlog;
    User user;

    public CategoryAddressesAdapter(Activity activity, User user, Dialog dlog) {
        this.activity = activity;
        this.user = user;
        this.dlog = dlog;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Row count is the current size of the user's address list; the user and the list must
        // both be non-null.
        return user.getAddresses().size();
    }

    @Override
    public Object getItem(int position) {
        return user.getAddresses().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a new row for every call, ignoring convertView, so rows are never recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        activity.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);

        @SuppressLint("InflateParams")
        View vi = mInflater.inflate(R.layout.item_category_address, null);
        final Address address = user.getAddresses().get(position);
        TextView txtFriendly = (TextView) vi.findViewById(R.id.friendly);
        TextView txtAddress = (TextView) vi.findViewById(R.id.address);

        // The friendly name is upper-cased with the default locale, so letter case can differ
        // between device languages.
        txtFriendly.setText(address.getFriendlyName().toUpperCase());

        txtAddress.setText(address.getName());


        return vi;
    }


}
