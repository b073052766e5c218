/*
 * Shows a form for creating or editing a delivery address. Its arguments prefill the fields, and
 * the presence of an address id switches the screen to edit mode, which changes both the title and
 * the action sent. Tapping the address field opens SearchAddressActivity with the current field
 * values and the id. Submitting requires all four text fields to be filled, then runs AddAddress
 * with the address parts, the coordinates, an action name and, when editing, the id.
 */
package fragments;

import activities.SearchAddressActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quick.and.easy.demo.R;

import java.util.Objects;

import requests.AddAddress;

public class AddressDetailsFragment extends Fragment {
    public static final int ADD_ADDRESS_REQUEST_CODE = 1;

    private CharSequence address;
    private String friendly;
    private String bell;
    private String floor;
    /**
     * Becomes true in onCreate only when the arguments carry an address id.
     */
    private boolean edit = false;
    private String addressId;
    /**
     * Postal code, city, region and coordinates come only from the arguments. They cannot be
     * edited on this screen and are passed on unchanged, possibly null.
     */
    private String postal;
    private String city;
    private String region;
    private String lat;
    private String lon;

    public AddressDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Neither parameter is stored. The fragment gets an empty argument bundle, so onCreate reads
     * only nulls and the form opens in create mode.
     */
    public static AddressDetailsFragment newInstance(String param1, String param2) {
        AddressDetailsFragment fragment = new AddressDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            address = getArguments().getString("address");
            friendly = getArguments().getString("friendly");
            bell = getArguments().getString("bell");
            floor = getArguments().getString("floor");
            postal = getArguments().getString("postal");
            city = getArguments().getString("city");
            region = getArguments().getString("region");
            lat = getArguments().getString("lat");
            lon = getArguments().getString("lon");
            addressId = getArguments().getString("addressId");
            edit = !(addressId == null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_address_details, container, false);
    }

    /**
     * Views are taken from the host activity, and requireNonNull throws if the fragment is not
     * attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageView back = Objects.requireNonNull(getActivity()).findViewById(R.id.backToMyAddresses);

        TextView title = Objects.requireNonNull(getActivity()).findViewById(R.id.addressDetailsTitle);

        if (edit)
            title.setText(getActivity().getResources().getText(R.string.edit_address));
        else
            title.setText(getActivity().getResources().getText(R.string.create_address));

        final ImageView submitButton = Objects.requireNonNull(getActivity()).findViewById(R.id.submitAddressBtn);
        final EditText addressInput = Objects.requireNonNull(getActivity()).findViewById(R.id.addressInput);
        final EditText floorInput = Objects.requireNonNull(getActivity()).findViewById(R.id.floorInput);
        final EditText bellInput = Objects.requireNonNull(getActivity()).findViewById(R.id.bellInput);
        final EditText friendlyInput = Objects.requireNonNull(getActivity()).findViewById(R.id.friendlyInput);


        // Fields with no matching argument receive null here, which TextView shows as empty text.
        addressInput.setText(address);


        floorInput.setText(floor);

        bellInput.setText(bell);

        friendlyInput.setText(friendly);

        addressInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current typed values go into the intent so the search screen can carry them
                // forward. The activity is started without a request code, so no result comes back
                // to onActivityResult.
                Intent i = new Intent(getActivity(), SearchAddressActivity.class);
                i.putExtra("address", addressInput.getText().toString());
                i.putExtra("floor", floorInput.getText().toString());
                i.putExtra("bell", bellInput.getText().toString());
                i.putExtra("friendly", friendlyInput.getText().toString());
                i.putExtra("addressId", addressId);
                getActivity().startActivity(i);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each check is for an exact empty string, so a field holding only spaces passes.
                if (addressInput.getText().toString().equals("") || floorInput.getText().toString().equals("")
                        || bellInput.getText().toString().equals("") || friendlyInput.getText().toString().equals(""))

                {
                    Toast.makeText(getActivity(), getString(R.string.all_fields), Toast.LENGTH_SHORT).show();
                } else {
                    // The address text is read straight from its input at send time and is not
                    // stored back into the field.
                    floor = floorInput.getText().toString();
                    bell = bellInput.getText().toString();
                    friendly = friendlyInput.getText().toString();

                    // Longitude comes before latitude in the argument order. Edit mode sends
                    // "address_update" with the id as an eleventh argument, and create mode sends
                    // "address_add" with ten.
                    if (edit) {
                        new AddAddress(getActivity()).execute(addressInput.getText().toString(), postal, floor, bell, friendly, city, region, lon, lat, "address_update", addressId);

                    } else {
                        new AddAddress(getActivity()).execute(addressInput.getText().toString(), postal, floor, bell, friendly, city, region, lon, lat, "address_add");
                    }
                }
            }
        });
    }


    /**
     * Only forwards to the superclass, and the address search result does not arrive here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
