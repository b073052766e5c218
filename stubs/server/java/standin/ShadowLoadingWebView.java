// The host's part of a WebView under Robolectric, which has no web engine: a page that the app loads
// by URL is reported finished to its WebViewClient, as the engine would once it had loaded it.
// Used by the start command and the tests (@Config(shadows = ShadowLoadingWebView.class)).
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        // Only onPageFinished is sent; a real WebView calls onPageStarted first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(webView, url);
                }
            }
        });
    }
}
