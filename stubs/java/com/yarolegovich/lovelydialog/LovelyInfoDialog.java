/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its callers (Orders, Profile): a message dialog with one confirm button that closes it.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.Button;

public class LovelyInfoDialog extends LovelyBase<LovelyInfoDialog> {

    private final Button confirm;

    public LovelyInfoDialog(Context context) {
        super(context);
        confirm = addButton();
        bindButton(confirm, context.getString(android.R.string.ok), null);
    }

    public LovelyInfoDialog setConfirmButtonText(int textRes) {
        confirm.setText(textRes);
        return this;
    }

    public LovelyInfoDialog setConfirmButtonColor(int color) {
        confirm.setTextColor(color);
        return this;
    }
}
