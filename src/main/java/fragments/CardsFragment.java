/*
 * Lists the user's saved cards and, when opened to place an order, also offers to add a new card.
 * The user and the order details arrive as arguments. onViewCreated sets up the list with dividers
 * and runs CreditCards "list" with the user's credentials and store id, handing it the list, the
 * arguments and this fragment. When makeOrder is set, a visible add-card button opens
 * AddCardFragment with the user, amount, save flag, take-away time and notes.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import java.util.Objects;

import objects.User;

import requests.CreditCards;

public class CardsFragment extends Fragment {
    private User user;
    /**
     * False when the key is absent, which hides the add-card button.
     */
    private boolean makeOrder;
    private String amount;
    private int save;
    private long takeAwayTime;
    private String notes;
    /**
     * Assigned only in order mode and otherwise left null.
     */
    private TextView addCard;

    public CardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
            save = getArguments().getInt("save");
            takeAwayTime = getArguments().getLong("takeAwayTime");
            makeOrder = getArguments().getBoolean("makeOrder", false);
            amount = getArguments().getString("amount");
            notes = getArguments().getString("notes");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cards, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is looked up on the host activity, so the fragment's layout must already be
        // attached there.
        RecyclerView cardsList = getActivity().findViewById(R.id.cardsList);
        cardsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cardsList.addItemDecoration(new DividerItemDecoration(getActivity(), ((LinearLayoutManager)
                cardsList.getLayoutManager()).getOrientation()));
        ImageView backToSettings = Objects.requireNonNull(getActivity()).findViewById(R.id.backToSettings);
        backToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The user argument is required, because with no arguments user is null and getUsername
        // throws. The raw argument bundle is passed on as well, so CreditCards sees the same order
        // details.
        new CreditCards(getActivity(), cardsList, getArguments(), this).execute("credit_card", "list", user.getUsername(), user.getPassword(), getString(R.string.store_id), null);

        if (makeOrder) {
            addCard = getActivity().findViewById(R.id.add_card);
            addCard.setVisibility(View.VISIBLE);
            // The arguments are built once, so every tap adds the same AddCardFragment instance,
            // unless it is already added.
            AddCardFragment addCardFragment = new AddCardFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("user", user);
            bundle.putString("amount", amount);
            bundle.putInt("save", save);
            bundle.putLong("takeAwayTime", takeAwayTime);
            bundle.putString("notes", notes);
            addCardFragment.setArguments(bundle);
            addCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!addCardFragment.isAdded())
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainrl, addCardFragment, "addCard").commitAllowingStateLoss();
                }
            });
        }

    }
}
