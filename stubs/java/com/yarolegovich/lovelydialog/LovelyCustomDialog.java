/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its callers (Orders pickup-type and payment-method dialogs): shows the caller's own view
 * under the top bar; setListener wires a click listener to a view inside it, optionally closing
 * the dialog. Here configureView receives that custom view, which sits four levels below the
 * dialog's root (custom view -> holder -> content slot -> body -> root LinearLayout, whose first
 * child is the top bar LinearLayout), as Orders' configurator expects.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class LovelyCustomDialog extends LovelyBase<LovelyCustomDialog> {

    private final FrameLayout holder;
    private View customView;
    private final List<Object[]> listeners = new ArrayList<>();

    public LovelyCustomDialog(Context context) {
        super(context);
        holder = new FrameLayout(context);
        contentSlot.addView(holder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public LovelyCustomDialog setView(View view) {
        holder.removeAllViews();
        customView = view;
        holder.addView(view);
        for (Object[] l : listeners) {
            wire((Integer) l[0], (Boolean) l[1], (View.OnClickListener) l[2]);
        }
        return this;
    }

    public LovelyCustomDialog setListener(int viewId, boolean closeOnClick, View.OnClickListener listener) {
        listeners.add(new Object[]{viewId, closeOnClick, listener});
        wire(viewId, closeOnClick, listener);
        return this;
    }

    private void wire(int viewId, final boolean closeOnClick, final View.OnClickListener listener) {
        View target = customView == null ? null : customView.findViewById(viewId);
        if (target == null) {
            return;
        }
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOnClick) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    protected View configuredView() {
        return customView != null ? customView : card;
    }
}
