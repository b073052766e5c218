/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its caller (Orders confirm dialog): a list of check boxes; the confirm button closes the
 * dialog and reports the ticked positions and items (in list order) to the listener.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LovelyChoiceDialog extends LovelyBase<LovelyChoiceDialog> {

    public interface OnItemsSelectedListener<T> {
        void onItemsSelected(List<Integer> positions, List<T> items);
    }

    private final LinearLayout list;
    private final Button confirm;

    public LovelyChoiceDialog(Context context) {
        super(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        contentSlot.addView(list);
        confirm = addButton();
        confirm.setText(android.R.string.ok);
        confirm.setVisibility(View.VISIBLE);
    }

    public <T> LovelyChoiceDialog setItemsMultiChoice(final T[] items, final OnItemsSelectedListener<T> listener) {
        list.removeAllViews();
        final CheckBox[] boxes = new CheckBox[items.length];
        for (int i = 0; i < items.length; i++) {
            boxes[i] = new CheckBox(context);
            boxes[i].setText(String.valueOf(items[i]));
            list.addView(boxes[i]);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> positions = new ArrayList<>();
                List<T> picked = new ArrayList<>();
                for (int i = 0; i < boxes.length; i++) {
                    if (boxes[i].isChecked()) {
                        positions.add(i);
                        picked.add(items[i]);
                    }
                }
                dismiss();
                if (listener != null) {
                    listener.onItemsSelected(positions, picked);
                }
            }
        });
        return this;
    }

    public LovelyChoiceDialog setConfirmButtonText(int textRes) {
        confirm.setText(textRes);
        return this;
    }
}
