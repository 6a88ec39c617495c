/*
 * Shows one doctor-visit calendar event so the user can create it, view it, edit it or delete it.
 * The two showActivity methods put a new-event flag, and for an existing event its
 * CalendarEventModel, into the intent. onCreate reads them and picks the starting mode through
 * setViewEditMode. An existing event is loaded and filled in by fillData, while the timeshift
 * dictionary loads in parallel; either reply can arrive first. saveEvent either creates the event
 * and returns to the calendar, or updates it, refreshes the cached model and switches back to view
 * mode.
 */
package ru.zalmevia.mobile.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Calendar;

import ru.zalmevia.mobile.patient.api.RHSControllers.EventController;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Event.EventDoctorVisitModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.EventTimeShiftModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventAppointmentResponseModel;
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

public class ActivityEventVisit extends BaseActivity {

    /**
     * Maximum character counts handed to the input controls through setMaxLenght: 16 for
     * specialization and 32 for the doctor's name.
     */
    private static final int SPECIALIZATION_FIELD_LENGTH = 16;
    private static final int DOCTOR_FIELD_LENGTH = 32;

    private PSTabBar mActionBar;
    private PSInputControl mSpecializationIc;
    private PSInputControl mDoctorIc;
    private PSStateLinkItem mDateLink;
    private PSStateLinkItem mTimeLink;
    private PSStateLinkItem mTimeshiftLink;

    private TextWatcher mFieldsValidWatcher;

    /**
     * Timeshift dictionary id, not a number of minutes. getEventTimeShift maps it to minutes and
     * fillData maps minutes back to it. The default 1 means an offset of 0 minutes.
     */
    private long mEventTimeShiftId = 1;

    /**
     * Visit date and time shown in the date and time links and sent by getDate. The pickers change
     * single fields in place, while fillData replaces the whole object with the parsed StartDate.
     */
    private Calendar mVisitCalendar;
    private EventAppointmentResponseModel mEventModel;
    /**
     * Timeshift dictionary rows. They stay null until loadDictionary succeeds, and setNameFromList
     * does nothing until then.
     */
    private PSTableDictionary[] mEventTimeShift;
    private int mEventId;

    private CalendarEventModel mCalendarEventModel;

    private PSTabBarItem mSaveButton;
    private PSTabBarItem mCancelButton;
    private PSTabBarItem mDeleteButton;
    private PSTabBarItem mEditButton;

    private boolean mIsNewEvent;
    /**
     * Set while the date or time picker is open, so a second tap cannot open another dialog. It is
     * cleared on OK, on Cancel and on dismiss.
     */
    private boolean mDialogShowing;

