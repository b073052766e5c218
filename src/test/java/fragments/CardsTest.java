/*
 * Walks card payment at checkout under Robolectric. It covers a new card through the form and the
 * bank's 3-D Secure page, a saved card, leaving either one midway, a form with missing fields and
 * an unpaid card. It also lists and deletes saved cards from settings. Whether the server accepts
 * payments is switched per test and set back to declining after each one, so tests that never
 * switch it expect a decline.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.quick.and.easy.demo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import activities.Main;
import objects.User;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @After
    public void declineAgain() {
        // Runs after every test, including a failing one, so a test that turned payments on cannot
        // leak that into the next.
        ShopRun.server().setPayments(false);
    }

    /** A customer with a basket of 14.40, at the payment step, choosing to pay by card. */
    private static Main atCheckout(User user) throws Exception {
        OrderSteps.inBasket(user, 101, 2, "11");
        Main main = AccountSteps.start().get();
        // Opens the basket, sends the order and picks card payment, which brings up the add-card
        // button.
        OrderSteps.openBasket(main);
        OrderSteps.send(main, "", false);
        OrderSteps.pay(true);
        // Needs the view to exist and also to be shown, since it can exist before it is visible.
        ShopRun.waitFor(() -> main.findViewById(R.id.add_card) != null && main.findViewById(R.id.add_card).isShown());
        return main;
    }

    /** Fills the new-card form and confirms; the test plays the bank's 3-D Secure page. */
    private static void payWithNewCard(Main main, String number, String expiry) {
        confirmNewCard(main, number, expiry);
        // The 3-D Secure WebView appears in a dialog once the card is confirmed.
        ShopRun.waitFor(() -> OrderSteps.dialog().findViewById(R.id.wb_sd3) != null);
        WebView bank = OrderSteps.dialog().findViewById(R.id.wb_sd3);
        // Handing a URL to the app's own WebViewClient plays the bank page finishing; the WebView
        // itself loads nothing.
        shadowOf(bank).getWebViewClient().shouldOverrideUrlLoading(bank, "about:about");
    }

    private static void confirmNewCard(Main main, String number, String expiry) {
        main.findViewById(R.id.add_card).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.card_form) != null);
        CardForm form = main.findViewById(R.id.card_form);
        // The expiry "1230" reads as month 12, year 30, and is stored later as "12-2030".
        form.getCardEditText().setText(number);
        form.getExpirationDateEditText().setText(expiry);
        form.getCvvEditText().setText("123");
        ((TextView) main.findViewById(R.id.cardholder_input)).setText("Eleni Papa");
        main.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void paysWithANewCardSavesItAndOrders() throws Exception {
        // Payments are on, so the bank step succeeds and the order goes through.
        ShopRun.server().setPayments(true);
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = atCheckout(user);
        payWithNewCard(main, "4111111111111111", "1230");
        ShopRun.waitFor(() -> OrderSteps.lastOrder(user, "payment_type") != null);
        assertEquals("viva", OrderSteps.lastOrder(user, "payment_type"));
        // Both payment fields are written on the order once the card is paid.
        assertEquals("LOG", OrderSteps.lastOrder(user, "transaction_log"));
        ShopRun.waitFor(() -> main.getString(R.string.successSendOrder).equals(OrderSteps.toast()));
        // After success, the saved-card list is no longer on screen.
        assertNull(main.findViewById(R.id.cardsList));
        JSONObject card = OrderSteps.call("action", "credit_card", "operation", "list", "username", user.getUsername(),
                "password", user.getPassword()).getJSONArray("cards").getJSONObject(0);
        // The saved number keeps the first and last four digits with eight stars between them:
        // 4111111111111111 becomes 4111********1111.
        assertEquals("4111********1111", card.getString("card_number"));
        assertEquals("12-2030", card.getString("expiration_date"));
    }

    /** Saves a card for the customer and taps it at the payment step. */
    private static Main payWithSavedCard(User user) throws Exception {
        // The card is saved on the server before Main starts, so the payment step lists it.
        OrderSteps.savedCard(user, "5555555555554444");
        Main main = atCheckout(user);
        ShopRun.waitFor(() -> ((ViewGroup) main.findViewById(R.id.cardsList)).getChildCount() == 1);
        ((ViewGroup) main.findViewById(R.id.cardsList)).getChildAt(0).performClick();
        return main;
    }

    @Test
    public void paysWithASavedCardAndOrders() throws Exception {
        ShopRun.server().setPayments(true);
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = payWithSavedCard(user);
        ShopRun.waitFor(() -> OrderSteps.lastOrder(user, "payment_type") != null);
        assertEquals("viva", OrderSteps.lastOrder(user, "payment_type"));
        ShopRun.waitFor(() -> main.findViewById(R.id.cardsList) == null);
    }

    @Test
    public void leavingTheSavedCardsStopsThePayment() throws Exception {
        ShopRun.server().setPayments(true);
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = payWithSavedCard(user);
        // The latest dialog is the loader shown while paying; back must close it.
        Dialog loader = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        ShopRun.waitFor(() -> !loader.isShowing());
        // No order was recorded, so leaving stopped the payment.
        assertNull(OrderSteps.lastOrder(user, "payment_type"));
    }

    @Test
    public void asksForEveryCardField() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = atCheckout(user);
        main.findViewById(R.id.add_card).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.card_form) != null);
        main.findViewById(R.id.add_card).performClick();
        // Runs every task queued on the main looper before the number is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((CardForm) main.findViewById(R.id.card_form)).getCardEditText().setText("4111111111111111");
        main.findViewById(R.id.confirm).performClick();
        // Only the number is filled, so confirm is refused with a toast, and the button stays
        // enabled for another try.
        assertEquals("Please enter all fields", OrderSteps.toast());
        assertTrue(main.findViewById(R.id.confirm).isEnabled());
    }

    @Test
    public void listsAndDeletesSavedCards() throws Exception {
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        OrderSteps.savedCard(user, "5555555555554444");
        Main main = AccountSteps.start().get();
        OrderSteps.tab(main, R.id.settings);
        // Inside ShopRun.whileDown, the cards screen shows only its empty message even though a
        // card is saved.
        ShopRun.whileDown(() -> {
            main.findViewById(R.id.payment_cards).performClick();
            ShopRun.waitFor(() -> main.findViewById(R.id.card_list_empty_message).isShown());
        });
        main.onBackPressed();
        // Waits until back has removed the fragment tagged cards, so the next tap opens it afresh.
        ShopRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("cards") == null);
        main.findViewById(R.id.payment_cards).performClick();
        ShopRun.waitFor(() -> ((ViewGroup) main.findViewById(R.id.cardsList)).getChildCount() == 1);
        ViewGroup card = (ViewGroup) ((ViewGroup) main.findViewById(R.id.cardsList)).getChildAt(0);
        assertEquals("5555********4444", ((TextView) card.findViewById(R.id.card_number)).getText().toString());
        assertEquals("12-2030", ((TextView) card.findViewById(R.id.expiration_date)).getText().toString());
        // 5555555555554444 starts with 55, which falls in the 5[1-5] range of CardType.MASTERCARD.
        assertEquals("MASTERCARD", ((TextView) card.findViewById(R.id.card_type)).getText().toString());
        // A long press asks to delete; confirming empties both the screen and the server's list.
        card.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.card_list_empty_message).isShown());
        assertEquals(0, OrderSteps.call("action", "credit_card", "operation", "list", "username", user.getUsername(),
                "password", user.getPassword()).getJSONArray("cards").length());
    }

    @Test
    public void leavingTheCardFormStopsThePayment() throws Exception {
        ShopRun.server().setPayments(true);
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = atCheckout(user);
        confirmNewCard(main, "4111111111111111", "1230");
        Dialog loader = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        ShopRun.waitFor(() -> !loader.isShowing());
        // Back also closes the card form.
        assertNull(main.findViewById(R.id.card_form));
        assertNull(OrderSteps.lastOrder(user, "payment_type"));
    }

    @Test
    public void reportsAnUnpaidCard() throws Exception {
        // Payments stay declining here, so the 3-D Secure step ends with the viva error toast and
        // no order.
        User user = AccountSteps.register(37.9838, 23.7275);
        AccountSteps.loggedIn(user);
        Main main = atCheckout(user);
        payWithNewCard(main, "4111111111111111", "1230");
        ShopRun.waitFor(() -> main.getString(R.string.viva_error).equals(OrderSteps.toast()));
        assertNull(OrderSteps.lastOrder(user, "payment_type"));
    }
}
