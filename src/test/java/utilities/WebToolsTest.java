package utilities;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebToolsTest {

    /** The 3-D Secure markup is wrapped in the page and handed to the WebView as Base64. */
    @Test
    public void wrapsMarkupInThePageAsBase64() {
        // Decoding undoes the Base64, so the comparison sees the page as the WebView gets it.
        String page = new String(Base64.decode(WebTools.getIndexHtmlWithContent("<form id=\"acs\"></form>", true), Base64.DEFAULT));

        // Expected: the scaffold with the CONTENT marker replaced by the markup and nothing else.
        assertEquals(WebTools.getScaffoldIndexHtml().replace(WebTools.CONTENT, "<form id=\"acs\"></form>"), page);
    }
}
