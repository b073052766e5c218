package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AccountSteps.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import activities.Main;
import objects.User;
import standin.ShadowLoadingWebView;
import support.AccountSteps;
import support.OrderSteps;
import support.ShopRun;
import utilities.Tools;

/** The account jobs from the Settings tab: log in, register, edit, log out, delete, forgotten password, language, about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for each test, so this is null at the start of every test until
     * settings() or AccountSteps.start() sets it.
     */
    private Main main;

    @Test
    public void logsInWithTheLoginDialogAndGetsTheMenuOfHisAddress() {
        // The wait below expects the address at these coordinates to bring up the branch named
        // "Syntagma".
        User user = AccountSteps.register(37.9755, 23.7348);
        View dialog = openLogin();
        type(dialog, R.id.username_input, user.getUsername());
        // "secret1" is the plain password that AccountSteps.register hashes and stores on the
        // server.
        type(dialog, R.id.password_input, "secret1");
        dialog.findViewById(R.id.submitLgn).performClick();

        // Login answers asynchronously, so this waits for both the enabled order tab and the
        // branch name rather than asserting at once.
        ShopRun.waitFor(() -> main.findViewById(R.id.order).isEnabled() && "Syntagma".equals(text(main, R.id.substore_name)));
        assertEquals(user.getUsername(), savedUser().getUsername());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("login"));
        // main is already set, so this only taps the tab again; the activity is not restarted, and
        // the labels now show the logged-in user.
        settings();
        // "Anna Papa" is the first and last name that AccountSteps.register always sends.
        assertEquals("Anna Papa", text(main, R.id.logInTv));
        assertEquals(main.getString(R.string.changeData), text(main, R.id.registerTv));
    }

    @Test
    public void loginTellsOfAWrongPasswordAndAnEmptyField() {
        User user = AccountSteps.register();
        View dialog = openLogin();
        type(dialog, R.id.username_input, user.getUsername());
        dialog.findViewById(R.id.submitLgn).performClick();
        // This is asserted without waiting, so the empty-field check must run before any request
        // is sent.
        assertEquals(main.getString(R.string.errorAllFileds), OrderSteps.toast());

        type(dialog, R.id.password_input, "wrong");
        dialog.findViewById(R.id.submitLgn).performClick();
        // The wrong-password verdict comes from the server, so this check waits instead of
        // asserting.
        ShopRun.waitFor(() -> main.getString(R.string.errorPassOrUsname).equals(OrderSteps.toast()));
        assertFalse(Tools.loadObj(main, "User") instanceof User);
    }

    @Test
    public void registersANewUserInTheChosenLanguage() {
        // This has to be committed before openRegister starts Main so that the app reads language
        // id 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE).edit()
                .putInt("languagId", 2).putString("languagName", "English").commit();  // chosen on the first run
        // The nanoTime suffix keeps the username unique, because every test in the process shares
        // one server.
        String name = "new" + System.nanoTime();
        View dialog = openRegister();
        fill(dialog, name, name + "@mail.example");
        dialog.findViewById(R.id.submitUserData).performClick();

        ShopRun.waitFor(() -> "Maria Nikou".equals(text(main, R.id.logInTv)));
        User saved = savedUser();
        assertEquals(name, saved.getUsername());
        assertEquals("2101111111", saved.getPhone());
        assertEquals("6911111111", saved.getMobile_phone());
        main.findViewById(R.id.notifications).performClick();
        // The English welcome notification shows that the registration carried language id 2.
        ShopRun.waitFor(() -> "Welcome to Quick & Easy!".contentEquals(
                ((TextView) ((RecyclerView) main.findViewById(R.id.notificationsList)).getChildAt(0).findViewById(R.id.message)).getText()));
    }

    @Test
    public void registerTellsOfAnEmailAlreadyUsedAndAnEmptyField() {
        User user = AccountSteps.register();
        View dialog = openRegister();
        // This sends an empty email, and the next line also clears the name, so the submit fails
        // on empty fields before any server call.
        fill(dialog, "other" + System.nanoTime(), "");
        type(dialog, R.id.name, "");
        dialog.findViewById(R.id.submitUserData).performClick();
        assertEquals(main.getString(R.string.errorAllFileds), OrderSteps.toast());

        type(dialog, R.id.name, "Maria");
        type(dialog, R.id.email, user.getEmail());
        dialog.findViewById(R.id.submitUserData).performClick();
        ShopRun.waitFor(() -> main.getString(R.string.emailUsed).equals(OrderSteps.toast()));
        assertFalse(Tools.loadObj(main, "User") instanceof User);
    }

    @Test
    public void editsTheProfileAndThePassword() {
        User user = AccountSteps.register();
        // The login is saved before settings() starts Main, so the register dialog opens filled
        // with the current profile, with "Anna" as the name.
        AccountSteps.loggedIn(user);
        View dialog = openRegister();
        assertEquals("Anna", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        type(dialog, R.id.name, "Eleni");
        type(dialog, R.id.password, "secret2");
        type(dialog, R.id.repassword, "secret2");
        dialog.findViewById(R.id.submitUserData).performClick();

        ShopRun.waitFor(() -> "Eleni Papa".equals(text(main, R.id.logInTv)));
        assertEquals(Tools.md5("secret2"), savedUser().getPassword());
        // A login with the new hash only works if the server stored the changed password.
        assertEquals("Eleni", AccountSteps.serverUser(user.getUsername(), Tools.md5("secret2")).getFirst_name());
    }

    @Test
    public void logsOut() {
        AccountSteps.loggedIn(AccountSteps.register(37.9838, 23.7275));
        // Main is started here rather than through settings(), so the test can wait for the order
        // tab to enable before logging out.
        main = AccountSteps.start().get();
        ShopRun.waitFor(() -> main.findViewById(R.id.order).isEnabled());
        settings();
        main.findViewById(R.id.logoutUser).performClick();

        // Logout is checked without waiting, so it clears the saved user synchronously.
        assertFalse(Tools.loadObj(main, "User") instanceof User);
        assertEquals(main.getString(R.string.login), text(main, R.id.logInTv));
        assertFalse(main.findViewById(R.id.order).isEnabled());
    }

    @Test
    public void deletesTheAccount() {
        User user = AccountSteps.register();
        AccountSteps.loggedIn(user);
        settings();
        // A deletion attempt while the backend is down must leave the saved user in place; the
        // second attempt runs against the live server.
        sendWhileDown(this::confirmDeletion);
        assertTrue(Tools.loadObj(main, "User") instanceof User);
        confirmDeletion();

        ShopRun.waitFor(() -> !(Tools.loadObj(main, "User") instanceof User) && main.getString(R.string.login).equals(text(main, R.id.logInTv)));
        assertNull(AccountSteps.serverUser(user.getUsername(), user.getPassword()));
    }

    /** Sends a request while the backend is down and waits until its loader has closed. */
    private static void sendWhileDown(Runnable send) {
        // The restore in whileDown happens in a finally block, and the loader must close inside
        // it, so the failed request finishes while the app still points at the "down" address.
        ShopRun.whileDown(() -> {
            send.run();
            // This is taken right after send, and is expected to be the loading dialog that the
            // request opened.
            Dialog loading = ShadowDialog.getLatestDialog();
            ShopRun.waitFor(() -> !loading.isShowing());
        });
    }

    private void confirmDeletion() {
        main.findViewById(R.id.delete_account).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button has to be disabled before anything is typed; the word typed next is
        // what the click below then relies on.
        ShopRun.waitFor(() -> !confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        EditText input = (EditText) shadowOf(confirm).getView();
        input.setText("delete");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsAForgottenPasswordAndTellsOfAnUnknownOrEmptyEmail() {
        User user = AccountSteps.register();
        // The forgot-password link replaces the login view with the fragment tagged
        // "reset_password".
        openLogin().findViewById(R.id.forgot_password).performClick();
        View dialog = dialog("reset_password");
        dialog.findViewById(R.id.send_email).performClick();
        ShopRun.waitFor(() -> main.getString(R.string.email_empty).equals(OrderSteps.toast()));

        type(dialog, R.id.email_input, "nobody@mail.example");
        dialog.findViewById(R.id.send_email).performClick();
        ShopRun.waitFor(() -> main.getString(R.string.forgot_wrong_email).equals(OrderSteps.toast()));

        type(dialog, R.id.email_input, user.getEmail());
        sendWhileDown(() -> dialog.findViewById(R.id.send_email).performClick());
        // A failed send while the backend is down keeps the reset dialog open so the user can
        // retry.
        assertTrue(dialog.isShown());
        dialog.findViewById(R.id.send_email).performClick();
        ShopRun.waitFor(() -> main.getString(R.string.forgot_success).equals(OrderSteps.toast()));
        // Only a successful send removes the reset fragment.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("reset_password"));
    }

    @Test
    public void changesTheLanguageOfTheMenu() {
        main = AccountSteps.start().get();
        ListView branches = main.findViewById(R.id.substores);
        // Three branches are listed; the first one's menu shows its category in Greek before the
        // switch.
        ShopRun.waitFor(() -> branches.getChildCount() == 3);
        branches.getChildAt(0).performClick();
        ShopRun.waitFor(() -> "Πίτσες".contentEquals(((TextView) main.findViewById(R.id.catText1)).getText()));

        settings();
        ListView languages = main.findViewById(R.id.languageListMain);
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        // The language pick rebuilds the Settings view, so the list view becomes a new instance;
        // waiting for that shows the switch has been applied.
        ShopRun.waitFor(() -> main.findViewById(R.id.languageListMain) != languages);
        main.findViewById(R.id.profile).performClick();
        ShopRun.waitFor(() -> "Pizzas".contentEquals(((TextView) main.findViewById(R.id.catText1)).getText()));
    }

    @Test
    public void showsTheTermsInAbout() {
        main = AccountSteps.start().get();
        settings();
        main.findViewById(R.id.about).performClick();
        ShopRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        Dialog about = ShadowDialog.getLatestDialog();
        // ShadowLoadingWebView, set in @Config, records the URL the about WebView loaded.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("action=terms_el"));
        about.findViewById(R.id.ok).performClick();
        assertFalse(about.isShowing());
    }

    private void settings() {
        // The activity starts lazily, which lets a test write prefs or a saved login beforehand.
        if (main == null) main = AccountSteps.start().get();
        main.findViewById(R.id.settings).performClick();
        // logInBtn exists only once the Settings fragment's view has been inflated.
        ShopRun.waitFor(() -> main.findViewById(R.id.logInBtn) != null);
    }

    private View openLogin() {
        settings();
        main.findViewById(R.id.logInBtn).performClick();
        return dialog("login");
    }

    private View openRegister() {
        settings();
        main.findViewById(R.id.registerBtn).performClick();
        return dialog("register");
    }

    private View dialog(String tag) {
        // The fragment may not exist yet; the resulting NullPointerException is caught by waitFor
        // and the check is retried until the 15-second timeout.
        ShopRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getView();
    }

    /**
     * The fixed values here are the ones the tests assert afterwards, such as "Maria Nikou", the
     * phone numbers and "secret1".
     */
    private static void fill(View dialog, String username, String email) {
        type(dialog, R.id.username, username);
        type(dialog, R.id.password, "secret1");
        type(dialog, R.id.repassword, "secret1");
        type(dialog, R.id.name, "Maria");
        type(dialog, R.id.lastname, "Nikou");
        type(dialog, R.id.email, email);
        type(dialog, R.id.mobilePhone, "6911111111");
        type(dialog, R.id.phone, "2101111111");
    }

    /**
     * The cast fails with ClassCastException if the id belongs to a view that is not an EditText.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Tests call this only after a wait or an action that saves the user.
     */
    private User savedUser() {
        return (User) Tools.loadObj(main, "User");
    }
}
