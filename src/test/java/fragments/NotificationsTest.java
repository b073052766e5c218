/*
 * Robolectric test of Settings → Notifications for a newly registered user: it opens the inbox and
 * checks the single message and the format of its date.
 */
package fragments;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.Main;
import support.AccountSteps;
import support.ShopRun;

import static org.junit.Assert.assertTrue;

/** Job 27: Settings -> Notifications lists the user's messages (user_messages). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void showsTheInbox() throws Exception {
        AccountSteps.loggedIn(AccountSteps.register(37.9838, 23.7275));
        Main main = AccountSteps.start().get();
        main.findViewById(R.id.settings).performClick();
        // The notifications entry is clicked only once the settings screen shows it.
        ShopRun.waitFor(() -> main.findViewById(R.id.notifications).isShown());
        main.findViewById(R.id.notifications).performClick();
        // A new user has exactly one message, so the test waits for that one row.
        ShopRun.waitFor(() -> ((RecyclerView) main.findViewById(R.id.notificationsList)).getChildCount() == 1);
        RecyclerView list = main.findViewById(R.id.notificationsList);
        // The welcome message the server keeps for every new user.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.message)).getText().toString().contains("Quick & Easy"));
        String date = ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString();
        // Expects a one- or two-digit day, a word for the month, a four-digit year and hh:mm:ss.
        // Passing date as the failure message shows the actual text.
        assertTrue(date, date.matches("\\d{1,2} \\S+ \\d{4} \\d{2}:\\d{2}:\\d{2}"));
    }
}
