/*
 * Robolectric tests of adding a product to the basket from the category pager. Each test registers
 * and logs in a user at chosen coordinates, opens a category through open and taps the add icon.
 * It then either fills the ingredients dialog and checks the shown price and the options stored on
 * the server, or checks the toast that refuses the add. open starts Main, so it runs after
 * loggedIn.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.OrderSteps.click;
import static support.OrderSteps.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.Main;
import objects.User;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

@RunWith(RobolectricTestRunner.class)
public class InsideCategoryBasketTest {

    /** The customer's menu opened at a category (a tile of a row) and its first product. */
    private static Main open(int row, int tile) {
        Main main = AccountSteps.start().get();
        OrderSteps.openCategory(main, row, tile);
        // Waits until the pager shows a product name, so callers can tap addIv straight away. row
        // and tile go to OrderSteps.openCategory unchanged.
        ShopRun.waitFor(() -> ((TextView) main.findViewById(R.id.itemTx)).getText().length() > 0);
        return main;
    }

    @Test
    public void addsAPizzaWithItsIngredientsToTheBasket() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = open(0, R.id.catImage1);
        main.findViewById(R.id.addIv).performClick();
        // The decor view is kept so the total and the add button can be read after the clicks
        // below.
        View ingredients = dialog().getWindow().getDecorView();
        click("Μέγεθος*");
        click("Μεγάλη");
        // Group headers such as "Έξτρα υλικά" are clicked open before their options can be picked.
        click("Έξτρα υλικά");
        click("Μπέικον");
        click("Μανιτάρια");
        // The options add 3.00 + 1.00 + 0.80 = 4.80 to the 8.00 pizza, making 12.80. 12.80 × 0.9 =
        // 11.52, the same 10% first-order cut that OrdersTest checks.
        assertEquals(String.format("%.02f€", 11.52), ((TextView) ingredients.findViewById(R.id.total)).getText().toString());
        ingredients.findViewById(R.id.add_to_basket).performClick();
        // item_count reaching "1" shows that the add has gone through before the toast and basket
        // are checked.
        ShopRun.waitFor(() -> "1".contentEquals(((TextView) main.findViewById(R.id.item_count)).getText()));
        assertEquals(main.getString(R.string.addToBasketmsg), OrderSteps.toast());
        // Each chosen option is stored with its id, its price as a two-decimal string and its
        // title.
        assertEquals("[{\"option_id\":12,\"price\":\"3.00\",\"title\":\"Μεγάλη\"},{\"option_id\":21,\"price\":\"1.00\",\"title\":\"Μπέικον\"},"
                + "{\"option_id\":22,\"price\":\"0.80\",\"title\":\"Μανιτάρια\"}]",
                OrderSteps.basket(user).getJSONArray("products").getJSONObject(0).getJSONArray("options").toString());
    }

    @Test
    public void refusesAMissingRequiredIngredientAndAnUnavailableProduct() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(37.9838, 23.7275));
        Main main = open(0, R.id.catImage1);
        main.findViewById(R.id.addIv).performClick();
        // No size was chosen, so the dialog refuses. It is dismissed before the pager moves to the
        // third product.
        dialog().findViewById(R.id.add_to_basket).performClick();
        assertEquals(main.getString(R.string.ingredients_warning), OrderSteps.toast());
        dialog().dismiss();

        ((ViewPager) main.findViewById(R.id.insideCategoryPager)).setCurrentItem(2);
        ShopRun.waitFor(() -> true);
        // The third product gives not_available when its add icon is tapped.
        main.findViewById(R.id.addIv).performClick();
        assertEquals(main.getString(R.string.not_available), OrderSteps.toast());
    }

    @Test
    public void saysNoBranchIsOpenWhenTheCustomersBranchIsClosed() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(38.0736, 23.8114));
        // Row 1, tile 1 is the category ProfileTest lists third, "Ποτά", whose add opens a
        // quantity dialog with submitQuant.
        Main main = open(1, R.id.catImage1);
        main.findViewById(R.id.addIv).performClick();
        dialog().findViewById(R.id.submitQuant).performClick();
        // The test waits for any toast, then accepts either message and prints the actual one if
        // neither matches.
        ShopRun.waitFor(() -> OrderSteps.toast() != null);
        assertTrue(OrderSteps.toast(), OrderSteps.toast().equals(main.getString(R.string.no_open_substore))
                || OrderSteps.toast().equals(main.getString(R.string.store_no_delivery__body)));
    }
}
