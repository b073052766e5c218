/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its callers: a dialog hands one of its views to this callback once the views are built.
 */
package com.yarolegovich.lovelydialog;

import android.view.View;

public interface ViewConfigurator<T extends View> {
    void configureView(T view);
}
