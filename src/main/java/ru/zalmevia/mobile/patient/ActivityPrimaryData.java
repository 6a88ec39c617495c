/*
 * Collects a last, first and middle name, a gender and a birthday, and saves them to the server as
 * a user profile. It either completes the signed-in account's own profile or creates an extra
 * family profile. The mode extra of the launching intent picks the title, the send button and
 * whether the account's profile id is needed. One shared text watcher re-checks the required
 * fields after each change and enables sending only when both names, a birthday and a gender are
 * set. On success, family mode refreshes the stored family ids and returns a result. Primary mode
 * stores the profile locally, marks the token and opens the main and profile screens.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile.UserProfileRequestModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.FamilyProfileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInputControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;
import ru.zalmevia.mobile.patient.utils.PSLogoutHelper;

public class ActivityPrimaryData extends BaseActivity {

    /**
     * Values for the mode extra; the ActivityMode annotation below limits callers to these two.
     */
    public static final int MODE_PRIMARY_DATA = 1;
    public static final int MODE_CREATE_CHILD_PROFILE = 2;
    /**
     * Intent extra key for the mode; getIntExtra reads 0 when it is absent, which matches neither
     * mode.
     */
    private static final String MODE_EXTRA = "ACTIVITY_MODE";
    private PSTabBar mTabBar;
    private PSInputControl mFirstNameInput;
    private PSInputControl mLastNameInput;
    private PSInputControl mGenderInput;
    private PSInputControl mBirthdayInput;
    private PSInputControl mMiddleNameInput;
    private PSTabBarItem mSendButton;
    /**
     * Stays null until a birthday is picked or loaded from the server; fieldsReady requires it.
     */
    private Calendar mBirthday;
    private TextWatcher mFieldsWatcher;
    /**
     * Server id of the account profile; 0 means not loaded yet, and sendData loads it before
     * saving in primary mode.
     */
    private long mId = 0;
    /**
     * -1 means no gender chosen, 0 is female and 1 is male, matching setGenderText.
     */
    private int mSex = -1;
    private TextView mSuggestionTV;
    private View mRootView;
    /**
     * Holds the gender picker's current value until setGenderText copies it into mSex.
     */
    private int mTempSex;
    /**
     * Set only in family-profile mode; it skips the id load and switches the success path in
     * sendData.
     */
    private boolean mIsChildProfile;

    /**
     * The short overloads start primary-data mode; the first two also choose whether to animate.
     */
    public static void showActivity(Context fromActivity) {
        showActivity(fromActivity, false, MODE_PRIMARY_DATA);
    }

    public static void showActivity(Context fromActivity, boolean animate) {
        showActivity(fromActivity, animate, MODE_PRIMARY_DATA);
    }

    public static void showActivity(Context fromActivity, @ActivityMode int mode) {
        showActivity(fromActivity, false, mode);
    }

    /**
     * The context is cast to Activity, so it must be one; the caller gets the result with request
     * code 7 in onActivityResult.
     */
    public static void showForResult(Context startActivity, @ActivityMode int mode) {
        Intent intent = new Intent(startActivity, ActivityPrimaryData.class);
        intent.putExtra(MODE_EXTRA, mode);
        ((Activity) startActivity).startActivityForResult(intent, 7);
    }

    /**
     * NEW_TASK with CLEAR_TASK starts this screen as the only activity of a fresh task. The
     * animate flag passes 0 and 0 to drop the transition, which again needs an Activity context.
     */
    public static void showActivity(Context fromActivity, boolean animate, @ActivityMode int  mode) {
        Intent intent = new Intent(fromActivity, ActivityPrimaryData.class);
        intent.putExtra(MODE_EXTRA, mode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fromActivity.startActivity(intent);
        if (animate) ((Activity) fromActivity).overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primary_data);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTabBar = findViewById(R.id.tab_bar);
        mSuggestionTV = findViewById(R.id.suggestion_tv);

        // The mode decides the toolbar title and the send button's label and icon; family mode
        // also hides the suggestion text.
        if (getIntent().getExtras() != null) {
            @ActivityMode int mode = getIntent().getIntExtra(MODE_EXTRA, 0);
            switch (mode) {
                case MODE_PRIMARY_DATA:
                    getSupportActionBar().setTitle(R.string.activity_primary_data_title);
                    mSendButton = new PSTabBarItem(this,
                            getString(R.string.activity_primary_data_send),
                            R.drawable.ic_send);
                    break;
                case MODE_CREATE_CHILD_PROFILE:
                    mIsChildProfile = true;
                    getSupportActionBar().setTitle(R.string.emk_allergy_header_add);
                    mSuggestionTV.setVisibility(View.GONE);
                    mSendButton = new PSTabBarItem(this, getString(R.string.dialog_change_password_save), R.drawable.ic_checked_tapbar);
                    break;
            }
        }

        // Sends the form and logs the register-button analytics event.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldsReady();
                sendData();
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.REGISTER_PROFILE_BUTTON);
            }
        });
        mTabBar.addButton(mSendButton);

        mLastNameInput = findViewById(R.id.last_name_et);
        mLastNameInput.setPlaceholderText(getString(R.string.primary_date_last_name_hint));
        mLastNameInput.setImeActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this is true for an Enter key event or for
                // IME_ACTION_NEXT even when event is null, as on soft keyboards.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    mFirstNameInput.focus();
                    return true;
                }
                return false;
            }
        });
        mLastNameInput.setLabelText(getString(R.string.last_name) + " *");
        mFirstNameInput = findViewById(R.id.first_name_et);
        mFirstNameInput.setLabelText(getString(R.string.first_name) + " *");
        mFirstNameInput.setPlaceholderText(getString(R.string.primary_date_first_name_hint));
        mFirstNameInput.setImeActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    mMiddleNameInput.focus();
                    return true;
                }
                return false;
            }
        });
        mMiddleNameInput = findViewById(R.id.middle_name_et);
        mMiddleNameInput.setPlaceholderText(getString(R.string.primary_date_middle_name_hint));
        mMiddleNameInput.setLabelText(getString(R.string.middle_name));
        // The last field in the chain shows Done instead of Next.
        mMiddleNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMiddleNameInput.setImeActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    mMiddleNameInput.clearFocus();
                }
                // Focus is cleared but false is returned, so the editor's default handling of the
                // action still runs.
                return false;
            }
        });
        // The same watcher instance is attached to all four required inputs, so any change re-runs
        // the readiness check.
        mFirstNameInput.addTextChangedListener(getFieldTextWatcher());
        mLastNameInput.addTextChangedListener(getFieldTextWatcher());

        mGenderInput = findViewById(R.id.gender_pick_view);
        mGenderInput.setLabelText(getString(R.string.primary_date_gender_label) + " *");
        mGenderInput.setPlaceholderText(getString(R.string.primary_date_gender_hint));
        mBirthdayInput = findViewById(R.id.birthday_pick_view);
        mBirthdayInput.setPlaceholderText(getString(R.string.primary_date_birthday_hint));
        mBirthdayInput.setLabelText(getString(R.string.primary_date_birthday_label) + " *");

        mGenderInput.addTextChangedListener(getFieldTextWatcher());
        mBirthdayInput.addTextChangedListener(getFieldTextWatcher());
        // Gender and birthday are not typed; tapping either field opens a picker dialog.
        mGenderInput.setLayoutClickable();
        mBirthdayInput.setLayoutClickable();
        mGenderInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderPickDialog();
            }
        });
        mBirthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPickDialog();
            }
        });

        // Sending starts disabled until every required field holds a value.
        setSendButtonActive(false);

        // The layout listener hides the tab bar while the soft keyboard covers the screen and
        // shows it again when it closes; the tab bar's root view is the fallback container.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (mRootView == null) mRootView = mTabBar.getRootView();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTabBar.setVisibility(isKeyboardVisible() ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume until an id is known; family mode never loads it, so its request
        // carries id 0.
        if (mId <= 0 && !mIsChildProfile) loadProfileId(false);
    }

    /**
     * Compares the root view's height with the bottom of the visible window frame. For a height of
     * 2000 and a visible bottom of 1400, the gap is 600, which is over 300 (15%), so the keyboard
     * counts as open.
     */
    private boolean isKeyboardVisible() {
        Rect r = new Rect();
        View contentView = mRootView;

        //r will be populated with the coordinates of the area of the window that is still visible.
        contentView.getWindowVisibleDisplayFrame(r);

        int heightView = mRootView.getRootView().getHeight();
        int heightDiff = heightView - r.bottom;


        //if more than 15% of the height is covered, consider keyboard open
        return heightDiff > heightView * .15;
    }

    /**
     * Fills the form from the server profile and stores its id. With saveProfile true only the id
     * is stored and sending continues with the fields as the user left them.
     */
    private void loadProfileId(final boolean saveProfile) {
        CifromedAPI.getInstance(this).UserProfile().GetUserProfile(new OnRequestEntityComplete<UserProfileResponse>() {
            @Override
            public void OnSuccess(RHSResponseObject result, UserProfileResponse responseModel) {
                super.OnSuccess(result, responseModel);
                // The id is stored first, so the sendData call below takes its save branch instead
                // of loading again.
                mId = responseModel.Id;
                if (saveProfile) {
                    sendData();
                    return;
                }
                String lastName = responseModel.LastName;
                String firstName = responseModel.FirstName;
                String middleName = responseModel.MiddleName;
                // A null Sex leaves the gender unset; true maps to 1 (male) and false to 0
                // (female), and setGenderText commits the value.
                if (responseModel.Sex != null) {
                    mTempSex = responseModel.Sex ? 1 : 0;
                    setGenderText();
                }
                mFirstNameInput.setText(firstName);
                mLastNameInput.setText(lastName);
                mMiddleNameInput.setText(middleName);
                // The server date carries a time and a zone offset; it is parsed with that pattern
                // and shown as text with the full month name.
                if (responseModel.Birthday != null && !responseModel.Birthday.isEmpty()) {
                    mBirthday = PSDateUtils.dateStringToCalendar(responseModel.Birthday, "yyyy-MM-dd'T'HH:mm:ssZ");
                    mBirthdayInput.setText(PSDateUtils.calendarToStringFullMothsYears(mBirthday));
                    mBirthdayInput.setLayoutClickable();
                }
            }

            @Override
            public void OnFail(RHSResponseObject result, String errorMessage) {
                // On failure mId stays 0, so the next resume or send tries the load again.
                super.OnFail(result, errorMessage);
                PSDialogUtils.doShowErrorFromResult(ActivityPrimaryData.this,
                        errorMessage);
            }
        });
    }

    private void showBirthdayPickDialog() {
        // A working copy starts at the current birthday or at today. It is changed as the picker
        // moves, and mBirthday only takes it on OK, so cancelling leaves the old date.
        final Calendar bd = Calendar.getInstance();

        if (mBirthday != null) bd.setTime(mBirthday.getTime());
        new PSPickerDialog.Builder(this)
                .withTitle(getString(R.string.primary_date_birthday_label))
                .withIcon(R.drawable.ic_birthday_pop_up)
                .addPicker(bd, true, null, Calendar.getInstance().getTimeInMillis(),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                                bd.set(Calendar.YEAR, year);
                                bd.set(Calendar.MONTH, month);
                                bd.set(Calendar.DAY_OF_MONTH, day);
                            }
                        })
                .withOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting the field text fires the shared watcher, which may enable
                        // sending.
                        mBirthday = bd;
                        mBirthdayInput.setText(PSDateUtils.calendarToStringFullMothsYears(mBirthday));
                    }
                })
                .build().show();
    }

    private void showGenderPickDialog() {
        // Starts from the committed gender, or 0 when none is set, so pressing OK without moving
        // the picker commits 0.
        mTempSex = mSex;
        if (mTempSex < 0) mTempSex = 0;
        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldVal, int newVal) {
                mTempSex = newVal;
            }
        };
        new PSPickerDialog.Builder(this).withTitle(getString(R.string.activity_profile_data_gender)).
                withIcon(R.drawable.ic_gender_pop_up).
                addPicker(getResources().getStringArray(R.array.activity_profile_data_genders), true, mSex, changeListener).
                withOkButton(v -> setGenderText()).build().show();
    }

    private void setGenderText() {
        mSex = mTempSex;
        // Any value other than 0 or 1 clears the field's text.
        String sex = mSex == 0 ? getString(R.string.fragment_profile_female) : (mSex == 1 ? getString(R.string.fragment_profile_male) : null);
        mGenderInput.setText(sex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In primary mode, Up logs the user out (cancelling notifications) and consumes the event.
        // Other modes finish this screen and fall through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            int mode = getIntent().getIntExtra(MODE_EXTRA, 0);
            if (mode == MODE_PRIMARY_DATA) {
                PSLogoutHelper.doCancelAllNotificationsLogout(this);
                return true;
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setSendButtonActive(boolean active) {
        if (active) {
            mSendButton.enable();
        } else mSendButton.disable();
    }

    /**
     * Without an id in primary mode, this loads the profile with saveProfile true, and that load
     * calls back here once the id is set.
     */
    private void sendData() {
        if (mId <= 0 && !mIsChildProfile) {
            loadProfileId(true);
        } else {
            String firstName;
            String lastName;
            String middleName;
            Boolean isMan = null;
            Calendar birthday;
            String birthdayStr = null;
            // Fields that are blank after trimming are sent as null; others are sent as typed,
            // untrimmed.
            firstName = (!mFirstNameInput.getText().trim().isEmpty()) ? mFirstNameInput.getText() : null;
            lastName = (!mLastNameInput.getText().trim().isEmpty()) ? mLastNameInput.getText() : null;
            middleName = (!mMiddleNameInput.getText().trim().isEmpty()) ? mMiddleNameInput.getText() : null;
            // isMan stays null when no gender is chosen, while the local JSON below uses mSex == 1
            // and so records false.
            if (mSex >= 0) {
                isMan = mSex == 1;
            }
            // This JSON snapshot of the form is built before the request and used only on success
            // to rebuild the locally stored profile.
            final String json = PSProfile.getProfileJson(PSProfile.getPreferenceProfileId(this),
                    firstName, middleName, lastName,
                    mBirthday, mSex == 1, "", "",
                    "ru-RU", null, "", PSProfile.getPreferenceAvatarUrl(this));
            birthday = mBirthday;
            if (birthday != null)
                birthdayStr = PSDateUtils.calendarToDateString(birthday);
            CifromedAPI.getInstance(this).UserProfile().SaveUserProfile(new UserProfileRequestModel(
                    mId, firstName, middleName, lastName, birthdayStr, isMan,
                    "", "", "ru-RU", null, "", getStatus(), null
            ), new OnRequestComplete() {

                @Override public void OnStart(RHSResponseObject result, AsyncTaskBase asyncTask, boolean showProgressDialog) {
                    // Passes false so no progress dialog is shown, and disables sending to block
                    // repeat taps while the request runs; OnFail enables it again.
                    super.OnStart(result, asyncTask, false);
                    setSendButtonActive(false);
                }

                @Override public void OnFail(RHSResponseObject result, String errorMessage) {
                    super.OnFail(result, errorMessage);
                    PSDialogUtils.doShowErrorFromResult(ActivityPrimaryData.this, errorMessage);
                    setSendButtonActive(true);
                }

                @Override
                public void OnSuccess(RHSResponseObject result) {
                    super.OnSuccess(result);
                    // Family mode reloads the family list, stores its profile ids as strings in
                    // preferences, and returns RESULT_OK with a scroll-to-new-member flag on this
                    // screen's own intent.
                    if (mIsChildProfile) {
                        PSApplication.getInstance().getAnalyticsHelperInstance().
                            dispatchEvent(AnalyticsEvent.EXTRA_PROFILE_CREATED);
                        CifromedAPI.getInstance(ActivityPrimaryData.this).UserProfile().GetFamilyProfiles(new OnRequestCollectionComplete<FamilyProfileInfo>() {
                            @Override
                            public void OnSuccess(RHSResponseObject result, ArrayList<FamilyProfileInfo> items) {
                                ArrayList<String> ids = new ArrayList<>();
                                for (FamilyProfileInfo info : items) ids.add(info.ProfileId.toString());
                                PSPreferences.setPreferenceKeyFamily(ActivityPrimaryData.this, ids);
                                Intent resultIntent = ActivityPrimaryData.this.getIntent();
                                resultIntent.putExtra("EXTRA_SCROLL_TO_NEW_MEMBER", true);
                                ActivityPrimaryData.this.setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }

                            @Override
                            public void OnFail(RHSResponseObject result, String errorMessage) {
                                super.OnFail(result, errorMessage);
                                PSDialogUtils.doShowErrorFromResult(ActivityPrimaryData.this, errorMessage);
                                setSendButtonActive(true);
                                // The screen closes even when the list reload fails, after the
                                // error is shown.
                                finish();
                            }

                            @Override
                            public void OnStart(RHSResponseObject result, AsyncTaskBase asyncTask, boolean showProgressDialog) {
                                super.OnStart(result, asyncTask, false);
                                setSendButtonActive(false);
                            }
                        });
                        return;
                    }
                    // Primary mode logs the registration and a login with method "register", then
                    // stores the profile locally.
                    PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.
                            REGISTER_SUCCESS);
                    Map<String, String> eventParams = new HashMap<>();
                    eventParams.put("method", "register");
                    PSApplication.
                            getInstance().getAnalyticsHelperInstance().
                            dispatchEventWithParams(AnalyticsEvent.LOGIN_SUCCESS, eventParams);
                    try {
                        JSONObject profileJson = new JSONObject(json);
                        new PSProfile(ActivityPrimaryData.this, profileJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Token t = PSPreferences.getToken(ActivityPrimaryData.this);
                    // The saved-profile flag on the token is written to preferences only when it
                    // is not already set.
                    if (!t.isSavedProfile) {
                        t.isSavedProfile = true;
                        PSPreferences.setToken(ActivityPrimaryData.this, t);
                    }
                    // Starts the main screen with the profile-data screen above it, so Back from
                    // profile data lands on main.
                    TaskStackBuilder.create(ActivityPrimaryData.this)
                            .addNextIntent(ActivityMain.createIntentNewTask(ActivityPrimaryData.this))
                            .addNextIntent(ActivityProfileData.createStartIntentSingleTop(ActivityPrimaryData.this))
                            .startActivities();
                }
            });
        }
    }

    /**
     * Created once and shared by the inputs; only afterTextChanged acts, recomputing readiness
     * after each edit.
     */
    private TextWatcher getFieldTextWatcher() {
        if (mFieldsWatcher == null) {
            mFieldsWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    setSendButtonActive(fieldsReady());
                }
            };
        }
        return mFieldsWatcher;
    }

    /**
     * Both names must be non-blank after trimming, and a birthday and a gender must be set; the
     * middle name is optional.
     */
    private boolean fieldsReady() {
        return mFirstNameInput.getText().trim().length() > 0 &&
                mLastNameInput.getText().trim().length() > 0 &&
                mBirthday != null &&
                mSex >= 0;
    }

    private String getStatus() {
        // Marks the save request as a family profile; the account's own profile sends null.
        return mIsChildProfile ? "familyProfile" : null;
    }

    /**
     * Source-only retention: the annotation exists for lint checks of mode arguments and is absent
     * at runtime.
     */
    @IntDef({MODE_PRIMARY_DATA, MODE_CREATE_CHILD_PROFILE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActivityMode {}

}
