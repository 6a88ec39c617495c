/*
 * Lets the user create, view, edit or delete a medication-taking event: drug name, dosage, intakes
 * per day, intake times, number of days, start date, reception plan and a reminder shift. An
 * existing event opens read-only, is fetched from the server by loadEvent, and switches to editing
 * through the tab bar; a new event opens editable with Save disabled until doCheckCorrectInputData
 * passes. Dictionary lists load asynchronously alongside the event, so each setter stores its id
 * in a field and setNameFromList relabels whenever either side arrives. Picker screens report back
 * through onActivityResult, and getMedicamentalModel builds the request from the fields and the
 * displayed date and time text.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zalmevia.mobile.patient.api.RHSControllers.DictionaryController;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Event.EventMedicamentModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventDailyPeriodModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventTimeShiftModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventMedicamentResponseModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventTimepoint;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.customViews.PSEventSaveDialog;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.ActivityPickDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInputControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSStateLinkItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class ActivityEventMedications extends BaseActivity {
    /**
     * Reminder offsets in minutes before intake (1440 is one day); loadEvent maps them to
     * time-shift dictionary ids 5, 4, 3 and 2, getMedicamentalModel maps them back, and any other
     * offset means id 1 with offset 0.
     */
    public static final int TIMESHIFT_DAY = -1440;
    public static final int TIMESHIFT_HOUR = -60;
    public static final int TIMESHIFT_THIRTY_MIN = -30;
    public static final int TIMESHIFT_TEN_MIN = -10;

    private PSTabBar mTabBar;
    private ScrollView mScrollContainer;
    private PSTabBarItem mPsTabBarItemEdit, mPsTabBarItemCancel, mPsTabBarItemDelete, mPsTabBarItemSave;

    /**
     * Decides which tab-bar buttons are created; for a new event Edit and Delete are never
     * created, so setEditMode is only called for existing events.
     */
    private boolean mIsNewEvent;
    private boolean mIsReadOnly;
    private CalendarEventModel mCalendarEventModel;

    private PSInputControl mPSICName;
    private PSInputControl mPSICDoze;
    private PSStateLinkItem mPSLIEventDailyPeriod;
    private PSInputControl mPSICCountDay;
    private PSStateLinkItem mPSLITime;
    private PSStateLinkItem mPSLIReceptionPlan;
    private PSStateLinkItem mPSLIStart;
    private PSStateLinkItem mPSLIEventTimeShift;

    /**
     * Dictionary arrays stay null until their request in loadDictionaries succeeds;
     * setNameFromList skips null arrays, and the success callback relabels from the stored id.
     */
    private PSTableDictionary mEventDailyPeriod[];
    /**
     * Doubles as the number of intakes per day: 0 is a single dose, 2, 3 and 4 need one time each,
     * 12 and 24 mean every two hours and every hour; -1 comes from a picker result with no
     * selection.
     */
    private long mEventDailyPeriodId = 0;

    /**
     * Intake times as date-time strings; null until an event or a daily period is applied, which
     * the daily-period dictionary callback uses to decide whether to build default times.
     */
    private ArrayList<String> mEventTimepoints;

    /**
     * Id 1 is the default "at defined time" entry and maps to a zero offset when saving.
     */
    private long mEventTimeShiftId = 1;
    private Date mStartDate;
    /**
     * Set only when a single start time is picked (hasOnlyStartTime), from the first loaded
     * timepoint or from the time picker; setEventTimepoints resets it to null before rebuilding.
     */
    private Date mStartTime;
    private PSTableDictionary mEventTimeShift[];

    private long mReceptionPlanId;
    private PSTableDictionary mReceptionPlan[];

    private final String INCOMING_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Compared against mEventDailyPeriodId, which holds the intake count per day; 12 and 24 are
     * also the divisors used to derive hour steps.
     */
    private final int TWICE_TIMEPOINT_COUNT = 2;
    private final int THRICE_TIMEPOINT_COUNT = 3;
    private final int FOUR_TIMES_TIMEPOINT_COUNT = 4;
    private final int EVERY_TWO_HOURS_TIMEPOINT_COUNT = 12;
    private final int EVERY_HOUR_TIMEPOINT_COUNT = 24;
    private final String MEDICATION_DEFAULT_TIME = "08:00";

    /**
     * Keeps the start-date and start-time pickers from opening twice on quick taps; OK, Cancel and
     * the dismiss listener all reset it.
     */
    private boolean mDialogShowing = false;

    /**
     * Opens the screen for a new event; onCreate also treats a missing extras bundle as a new
     * event.
     */
    public static void showActivity(Context hostActivity) {
        Intent nextIntent = new Intent(hostActivity, ActivityEventMedications.class);
        nextIntent.putExtra("EVENT_IS_NEW_EVENT", true);
        hostActivity.startActivity(nextIntent);
    }

    /**
     * Opens an existing event; the model travels as a Serializable extra and this screen reads its
     * eventId and isEventFinished.
     */
    public static void showActivity(Context hostActivity, CalendarEventModel calendarEventModel) {
        Intent nextIntent = new Intent(hostActivity, ActivityEventMedications.class);
        nextIntent.putExtra("EVENT_IS_NEW_EVENT", false);
        nextIntent.putExtra("EVENT_ID_EXTRA", calendarEventModel);
        hostActivity.startActivity(nextIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_medications);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setTitle(R.string.event_taking_drugs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_nav);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getBoolean returns false when the key is absent, so extras without the flag
            // open in existing-event mode.
            mIsNewEvent = extras.getBoolean("EVENT_IS_NEW_EVENT");
            mCalendarEventModel = (CalendarEventModel) extras.getSerializable("EVENT_ID_EXTRA");
        } else {
            mIsNewEvent = true;
            mCalendarEventModel = null;
        }

        mPSICName = (PSInputControl) findViewById(R.id.icName);
        mPSICDoze = (PSInputControl) findViewById(R.id.icDoze);
        mPSLIEventDailyPeriod = (PSStateLinkItem) findViewById(R.id.liFold);
        mPSICCountDay = (PSInputControl) findViewById(R.id.icCountDay);
        mPSLITime = (PSStateLinkItem) findViewById(R.id.liTime);
        mPSLIReceptionPlan = (PSStateLinkItem) findViewById(R.id.liReceptionPlan);
        mPSLIStart = (PSStateLinkItem) findViewById(R.id.liStart);
        mPSLIEventTimeShift = (PSStateLinkItem) findViewById(R.id.liEventTimeShift);

        mTabBar = (PSTabBar) findViewById(R.id.tab_bar);
        mTabBar.setBarMode(PSTabBar.BarMode.tbmActionBar);

        mScrollContainer = findViewById(R.id.scroll_container);

        // A new event gets only Cancel and Save; Cancel simply closes the screen without saving.
        if(mIsNewEvent) {
            mPsTabBarItemCancel = new PSTabBarItem(this, getString(R.string.emk_allergy_cancel), R.drawable.ic_clear_tapbar);
            mTabBar.addButton(mPsTabBarItemCancel);
            mPsTabBarItemCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            mPsTabBarItemSave = new PSTabBarItem(this, getString(R.string.emk_allergy_save), R.drawable.ic_checked_tapbar);
            // Save starts disabled; doCheckCorrectInputData enables it once the required fields
            // are filled.
            mPsTabBarItemSave.disable();
            mTabBar.addButton(mPsTabBarItemSave);
            mPsTabBarItemSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Made unclickable before the request so a second tap cannot send a duplicate
                    // event; doAddMedicamental makes it clickable again only on failure.
                    mPsTabBarItemSave.setClickable(false);
                    doAddMedicamental();
                }
            });
        } else {
            mPsTabBarItemDelete = new PSTabBarItem(this, getString(R.string.delete_event), R.drawable.ic_delete_tapbar);
            mTabBar.addButton(mPsTabBarItemDelete);
            mPsTabBarItemDelete.disable();
            mPsTabBarItemDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event is fetched again so the delete dialog shows current server data;
                    // period and plan labels come from the screen, the plan only when one is
                    // chosen (id above 0).
                    CifromedAPI.getInstance(ActivityEventMedications.this).Event().GetMedicineEvent(mCalendarEventModel.eventId, new OnRequestEntityComplete<EventMedicamentResponseModel>() {
                        @Override
                        public void OnStart(RHSResponseObject sender, AsyncTaskBase task) {

                        }

                        @Override
                        public void OnSuccess(RHSResponseObject sender, EventMedicamentResponseModel data) {
                            super.OnSuccess(sender, data);

                            new EventDeleteDialog(
                                    ActivityEventMedications.this,
                                    data,
                                    mPSLIEventDailyPeriod.getTvContent().getText().toString(),
                                    mReceptionPlanId > 0 ? mPSLIReceptionPlan.getTvContent().getText().toString().toLowerCase() : ""
                            ).show(new EventDeleteDialog.DeleteDialogListener() {
                                @Override
                                public void onConfirmDeleting(int result) {
                                    // 1 deletes the whole series, 2 deletes only future
                                    // occurrences; any other result leaves the event and the
                                    // screen as they are.
                                    switch (result) {
                                        case 1:
                                            deleteFull(mCalendarEventModel.eventId);
                                            break;
                                        case 2:
                                            deleteFuture(mCalendarEventModel.eventId);
                                            break;
                                    }
                                }
                            });
                        }

                        @Override
                        public void OnFail(RHSResponseObject sender, String error) {
                            super.OnFail(sender, error);
                            PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
                        }
                    });
                }
            });

            // Edit and Delete start disabled and are enabled in loadEvent after the event arrives,
            // Edit only while the event is not finished.
            mPsTabBarItemEdit = new PSTabBarItem(this, getString(R.string.calendar_event_edit), R.drawable.ic_edit_inactive);
            mTabBar.addButton(mPsTabBarItemEdit);
            mPsTabBarItemEdit.disable();
            mPsTabBarItemEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setReadOnly runs first so setEditMode sees the editable state and shows the
                    // editing title.
                    setReadOnly(false);
                    setEditMode(true);
                }
            });

            mPsTabBarItemCancel = new PSTabBarItem(this, getString(R.string.emk_allergy_cancel), R.drawable.ic_clear_tapbar);
            mTabBar.addButton(mPsTabBarItemCancel);
            mPsTabBarItemCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving edit mode reloads the event from the server so unsaved field edits
                    // are replaced by the stored values.
                    setReadOnly(true);
                    setEditMode(false);

                    if(!mIsNewEvent) {
                        loadEvent(mCalendarEventModel);
                    }
                }
            });

            mPsTabBarItemSave = new PSTabBarItem(this, getString(R.string.emk_allergy_save), R.drawable.ic_checked_tapbar);
            mPsTabBarItemSave.disable();
            mTabBar.addButton(mPsTabBarItemSave);
            mPsTabBarItemSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocks repeat taps while the update is in flight; failure and cancellation
                    // make Save clickable again, success closes the screen.
                    mPsTabBarItemSave.setClickable(false);
                    doEditMedicamental(mCalendarEventModel.eventId, getMedicamentalModel(), new OnRequestComplete() {
                        @Override
                        public void OnSuccess(RHSResponseObject sender) {
                            super.OnSuccess(sender);
                            finish();
                        }

                        @Override
                        public void OnFail(RHSResponseObject sender, String error) {
                            super.OnFail(sender, error);
                            PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
                            mPsTabBarItemSave.setClickable(true);
                        }

                        @Override
                        public void OnCancel(RHSResponseObject sender, AsyncTaskBase task) {
                            super.OnCancel(sender, task);
                            mPsTabBarItemSave.setClickable(true);
                        }
                    });
                }
            });

            // Set before setEditMode so the title check there picks the default event title.
            mIsReadOnly = true;
            setEditMode(false);
        }

        // Dictionary requests start here; their callbacks apply whatever ids are stored when they
        // arrive, so the order relative to loadEvent does not matter for labels.
        loadDictionaries();
        mPSICName = (PSInputControl) findViewById(R.id.icName);
        mPSICName.setLabelText(getString(R.string.event_label_naming));
        mPSICName.setPlaceholderText(getString(R.string.event_example_aspirin));
        mPSICName.setReadOnly(mIsReadOnly);
        mPSICName.addTextChangedListener(mTextWatcher);
        mPSICName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mPSICName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

        mPSICName.setImeActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the hardware Enter key or the keyboard's Next action moves focus to the
                // dosage field.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    mPSICDoze.focus();
                    return true;
                } else
                    return false;
            }
        });

        mPSICDoze = (PSInputControl) findViewById(R.id.icDoze);
        mPSICDoze.setLabelText(getString(R.string.event_label_dosage));
        mPSICDoze.setPlaceholderText(getString(R.string.event_example_dosage));
        mPSICDoze.setReadOnly(mIsReadOnly);
        mPSICDoze.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        mPSICDoze.addTextChangedListener(mTextWatcher);
        mPSICDoze.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mPSICDoze.setImeActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The fields after dosage are link items rather than text inputs, so Next just
                // drops focus here.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    mPSICDoze.clearFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        mPSLIEventDailyPeriod = (PSStateLinkItem) findViewById(R.id.liFold);
        mPSLIEventDailyPeriod.setHeader(getString(R.string.event_label_fold));
        mPSLIEventDailyPeriod.setContent(getString(R.string.event_fold_single_title));

        mPSICCountDay = (PSInputControl) findViewById(R.id.icCountDay);
        // Three digits at most, so the day count never exceeds 999; getDayCount parses this text.
        mPSICCountDay.setMaxLenght(3);
        mPSICCountDay.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPSICCountDay.setLabelText(getString(R.string.event_label_number_of_taking));
        mPSICCountDay.setPlaceholderText(getString(R.string.event_example_number_of_taking));
        mPSICCountDay.setReadOnly(mIsReadOnly);
        mPSICCountDay.addTextChangedListener(mTextWatcher);
        mPSICCountDay.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mPSICCountDay.setMaxLenght(3);
        mPSICCountDay.setImeActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    mPSICCountDay.clearFocus();
                    return true;
                } else
                    return false;
            }
        });

        mPSLITime = (PSStateLinkItem) findViewById(R.id.liTime);
        mPSLITime.setHeader(getString(R.string.event_fold_single));
        // Default first intake time, also used by setEventTimepoints when the list is empty.
        mPSLITime.setContent(MEDICATION_DEFAULT_TIME);

        mPSLIReceptionPlan = (PSStateLinkItem) findViewById(R.id.liReceptionPlan);
        mPSLIReceptionPlan.setHeader(getString(R.string.event_label_plan));
        mPSLIReceptionPlan.setContent(getString(R.string.SpinnerNone));

        // The start date defaults to today and shows no arrow since it opens a dialog rather than
        // another screen.
        mPSLIStart.setHeader(getString(R.string.event_label_date_start));
        mPSLIStart.hideArrow();
        mStartDate = new Date();
        setStartDateText(mStartDate);

        mPSLIEventTimeShift = (PSStateLinkItem) findViewById(R.id.liEventTimeShift);
        mPSLIEventTimeShift.setHeader(getString(R.string.event_label_timeshift));
        mPSLIEventTimeShift.setContent(getString(R.string.at_defined_time));

        // A new event only needs validation to settle the Save state; an existing event fills the
        // form asynchronously.
        if(!mIsNewEvent) {
            loadEvent(mCalendarEventModel);
        } else {
            doCheckCorrectInputData();
        }

        // Existing events become read-only, which also removes the link-item click listeners set
        // in setReadOnly.
        setReadOnly(!mIsNewEvent);
    }

    /**
     * Shows Cancel and Save in edit mode, Edit and Delete otherwise; it touches all four buttons,
     * so it must only run for existing events. Save is disabled on entry until a text change or
     * picker result re-runs validation.
     */
    private void setEditMode(boolean enabled) {
        if(enabled) {
            mTabBar.hideButton(mPsTabBarItemEdit);
            mTabBar.hideButton(mPsTabBarItemDelete);
            mTabBar.showButton(mPsTabBarItemCancel);
            mTabBar.showButton(mPsTabBarItemSave);
            mPsTabBarItemSave.disable();
        } else {
            mTabBar.hideButton(mPsTabBarItemCancel);
            mTabBar.hideButton(mPsTabBarItemSave);
            mTabBar.showButton(mPsTabBarItemEdit);
            mTabBar.showButton(mPsTabBarItemDelete);
        }

        // The editing title appears only for an existing event that is currently editable.
        if(mIsNewEvent || mIsReadOnly) {
            getSupportActionBar().setTitle(R.string.event_taking_drugs);
        } else {
            getSupportActionBar().setTitle(R.string.title_editing);
        }
    }

    @Override
    public void onStop() {
        // Clears input focus whenever the activity is no longer visible, for example when a picker
        // screen or the calendar opens on top.
        super.onStop();
        clearAllFocuses();
    }

    private void clearAllFocuses() {
        mPSICName.clearFocus();
        mPSICDoze.clearFocus();
        mPSICCountDay.clearFocus();
    }

    /**
     * Deletes the whole series; the screen closes only on success, while a failure shows the
     * server error and keeps it open.
     */
    private void deleteFull(long eventId) {
        CifromedAPI.getInstance(this).Event().DeleteEvent(eventId, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject sender) {
                super.OnSuccess(sender);
                finish();
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
            }
        });
    }

    /**
     * Same flow as deleteFull, but the server is asked to remove only future occurrences.
     */
    private void deleteFuture(long eventId) {
        CifromedAPI.getInstance(this).Event().DeleteFutureEvents(eventId, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject sender) {
                super.OnSuccess(sender);
                finish();
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
            }
        });
    }

    /**
     * Fills every field from the server copy. The daily period is applied first because
     * setEventDailyPeriod builds default times; the loaded times then replace them.
     */
    private void loadEvent(CalendarEventModel calendarEventModel) {
        CifromedAPI.getInstance(this).Event().GetMedicineEvent(calendarEventModel.eventId, new OnRequestEntityComplete<EventMedicamentResponseModel>() {
            @Override
            public void OnStart(RHSResponseObject sender, AsyncTaskBase task) {
                super.OnStart(sender, task);
            }

            @Override
            public void OnSuccess(RHSResponseObject sender, EventMedicamentResponseModel data) {
                super.OnSuccess(sender, data);

                mPSICName.setText(data.Name);
                mPSICDoze.setText(data.Dosage);
                // Equal start and end strings mean a one-off intake (period 0); otherwise the
                // period is the number of stored times, e.g. three times give period 3.
                if (data.StartDate.equalsIgnoreCase(data.EndDate))
                    setEventDailyPeriod(0);
                else
                    setEventDailyPeriod(data.EventTimepoints.size());

                mEventTimepoints = new ArrayList<>();
                for (EventTimepoint timepoint : data.EventTimepoints) {
                    mEventTimepoints.add(timepoint.Timepoint);
                }

                setEventTimepoints(mEventTimepoints);
                mStartDate = PSDateUtils.stringToDate(data.StartDate, INCOMING_DATE_FORMAT);
                setStartDateText(mStartDate);

                String dayText;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(INCOMING_DATE_FORMAT, Locale.getDefault());
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(sdf.parse(data.StartDate));
                    startCal.set(Calendar.HOUR_OF_DAY, 0);
                    startCal.set(Calendar.MINUTE, 0);
                    startCal.set(Calendar.SECOND, 0);
                    startCal.set(Calendar.MILLISECOND, 0);

                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(sdf.parse(data.EndDate));
                    endCal.set(Calendar.HOUR_OF_DAY, 0);
                    endCal.set(Calendar.MINUTE, 0);
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MILLISECOND, 0);

                    // Both dates are cut to midnight so the difference is whole days; rounding
                    // absorbs a daylight-saving hour and +1 makes the range inclusive, e.g. an end
                    // four days after the start gives 5.
                    int dayCount = (int) (Math.round((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000d * 60 * 60 * 24)) + 1);
                    dayText = String.valueOf(dayCount);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // If either date fails to parse, one day is shown.
                    dayText = "1";
                }

                mPSICCountDay.setText(dayText);

                // Converts the stored minute offset into the time-shift dictionary id, e.g. -60
                // becomes id 4; unknown offsets fall back to id 1.
                switch (data.TimeShift) {
                    case TIMESHIFT_DAY:
                        mEventTimeShiftId = 5;
                        break;
                    case TIMESHIFT_HOUR:
                        mEventTimeShiftId = 4;
                        break;
                    case TIMESHIFT_THIRTY_MIN:
                        mEventTimeShiftId = 3;
                        break;
                    case TIMESHIFT_TEN_MIN:
                        mEventTimeShiftId = 2;
                        break;
                    default:
                        mEventTimeShiftId = 1;
                        break;
                }
                setEventTimeShift(mEventTimeShiftId);

                // The plan label stays unchanged if the plan dictionary has not arrived; its
                // callback relabels from mReceptionPlanId later.
                setReceptionPlan(data.ReceptionPlanId);

                if(mIsNewEvent) {
                    doCheckCorrectInputData();
                }

                // Delete is enabled only now, so it cannot act before the event is known.
                mPsTabBarItemDelete.enable();
                if (mCalendarEventModel.isEventFinished) {
                    mPsTabBarItemEdit.disable();
                } else {
                    mPsTabBarItemEdit.enable();
                }
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
            }
        });
    }

    /**
     * Three independent requests; each converts its rows to PSTableDictionary, capitalizes titles
     * and reapplies the stored id so the label matches even when the event loaded first.
     */
    private void loadDictionaries() {
        DictionaryController dictionary = CifromedAPI.getInstance(this).Dictionary();
        dictionary.EventDailyPeriods(new OnRequestCollectionComplete<EventDailyPeriodModel>() {
            @Override
            public void OnSuccess(RHSResponseObject sender, ArrayList<EventDailyPeriodModel> data) {
                super.OnSuccess(sender, data);
                // A local single-dose entry with Count 0 is put first so it is the default and
                // what id -1 resolves to in setNameFromList.
                EventDailyPeriodModel constFold = new EventDailyPeriodModel();
                constFold.Title = getResources().getString(R.string.event_fold_single_title);
                constFold.Count = 0;
                data.add(0, constFold);

                mEventDailyPeriod = PSCacheHelper.convertTableFromModel(data);
                setInitCap(mEventDailyPeriod);
                // Default times are built only when nothing has set timepoints yet; otherwise only
                // the label is refreshed so times loaded by loadEvent survive.
                if (mEventTimepoints == null) {
                    setEventDailyPeriod(mEventDailyPeriodId);
                } else {
                    setNameFromList(mEventDailyPeriodId, mEventDailyPeriod, mPSLIEventDailyPeriod);
                }
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
            }
        });

        dictionary.EventTimeShift(new OnRequestCollectionComplete<EventTimeShiftModel>() {
            @Override
            public void OnSuccess(RHSResponseObject sender, ArrayList<EventTimeShiftModel> data) {
                super.OnSuccess(sender, data);

                mEventTimeShift = PSCacheHelper.convertTableFromModel(data);
                setInitCap(mEventTimeShift);
                setEventTimeShift(mEventTimeShiftId);
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
            }
        });

        dictionary.ReceptionPlan(new OnRequestCollectionComplete<DictionaryModel>() {
            @Override
            public void OnSuccess(RHSResponseObject sender, ArrayList<DictionaryModel> data) {
                super.OnSuccess(sender, data);
                // A local "not selected" entry is put first in the plan list, so id -1 shows it.
                DictionaryModel constList = new DictionaryModel();
                constList.Title = getResources().getString(R.string.reception_plan_not_selected);
                data.add(0, constList);

                mReceptionPlan = PSCacheHelper.convertTableFromModel(data);
                setInitCap(mReceptionPlan);
                setReceptionPlan(mReceptionPlanId);
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
            }
        });
    }

    /**
     * Rewrites each title in place with its first letter capitalized, so labels and picker lists
     * show the same text.
     */
    private void setInitCap(PSTableDictionary[] delta) {
        for (int i = 0; i < delta.length; i++) {
            String title = delta[i].fc_title;
            title = PSStringUtils.setInitCap(title, false);
            delta[i].fc_title = title;
        }
    }

    /**
     * Renders the times as a comma-separated HH:mm list in the time item. When only a start time
     * is chosen, only the first value is shown and kept in mStartTime, e.g. hourly times 08:00,
     * 09:00 and so on show as "08:00". An empty or null list shows 08:00.
     */
    private void setEventTimepoints(ArrayList<String> values) {
        mStartTime = null;
        StringBuilder sb = new StringBuilder();
        boolean med = hasOnlyStartTime();
        if (values != null) {
            for (String value : values) {
                if (sb.length() > 0)
                    sb.append(", ");

                Calendar cal = PSDateUtils.dateStringToCalendar(value, INCOMING_DATE_FORMAT);
                String time = PSDateUtils.calendarToTimeString(cal, "HH:mm");
                sb.append(time);

                if (med) {
                    mStartTime = PSDateUtils.stringToDate(value, INCOMING_DATE_FORMAT);
                    break;
                }
            }
        }

        String time = sb.toString();
        if (time.isEmpty()) {
            time = MEDICATION_DEFAULT_TIME;
        }
        mPSLITime.setContent(time);
        // Rebuilt on each call because getPSLITimeClickListener picks its kind from the current
        // period and read-only state.
        mPSLITime.setOnClickListener(getPSLITimeClickListener());
        if (med) {
            mPSLITime.hideArrow();
            // Every-hour and every-two-hours periods label the time as a start time; other
            // single-time periods use the single-intake header.
            mPSLITime.setHeader(getString((mEventDailyPeriodId != EVERY_HOUR_TIMEPOINT_COUNT) && (mEventDailyPeriodId != EVERY_TWO_HOURS_TIMEPOINT_COUNT) ? R.string.event_fold_single : R.string.event_fold_start));
        } else {
            if(!mIsReadOnly) {
                mPSLITime.showArrow();
            }
            mPSLITime.setHeader(getString(R.string.event_fold_single));
        }
    }

    // Возвращает true, если выбирается только время первого приёма (кратность приёма не 2, 3 или 4 раза в день).
    private boolean hasOnlyStartTime() {
        return mEventDailyPeriodId != TWICE_TIMEPOINT_COUNT
                && mEventDailyPeriodId != THRICE_TIMEPOINT_COUNT
                && mEventDailyPeriodId != FOUR_TIMES_TIMEPOINT_COUNT;
    }

    /**
     * Formats the start date into the start item; getFirstTimeCalendar parses this label back with
     * dd.MM.yyyy, so the two formats must agree.
     */
    private void setStartDateText(Date value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        mPSLIStart.setContent(PSDateUtils.calendarToDateStringWithDots(calendar));
    }

    /**
     * Shows the picked time in the time item, which getFirstTimeCalendar later reads back as the
     * first intake.
     */
    private void setStartTimeText(Date value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        mPSLITime.setContent(PSDateUtils.calendarToTimeString(calendar));
    }

    /**
     * Stores the id first so a later dictionary callback can relabel; the label changes now only
     * if the list is loaded.
     */
    private void setReceptionPlan(long receptionPlanId) {
        mReceptionPlanId = receptionPlanId;
        setNameFromList(receptionPlanId, mReceptionPlan, mPSLIReceptionPlan);
    }

    /**
     * Same store-then-relabel pattern as setReceptionPlan; getMedicamentalModel reads the stored
     * id.
     */
    private void setEventTimeShift(long eventTimeShiftId) {
        mEventTimeShiftId = eventTimeShiftId;
        setNameFromList(eventTimeShiftId, mEventTimeShift, mPSLIEventTimeShift);
    }

    /**
     * Stores the period, relabels it, hides the day count for a single dose (0) or no selection
     * (-1), and builds default times from 08:00 today. For n of 2 or more the step is 12 / (n - 1)
     * hours: 3 gives 6 and 08:00, 14:00, 20:00; 4 gives 4 and 08:00, 12:00, 16:00, 20:00. Integer
     * division makes 12 give step 1 and 24 give step 0; those periods are rebuilt by
     * calculateEachXHours when saving.
     */
    private void setEventDailyPeriod(long eventDailyPeriodId) {
        mEventDailyPeriodId = eventDailyPeriodId;
        setNameFromList(eventDailyPeriodId, mEventDailyPeriod, mPSLIEventDailyPeriod);
        mPSICCountDay.setVisibility(mEventDailyPeriodId == 0 || mEventDailyPeriodId == -1 ? View.GONE : View.VISIBLE);

        mEventTimepoints = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        // Periods below 2 get one default time at 08:00.
        if (eventDailyPeriodId >= 2) {
            int step = (int) (EVERY_TWO_HOURS_TIMEPOINT_COUNT / (eventDailyPeriodId - 1));
            for (int i = 0; i < eventDailyPeriodId; i++) {
                String timepoint = PSDateUtils.calendarToDateString(calendar, "yyyy-MM-dd'T'HH:mm:ssZ");
                mEventTimepoints.add(timepoint);
                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + step);
            }
        } else {
            String timepoint = PSDateUtils.calendarToDateString(calendar, "yyyy-MM-dd'T'HH:mm:ssZ");
            mEventTimepoints.add(timepoint);
        }

        setEventTimepoints(mEventTimepoints);

        // A single dose has no day count, so the field is emptied and getDayCount falls back to 1.
        if (mEventDailyPeriodId == 0) {
            mPSICCountDay.setText("");
        }
    }

    /**
     * An id of -1 shows the first entry; an id with no match leaves the text unchanged; a null or
     * empty list is skipped until the dictionary arrives.
     */
    private void setNameFromList(long id, PSTableDictionary[] list, PSStateLinkItem item) {
        if (list == null || list.length == 0)
            return;

        if (id == -1) {
            item.setContent(list[0].fc_title);
        } else {
            for (int i = 0; i < list.length; i++) {
                if (list[i].fk_id == id) {
                    item.setContent(list[i].fc_title);
                    break;
                }
            }
        }
    }

    /**
     * Builds 24 / hourCount times from the displayed start date and first time, each hourCount
     * hours after the first. hourCount 2 from 08:00 gives 12 times up to 06:00; Calendar.add moves
     * later times into the next day. hourCount must be a non-zero divisor of 24.
     */
    private void calculateEachXHours(int hourCount) {
        Calendar startCalendar = getFirstTimeCalendar();
        mEventTimepoints = new ArrayList<>();
        mEventTimepoints.add(PSDateUtils.calendarToDateString(startCalendar, "yyyy-MM-dd'T'HH:mm:ssZ"));

        int hours = 0;
        for (int i = 1; i < EVERY_HOUR_TIMEPOINT_COUNT / hourCount; i++) {
            hours += hourCount;
            Calendar newCal = Calendar.getInstance();
            newCal.setTime(startCalendar.getTime());
            newCal.add(Calendar.HOUR_OF_DAY, hours);
            newCal.set(Calendar.SECOND, 0);
            mEventTimepoints.add(PSDateUtils.calendarToDateString(newCal, "yyyy-MM-dd'T'HH:mm:ssZ"));
        }
    }

    /**
     * Rebuilds the first intake from the two labels' text: the time list is cut at the first
     * comma, so "08:00, 14:00" becomes "08:00", then joined to the start date and parsed as
     * dd.MM.yyyy HH:mm.
     */
    private Calendar getFirstTimeCalendar() {
        String time = mPSLITime.getTvContent().getText().toString();
        int timeIndex = time.indexOf(",");
        if(timeIndex > 0) {
            time = time.substring(0, timeIndex);
        }

        return PSDateUtils.dateStringToCalendar(mPSLIStart.getTvContent().getText().toString() + " " + time, "dd.MM.yyyy HH:mm");
    }

    /**
     * The caller's callback receives the outcome; the Save handler in onCreate uses it to close or
     * re-enable Save.
     */
    private void doEditMedicamental(long eventId, EventMedicamentModel model, OnRequestComplete onRequestComplete) {
        CifromedAPI.getInstance(this).Event().UpdateMedicineEvent(eventId, model, onRequestComplete);
    }


    /**
     * Collects the form into a request. For periods 12 and 24, hours = 24 / period gives 2 and 1,
     * and mEventTimepoints is replaced from the current start. Time-shift ids 2 to 5 map back to
     * minute offsets, any other id sends 0. An empty time list gets the start moment as its only
     * time.
     */
    private EventMedicamentModel getMedicamentalModel() {
        Calendar startCalendar = getFirstTimeCalendar();
        int dayCount = getDayCount();
        if (mEventDailyPeriodId == EVERY_TWO_HOURS_TIMEPOINT_COUNT || mEventDailyPeriodId == EVERY_HOUR_TIMEPOINT_COUNT) {
            int hours = (int) (EVERY_HOUR_TIMEPOINT_COUNT / mEventDailyPeriodId);
            calculateEachXHours(hours);
        }

        int timeShift = 0;
        switch ((int) mEventTimeShiftId) {
            case 5:
                timeShift = TIMESHIFT_DAY;
                break;
            case 4:
                timeShift = TIMESHIFT_HOUR;
                break;
            case 3:
                timeShift = TIMESHIFT_THIRTY_MIN;
                break;
            case 2:
                timeShift = TIMESHIFT_TEN_MIN;
                break;
        }

        if (mEventTimepoints.size() == 0) {
            mEventTimepoints.add(PSDateUtils.calendarToDateString(startCalendar, "yyyy-MM-dd'T'HH:mm:ssZ"));
        }
        return new EventMedicamentModel(mPSICName.getText(), mPSICDoze.getText(),
                PSDateUtils.calendarToDateString(startCalendar, "yyyy-MM-dd'T'HH:mm:ssZ"),
                mEventTimepoints, dayCount, (int) mReceptionPlanId, timeShift);
    }

    /**
     * Sends the new event; on success shows a summary dialog and, when it closes, returns to the
     * calendar with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void doAddMedicamental() {
        EventMedicamentModel eventMedicamentModel = getMedicamentalModel();
        int dayCount = eventMedicamentModel.DayCounts;

        CifromedAPI.getInstance(this).Event().SaveMedcamental(getMedicamentalModel(), new OnCreated() {
            @Override
            public void OnSuccess(RHSResponseObject sender, Long data) {
                super.OnSuccess(sender, data);

                // The finish date is start plus (dayCount - 1) days and appears only for more than
                // one day, e.g. 5 days from the 10th end on the 14th.
                String startDate = PSDateUtils.calendarToDateString(getFirstTimeCalendar(), "dd.MM.yyyy");
                String finishDate = "";
                if (dayCount > 1) {
                    Calendar endDate = Calendar.getInstance();
                    endDate.setTime(getFirstTimeCalendar().getTime());
                    endDate.add(Calendar.DAY_OF_MONTH, dayCount - 1);
                    finishDate = PSDateUtils.calendarToDateString(endDate, "dd.MM.yyyy");
                }

                PSEventSaveDialog psEventSaveDialog = new PSEventSaveDialog(ActivityEventMedications.this);
                psEventSaveDialog.setMedicationData(
                        eventMedicamentModel.Name,
                        eventMedicamentModel.Dosage,
                        mPSLIEventDailyPeriod.getTvContent().getText().toString().toLowerCase(),
                        mReceptionPlanId > 0 ? mPSLIReceptionPlan.getTvContent().getText().toString().toLowerCase() : "",
                        startDate, finishDate);

                PSPickerDialog saveDialog = new PSPickerDialog.Builder(ActivityEventMedications.this)
                        .withTitle(getString(R.string.event_taking_drugs))
                        .addView(psEventSaveDialog)
                        .withoutCancelButton()
                        .build();

                // The dialog has no cancel button, so every dismissal leads back to the calendar.
                saveDialog.setOnDismissListener(dialog -> ActivityCalendar.showActivity(
                        ActivityEventMedications.this,
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));

                saveDialog.show();
            }

            @Override
            public void OnFail(RHSResponseObject sender, String error) {
                super.OnFail(sender, error);
                PSDialogUtils.doShowErrorFromResult(ActivityEventMedications.this, error);
                mPsTabBarItemSave.setClickable(true);
            }
        });
    }

    public boolean isReadOnly() {
        return mIsReadOnly;
    }

    /**
     * Applies the mode to the three text inputs and attaches or removes the link-item click
     * handlers together with their arrows; the start item never shows an arrow.
     */
    public void setReadOnly(boolean readOnly) {
        mIsReadOnly = readOnly;
        mPSICName.setReadOnly(readOnly);
        mPSICDoze.setReadOnly(readOnly);
        mPSICCountDay.setReadOnly(readOnly);

        if(!readOnly) {
            mPSLIEventDailyPeriod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current id is passed so the picker can mark the selection; the chosen
                    // item returns through onActivityResult.
                    ActivityPickDictionary.showForResult(ActivityEventMedications.this, 68, mEventDailyPeriodId);
                }
            });
            mPSLITime.setOnClickListener(getPSLITimeClickListener());
            mPSLIReceptionPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityPickDictionary.showForResult(ActivityEventMedications.this, 102, mReceptionPlanId);
                }
            });
            mPSLIStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mDialogShowing) return;
                    mDialogShowing = true;

                    // The dialog edits a copy starting from the current start date; mStartDate
                    // changes only on OK.
                    final Calendar tempCalendar = Calendar.getInstance();
                    if (mStartDate != null) {
                        tempCalendar.setTime(mStartDate);
                    }

                    PSPickerDialog sdDialog = new PSPickerDialog.Builder(ActivityEventMedications.this)
                            .withTitle(getString(R.string.event_medications_select_date))
                            .addPicker(
                                    tempCalendar,
                                    true,
                                    Calendar.getInstance().getTimeInMillis(),
                                    null,
                                    new DatePicker.OnDateChangedListener() {
                                        @Override
                                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            tempCalendar.set(Calendar.YEAR, year);
                                            tempCalendar.set(Calendar.MONTH, monthOfYear);
                                            tempCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        }
                            })
                            .withOkButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mStartDate = tempCalendar.getTime();
                                    setStartDateText(mStartDate);
                                    mDialogShowing = false;
                                }
                            })
                            .withCancelButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDialogShowing = false;
                                }
                            })
                            .build();

                    // Back press or an outside tap also resets the flag, so the picker can be
                    // opened again.
                    sdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDialogShowing = false;
                        }
                    });

                    sdDialog.show();
                    clearAllFocuses();
                }
            });
            mPSLIEventTimeShift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityPickDictionary.showForResult(ActivityEventMedications.this, 85, mEventTimeShiftId);
                }
            });

            mPSLIEventDailyPeriod.showArrow();
            // The time item shows an arrow only when several times are set on the schedule screen;
            // a single start time opens a dialog.
            if(hasOnlyStartTime()) {
                mPSLITime.hideArrow();
            } else {
                mPSLITime.showArrow();
            }
            mPSLIReceptionPlan.showArrow();
            mPSLIEventTimeShift.showArrow();
        } else {
            mPSLIEventDailyPeriod.hideArrow();
            mPSLITime.hideArrow();
            mPSLIReceptionPlan.hideArrow();
            mPSLIEventTimeShift.hideArrow();

            mPSLIEventDailyPeriod.setOnClickListener(null);
            mPSLITime.setOnClickListener(null);
            mPSLIReceptionPlan.setOnClickListener(null);
            mPSLIStart.setOnClickListener(null);
            mPSLIEventTimeShift.setOnClickListener(null);
        }

    }

    /**
     * An empty field (single dose or hidden count) counts as one day; otherwise the text is
     * parsed, at most three numeric characters.
     */
    private int getDayCount() {
        if(mPSICCountDay.getText().length() == 0) {
            return 1;
        } else {
            return Integer.parseInt(mPSICCountDay.getText());
        }
    }

    /**
     * Returns null when read-only, a time-picker dialog when one start time is chosen, and
     * otherwise a handler opening the schedule screen. The choice is fixed when created, which is
     * why callers rebuild it after changes.
     */
    private View.OnClickListener getPSLITimeClickListener() {
        return !mIsReadOnly ? hasOnlyStartTime() ? v -> {
            if (mDialogShowing) return;
            mDialogShowing = true;

            final Calendar calendar = Calendar.getInstance();
            if (mStartTime != null) {
                calendar.setTime(mStartTime);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
            }

            PSPickerDialog stDialog = new PSPickerDialog.Builder(ActivityEventMedications.this)
                    .withTitle(getString(R.string.medication_time_hint))
                    .addTimePicker(
                            23,
                            59,
                            calendar, (view, oldValue, newValue) -> {
                        // One listener serves both wheels; the max value 23 or 59 tells hours from
                        // minutes.
                        if (view.getMaxValue() == 23) {
                            calendar.set(Calendar.HOUR_OF_DAY, newValue);
                        } else if (view.getMaxValue() == 59) {
                            calendar.set(Calendar.MINUTE, newValue);
                        }
                    }).withOkButton(v1 -> {
                        // Picking a time replaces the whole list with that one time; for hourly
                        // periods getMedicamentalModel rebuilds the rest from it on save.
                        mStartTime = calendar.getTime();

                        mEventTimepoints = new ArrayList<>();
                        mEventTimepoints.add(PSDateUtils.calendarToDateString(calendar, "yyyy-MM-dd'T'HH:mm:ssZ"));
                        setStartTimeText(mStartTime);
                    }).withCancelButton(v12 -> {

                    }).build();

            stDialog.setOnDismissListener(dialog -> mDialogShowing = false);

            stDialog.show();
        } : v -> {
            int timepointsCount;
            // Turns the period into the number of times the schedule screen must collect; any
            // other period falls back to 1.
            switch ((int) mEventDailyPeriodId) {
                case TWICE_TIMEPOINT_COUNT:
                    timepointsCount = 2;
                    break;
                case THRICE_TIMEPOINT_COUNT:
                    timepointsCount = 3;
                    break;
                case FOUR_TIMES_TIMEPOINT_COUNT:
                    timepointsCount = 4;
                    break;
                default:
                    timepointsCount = 1;
                    break;
            }
            // With fewer times than required the schedule screen starts from the count alone;
            // otherwise the current times are passed for editing.
            if (mEventTimepoints == null || mEventTimepoints.size() < timepointsCount) {
                ActivityMedicationSchedule.showActivity(ActivityEventMedications.this,
                        timepointsCount);
            } else {
                ActivityMedicationSchedule.showActivity(ActivityEventMedications.this,
                        mEventTimepoints);
            }
        } : null;
    }

    /**
     * Re-runs validation after every edit in name, dosage and day count.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            doCheckCorrectInputData();
        }
    };

    /**
     * Save is enabled only when name and dosage are non-empty and the day count is either not
     * needed (single dose or hidden field) or non-empty and all digits. The empty check matters
     * because TextUtils.isDigitsOnly returns true for empty text. E.g. name and dosage filled,
     * period 2, count empty: disabled.
     */
    private void doCheckCorrectInputData() {
        boolean isNotEnterName = mPSICName.getText().isEmpty();
        boolean isNotEnterDoze = mPSICDoze.getText().isEmpty();
        boolean isNotEnterDayCount = !(mEventDailyPeriodId == 0
                || mPSICCountDay.getVisibility() != View.VISIBLE
                || !mPSICCountDay.getText().isEmpty()
                        && TextUtils.isDigitsOnly(mPSICCountDay.getText()));

        if (!isNotEnterName
                && !isNotEnterDoze
                && !isNotEnterDayCount) {
            mPsTabBarItemSave.enable();
        } else {
            mPsTabBarItemSave.disable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch stores the selected dictionary id; a missing extra yields -1, which shows
        // the first list entry.
        if (requestCode == 30
                && resultCode == Activity.RESULT_OK) {
            setReceptionPlan(data.getLongExtra("EXTRA_SELECTED_ITEM_ID", -1));
        }

        if (requestCode == 29
                && resultCode == Activity.RESULT_OK) {
            setEventTimeShift(data.getLongExtra("EXTRA_SELECTED_ITEM_ID", -1));
        }

        if (requestCode == 28
                && resultCode == Activity.RESULT_OK) {
            long eventDailyPeriodItemId = data.getLongExtra("EXTRA_SELECTED_ITEM_ID", -1);
            // Reapplying the same period would rebuild default times and drop custom ones, so only
            // a real change is applied.
            if (mEventDailyPeriodId != eventDailyPeriodItemId) {
                setEventDailyPeriod(eventDailyPeriodItemId);
            }
        }

        if (requestCode == 31
                && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The returned list replaces the times wholesale and is rendered by
            // setEventTimepoints.
            mEventTimepoints = bundle.getStringArrayList("EXTRA_RATES");
            setEventTimepoints(mEventTimepoints);
        }

        // Runs after every result, including cancelled ones, since a period change can show or
        // hide the day count field.
        doCheckCorrectInputData();
    }
}
