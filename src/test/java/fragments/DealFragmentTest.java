/*
 * Robolectric test that builds a two-group deal on the deals screen and checks what reaches the
 * basket on the server. A registered, logged-in user opens the deals category and taps the first
 * deal. The user then picks a product in each group, the first needing its required size option
 * chosen in a dialog, and sends the deal to the basket. The assertions read the basket that
 * OrderSteps.basket returns, so they depend on the product and option ids the server data holds.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static support.OrderSteps.click;
import static support.OrderSteps.dialog;

import android.view.View;
import android.view.ViewGroup;

import com.quick.and.easy.demo.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.Main;
import objects.User;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

@RunWith(RobolectricTestRunner.class)
public class DealFragmentTest {

    @Test
    public void addsADealWithOneProductPerGroupToTheBasket() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = AccountSteps.start().get();
        // Row 1, second tile, is the category ProfileTest lists fourth, "Προσφορές", whose list
        // holds the deals.
        OrderSteps.openCategory(main, 1, R.id.catImage2);
        ShopRun.waitFor(() -> ((ViewGroup) main.findViewById(R.id.listCategoryItems)).getChildCount() > 0);
        ((ViewGroup) main.findViewById(R.id.listCategoryItems)).getChildAt(0).performClick();
        // The deal screen is ready only when both groups are laid out, since the two pick calls
        // below index them as 0 and 1.
        ShopRun.waitFor(() -> ((ViewGroup) main.findViewById(R.id.deal_groups_list)).getChildCount() == 2);
        ViewGroup groups = main.findViewById(R.id.deal_groups_list);

        // Product 1 of the first group asks for "Μέγεθος*", so "Μεγάλη" is chosen before its
        // dialog's add button is pressed.
        pick(groups, 0, 1);
        click("Μέγεθος*");
        click("Μεγάλη");
        dialog().findViewById(R.id.add_to_basket).performClick();
        pick(groups, 1, 0);
        dialog().findViewById(R.id.add_to_basket).performClick();
        main.findViewById(R.id.send_to_basket).performClick();

        // The toast shows that the basket request has finished, so the basket is read only after
        // it appears.
        ShopRun.waitFor(() -> main.getString(R.string.addToBasketmsg).equals(OrderSteps.toast()));
        JSONArray products = OrderSteps.basket(user).getJSONArray("deals").getJSONObject(0).getJSONArray("products");
        // The products array follows the group order: 102 with option 12 from group 0, then 301
        // from group 1.
        assertEquals(102, products.getJSONObject(0).getInt("product_id"));
        assertEquals(12, products.getJSONObject(0).getJSONArray("options").getJSONObject(0).getInt("option_id"));
        assertEquals(301, products.getJSONObject(1).getInt("product_id"));
    }

    /** Opens a group of the deal and taps one of its products. */
    private static void pick(ViewGroup groups, int index, int product) {
        // Group views may not exist yet right after the previous dialog closes, so pick waits for
        // the indexed child. The product index is looked up in deal_products_layout only after the
        // group has been clicked open.
        ShopRun.waitFor(() -> groups.getChildAt(index) != null);
        View group = groups.getChildAt(index);
        group.performClick();
        ((ViewGroup) group.findViewById(R.id.deal_products_layout)).getChildAt(product).performClick();
        ShopRun.waitFor(() -> true);
    }
}
