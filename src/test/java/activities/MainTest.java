package activities;

import static org.junit.Assert.assertTrue;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsWithItsTabBar() {
        support.ShopRun.server();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        for (int tab : new int[]{R.id.profile, R.id.map, R.id.favorites, R.id.order, R.id.settings}) {
            assertTrue(main.findViewById(tab).isShown());
        }
    }
}
