/*
 * Exercises Main's saved-address screens under Robolectric, starting from a user registered with
 * one or more coordinate pairs and saved as logged in before start. Helpers open the address list
 * from the settings tab, run SearchAddressActivity by hand and hand its result back to Main
 * through the activity controller. That is why the add and edit flows keep the controller returned
 * by AccountSteps.start. Row selection is read from the row background colour.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import activities.Main;
import activities.SearchAddressActivity;
import support.AccountSteps;
import support.ShopRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AccountSteps.text;
import static support.AccountSteps.text;

/** Jobs 23-26: the address list, adding and editing through the search, deleting, choosing the active address. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

    /**
     * Each array is a latitude, longitude pair; choosing the first address at start gives the
     * Omonia branch and the second gives Syntagma.
     */
    private static final double[] OMONIA = {37.9838, 23.7275}, SYNTAGMA = {37.9755, 23.7348};

    @Test
    public void listsTheSavedAddresses() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(OMONIA));
        Main main = AccountSteps.start().get();
        // One saved address means one row.
        RecyclerView list = openAddresses(main, 1);
        // The friendly name is shown upper-cased; the edit test turns "Home" into "HOME" the same
        // way.
        assertEquals("PLACE0", text(list.getChildAt(0), R.id.friendly));
        assertEquals("Street 0, Athina", text(list.getChildAt(0), R.id.address));
        // The only address is also the active one.
        assertTrue(selected(list.getChildAt(0)));
    }

    @Test
    public void addsAnAddressThroughTheSearch() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(OMONIA));
        // The controller is kept so backToMain can deliver the search result as a new intent.
        ActivityController<Main> c = AccountSteps.start();
        Main main = c.get();
        openAddresses(main, 1);
        main.findViewById(R.id.addBtn).performClick();
        backToMain(c, search(main, "Ermou 12"));
        ShopRun.waitFor(() -> main.findViewById(R.id.streetInput) != null);
        // The search for "Ermou 12" fills the street form with the street and postal code of the
        // found place.
        assertEquals("Ermou", text(main, R.id.streetInput));
        assertEquals("105 63", text(main, R.id.postalInput));
        // The first submit moves from the street form to the details form with the friendly-name
        // field.
        main.findViewById(R.id.submitAddressBtn).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.friendlyInput) != null);
        // The details form shows the found place as one line, number and city included.
        assertEquals("Ermou 12, Athina", text(main, R.id.addressInput));

        // Submitting with floor, bell and name empty is refused with the all-fields toast, and no
        // address is added.
        main.findViewById(R.id.submitAddressBtn).performClick();
        assertEquals(main.getString(R.string.all_fields), ShadowToast.getTextOfLatestToast());
        fill(main, "3", "Lo", "Work");
        main.findViewById(R.id.submitAddressBtn).performClick();
        // The new address is appended after the existing one, at index 1.
        RecyclerView list = waitForList(main, 2);
        assertEquals("Ermou 12, Athina", text(list.getChildAt(1), R.id.address));
        assertEquals(main.getString(R.string.address_submit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsAnAddressThroughTheSearch() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(OMONIA));
        ActivityController<Main> c = AccountSteps.start();
        Main main = c.get();
        // Editing row 0 opens the same details form under the edit title, before any search.
        openAddresses(main, 1).getChildAt(0).findViewById(R.id.edit).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.friendlyInput) != null);
        assertEquals(main.getString(R.string.edit_address), text(main, R.id.addressDetailsTitle));
        fill(main, "2", "Lo", "Home");
        // Tapping the address field starts the search again for a new location.
        main.findViewById(R.id.addressInput).performClick();
        backToMain(c, search(main, "Ermou 12"));
        ShopRun.waitFor(() -> main.findViewById(R.id.streetInput) != null);
        main.findViewById(R.id.submitAddressBtn).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.friendlyInput) != null);
        // The name typed before the search survives the round trip through it.
        assertEquals("Home", text(main, R.id.friendlyInput));
        main.findViewById(R.id.submitAddressBtn).performClick();
        RecyclerView list = waitForList(main, 1);
        // The row text changes later than the list appears, so the test polls for it.
        ShopRun.waitFor(() -> text(list.getChildAt(0), R.id.address).equals("Ermou 12, Athina"));
        assertEquals("HOME", text(list.getChildAt(0), R.id.friendly));
        assertEquals(main.getString(R.string.address_modify_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchStopsOutsideTheBranchesAndWithoutAPlace() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(OMONIA));
        Main main = AccountSteps.start().get();
        openAddresses(main, 1);
        main.findViewById(R.id.addBtn).performClick();
        // Skoufa 24 lies outside every branch: the search shows the no-service toast and starts
        // nothing back.
        SearchAddressActivity outside = search(main, "Skoufa 24");
        ShopRun.waitFor(() -> main.getString(R.string.no_service).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(outside).getNextStartedActivity());

        main.findViewById(R.id.addBtn).performClick();
        SearchAddressActivity none = search(main, "Nowhere street");
        // Cleared after the search, so the null check below sees only toasts from the submit.
        ShadowToast.reset();
        none.findViewById(R.id.submit_address).performClick();
        ShopRun.waitFor(() -> true);
        // With no place found, submit neither returns to Main nor shows a message.
        assertNull(shadowOf(none).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deletesAnAddress() throws Exception {
        // Two addresses, so Main asks at start which one to use.
        AccountSteps.loggedIn(AccountSteps.register(OMONIA[0], OMONIA[1], SYNTAGMA[0], SYNTAGMA[1]));
        Main main = AccountSteps.start().get();
        chooseAtStart(main, 0);
        RecyclerView list = openAddresses(main, 2);
        // Removes the first row; the alert must be confirmed before anything is deleted.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopRun.waitFor(() -> list.getChildCount() == 1);
        // Street 1 is the second address; once the active first one is gone, it becomes selected.
        assertEquals("Street 1, Athina", text(list.getChildAt(0), R.id.address));
        assertTrue(selected(list.getChildAt(0)));
        assertEquals(main.getString(R.string.address_remover_success), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopRun.waitFor(() -> list.getChildCount() == 0);
        // With no address left, both the order and favourites tabs are turned off.
        assertFalse(main.findViewById(R.id.order).isEnabled() || main.findViewById(R.id.favorites).isEnabled());
    }

    @Test
    public void choosesTheActiveAddress() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(OMONIA[0], OMONIA[1], SYNTAGMA[0], SYNTAGMA[1]));
        Main main = AccountSteps.start().get();
        // Choosing the second address at start makes Syntagma the branch and enables ordering.
        chooseAtStart(main, 1);
        ShopRun.waitFor(() -> text(main, R.id.substore_name).equals("Syntagma"));
        assertTrue(main.findViewById(R.id.order).isEnabled() && main.findViewById(R.id.favorites).isEnabled());

        RecyclerView list = openAddresses(main, 2);
        assertTrue(selected(list.getChildAt(1)));
        // Tapping a row makes it active at once with a toast, and the branch follows it.
        list.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.address_select_success), ShadowToast.getTextOfLatestToast());
        ShopRun.waitFor(() -> text(main, R.id.substore_name).equals("Omonia"));
    }

    @Test
    public void leavingTheMenuOfAnAddressOutsideEveryAreaWhileItLoads() {
        // The third pair, 40.64, 22.94, is the address outside every area.
        AccountSteps.loggedIn(AccountSteps.register(OMONIA[0], OMONIA[1], 40.64, 22.94));
        Main main = AccountSteps.start().get();
        ShopRun.waitFor(() -> dialogWithList() != null);
        ListView choices = dialogWithList().findViewById(R.id.list);
        // Picks the second entry of the start-up dialog, whose menu then starts loading.
        choices.performItemClick(choices.getChildAt(1), 1, 0);
        main.findViewById(R.id.settings).performClick();
        // Runs the tab switch now, so the settings screen replaces the menu before its reply
        // arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        long loaded = System.currentTimeMillis() + 2000;  // the menu's reply comes meanwhile
        ShopRun.waitFor(() -> System.currentTimeMillis() > loaded);
        // The settings screen, with its log-in button, must still be up once the late menu reply
        // is handled.
        assertTrue(main.findViewById(R.id.logInBtn).isShown());
    }

    /** Picks an address in Profile's select-address dialog, shown at start when there are several. */
    private static void chooseAtStart(Main main, int position) {
        // The dialog may take a moment to appear, and afterwards the profile list must have rows,
        // so both ends are polled.
        ShopRun.waitFor(() -> dialogWithList() != null);
        ListView choices = dialogWithList().findViewById(R.id.list);
        choices.performItemClick(choices.getChildAt(position), position, 0);
        ShopRun.waitFor(() -> dialogWithList() == null && main.findViewById(R.id.profileLv) != null
                && ((ViewGroup) main.findViewById(R.id.profileLv)).getChildCount() > 0);
    }

    private static Dialog dialogWithList() {
        // Returns the first shown dialog that holds a view with id list, or null; a dismissed
        // dialog is skipped.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.list) != null) return d;
        return null;
    }

    private static RecyclerView openAddresses(Main main, int rows) {
        // The addresses entry lives on the settings screen, so that tab is opened first.
        main.findViewById(R.id.settings).performClick();
        ShopRun.waitFor(() -> main.findViewById(R.id.addresses).isShown());
        main.findViewById(R.id.addresses).performClick();
        return waitForList(main, rows);
    }

    private static RecyclerView waitForList(Main main, int rows) {
        // Waits for both the fragment tagged addresses and an exact row count; any other count
        // keeps the wait going.
        ShopRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("addresses") != null
                && ((RecyclerView) main.findViewById(R.id.list)).getChildCount() == rows);
        return main.findViewById(R.id.list);
    }

    /** Starts the search the "+" or the address field started, types into the Places field, searches and submits. */
    private static SearchAddressActivity search(Main main, String place) {
        // Takes the intent Main started; it must target SearchAddressActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchAddressActivity.class.getName(), started.getComponent().getClassName());
        SearchAddressActivity activity = Robolectric.buildActivity(SearchAddressActivity.class, started).setup().get();
        // The autocomplete fragment's view holds the text field at child 0 and the search button
        // at child 1.
        ViewGroup field = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        ((EditText) field.getChildAt(0)).setText(place);
        field.getChildAt(1).performClick();
        activity.findViewById(R.id.submit_address).performClick();
        return activity;
    }

    /** Delivers the intent the search starts back to the running Main (singleTop), as the system would. */
    private static void backToMain(ActivityController<Main> main, SearchAddressActivity search) {
        Intent[] back = new Intent[1];
        // The one-slot array keeps the intent the lambda took, since each getNextStartedActivity
        // call removes one.
        ShopRun.waitFor(() -> (back[0] = shadowOf(search).getNextStartedActivity()) != null);
        assertTrue(search.isFinishing());
        // Pausing before newIntent and resuming after it mirrors how a running singleTop activity
        // receives the intent.
        main.pause().newIntent(back[0]).resume();
    }

    private static void fill(Main main, String floor, String bell, String friendly) {
        ((TextView) main.findViewById(R.id.floorInput)).setText(floor);
        ((TextView) main.findViewById(R.id.bellInput)).setText(bell);
        ((TextView) main.findViewById(R.id.friendlyInput)).setText(friendly);
    }

    private static boolean selected(View row) {
        // A row counts as selected only when its background is a plain colour drawable in dark
        // grey.
        return ((ColorDrawable) row.getBackground()).getColor() == Color.DKGRAY;
    }
}
