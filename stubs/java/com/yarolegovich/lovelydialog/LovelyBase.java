/*
 * Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written for this project
 * from its callers (Orders, Profile, VivaCancel). Shared base of the five dialogs: a plain
 * android.app.Dialog whose views are built in code (no XML, no app R).
 *
 * View tree (the callers' configurators rely on it):
 *   card LinearLayout (vertical)                    <- configureView(...) gets this
 *     0: topBar LinearLayout (coloured)             <- the child the configurators pad
 *          icon ImageView
 *          titleRow LinearLayout
 *            title TextView                         <- configureTitleView(...) gets this;
 *                                                      title.getParent() x3 == card
 *     1: body LinearLayout
 *          message TextView
 *          contentSlot FrameLayout                  <- each dialog's own content goes here
 *     2: buttonRow LinearLayout
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class LovelyBase<T extends LovelyBase<T>> {

    protected final Context context;
    protected final LinearLayout card;
    protected final LinearLayout topBar;
    protected final ImageView icon;
    protected final TextView title;
    protected final TextView message;
    protected final FrameLayout contentSlot;
    protected final LinearLayout buttonRow;

    private Dialog dialog;
    private boolean cancelable = true;
    private ViewConfigurator<View> viewConfigurator;
    private ViewConfigurator<TextView> titleConfigurator;

    LovelyBase(Context context) {
        this.context = context;
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);

        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setGravity(Gravity.CENTER_HORIZONTAL);
        topBar.setBackgroundColor(0xFF3F51B5);
        topBar.setPadding(dp(16), dp(16), dp(16), dp(16));
        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        topBar.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER);
        title = new TextView(context);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFFFFFFFF);
        title.setVisibility(View.GONE);
        titleRow.addView(title);
        topBar.addView(titleRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(topBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(4));
        message = new TextView(context);
        message.setTextSize(16);
        message.setVisibility(View.GONE);
        body.addView(message);
        contentSlot = new FrameLayout(context);
        body.addView(contentSlot, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.END);
        buttonRow.setPadding(dp(8), 0, dp(8), dp(8));
        card.addView(buttonRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    protected int dp(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A flat text button in the button row, hidden until it gets a text. */
    protected Button addButton() {
        Button b = new Button(context);
        b.setBackgroundColor(0x00000000);
        b.setVisibility(View.GONE);
        buttonRow.addView(b);
        return b;
    }

    /** Shows the button with this text; a click closes the dialog, then calls the listener. */
    protected void bindButton(Button b, CharSequence text, final View.OnClickListener listener) {
        b.setText(text);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /** The view handed to configureView; the custom dialog overrides it. */
    protected View configuredView() {
        return card;
    }

    public T setTopColor(int color) {
        topBar.setBackgroundColor(color);
        return self();
    }

    public T setTopTitle(String text) {
        title.setText(text);
        title.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return self();
    }

    public T setTopTitle(int textRes) {
        return setTopTitle(context.getString(textRes));
    }

    public T setTopTitleColor(int color) {
        title.setTextColor(color);
        return self();
    }

    public T setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
        return self();
    }

    public T setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        icon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        return self();
    }

    public T setIconTintColor(int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return self();
    }

    public T setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return self();
    }

    public T setMessage(int textRes) {
        return setMessage(context.getString(textRes));
    }

    public T setMessageGravity(int gravity) {
        message.setGravity(gravity);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return self();
    }

    public T configureView(ViewConfigurator<View> configurator) {
        this.viewConfigurator = configurator;
        return self();
    }

    public T configureTitleView(ViewConfigurator<TextView> configurator) {
        this.titleConfigurator = configurator;
        return self();
    }

    /** Builds the window on the first call (then runs the configurators) and shows it. */
    public Dialog show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(card);
            if (viewConfigurator != null) {
                viewConfigurator.configureView(configuredView());
            }
            if (titleConfigurator != null) {
                titleConfigurator.configureView(title);
            }
        }
        dialog.setCancelable(cancelable);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
