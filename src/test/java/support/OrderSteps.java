package support;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quick.and.easy.demo.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.Predicate;

import models.ChargeTokenRequestBody;
import objects.Params;
import objects.User;
import requests.viva.PaySmartupService;
import requests.viva.RetrofitClientInstance;
import requests.viva.VivaWalletRequests;
import utilities.Tools;

/** Steps of the basket, order and card jobs: requests to the stand-in server, a basket filled there, the dialogs and tabs of an order. */
public final class OrderSteps {

    private OrderSteps() {
    }

    /** The backend's answer to one request, sent the app's way (Tools.getJson2). */
    public static JSONObject call(String... keyValues) throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        // store_id "1" is always appended, so a caller that passes store_id itself sends it twice.
        pairs.add(new BasicNameValuePair("store_id", "1"));
        return new JSONObject(Tools.getJson2(Params.getBaseLink(), pairs));
    }

    /** Puts a product line into the customer's basket on the server. */
    public static void inBasket(User user, int productId, int quantity, String options) throws Exception {
        // Uses the first address; a user registered without coordinates has none, and this throws
        // IndexOutOfBoundsException.
        call("action", "basket_insert", "username", user.getUsername(), "password", user.getPassword(), "product_id", String.valueOf(productId),
                "product_quantity", String.valueOf(quantity), "options", options, "address_id", String.valueOf(user.getAddresses().get(0).getId()));
    }

    /** Saves a card for the customer the way a paid order with "save card" does: Viva tokens, then credit_card add. */
    public static void savedCard(User user, String number) throws Exception {
        Map<String, Object> project = new HashMap<>();
        project.put("projectId", "demo-project");
        project.put("substoreId", "substore_1");
        // The PaySmartup token is fetched first because both Viva calls need it; a failed call
        // gives a null body and a NullPointerException.
        String bearer = "Bearer " + RetrofitClientInstance.getPaySmartupRetrofitInstance().create(PaySmartupService.class)
                .getAccessToken(project).execute().body().getAccessToken();
        VivaWalletRequests viva = RetrofitClientInstance.getVivaWalletRetrofitInstance().create(VivaWalletRequests.class);
        String charge = viva.getChargeToken(new ChargeTokenRequestBody("123", 100, number, "Eleni Papa", 2030, 12), bearer).execute().body().getChargeToken();
        String token = viva.getCardTokenFromChargeToken(charge, bearer).execute().body().getCardToken();
        // Keeps the first 4 characters and those from index 12 on: "1234567890123456" gives
        // "1234********3456". The number needs at least 12 characters.
        call("action", "credit_card", "operation", "add", "username", user.getUsername(), "password", user.getPassword(),
                "transaction_id", token, "expiration_date", "12-2030", "card_number", number.substring(0, 4) + "********" + number.substring(12));
    }

    /** Moves the customer's address on the server (the branch that serves it changes). */
    public static void moveAddress(User user, double lat, double lon) throws Exception {
        // The address and coordinates are changed in place on the first address id.
        call("action", "address_update", "address_id", String.valueOf(user.getAddresses().get(0).getId()), "username", user.getUsername(),
                "password", user.getPassword(), "address", "Kolokotroni 20, Kifisia", "longitude", String.valueOf(lon), "latitude", String.valueOf(lat));
    }

    /** The customer's basket as the server keeps it. */
    public static JSONObject basket(User user) throws Exception {
        return call("action", "basket", "username", user.getUsername(), "password", user.getPassword(), "lang_id", "1",
                "address_id", String.valueOf(user.getAddresses().get(0).getId()));
    }

    /** A field of the customer's last order as the server keeps it, or null when there is none. */
    public static Object lastOrder(User user, String field) throws Exception {
        // Reaches into the server's private "shop" field by reflection.
        Object shop = get(ShopRun.server(), "shop");
        Object found = null;
        // Scans every order; the last one in the list for this user wins as the latest.
        for (Object order : (List<?>) get(shop, "orders")) if ((int) get(order, "user_id") == user.getUserId()) found = order;
        return found == null ? null : get(found, field);
    }

    /** What the server keeps under this name: its data from shop.json (a test that changes it puts it back), users, push stats. */
    public static Object kept(String name) throws Exception {
        return get(get(ShopRun.server(), "shop"), name);
    }

    /** A field of the user as the server keeps him. */
    public static Object account(User user, String field) throws Exception {
        return get(((Map<?, ?>) kept("users")).get(user.getUsername()), field);
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones;
        // a renamed field fails with NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The latest dialog on screen. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view of the latest dialog whose text (trimmed) is the given one. */
    public static void click(String text) {
        // Depth-first, so the first match in view order wins; the text is trimmed, unlike in
        // shows().
        View v = first(dialog().getWindow().getDecorView(), x -> x instanceof TextView && text.equals(((TextView) x).getText().toString().trim()));
        if (v == null) throw new AssertionError("no view with text " + text);
        v.performClick();
        // One looper round, so the click's effects run before the next step.
        ShopRun.waitFor(() -> true);
    }

    /** Whether a dialog on screen shows this text. */
    public static boolean shows(String text) {
        // getShownDialogs also lists dialogs that have since closed, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text))
                return true;
        return false;
    }

    /** Whether a text view under the view shows the text. */
    public static boolean shows(View view, String text) {
        // Exact match without trimming; contentEquals also compares styled text.
        return first(view, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText())) != null;
    }

    private static View first(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** The text of the latest toast. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens a tile of the menu (Profile): row, then its first or second image. */
    public static void openCategory(Activity main, int row, int image) {
        // Rows appear only after the list has been laid out.
        ShopRun.waitFor(() -> ((ViewGroup) main.findViewById(R.id.profileLv)).getChildAt(row) != null);
        ((ViewGroup) main.findViewById(R.id.profileLv)).getChildAt(row).findViewById(image).performClick();
        ShopRun.waitFor(() -> true);
    }

    /** Opens the basket (Orders tab) and waits for its lines and total. */
    public static void openBasket(Activity main) {
        tab(main, R.id.order);
        // Waits for the lines and the total, because they arrive separately.
        ShopRun.waitFor(() -> ((ViewGroup) main.findViewById(R.id.listOrder)).getChildCount() > 0
                && ((TextView) main.findViewById(R.id.finalPrice)).getText().length() > 0);
    }

    /** Sends the basket: notes, then delivery or take-away, then the confirmation; leaves the payment dialog open. */
    public static void send(Activity main, String notes, boolean takeAway) {
        // Order of dialogs: notes (its first EditText gets the text), then continue, delivery or
        // take-away, then send.
        main.findViewById(R.id.sendOrder).performClick();
        ((TextView) first(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(notes);
        click(main.getString(R.string.cont));
        dialog().findViewById(takeAway ? R.id.takeawayRadio : R.id.deliveryRadio).performClick();
        dialog().findViewById(R.id.confirm_pickup_type).performClick();
        click(main.getString(R.string.send));
    }

    /** Chooses cash or card in the payment dialog. */
    public static void pay(boolean card) {
        // Acts on the latest dialog, so the payment dialog from send() must still be the one on
        // top.
        dialog().findViewById(card ? R.id.cardRadio : R.id.cashRadio).performClick();
        dialog().findViewById(R.id.confirm_payment_method).performClick();
        ShopRun.waitFor(() -> true);
    }

    /** Taps a tab of the bottom bar. */
    public static void tab(Activity main, int id) {
        main.findViewById(id).performClick();
        ShopRun.waitFor(() -> true);
    }
}
