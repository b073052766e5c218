/*
 * Checks two paths into Main under Robolectric. Opening a push must make Main start itself again
 * and report the push's id to the server. In the five-star rating dialog, a high rating opens the
 * app's store page and a low one leads to a feedback mail. The rate helper builds the dialog as an
 * order would and taps it, and ratingBar finds its stars.
 */
package activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.quick.and.easy.demo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import angtrim.com.fivestarslibrary.FiveStarsDialog;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: Main opened from a push reports it (push_stat); job 30: rating the app after an order. */
@RunWith(RobolectricTestRunner.class)
public class PushAndRatingTest {

    @Test
    public void openedFromAPushSendsItsId() throws Exception {
        Main main = AccountSteps.start().get();
        // OneSignal calls the handler Main registered when the user opens a push.
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = new OSNotification();
        opened.notification.payload = new OSNotificationPayload();
        opened.notification.payload.additionalData = new JSONObject("{\"notification_id\":42}");
        // Reads OneSignal's registered open handler by reflection and calls it directly, so no
        // real push is needed.
        OneSignal.NotificationOpenedHandler handler =
                ReflectionHelpers.getField(OneSignal.getCurrentOrNewInitBuilder(), "mNotificationOpenedHandler");
        handler.notificationOpened(opened);
        // The handler starts an activity from Main; taking the intent here also removes it from
        // the shadow's queue.
        Intent start = shadowOf(main).getNextStartedActivity();

        // Builds a fresh Main from that intent, as the system would when the push is opened.
        Robolectric.buildActivity(Main.class, start).setup();
        // Counts are kept per notification id, keyed by the string "42";
        // Integer.valueOf(1).equals(...) stays false rather than throwing while the key is still
        // missing.
        ShopRun.waitFor(() -> Integer.valueOf(1).equals(((Map<?, ?>) OrderSteps.kept("pushStats")).get("42")));
    }

    @Test
    public void fiveStarsOpenTheStorePage() throws Exception {
        Main main = AccountSteps.start().get();
        rate(main, 5);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Five stars is above the upper bound of 4 set in rate, so the store page of this package
        // is opened.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void fewStarsAskForFeedbackByMail() throws Exception {
        Main main = AccountSteps.start().get();
        // Two stars is within the upper bound of 4, so Main, as the negative-review listener,
        // shows the feedback dialog instead.
        rate(main, 2);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.feedback_title), shadowOf(feedback).getTitle().toString());
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it took, since each
        // getNextStartedActivity call consumes one.
        ShopRun.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent chooser = started[0];
        // The started intent is a chooser; the mail intent sits in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("dev@shopapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Shows the rating dialog as Orders does after an order (its second time) and rates. */
    private static void rate(Main main, int stars) {
        // Built and shown twice because of showAfter(2); the dialog is expected only after the
        // second call.
        for (int i = 0; i < 2; i++) {
            new FiveStarsDialog(main, main.getPackageName())
                    .setRateText(main.getString(R.string.rate_body))
                    .setTitle(main.getString(R.string.rate_title))
                    .setForceMode(false)
                    .setUpperBound(4)
                    .setPositiveButtonText(main.getString(android.R.string.ok))
                    .setNegativeButtonText(main.getString(R.string.rate_not_now))
                    .setNeverButtonText(main.getString(R.string.rate_never))
                    .setStarColor(main.getResources().getColor(R.color.discount_price))
                    .setNegativeReviewListener(main)
                    .setReviewListener(main)
                    .showAfter(2);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stars are found by walking the dialog's whole view tree, since the bar has no id
        // used here.
        ratingBar(dialog.getWindow().getDecorView()).setRating(stars);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopRun.waitFor(() -> true);
    }

    /**
     * Depth-first search of the view tree: returns the first RatingBar in child order, or null
     * when the tree holds none.
     */
    private static RatingBar ratingBar(View view) {
        if (view instanceof RatingBar) return (RatingBar) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RatingBar found = ratingBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
