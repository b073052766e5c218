/*
 * Form for confirming an address's street, number, region, postal code and city before more
 * details are entered. Values arrive as string arguments and prefill the inputs; number, region,
 * postal and city are locked when a value was supplied, while street always stays editable. Submit
 * checks that all five inputs are non-empty. It then passes them, together with the untouched lat,
 * lon, friendly, bell, floor and addressId arguments, to a new AddressDetailsFragment that
 * replaces this one in mainrl. Otherwise it shows a fill-all-fields message.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.quick.and.easy.demo.R;

public class PlaceDetailsFragment extends Fragment {

    private String street,number,region,postal,city,lat,lon,friendly,bell,floor,addressId;

    /**
     * Both parameters are ignored and the bundle is empty, so every field stays null.
     */
    public static PlaceDetailsFragment newInstance(String param1, String param2) {
        PlaceDetailsFragment fragment = new PlaceDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key leaves its field null; every value is read as a String, lat and lon
        // included.
        if (getArguments() != null) {
            street = getArguments().getString("street");
            number = getArguments().getString("number");
            region = getArguments().getString("region");
            postal = getArguments().getString("postal");
            city = getArguments().getString("city");
            lat = getArguments().getString("lat");
            lon = getArguments().getString("lon");
            friendly = getArguments().getString("friendly");
            bell = getArguments().getString("bell");
            floor = getArguments().getString("floor");
            addressId = getArguments().getString("addressId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_place_details,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inputs are found through the activity, so this runs in onActivityCreated after the
        // layout exists.
        final TextInputEditText streetInput = getActivity().findViewById(R.id.streetInput);
        streetInput.setText(street);
        final TextInputEditText numberInput = getActivity().findViewById(R.id.numberInput);
        numberInput.setText(number);
        // A non-null argument, even an empty string, makes the field unfocusable so it cannot be
        // edited; street is never locked.
        if (number != null) numberInput.setFocusable(false);
        final TextInputEditText regionInput = getActivity().findViewById(R.id.regionInput);
        regionInput.setText(region);
        if (region != null) regionInput.setFocusable(false);
        final TextInputEditText postalInput = getActivity().findViewById(R.id.postalInput);
        postalInput.setText(postal);
        if (postal != null) postalInput.setFocusable(false);
        final TextInputEditText cityInput = getActivity().findViewById(R.id.cityInput);
        cityInput.setText(city);
        if (city != null) cityInput.setFocusable(false);

        final ImageView mSubmitAddress = getActivity().findViewById(R.id.submitAddressBtn);
        mSubmitAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly empty text fails this check; text made only of spaces passes.
                if (!streetInput.getText().toString().equals("") && !numberInput.getText().toString().equals("")
                        && !regionInput.getText().toString().equals("") && !postalInput.getText().toString().equals("")
                        && !cityInput.getText().toString().equals("")){
                    Bundle args = new Bundle();
                    // Street, number and region are joined as "street number, region", for example
                    // "A", "5", "B" give "A 5, B"; region is also sent on its own.
                    args.putString("address",streetInput.getText()+" "+numberInput.getText()+", "+regionInput.getText());
                    args.putString("region",regionInput.getText().toString());
                    args.putString("postal",postalInput.getText().toString());
                    args.putString("city", cityInput.getText().toString());
                    // These six values are passed through unchanged from the arguments and may be
                    // null.
                    args.putString("lat", lat);
                    args.putString("lon", lon);
                    args.putString("friendly", friendly);
                    args.putString("bell", bell);
                    args.putString("floor", floor);
                    args.putString("addressId", addressId);
                    Fragment detailsFragment = new AddressDetailsFragment();
                    detailsFragment.setArguments(args);
                    // Slide animations are applied and the new fragment is tagged
                    // "addressDetails"; no back-stack entry is added for this replacement.
                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_left).replace(R.id.mainrl,detailsFragment,"addressDetails")
                            .commitAllowingStateLoss();
                }else {
                    Toast.makeText(getActivity(),getString(R.string.all_fields),Toast.LENGTH_SHORT).show();
                }
            }
        });


        final ImageView mUpBar = getActivity().findViewById(R.id.backToMyAddresses);
        mUpBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
