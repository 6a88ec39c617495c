package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.login.FragmentLogin;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Test
    public void withNoStoredTokenTheLauncherShowsTheLoginForm() throws Exception {
        Activity shown = AppStart.launch();
        assertTrue(shown instanceof ActivitySign);
        assertTrue(((ActivitySign) shown).getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutFragments) instanceof FragmentLogin);
    }
}
