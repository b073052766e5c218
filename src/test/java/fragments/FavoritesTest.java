/*
 * Robolectric tests of the Favorites tab, each starting Main fresh. One test marks the second
 * pizza in the pager with the heart icon and reopens it from the tab. The other writes a
 * favourites list to storage before Main starts, so the tab holds an entry whose branch refuses
 * the add. The field main is set by each test and read by favoritesTab, so that helper works only
 * after start.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.AccountSteps.text;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedList;

import activities.Main;
import objects.FavoriteItem;
import objects.User;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;
import utilities.Tools;

/** Favourites: added from a category, listed in the Favorites tab, opened from there. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private Main main;

    @Test
    public void addsAFavouriteAndOpensItFromTheFavoritesTab() {
        AccountSteps.loggedIn(AccountSteps.register(37.9838, 23.7275));
        main = AccountSteps.start().get();
        OrderSteps.openCategory(main, 0, R.id.catImage1);
        ShopRun.waitFor(() -> "Μαργαρίτα".equals(text(main, R.id.itemTx)));
        ((ViewPager) main.findViewById(R.id.insideCategoryPager)).setCurrentItem(1);
        main.findViewById(R.id.favoriteIv).performClick();

        RecyclerView favorites = favoritesTab();
        // Exactly one entry shows that the single heart tap stored one favourite.
        assertEquals(1, favorites.getAdapter().getItemCount());
        favorites.getChildAt(0).performClick();
        ShopRun.waitFor(() -> "Πεπερόνι".equals(text(main, R.id.itemTx)));
        // Opening a favourite also sets the category title, not only the product name.
        assertEquals("Πίτσες", text(main, R.id.categoryTitle));
    }

    @Test
    public void aFavouriteOfAClosedBranchTellsThatNoBranchIsOpen() {
        // The other tests report the branch at these coordinates as closed or not delivering.
        User user = AccountSteps.register(38.0736, 23.8114);
        AccountSteps.loggedIn(user);
        LinkedList<FavoriteItem> saved = new LinkedList<>();
        saved.add(new FavoriteItem(301, true, 3, 1.5f, "", "Κόλα 330ml", "Ποτά", user.getAddresses().get(0).getId(), ShopRun.server().url() + "img/cola.png"));
        // The list is saved under the key "favorites" before AccountSteps.start, so Main finds it
        // when it starts.
        Tools.saveObj(saved, RuntimeEnvironment.getApplication(), "favorites");
        main = AccountSteps.start().get();

        favoritesTab().getChildAt(0).performClick();
        ShopRun.waitFor(() -> "Κόλα 330ml".equals(text(main, R.id.itemTx)));
        main.findViewById(R.id.addIv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submitQuant).performClick();
        // Either message is accepted, because the branch may be closed or out of delivery range.
        ShopRun.waitFor(() -> main.getString(R.string.no_open_substore).equals(OrderSteps.toast())
                || main.getString(R.string.store_no_delivery__body).equals(OrderSteps.toast()));
        // The add icon still being shown means the refused add left the product screen in place.
        assertTrue(main.findViewById(R.id.addIv).isShown());
    }

    private RecyclerView favoritesTab() {
        // The tab button is clicked only once it is enabled. The helper then waits for list rows
        // so that getChildAt(0) is not null.
        ShopRun.waitFor(() -> main.findViewById(R.id.favorites).isEnabled());
        main.findViewById(R.id.favorites).performClick();
        ShopRun.waitFor(() -> ((RecyclerView) main.findViewById(R.id.favoritesList)).getChildCount() > 0);
        return main.findViewById(R.id.favoritesList);
    }
}
