package fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.Main;
import support.AccountSteps;
import support.ShopRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.AccountSteps.text;

/** Job 29: the branches on the map tab: the list, calling a branch, opening its menu from the list and, as a guest, from its marker. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void listsCallsAndOpensABranch() throws Exception {
        Main main = AccountSteps.start().get();
        main.findViewById(R.id.map).performClick();
        // Runs the tab's fragment transaction now, so the views below exist before they are looked
        // up.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.mapView).performClick();  // before the map has come
        // The list button appears only once the map screen is built.
        ShopRun.waitFor(() -> main.findViewById(R.id.listView) != null);
        main.findViewById(R.id.listView).performClick();
        ListView list = main.findViewById(R.id.substores);
        // Three branches; the rows the screen has room for are laid out.
        ShopRun.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3 && list.getChildCount() > 1);
        // Row 1 is Syntagma; the rows follow the branch order Omonia, Syntagma, Kifisia.
        View syntagma = list.getChildAt(1);
        assertEquals("Syntagma", text(syntagma, R.id.title));

        syntagma.findViewById(R.id.call).performClick();
        // ACTION_DIAL only opens the dialer with the number; no call is placed.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2107654321", dial.getDataString());

        syntagma.findViewById(R.id.menu).performClick();
        ShopRun.waitFor(() -> text(main, R.id.substore_name).equals("Syntagma"));

        // A guest taps a branch's marker: the popup offers its menu, the ticker asks to log in.
        main.findViewById(R.id.map).performClick();
        // The map arrives later than its fragment, so wait for both before reading markers.
        ShopRun.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof Map
                && ((Map) main.getSupportFragmentManager().findFragmentById(R.id.content_layout)).getMap() != null);
        GoogleMap map = ((Map) main.getSupportFragmentManager().findFragmentById(R.id.content_layout)).getMap();
        assertEquals(3, map.getMarkers().size());
        // Marker 2 is Kifisia, the third branch.
        map.performMarkerClick(map.getMarkers().get(2));
        assertEquals("Kifisia", text(main, R.id.substore_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.substore_menu).getVisibility());
        // No user is logged in in this test, so the ticker asks the customer to log in.
        assertEquals(main.getString(R.string.not_logged_in_ticker), text(main, R.id.scrollingText));
        main.findViewById(R.id.substore_menu).performClick();
        ShopRun.waitFor(() -> text(main, R.id.substore_name).equals("Kifisia"));
    }
}
