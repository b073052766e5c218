/*
 * Stand-in for the FiveStarsDialog library (angtrim.com.fivestarslibrary), written for this
 * project: called with a rating at or below the dialog's upper bound.
 */
package angtrim.com.fivestarslibrary;

public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
