/*
 * Drives Main under Robolectric through three starts and checks each. The first is the very first
 * run, with its language choice, terms and splash. The second has a store discount period with a
 * start but no end. The third has a saved user who is logged in again without being asked and gets
 * the branch of his address.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quick.and.easy.demo.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import objects.User;
import standin.ShadowLoadingWebView;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;
import utilities.Tools;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)  // the first run first: OneSignal keeps its state for the whole JVM
public class MainTest {

    @Test
    public void firstRunAsksLanguageAndTermsThenShowsTheBranches() {
        // Called before Main is built, only for its side effect; its return value is not used
        // here.
        ShopRun.server();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(ReflectionHelpers.getField(main, "status"));  // no notification consent before the terms
        for (int tab : new int[]{R.id.profile, R.id.map, R.id.favorites, R.id.order, R.id.settings}) {
            assertTrue(main.findViewById(tab).isShown());
        }

        // The language dialog shows only after setup, so the test polls for it instead of reading
        // it at once.
        ShopRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.languageListMain) != null);
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.languageListMain);
        assertEquals(2, languages.getCount());
        // Picks the second of the two languages; the terms URL checked below ends in terms_en, so
        // this entry is English.
        languages.performItemClick(languages.getChildAt(1), 1, 1);

        ShopRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("action=terms_en"));
        terms.findViewById(R.id.ok).performClick();

        ShopRun.waitFor(() -> main.fullScreenView.isShown() && main.fullScreenView.hasOnClickListeners());  // the splash
        main.fullScreenView.performClick();
        // Three rows are the branches listed after the splash; with none chosen, the header asks
        // for one and the order tab stays off.
        ShopRun.waitFor(() -> ((ListView) main.findViewById(R.id.substores)).getChildCount() == 3);
        assertEquals(main.getString(R.string.choose_substore), AccountSteps.text(main, R.id.substore_name));
        assertFalse(main.findViewById(R.id.order).isEnabled());
        SharedPreferences prefs = main.getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE);
        // Reads with a default of true, so a missing key fails just as a true one would; the
        // first-run flag must have been written as false.
        assertFalse(prefs.getBoolean("firstTime", true));

        ((ListView) main.findViewById(R.id.substores)).getChildAt(0).performClick();  // the menu in the language chosen
        // The first branch's menu comes in English, the language picked above.
        ShopRun.waitFor(() -> "Pizzas".equals(AccountSteps.text(main, R.id.catText1)));
    }

    @Test
    public void startsWhenTheDiscountPeriodHasNoEnd() throws Exception {
        // Edits the store data kept by OrderSteps in place; the finally block restores the empty
        // start even when the wait fails, so later tests see the usual store.
        JsonObject store = ((JsonObject) OrderSteps.kept("data")).getAsJsonObject("store");
        store.addProperty("discount_period_start", "2026-01-01 00:00:00");
        try {
            Main main = AccountSteps.start().get();
            ShopRun.waitFor(() -> ((ListView) main.findViewById(R.id.substores)).getChildCount() == 3);
        } finally {
            store.addProperty("discount_period_start", "");
        }
    }

    @Test
    public void savedUserIsLoggedInSilentlyAndGetsTheMenuOfHisAddress() throws Exception {
        User registered = AccountSteps.register(37.9838, 23.7275);
        // Stores language id 2 before start; the last check expects the account on the server to
        // end up with the same id.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE).edit().putInt("languagId", 2).commit();
        // The saved copy knows nothing of the address yet: the log-in at start brings it.
        AccountSteps.loggedIn(new User(0, registered.getUsername(), registered.getPassword(), "", "", "", "", ""));

        Main main = AccountSteps.start().get();

        // Both the branch name and the profile list must be filled before the order tab is
        // checked.
        ShopRun.waitFor(() -> "Omonia".equals(AccountSteps.text(main, R.id.substore_name))
                && ((ListView) main.findViewById(R.id.profileLv)).getCount() > 0);
        assertTrue(main.findViewById(R.id.order).isEnabled());
        User saved = (User) Tools.loadObj(main, "User");
        // The saved copy had empty names, so "Anna" and the single address can only come from the
        // log-in reply written back to storage.
        assertEquals("Anna", saved.getFirst_name());
        assertEquals(1, saved.getAddresses().size());
        ShopRun.waitFor(() -> (int) OrderSteps.account(registered, "language_id") == 2);  // his language for the pushes
    }
}
