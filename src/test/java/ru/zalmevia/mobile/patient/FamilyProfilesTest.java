/*
 * Tests family profiles under Robolectric. Each test stores a signed-in main account, starts the
 * app through launch, and reaches a family member's DATA screen through switchTo, which taps the
 * matching member of the family bar. The first test creates the member through ActivityPrimaryData
 * and hands that screen's result to the main screen by hand. The other two add the member
 * beforehand with Patients.addFamilyProfile. Deletion is confirmed through the latest
 * AlertDialog's positive button, and in the failure case the profile is first removed on the
 * server so the app's own delete is refused.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;

@RunWith(RobolectricTestRunner.class)
public class FamilyProfilesTest {

    /** Starts the app signed in as Анна Петрова and waits for the main screen's family bar. */
    private static ActivityMain launch() throws Exception {
        ActivityMain main = (ActivityMain) AppStart.launch();
        // The main profile's name must show, and pending calls must settle, before the family bar
        // is read.
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Петрова Анна"));
        Screens.waitForCalls();
        return main;
    }

    /** Taps the member of the main screen's family bar that shows this name; the app opens the DATA screen of that profile. */
    private static ActivityProfileData switchTo(ActivityMain main, String name) throws InterruptedException {
        ViewGroup family = main.findViewById(R.id.llFamily);
        // The bar fills only once its data has come, so the name is waited for first. Every child
        // whose texts contain the name is clicked.
        Screens.waitFor(() -> AppStart.shownText(family).contains(name));
        for (int i = 0; i < family.getChildCount(); i++) {
            if (AppStart.shownText(family.getChildAt(i)).contains(name)) family.getChildAt(i).performClick();
        }
        ActivityProfileData data = Screens.open(ActivityProfileData.class);
        Screens.waitForCalls();
        return data;
    }

    @Test
    public void aFamilyProfileSavedInPrimaryDataShowsInTheFamilyBarAndTappingItMakesItTheActiveProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Patients.storeSignedIn(context, "Анна", "Петрова");
        ActivityMain main = launch();

        // the main screen's "add" in the multi-user flavour
        ActivityPrimaryData.showForResult(main, ActivityPrimaryData.MODE_CREATE_CHILD_PROFILE);
        // Under Robolectric the started activity does not run, so the recorded intent is taken and
        // the screen is built from it by hand.
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        ActivityPrimaryData primaryData = Robolectric.buildActivity(ActivityPrimaryData.class, add.intent).setup().get();
        RegistrationTest.typeNamesAndPickGender(primaryData, "Маша", "Петрова");
        RegistrationTest.pickBirthday(primaryData);
        // The first PSTabBarItem of the tab bar saves the data, and the screen finishes once the
        // save is done.
        Screens.find(primaryData.findViewById(R.id.tab_bar), PSTabBarItem.class).performClick();
        Screens.waitFor(primaryData::isFinishing);
        // The result is passed back by hand with the code and intent the screen set.
        shadowOf(main).receiveResult(add.intent, shadowOf(primaryData).getResultCode(), shadowOf(primaryData).getResultIntent());
        // Two family entries are now stored: the main profile and the new one.
        assertEquals(2, PSPreferences.getPreferenceKeyFamily(context).size());

        // back on the main screen through the DATA screen's tab bar, which loads the family bar anew
        main.findViewById(R.id.openPersonalData).performClick();
        // The DATA screen's tab bar leads back to a main screen, which is reopened here so the
        // family bar is loaded anew and shows the new member.
        Screens.find(Screens.open(ActivityProfileData.class).findViewById(R.id.tab_bar), PSTabBarItem.class).performClick();
        ActivityProfileData data = switchTo(Screens.open(ActivityMain.class), "Маша");
        Screens.waitFor(() -> data.<TextView>findViewById(R.id.profile_name).getText().toString().equals("Петрова Маша"));
        // The member is not the main profile, and only such a profile shows the delete action.
        assertFalse(PSProfile.isMainProfile(data));
        assertTrue(data.findViewById(R.id.delete_profile).isShown());

        Screens.find(data.findViewById(R.id.tab_bar), PSTabBarItem.class).performClick();
        ActivityMain mainOfMasha = Screens.open(ActivityMain.class);
        // The main screen opened from the member's DATA screen now shows the member's name, so
        // that profile is the active one.
        Screens.waitFor(() -> AppStart.shownText(mainOfMasha.getWindow().getDecorView()).contains("Петрова Маша"));
    }

    @Test
    public void deletingTheActiveFamilyProfileRemovesItAndReturnsToTheMainProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Patients.storeSignedIn(context, "Анна", "Петрова");
        Patients.addFamilyProfile(context, "Маша", "Петрова");
        ActivityProfileData data = switchTo(launch(), "Маша");

        // Delete asks in an AlertDialog, and its positive button confirms.
        data.findViewById(R.id.delete_profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ActivityMain main = Screens.open(ActivityMain.class);
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Петрова Анна"));
        Screens.waitForCalls();
        // The member is gone from the family bar, and the main profile is active again.
        assertFalse(AppStart.shownText(main.findViewById(R.id.llFamily)).contains("Маша"));
        assertTrue(PSProfile.isMainProfile(main));
    }

    @Test
    public void aFailedDeleteShowsTheServersMessageAndKeepsTheProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Patients.storeSignedIn(context, "Анна", "Петрова");
        Patients.addFamilyProfile(context, "Маша", "Петрова");
        ActivityProfileData data = switchTo(launch(), "Маша");
        // The id is read before the deletion elsewhere, so it can be matched in the toast text and
        // checked as still active afterwards.
        long masha = PSProfile.getPreferenceProfileId(data);
        deleteElsewhere(PSPreferences.getToken(data).access_token, masha);

        data.findViewById(R.id.delete_profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The toast shows the server's message with the missing profile's id.
        Screens.waitFor(() -> ("Профиль " + masha + " не найден").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(masha, PSProfile.getPreferenceProfileId(data));
    }

    /** Deletes the profile as another device of the account would, with the core API's call. */
    private static void deleteElsewhere(String accessToken, long profileId) throws Exception {
        // DoctorSide.http fails the test unless the server answers 200, so the profile is surely
        // gone before the app tries.
        DoctorSide.http("POST", "https://core.medservice.example/api/profile/delete", accessToken, "{\"id\":" + profileId + "}");
    }
}
