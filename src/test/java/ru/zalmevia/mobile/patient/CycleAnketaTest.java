/*
 * Checks the cycle anketa reached from the profile data screen. Answering yes to the pregnancy
 * question adds the weeks question, and switching to no replaces it with the planning question; a
 * cycle length is then chosen through a dialog. The anketa is closed and opened again from the
 * same data screen, and the answers must come back, so they cannot come from the closed screen.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.profile.ActivityProfileSection;

@RunWith(RobolectricTestRunner.class)
public class CycleAnketaTest {

    /** Opens the cycle anketa from the DATA screen's link and waits for its questions. */
    private static ActivityProfileSection openAnketa(ActivityProfileData data) throws InterruptedException {
        // Each call opens a new section screen, so a reopened anketa loads its answers afresh.
        data.findViewById(R.id.link_cycle).performClick();
        ActivityProfileSection anketa = Screens.open(ActivityProfileSection.class);
        // The first question showing is the sign that the questions have loaded.
        Screens.waitFor(() -> text(anketa).contains("Вы беременны?"));
        return anketa;
    }

    private static String text(ActivityProfileSection anketa) {
        return AppStart.shownText(anketa.findViewById(R.id.anketa_rv));
    }

    /** The question's row of the anketa's list. */
    private static View row(ActivityProfileSection anketa, String question) {
        RecyclerView list = anketa.findViewById(R.id.anketa_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows currently laid out are searched, and a row's shown text starts with two
            // spaces before its question; a missing row fails the test with the question as the
            // message.
            if (AppStart.shownText(list.getChildAt(i)).startsWith("  " + question)) return list.getChildAt(i);
        }
        throw new AssertionError(question);
    }

    @Test
    public void answeringWalksThroughTheQuestionsAndTheServerKeepsTheAnswers() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Вера", "Орлова");
        ActivityMain main = (ActivityMain) AppStart.launch();
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Орлова Вера"));
        main.findViewById(R.id.openPersonalData).performClick();
        ActivityProfileData data = Screens.open(ActivityProfileData.class);
        ActivityProfileSection anketa = openAnketa(data);
        // Before any answer, the weeks question must be hidden.
        assertFalse(text(anketa).contains("Срок беременности"));

        row(anketa, "Вы беременны?").<RadioButton>findViewById(R.id.yes).performClick();
        Screens.waitFor(() -> text(anketa).contains("Срок беременности"));
        row(anketa, "Вы беременны?").<RadioButton>findViewById(R.id.no).performClick();
        Screens.waitFor(() -> text(anketa).contains("Планируете беременность?") && !text(anketa).contains("Срок беременности"));

        row(anketa, "Средняя длительность цикла").performClick();
        // The dialog is confirmed without a choice, and 21 days must then be what it stores.
        Screens.confirmDialog();
        Screens.waitFor(() -> AppStart.shownText(row(anketa, "Средняя длительность цикла")).contains("21 дней"));

        // Closing the anketa first makes the checks below read answers that were loaded again.
        anketa.finish();
        ActivityProfileSection again = openAnketa(data);
        assertTrue(AppStart.shownText(row(again, "Средняя длительность цикла")).contains("21 дней"));
        assertTrue(row(again, "Вы беременны?").<RadioButton>findViewById(R.id.no).isChecked());
        assertTrue(text(again).contains("Планируете беременность?"));
    }
}
