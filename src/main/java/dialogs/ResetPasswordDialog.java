/*
 * Shows an email field and sends a password reset request for it to the store, with a close icon
 * that removes the dialog. The soft keyboard is asked to appear as soon as the dialog shows.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.quick.and.easy.demo.R;

import requests.ResetPassword;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ResetPasswordDialog extends DialogFragment {

    /**
     * Kept as a field so the send button's listener reads the text at click time.
     */
    private EditText emailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) view.findViewById(R.id.closeDialog);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commitAllowingStateLoss keeps the removal from throwing after the activity state
                // has been saved.
                getActivity().getSupportFragmentManager().beginTransaction().remove(ResetPasswordDialog.this).commitAllowingStateLoss();
            }
        });
        emailInput = (EditText) view.findViewById(R.id.email_input);
        Button sendEmailBtn = (Button) view.findViewById(R.id.send_email);
        getDialog().setTitle(R.string.forgot_pass_title);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        sendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email text is sent as typed, with no format or emptiness check;
                // ResetPassword also receives this dialog along with the context.
                new ResetPassword(getContext(), ResetPasswordDialog.this).execute("reset_password", emailInput.getText().toString(), getString(R.string.store_id));
            }
        });
    }
}
