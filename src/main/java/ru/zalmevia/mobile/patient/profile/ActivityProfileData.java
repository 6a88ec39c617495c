/*
 * Shows the active user's profile and links to their medical data, reloading both from the server
 * on every onResume. loadProfile fills mProfile, which the phone and email dialogs, saveEmail,
 * changePhoneNumber and verifyPhoneNumber all read. loadMedicalCard fills the link counters and
 * mFileFolder, then asks for the file count in that folder. Saving the email and confirming a
 * phone code both reload the profile, and the profile, medical card and edit requests show the
 * server error in a dialog when they fail. Deleting a family profile goes through the view model,
 * then switches to the profile it returns.
 */
package ru.zalmevia.mobile.patient.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import ru.zalmevia.mobile.patient.ActivityAllergyList;
import ru.zalmevia.mobile.patient.ActivityCalendar;
import ru.zalmevia.mobile.patient.ActivityFileList;
import ru.zalmevia.mobile.patient.ActivityMain;
import ru.zalmevia.mobile.patient.BaseTabBarActivity;
import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.UserContactPhoneNumber;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.UserProfileRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.VerifyUserContactPhoneNumber;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.LongResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.MedicalCard;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.emk.PSEMKLinkItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq.FaqListActivity;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.IActionDone;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;
import ru.zalmevia.mobile.patient.utils.PSLogoutHelper;

/**
 * DATA tab: the active profile with its contact phone and email (both editable), links to the
 * allergies, files, taking drugs (the calendar of events), insurance policies, cycle anketa and FAQ, deletion
 * of a family profile and logout.
 */
public class ActivityProfileData extends BaseTabBarActivity {

    private ActivityProfileViewModel mViewModel;
    /**
     * Null until the first profile load succeeds; the phone and email taps do nothing before then.
     */
    private UserProfileResponse mProfile;
    /**
     * Files folder taken from the medical card; the files link ignores taps while it is null.
     */
    private String mFileFolder;

