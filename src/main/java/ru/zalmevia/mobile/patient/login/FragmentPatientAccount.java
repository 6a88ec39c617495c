/*
 * Hosts a three-page ViewPager that takes the user through phone number, SMS code and password
 * steps, either for sign-up or for password recovery, depending on the mode given to newInstance.
 * onViewCreated picks the AccountHelper for the mode and builds the pages. Each page passes its
 * input to an OnSubmitListener, which forwards it to the helper. On success the listener moves the
 * pager and progress indicator to the next page; on failure it shows the error on the page that
 * submitted. newInstance must supply the mode and AccountActionListener before the view exists,
 * because onViewCreated and the close and final-step callbacks read them.
 */
package ru.zalmevia.mobile.patient.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSViewPagerIndicator;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.AccountHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.ForgotPassAccountHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.RegistrationAccountHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.RHSApiProvider;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

import timber.log.Timber;

/**
 * Главный registration и forgot pass контейнер
 */
public class FragmentPatientAccount extends FragmentBase {

    /**
     * Defaults to sign-up. Only newInstance overwrites it, and onViewCreated and the submit
     * callbacks read it to choose the helper, header, analytics events and page texts.
     */
    private int mType = Mode.SIGNUP;

    private RHSJavaApi mApi;
    /**
     * Assigned once per view in onViewCreated according to mode, so the phone, code and password
     * steps all call the same helper instance.
     */
    private AccountHelper mAccountHelper;

    private ViewPager mAccountViewPager;
    private FragmentPassword mFragmentPassword;
    private FragmentCode mFragmentCode;
    private FragmentPhoneNumberSignUp mFragmentPhoneNumberSignUp;
    private AccountActionListener mActionListener;
    /**
     * Holds the pages in the order phone, code, password. The page indexes 1 and 2 passed to
     * setCurrentItem in the submit callbacks depend on this order.
     */
    private LinkedList<Fragment> mFragments;
    private AccountPagerAdapter mViewPagerAdapter;
    private View mCloseButton;
    private View mBackButton;
    private TextView mHeaderTv;

    private PSViewPagerIndicator mIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_patient_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = "";

        // The application object must implement RHSApiProvider, otherwise this cast throws
        // ClassCastException.
        mApi = ((RHSApiProvider) getActivity().getApplication()).getApi(getActivity());
        mCloseButton = view.findViewById(R.id.ivClose);
        mBackButton = view.findViewById(R.id.ivBack);
        mHeaderTv = view.findViewById(R.id.tv_account_header);
        mIndicator = view.findViewById(R.id.view_pager_indicator);
        mCloseButton.setOnClickListener(v -> mActionListener.onExit());

        // The lambda reads mAccountViewPager only when clicked, so the field being assigned a few
        // lines later is enough. The page change listener shows the button only on pages after the
        // first.
        mBackButton.setOnClickListener(v -> {
            mAccountViewPager.setCurrentItem(mAccountViewPager.getCurrentItem() - 1);
        });

        mAccountViewPager = view.findViewById(R.id.account_view_pager);

        // A mode other than the two Mode constants leaves the helper and pager adapter unset and
        // the header empty.
        switch (mType) {
            case Mode.FORGOT_PASS: {
                mAccountHelper = new ForgotPassAccountHelper(mApi);
                title = getString(R.string.fragment_reset_pass_header);
                initPagerAdapter();
                break;
            }
            case Mode.SIGNUP: {
                mAccountHelper = new RegistrationAccountHelper(mApi);
                title = getString(R.string.activity_login_registration);
                initPagerAdapter();
                break;
            }
        }

