package objects;

/**
 * The addresses of the services the app talks to, and the session's language.
 * The URLs default to the real services; the system property "shop.server" (for example
 * http://127.0.0.1:8080/) points all of them at one server on this machine instead.
 */
public class Params {

    private static final String BASE_LINK = "http://live.shopapp.example/qae/v1.2/json.asp?";
    private static final String PAY_SMARTUP_URL = "https://api.paysmartup.example/";
    private static final String VIVA_URL = "https://www.vivapayments.com/api/";
    private static final String PLACE_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json?";

    /**
     * Static, so one language holds for the whole process; it is 1 until setLangId is called.
     */
    private static int langId = 1;

    /**
     * Read on every call, so setting the property later redirects from then on. The value must end
     * with "/" because paths are appended to it.
     */
    private static String server() {
        return System.getProperty("shop.server");
    }

    public static String getBaseLink() {
        return server() == null ? BASE_LINK : server() + "json.asp?";
    }

    public static String getPaySmartupUrl() {
        return server() == null ? PAY_SMARTUP_URL : server() + "paysmartup/";
    }

    public static String getVivaURL() {
        return server() == null ? VIVA_URL : server() + "viva/";
    }

    public static String getPlaceDetailsUrl() {
        return server() == null ? PLACE_DETAILS_URL : server() + "maps/api/place/details/json?";
    }

    /**
     * True exactly when shop.server is set, so dev mode always goes with the server on this
     * machine.
     */
    public static boolean isDev() {
        return server() != null;
    }

    public static int getLangId() {
        return langId;
    }

    public static void setLangId(int id) {
        langId = id;
    }
}
