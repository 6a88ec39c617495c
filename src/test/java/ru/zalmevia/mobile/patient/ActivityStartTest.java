/*
 * Starts the app through AppStart.launch and checks which screen ends up shown. With nothing
 * stored, the sign-in choice shows. After Patients.storeSignedIn, the main screen shows, and the
 * tests check its layout and the path from logout back to sign-in. Robolectric gives each test a
 * fresh application, so the sign-in stored by one test does not reach the next.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Test
    public void withNoStoredTokenTheLauncherShowsTheSignInChoice() throws Exception {
        Activity shown = AppStart.launch();
        assertTrue(shown instanceof ActivitySign);
        assertTrue(shown.findViewById(R.id.button_login).isShown() && shown.findViewById(R.id.button_register).isShown()
                && shown.findViewById(R.id.button_forgot_password).isShown());
        // The fragment area must stay hidden while the three sign-in buttons show.
        assertFalse(shown.findViewById(R.id.frameLayoutFragments).isShown());
    }

    @Test
    public void theMainScreensContentFillsTheSpaceAboveTheOneRowTabBar() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Иван", "Кузнецов");

        ActivityMain main = (ActivityMain) AppStart.launch();

        View content = main.findViewById(R.id.frameLayoutFragments);
        View tabBar = main.findViewById(R.id.tab_bar);
        ViewGroup tabs = main.findViewById(R.id.tab_bar_main_container);
        // Together with the next check: the content is taller than the tab bar and ends above it,
        // so the bar neither overlaps nor squeezes the fragments.
        assertTrue(content.getHeight() > tabBar.getHeight());
        assertTrue(tabBar.getTop() >= content.getBottom());
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertTrue(tabs.getChildAt(i).getWidth() > 0);
            // Every tab must have a width and the same top as the first tab, which holds only when
            // all tabs sit in one row.
            assertEquals(tabs.getChildAt(0).getTop(), tabs.getChildAt(i).getTop());
        }
    }

    @Test
    public void withTheStoredTokenOfASavedProfileTheLauncherOpensTheMainScreenAndLogoutLeadsBackToSignIn() throws Exception {
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Иван", "Кузнецов");

        ActivityMain main = (ActivityMain) AppStart.launch();
        // The stored name appears last name first once the screen has loaded it, so the test polls
        // for it before clicking.
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Кузнецов Иван"));

        main.findViewById(R.id.openPersonalData).performClick();
        Screens.open(ActivityProfileData.class).findViewById(R.id.logout).performClick();

        // Logout passes through ActivityStart before ActivitySign, so both are opened in that
        // order.
        Screens.open(ActivityStart.class);
        ActivitySign sign = Screens.open(ActivitySign.class);
        assertTrue(sign.findViewById(R.id.button_login).isShown());
        // After logout the stored token must no longer be marked as a saved profile.
        assertFalse(PSPreferences.getToken(sign).isSavedProfile);
    }
}
