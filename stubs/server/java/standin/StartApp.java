// The start command (README): starts the stand-in server, launches activities.Main under Robolectric
// the way the manifest declares it (the launcher intent), answers the first-run dialogs as a user
// would, lets the app load its start data and prints what the screen shows; saves a screenshot to
// target/start.png. It does the host's part (the WebView engine finishing the terms page) and no more.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import activities.Main;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLoadingWebView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("shop.server", server.url());
        System.out.println("stand-in server: " + server.url());

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();

        // First run: the language list, then the terms.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.languageListMain) != null);
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.languageListMain);
        System.out.println("language dialog: " + texts(languages));
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.webview);
        System.out.println("terms page: " + shadowOf(page).getLastLoadedUrl());
        terms.findViewById(R.id.ok).performClick();

        // A guest picks the first branch; the categories load.
        waitFor(() -> main.findViewById(R.id.substores) != null && ((ViewGroup) main.findViewById(R.id.substores)).getChildCount() > 0);
        ViewGroup branches = main.findViewById(R.id.substores);
        System.out.println("branches: " + texts(branches));
        branches.getChildAt(0).performClick();
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.profileLv)).getChildCount() > 0);

        System.out.println("branch: " + ((TextView) main.findViewById(R.id.substore_name)).getText());
        System.out.println("categories: " + texts(main.findViewById(R.id.profileLv)));
        waitFor(() -> main.findViewById(R.id.full_screen_view).getVisibility() == View.GONE);
        StringBuilder tabs = new StringBuilder();
        for (int tab : new int[]{R.id.profile, R.id.map, R.id.favorites, R.id.order, R.id.settings}) {
            View button = main.findViewById(tab);
            tabs.append(' ').append(main.getResources().getResourceEntryName(tab)).append(button.isEnabled() ? "" : " (disabled)");
        }
        System.out.println("tab bar:" + tabs);
        screenshot(main, "target/start.png");
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                if (condition.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not get there");
    }

    /** The texts and content descriptions shown under a view. */
    private static String texts(Object view) {
        StringBuilder out = new StringBuilder();
        collect((View) view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view.getContentDescription() != null) {
            out.append(" <").append(view.getContentDescription()).append('>');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