    /**
     * Opens the screen for a new event. onCreate then starts in edit mode with Save disabled.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ActivityEventVisit.class);
        intent.putExtra("EVENT_IS_NEW_EVENT", true);
        context.startActivity(intent);
    }

    /**
     * Opens an existing event. The CalendarEventModel travels as a Serializable extra, and
     * onCreate later reads its eventId and isEventFinished.
     */
    public static void showActivity(Context context, CalendarEventModel eventId) {
        Intent intent = new Intent(context, ActivityEventVisit.class);
        intent.putExtra("EVENT_IS_NEW_EVENT", false);
        intent.putExtra("EVENT_ID_EXTRA", eventId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_visit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.event_doctor_visit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras the screen acts as if a new event were requested, so mCalendarEventModel
        // stays null. This only works because every later read of it is behind a !mIsNewEvent
        // check.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mIsNewEvent = b.getBoolean("EVENT_IS_NEW_EVENT");
            mCalendarEventModel = (CalendarEventModel) b.getSerializable("EVENT_ID_EXTRA");
        } else {
            mIsNewEvent = true;
            mCalendarEventModel = null;
        }

        mActionBar = findViewById(R.id.action_bar);
        mSpecializationIc = findViewById(R.id.icSpecialization);
        mDoctorIc = findViewById(R.id.icDoctor);
        mDateLink = findViewById(R.id.icDate);
        mTimeLink = findViewById(R.id.icTime);
        mTimeshiftLink = findViewById(R.id.liEventTimeShift);

        mSpecializationIc.setLabelText(getString(R.string.event_label_specialization));
        mSpecializationIc.setPlaceholderText(getString(R.string.enter_specialization_hint));
        mSpecializationIc.setMaxLenght(SPECIALIZATION_FIELD_LENGTH);
        mSpecializationIc.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mDoctorIc.setLabelText(getString(R.string.doctor));
        mDoctorIc.setPlaceholderText(getString(R.string.enter_full_name_placeholder));
        mDoctorIc.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mDoctorIc.setMaxLenght(DOCTOR_FIELD_LENGTH);
        mDoctorIc.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mDateLink.setHeader(getString(R.string.date_of_visit));
        mDateLink.hideArrow();
        // A new visit defaults to today with hour and minute at 00:00. The time link shows this
        // until the user picks a time.
        mVisitCalendar = Calendar.getInstance();
        mVisitCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mVisitCalendar.set(Calendar.MINUTE, 0);

        mTimeLink.setHeader(getString(R.string.time_of_visit));
        mTimeLink.setContent(getString(R.string.enter_specialization_hint));
        mTimeLink.hideArrow();

        // One scratch calendar is shared by every opening of the time picker. It is reloaded from
        // mVisitCalendar on each tap, so a cancelled edit does not leak into the next one.
        final Calendar tempTime = Calendar.getInstance();

        mTimeshiftLink.setHeader(getString(R.string.event_label_timeshift));
        mTimeshiftLink.setContent(getString(R.string.at_defined_time));


        // The time picker writes to tempTime only. mVisitCalendar changes only on OK, so Cancel or
        // dismiss keeps the previous time.
        mTimeLink.setOnClickListener(v -> {
            if(mDialogShowing)
                return;

            mDialogShowing = true;

            tempTime.set(Calendar.HOUR_OF_DAY, mVisitCalendar.get(Calendar.HOUR_OF_DAY));
            tempTime.set(Calendar.MINUTE, mVisitCalendar.get(Calendar.MINUTE));

            PSPickerDialog dialog = new PSPickerDialog.Builder(this)
                    .withTitle(getString(R.string.medication_time_hint))
                    .addTimePicker(23, 59, tempTime, (picker, oldVal, newVal) -> {
                        // The same listener serves both wheels, and they are told apart by their
                        // range. A wheel with max 23 sets the hour and one with max 59 sets the
                        // minute. For example, turning the 0..59 wheel to 45 gives tempTime minute
                        // 45.
                        if (picker.getMaxValue() == 23)
                            tempTime.set(Calendar.HOUR_OF_DAY, newVal);
                        else if (picker.getMaxValue() == 59)
                            tempTime.set(Calendar.MINUTE, newVal);
                    })
                    .withOkButton(v1 -> {
                        // Only hour and minute are copied back, so the chosen date is untouched.
                        // updateVisitDateTime then redraws both links.
                        mDialogShowing = false;
                        mVisitCalendar.set(Calendar.HOUR_OF_DAY, tempTime.get(Calendar.HOUR_OF_DAY));
                        mVisitCalendar.set(Calendar.MINUTE, tempTime.get(Calendar.MINUTE));
                        updateVisitDateTime();
                    })
                    .withCancelButton(v12 -> {
                        mDialogShowing = false;
                    })
                    .build();

            // A dismiss without OK or Cancel, such as a back press or an outside tap, must also
            // clear the flag, or later taps on the link would be ignored.
            dialog.setOnDismissListener(dialog1 -> {
                mDialogShowing = false;
            });
            dialog.show();

            clearAllFocuses();
        });

        mDateLink.setOnClickListener(v -> {
            if(mDialogShowing)
                return;

            mDialogShowing = true;

            // A fresh scratch calendar starts with the current visit date. The date listener edits
            // it, and only OK copies year, month and day back, keeping hour and minute.
            final Calendar currentTemp = Calendar.getInstance();

            currentTemp.set(Calendar.YEAR, mVisitCalendar.get(Calendar.YEAR));
            currentTemp.set(Calendar.MONTH, mVisitCalendar.get(Calendar.MONTH));
            currentTemp.set(Calendar.DAY_OF_MONTH, mVisitCalendar.get(Calendar.DAY_OF_MONTH));

            PSPickerDialog dialog = new PSPickerDialog.Builder(this)
                    .withTitle(getString(R.string.event_medications_select_date))
                    .addPicker(mVisitCalendar, true, Calendar.getInstance().getTimeInMillis(), null,
                            new DatePicker.OnDateChangedListener() {
                                @Override
                                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    currentTemp.set(Calendar.YEAR, year);
                                    currentTemp.set(Calendar.MONTH, monthOfYear);
                                    currentTemp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                }
                            })
                    .withOkButton(v13 -> {
                        // Year, month and day are copied as separate set calls so the visit time
                        // stays as it was.
                        mVisitCalendar.set(Calendar.YEAR, currentTemp.get(Calendar.YEAR));
                        mVisitCalendar.set(Calendar.MONTH, currentTemp.get(Calendar.MONTH));
                        mVisitCalendar.set(Calendar.DAY_OF_MONTH, currentTemp.get(Calendar.DAY_OF_MONTH));
                        mDialogShowing = false;
                        updateVisitDateTime();
                    })
                    .withCancelButton(v14 -> {
                        mDialogShowing = false;
                    })
                    .build();

            dialog.setOnDismissListener(dialog1 -> {
                mDialogShowing = false;
            });
            dialog.show();

            clearAllFocuses();
        });

