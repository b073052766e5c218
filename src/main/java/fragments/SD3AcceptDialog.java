/*
 * Dialog that shows markup passed in at creation inside a WebView with JavaScript enabled, and
 * tells a listener when the page navigates to about:about. newInstance stores the markup in the
 * arguments bundle, onCreate reads it back, and onCreateDialog wraps it with WebTools and loads
 * it. The listener is kept only in a field and is set separately through setRedirectListener.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quick.and.easy.demo.R;

import utilities.WebTools;

public class SD3AcceptDialog extends DialogFragment {

    private final static String ARG_MARKUP = "ARG_MARKUP";

    private WebView webView3DS;

    private String markup;

    private SD3RedirectListener redirectListener;

    /**
     * Putting the markup in the arguments rather than a field lets it survive the fragment being
     * recreated.
     */
    public static SD3AcceptDialog newInstance(String markup) {
        SD3AcceptDialog sd3AcceptDialog = new SD3AcceptDialog();
        Bundle arguments = new Bundle();

        arguments.putString(ARG_MARKUP, markup);

        sd3AcceptDialog.setArguments(arguments);

        return sd3AcceptDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            markup = getArguments().getString(ARG_MARKUP);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View sd3WebViewLayout = requireActivity().getLayoutInflater().inflate(R.layout.fragment_sd3_accept_dialog, null);

        webView3DS = sd3WebViewLayout.findViewById(R.id.wb_sd3);
        webView3DS.getSettings().setJavaScriptEnabled(true);
        webView3DS.getSettings().setNeedInitialFocus(true);
        webView3DS.setFocusable(true);
        // Backslashes are removed from the markup before it is wrapped into a full page.
        String htmlResp = WebTools.getIndexHtmlWithContent(markup.replace("\\", ""), true);
        // loadData is told the data is base64-encoded, so htmlResp must already be in that form.
        webView3DS.loadData(htmlResp, "text/html", "base64");
        webView3DS.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the exact URL about:about is intercepted, and only while a listener is set;
                // every other navigation returns false and loads in the WebView as normal.
                if (url.equals("about:about")) {
                    if (redirectListener != null) {
                        redirectListener.onRedirect();

                        return true;
                    }
                }

                return false;
            }
        });

        builder.setView(sd3WebViewLayout);

        return builder.create();
    }

    /**
     * Must be set before the page reaches about:about; with no listener that navigation simply
     * loads.
     */
    public void setRedirectListener(SD3RedirectListener redirectListener) {
        this.redirectListener = redirectListener;
    }

    public interface SD3RedirectListener {
        void onRedirect();
    }
}
