/*
 * Robolectric tests of the Profile tab, where the current branch's categories appear two per row
 * in profileLv. A logged-in user gets the branch of their address and the first-order discount. A
 * guest picks a branch from the substores list or from the map tab's list. A closed branch and a
 * lost network each give their own message. The helpers branch and categories read the field main,
 * so each test sets it first.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AccountSteps.text;
import static support.OrderSteps.shows;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import activities.Main;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

/** Browsing the menu (categories, deals, discount) and picking a branch, from the Profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Main main;

    @Test
    public void showsTheMenuOfTheAddressBranchWithItsDiscountAndDeals() {
        AccountSteps.loggedIn(AccountSteps.register(37.9838, 23.7275));
        main = AccountSteps.start().get();
        // The test waits on both the branch name and the two category rows, since the name may
        // show before the rows.
        ShopRun.waitFor(() -> "Omonia".equals(AccountSteps.text(main, R.id.substore_name)) && categories().getChildCount() == 2);
        // Four categories, two tiles per row, read row by row from left to right.
        assertEquals("Πίτσες Σαλάτες Ποτά Προσφορές", String.join(" ", text(categories().getChildAt(0), R.id.catText1),
                text(categories().getChildAt(0), R.id.catText2), text(categories().getChildAt(1), R.id.catText1),
                text(categories().getChildAt(1), R.id.catText2)));
        assertEquals(main.getString(R.string.discount_first_description), AccountSteps.text(main, R.id.discount));
        // The discount shows twice: as a description on screen and as a dialog whose title carries
        // "10".
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.discount_title, "10")));

        // The fourth tile opens the deals category.
        categories().getChildAt(1).findViewById(R.id.catImage2).performClick();
        ShopRun.waitFor(() -> ((RecyclerView) main.findViewById(R.id.listCategoryItems)).getChildCount() > 0);
        RecyclerView deals = main.findViewById(R.id.listCategoryItems);
        // Two deals, the first titled "Πίτσα + Αναψυκτικό".
        assertEquals(2, deals.getAdapter().getItemCount());
        assertEquals("Πίτσα + Αναψυκτικό", text(deals.getChildAt(0), R.id.listTitle));
    }

    @Test
    public void guestPicksABranchFromTheListAndFromTheMapList() {
        main = AccountSteps.start().get();
        // Row 1 of the branch list is "Syntagma".
        branch(1).performClick();
        ShopRun.waitFor(() -> "Syntagma".equals(AccountSteps.text(main, R.id.substore_name)) && categories().getChildCount() == 2);

        main.findViewById(R.id.map).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.listView) != null);
        main.findViewById(R.id.listView).performClick();
        // From the map tab's list, the menu button of row 0 switches the menu to "Omonia".
        branch(0).findViewById(R.id.menu).performClick();
        ShopRun.waitFor(() -> "Omonia".equals(AccountSteps.text(main, R.id.substore_name)) && categories().getChildCount() == 2);
    }

    @Test
    public void guestIsToldThatABranchIsClosed() {
        main = AccountSteps.start().get();
        // Row 2 is "Kifisia", which gives either the closed dialog or the no-delivery dialog.
        branch(2).performClick();
        ShopRun.waitFor(() -> "Kifisia".equals(AccountSteps.text(main, R.id.substore_name)));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, main.getString(R.string.store_closed_title)) || shows(dialog, main.getString(R.string.store_no_delivery_title)));
    }

    @Test
    public void offlineMenuAsksToTryAgainAndLeavesTheScreenFree() {
        main = AccountSteps.start().get();
        branch(0).performClick();
        ShopRun.waitFor(() -> "Omonia".equals(AccountSteps.text(main, R.id.substore_name)) && categories().getChildCount() == 2);
        // The test moves to settings first, so the later profile tap loads the menu again.
        OrderSteps.tab(main, R.id.settings);
        ShadowConnectivityManager network = shadowOf(main.getSystemService(ConnectivityManager.class));
        // Both the active network and the mobile entry are cleared, so neither check finds a
        // connection.
        network.setActiveNetworkInfo(null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        main.findViewById(R.id.profile).performClick();
        ShopRun.waitFor(() -> main.getString(R.string.tryAgain).equals(OrderSteps.toast()));
        // After the failed load, no ProgressDialog may stay showing, or the screen would stay
        // blocked.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    private View branch(int row) {
        // Rows are laid out over time, so the helper waits until the requested row exists before
        // returning it.
        ShopRun.waitFor(() -> ((ListView) main.findViewById(R.id.substores)).getChildCount() > row);
        return ((ListView) main.findViewById(R.id.substores)).getChildAt(row);
    }

    private ListView categories() {
        return main.findViewById(R.id.profileLv);
    }

}
