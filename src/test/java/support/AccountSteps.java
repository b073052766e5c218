package support;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quick.and.easy.demo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import activities.Main;
import objects.Address;
import objects.GeneralObject;
import objects.Params;
import objects.StartObject;
import objects.User;
import requests.GetStartData;
import utilities.Tools;

/** Steps of the account and menu jobs: a user on the stand-in server, the app started past its first run. */
public final class AccountSteps {

    /**
     * Together with the nanoTime remainder this keeps usernames distinct among all users on the
     * one shared server.
     */
    private static int next;

    private AccountSteps() {
    }

    /** Starts Main past the first run (terms accepted) and waits until the splash has made way for a live tab bar. */
    public static ActivityController<Main> start() {
        ShopRun.server();
        // Without these flags the app would take its first-run path instead of reaching the tab
        // bar.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE).edit()
                .putBoolean("firstTime", false).putInt("accepted_terms_version_number", 1).commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        ShopRun.waitFor(() -> {
            // Clicks only once the splash has a listener, because it cannot be skipped before
            // then.
            if (main.fullScreenView.hasOnClickListeners()) main.fullScreenView.performClick();  // a tap skips the splash
            // Ready only when the splash is gone and the Settings tab answers clicks.
            return main.fullScreenView.getVisibility() == View.GONE && main.findViewById(R.id.settings).hasOnClickListeners();
        });
        return controller;
    }

    /** A new user registered on the server (password "secret1") with an address at each (lat, lon) pair, as the app keeps it (MD5 password). */
    public static User register(double... latLon) {
        ShopRun.server();
        // The server gets the MD5 hash, the same form the app saves.
        String name = "user" + (++next) + "x" + System.nanoTime() % 100000, password = Tools.md5("secret1");
        call("action", "user_add", "username", name, "password", password,
                "first_name", "Anna", "last_name", "Papa", "email", name + "@mail.example", "mobile_phone", "6900000000",
                "phone", "2100000000", "store_id", "1");
        // latLon holds (lat, lon) pairs: register(37.9755, 23.7348) adds one address, "Street 0,
        // Athina". No arguments gives no address, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < latLon.length; i += 2) {
            call("action", "address_add", "username", name, "password", password, "address", "Street " + i / 2 + ", Athina",
                    "friendly_name", "place" + i / 2, "postal_code", "104 37", "city", "Athina", "region", "Omonoia", "bell_name", "B",
                    "floor", "1", "latitude", String.valueOf(latLon[i]), "longitude", String.valueOf(latLon[i + 1]));
        }
        // Read back through a login, so the returned User carries the server's user and address
        // ids.
        return serverUser(name, password);
    }

    /** The user as the server knows him, or null when it refuses these credentials. */
    public static User serverUser(String username, String password) {
        JSONObject reply = call("action", "user_login", "username", username, "password", password, "store_id", "1");
        // A reply without "username" means the credentials were refused.
        return reply.has("username") ? user(reply, password) : null;
    }

    /** Saves the user as logged in, with the start data an earlier run of the app left behind. */
    public static void loggedIn(User user) {
        Context app = RuntimeEnvironment.getApplication();
        GeneralObject general = new GeneralObject();
        try {
            // Blocks on the task to load the start data now; any failure fails the test.
            general.setStartObj((StartObject) new GetStartData(app, Params.getBaseLink(), 1, "", 1).execute().get());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // These keys must match the ones the app loads, as SettingsTest does with "User".
        Tools.saveObj(general, app, "generalObject");
        Tools.saveObj(user, app, "User");
    }

    /** The text of the text view with this id. */
    public static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The text of the text view with this id inside a row or dialog. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static JSONObject call(String... kv) {
        try {
            return OrderSteps.call(kv);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static User user(JSONObject j, String password) {
        try {
            User u = new User(j.getInt("user_id"), j.getString("username"), password, j.getString("first_name"),
                    j.getString("last_name"), j.getString("email"), j.getString("mobile_phone"), j.getString("phone"));
            JSONArray list = j.getJSONArray("addresses");
            ArrayList<Address> addresses = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                // The Address constructor takes longitude before latitude.
                addresses.add(new Address(a.getInt("address_id"), a.getString("address"), a.getString("friendly_name"),
                        a.getString("postal_code"), a.getString("bell_name"), a.getString("floor"), a.getString("city"),
                        a.getString("region"), a.getDouble("longitude"), a.getDouble("latitude")));
            }
            u.setAddresses(addresses);
            return u;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
