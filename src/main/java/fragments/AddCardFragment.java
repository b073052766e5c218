/*
 * Collects card details and starts a payment for an order. The order details arrive as arguments
 * in onCreate. In onViewCreated the confirm button validates the form, builds the access-token
 * request, shows a loading dialog and enqueues AccessTokenCallback. The callback chain later calls
 * back into returnToOrdersPage on success or handleErrors on failure. Both methods swap in an
 * Orders fragment, and hideLoader dismisses the dialog.
 */
package fragments;

import activities.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.braintreepayments.cardform.view.CardForm;
import com.quick.and.easy.demo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import objects.Params;
import objects.User;

import requests.viva.PaySmartupService;
import requests.viva.RetrofitClientInstance;
import requests.viva.VivaWalletRequests;

import utilities.Tools;

public class AddCardFragment extends Fragment {
    /**
     * Package-private so the callbacks can read it. It stays a string here and each step parses it
     * as an integer.
     */
    String amount;
    /**
     * Read by the charge-token and card-token steps for the customer data and the card-saving
     * credentials.
     */
    User user;
    /**
     * These three values are only passed on to Orders when the payment succeeds, and are never
     * used here.
     */
    private int save;
    private long takeAwayTime;
    private String notes;
    /**
     * Set by showLoader and cleared by hideLoader, and only when the dialog was showing at the
     * time.
     */
    private ProgressDialog vivaLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null or zero, and the later parseInt of a null
        // amount would throw.
        if (getArguments() != null) {
            amount = getArguments().getString("amount");
            user = (User) getArguments().getSerializable("user");
            save = getArguments().getInt("save");
            takeAwayTime = getArguments().getLong("takeAwayTime");
            notes = getArguments().getString("notes");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up on the host activity rather than on this fragment's view, so they
        // must exist in the activity's current layout.
        ImageView backToCards = Objects.requireNonNull(getActivity()).findViewById(R.id.backToCards);

        backToCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        CardForm cardForm = getActivity().findViewById(R.id.card_form);
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .maskCardNumber(true)
                .actionLabel("Enter card details")
                .setup(getActivity());

        EditText cardHolderName = getActivity().findViewById(R.id.cardholder_input);

        // A single-element array so the listener can change a value that the lambda and the
        // callbacks also hold. It defaults to true, so the card is saved unless the box is
        // unchecked.
        final boolean[] saveCard = {true};

        AppCompatCheckBox saveCardCheckbox = getActivity().findViewById(R.id.save_card);

        saveCardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveCard[0] = b;
            }
        });

        final Button confirmButton = (Button) getActivity().findViewById(R.id.confirm);

        confirmButton.setOnClickListener(v ->
        {

            // Disabling the button first blocks repeat taps. It is re-enabled only when validation
            // fails, because a passing tap leads to a screen change.
            confirmButton.setEnabled(false);

            cardForm.validate();

            // The card form's own checks do not cover the cardholder name, so an empty name is
            // rejected separately.
            if (!cardForm.isValid() || cardHolderName.getText().toString().isEmpty()) {
                Tools.showToast(getActivity(), "Please enter all fields");
                confirmButton.setEnabled(true);
                return;
            }

            PaySmartupService paySmartupService = RetrofitClientInstance.getPaySmartupRetrofitInstance().create(PaySmartupService.class);
            VivaWalletRequests vivaWalletRequests = RetrofitClientInstance.getVivaWalletRetrofitInstance().create(VivaWalletRequests.class);

            Map<String, Object> map = new HashMap<>();
            map.put("projectId", getContext().getString(R.string.pay_smartup_project_id));
            map.put("dev", Params.isDev());
            Log.d("pay","onViewCreated: dev="+ Params.isDev());
            Log.d("pay","onViewCreated: projectId="+ getContext().getString(R.string.pay_smartup_project_id));

            // When no substore is stored the id defaults to 0, which gives "substore_0".
            int substoreId = getContext().getSharedPreferences("store_prefs", Context.MODE_PRIVATE).getInt("substore_id", 0);

            String substore = "substore_" + substoreId;

            map.put("substoreId", substore);

            // The loader is shown before the request is enqueued, so that hideLoader in any
            // callback has a dialog to dismiss.
            showLoader();

            paySmartupService.getAccessToken(map).enqueue(new AccessTokenCallback(this, cardForm, cardHolderName, vivaWalletRequests, saveCard, paySmartupService));

        });

    }

    /**
     * The parameter amount shadows the field, and callers pass the field's value. Both the
     * "addCard" and "cards" fragments are removed before Orders replaces the content, so back
     * navigation does not return to the card screens. The context is cast to Main, so the host
     * must be that activity. Every commit allows state loss because this runs from network
     * callbacks, possibly after the activity has saved its state.
     */
    void returnToOrdersPage(String transactionId, String amount) {
        Orders ordersFragment = new Orders();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromCards", true);
        bundle.putInt("save", save);
        bundle.putLong("takeAwayTime", takeAwayTime);
        bundle.putString("notes", notes);
        bundle.putString("transactionId", transactionId);
        bundle.putString("transactionLog", "LOG");
        bundle.putString("amount", amount);
        ordersFragment.setArguments(bundle);
        FragmentManager fm = ((Main) getContext()).getSupportFragmentManager();
        Fragment addCardFragmentToRemove = fm.findFragmentByTag("addCard");
        Fragment cardsFragmentToRemove = fm.findFragmentByTag("cards");
        if (addCardFragmentToRemove != null)
            fm.beginTransaction().remove(addCardFragmentToRemove).commitAllowingStateLoss();
        if (cardsFragmentToRemove != null)
            fm.beginTransaction().remove(cardsFragmentToRemove).commitAllowingStateLoss();
        fm.beginTransaction().replace(R.id.content_layout, ordersFragment).commitAllowingStateLoss();
    }

    /**
     * The loader is hidden before the attachment check, so the dialog closes even when the
     * fragment has left its activity. Unlike the success path, only "addCard" is removed, which
     * leaves the card list in place under the failed-order screen.
     */
    void handleErrors() {
        hideLoader();
        if (getActivity() == null)
            return;
        Orders ordersFragment = new Orders();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cardsTransactionFailed", true);
        ordersFragment.setArguments(bundle);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment addCardFragmentToRemove = fm.findFragmentByTag("addCard");
        if (addCardFragmentToRemove != null)
            fm.beginTransaction().remove(addCardFragmentToRemove).commitAllowingStateLoss();
        fm.beginTransaction().replace(R.id.content_layout, ordersFragment).commitAllowingStateLoss();
    }

    private void showLoader() {
        vivaLoadingDialog = new ProgressDialog(getContext());
        vivaLoadingDialog.setIndeterminate(true);
        vivaLoadingDialog.setMessage("Loading...");
        vivaLoadingDialog.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.delivery_animation));
        vivaLoadingDialog.show();
    }

    /**
     * A dialog that exists but is not showing keeps its reference. The next showLoader simply
     * replaces it.
     */
    void hideLoader() {
        if (vivaLoadingDialog != null) {
            if (vivaLoadingDialog.isShowing()) {
                vivaLoadingDialog.dismiss();
                vivaLoadingDialog = null;
            }
        }
    }

}