        mHeaderTv.setText(title.toUpperCase());
    }

    /**
     * Stores the mode and listener straight into fields. Callers pass Mode.SIGNUP or
     * Mode.FORGOT_PASS, since only those two build the pages.
     */
    public static FragmentPatientAccount newInstance(int mode, AccountActionListener accountActionListener) {
        FragmentPatientAccount instance = new FragmentPatientAccount();
        instance.mType = mode;
        instance.mActionListener = accountActionListener;
        return instance;
    }

    public int getType() {
        return mType;
    }

    private void initPagerAdapter() {
        mAccountViewPager.setVisibility(View.VISIBLE);
        mFragments = new LinkedList<>();

        // Phone step: sends the full number from FragmentPhoneNumberSignUp to the helper's login
        // call.
        OnSubmitListener submitListener = new OnSubmitListener() {
            @Override
            public void onSubmit(String phoneNumber) {
                mAccountHelper.login(phoneNumber, new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject result) {
                        // Progress 2 with page 1 marks the move from the phone step to the code
                        // step. setCurrentItem is posted, so the page change runs from the view's
                        // message queue rather than inside the request callback.
                        mViewPagerAdapter.setProgress(2);
                        mAccountViewPager.post(() -> mAccountViewPager.setCurrentItem(1));
                        if (mType == Mode.FORGOT_PASS) {
                            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.RECOVERY_PHONE_ENTERED);
                        } else if (mType == Mode.SIGNUP) {
                            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_STEP_1);
                        }
                    }

                    @Override
                    public void OnFail(RHSResponseObject result, String error) {
                        mFragmentPhoneNumberSignUp.setError(error);
                    }
                });

            }

            @Override
            public void onActionRepeat() {
            }

        };

        // Code step: sends the entered SMS code to the helper.
        OnSubmitListener codeListener = new OnSubmitListener() {
            @Override
            public void onSubmit(String code) {
                mAccountHelper.code(code, new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject result) {
                        // Progress 3 with page 2 moves on to the password step.
                        mViewPagerAdapter.setProgress(3);
                        mAccountViewPager.post(() -> mAccountViewPager.setCurrentItem(2));

                        if (mType == Mode.SIGNUP) {
                            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_STEP_2);
                        } else {
                            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.RECOVERY_CODE_ENTERED);
                        }
                    }

                    @Override
                    public void OnFail(RHSResponseObject result, String error) {
                        mFragmentCode.setError(error);
                    }

                });
            }

            @Override
            public void onActionRepeat() {
            }

        };


        OnSubmitListener passListener = new OnSubmitListener() {
            @Override
            public void onSubmit(String accountAttribute) {

                // For the password step the helper takes this listener type, which adds
                // onPasswordChange to the usual success and failure callbacks.
                ForgotPassAccountHelper.ChangePassowordListener changePassowordListener = new ForgotPassAccountHelper.ChangePassowordListener() {

                    @Override
                    public void onPasswordChange(String id, String password) {
                        Timber.d("onPasswordChange");

                        // Only recovery mode reacts here. Note the argument order: the callback
                        // receives (id, password) but hands them on as (password, id), matching
                        // AccountActionListener's signature.
                        if (mType == Mode.FORGOT_PASS) {
                            Timber.d("mType == Mode.FORGOT_PASS");
                            mActionListener.onChangePasswordDone(password, id);
                            Toast.makeText(getContext(), R.string.activity_forgot_password_success, Toast.LENGTH_SHORT).show();
                            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.RECOVERY_PASSWORD_ENTERED);
                        }
                    }

                    @Override
                    public void OnSuccess(RHSResponseObject result) {
                        // Runs the base listener's own success handling before the analytics event
                        // and the exit through onActionDone.
                        super.OnSuccess(result);
                        Timber.d("OnSuccess");
                        PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_STEP_3);
                        mActionListener.onActionDone();

                    }

                    @Override
                    public void OnFail(RHSResponseObject result, String error) {
                        Timber.d("OnFail");
                        mFragmentPassword.setError(error);
                    }
                };

                mAccountHelper.password(accountAttribute, changePassowordListener);
            }

            @Override
            public void onActionRepeat() {
            }

        };

        mFragmentPhoneNumberSignUp = FragmentPhoneNumberSignUp.newInstance(submitListener, mType);
        mFragments.add(mFragmentPhoneNumberSignUp);

        mFragmentCode = FragmentCode.Companion.getInstance(codeListener, mType);
        mFragments.add(mFragmentCode);

        mFragmentPassword = FragmentPassword.Companion.getInstance(passListener, mType);
        mFragments.add(mFragmentPassword);

        // The limit equals the page count (3), so no page is destroyed while swiping. The stored
        // page fragments stay valid for setError calls, and typed input is kept.
        mAccountViewPager.setOffscreenPageLimit(mFragments.size());

        mViewPagerAdapter = new AccountPagerAdapter(getFragmentManager(), mFragments);
        mAccountViewPager.setAdapter(mViewPagerAdapter);

        mAccountViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the indicator in step with the pager. The back button is hidden on page 0,
            // where there is no earlier step.
            @Override
            public void onPageSelected(int position) {
                mIndicator.selectItem(position);
                if (position > 0) {
                    mBackButton.setVisibility(View.VISIBLE);
                } else {
                    mBackButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Int constants for the two flows, compared against mType here and in
     * FragmentPhoneNumberSignUp.
     */
    public  @interface Mode {
        int SIGNUP = 34;
        int FORGOT_PASS = 51;
    }

    /**
     * onSubmit carries one page's input; onActionRepeat has an empty body in all three listeners
     * built in initPagerAdapter.
     */
    public interface OnSubmitListener {
        void onSubmit(String input);

        void onActionRepeat();
    }

    /**
     * onExit comes from the close button, onChangePasswordDone after a recovery password change,
     * and onActionDone after the password step succeeds.
     */
    public interface AccountActionListener {
        void onActionDone();

        void onChangePasswordDone(String password, String id);

        void onExit();
    }
}
