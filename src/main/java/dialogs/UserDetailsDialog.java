/*
 * One dialog serves both user registration and profile update, and the mode depends on whether a
 * "user" argument was supplied. On submit, checkFields validates the inputs for that mode, then
 * submitUserData forwards the values and the validation result as a flag to the target fragment,
 * which must be a Settings instance. Settings is called even when validation fails, but the dialog
 * closes itself only when the input is valid, by triggering its own close button.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quick.and.easy.demo.R;

import fragments.Settings;

import java.util.Objects;

import objects.User;

import utilities.Tools;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class UserDetailsDialog extends DialogFragment {

    /**
     * Bound in onViewCreated; checkFields and submitUserData read them, so both need the view to
     * exist first.
     */
    private EditText userName, password, first_name, last_name, phone, mobile_phone, repassword, email;
    /**
     * Null in registration mode; in update mode it is the user whose data prefills the form.
     */
    private User user;

    public UserDetailsDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The mode is fixed here in onCreate, before onViewCreated decides between the
            // registration and update layouts.
            user = (User) getArguments().get("user");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_details_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        final TextView titleTV = (TextView) view.findViewById(R.id.titleUpdateRegister);
        ImageView closeDialog = (ImageView) view.findViewById(R.id.closeDialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(UserDetailsDialog.this).commitAllowingStateLoss();
            }
        });

        userName = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        repassword = (EditText) view.findViewById(R.id.repassword);
        first_name = (EditText) view.findViewById(R.id.name);
        last_name = (EditText) view.findViewById(R.id.lastname);
        phone = (EditText) view.findViewById(R.id.phone);
        mobile_phone = (EditText) view.findViewById(R.id.mobilePhone);
        email = (EditText) view.findViewById(R.id.email);

        Button submitUserData = (Button) view.findViewById(R.id.submitUserData);

        View.OnClickListener onClickListener;

        if (user == null) {
            titleTV.setText(R.string.register_user);
            submitUserData.setText(getResources().getString(R.string.create));
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1 = registration field set
                    boolean valid = checkFields(1);
                    submitUserData(valid);

                    if (valid) {
                        // Reuses the close icon's handler to remove the dialog.
                        closeDialog.performClick();
                    }
                }
            };

        } else {
            titleTV.setText(R.string.update);
            submitUserData.setText(getResources().getString(R.string.update));
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2 = update field set
                    boolean valid = checkFields(2);
                    submitUserData(valid);

                    if (valid) {
                        closeDialog.performClick();
                    }
                }
            };

            email.setText(user.getEmail());
            phone.setText(user.getPhone());
            // The password pair starts blank; checkFields rejects an update with both left empty,
            // so an update needs a new password typed twice.
            password.setText("");
            repassword.setText("");
            userName.setText(user.getUsername());
            first_name.setText(user.getFirst_name());
            last_name.setText(user.getLast_name());
            mobile_phone.setText(user.getMobile_phone());
            // Email and username cannot be changed in update mode; updateData takes the username
            // from the stored User instead.
            email.setEnabled(false);
            userName.setEnabled(false);
        }

        submitUserData.setOnClickListener(onClickListener);

    }

    /**
     * fieldsParam 1 selects the registration set and 2 the update set; any other value leaves
     * values null and requireNonNull throws NullPointerException.
     */
    public boolean checkFields(int fieldsParam) {

        // Phone and email are never length-checked; email is only checked for "@" and "." further
        // down.
        int[] values_register = new int[]{password.getText().length(), repassword.getText().length(), userName.getText().length(), first_name.getText().length(), last_name.getText().length(), mobile_phone.getText().length()};
        int[] values_update = new int[]{userName.getText().length(), first_name.getText().length(), last_name.getText().length(), mobile_phone.getText().length()};
        int[] values = null;
        switch (fieldsParam){
            case 1: {
                values = values_register;
                break;
            }
            case 2: {
                values = values_update;
                break;}
        }

        boolean atLeastOneIsEmpty = false;

        // Stops at the first empty field, since one is enough to reject the form.
        for (int value : Objects.requireNonNull(values)) {
            if (value == 0) {
                atLeastOneIsEmpty = true;
                break;
            }
        }

        if (atLeastOneIsEmpty) {
            Tools.showToast(getActivity(), getResources().getText(R.string.errorAllFileds).toString());
            return false;
        } else if (!password.getText().toString().equals(repassword.getText().toString()) && !atLeastOneIsEmpty) {
            Tools.showToast(getActivity(), getResources().getText(R.string.errorPass).toString());
            return false;
        } else if (!password.getText().toString().equals("") && !repassword.getText().toString().equals("") ) {
            if (!email.getText().toString().contains("@") || !email.getText().toString().contains(".")) {
                Tools.showToast(getActivity(), getResources().getText(R.string.wrong_email).toString());
                return false;
            }
        } else {
            // In registration mode empty passwords are already caught by the length check, so this
            // branch is reached in update mode when both password fields are blank.
            Tools.showToast(getActivity(), getResources().getText(R.string.errorAllFileds).toString());
            return false;
        }
        return true;
    }

    /**
     * flag carries the checkFields result to Settings. In update mode the data is sent only when
     * getIsEmployee() returns 0; for any other value nothing is sent.
     */
    public void submitUserData(boolean flag) {
        if (user == null)
            ((Settings) getTargetFragment()).RegisterUser(email.getText().toString(), phone.getText().toString(), password.getText().toString(), repassword.getText().toString(), userName.getText().toString(), first_name.getText().toString(), last_name.getText().toString(), mobile_phone.getText().toString(), flag);
        else if(user.getIsEmployee()== 0)
            ((Settings) getTargetFragment()).updateData(phone.getText().toString(), password.getText().toString(), user.getPassword(), user.getUsername(), first_name.getText().toString(), last_name.getText().toString(), mobile_phone.getText().toString(), flag);

    }
}
