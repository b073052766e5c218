/*
 * Binds the user's saved addresses as rows inside MyAddressesFragment and highlights the row whose
 * id equals Main's addressId. Tapping a row makes it Main's selected address, starts a BasketCount
 * request for it and replaces the screen with Profile. The edit icon opens AddressDetailsFragment
 * with the address fields in a bundle. The remove icon asks for confirmation, then runs
 * RemoveAddress; on success the user object is updated and saved, and Main's selection or ordering
 * flag is adjusted. The list is read from user.getAddresses() once in the constructor, and binding
 * and counting use that reference.
 */
package adapters;

import activities.Main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import fragments.AddressDetailsFragment;
import fragments.MyAddressesFragment;
import fragments.Profile;

import java.util.List;
import java.util.Objects;

import objects.Address;
import objects.User;

import requests.BasketCount;
import requests.RemoveAddress;

import utilities.Tools;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {

    /**
     * Cast to Main in the click and removal handlers, so the adapter expects to be hosted by Main.
     */
    Activity activity;
    Typeface normal;
    User user;
    LayoutInflater mInflater;
    /**
     * Shown before and dismissed after the removal request.
     */
    Dialog dlog;
    List<Address> addresses;
    MyAddressesFragment fragment;

    public AddressesAdapter(Activity activity, User user, Dialog dlog, MyAddressesFragment fragment) {

        this.activity = activity;
        this.user = user;
        this.dlog = dlog;
        this.fragment = fragment;

        // load all of our addresses
        addresses = user.getAddresses();
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        View view = mInflater.inflate(R.layout.item_address, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // get the indexed object
        final Address item = addresses.get(position);
        // setup colors to default
        holder.mView.setBackgroundColor(fragment.getResources().getColor(R.color.menus_background_white));
        holder.friendly.setTextColor(Color.DKGRAY);
        holder.address.setTextColor(Color.DKGRAY);
        holder.edit.setColorFilter(Color.DKGRAY);
        holder.remove.setColorFilter(Color.DKGRAY);

        // The colours above are reset on every bind because holders are recycled; without that, a
        // row reused from the highlighted one would stay dark.
        if (((Main) Objects.requireNonNull(fragment.getActivity())).addressId == item.getId()) {
            holder.mView.setBackgroundColor(Color.DKGRAY);
            holder.friendly.setTextColor(fragment.getResources().getColor(R.color.menus_background_white));
            holder.address.setTextColor(fragment.getResources().getColor(R.color.menus_background_white));
            holder.edit.setColorFilter(fragment.getResources().getColor(R.color.menus_background_white));
            holder.remove.setColorFilter(fragment.getResources().getColor(R.color.menus_background_white));
        }

        // The font is loaded from assets again on each bind and shared through the normal field.
        normal = Typeface.createFromAsset(activity.getAssets(), "fonts/Jura-Medium.ttf");

        holder.friendly.setText(item.getFriendlyName().toUpperCase());
        holder.address.setText(item.getName());

        holder.friendly.setTypeface(normal);
        holder.address.setTypeface(normal);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // select this address and refresh the basket count for it
                ((Main) Objects.requireNonNull(activity)).addressId = item.getId();
                // BasketCount receives the action name, store id, username, password and address
                // id, in that order. The bind below calls notifyDataSetChanged so every row
                // rebinds and the highlight moves to the new selection. This fragment is then
                // removed and content_layout replaced with a new Profile; commitAllowingStateLoss
                // lets the commit run even after the activity state has been saved.
                new BasketCount(activity).execute("basket_count", activity.getString(R.string.store_id), user.getUsername(), user.getPassword(), String.valueOf(item.getId()));
                holder.mView.setBackgroundColor(Color.DKGRAY);
                Toast.makeText(activity, activity.getResources().getText(R.string.address_select_success), Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
                FragmentTransaction transaction = ((Main) activity).getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.replace(R.id.content_layout, new Profile()).commitAllowingStateLoss();

            }
        });

        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // create a dialog to verify
                final AlertDialog al = new AlertDialog.Builder(activity).create();
                al.setTitle(activity.getResources().getString(R.string.warning));
                al.setMessage(activity.getResources().getString(R.string.verify_address_delete));
                al.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // if the user confirms the decision
                        // we need to remove the address
                        removeAddress(item.getId());
                    }
                });
                al.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        al.dismiss();
                    }
                });
                al.show();
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create a bundle to show our address info
                Bundle bundle = new Bundle();
                // lat, lon and addressId are passed as strings, and edit=true marks the details
                // screen as editing an existing address. The fragment replaces mainrl under the
                // tag "addressDetails" with a slide-in animation.
                bundle.putString("address", item.getName());
                bundle.putString("postal", item.getPostal());
                bundle.putString("city", item.getCity());
                bundle.putString("region", item.getRegion());
                bundle.putString("lat", String.valueOf(item.getLat()));
                bundle.putString("lon", String.valueOf(item.getLon()));
                bundle.putString("friendly", item.getFriendlyName());
                bundle.putString("bell", item.getBellName());
                bundle.putString("floor", item.getFloorNumber());
                bundle.putBoolean("edit", true);
                bundle.putString("addressId", String.valueOf(item.getId()));

                // go to the address details page
                AddressDetailsFragment addressDetailsFragment = new AddressDetailsFragment();
                addressDetailsFragment.setArguments(bundle);
                Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left).replace(R.id.mainrl, addressDetailsFragment, "addressDetails").commitAllowingStateLoss();

            }
        });


    }

    @Override
    public int getItemCount() {

        return addresses.size();
    }

    /**
     * Builds a RemoveAddress subclass whose hooks show and dismiss dlog and apply the result. The
     * request runs only when Tools.isOnline is true; otherwise a tryAgain toast is shown and
     * nothing is sent.
     */
    private void removeAddress(final int addressId) {
        RemoveAddress removeAddress = new RemoveAddress(this.activity, objects.Params.getBaseLink(), addressId,
                user.getUsername(), user.getPassword(), Integer.parseInt(activity.getString(R.string.store_id))) {
            @Override
            protected void onPreExecute() {
                dlog.show();
            }

            @Override
            protected void onPostExecute(final Object result) {
                dlog.dismiss();
                // Only the string "success" counts as success; any other result is shown to the
                // user as its text.
                if (result.equals("success")) {
                    // remove the selected address
                    user.removeAddress(addressId);
                    // finally save our user object to keep changes
                    Tools.saveObj(user, activity, "User");
                    // After a successful removal: from two addresses down to one, the remaining
                    // one becomes Main's selected address; from one down to none, ordering is
                    // disabled; with two or more left, the selection is unchanged. The user is
                    // saved under the key "User" before this check.
                    if (user.getAddresses().size() == 1) {
                        ((Main) activity).addressId = user.getAddresses().get(0).getId();

                    } else if (user.getAddresses().size() == 0) {
                        // disable ordering
                        ((Main) Objects.requireNonNull(activity)).setCanOrder(false);
                    }
                    notifyDataSetChanged();
                    Toast.makeText(activity, activity.getString(R.string.address_remover_success), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity, result.toString(), Toast.LENGTH_SHORT).show();
                }
                // The base onPostExecute runs after the UI has been updated.
                super.onPostExecute(result);
            }
        };
        if (Tools.isOnline(activity)) {
            removeAddress.execute();
        } else {
            Toast.makeText(activity, activity.getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public long getItemId(int position) {

        // Returns the row position, not the address id.
        return position;
    }

    /**
     * Looks up the row's views once per inflated row so bind can reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView friendly;
        TextView address;
        ImageView edit;
        ImageView remove;

        ViewHolder(View v) {

            super(v);
            friendly = v.findViewById(R.id.friendly);
            address = v.findViewById(R.id.address);
            edit = v.findViewById(R.id.edit);
            remove = v.findViewById(R.id.remove);
            mView = v;
        }
    }

}
