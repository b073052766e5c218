/*
 * Wraps the given markup in a fixed HTML page by replacing the CONTENT marker and, when asked,
 * Base64-encodes the page without padding.
 */
package utilities;

import android.util.Base64;

public class WebTools {

    public static final String CONTENT = "<!-- ::CONTENT:: -->";

    public static String getIndexHtmlWithContent(String content, boolean encodeBase64) {
        String html = getScaffoldIndexHtml();
        html = html.replace(CONTENT, content);

        if (encodeBase64) {
            // getBytes uses the platform default charset. Without NO_WRAP, the output also gets a
            // line break every 76 characters.
            return Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        }

        return html;
    }

    public static String getScaffoldIndexHtml() {
        return "<!doctype html>" +
                "<html>" +
                "   <head>" +
                "       <title>Legal Stuff</title>" +
                "   </head>" +
                "   <body>" +
                "       " + CONTENT +
                "   </body>" +
                "</html>";
    }
}