    private TextView mNameTv;
    private TextView mBirthdayTv;
    private TextView mGenderTv;
    private TextView mPhoneTv;
    private TextView mEmailTv;
    private PSEMKLinkItem mAllergyItem;
    private PSEMKLinkItem mFilesItem;
    private PSEMKLinkItem mPoliciesItem;

    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityProfileData.class);
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes an instance already on top of the task receive the intent
     * instead of starting a new one; setFlags replaces any other flags on the intent.
     */
    public static Intent createStartIntentSingleTop(Context context) {
        Intent intent = createIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static void showActivity(Context context) {
        context.startActivity(createIntent(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.tabbar_data);
        initTabBar(DATA);

        // Sent on every creation, including a re-creation after a configuration change.
        PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.VIEW_SETTINGS);

        // The view model outlives configuration changes, and registering it as a lifecycle
        // observer makes it receive this screen's lifecycle events.
        mViewModel = ViewModelProviders.of(this).get(ActivityProfileViewModel.class);
        getLifecycle().addObserver(mViewModel);

        mNameTv = findViewById(R.id.profile_name);
        mBirthdayTv = findViewById(R.id.profile_birthday);
        mGenderTv = findViewById(R.id.profile_gender);
        mPhoneTv = findViewById(R.id.profile_phone);
        mEmailTv = findViewById(R.id.profile_email);
        mAllergyItem = findViewById(R.id.link_allergy);
        mFilesItem = findViewById(R.id.link_files);
        mPoliciesItem = findViewById(R.id.link_policies);
        PSEMKLinkItem cycleItem = findViewById(R.id.link_cycle);

        mPhoneTv.setOnClickListener(v -> {
            // The phone dialog opens only when the server allows changing the number.
            if (mProfile != null && mProfile.CanChangeNumber) {
                ChangePhoneNumberDialog.Companion.getInstance(this::changePhoneNumber)
                        .show(getSupportFragmentManager(), "ChangePhoneNumberDialog");
            }
        });
        mEmailTv.setOnClickListener(v -> {
            if (mProfile != null) {
                // The email dialog starts with the current email.
                ChangeEmailDialog.Companion.getInstance(mProfile.Email, this::saveEmail)
                        .show(getSupportFragmentManager(), "ChangeEmailDialog");
            }
        });

        mAllergyItem.setData(PSEMKLinkItem.LIType.liAllergy);
        mAllergyItem.setOnClickListener(v -> ActivityAllergyList.showActivity(this));
        mFilesItem.setData(PSEMKLinkItem.LIType.liFile);
        mFilesItem.setOnClickListener(v -> {
            if (mFileFolder != null) ActivityFileList.showActivity(this, mFileFolder);
        });
        PSEMKLinkItem takingDrugsItem = findViewById(R.id.link_taking_drugs);
        takingDrugsItem.setData(PSEMKLinkItem.LIType.liTakingDrugs);
        takingDrugsItem.setOnClickListener(v -> ActivityCalendar.showActivity(this));
        mPoliciesItem.setData(PSEMKLinkItem.LIType.liInsurancePrograms);
        // Policies and the cycle anketa are both shown by ActivityProfileSection, which is told
        // the destination id.
        mPoliciesItem.setOnClickListener(v -> ActivityProfileSection.showActivity(this, R.id.policiesFragment));
        cycleItem.setData(PSEMKLinkItem.LIType.liCalendarCycle);
        cycleItem.setOnClickListener(v -> ActivityProfileSection.showActivity(this, R.id.cycleAnketaFragment));
        findViewById(R.id.faq).setOnClickListener(v -> startActivity(FaqListActivity.createStartIntent(this, false)));

        View deleteProfile = findViewById(R.id.delete_profile);
        // The main profile cannot be deleted, so the button is hidden for it.
        deleteProfile.setVisibility(PSProfile.isMainProfile(this) ? View.GONE : View.VISIBLE);
        deleteProfile.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.activity_profile_data_delete_question)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteProfile())
                .setNegativeButton(R.string.cancel, null)
                .show());
        findViewById(R.id.logout).setOnClickListener(v -> PSLogoutHelper.doCancelAllNotificationsLogout(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both reloads run on each resume, so contacts and counts edited on other screens show up
        // on return. The two requests are independent and may finish in either order.
        loadProfile();
        loadMedicalCard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens the main screen instead of just closing this one.
            ActivityMain.showActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadProfile() {
        CifromedAPI.getInstance(this).UserProfile().GetUserProfile(new OnRequestEntityComplete<UserProfileResponse>() {
            @Override
            public void OnSuccess(RHSResponseObject response, UserProfileResponse model) {
                super.OnSuccess(response, model);
                mProfile = model;
                // A PSProfile is built from the new model and not kept here.
                new PSProfile(ActivityProfileData.this, model);
                showProfile();
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityProfileData.this, error);
            }
        });
    }

    private void showProfile() {
        // The name parts are passed in first, middle, last order.
        mNameTv.setText(PSStringUtils.getFullFio(mProfile.FirstName, mProfile.MiddleName, mProfile.LastName));
        // An empty birthday leaves the field blank instead of being parsed.
        mBirthdayTv.setText(mProfile.Birthday.isEmpty() ? "" : PSDateUtils.calendarToStringFullMothsYears(
                PSDateUtils.dateStringToCalendar(mProfile.Birthday, "yyyy-MM-dd'T'HH:mm:ssZ")));
        // When Sex is null, the gender text is left unchanged.
        if (mProfile.Sex != null) {
            mGenderTv.setText(mProfile.Sex ? R.string.fragment_profile_male : R.string.fragment_profile_female);
        }
        // The contact number is shown when set; when it is empty, the account phone number is
        // shown instead.
        mPhoneTv.setText(mProfile.ContactPhoneNumber.isEmpty() ? mProfile.PhoneNumber : mProfile.ContactPhoneNumber);
        mEmailTv.setText(mProfile.Email);
    }

    /**
     * Allergy and policy counts and the files folder come from the medical card; the files are counted in
     * that folder.
     */
    private void loadMedicalCard() {
        CifromedAPI.getInstance(this).MedicalCard().GetMedicalCardForPatient(new OnRequestEntityComplete<MedicalCard>() {
            @Override
            public void OnSuccess(RHSResponseObject response, MedicalCard card) {
                super.OnSuccess(response, card);
                // Counts from the card are shown on their links.
                mAllergyItem.setData(card.AllergensCount);
                mPoliciesItem.setData(card.PoliciesCount);
                mFileFolder = card.FileFolder;
                // The file count needs the folder, so it is requested only after the card arrives.
                // A failure of this request shows no dialog.
                CifromedAPI.getInstance(ActivityProfileData.this).File().GetFolderFilesCount(mFileFolder, new OnRequestEntityComplete<LongResponse>() {
                    @Override
                    public void OnSuccess(RHSResponseObject response, LongResponse count) {
                        super.OnSuccess(response, count);
                        mFilesItem.setData(count.result);
                    }
                });
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityProfileData.this, error);
            }
        });
    }

    private void saveEmail(String email) {
        // The whole profile is sent back with only the email replaced. An empty birthday goes as
        // null, and the account phone number, not the contact one, fills the phone field.
        CifromedAPI.getInstance(this).UserProfile().SaveUserProfile(new UserProfileRequestModel(
                mProfile.Id, mProfile.FirstName, mProfile.MiddleName, mProfile.LastName,
                mProfile.Birthday.isEmpty() ? null : mProfile.Birthday, mProfile.Sex,
                mProfile.Country, mProfile.City, mProfile.Language, mProfile.PhoneNumber, email,
                mProfile.Status, mProfile.About
        ), new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);
                // Reloads so the screen shows what the server saved.
                loadProfile();
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityProfileData.this, error);
            }
        });
    }

    /**
     * The server sends a code to the new number; the number is changed once the code is confirmed.
     */
    private void changePhoneNumber(String phoneNumber) {
        CifromedAPI.getInstance(this).UserProfile().ChangeContactPhoneNumber(new UserContactPhoneNumber(mProfile.Id, phoneNumber), new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);
                // The number is captured here and sent again together with the code.
                ConfirmCodeDialog.Companion.getInstance(code -> verifyPhoneNumber(phoneNumber, code))
                        .show(getSupportFragmentManager(), "ConfirmCodeDialog");
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityProfileData.this, error);
            }
        });
    }

    private void verifyPhoneNumber(String phoneNumber, String code) {
        CifromedAPI.getInstance(this).UserProfile().VerifyContactPhoneNumber(new VerifyUserContactPhoneNumber(code, mProfile.Id, phoneNumber), new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);
                // Reloads so the confirmed contact number is displayed.
                loadProfile();
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                PSDialogUtils.doShowErrorFromResult(ActivityProfileData.this, error);
            }
        });
    }

    /**
     * A deleted family profile is replaced by the one the server names, and the main screen opens
     * for it.
     */
    private void deleteProfile() {
        // The id of the active profile is read from preferences. The switch starts when the view
        // model's live data delivers its model, and then goes to getSwitchProfileId.
        mViewModel.deleteProfile(PSProfile.getPreferenceProfileId(this)).observe(this, model ->
                PSLogoutHelper.changeProfile(this, model.getSwitchProfileId(), false, new IActionDone() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        // The main screen is started in a new task whatever isSuccess reports.
                        startActivity(ActivityMain.createIntentNewTask(ActivityProfileData.this));
                    }

                    @Override
                    public void onStart() {
                    }
                }, true));
    }
}
