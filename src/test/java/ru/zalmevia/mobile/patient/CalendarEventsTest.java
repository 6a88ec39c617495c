/*
 * Drives the patient app under Robolectric through its events history and its calendar of
 * medication and visit events, then checks what the screens show and which activities they start.
 * Each test signs a patient in through Patients, launches with AppStart and follows screens with
 * Screens, waiting on background calls instead of assuming they have finished. Events are either
 * created through the app's own forms, seeded with Stores, or posted straight to the service by
 * call, so that the calendar has to fetch them. The private helpers search the view tree
 * recursively, climb from a matched text to its nearest clickable ancestor, and work on the month
 * grid and the day's event list. openCalendar must run before reopenCalendar, because it stores
 * the profile-data screen that reopening clicks through.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.fragments.FragmentCalendar;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.ActivityPickDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInputControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar.PSCalendarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import standin.Stores;

/**
 * The events history from the main screen, and the calendar of medication and doctor-visit events from
 * the DATA tab's "taking drugs", against the stand-in. A phone's height, so the day's list shows under
 * the month.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarEventsTest {

    /**
     * cell matches days through this format, so only the calendar day counts, not the time. It
     * also builds the date part of the timestamps sent by call, and its year-month-day layout
     * makes string comparison follow date order.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by openCalendar; reopenCalendar dereferences it, so a test that skips openCalendar
     * fails there with a null.
     */
    private ActivityProfileData data;

    @Test
    public void theHistoryListsTheConsultationsNewestFirstAsTheMainScreensLastEventAndOpensOne() throws Exception {
        Patients.storeSignedIn(context, "Анна", "Смирнова");
        long profile = PSProfile.getPreferenceProfileId(context);
        // The consultations are added out of date order (May, then June, then April), so a list
        // that merely kept insertion order fails the ordering check below.
        Stores.addConsultation(profile, "Терапевт", "2026-05-01T10:15:00");
        // The id is kept to compare with the request id extra of the screen that tapping this row
        // opens.
        long newest = Stores.addConsultation(profile, "Педиатр", "2026-06-02T09:30:00");
        Stores.addConsultation(profile, "Кардиолог", "2026-04-20T08:00:00");

        ActivityMain main = (ActivityMain) AppStart.launch();
        // Waits until the main screen has loaded and shows the newest consultation as its last
        // event before opening the history.
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Создано обращение: Педиатр"));
        main.findViewById(R.id.show_events_history).performClick();
        ActivityActionsHistory history = Screens.open(ActivityActionsHistory.class);
        Screens.waitForCalls();

        String shown = AppStart.shownText(history.getWindow().getDecorView());
        // Compares positions in the flattened screen text: June's row must come before May's, and
        // May's before April's, which is newest first.
        assertTrue(shown, shown.indexOf("Педиатр") < shown.indexOf("Терапевт") && shown.indexOf("Терапевт") < shown.indexOf("Кардиолог"));
        tap(history.getWindow().getDecorView(), "Создано обращение: Педиатр");
        Intent answer = shadowOf(history).getNextStartedActivity();
        assertEquals(ActivityAnswer.class.getName(), answer.getComponent().getClassName());
        assertEquals(newest, answer.getLongExtra(ActivityAnswer.EXTRA_REQUEST_ID, 0));
    }

    @Test
    public void theHistoryShowsNoCalendarTabOverItsOnlyPageOfActions() throws Exception {
        Patients.storeSignedIn(context, "Анна", "Смирнова");
        AppStart.launch().findViewById(R.id.show_events_history).performClick();
        ActivityActionsHistory history = Screens.open(ActivityActionsHistory.class);
        String shown = AppStart.shownText(history.getWindow().getDecorView());
        assertFalse(shown, shown.contains(context.getString(R.string.activity_events_tab_calendar)));
    }

    @Test
    public void theHistoryAsksForTheNextPageWhenScrolledToItsEnd() throws Exception {
        Patients.storeSignedIn(context, "Анна", "Смирнова");
        long profile = PSProfile.getPreferenceProfileId(context);
        // The 35 dates cycle through March via i % 28 + 1: i = 1 gives the 2nd, i = 27 the 28th, i
        // = 28 the 1st, and i = 35 the 8th, so every day stays valid.
        for (int i = 1; i <= 35; i++) {
            Stores.addConsultation(profile, "Обращение " + i, String.format("2026-03-%02dT10:00:00", i % 28 + 1));
        }
        AppStart.launch().findViewById(R.id.show_events_history).performClick();
        RecyclerView list = Screens.open(ActivityActionsHistory.class).findViewById(R.id.actions_rv);
        Screens.waitForCalls();
        // Only the first page of 30 is loaded at first.
        assertEquals(30, list.getAdapter().getItemCount());

        // Bringing the last loaded row into view is what makes the list ask for the next page,
        // after which all 35 are present.
        list.scrollToPosition(29);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 35);
    }

    @Test
    public void aMedicationTakenTwiceADayShowsOnEachOfItsDaysAndIsEditedAndDeleted() throws Exception {
        FragmentCalendar calendar = openCalendar();
        tap(calendar.requireView(), "Добавить");
        ActivityEventMedications medication = Screens.open(ActivityEventMedications.class);
        View save = button(medication, "Сохранить");
        // Save stays disabled until the required fields are filled.
        assertFalse(save.isEnabled());
        type(medication, R.id.icName, "Аспирин");
        type(medication, R.id.icDoze, "1 таблетка");
        // The row starts a dictionary activity for a result, and pick plays that activity and
        // hands its result back.
        medication.findViewById(R.id.liFold).performClick();
        pick(medication, "2 раза в день");
        assertFalse("twice a day needs its number of days", save.isEnabled());
        type(medication, R.id.icCountDay, "3");
        assertTrue(save.isEnabled());
        medication.findViewById(R.id.liReceptionPlan).performClick();
        pick(medication, "После еды");
        // The series starts tomorrow, so every intake falls on a day ahead of now.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        medication.findViewById(R.id.liStart).performClick();
        pickDate(tomorrow);
        save.performClick();
        // Waits for the confirmation dialog, then confirms it, which leads to the calendar screen
        // opened next.
        dialogWith("ОК");
        Screens.confirmDialog();

        calendar = Screens.fragment(Screens.open(ActivityCalendar.class), FragmentCalendar.class);
        // Twice a day for 3 days: d = 0, 1 and 2 must each show 2 events, and d = 3, the day after
        // the series, must show none.
        for (int d = 0; d < 4; d++) {
            Calendar day = (Calendar) tomorrow.clone();
            day.add(Calendar.DAY_OF_MONTH, d);
            waitForEvents(calendar, day, d < 3 ? 2 : 0);
        }
        select(calendar, tomorrow);
        tapEntry(calendar, "Аспирин");
        medication = Screens.open(ActivityEventMedications.class);
        // The event and the dictionaries that name its choices come in either order.
        Screens.waitForCalls();
        // The screen shows these two intake times without the test having entered them, so waiting
        // for them also means the event has loaded.
        waitForText(medication, "08:00, 20:00");
        String shown = AppStart.shownText(medication.getWindow().getDecorView());
        // The count is matched together with its surrounding line breaks and indent, so a 3 inside
        // some other text does not satisfy the check.
        assertTrue(shown, shown.contains("2 раза в день") && shown.contains("\n  3\n"));
        tapWhenEnabled(medication, "Изменить");
        type(medication, R.id.icDoze, "2 таблетки");
        tapWhenEnabled(medication, "Сохранить");
        // The medication screen closes after an edited event is saved.
        Screens.waitFor(medication::isFinishing);

        calendar = reopenCalendar();
        select(calendar, tomorrow);
        // The entry is found by its new dose, which confirms that the edit reached the calendar.
        tapEntry(calendar, "2 таблетки");
        medication = Screens.open(ActivityEventMedications.class);
        Screens.waitForCalls();
        tapWhenEnabled(medication, "Удалить событие");
        String question = AppStart.shownText(dialogWith("Всю серию"));
        // The deletion question names the event by its drug, frequency and plan.
        assertTrue(question, question.contains("Удалить событие «Аспирин 2 раза в день, после еды» с "));
        Screens.confirmDialog();
        Screens.waitFor(medication::isFinishing);
        // After the series is deleted, the calendar must show no events on its first day.
        waitForEvents(reopenCalendar(), tomorrow, 0);
    }

    @Test
    public void aDoctorVisitIsAddedForTomorrowEditedAndDeleted() throws Exception {
        FragmentCalendar calendar = openCalendar();
        tap(calendar.requireView(), "Визит к врачу");
        ActivityEventVisit visit = Screens.open(ActivityEventVisit.class);
        View save = button(visit, "Сохранить");
        type(visit, R.id.icSpecialization, "Терапевт");
        // A specialization alone is not enough to enable saving.
        assertFalse("a visit needs its doctor", save.isEnabled());
        type(visit, R.id.icDoctor, "Петров П. П.");
        assertTrue(save.isEnabled());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        visit.findViewById(R.id.icDate).performClick();
        pickDate(tomorrow);
        visit.findViewById(R.id.icTime).performClick();
        for (NumberPicker wheel : all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class)) {
            // NumberPicker.setValue does not notify listeners, so the shadow's listener is called
            // directly, as if the wheel had been turned. The wheel whose maximum is 23 (hours)
            // gets 10 and the other wheel gets 30, giving the 10:30 waited for below.
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, wheel.getValue(), wheel.getMaxValue() == 23 ? 10 : 30);
        }
        // Closes the time dialog with the chosen time.
        Screens.confirmDialog();
        save.performClick();
        dialogWith("ОК");
        Screens.confirmDialog();

        calendar = Screens.fragment(Screens.open(ActivityCalendar.class), FragmentCalendar.class);
        select(calendar, tomorrow);
        tapEntry(calendar, "Петров П. П.");
        visit = Screens.open(ActivityEventVisit.class);
        waitForText(visit, "10:30");
        String shown = AppStart.shownText(visit.getWindow().getDecorView());
        // The visit screen shows the date in day.month.year form.
        assertTrue(shown, shown.contains("Терапевт") && shown.contains(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(tomorrow.getTime())));
        tapWhenEnabled(visit, "Изменить");
        type(visit, R.id.icDoctor, "Сидоров С. С.");
        tapWhenEnabled(visit, "Сохранить");
        // visit is reassigned above, so the lambda needs this effectively final copy.
        ActivityEventVisit edited = visit;
        // Unlike the medication screen, the visit screen stays open after saving and returns to
        // showing its edit button.
        Screens.waitFor(() -> find(edited.getWindow().getDecorView(), "Изменить") != null);

        tapWhenEnabled(visit, "Удалить событие");
        Screens.confirmDialog();
        waitForEvents(Screens.fragment(Screens.open(ActivityCalendar.class), FragmentCalendar.class), tomorrow, 0);
    }

    @Test
    public void movingToTheNextMonthAsksForItsEvents() throws Exception {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // Day 15 of next month is used, and the assertion below checks that the grid of the
        // current month does not include it.
        next.set(Calendar.DAY_OF_MONTH, 15);
        FragmentCalendar calendar = openCalendar();
        // The visit is posted after the calendar has loaded, so the calendar can only learn of it
        // by requesting next month's events.
        call("POST", "events/appointment", "Date", DAY.format(next.getTime()) + "T10:00:00+0000",
                "Time", DAY.format(next.getTime()) + "T10:00:00+0000", "Specialization", "Окулист", "Doctor", "Иванов И. И.", "TimeShift", "0");
        // Waiting for today's cell with zero events ensures that the current month has been drawn
        // and fetched first.
        waitForEvents(calendar, Calendar.getInstance(), 0);
        assertNull(cell(calendar, next));

        calendar.requireView().findViewById(R.id.ivRight).performClick();
        // The month pager only settles to the next page once frames are drawn.
        drawFrames(calendar.requireView());
        // One event on that day shows that moving to the month triggered a new fetch.
        waitForEvents(calendar, next, 1);
        select(calendar, next);
        tapEntry(calendar, "Иванов И. И.");
        // Tapping a visit entry starts the visit screen.
        assertEquals(ActivityEventVisit.class.getName(), shadowOf(calendar.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A day of next January tapped on the December page moves the calendar one month on. */
    @Test
    public void januaryIsOneMonthAfterDecember() {
        Calendar december = Calendar.getInstance(), january = Calendar.getInstance();
        december.set(2026, Calendar.DECEMBER, 20);
        january.set(2027, Calendar.JANUARY, 5);
        // The dates are only 16 days apart across a year boundary; the expected 1 is the
        // difference in calendar months ((2027·12 + 0) − (2026·12 + 11) = 1), not a count of days.
        assertEquals(1, PSDateUtils.getMonthsInterval(december.getTime(), january.getTime()));
    }

    @Test
    public void deletingOnlyTheFutureIntakesKeepsThePastOnesWhileTheWholeSeriesGoes() throws Exception {
        // Signs in and stores the data screen; the calendar it opens does not yet know of the
        // events posted below.
        openCalendar();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Starting yesterday puts part of each series in the past.
        String start = DAY.format(yesterday.getTime()) + "T08:00:00+0000";
        // A time shift of −60 gives the reminder text waited for on the event screen; requestId
        // identifies the series for the later lookup.
        long future = new JSONObject(call("POST", "events/medicine", "Name", "Витамин D", "Dosage", "1 капсула", "Date", start,
                "Times[]", start, "Times[]", DAY.format(yesterday.getTime()) + "T20:00:00+0000", "DayCounts", "3",
                "ReceptionPlanId", "2", "TimeShift", "-60")).getLong("requestId");
        // A second series with no shift, which is deleted whole.
        long whole = new JSONObject(call("POST", "events/medicine", "Name", "Омега-3", "Dosage", "1 капсула", "Date", start,
                "Times[]", start, "DayCounts", "3", "ReceptionPlanId", "0", "TimeShift", "0")).getLong("requestId");

        tapEntry(reopenCalendar(), "Витамин D");
        ActivityEventMedications medication = Screens.open(ActivityEventMedications.class);
        waitForText(medication, "За 1 час");
        tapWhenEnabled(medication, "Удалить событие");
        // Chooses the option that keeps the past intakes before confirming.
        find(dialogWith("Только будущие"), "Только будущие").performClick();
        Screens.confirmDialog();
        Screens.waitFor(medication::isFinishing);
        String kept = new JSONObject(call("GET", "events/event/" + future)).getString("EndDate");
        // Timestamps compare as strings in date order; a series that would have run until tomorrow
        // must now end before the end of today.
        assertTrue(kept, kept.compareTo(DAY.format(Calendar.getInstance().getTime()) + "T23:59:59") < 0);

        tapEntry(reopenCalendar(), "Омега-3");
        ActivityEventMedications omega = Screens.open(ActivityEventMedications.class);
        tapWhenEnabled(omega, "Удалить событие");
        dialogWith("Всю серию");
        Screens.confirmDialog();
        Screens.waitFor(omega::isFinishing);
        // call turns any non-200 answer into its status code, so "404" means the whole series is
        // gone.
        assertEquals("404", call("GET", "events/event/" + whole));
    }

    /** Signs a patient in, starts the app and opens the calendar from the DATA tab's "taking drugs". */
    private FragmentCalendar openCalendar() throws Exception {
        Patients.storeSignedIn(context, "Анна", "Смирнова");
        AppStart.launch().findViewById(R.id.openPersonalData).performClick();
        data = Screens.open(ActivityProfileData.class);
        return reopenCalendar();
    }

    /** Opens the calendar again from the DATA tab, as the patient does after an event screen closes. */
    private FragmentCalendar reopenCalendar() throws Exception {
        // This link on the data screen opens ActivityCalendar.
        data.findViewById(R.id.link_taking_drugs).performClick();
        FragmentCalendar calendar = Screens.fragment(Screens.open(ActivityCalendar.class), FragmentCalendar.class);
        // Waits for the month's events to be fetched before returning.
        Screens.waitForCalls();
        return calendar;
    }

    /** The cell of this day in the month shown (one of another month when the shown grid has it), or null. */
    private static PSCalendarItem cell(FragmentCalendar calendar, Calendar day) {
        PSCalendarItem cell = null;
        for (GridView grid : all(calendar.requireView(), GridView.class)) {
            // Only grids actually visible on screen are scanned, since the pager may also lay out
            // neighbouring months.
            for (int i = 0; grid.getGlobalVisibleRect(new Rect()) && i < grid.getCount(); i++) {
                PSCalendarItem item = (PSCalendarItem) grid.getItemAtPosition(i);
                // A date can appear more than once, as a filler cell of another month; the first
                // match is kept, and a later one replaces it only if it is enabled, so an enabled
                // cell wins over a greyed one.
                if (DAY.format(item.date).equals(DAY.format(day.getTime())) && (cell == null || item.enabled)) cell = item;
            }
        }
        return cell;
    }

    /** Draws a second of frames, as the display does, so that the month's pages scroll (Robolectric draws none itself). */
    private static void drawFrames(View root) throws InterruptedException {
        // The root must already be laid out, because Bitmap.createBitmap throws for a width or
        // height of zero.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            root.draw(new Canvas(frame));
            // Letting pending calls run between draws allows the scroll animation and any fetch it
            // triggers to advance.
            Screens.waitForCalls();
        }
    }

    /** Waits until the day's cell in the month shown marks this number of events. */
    private static void waitForEvents(FragmentCalendar calendar, Calendar day, int count) throws InterruptedException {
        // countEvent must equal the count exactly, so even a count of 0 requires the cell to
        // exist.
        Screens.waitFor(() -> cell(calendar, day) != null && cell(calendar, day).countEvent == count);
    }

    /** Taps the day's cell in the month shown. */
    private static void select(FragmentCalendar calendar, Calendar day) throws InterruptedException {
        Screens.waitFor(() -> cell(calendar, day) != null);
        PSCalendarItem cell = cell(calendar, day);
        for (GridView grid : all(calendar.requireView(), GridView.class)) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Only laid-out children can be clicked; child i shows adapter position
                // firstVisible + i.
                int position = grid.getFirstVisiblePosition() + i;
                // Matches by identity with the cell that cell returned, so a same-date cell in
                // another grid is not clicked; the position also stands in as the item id.
                if (grid.getItemAtPosition(position) == cell) grid.performItemClick(grid.getChildAt(i), position, position);
            }
        }
        Screens.waitForCalls();
    }

    /** Taps the entry of the day's list that shows this text, scrolling the list to it. */
    private static void tapEntry(FragmentCalendar calendar, String text) throws InterruptedException {
        RecyclerView list = calendar.requireView().findViewById(R.id.rvEvents);
        // A one-element array lets the lambda advance the counter between polls.
        int[] next = {0};
        Screens.waitFor(() -> {
            if (find(list, text) != null) return true;
            // Scrolls through positions modulo the item count: with 5 rows, next goes 0, 1, 2, 3,
            // 4, 0, and so on, bringing each row into view in turn until the text appears.
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            return false;
        });
        tap(list, text);
    }

    /** Picks the item in the ActivityPickDictionary the activity started for a result, and hands the result back. */
    private static void pick(Activity caller, String item) throws InterruptedException {
        // Robolectric records the started activity without running it, so this must follow the
        // click that started the picker, and it consumes that record.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ActivityPickDictionary picker = Robolectric.buildActivity(ActivityPickDictionary.class, started.intent).setup().get();
        Screens.waitForCalls();
        tap(picker.getWindow().getDecorView(), item);
        tap(picker.getWindow().getDecorView(), "Выбрать");
        // receiveResult delivers the picker's result code and intent to the caller's
        // onActivityResult.
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits until the dialog shown last holds this text, and returns its window's view. */
    private static View dialogWith(String text) throws InterruptedException {
        // Requires the dialog to be showing, so an older dialog that has been dismissed cannot
        // satisfy the wait.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Sets the date wheels of the picker dialog shown last to the day and presses OK. */
    private static void pickDate(Calendar day) {
        DatePicker picker = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Screens.confirmDialog();
    }

    /**
     * Waits until a shown TextView in the activity's window has exactly this text.
     */
    private static void waitForText(Activity activity, String text) throws InterruptedException {
        Screens.waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
    }

    /** Taps the button once it is enabled (an event screen enables its buttons when the event has come). */
    private static void tapWhenEnabled(Activity activity, String text) throws InterruptedException {
        // find is checked first, because button would otherwise climb from a null.
        Screens.waitFor(() -> find(activity.getWindow().getDecorView(), text) != null && button(activity, text).isEnabled());
        button(activity, text).performClick();
    }

    private static void type(Activity activity, int input, String text) {
        // Sets the text in one step, not through key events.
        activity.<PSInputControl>findViewById(input).setText(text);
    }

    /** The clickable view (a tab bar button, a list row) around the text that shows this. */
    private static View button(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    private static void tap(View root, String text) {
        View view = find(root, text);
        // Asserts before climbing, so a missing text fails with the whole shown text in the
        // message instead of a null pointer.
        assertNotNull(text + " in\n" + AppStart.shownText(root), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View root, String text) {
        // Matching is exact and requires isShown, so hidden or detached views and partial texts
        // never match.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
        // Depth-first in child order; the first match wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Collects the root as well as its descendants, in pre-order.
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Calls the stand-in as the signed-in patient (events made elsewhere, the state a job leaves); a refusal gives its status. */
    private String call(String method, String route, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example:9000/tmc/app/api/v1/" + route).openConnection();
        connection.setRequestMethod(method);
        // Uses the token the app stored, so the request acts as the same signed-in patient.
        connection.setRequestProperty("Authorization", "Bearer " + PSPreferences.getToken(context).access_token);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            // The form holds name and value pairs, with each value URL-encoded; repeating a name
            // such as Times[] sends several values, and an odd number of arguments throws an index
            // error.
            for (int i = 0; i < form.length; i += 2) body.append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8")).append('&');
            // Output must be enabled before getOutputStream; a call with no form, such as a GET,
            // sends no body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any non-200 answer returns its status code as text instead of a body.
        if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            // With the start-of-input delimiter, the whole body is read as one token; an empty
            // body gives an empty string.
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }
}
