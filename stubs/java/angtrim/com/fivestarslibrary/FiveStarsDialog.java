/*
 * Stand-in for the FiveStarsDialog library (angtrim.com.fivestarslibrary), written for this
 * project from its callers (Orders after an order, Main's listeners and its re-enable code):
 * a "rate the app" dialog with a 5-star RatingBar.
 *
 * State lives in the SharedPreferences named after context.getPackageName() (shared with Main):
 *   "disabled"    boolean  true: never show again (set by "never" and after a rating)
 *   "numOfAccess" int      how many times showAfter(...) was reached
 * Positive button: stars > upperBound -> ReviewListener.onReview(stars) (or the Play Store page
 * when none is set); otherwise NegativeReviewListener.onNegativeReview(stars) (or an e-mail to the
 * support address when none is set). Negative ("not now") only closes. Force mode is kept but,
 * as with the app's value (false), changes nothing here.
 */
package angtrim.com.fivestarslibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FiveStarsDialog {

    static final String KEY_DISABLED = "disabled";
    static final String KEY_NUM_OF_ACCESS = "numOfAccess";

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences prefs;
    private String rateText;
    private String title;
    private boolean forceMode;
    private int upperBound = 3;
    private String positiveText;
    private String negativeText;
    private String neverText;
    private int starColor;
    private boolean starColorSet;
    private NegativeReviewListener negativeReviewListener;
    private ReviewListener reviewListener;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.positiveText = context.getString(android.R.string.ok);
        this.negativeText = context.getString(android.R.string.cancel);
        this.neverText = "Never";
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setPositiveButtonText(String text) {
        this.positiveText = text;
        return this;
    }

    public FiveStarsDialog setNegativeButtonText(String text) {
        this.negativeText = text;
        return this;
    }

    public FiveStarsDialog setNeverButtonText(String text) {
        this.neverText = text;
        return this;
    }

    public FiveStarsDialog setStarColor(int color) {
        this.starColor = color;
        this.starColorSet = true;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener listener) {
        this.reviewListener = listener;
        return this;
    }

    /** Counts this call; shows the dialog once the count reaches n, unless rating is disabled. */
    public void showAfter(int n) {
        if (prefs.getBoolean(KEY_DISABLED, false)) {
            return;
        }
        int count = prefs.getInt(KEY_NUM_OF_ACCESS, 0) + 1;
        prefs.edit().putInt(KEY_NUM_OF_ACCESS, count).apply();
        if (count >= n) {
            show();
        }
    }

    private void show() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, 0);
        TextView text = new TextView(context);
        text.setText(rateText);
        box.addView(text);
        final RatingBar bar = new RatingBar(context);
        bar.setNumStars(5);
        bar.setStepSize(1f);
        if (starColorSet) {
            bar.setProgressTintList(ColorStateList.valueOf(starColor));
        }
        box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(box)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rated((int) bar.getRating());
                    }
                })
                .setNegativeButton(negativeText, null)
                .setNeutralButton(neverText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disable();
                    }
                })
                .show();
    }

    private void rated(int stars) {
        disable();
        if (stars > upperBound) {
            if (reviewListener != null) {
                reviewListener.onReview(stars);
            } else {
                open(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
            }
        } else {
            if (negativeReviewListener != null) {
                negativeReviewListener.onNegativeReview(stars);
            } else {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                open(mail);
            }
        }
    }

    private void open(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing to rate with on this device
        }
    }

    private void disable() {
        prefs.edit().putBoolean(KEY_DISABLED, true).apply();
    }
}
