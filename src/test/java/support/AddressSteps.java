package support;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.quick.and.easy.demo.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import activities.Main;
import objects.GeneralObject;
import objects.Params;
import objects.StartObject;
import objects.User;
import requests.GetStartData;
import requests.Login;
import utilities.Tools;

import static org.robolectric.Shadows.shadowOf;

/** Preconditions for the address, inbox and map jobs: a registered user with addresses, Main past the first run. */
public final class AddressSteps {

    private static int next;

    private AddressSteps() {
    }

    /** Registers a new user on the stand-in server with addresses at the given (lat, lon) pairs; returns the username. */
    public static String newUser(double... latLon) throws Exception {
        ShopRun.server();
        String name = "addr" + System.nanoTime() + (next++);
        JSONObject user = OrderSteps.call("action", "user_add", "username", name, "password", Tools.md5("secret1"),
                "first_name", "Ada", "last_name", "Lo", "email", name + "@example.com", "mobile_phone", "6900000000");
        for (int i = 0; i < latLon.length; i += 2) {
            OrderSteps.call("action", "address_add", "user_id", user.getString("user_id"), "username", name,
                    "password", Tools.md5("secret1"), "address", "Street " + i / 2 + ", Athina", "friendly_name", "place" + i / 2,
                    "postal_code", "104 37", "city", "Athina", "region", "Omonoia", "bell_name", "B", "floor", "1",
                    "latitude", String.valueOf(latLon[i]), "longitude", String.valueOf(latLon[i + 1]));
        }
        return name;
    }

    /** Saves the user as a log-in would (file "User"), or none, and starts Main past the language and terms dialogs. */
    public static ActivityController<Main> startMain(String username) throws Exception {
        ShopRun.server();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("firstTime", false).putInt("accepted_terms_version_number", 1).commit();
        if (username != null) {
            // A saved user means the app ran before: its start data is saved too.
            GeneralObject start = new GeneralObject();
            start.setStartObj((StartObject) new GetStartData(context, Params.getBaseLink(),
                    Integer.parseInt(context.getString(R.string.store_id)), "", 70).execute().get());
            Tools.saveObj(start, context, "generalObject");
            User user = (User) new Login(context, Params.getBaseLink(), Tools.md5("secret1"), username,
                    Integer.parseInt(context.getString(R.string.store_id)), 0).execute().get();
            user.setUsername(username);
            Tools.saveObj(user, context, "User");
        }
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        ShopRun.waitFor(() -> main.findViewById(R.id.full_screen_view).getVisibility() == View.GONE
                && shadowOf((View) main.findViewById(R.id.settings)).getOnClickListener() != null);
        return controller;
    }
}
