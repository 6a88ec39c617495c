/*
 * Drives the allergy list as a user would. It signs in, opens the DATA screen, and from that
 * screen's link opens the list. It then adds, edits, deletes and cancels rows through the tab
 * bar's labelled actions. It checks both the list's shown text and the count on the DATA screen's
 * link. The helpers find actions by their visible label, so a hidden action counts as absent, and
 * a test can assert that an action is not offered.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.emk.PSEMKLinkItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;

@RunWith(RobolectricTestRunner.class)
public class AllergiesTest {

    /** Starts the app signed in and opens the DATA screen, whose controller the test keeps. */
    private static ActivityController<ActivityProfileData> openData() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Ольга", "Новикова");
        ActivityMain main = (ActivityMain) AppStart.launch();
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Новикова Ольга"));
        main.findViewById(R.id.openPersonalData).performClick();
        // The controller is returned, not just the activity, so a test can pause and resume the
        // DATA screen around edits made on the list.
        ActivityController<ActivityProfileData> data = Screens.openController(ActivityProfileData.class);
        Screens.waitForCalls();
        return data;
    }

    /** Opens the allergy list from the DATA screen's link, loaded. */
    private static ActivityAllergyList openAllergies(ActivityProfileData data) throws InterruptedException {
        data.findViewById(R.id.link_allergy).performClick();
        ActivityAllergyList allergies = Screens.open(ActivityAllergyList.class);
        Screens.waitForCalls();
        return allergies;
    }

    /** The shown action of the tab bar (or of the view under it) with this label, or null. */
    private static PSTabBarItem action(View view, String label) {
        // A tab bar item matches only when it is shown and its text contains the label. A hidden
        // item gives null.
        if (view instanceof PSTabBarItem) return view.isShown() && AppStart.shownText(view).contains(label) ? (PSTabBarItem) view : null;
        // Searches the children depth-first and returns the first match. For a view that is not a
        // group, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PSTabBarItem found = action(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static PSTabBarItem action(ActivityAllergyList allergies, String label) {
        // Only the list screen's tab bar is searched, so an action with the same label on another
        // screen is not found.
        return action(allergies.findViewById(R.id.tab_bar), label);
    }

    private static View row(ActivityAllergyList allergies, int index) {
        // getChildAt counts the RecyclerView's laid-out child views, not adapter positions, so
        // index 0 is the top row on screen.
        return allergies.<RecyclerView>findViewById(R.id.recyclerViewAllergy).getChildAt(index);
    }

    /** Presses Add and types the allergen and the reaction into the new first row. */
    private static void add(ActivityAllergyList allergies, String name, String reaction) {
        action(allergies, "Добавить").performClick();
        // Idling lets the new row be laid out before row 0 is looked up.
        ShadowLooper.idleMainLooper();
        row(allergies, 0).<EditText>findViewById(R.id.editTextAllergy).setText(name);
        // The reaction is entered only after its label is clicked, the same sequence the edit step
        // below uses.
        row(allergies, 0).findViewById(R.id.textViewAllergyDescription).performClick();
        row(allergies, 0).<EditText>findViewById(R.id.editTextDescription).setText(reaction);
    }

    private static String list(ActivityAllergyList allergies) {
        return AppStart.shownText(allergies.findViewById(R.id.viewAllergyList));
    }

    @Test
    public void reactionsAreAddedEditedAndDeletedAndTheDataScreensLinkFollowsTheList() throws Exception {
        ActivityController<ActivityProfileData> data = openData();
        ActivityAllergyList allergies = openAllergies(data.get());
        // The DATA screen is paused while the list is edited, then resumed, so the later link
        // checks see the count after the edits.
        data.pause();

        add(allergies, "Пыльца берёзы", "Насморк");
        action(allergies, "Сохранить").performClick();
        Screens.waitForCalls();
        // Both fields must appear in the rendered list once the save has completed.
        Screens.waitFor(() -> list(allergies).contains("Пыльца берёзы") && list(allergies).contains("Насморк"));

        row(allergies, 0).findViewById(R.id.textViewAllergyDescription).performClick();
        // This replaces the first row's reaction. The assertion after the second add checks that
        // the old reaction is gone.
        row(allergies, 0).<EditText>findViewById(R.id.editTextDescription).setText("Чихание");
        action(allergies, "Сохранить").performClick();
        Screens.waitForCalls();
        Screens.waitFor(() -> list(allergies).contains("Чихание"));
        // A second allergy brings the count to two for the link check.
        add(allergies, "Арахис", "Отёк");
        action(allergies, "Сохранить").performClick();
        Screens.waitForCalls();
        Screens.waitFor(() -> list(allergies).contains("Арахис"));
        assertTrue(list(allergies).contains("Чихание") && !list(allergies).contains("Насморк"));

        data.resume();
        Screens.waitForCalls();
        // The link shows the count with its Russian plural form: "2 аллергии" here, "1 аллергия"
        // after the deletion.
        assertTrue(AppStart.shownText(data.get().<PSEMKLinkItem>findViewById(R.id.link_allergy)).contains("2 аллергии"));

        data.pause();
        // Delete is pressed twice: once before a row is marked through its delete frame, and again
        // afterwards to apply the mark.
        action(allergies, "Удалить").performClick();
        ShadowLooper.idleMainLooper();
        // Only the first two child rows are scanned, because the list holds the two allergies
        // added above. The row showing the allergen has its delete frame clicked.
        for (int i = 0; i < 2; i++) {
            if (AppStart.shownText(row(allergies, i)).contains("Арахис")) row(allergies, i).findViewById(R.id.frameLayoutDelete).performClick();
        }
        action(allergies, "Удалить").performClick();
        Screens.waitFor(() -> !list(allergies).contains("Арахис"));
        // The other allergy must survive the deletion.
        assertTrue(list(allergies).contains("Пыльца берёзы"));

        data.resume();
        Screens.waitForCalls();
        assertTrue(AppStart.shownText(data.get().<PSEMKLinkItem>findViewById(R.id.link_allergy)).contains("1 аллергия"));
    }

    @Test
    public void aReactionWithAnEmptyFieldCannotBeSavedAndCancelLeavesTheListAsItWas() throws Exception {
        ActivityAllergyList allergies = openAllergies(openData().get());

        add(allergies, "Пенициллин", "");
        // With the reaction empty, no shown Save action exists, so the helper returns null.
        assertEquals(null, action(allergies, "Сохранить"));

        // Cancel must drop the unsaved row, leaving the list's empty text from
        // emk_allergy_no_allergen.
        action(allergies, "Отмена").performClick();
        Screens.waitForCalls();
        assertFalse(list(allergies).contains("Пенициллин"));
        assertTrue(list(allergies).contains(allergies.getString(R.string.emk_allergy_no_allergen)));
    }
}
