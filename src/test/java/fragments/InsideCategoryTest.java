/*
 * Robolectric tests of a category's products as a guest: pick the first branch from the substores
 * list, open the first category, then read the pager and the list. The first test walks the pager
 * and the list and checks that they stay in step. The second edits the kept data so the first
 * product is free, then checks that the price label hides for it and comes back on the next page.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static support.AccountSteps.text;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.Main;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

/** The products of a category: the pager and the list. */
@RunWith(RobolectricTestRunner.class)
public class InsideCategoryTest {

    @Test
    public void showsTheProductsOfACategoryInThePagerAndTheList() {
        Main main = AccountSteps.start().get();
        // A guest has no branch, so one of the three listed branches must be picked before
        // categories appear.
        ShopRun.waitFor(() -> ((ListView) main.findViewById(R.id.substores)).getChildCount() == 3);
        ((ListView) main.findViewById(R.id.substores)).getChildAt(0).performClick();
        OrderSteps.openCategory(main, 0, R.id.catImage1);

        ShopRun.waitFor(() -> "Μαργαρίτα".equals(text(main, R.id.itemTx)));
        assertEquals("Πίτσες", text(main, R.id.categoryTitle));
        // String.format uses the default locale, as the expected text must match the app's own
        // formatting.
        assertEquals(String.format("%.2f€", 8.0), text(main, R.id.priceTx));
        ViewPager pager = main.findViewById(R.id.insideCategoryPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals("Πεπερόνι", text(main, R.id.itemTx));
        assertEquals(String.format("%.2f€", 9.5), text(main, R.id.priceTx));

        RecyclerView list = main.findViewById(R.id.listCategoryItems);
        ShopRun.waitFor(() -> list.getChildCount() > 0);
        // The list holds the same three products as the pager.
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Clicking a list row moves the pager to that product, here back to page 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Μαργαρίτα", text(main, R.id.itemTx));
    }

    @Test
    public void showsThePriceAgainAfterAFreeProduct() throws Exception {
        // The data object is changed in place before Main starts, so the screen loads the free
        // price.
        JsonObject margherita = ((JsonObject) OrderSteps.kept("data")).getAsJsonArray("products").get(0).getAsJsonObject();
        margherita.addProperty("price", "0.00");
        try {
            Main main = AccountSteps.start().get();
            ShopRun.waitFor(() -> ((ListView) main.findViewById(R.id.substores)).getChildCount() == 3);
            ((ListView) main.findViewById(R.id.substores)).getChildAt(0).performClick();
            OrderSteps.openCategory(main, 0, R.id.catImage1);
            ShopRun.waitFor(() -> "Μαργαρίτα".equals(text(main, R.id.itemTx)));
            // INVISIBLE, not GONE, so the label keeps its space in the layout.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.priceTx).getVisibility());
            ((ViewPager) main.findViewById(R.id.insideCategoryPager)).setCurrentItem(1);
            assertEquals(View.VISIBLE, main.findViewById(R.id.priceTx).getVisibility());
        } finally {
            // The object was changed in place and the first test expects 8.00€, so the old price
            // is put back even if an assertion fails.
            margherita.addProperty("price", "8.00");
        }
    }
}
