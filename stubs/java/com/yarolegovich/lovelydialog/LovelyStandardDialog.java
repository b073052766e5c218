/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its callers (Orders, VivaCancel): a dialog with a coloured top bar, a message and up to
 * three buttons (negative, neutral, positive). A button click closes the dialog, then calls its
 * listener.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class LovelyStandardDialog extends LovelyBase<LovelyStandardDialog> {

    private final Button negative;
    private final Button neutral;
    private final Button positive;

    public LovelyStandardDialog(Context context) {
        super(context);
        negative = addButton();
        neutral = addButton();
        positive = addButton();
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        bindButton(positive, text, listener);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(context.getString(textRes), listener);
    }

    public LovelyStandardDialog setNeutralButton(String text, View.OnClickListener listener) {
        bindButton(neutral, text, listener);
        return this;
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        bindButton(negative, text, listener);
        return this;
    }
}
