/*
 * Stand-in for the LoadToast library (net.steamcrafted.loadtoast), written for this project from
 * its caller (Orders, while an order is sent): a small text overlay added on top of the activity's
 * content (android.R.id.content). success() / error() colour it green / red and remove it shortly
 * after.
 */
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadToast {

    private static final long REMOVE_DELAY_MS = 1000;

    private final Activity activity;
    private final TextView view;

    public LoadToast(Context context) {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        activity = (Activity) c;
        view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        view.setPadding(2 * pad, pad, 2 * pad, pad);
        view.setBackgroundColor(0xFF424242);
        view.setTextColor(0xFFFFFFFF);
        view.setVisibility(View.GONE);
    }

    public LoadToast setTranslationY(int px) {
        view.setTranslationY(px);
        return this;
    }

    public LoadToast setText(String text) {
        view.setText(text);
        return this;
    }

    /**
     * Adds and shows a plain text label only, while LoadToast itself draws a spinning progress
     * circle beside the text, and its success() and error() animate a check mark or a cross where
     * here they only recolour the background.
     */
    public LoadToast show() {
        if (view.getParent() == null && activity != null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            }
        }
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public void success() {
        finish(0xFF43A047);
    }

    public void error() {
        finish(0xFFE53935);
    }

    private void finish(int color) {
        view.setBackgroundColor(color);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }, REMOVE_DELAY_MS);
    }
}
