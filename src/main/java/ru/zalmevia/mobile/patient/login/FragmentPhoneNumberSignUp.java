/*
 * Lets the user enter a phone number with a country dialling prefix, starting with a default
 * prefix of "+7" for RU. The country can be changed through ChooseCountryActivity, whose result
 * replaces the CountryModel and refreshes the name, code and flag. The Next button joins the
 * prefix and the typed digits and passes them to the OnSubmitListener given to newInstance. The
 * parent calls setError to show a failure in the message line, and any edit to the number restores
 * the normal prompt. In sign-up mode, the button, the first touch and errors also send analytics
 * events.
 */
package ru.zalmevia.mobile.patient.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

/**
 * Ввод номера телефона пользователя для регистрации или восстановления пароля
 */
public class FragmentPhoneNumberSignUp extends FragmentBase {

    private static final String TAG = "FragmentPhoneNumberSignUp";

    /**
     * Must match the request code checked in onActivityResult, so that only the country picker's
     * result replaces the country.
     */
    private static final int PICK_COUNTRY_REQUEST_CODE = 1;

    private FragmentPatientAccount.OnSubmitListener mListener;

    private EditText mPhoneNumber;
    private TextView mCountryName;
    private ImageView mCountryFlag;
    private TextView mCountryCode;
    private Button mBtnNext;

    private TextView mMessage;

    private TextView mTitle;
    private View mChooseCountryBlock;

    private CountryModel mCountryModel;
    private int mType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_number_sign_up, container, false);
    }

    public static FragmentPhoneNumberSignUp newInstance(FragmentPatientAccount.OnSubmitListener listener, int type) {
        FragmentPhoneNumberSignUp instance = new FragmentPhoneNumberSignUp();
        instance.mListener = listener;
        instance.mType = type;
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChooseCountryBlock = view.findViewById(R.id.choose_country_block);
        mPhoneNumber = view.findViewById(R.id.phone_number);
        mCountryName = view.findViewById(R.id.country_name);
        mCountryCode = view.findViewById(R.id.country_code);
        mCountryFlag = view.findViewById(R.id.flag_img);

        mMessage = view.findViewById(R.id.message);
        mBtnNext = view.findViewById(R.id.button_next);
        mTitle = view.findViewById(R.id.title);

        // The default is set only when no country is held yet, so a country picked earlier
        // survives if the view is recreated on the same instance.
        if(mCountryModel == null) {
            mCountryModel = new CountryModel("+7", getString(R.string.RU), "RU");
        }

        updateFields();

        // The sign-up analytics event fires before validation, so it counts taps that end in an
        // error too. When no listener is set, nothing else happens.
        mBtnNext.setOnClickListener(v -> {
            if(mType == FragmentPatientAccount.Mode.SIGNUP) {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_PHONE_BUTTON);
            }
            if (mListener != null) {
                if (!TextUtils.isEmpty(mPhoneNumber.getText())) {
                    // The prefix and the digits are joined as typed, with no separator: "+7" plus
                    // "123" submits "+7123".
                    mListener.onSubmit(mCountryModel.getCode() + mPhoneNumber.getText().toString());
                } else {
                    setError(getString(R.string.login_validation));
                }
            }
        });

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the number clears a shown error by restoring the prompt text and
                // colour.
                hideErrorText();
            }
        });

        mChooseCountryBlock.setOnClickListener(v -> startActivityForResult(new Intent(getContext(), ChooseCountryActivity.class), PICK_COUNTRY_REQUEST_CODE));


        if (mType == FragmentPatientAccount.Mode.FORGOT_PASS) {
            mTitle.setText(getString(R.string.we_will_send_sms_to_your_mobile_phone_for_restore_password));
        } else {
            mTitle.setText(getString(R.string.we_will_send_sms_to_your_mobile_phone_for_reg_confirm));
        }

        if(mType == FragmentPatientAccount.Mode.SIGNUP) {
            // The listener removes itself on the first touch, so REGISTER_PHONE fires once per
            // view creation. Returning false lets the EditText handle the touch as usual.
            mPhoneNumber.setOnTouchListener((v, event) -> {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_PHONE);
                mPhoneNumber.setOnTouchListener(null);
                return false;
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks and empty results, keeping the current country.
        if (requestCode == PICK_COUNTRY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            mCountryModel = data.getParcelableExtra(ChooseCountryActivity.Companion.getCOUNTRY_MODEL_EXTRA());
            updateFields();
        }
    }

    private void updateFields() {
        mCountryName.setText(mCountryModel.getName());
        mCountryCode.setText(mCountryModel.getCode());

        try {
            // The flag drawable is found by resource name, the lowercased ISO code: "RU" looks up
            // drawable "ru". If no such drawable exists, getDrawable throws; the catch then hides
            // the flag but keeps its space in the layout.
            mCountryFlag.setImageDrawable(ContextCompat.getDrawable(getContext(), getContext().getResources().getIdentifier(mCountryModel.getIso().toLowerCase(), "drawable",
                    getContext().getApplicationContext().getPackageName())));
            mCountryFlag.setVisibility(View.VISIBLE);
        }catch (Exception ex) {
            mCountryFlag.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the error in the message line in the error colour. Both the empty-number check and the
     * parent's failed login call it, and in sign-up mode each call counts one error event.
     */
    public void setError(String error) {
        if(mType == FragmentPatientAccount.Mode.SIGNUP) {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_PHONE_ERROR);
        }
        mMessage.setText(error);
        mMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_error_color));
    }

    /**
     * Restores the normal prompt and colour that setError replaced.
     */
    private void hideErrorText() {
        mMessage.setText(getString(R.string.enter_phone_number));
        mMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.main_black_color));
    }



}
