/*
 * Shows the logged-in user's saved addresses in a RecyclerView, with one button that opens
 * SearchAddressActivity to add an address and one that goes back. The views are found through the
 * activity in onActivityCreated, after the layout has been inflated. When a user is stored, an
 * UpdateUserData request is started with the stored user's fields, and the adapter receives the
 * user along with a progress dialog that it controls. Without a stored user, neither the list nor
 * the add button is wired; only the back button works.
 */
package fragments;

import activities.SearchAddressActivity;

import adapters.AddressesAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import java.util.Objects;

import objects.User;

import requests.UpdateUserData;

import utilities.Tools;

public class MyAddressesFragment extends Fragment{

    /**
     * Both parameters are ignored and the arguments bundle stays empty.
     */
    public static MyAddressesFragment newInstance(final String param1, final String param2) {
        final MyAddressesFragment fragment = new MyAddressesFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_addreses,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These ids are looked up in the activity's whole view hierarchy, not only in this
        // fragment's layout.
        final ImageView mUpBar = Objects.requireNonNull(getActivity()).findViewById(R.id.backToSettings);
        final ImageView mAdd = getActivity().findViewById(R.id.addBtn);
        final RecyclerView myAddressesList = getActivity().findViewById(R.id.list);
        final User user = (User)Tools.loadObj(getActivity().getBaseContext(),"User");
        if (user != null) {
            // The dialog is configured here but not shown; it is handed to AddressesAdapter.
            final ProgressDialog mDialog = new ProgressDialog(getActivity());
            mDialog.setIndeterminate(true);
            mDialog.setMessage("Loading...");
            mDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));
            new UpdateUserData(getActivity())
                    .execute(user.getUsername(),user.getPassword(),user.getPassword(),user.getFirst_name(),
                            user.getLast_name(),user.getMobile_phone(),user.getPhone());
            myAddressesList.setAdapter(new AddressesAdapter(getActivity(),user,mDialog,this));
            myAddressesList.setLayoutManager(new LinearLayoutManager(getActivity()));
            mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SearchAddressActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing SearchAddressActivity in the
                    // task and finishes any activities above it, instead of stacking a second
                    // copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(i);
                }
            });
        }
        mUpBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }
}
