/*
 * Shows a month calendar above a list of the selected day's events, with a calendar height that
 * the user can drag or toggle between a collapsed and a full size. Date changes from PSCalendar
 * flow into loadEventList, which reads that day's events from PSCacheHelper and hands them to an
 * AsyncTask that builds the list adapter and attaches it on the UI thread. Month changes and
 * onResume ask the host ActivityCalendar for the visible 42-day range, and initEvents turns an
 * event list into per-day counts for the calendar dots. The touch handlers and the run Runnable
 * share mPsCalendarHeight and the min/max sizes to resize the calendar. Deleting fetches the full
 * event, asks how much to delete, then reloads.
 */
package ru.zalmevia.mobile.patient.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zalmevia.mobile.patient.ActivityCalendar;
import ru.zalmevia.mobile.patient.ActivityEventMedications;
import ru.zalmevia.mobile.patient.ActivityEventVisit;
import ru.zalmevia.mobile.patient.EventDeleteDialog;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.adapters.list.RecyclerViewCalendarEventListRedesign;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventAppointmentResponseModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventMedicamentResponseModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Event.EventModel;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.models.PSCalendarListEventModel;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar.PSCalendar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar.PSCalendarEvent;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class FragmentCalendar extends FragmentBase {

	/**
	 * Checked in AsyncLoadRecyclerView.onPostExecute; the event list is made visible only while
	 * this is true.
	 */
	boolean firstD = true;

	private Calendar mBirthday;

	/**
	 * Day the calendar currently points at; loadEventList drops any request whose date is not on
	 * this same day.
	 */
	private Date mSelectedDate;
	private ArrayList<CalendarEventModel> mCalendarEventOnDate;
	/**
	 * List position that onPostExecute scrolls to once a new adapter is attached; it is cleared
	 * together with mSelectedEvent.
	 */
	private Integer mSelectedEventPosition;
	private PSCalendarListEventModel mSelectedEvent;

	private PSCalendar mPsCalendar;
	private Context mContext;
	private PSTabBarItem mAddButton;
	private PSTabBar mActionBar;
	private View mBottomActionBar;
	private LinearLayout mLlCalendar;
	private ImageButton mBottomBarDelete;
	private ImageButton mBottomBarEdit;
	private AsyncLoadRecyclerView mAsyncLoadRecyclerView;
	private ImageView mIvArrow;

	private RecyclerViewCalendarEventListRedesign      mRecyclerViewCalendarEventList;

	/**
	 * Collapsed height in pixels, computed from dimension resources in onViewCreated.
	 */
	private int   mMinCalendarSize;
	/**
	 * Full height in pixels; it stays 0 until the first ACTION_DOWN copies the calendar's current
	 * height into it.
	 */
	private int   mMaxCalendarSize;
	/**
	 * Running calendar height as a float, shared by myOnTouch and the run animation so each
	 * animation step continues from where the drag left off.
	 */
	private float mPsCalendarHeight;
	private float mCalendarMoveY;
	/**
	 * Pixels added or removed per animation frame; it is recomputed before every animation starts.
	 */
	private int   mStepAnimateCalendar;
	/**
	 * Number of frames an animation takes, mTimeOutResizeCalendar divided by
	 * mTimeStepAnimateCalendar, so 15 / 1 = 15 with the values set here.
	 */
	private int   mTimeoutAnimationCalendar;
	private boolean mCanReload = true;
	private boolean mCalendarIsMaximized = true;

	private int mTimeStepAnimateCalendar = 1; //in ms
	private int mTimeOutResizeCalendar   = 15; //in ms
	/**
	 * Count of ACTION_MOVE events since the last ACTION_DOWN, used to tell a drag from a tap on
	 * the arrow.
	 */
	private int mMoveHistorySize         = 0;

	private RecyclerView mRvEvents;
	private TextView     mTvMessage;

	/**
	 * The context stored here is replaced by getContext() in onViewCreated once the fragment is
	 * attached.
	 */
	public static FragmentCalendar newInstance(Context mContext) {
		FragmentCalendar f = new FragmentCalendar();
		f.mContext = mContext;
		return f;
	}

	@Override
	public void onResume() {
		// Reloading happens before super.onResume(), so the request for the visible range's events
		// goes to the host activity on every return to this screen.
		reload();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelectedDate = new Date();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (isFragmentAttachedCorrectly()) {
			mContext = getContext();

			// Collapsed height is the sum of one cell size with its two margins, two view
			// paddings, and the month spinner, week, week margin and separator heights.
			mMinCalendarSize = (int) (getResources().getDimensionPixelSize(R.dimen.calendar_shape_size) +
					getResources().getDimensionPixelSize(R.dimen.calendar_item_margin) * 2 +
					getResources().getDimension(R.dimen.calendar_view_padding) * 2 +
					getResources().getDimension(R.dimen.calendar_month_spinner_height) +
					getResources().getDimension(R.dimen.calendar_week_margin) +
					getResources().getDimension(R.dimen.calendar_week_separator_margin) +
					getResources().getDimension(R.dimen.calendar_week_height) +
					getResources().getDimension(R.dimen.calendar_week_separator_height));

			mTimeoutAnimationCalendar = mTimeOutResizeCalendar/mTimeStepAnimateCalendar;
			mMaxCalendarSize = 0;

			mLlCalendar = view.findViewById(R.id.llCalendar);

			// The calendar is created in code and inserted as the first child of llCalendar, so
			// the later height changes apply to this view's LayoutParams.
			mPsCalendar = new PSCalendar(this.getContext());

			mLlCalendar.addView(mPsCalendar, 0);
			// Touches on the container and on the calendar both go through myOnTouch, so a drag
			// anywhere in the calendar area resizes it.
			mLlCalendar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return myOnTouch(event);
				}
			});
			mPsCalendar.setOnPSCalendarListener(new PSCalendar.OnPSCalendarListener() {
				@Override
				public void OnDateChanged(Date date, boolean silentMode) {
					mSelectedDate = date;
					// In silent mode only mSelectedDate is updated; no list load and no request to
					// the activity are made.
					if (!silentMode) {
						loadEventList(date);

						// The visible grid runs from the first shown date to 41 days later, 42
						// days inclusive; the cast requires the host activity to be an
						// ActivityCalendar.
						Date firstVisible = PSDateUtils.getCalendarStartVisibleDate(date);
						Date lastVisible  = PSDateUtils.addDays(firstVisible, 41);

						((ActivityCalendar)getActivity()).requestEventsOnDate(date, firstVisible, lastVisible, "Notification");
					}

					// Any date change, silent or not, clears the event selection and hides the
					// bottom action bar.
					clearEventSelection();
				}

				@Override
				public void OnMonthChanged(Date date) {
					mSelectedDate = date;
					Date firstVisible = PSDateUtils.getCalendarStartVisibleDate(date);
					Date lastVisible  = PSDateUtils.addDays(firstVisible, 41);

					// A month change requests event dates for the whole new grid but does not load
					// the event list for the new date.
					loadEventDates(firstVisible, lastVisible);
				}

				@Override
				public void OnClick() {
				}

				@Override
				public boolean OnTouch(MotionEvent event) {
					return myOnTouch(event);
				}
			});

			mBottomActionBar = view.findViewById(R.id.bottom_action_bar);
			mBottomBarDelete = view.findViewById(R.id.bottom_bar_delete);
			mBottomBarDelete.setOnClickListener(getOnDeleteListener());

			mBottomBarEdit = view.findViewById(R.id.bottom_bar_edit);
			mBottomBarEdit.setOnClickListener(getOnEditListener());

			mIvArrow = view.findViewById(R.id.ivArrow);
			mIvArrow.setOnClickListener (mIvArrowOnClickListener);
			mIvArrow.setOnTouchListener (mIvArrowOnTouchListener);

			mActionBar = view.findViewById(R.id.action_bar);

			mAddButton = new PSTabBarItem(getContext(), getString(R.string.activity_files_add), R.drawable.ic_add_tapbar);

			mActionBar.setActionBarMode(1);

			mActionBar.addButton(mAddButton);

			mBottomActionBar = view.findViewById(R.id.bottom_action_bar);
			mBottomBarDelete = view.findViewById(R.id.bottom_bar_delete);
			mBottomBarDelete.setOnClickListener(getOnDeleteListener());

			mBottomBarEdit = view.findViewById(R.id.bottom_bar_edit);
			mBottomBarEdit.setOnClickListener(getOnEditListener());

			mRvEvents  = view.findViewById(R.id.rvEvents);
			mTvMessage = view.findViewById(R.id.tvMessage);

			// The add button opens the medication event screen; the second button added below
			// opens the doctor visit screen.
			mAddButton.setOnClickListener(v -> {
				ActivityEventMedications.showActivity(getContext());
			});

			PSTabBarItem visitButton = new PSTabBarItem(getContext(), getString(R.string.event_doctor_visit), R.drawable.ic_feed_clock);
			mActionBar.addButton(visitButton);
			visitButton.setOnClickListener(v -> ActivityEventVisit.showActivity(getContext()));
		}

		mPsCalendar.setDate(new Date());
	}

	/**
	 * Shared drag handler: DOWN records the start, MOVE resizes the calendar live within min and
	 * max, UP decides the final state and starts the run animation. Returns true for these three
	 * actions so the gesture stays here, and false for any other action.
	 */
	private boolean myOnTouch(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A new gesture restores the arrow's click listener that a previous drag may have
				// removed.
				mMoveHistorySize = 0;
				mIvArrow.setOnClickListener (mIvArrowOnClickListener);
				mCalendarMoveY = event.getRawY();
				mPsCalendarHeight = mPsCalendar.getHeight();

				// The full height is taken lazily from the first touch, while the calendar is
				// still at its laid-out size.
				if (mMaxCalendarSize == 0) {
					mMaxCalendarSize = mPsCalendar.getHeight();
				}

				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				mMoveHistorySize++;
				// Once more than five move events arrive, the arrow loses its click listener, so a
				// drag that began on the arrow does not also toggle the calendar when released.
				if (mMoveHistorySize > 5 && mIvArrow.hasOnClickListeners()) {
					mIvArrow.setOnClickListener (null);
				}

				// Height follows the finger: starting at 800 px and moving up by 100 px gives 800
				// - 100 = 700; moving down grows it. The result is clamped to the min/max range.
				int newSize = (int) (mPsCalendarHeight - (mCalendarMoveY - event.getRawY()));
				ViewGroup.LayoutParams layoutParams = mPsCalendar.getLayoutParams();

				if (newSize >= mMinCalendarSize && newSize <= mMaxCalendarSize) {
					layoutParams.height = newSize;
				} else if (newSize < mMinCalendarSize) {
					layoutParams.height = mMinCalendarSize;
				} else if (newSize > mMaxCalendarSize) {
					layoutParams.height = mMaxCalendarSize;
				}
				mPsCalendar.setLayoutParams(layoutParams);
				return true;
			}
			case MotionEvent.ACTION_UP: {
				mPsCalendarHeight = mPsCalendar.getHeight();
				// ostatok is how far the calendar moved away from its current state's size: from
				// full size it is max minus height, from collapsed it is height minus min.
				float ostatok = mCalendarIsMaximized ? mMaxCalendarSize - mPsCalendarHeight : mPsCalendarHeight - mMinCalendarSize;
				// toggle state once the drag covered more than 20% of the full height
				if (ostatok/mMaxCalendarSize > 0.2d) {
					// For example, with max 900, min 300 and a full calendar dragged to 600: 900 -
					// 600 = 300, and 300 / 900 ≈ 0.33 > 0.2, so the state flips to collapsed and
					// the animation shrinks the calendar; a drag to 750 gives about 0.17 and it
					// springs back to full.
					mCalendarIsMaximized = !mCalendarIsMaximized;
				}
				// Step size spreads the full range over the frame count, so (900 - 300) / 15 = 40
				// px per frame. It is raised to at least 1 so the animation always moves.
				mStepAnimateCalendar = (mMaxCalendarSize - mMinCalendarSize)/mTimeoutAnimationCalendar;
				if (mStepAnimateCalendar < 1) {
					mStepAnimateCalendar = 1;
				}
				new Handler().post(run);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!isFragmentAttachedCorrectly()) {
			return;
		}

		// Cancelling the pending task stops a list load from running after the fragment is
		// destroyed.
		if (mAsyncLoadRecyclerView != null && !mAsyncLoadRecyclerView.isCancelled()) {
			mAsyncLoadRecyclerView.cancel(true);
		}
	}

	private void reload() {
		if(mCanReload)
		{
			// Falls back to today when no date is selected yet, then requests events for that
			// date's 42-day grid.
			Date selectedDate = mSelectedDate == null ? new Date() : mSelectedDate;
			Date firstVisible = PSDateUtils.getCalendarStartVisibleDate(selectedDate);
			Date lastVisible  = PSDateUtils.addDays(firstVisible, 41);
			loadEventDates(firstVisible, lastVisible);
		}
	}

	/**
	 * Resets the list selection and hides the edit/delete bar; it is called on each date change
	 * and after edit or delete actions.
	 */
	private void clearEventSelection() {
		mSelectedEventPosition = null;
		mSelectedEvent = null;
		mBottomActionBar.setVisibility(View.GONE);
	}

	public void loadEventList() {
		loadEventList(mSelectedDate);
	}

	private void loadEventList(Date date) {
		// Requests for a day other than the currently selected one are ignored, so a late callback
		// for an earlier date cannot replace the list.
		if(!PSDateUtils.isTwoDateEqualByDay(date, mSelectedDate)) return;

		// Any running list task is cancelled before a new one starts, so only the latest load
		// attaches its adapter.
		if(mAsyncLoadRecyclerView != null) {
			mAsyncLoadRecyclerView.cancel(true);
			mAsyncLoadRecyclerView = null;
		}

		if(!isFragmentAttachedCorrectly()) return;

		mCalendarEventOnDate = new ArrayList<>();
		// Day bounds are taken in the default time zone and passed to the cache query, which
		// returns the cached events between them.
		Date startDay = PSDateUtils.setDefaultTimeZone(PSDateUtils.getCalendarStartDay(date));
		Date endDay =  PSDateUtils.setDefaultTimeZone(PSDateUtils.getCalendarEndDay(date));
		//TODO Hardcoded notification
		mCalendarEventOnDate = PSCacheHelper.getCalendarEventsTable(mContext, "Notification", startDay, endDay);

		if(doHappyBirthday(date)) {
			CalendarEventModel birthdayEvent = new CalendarEventModel();
			birthdayEvent.id = -1L;
			birthdayEvent.eventTime = "00:00";
			birthdayEvent.data = null;
			birthdayEvent.entityId = "";
			birthdayEvent.eventId = -1L;
			birthdayEvent.eventType = "Birthday";
			birthdayEvent.isEventFinished = true;
			birthdayEvent.description = getResources().getString(R.string.happy_birthday);

			// The birthday entry is inserted at index 0 so it heads the day's list.
			mCalendarEventOnDate.add(0, birthdayEvent);
		}

		// With no events, a message replaces the list instead of starting an empty load.
		if(mCalendarEventOnDate.size() > 0) {
			mAsyncLoadRecyclerView = new AsyncLoadRecyclerView(mCalendarEventOnDate);
			mAsyncLoadRecyclerView.execute();
		} else {
			doShowMessage(getResources().getString(R.string.calendar_no_events));
		}
	}

	/**
	 * Refreshes only the calendar dots from cached events over the whole 42-day grid; passing true
	 * to initEvents keeps the event list as it is.
	 */
	public void loadEventListDot() {
		if(!isFragmentAttachedCorrectly()) return;

		Date selected = PSDateUtils.getCalendarStartVisibleDate(mSelectedDate);
		Date firstVisible = selected;
		Date lastVisible  = PSDateUtils.addDays(firstVisible, 41);

		ArrayList<CalendarEventModel> calendarEventOnDate = new ArrayList<>();
		Date startDay = PSDateUtils.setDefaultTimeZone(PSDateUtils.getCalendarStartDay(firstVisible));
		Date endDay =  PSDateUtils.setDefaultTimeZone(PSDateUtils.getCalendarEndDay(lastVisible));
		//TODO Hardcoded notification
		calendarEventOnDate = PSCacheHelper.getCalendarEventsTable(mContext, "Notification", startDay, endDay);

		initEvents (calendarEventOnDate, true);
	}

	private View.OnClickListener getOnDeleteListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelectedEvent();
			}
		};
	}

	private View.OnClickListener getOnEditListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editSelectedEvent();
			}
		};
	}

	private void editSelectedEvent() {
		clearEventSelection();
	}

	/**
	 * Expects mSelectedEvent to be set. The full event is fetched by type before the delete dialog
	 * opens; event types other than Medicine and Appointment do nothing.
	 */
	private void deleteSelectedEvent() {
		switch (mSelectedEvent.eventType) {
			case "Medicine":
				CifromedAPI.getInstance(getContext()).Event().GetMedicineEvent(mSelectedEvent.eventId, new OnRequestEntityComplete<EventMedicamentResponseModel>() {
					@Override
					public void OnSuccess(RHSResponseObject responseObject, EventMedicamentResponseModel entity) {
						super.OnSuccess(responseObject, entity);
						clearEventSelection();
						showDeleteDialog(entity);
					}

					@Override
					public void OnFail(RHSResponseObject responseObject, String error) {
						super.OnFail(responseObject, error);
						PSDialogUtils.doShowErrorFromResult(getContext(), error);
						clearEventSelection();
					}
				});
				break;

			case "Appointment":
				CifromedAPI.getInstance(getContext()).Event().GetAppointmentEvent(mSelectedEvent.eventId, new OnRequestEntityComplete<EventAppointmentResponseModel>() {
					@Override
					public void OnSuccess(RHSResponseObject responseObject, EventAppointmentResponseModel entity) {
						super.OnSuccess(responseObject, entity);
						clearEventSelection();
						showDeleteDialog(entity);
					}

					@Override
					public void OnFail(RHSResponseObject responseObject, String error) {
						super.OnFail(responseObject, error);
						PSDialogUtils.doShowErrorFromResult(getContext(), error);
						clearEventSelection();
					}
				});
				break;
		}
	}

	/**
	 * The dialog reports 1 to delete the whole event and 2 to delete only future occurrences; any
	 * other value does nothing.
	 */
	private void showDeleteDialog(final EventModel eventModel) {
		EventDeleteDialog deletingDialog = new EventDeleteDialog(getContext(), eventModel);
		deletingDialog.show(new EventDeleteDialog.DeleteDialogListener() {
			@Override
			public void onConfirmDeleting(int type) {
				switch (type) {
					case 1:
						deleteFull(eventModel);
						break;
					case 2:
						deleteFuture(eventModel);
						break;
				}
			}
		});
	}

	/**
	 * Removes the event by Id and, on success, asks again for the visible range's events so the
	 * calendar and list refresh; on failure an error is shown and nothing reloads.
	 */
	private void deleteFull(EventModel eventModel) {
		CifromedAPI.getInstance(getContext()).Event().DeleteEvent(eventModel.Id, new OnRequestComplete() {
			@Override
			public void OnSuccess(RHSResponseObject responseObject) {
				super.OnSuccess(responseObject);
				reload();
			}

			@Override
			public void OnFail(RHSResponseObject responseObject, String error) {
				super.OnFail(responseObject, error);
				PSDialogUtils.doShowErrorFromResult(getContext(), error);
			}
		});
	}

	/**
	 * Same flow as deleteFull but removes only future occurrences of the event.
	 */
	private void deleteFuture(EventModel eventModel) {
		CifromedAPI.getInstance(getContext()).Event().DeleteFutureEvents(eventModel.Id, new OnRequestComplete() {
			@Override
			public void OnSuccess(RHSResponseObject responseObject) {
				super.OnSuccess(responseObject);
				reload();
			}

			@Override
			public void OnFail(RHSResponseObject responseObject, String error) {
				super.OnFail(responseObject, error);
				PSDialogUtils.doShowErrorFromResult(getContext(), error);
			}
		});
	}

	/**
	 * The message is hidden with INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	private void doShowListEvent() {
		if(mRvEvents != null) try { mRvEvents.setVisibility(View.VISIBLE); } catch (Exception ex) { ex.printStackTrace(); }
		if(mTvMessage != null) try { mTvMessage.setVisibility(View.INVISIBLE); } catch (Exception ex) { ex.printStackTrace(); }
	}

	private void doShowMessage(String message) {
		if(mRvEvents != null) try { mRvEvents.setVisibility(View.INVISIBLE); } catch (Exception ex) { ex.printStackTrace(); }
		if(mTvMessage != null) {
			try {
				mTvMessage.setVisibility(View.VISIBLE);
				mTvMessage.setText(message);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	private boolean doHappyBirthday(Date date) {
		return false;
	}

	/**
	 * Builds the list adapter and its click listener in doInBackground, then attaches it in
	 * onPostExecute on the UI thread. Both steps first check that the fragment is still attached.
	 */
	private class AsyncLoadRecyclerView extends AsyncTask<Void, Void, Void> {
		ArrayList<CalendarEventModel> calendar;

		public AsyncLoadRecyclerView(ArrayList<CalendarEventModel> calendar) {
			super();
			this.calendar = calendar;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!isFragmentAttachedCorrectly()) return null;

			mRecyclerViewCalendarEventList = new RecyclerViewCalendarEventListRedesign(calendar, getContext());

			mRecyclerViewCalendarEventList.setOnCalendarEventListListener(new RecyclerViewCalendarEventListRedesign.OnCalendarEventListListener() {
				@Override
				public void OnCalendarEventClick(CalendarEventModel calendarEvent, int position) {
					// A click opens the medication or visit screen by eventType, ignoring case;
					// other types such as the birthday entry open nothing.
					if (calendarEvent.eventType.equalsIgnoreCase("Medicine")) {
						ActivityEventMedications.showActivity(getContext(), calendarEvent);
					} else if (calendarEvent.eventType.equalsIgnoreCase("Appointment")) {
						ActivityEventVisit.showActivity(getContext(), calendarEvent);
					}
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if(!isFragmentAttachedCorrectly()) return;

			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			mRvEvents.setLayoutManager(layoutManager);

			// When an adapter is already set, swapAdapter replaces it and leaves the current item
			// views to be reused; the first load uses setAdapter instead.
			if(mRvEvents.getAdapter() != null)  {
				mRvEvents.swapAdapter(mRecyclerViewCalendarEventList, false);
			} else {
				mRvEvents.setAdapter(mRecyclerViewCalendarEventList);
			}

			if(mSelectedEventPosition != null) {
				mRvEvents.smoothScrollToPosition(mSelectedEventPosition);
			}

			if(firstD) {
				doShowListEvent();
			}
		}
	}

	private class AsyncLoadFilesInfo extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

	/**
	 * The fetch is delegated to the host ActivityCalendar; this method needs the activity to be
	 * that type.
	 */
	private void loadEventDates(Date from, Date to) {
		((ActivityCalendar)(getActivity())).requestEvents(from, to, "Notification");
	}

	private void reloadListEventOnDate(Date calendar) {

	}

	/**
	 * Counts events per day: if an entry for the same calendar day exists its count goes up by
	 * one, otherwise a new entry with count 1 is added. Each call scans the list, so n events cost
	 * up to n scans.
	 */
	private void addItemToCalendarList(ArrayList<PSCalendarEvent> psCalendarEvents, Date date) {
		boolean need = true;
		for(int i = 0; i < psCalendarEvents.size(); i++) {
			if (PSDateUtils.isTwoDateEqualByDay(psCalendarEvents.get(i).date, date)) {
				need = false;
				psCalendarEvents.get(i).count++;
				break;
			}
		}

		if(need) {
			psCalendarEvents.add(new PSCalendarEvent(date, 1));
		}
	}

	public void initEvents(ArrayList<CalendarEventModel> events) {
		initEvents(events, false);
	}

	/**
	 * Parses each event's eventTime with the pattern yyyy-MM-dd'T'HH:mm:ssZ, builds per-day
	 * counts, adds the birthday if it falls in the grid, and gives the counts to the calendar.
	 * Unless notReload is true it then reloads the selected day's list.
	 */
	public void initEvents(ArrayList<CalendarEventModel> events, boolean notReload) {
		ArrayList<PSCalendarEvent> psCalendarEvents = new ArrayList<>();
		GregorianCalendar gregorianCalendar;

		for(int i = 0; i < events.size(); i++) {
			gregorianCalendar = (GregorianCalendar) PSDateUtils.dateStringToCalendar (events.get(i).eventTime, "yyyy-MM-dd'T'HH:mm:ssZ");
			addItemToCalendarList(psCalendarEvents, gregorianCalendar.getTime());
		}

		Date selected = PSDateUtils.getCalendarStartVisibleDate(mSelectedDate);
		Date firstVisible = selected;
		Date lastVisible  = PSDateUtils.addDays(firstVisible, 41);

		if(mBirthday != null) {
			GregorianCalendar birthdayVisible = new GregorianCalendar();

			birthdayVisible.setTime(mBirthday.getTime());

			// The grid bounds have their time fields changed before the comparisons, because after
			// and before are both strict and exclude equal instants.
			GregorianCalendar firstBirth = new GregorianCalendar();
			firstBirth.setTime(firstVisible);
			firstBirth.set(GregorianCalendar.HOUR, 0);
			firstBirth.set(GregorianCalendar.MINUTE, 0);
			firstBirth.set(GregorianCalendar.SECOND, 0);

			birthdayVisible.set(GregorianCalendar.HOUR, 12);

			GregorianCalendar lastBirth = new GregorianCalendar();
			lastBirth.setTime(lastVisible);
			lastBirth.set(GregorianCalendar.HOUR, 23);
			lastBirth.set(GregorianCalendar.MINUTE, 59);
			lastBirth.set(GregorianCalendar.SECOND, 59);

			// First tries the birthday in the year of the grid's first day. A grid running from
			// late December into early February misses a January birthday with December's year, so
			// the else branch retries with the last day's year.
			birthdayVisible.set(GregorianCalendar.YEAR, firstBirth.get(GregorianCalendar.YEAR));

			// the visible range may span a year boundary, so try both years
			if(birthdayVisible.after(firstBirth) && birthdayVisible.before(lastBirth)) {
				addItemToCalendarList(psCalendarEvents, birthdayVisible.getTime());
			} else {
				birthdayVisible.set(GregorianCalendar.YEAR, lastBirth.get(GregorianCalendar.YEAR));

				if(birthdayVisible.after(firstBirth) && birthdayVisible.before(lastBirth)) {
					addItemToCalendarList(psCalendarEvents, birthdayVisible.getTime());
				}
			}
		}

		mPsCalendar.setListEvent (psCalendarEvents);

		if(!notReload) {
			loadEventList(mSelectedDate == null ? new Date() : mSelectedDate);
		}
	}

	/**
	 * The arrow toggles the state and starts the animation from mPsCalendarHeight.
	 */
	View.OnClickListener mIvArrowOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCalendarIsMaximized = !mCalendarIsMaximized;
			mStepAnimateCalendar = (mMaxCalendarSize - mMinCalendarSize)/mTimeoutAnimationCalendar;
			new Handler().post(run);
		}
	};

	View.OnTouchListener mIvArrowOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Feeds arrow touches into the shared drag handler but returns false, so the view
			// still handles the event and the click listener can fire.
			myOnTouch(event);
			return false;
		}
	};

	// animates the calendar height step by step until it reaches the target size
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			// Each frame moves the height one step toward the target and applies it, clamped to
			// the min/max range, then posts itself again after mTimeStepAnimateCalendar ms.
			ViewGroup.LayoutParams layoutParams = mPsCalendar.getLayoutParams();
			mPsCalendarHeight = mPsCalendarHeight + mStepAnimateCalendar*(mCalendarIsMaximized ? 1 : -1);
			if (mPsCalendarHeight >= mMinCalendarSize && mPsCalendarHeight <= mMaxCalendarSize) {
				layoutParams.height = (int) mPsCalendarHeight;
			} else if (mPsCalendarHeight < mMinCalendarSize) {
				layoutParams.height = mMinCalendarSize;
			} else if (mPsCalendarHeight > mMaxCalendarSize) {
				layoutParams.height = mMaxCalendarSize;
			}

			mPsCalendar.setLayoutParams(layoutParams);
			// The loop goes on while the running height is still inside the range, so it ends one
			// step past the limit. With min 300, max 900 and step 40, growing from 600 runs 640 …
			// 880, 920; 920 is clamped to 900 and the animation stops.
			if (mCalendarIsMaximized ? mPsCalendarHeight <= mMaxCalendarSize : mPsCalendarHeight >= mMinCalendarSize) {
				new Handler().postDelayed(run, mTimeStepAnimateCalendar);
			} else {
				// Once finished, the calendar is told whether it is now collapsed, and the arrow
				// icon is switched to match.
				mPsCalendar.onResize(!mCalendarIsMaximized);
				if (!mCalendarIsMaximized) {
					mIvArrow.setImageResource(R.drawable.ic_arrow_bottom_hid);
				} else {
					mIvArrow.setImageResource(R.drawable.ic_arrows_bottom);
				}
			}
		}
	};
}
