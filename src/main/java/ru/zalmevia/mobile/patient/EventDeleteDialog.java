/*
 * Builds a confirmation dialog for deleting an event and reports the chosen delete type to a
 * listener the caller supplies. Each constructor stores the event, plus optional period and plan
 * text, and then calls init. init inflates the layout, wires the buttons and the whole-series
 * radio button, and creates the dialog. updateHeader rebuilds the header text whenever that radio
 * button toggles. show attaches the listener, and the positive button reads the radio button at
 * click time to pick DELETE_TYPE_FULL or DELETE_TYPE_FUTURE.
 */
package ru.zalmevia.mobile.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventAppointmentResponseModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class EventDeleteDialog {
	/**
	 * Values passed to DeleteDialogListener; the DeleteType annotation restricts the listener
	 * parameter to these two.
	 */
	public static final int DELETE_TYPE_FULL   = 1;
	public static final int DELETE_TYPE_FUTURE = 2;

	private final String PREFERRED_DATE_FORMAT = "dd.MM.yyyy";
	/**
	 * Expected shape of EventModel.StartDate and EndDate; a string that does not match makes the
	 * header fall back to empty dates.
	 */
	private final String INCOMING_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private Dialog mDeleteDialog;
	private TextView mEventDescriptionTV;
	private AppCompatRadioButton mDeleteAllRB;
	private Context mContext;
	private EventModel mEventToDelete;
	private String mDailyPeriod;
	private String mReceptionPlan;
	private DeleteDialogListener mDeleteDialogListener;

	/**
	 * With this constructor the daily period and reception plan stay null, so the header gets
	 * neither the period suffix nor the plan.
	 */
	public EventDeleteDialog(Context context, EventModel eventToDelete) {
		mContext = context;
		mEventToDelete = eventToDelete;
		mDailyPeriod = null;
		init();
	}

	/**
	 * Both texts are lowercased before they are stored, so neither may be null; empty strings are
	 * kept but skipped when the header is built.
	 */
	public EventDeleteDialog(Context context,
	                         EventModel eventToDelete,
	                                  String dailyPeriod,
	                                  String receptionPlan) {
		mContext = context;
		mEventToDelete = eventToDelete;
		mDailyPeriod = dailyPeriod.toLowerCase();
		mReceptionPlan = receptionPlan.toLowerCase();
		init();
	}

	/**
	 * The listener is stored before showing, so a confirm click sees the one passed here; calling
	 * show again replaces it.
	 */
	public void show(DeleteDialogListener deleteDialogListener) {
		mDeleteDialogListener = deleteDialogListener;
		mDeleteDialog.show();
	}

	/**
	 * Runs once from a constructor and creates mDeleteDialog, so it must finish before show is
	 * called.
	 */
	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View eventDialogLayout = inflater.inflate(R.layout.event_delete_dialog, null);

		builder.setNegativeButton(mContext.getString(R.string.event_dialog_delete_cancel), null)
			.setPositiveButton(mContext.getString(R.string.ok).toUpperCase(), getConfirmListener())
			.setView(eventDialogLayout);

		RadioGroup radioGroup = eventDialogLayout.findViewById(R.id.rg_series);

		// If EventModel instance of EventAppointmentResponseModel class, so we don't need to show RadioGroup to
		// confirm whether we must delete only selected event or series of events as well.
		if (mEventToDelete instanceof EventAppointmentResponseModel)
			radioGroup.setVisibility(View.GONE);

		mEventDescriptionTV = eventDialogLayout.findViewById(R.id.event_description_tv);
		mDeleteAllRB = eventDialogLayout.findViewById(R.id.rb_whole_series);
		mDeleteAllRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateHeader(isChecked);
			}
		});
		// Builds the first header with the full start-to-end range before the dialog is created
		// and before any radio toggle.
		updateHeader(true);

		mDeleteDialog = builder.create();
		// The buttons are restyled in the show listener because the dialog's buttons are available
		// once it is shown.
		mDeleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog)mDeleteDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.pickerDialogButtonCancelColor));
				((AlertDialog)mDeleteDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.SANS_SERIF);
				((AlertDialog)mDeleteDialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.pickerDialogButtonOkColor));
				((AlertDialog)mDeleteDialog).getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.SANS_SERIF);
			}
		});
	}

	/**
	 * Parses both dates and formats them as dd.MM.yyyy, then compares the two formatted strings to
	 * choose the single or series wording. An event whose start and end fall on the same day
	 * therefore reads as a single deletion even if the times differ.
	 */
	private void updateHeader(boolean isChecked) {

		String startDateFormatted = "";
		String endDateFormatted = "";

		try {
			SimpleDateFormat incomingDateFormat = new SimpleDateFormat(INCOMING_DATE_FORMAT, Locale.getDefault());
			SimpleDateFormat preferredDateFormat = new SimpleDateFormat(PREFERRED_DATE_FORMAT, Locale.getDefault());
			Date startDate = incomingDateFormat.parse(mEventToDelete.StartDate);
			startDateFormatted = preferredDateFormat.format(startDate);
			Date endDate = incomingDateFormat.parse(mEventToDelete.EndDate);
			endDateFormatted = preferredDateFormat.format(endDate);

			Calendar todayCalendar = PSDateUtils.getTodayCalendar();
			// When only future occurrences are deleted and the series has already begun, the shown
			// start becomes today; if the end is also today, the strings match and the
			// single-event wording is used.
			if (!isChecked && todayCalendar.getTime().after(startDate))
				startDateFormatted = preferredDateFormat.format(todayCalendar.getTime());
		}
		catch (Exception e) {
			// Any failure, including a null date string, leaves both dates empty; empty strings
			// are equal, so the single-event wording is shown without a date.
			e.printStackTrace();
			startDateFormatted = "";
			endDateFormatted = "";
		}

		// Preparing a display of an event description
		String eventDecription = mEventToDelete.EventDescription;
		if (mDailyPeriod != null && !mDailyPeriod.isEmpty())
			eventDecription = String.format("%s %s", eventDecription, mDailyPeriod);

		// If there is a reception plan, it follows the description after a comma
		if (mReceptionPlan != null && !mReceptionPlan.isEmpty())
			eventDecription = eventDecription + ", " + mReceptionPlan;

		// In a case if we deleting single event
		String headerText;
		if (startDateFormatted.equals(endDateFormatted))
			headerText = String.format("%s \"%s\" %s?",
				mContext.getString(R.string.delete_event),
				eventDecription, startDateFormatted);
		else // ... else we're deleting whole event's series
			headerText = mContext.getString(R.string.delete_full_event, eventDecription, startDateFormatted, endDateFormatted);

		mEventDescriptionTV.setText(headerText);
	}

	private DialogInterface.OnClickListener getConfirmListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a listener, a click only closes the dialog and reports nothing.
				if (mDeleteDialogListener != null) {
					// The radio button is read at click time, so the last toggle wins; for
					// appointment events the group is hidden, and the button keeps whatever state
					// the layout gave it.
					if (mDeleteAllRB.isChecked())
						mDeleteDialogListener.onConfirmDeleting(DELETE_TYPE_FULL);
					else
						mDeleteDialogListener.onConfirmDeleting(DELETE_TYPE_FUTURE);
				}
			}
		};
	}

	@IntDef({DELETE_TYPE_FULL, DELETE_TYPE_FUTURE})
	public @interface DeleteType {}

	public interface DeleteDialogListener {
		void onConfirmDeleting(@EventDeleteDialog.DeleteType int deleteType);
	}
}
