/*
 * Drives the insurance-policy screen. Each test signs in a new patient and reaches
 * ActivityProfileSection through the DATA screen's policies link. It opens the activation form and
 * fills it with spinner picks and, where the form asks for one, a policy number. The DATA screen's
 * controller is kept in a field and paused while the policies are in front, so a test can resume
 * it later and check that the activated programme is counted there. Outcomes are read from the
 * list's shown text, the visibility of the form and of the empty-list note, and the latest toast.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.insuranceprogram.InsuranceProgramActivity;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.profile.ActivityProfileSection;

@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {

    /**
     * Set by openPolicies and kept so a test can drive the DATA screen's lifecycle after working
     * on the policies.
     */
    private ActivityController<ActivityProfileData> data;

    /** Starts the app signed in, opens the DATA screen and from its link the policies with their activation form open. */
    private ActivityProfileSection openPolicies() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Пётр", "Волков");
        // The cast holds because a token and profile were stored first, so the app starts on the
        // main screen rather than sign-in.
        ActivityMain main = (ActivityMain) AppStart.launch();
        // The main screen shows the name as last name then first name, and waiting for it means
        // the profile has loaded.
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Волков Пётр"));
        main.findViewById(R.id.openPersonalData).performClick();
        // Opened as a controller rather than a bare activity, so it can be paused now and resumed
        // later.
        data = Screens.openController(ActivityProfileData.class);
        Screens.waitForCalls();
        data.get().findViewById(R.id.link_policies).performClick();
        // Paused by hand while the policies screen is in front; the first test resumes it to check
        // the refreshed count.
        data.pause();
        ActivityProfileSection policies = Screens.open(ActivityProfileSection.class);
        policies.findViewById(R.id.activate_policy).performClick();
        return policies;
    }

    /** Waits until the spinner offers the server's items after its "choose" item, and picks the one with this text. */
    private static void pick(ActivityProfileSection policies, int spinner, String item) throws InterruptedException {
        Spinner view = policies.findViewById(spinner);
        // The placeholder item alone gives a count of 1, so a higher count means the server's
        // items are in.
        Screens.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 1);
        // The loop starts at 1 to skip the placeholder. Selection is set on each match, so the
        // last match wins, and with no match the selection stays as it was.
        for (int i = 1; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i).equals(item)) view.setSelection(i, false);
        }
        // Idling runs the work the new selection posts before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static String list(ActivityProfileSection policies) {
        // Joins all text under the policies list for the contains checks below.
        return AppStart.shownText(policies.findViewById(R.id.recycler_view));
    }

    @Test
    public void aPolicyActivatedByItsNumberShowsActiveAndTheDataScreenCountsIt() throws Exception {
        ActivityProfileSection policies = openPolicies();
        // The activation form is prefilled with the profile's last name.
        assertEquals("Волков", policies.<EditText>findViewById(R.id.last_name).getText().toString());
        pick(policies, R.id.insurance_company, "Страховая компания «Надёжность»");
        pick(policies, R.id.insurance_program, "ДМС «Консультации онлайн»");
        policies.<EditText>findViewById(R.id.policy_number).setText("7700123456");
        // With a company, a programme and a number given, the activate button must be enabled.
        assertTrue(policies.findViewById(R.id.activate).isEnabled());
        policies.findViewById(R.id.activate).performClick();

        // Activation answers asynchronously, so the test waits until the new policy number shows
        // in the list.
        Screens.waitFor(() -> list(policies).contains("7700123456"));
        assertTrue(list(policies).contains("ДМС «Консультации онлайн»"));
        assertTrue(list(policies).contains(policies.getString(R.string.policy_activated)));
        // On success the activation form and the empty-list note are both hidden.
        assertFalse(policies.findViewById(R.id.policy_activation_layout).isShown());
        assertFalse(policies.findViewById(R.id.no_policies).isShown());

        // Child 0 is the new policy, and its description link opens the programme's own screen.
        policies.<RecyclerView>findViewById(R.id.recycler_view).getChildAt(0).findViewById(R.id.viewDescription).performClick();
        InsuranceProgramActivity program = Screens.open(InsuranceProgramActivity.class);
        assertEquals("ДМС «Консультации онлайн»", program.<TextView>findViewById(R.id.textViewTitle).getText().toString());
        assertTrue(program.<TextView>findViewById(R.id.textViewDescription).getText().toString().contains("без ограничений"));

        data.resume();
        Screens.waitForCalls();
        // One active policy shows as "1 программа" on the DATA screen's link, so the count there
        // must refresh after the resume.
        assertTrue(AppStart.shownText(data.get().findViewById(R.id.link_policies)).contains("1 программа"));
    }

    @Test
    public void aCorporateProgrammeIsActivatedThroughTheEmployerWithoutAPolicyNumber() throws Exception {
        ActivityProfileSection policies = openPolicies();
        pick(policies, R.id.insurance_company, "Корпоративная телемедицина");
        // A corporate company hides the policy number field.
        assertFalse(policies.findViewById(R.id.policy_number).isShown());
        pick(policies, R.id.employer, "АО «Северный порт»");
        // Picking an employer hides the programme block, and activation goes ahead with neither a
        // number nor a programme.
        assertFalse(policies.findViewById(R.id.insuranceProgramBlock).isShown());
        policies.findViewById(R.id.activate).performClick();

        Screens.waitFor(() -> list(policies).contains("Телемедицина для сотрудников"));
        assertTrue(list(policies).contains(policies.getString(R.string.policy_activated)));
    }

    @Test
    public void aNumberTheProgrammeDoesNotKnowIsRefusedWithTheServersMessageAndActivatesNothing() throws Exception {
        ActivityProfileSection policies = openPolicies();
        pick(policies, R.id.insurance_company, "Страховая компания «Надёжность»");
        pick(policies, R.id.insurance_program, "ДМС «Консультации онлайн»");
        // The number is one the chosen programme does not know.
        policies.<EditText>findViewById(R.id.policy_number).setText("12345");
        policies.findViewById(R.id.activate).performClick();

        // The server's refusal reaches the user as a toast that quotes the number and the
        // programme name.
        Screens.waitFor(() -> "Полис 12345 не найден в программе «ДМС «Консультации онлайн»»".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the form stays open and the list stays empty.
        assertTrue(policies.findViewById(R.id.policy_activation_layout).isShown());
        assertTrue(policies.findViewById(R.id.no_policies).isShown());
    }
}
