/*
 * Lists the store's branches with title, address and phone, and wires their call, menu, map and
 * row taps. A tap can dial a number, pick the branch as the current one, or show it on a map. The
 * chosen branch is saved as "substore_id" in the "store_prefs" preferences before a Profile
 * fragment replaces the content area. Row behaviour depends on the host fragment: inside Map a row
 * tap moves the camera to the branch, elsewhere it selects the branch and a map icon opens a Map
 * fragment at its coordinates.
 */
package adapters;

import activities.Main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.quick.and.easy.demo.R;

import fragments.Map;
import fragments.Profile;

import java.util.List;
import java.util.Objects;

import objects.SubStore;
import objects.User;

import utilities.Tools;

public class SubstoresAdapter extends BaseAdapter {

    private List<SubStore> subStores;
    private Context ctx;
    private Fragment fragment;
    private LayoutInflater mInflater;
    /**
     * Reloaded on every getView; a non-null user hides the menu icon.
     */
    private User user;

    public SubstoresAdapter(List<SubStore> substores, Context ctx, Fragment fragment) {
        this.ctx = ctx;
        this.fragment = fragment;
        this.subStores = substores;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return subStores.size();
    }

    @Override
    public Object getItem(int i) {
        return subStores.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0 ;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        final SharedPreferences sharedPreferences = ctx.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        sharedPreferences.getInt("substore_id", -1);

        // A new row is inflated on every call and the passed view is ignored, so colour filters
        // and listeners never carry over between branches.
        view = mInflater.inflate(R.layout.item_substore, null);
        final SubStore item = subStores.get(i);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView phone = (TextView) view.findViewById(R.id.telephone);
        ImageView call = (ImageView) view.findViewById(R.id.call);
        ImageView menu = (ImageView) view.findViewById(R.id.menu);
        ImageView map = (ImageView) view.findViewById(R.id.map);


        final View.OnClickListener openProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Profile profile = new Profile();
                // The id is written with apply, which saves in the background, then the list is
                // refreshed and the Profile fragment replaces the content.
                editor.putInt("substore_id", item.getSubstore_id());
                editor.apply();
                notifyDataSetChanged();

                // Throws NullPointerException if the host fragment has no fragment manager at
                // click time.
                Objects.requireNonNull(fragment.getFragmentManager()).beginTransaction()
                        .replace(R.id.content_layout, profile, "noStartRequest")
                        .commitAllowingStateLoss();
            }
        };

        //gets user logged in status's result
        try {
            user = (User)Tools.loadObj(fragment.getContext(), "User");
        }catch (Exception ex){
            Log.e("Exception", "error load user class order"+ex);
        }

        //if user logged in
        //hides menu icon and make more space between
        // 2 remaining icons
        //else shows the menu icon
        if(user != null){
            menu.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams callParams = (ViewGroup.MarginLayoutParams)call.getLayoutParams();
            // Layout margins are in pixels, so this spacing varies with screen density.
            callParams.rightMargin = 50;
            call.setLayoutParams(callParams);
        }else{
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(openProfileListener);
        }

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + item.getTelephone()));
                ctx.startActivity(intent);
            }
        });



        title.setText(item.getTitle());
        address.setText(item.getAddress());
        phone.setText(item.getTelephone());

        //greys out a closed substore
        if(!item.isOpen()){
            view.setBackgroundColor(Color.parseColor("#E86C55"));
            // The icons of a closed branch are tinted along with the row background.
            call.setColorFilter(ctx.getResources().getColor(R.color.dark_gray));
            menu.setColorFilter(ctx.getResources().getColor(R.color.dark_gray));
            map.setColorFilter(ctx.getResources().getColor(R.color.dark_gray));
        }

        //enables the actions matching the hosting fragment
        if(fragment instanceof Map){
            // Zooms to level 16 at the branch over 400 ms, then clicks the host's list-view button
            // in code.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Map)fragment).getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.getLatitude(),item.getLongitude()), 16), 400, null);
                    ((Map) fragment).getListViewBtn().performClick();
                }
            });
        }else{
            // Outside Map the menu icon is hidden whether or not a user is logged in, so it only
            // appears inside Map with no user.
            menu.setVisibility(View.GONE);
            map.setVisibility(View.VISIBLE);

            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map m = new Map();
                    Bundle args = new Bundle();
                    args.putFloat("lat",item.getLatitude());
                    args.putFloat("lon",item.getLongitude());
                    m.setArguments(args);
                    // Requires the context to be the Main activity; any other context fails the
                    // cast on tap.
                    FragmentTransaction ft = ((Main) ctx).getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    ft.replace(R.id.content_layout, m).commitAllowingStateLoss();
                }
            });
            // Outside Map, tapping the row selects the branch just as the menu icon does.
            view.setOnClickListener(openProfileListener);
        }

        return view;
    }
}