        mActionBar.setActionBarMode(2);

        mTimeshiftLink.setHeader(getString(R.string.event_label_timeshift));
        mTimeshiftLink.setContent(getString(R.string.at_defined_time));

        // New events start in edit mode. Existing ones start read-only, with Delete and Edit
        // disabled until fillData enables them.
        setViewEditMode(mIsNewEvent);

        // The event and the dictionary are requested together. If the event arrives first, its
        // timeshift label waits for the dictionary. If the dictionary arrives first, it shows the
        // default id until fillData runs setEventTimeShift again.
        if (!mIsNewEvent) {
            loadEvent(mCalendarEventModel);
            loadDictionary();
        }

        // Fills the date and time links from the 00:00 default. For an existing event, fillData
        // overwrites them later.
        updateVisitDateTime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        clearAllFocuses();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles a dictionary pick. Only request code 29 with RESULT_OK is used, and the label is
        // set from the returned name rather than looked up in mEventTimeShift.
        if (requestCode == 29
                && resultCode == RESULT_OK) {
            String itemName = data.getStringExtra("EXTRA_SELECTED_ITEM_NAME");
            // When the id extra is missing it becomes -1, which is stored as the current timeshift
            // id.
            long eventTimshiftId = data.getLongExtra("EXTRA_SELECTED_ITEM_ID", -1);

            setEventTimeShift(eventTimshiftId, itemName);
        }
    }

    /**
     * Toggles between edit mode (Cancel and Save shown, fields writable, links clickable) and view
     * mode (Delete and Edit shown, everything read-only). Each tab-bar button is created and added
     * once on first use, and after that it is only shown or hidden, so switching modes repeatedly
     * does not add duplicate buttons.
     */
    private void setViewEditMode(boolean isEditMode) {
        if (isEditMode) {
            if (mCancelButton == null) {
                mCancelButton = new PSTabBarItem(this, getString(R.string.tabbar_action_reset), R.drawable.ic_clear_tapbar);
                // Cancel closes the screen for a new event. For an existing one it goes back to
                // view mode and refills from mEventModel, discarding unsaved edits.
                mCancelButton.setOnClickListener(view -> {
                    if (mIsNewEvent) {
                        ActivityEventVisit.this.finish();
                    } else {
                        setViewEditMode(false);
                        fillData(mEventModel);
                    }
                });
                mActionBar.addButton(mCancelButton);
            } else {
                mActionBar.showButton(mCancelButton);
            }

            if (mSaveButton == null) {
                mSaveButton = new PSTabBarItem(this, getString(R.string.emk_allergy_action_save), R.drawable.ic_checked_tapbar);
                mSaveButton.setOnClickListener(v -> saveEvent());
                mActionBar.addButton(mSaveButton);
            } else {
                mActionBar.showButton(mSaveButton);
            }

            mActionBar.hideButton(mDeleteButton);
            mActionBar.hideButton(mEditButton);

            // A new event cannot be saved until the fields-valid watcher sees both text fields
            // filled. An existing event starts with Save in whatever state it already had.
            if (mIsNewEvent) {
                mSaveButton.disable();
            }

            mDoctorIc.setReadOnly(false);
            mSpecializationIc.setReadOnly(false);

            // Opens the dictionary picker with the current id, so the current timeshift can be
            // preselected there.
            mTimeshiftLink.setOnClickListener(v -> ActivityPickDictionary.showForResult(this,
                    85, mEventTimeShiftId));

            // Specialization moves focus to the doctor field on Next. The doctor field gets no
            // next control and clears its own focus on Done.
            mSpecializationIc.setImeActionListener(getEditorAction(mSpecializationIc, mDoctorIc));
            mSpecializationIc.addTextChangedListener(getFieldsValidWatcher());
            mDoctorIc.setImeActionListener(getEditorAction(mDoctorIc, null));
            mDoctorIc.addTextChangedListener(getFieldsValidWatcher());
            mTimeshiftLink.showArrow();
            mTimeshiftLink.setClickable(true);
            mDateLink.setClickable(true);
            mTimeLink.setClickable(true);

            if (!mIsNewEvent) {
                getSupportActionBar().setTitle(R.string.event_visit_edit_title);
            } else {
                getSupportActionBar().setTitle(R.string.event_doctor_visit);
            }
        } else {
            if (mDeleteButton == null) {
                mDeleteButton = new PSTabBarItem(this, getString(R.string.delete_event), R.drawable.ic_delete_tapbar);
                mDeleteButton.setOnClickListener(view -> {
                    // Blocks repeated taps while the confirmation is open. It is re-enabled on
                    // Cancel, when the dialog is dismissed without OK, or when the delete fails.
                    // On success the screen navigates away.
                    mDeleteButton.setClickable(false);
                    // A one-element array lets the OK lambda record the confirmation so the
                    // dismiss listener can read it, because a lambda cannot assign a captured
                    // local.
                    final boolean[] deleteConfirmed = {false};

                    String uiDate = PSDateUtils.calendarToDateString(mVisitCalendar, "dd.MM.yyyy");
                    String uiTime = PSDateUtils.calendarToTimeString(mVisitCalendar);

                    PSPickerDialog dialog = new PSPickerDialog.Builder(this)
                            .withOkButton(clickView -> {
                                deleteConfirmed[0] = true;
                                deleteEvent();
                            })
                            .withCancelButton(v -> mDeleteButton.setClickable(true))
                            .withText(String.format("%s \"%s\" %s, %s?", getString(R.string.delete_event), mEventModel.EventDescription, uiDate, uiTime))
                            .build();

                    // The dismiss also fires after OK. The flag stops that path from re-enabling
                    // Delete while the request runs.
                    dialog.setOnDismissListener(dialogInterface -> {
                        if (!deleteConfirmed[0]) {
                            mDeleteButton.setClickable(true);
                        }
                    });
                    dialog.show();
                });
                mActionBar.addButton(mDeleteButton);
            } else {
                mActionBar.showButton(mDeleteButton);
            }

            if (mEditButton == null) {
                mEditButton = new PSTabBarItem(this, getString(R.string.action_edit), R.drawable.ic_edit_inactive);
                mEditButton.setOnClickListener(view -> setViewEditMode(true));
                mActionBar.addButton(mEditButton);
            } else {
                mActionBar.showButton(mEditButton);
            }

            mActionBar.hideButton(mSaveButton);
            mActionBar.hideButton(mCancelButton);

            // Both are disabled here and enabled again only in fillData. Loaded data must be
            // present before delete or edit is possible.
            mDeleteButton.disable();
            mEditButton.disable();

            mTimeshiftLink.hideArrow();
            mDoctorIc.setReadOnly(true);
            mSpecializationIc.setReadOnly(true);

            mTimeshiftLink.setClickable(false);
            mDateLink.setClickable(false);
            mTimeLink.setClickable(false);
            getSupportActionBar().setTitle(R.string.event_doctor_visit);
        }
    }

    /**
     * Deletes the event by mEventId, which fillData set. On failure Delete becomes tappable again
     * for a retry.
     */
    private void deleteEvent() {
        CifromedAPI.getInstance(this)
                .Event()
                .DeleteEvent(mEventId, new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject responseObject) {
                        super.OnSuccess(responseObject);
                        // CLEAR_TOP returns to the calendar screen and removes this screen from
                        // the back stack.
                        ActivityCalendar.showActivity(ActivityEventVisit.this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    @Override
                    public void OnFail(RHSResponseObject responseObject, String message) {
                        super.OnFail(responseObject, message);
                        PSDialogUtils.doShowErrorFromResult(ActivityEventVisit.this, message);
                        mDeleteButton.setClickable(true);
                    }
                });
    }

    /**
     * Loads the timeshift dictionary, capitalises its titles and applies the current id to the
     * label. That id may already come from fillData if the event loaded first.
     */
    private void loadDictionary() {
        CifromedAPI.getInstance(this)
                .Dictionary()
                .EventTimeShift(new OnRequestCollectionComplete<EventTimeShiftModel>() {
                    @Override
                    public void OnSuccess(RHSResponseObject responseObject, ArrayList<EventTimeShiftModel> models) {
                        super.OnSuccess(responseObject, models);
                        mEventTimeShift = PSCacheHelper.convertTableFromModel(models);
                        setInitCap(mEventTimeShift);
                        setEventTimeShift(mEventTimeShiftId);
                    }

                    @Override
                    public void OnFail(RHSResponseObject responseObject, String message) {
                        super.OnFail(responseObject, message);
                        PSDialogUtils.doShowErrorFromResult(ActivityEventVisit.this, message);
                    }
                });
    }

    /**
     * Rewrites each title in place, so later lookups in setNameFromList show the capitalised text.
     */
    private void setInitCap(PSTableDictionary[] eventTimeShift) {
        for (PSTableDictionary element : eventTimeShift) {
            element.fc_title = PSStringUtils.setInitCap(element.fc_title, false);
        }
    }

    /**
     * Requests the full appointment by the calendar model's eventId. On success, fillData fills
     * every control. On failure only an error is shown, and Delete and Edit stay disabled.
     */
    private void loadEvent(CalendarEventModel eventId) {
        CifromedAPI.getInstance(this)
                .Event()
                .GetAppointmentEvent(eventId.eventId, new OnRequestEntityComplete<EventAppointmentResponseModel>() {
                    @Override
                    public void OnSuccess(RHSResponseObject responseObject, EventAppointmentResponseModel eventModel) {
                        super.OnSuccess(responseObject, eventModel);
                        fillData(eventModel);
                    }

                    // Adds nothing beyond the base start handling.
                    @Override
                    public void OnStart(RHSResponseObject responseObject, AsyncTaskBase baseTask) {
                        super.OnStart(responseObject, baseTask);
                    }

                    @Override
                    public void OnFail(RHSResponseObject responseObject, String message) {
                        super.OnFail(responseObject, message);
                        PSDialogUtils.doShowErrorFromResult(ActivityEventVisit.this, message);
                    }
                });
    }

    /**
     * Copies a loaded or just-saved event into the controls and the cached fields. mEventModel and
     * mEventId feed Cancel, Delete and the next update.
     */
    private void fillData(EventAppointmentResponseModel eventModel) {
        mEventModel = eventModel;

        mEventId = eventModel.Id;

        mDoctorIc.setText(eventModel.Doctor);
        mSpecializationIc.setText(eventModel.Specialization);

        // StartDate is parsed with the pattern given here. The result replaces mVisitCalendar, so
        // the pickers edit the event's own date.
        mVisitCalendar = PSDateUtils.dateStringToCalendar(eventModel.StartDate, "yyyy-MM-dd'T'HH:mm:ss");
        updateVisitDateTime();

        // Maps offset minutes to dictionary ids, reversing getEventTimeShift. For example, -60
        // becomes id 4. Any value not listed, 0 included, becomes id 1, which saves back as 0.
        switch (eventModel.TimeShift) {
            case -1440:
                mEventTimeShiftId = 5;
                break;
            case -60:
                mEventTimeShiftId = 4;
                break;
            case -30:
                mEventTimeShiftId = 3;
                break;
            case -10:
                mEventTimeShiftId = 2;
                break;
            default:
                mEventTimeShiftId = 1;
                break;
        }
        setEventTimeShift(mEventTimeShiftId);

        // Delete is enabled whenever data is present. Edit is enabled only for a new event or one
        // not yet finished, so finished visits stay read-only.
        mDeleteButton.enable();
        // For an existing event this reads mCalendarEventModel from the intent. Its finished state
        // does not change here after saving.
        if (mIsNewEvent || !mCalendarEventModel.isEventFinished) {
            mEditButton.enable();
        }
    }

    /**
     * Builds the keyboard action handler for a control. Next moves focus to nextIC and Done clears
     * the control's focus. Returning true consumes those actions, and any other action goes to
     * default handling.
     */
    private TextView.OnEditorActionListener getEditorAction(final PSInputControl ic, final PSInputControl nextIC) {
        return (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                nextIC.focus();
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                ic.clearFocus();
                return true;
            }

            return false;
        };
    }

    /**
     * Called on start and after a picker opens, so no text field keeps focus behind the dialog.
     */
    private void clearAllFocuses() {
        mSpecializationIc.clearFocus();
        mDoctorIc.clearFocus();
        mDateLink.clearFocus();
        mTimeLink.clearFocus();
    }

    /**
     * Stores the id and shows its dictionary title. If the dictionary has not loaded yet, only the
     * id is stored.
     */
    private void setEventTimeShift(long eventTimeShiftId) {
        this.mEventTimeShiftId = eventTimeShiftId;
        setNameFromList(eventTimeShiftId, mEventTimeShift, mTimeshiftLink);
    }

    /**
     * Looks up an id's title and shows it in the link. For an empty or null list nothing changes.
     */
    private void setNameFromList(long eventId, PSTableDictionary[] list, PSStateLinkItem stateLinkItem) {
        if (list == null || list.length == 0)
            return;

        // -1 selects the first dictionary row as a fallback.
        if (eventId == -1) {
            stateLinkItem.setContent(list[0].fc_title);
            return;
        }

        // Linear search by fk_id that stops at the first match. If no row matches, the link keeps
        // its previous text.
        for (int i = 0; i < list.length; i++) {
            PSTableDictionary model = list[i];

            if (model.fk_id == eventId) {
                stateLinkItem.setContent(model.fc_title);
                break;
            }
        }
    }

    /**
     * Builds the request from the current fields and either creates a new visit or updates the
     * loaded one. Save stays unclickable until the request fails or the update succeeds, which
     * blocks double submission.
     */
    private void saveEvent() {
        // Converts the selected dictionary id to minutes before the request. The same value is
        // written into mEventModel after an update.
        final int eventTimeShift = getEventTimeShift();
        mSaveButton.setClickable(false);

        // The same formatted visit date goes in as both date arguments.
        EventDoctorVisitModel eventDoctorVisitModel = new EventDoctorVisitModel(getDoctorName(),
                getSpecialization(),
                getDate(),
                getDate(),
                eventTimeShift);

        EventController controller = CifromedAPI.getInstance(this).Event();

        // New events use SaveDoctorVisit and existing ones use UpdateAppointmentEvent with the id
        // stored by fillData.
        if (mIsNewEvent) {
            controller.SaveDoctorVisit(eventDoctorVisitModel, new OnCreated() {
                        @Override
                        public void OnSuccess(RHSResponseObject responseObject, Long newCreatedId) {
                            super.OnSuccess(responseObject, newCreatedId);
                            PSEventSaveDialog view = new PSEventSaveDialog(ActivityEventVisit.this);
                            view.setDocInfo(getSpecialization(), getDoctorName(), mVisitCalendar);

                            PSPickerDialog dialog = new PSPickerDialog.Builder(ActivityEventVisit.this)
                                    .withTitle(getString(R.string.event_doctor_visit))
                                    .addView(view)
                                    .withoutCancelButton()
                                    .build();

                            // After a create, the summary dialog has no Cancel, and any dismissal
                            // goes back to the calendar with CLEAR_TOP. Save is never re-enabled
                            // because this screen is left.
                            dialog.setOnDismissListener((dialogInterface) -> ActivityCalendar.showActivity(ActivityEventVisit.this, Intent.FLAG_ACTIVITY_CLEAR_TOP));

                            dialog.show();
                        }


                        @Override
                        public void OnFail(RHSResponseObject responseObject, String message) {
                            super.OnFail(responseObject, message);
                            PSDialogUtils.doShowErrorFromResult(ActivityEventVisit.this, message);
                            mSaveButton.setClickable(true);
                        }
                    }
            );

        } else {
            // A successful update keeps the screen open and patches the cached model locally
            // instead of loading it again.
            controller.UpdateAppointmentEvent(mEventId, eventDoctorVisitModel, new OnRequestComplete() {
                        @Override
                        public void OnSuccess(RHSResponseObject responseObject) {
                            super.OnSuccess(responseObject);
                            // View mode must come before fillData. setViewEditMode(false) disables
                            // Delete and Edit, and fillData then enables them again.
                            mSaveButton.setClickable(true);
                            setViewEditMode(false);
                            // The cached model gets the values that were sent, so a later Cancel
                            // or fillData shows the saved state.
                            mEventModel.Doctor = getDoctorName();
                            mEventModel.Specialization = getSpecialization();
                            mEventModel.StartDate = getDate();
                            mEventModel.TimeShift = eventTimeShift;
                            fillData(mEventModel);
                        }

                        @Override
                        public void OnFail(RHSResponseObject responseObject, String message) {
                            super.OnFail(responseObject, message);
                            PSDialogUtils.doShowErrorFromResult(ActivityEventVisit.this, message);
                            mSaveButton.setClickable(true);
                        }
                    }
            );
        }
    }

    /**
     * Used for dictionary picker results. It sets the id and capitalises the returned name
     * directly, so it does not need mEventTimeShift to be loaded.
     */
    private void setEventTimeShift(long eventTimeShiftId, String itemName) {
        this.mEventTimeShiftId = eventTimeShiftId;
        mTimeshiftLink.setContent(PSStringUtils.setInitCap(itemName, false));
    }

    /**
     * Lazily creates one watcher shared by both text fields. Whichever field changes, it checks
     * both and enables Save only when neither is empty.
     */
    private TextWatcher getFieldsValidWatcher() {
        if (mFieldsValidWatcher == null) {
            mFieldsValidWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Saving is allowed only when both fields are filled in
                    if (mSpecializationIc.getText().isEmpty()
                            || mDoctorIc.getText().isEmpty()) {
                        mSaveButton.disable();
                    } else {
                        mSaveButton.enable();
                    }
                }
            };
        }

        return mFieldsValidWatcher;
    }

    /**
     * Redraws the date and time links from mVisitCalendar. It must run after every change to that
     * calendar.
     */
    private void updateVisitDateTime() {
        mDateLink.setContent(PSDateUtils.calendarToDateStringWithDots(mVisitCalendar));
        mTimeLink.setContent(PSDateUtils.calendarToTimeString(mVisitCalendar));
    }

    /**
     * Trims the text so leading and trailing spaces are not sent or shown in the save summary.
     */
    private String getSpecialization() {
        return mSpecializationIc.getText().trim();
    }

    private String getDoctorName() {
        return mDoctorIc.getText().trim();
    }


    /**
     * Turns the dictionary id into offset minutes. For example, id 3 gives -30 and id 5 gives
     * -1440. Ids 1, -1 or any unknown id give 0, meaning no offset.
     */
    private int getEventTimeShift() {
        switch ((int) mEventTimeShiftId) {
            case 5:
                return -1440;
            case 4:
                return -60;
            case 3:
                return -30;
            case 2:
                return -10;
            default:
                return 0;
        }
    }

    /**
     * Formats the visit time with a zone offset for the request. Both date arguments of the save
     * model and the cached StartDate after an update use this string.
     */
    private String getDate() {
        return PSDateUtils.calendarToDateString(mVisitCalendar, "yyyy-MM-dd'T'HH:mm:ssZ");
    }
}
