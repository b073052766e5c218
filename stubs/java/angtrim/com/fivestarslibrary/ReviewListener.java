/*
 * Stand-in for the FiveStarsDialog library (angtrim.com.fivestarslibrary), written for this
 * project: called with a rating above the dialog's upper bound.
 */
package angtrim.com.fivestarslibrary;

public interface ReviewListener {
    void onReview(int stars);
}
