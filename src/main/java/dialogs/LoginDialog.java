/*
 * Shows a username and password login dialog, sends a Login request with the password run through
 * Tools.md5, and on success hands the returned User to the target fragment, which must be a
 * Settings instance. The ProgressDialog built in onCreateView is shown in onPreExecute and hidden
 * in onPostExecute, so the view must have been created before logIn runs. The hosting activity
 * must be a Main, because the success path casts it. The forgot-password link closes this dialog
 * and opens a ResetPasswordDialog.
 */
package dialogs;

import activities.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quick.and.easy.demo.R;

import fragments.Profile;
import fragments.Settings;

import objects.GeneralObject;
import objects.Params;
import objects.User;

import requests.BasketCount;
import requests.Login;

import utilities.Tools;

public class LoginDialog extends DialogFragment {

    /**
     * Busy indicator shared by onCreateView, which builds it, and the Login callbacks, which show
     * and hide it; it stays null until onCreateView has run.
     */
    private ProgressDialog dlog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.login);

        dlog = new ProgressDialog(getActivity());
        dlog.setIndeterminate(true);
        dlog.setMessage("Loading...");
        // Not cancelable, so the indicator stays until onPostExecute dismisses it.
        dlog.setCancelable(false);
        dlog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.delivery_animation));

        return inflater.inflate(R.layout.fragment_login_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final EditText username = (EditText) view.findViewById(R.id.username_input);
        final EditText password = (EditText) view.findViewById(R.id.password_input);

        ImageView closeDialog = (ImageView) view.findViewById(R.id.closeDialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commitAllowingStateLoss lets the removal go through even after the activity
                // state has been saved, where a plain commit would throw.
                getActivity().getSupportFragmentManager().beginTransaction().remove(LoginDialog.this).commitAllowingStateLoss();
            }
        });

        Button submitBtn = (Button) view.findViewById(R.id.submitLgn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields only need at least one character; a single space counts as filled
                // in.
                if (username.getText().length() > 0 && password.getText().length() > 0)
                    logIn(username.getText().toString(), password.getText().toString(), LoginDialog.this);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.errorAllFileds), Toast.LENGTH_SHORT).show();
            }
        });

        TextView forgot_password = (TextView) view.findViewById(R.id.forgot_password);
        forgot_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The login dialog is dismissed before the reset dialog is shown, so the two are
                // never stacked.
                getDialog().dismiss();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ResetPasswordDialog forgotPasswordDialog = new ResetPasswordDialog();
                    forgotPasswordDialog.setStyle(R.style.AppTheme, R.style.CustomDialog);
                    forgotPasswordDialog.show(fm, "reset_password");
            }
        });
    }

    /**
     * dialogFragment is the dialog closed on a successful login; on a failed login it stays open
     * and a toast is shown.
     */
    public void logIn(final String usname, final String pass, final DialogFragment dialogFragment) {
        // store_id is parsed as an int here, so a non-numeric resource value throws
        // NumberFormatException before any request is made.
        Login l = new Login(getActivity(), Params.getBaseLink(), Tools.md5(pass), usname, Integer.parseInt(getString(R.string.store_id)), 0) {
            @Override
            protected void onPreExecute() {
                dlog.show();
            }

            @Override
            protected void onPostExecute(Object object) {
                dlog.dismiss();

                // Hides the soft keyboard from whichever view currently has focus, if any.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // A non-null result is taken as a successful login and cast to User; null means
                // the credentials were rejected.
                if (object != null) {
                    User user = (User) object;
                    // The username is set from the text that was typed, and the unhashed password
                    // is passed on to Settings.
                    user.setUsername(usname);
                    ((Settings) getTargetFragment()).setPasswordStr(pass);
                    ((Settings) getTargetFragment()).finishUserData(user);
                    ((Settings) getTargetFragment()).getSubmitUserData().setText(getResources().getString(R.string.update));
                    // The loaded general object is read eagerly; its first language id is the
                    // fallback when "languagId" is absent from "myPrefs_p".
                    GeneralObject generalObject = (GeneralObject) Tools.loadObj(getActivity(), "generalObject");

                    ((Settings) getTargetFragment()).updatePushLanguage(getActivity().getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE).getInt("languagId", generalObject.getStartObj().getLng().get(0).getLangId()));
                    ((Settings) getTargetFragment()).getLoginBtn().setEnabled(false);
                    // The Profile screen and the basket count are only reached when Settings
                    // already holds a user with at least one address; otherwise the Settings
                    // screen stays in place.
                    if(((Settings) getTargetFragment()).getUser()!=null && ((Settings) getTargetFragment()).getUser().getAddresses().size()>0) {
                        getFragmentManager().beginTransaction().replace(R.id.content_layout, new Profile()).commitAllowingStateLoss();
                        // BasketCount gets the action name, the store id, the typed username, the
                        // password from the returned User and the address id held by Main.
                        new BasketCount(getActivity()).execute("basket_count", getActivity().getString(R.string.store_id), usname, user.getPassword(), String.valueOf(((Main) getActivity()).addressId));
                        ((Main) getActivity()).setCanOrder(true);
                    }
                    dialogFragment.dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getText(R.string.errorPassOrUsname), Toast.LENGTH_SHORT).show();
                super.onPostExecute(object);

            }
        };
        // When offline, no request is sent, the progress indicator never appears and a retry toast
        // is shown.
        if (Tools.isOnline(getContext()))
            l.execute();
        else
            Toast.makeText(getContext(), getResources().getText(R.string.tryAgain), Toast.LENGTH_SHORT).show();
    }
}
