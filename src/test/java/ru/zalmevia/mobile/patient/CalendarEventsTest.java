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
import standin.Stores;

/** The events history from the main screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarEventsTest {

    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityProfileData data;

    @Test
    public void theHistoryListsTheConsultationsNewestFirstAsTheMainScreensLastEventAndOpensOne() throws Exception {
        Patients.storeSignedIn(context, "Анна", "Смирнова");
        long profile = PSProfile.getPreferenceProfileId(context);
        Stores.addConsultation(profile, "Терапевт", "2026-05-01T10:15:00");
        long newest = Stores.addConsultation(profile, "Педиатр", "2026-06-02T09:30:00");
        Stores.addConsultation(profile, "Кардиолог", "2026-04-20T08:00:00");

        ActivityMain main = (ActivityMain) AppStart.launch();
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Создано обращение: Педиатр"));
        main.findViewById(R.id.show_events_history).performClick();
        ActivityActionsHistory history = Screens.open(ActivityActionsHistory.class);
        Screens.waitForCalls();

        String shown = AppStart.shownText(history.getWindow().getDecorView());
        assertTrue(shown, shown.indexOf("Педиатр") < shown.indexOf("Терапевт") && shown.indexOf("Терапевт") < shown.indexOf("Кардиолог"));
        tap(history.getWindow().getDecorView(), "Создано обращение: Педиатр");
        Intent answer = shadowOf(history).getNextStartedActivity();
        assertEquals(ActivityAnswer.class.getName(), answer.getComponent().getClassName());
        assertEquals(newest, answer.getLongExtra(ActivityAnswer.EXTRA_REQUEST_ID, 0));
    }

    @Test
    public void theHistoryAsksForTheNextPageWhenScrolledToItsEnd() throws Exception {
        Patients.storeSignedIn(context, "Анна", "Смирнова");
        long profile = PSProfile.getPreferenceProfileId(context);
        for (int i = 1; i <= 35; i++) {
            Stores.addConsultation(profile, "Обращение " + i, String.format("2026-03-%02dT10:00:00", i % 28 + 1));
        }
        AppStart.launch().findViewById(R.id.show_events_history).performClick();
        RecyclerView list = Screens.open(ActivityActionsHistory.class).findViewById(R.id.actions_rv);
        Screens.waitForCalls();
        assertEquals(30, list.getAdapter().getItemCount());

        list.scrollToPosition(29);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 35);
    }

    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " in\n" + AppStart.shownText(root), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

}
