/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its caller (Orders notes dialog): a text field with an optional filter. Confirm runs the
 * filter; a rejected text shows the filter's error text and keeps the dialog open, an accepted one
 * closes the dialog and goes to the OnTextInputConfirmListener.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LovelyTextInputDialog extends LovelyBase<LovelyTextInputDialog> {

    public interface TextFilter {
        boolean check(String text);
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    private final EditText input;
    private final TextView error;
    private final Button negative;
    private final Button confirm;
    private TextFilter filter;
    private String errorText;

    public LovelyTextInputDialog(Context context) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(context);
        box.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        error = new TextView(context);
        error.setTextColor(0xFFD32F2F);
        error.setVisibility(View.GONE);
        box.addView(error);
        contentSlot.addView(box);
        negative = addButton();
        confirm = addButton();
    }

    public LovelyTextInputDialog setInputFilter(int errorRes, TextFilter filter) {
        this.errorText = context.getString(errorRes);
        this.filter = filter;
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(String text, final OnTextInputConfirmListener listener) {
        confirm.setText(text);
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (filter != null && !filter.check(text)) {
                    error.setText(errorText);
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                error.setVisibility(View.GONE);
                dismiss();
                if (listener != null) {
                    listener.onTextInputConfirmed(text);
                }
            }
        });
        return this;
    }

    public LovelyTextInputDialog setNegativeButton(String text, View.OnClickListener listener) {
        bindButton(negative, text, listener);
        return this;
    }
}
