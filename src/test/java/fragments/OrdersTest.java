/*
 * Robolectric tests of the basket and order flow. Each test registers and logs in a user, puts
 * lines into the server basket with OrderSteps.inBasket (product id, quantity, comma-separated
 * option ids), starts Main and opens the basket. It then checks totals, edits lines or sends an
 * order. Basket lines are added before AccountSteps.start so the basket screen loads them. Sent
 * orders are read back with OrderSteps.lastOrder, where a null field means no order was stored.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.OrderSteps.dialog;
import static support.AccountSteps.text;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activities.Main;
import objects.User;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Test
    public void showsTheBasketWithItsTotalAndTheFirstOrderDiscount() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        // Two Margheritas with options 12 and 21.
        OrderSteps.inBasket(user, 101, 2, "12,21");
        Main main = AccountSteps.start().get();
        OrderSteps.openBasket(main);
        assertEquals("Μαργαρίτα", text(main, R.id.itNameBasket));
        // The unit price 12.00 is the 8.00 pizza plus options at 3.00 and 1.00.
        assertEquals("12.00€", text(main, R.id.priceBasket));
        // Two at 12.00 make 24.00, and the 10% first-order discount brings that to 21.60, shown as
        // both the basket total and the final price.
        assertEquals("21.60€", text(main, R.id.sinoloBasket));
        assertEquals(String.format("%.02f€", 21.60), text(main, R.id.finalPrice));
        assertEquals(main.getString(R.string.discount_first, "10"), text(main, R.id.discountType));
    }

    @Test
    public void changesAQuantityAndRemovesALine() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        OrderSteps.inBasket(user, 303, 1, "");
        OrderSteps.inBasket(user, 301, 1, "");
        Main main = AccountSteps.start().get();
        OrderSteps.openBasket(main);
        ViewGroup lines = main.findViewById(R.id.listOrder);
        // The first line's quantity is edited through the quantity dialog.
        lines.getChildAt(0).findViewById(R.id.quantityBasket).performClick();
        ((EditText) dialog().findViewById(R.id.quantityEditText)).setText("3");
        dialog().findViewById(R.id.submitQuant).performClick();
        // Setting the quantity to 3 makes the final price 8.25.
        ShopRun.waitFor(() -> text(main, R.id.finalPrice).equals(String.format("%.02f€", 8.25)));
        lines.getChildAt(1).findViewById(R.id.deleteItemBasket).performClick();
        // Removing the other line takes 8.25 to 6.75, so that line counted for 1.50. The remaining
        // 3 units make 6.75, or 2.25 each.
        ShopRun.waitFor(() -> text(main, R.id.finalPrice).equals(String.format("%.02f€", 6.75)));
        assertEquals(1, OrderSteps.basket(user).getJSONArray("products").length());
        // The server keeps the quantity of 3 entered in the dialog.
        assertEquals(3, OrderSteps.basket(user).getJSONArray("products").getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void ordersTakeAwayCashWithNotesThenAsksForARating() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        OrderSteps.inBasket(user, 101, 2, "11");
        // an earlier order counted towards the rating dialog (it shows after the second)
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quick.and.easy.demo", Context.MODE_PRIVATE).edit()
                .putInt("numOfAccess", 1).commit();
        Main main = AccountSteps.start().get();
        OrderSteps.openBasket(main);
        // A note plus the take-away flag. pay(false) then leads to a cash payment, as the
        // assertions below show.
        OrderSteps.send(main, "Ring twice", true);
        OrderSteps.pay(false);
        ShopRun.waitFor(() -> OrderSteps.shows(main.getString(R.string.rate_title)));
        assertEquals("cash", OrderSteps.lastOrder(user, "payment_type"));
        assertEquals("Ring twice", OrderSteps.lastOrder(user, "notes"));
        // A take-away order stores a positive take-away time.
        assertTrue((long) OrderSteps.lastOrder(user, "take_away_time") > 0);
        assertEquals(main.getString(R.string.successSendOrder), OrderSteps.toast());
    }

    @Test
    public void refusesAnOrderBelowTheMinimum() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        // Product 301 alone, at 1.50, is below the 8.00 minimum checked below.
        OrderSteps.inBasket(user, 301, 1, "");
        Main main = AccountSteps.start().get();
        OrderSteps.openBasket(main);
        main.findViewById(R.id.sendOrder).performClick();
        // The expected message is built the same way: the amount with two decimals plus the
        // currency string.
        assertEquals(main.getString(R.string.minimum_value, String.format("%.02f", 8f) + main.getString(R.string.currency)), OrderSteps.toast());
    }

    @Test
    public void reportsLinesOutOfStock() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        // Six of product 202 with option 31, which the send reports as not available.
        OrderSteps.inBasket(user, 202, 6, "31");
        Main main = AccountSteps.start().get();
        OrderSteps.openBasket(main);
        OrderSteps.send(main, "", false);
        OrderSteps.pay(false);
        ShopRun.waitFor(() -> OrderSteps.shows(main.getString(R.string.not_available_long)));
        // A null payment type shows that no order was stored.
        assertEquals(null, OrderSteps.lastOrder(user, "payment_type"));
    }

    @Test
    public void saysTheBranchIsClosed() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        OrderSteps.inBasket(user, 101, 2, "11");
        // The address moves after the basket is filled, to coordinates whose branch is closed or
        // does not deliver, so opening the order tab shows either message.
        OrderSteps.moveAddress(user, 38.0736, 23.8114);
        Main main = AccountSteps.start().get();
        OrderSteps.tab(main, R.id.order);
        ShopRun.waitFor(() -> OrderSteps.shows(main.getString(R.string.substore_closed))
                || OrderSteps.shows(main.getString(R.string.store_no_delivery__body)));
    }
}
