/*
 * Builds the phone-and-password login form, keeps its icons and hint text in step with the user's
 * typing, and sends the credentials to the auth API. Input must first pass validateCredentials;
 * only then is a preloader shown and Auth().Token called. On success the action listener is
 * notified. On failure the server message is shown in the text view that hideErrorText resets on
 * the next edit. Analytics events mark the first touch of each field, each login tap, a successful
 * login and each displayed error.
 */
package ru.zalmevia.mobile.patient.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.RHSApiProvider;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

public class FragmentLogin extends FragmentBase {
    private static final String TAG = "FragmentLogin";
    private View mCloseButton;
    private ImageView mLoginEdtImage;
    private ImageView mPasswordEdtImage;
    private ImageView mPasswordEdtEyeImage;
    private EditText mSignInLogin;
    private EditText mSignInPassword;
    private TextView mMessage;
    private RHSJavaApi mApi;
    private Button mButtonEnterAccount;
    /**
     * Package-visible field. It receives onActionDone after a successful login and onExit from the
     * close button.
     */
    AccountActionListener mActionListener;

    public static FragmentLogin getInstance(AccountActionListener actionListener) {
        FragmentLogin fragmentLogin = new FragmentLogin();
        fragmentLogin.mActionListener = actionListener;
        return fragmentLogin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application object must implement RHSApiProvider, or this cast throws.
        mApi = (((RHSApiProvider) getActivity().getApplication()).getApi(getActivity()));

        mSignInLogin = (EditText) view.findViewById(R.id.sign_in_form_login);
        mSignInPassword = (EditText) view.findViewById(R.id.sign_in_form_password);

        mCloseButton = view.findViewById(R.id.ivClose);
        // mActionListener is set by getInstance; a fragment recreated by the system takes it from
        // its activity. It is checked for null here and after login.
        if (mActionListener == null && getActivity() instanceof AccountActionListener)
            mActionListener = (AccountActionListener) getActivity();
        mCloseButton.setOnClickListener(v -> {
            if (mActionListener != null) mActionListener.onExit();
        });

        // One watcher serves both fields and checks both on every change, so an edit in either
        // field updates both icons.
        TextWatcher textWatcher = getTextWatcher();
        mSignInLogin.addTextChangedListener(textWatcher);
        mSignInPassword.addTextChangedListener(textWatcher);
        mButtonEnterAccount = view.findViewById(R.id.button_enter_account);
        mLoginEdtImage = view.findViewById(R.id.ic_login_edt_image);
        mPasswordEdtImage = view.findViewById(R.id.ic_password_edt_image);
        mPasswordEdtEyeImage = view.findViewById(R.id.ic_password_edt_eye_image);
        mMessage = (TextView) view.findViewById(R.id.message);

        mSignInLogin.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focusing an empty login field seeds it with "+" so the phone number starts with
                // a plus sign; the cursor then moves to the end.
                if (mSignInLogin.getText().length() == 0) {
                    mSignInLogin.setText("+");
                }
            } else {
                if (mSignInLogin.getText().length() == 0) {
                    mSignInLogin.setText("");
                }
            }
            mSignInLogin.setSelection(mSignInLogin.getText().length());
        });

        mPasswordEdtEyeImage.setOnClickListener(v -> {
            // The selected state of the eye icon means the password is shown as plain text;
            // unselected restores the masked password type.
            if (mPasswordEdtEyeImage.isSelected()) {
                mPasswordEdtEyeImage.setSelected(false);
                mSignInPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Puts the cursor back at the end after the input type changes.
                mSignInPassword.setSelection(mSignInPassword.getText().length());
            } else {
                mPasswordEdtEyeImage.setSelected(true);
                mSignInPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                mSignInPassword.setSelection(mSignInPassword.getText().length());
            }
        });

        mSignInPassword.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up of Enter triggers login, so one press gives one click. Returning
            // false leaves the key to the field's normal handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                mButtonEnterAccount.callOnClick();
            }
            return false;
        });

        mButtonEnterAccount.setOnClickListener(view1 -> {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_FORM_BUTTON);

            String password = mSignInPassword.getText().toString();
            // Both values are passed as typed, without trimming; the login text is read again for
            // the request below.
            if (!validateCredentials(mSignInLogin.getText().toString(), password)) return;

            RHSJavaApi.setPreloader();

            // Nothing is shown and no request is sent if the fragment is not attached.
            if (!isFragmentAttachedCorrectly())
                return;

            RHSJavaApi.getPreloader().showDialog(getContext());
            mApi.Auth().Token(mSignInLogin.getText().toString(), password, new OnRequestEntityComplete<Token>() {
                @Override
                public void OnSuccess(RHSResponseObject response, Token entity) {
                    PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_SUCCESS);
                    // What follows a successful login is left to the listener; the returned Token
                    // entity is not used here.
                    if (mActionListener != null) mActionListener.onActionDone();
                }

                @Override
                public void OnFail(RHSResponseObject response, String errorMessage) {
                    // The response may arrive after the fragment is detached, so the error is
                    // shown only while it is still attached. The preloader's die is called in
                    // either case.
                    if (isFragmentAttachedCorrectly()) setError(errorMessage);
                    RHSJavaApi.getPreloader().die();
                }
            });
        });

        mSignInLogin.setOnTouchListener((view1, motionEvent) -> {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_PHONE);
            // The listener removes itself, so each field's analytics event is sent only on the
            // first touch. Returning false lets the field handle the touch normally.
            mSignInLogin.setOnTouchListener(null);
            return false;
        });

        mSignInPassword.setOnTouchListener((view1, motionEvent) -> {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_PASSWORD);
            mSignInPassword.setOnTouchListener(null);
            return false;
        });
    }

    /**
     * Shows the message in the error colour and logs an error event; the next edit in either field
     * restores the default hint.
     */
    final void setError(String errorMessage) {
        PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_FORM_ERROR);
        mMessage.setText(errorMessage);
        mMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_error_color));
    }

    private void hideErrorText() {
        mMessage.setText(getString(R.string.enter_phone_number_and_password));
        mMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.main_black_color));
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each icon is selected while its field has text; for example, a login of "+7"
                // selects the login icon.
                if (mSignInLogin.getText().length() > 0) {
                    mLoginEdtImage.setSelected(true);
                } else {
                    mLoginEdtImage.setSelected(false);
                }

                if (mSignInPassword.getText().length() > 0) {
                    mPasswordEdtImage.setSelected(true);
                } else {
                    mPasswordEdtImage.setSelected(false);
                }

                // Text that does not start with "+" is rebuilt with a single leading plus and all
                // other pluses removed; for example, pasting "7+912" gives "+7912". The setText
                // call fires this watcher again, but the first character is then "+", so the
                // rebuild happens only once.
                if ((mSignInLogin.getText().length() > 0) && (mSignInLogin.getText().toString().charAt(0) != '+')) {
                    mSignInLogin.setText("+" + mSignInLogin.getText().toString().replaceAll("\\+", ""));
                    mSignInLogin.setSelection(mSignInLogin.getText().length());
                }
                // Every edit, including the rebuild above, restores the default hint, so an error
                // stays visible only until the next change.
                hideErrorText();
            }
        };
    }

    private boolean validateCredentials(String login, String password) {
        // count records how many checks failed, and message collects their texts.
        int count = 0;
        String message = "";
        // Whitespace-only input counts as empty; for example, a login of "  " fails this check.
        if (login.replaceAll("\\s+", "").isEmpty()) {
            count = 1;
            message = getString(R.string.login_validation);
        }

        if (password.replaceAll("\\s+", "").isEmpty()) {
            // When both fields are blank, the two messages are joined by a newline (login text,
            // then password text) and shown through setError.
            if (!TextUtils.isEmpty(message)) {
                message += "\n";
            }
            message += getString(R.string.password_validation);
            count++;
        }

        if (count > 0) {
            setError(message);
            return false;
        }
        return true;
    }

    public interface AccountActionListener {
        void onActionDone();

        void onExit();
    }
}
