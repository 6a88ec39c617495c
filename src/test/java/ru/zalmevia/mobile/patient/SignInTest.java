/*
 * Robolectric tests that drive the sign-in screen through its form and check three outcomes. A
 * good sign-in stores the token and leads through the greeting to the main screen. Empty fields
 * show the form's own validation text, and a wrong password shows the server's error text. Each
 * test that needs an account first signs up a fresh phone from Patients.newPhone, so tests never
 * share an account. signIn hands back the form's message view for callers to read or wait on, and
 * throughOnboarding continues from the greeting to the main screen.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.login.FragmentLogin;
import ru.zalmevia.mobile.patient.onboarding.OnBoardingActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Opens the sign-in form of the screen, types the phone and password into it and presses the enter button. */
    static TextView signIn(ActivitySign sign, String phone, String password) throws InterruptedException {
        // The form fragment is looked up only after button_login is clicked, since that click is
        // what brings it up.
        sign.findViewById(R.id.button_login).performClick();
        FragmentLogin form = Screens.fragment(sign, FragmentLogin.class);
        form.requireView().<EditText>findViewById(R.id.sign_in_form_login).setText(phone);
        form.requireView().<EditText>findViewById(R.id.sign_in_form_password).setText(password);
        form.requireView().findViewById(R.id.button_enter_account).performClick();
        // The message view is returned rather than its text, because a server reply can land after
        // this method returns; callers read it at once for validation or poll it with
        // Screens.waitFor.
        return form.requireView().findViewById(R.id.message);
    }

    /** Skips the onboarding that the greeting opens and returns the main screen it leads to. */
    static ActivityMain throughOnboarding() throws InterruptedException {
        OnBoardingActivity onBoarding = Screens.open(OnBoardingActivity.class);
        onBoarding.findViewById(R.id.textViewSkip).performClick();
        // Idling the main looper lets the work posted by the skip click run before textViewNext is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        onBoarding.findViewById(R.id.textViewNext).performClick();
        return Screens.open(ActivityMain.class);
    }

    @Test
    public void signingInStoresTheTokenAndLeadsThroughTheGreetingToTheMainScreenOfTheProfile() throws Exception {
        String phone = Patients.newPhone();
        Patients.signUp(phone, Patients.PASSWORD, "Анна", "Петрова");

        // The cast fails the test with a ClassCastException unless AppStart.launch opened
        // ActivitySign.
        signIn((ActivitySign) AppStart.launch(), phone, Patients.PASSWORD);

        ActivityWelcome welcome = Screens.open(ActivityWelcome.class);
        assertEquals("Здравствуйте, Анна!", welcome.<TextView>findViewById(R.id.welcome_text).getText().toString());
        // The stored token must be the one for the phone just used, and getAuthToken must give the
        // same access token that the stored Token holds.
        Token stored = PSPreferences.getToken(welcome);
        assertEquals(phone, stored.userName);
        assertEquals(stored.access_token, PSPreferences.getAuthToken(welcome));
        assertTrue(stored.isSavedProfile);

        ActivityMain main = throughOnboarding();
        // Both texts are polled for rather than asserted at once; the name shows surname first, so
        // signing up with "Анна" and "Петрова" gives "Петрова Анна".
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Петрова Анна")
                && main.<TextView>findViewById(R.id.promocode_header).getText().toString()
                .equals("Скидка 50% на первую консультацию"));
        assertTrue(main.findViewById(R.id.new_promocodes).isShown());
        assertTrue(main.findViewById(R.id.tv_no_new_events).isShown());
    }

    @Test
    public void anEmptyPhoneAndPasswordShowTheFormsTwoValidationMessages() throws Exception {
        ActivitySign sign = (ActivitySign) AppStart.launch();
        TextView message = signIn(sign, "", "");
        // Empty phone and password fail both checks; the form joins the two texts with one
        // newline, the login message first.
        assertEquals(sign.getString(R.string.login_validation) + "\n" + sign.getString(R.string.password_validation),
                message.getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorText() throws Exception {
        String phone = Patients.newPhone();
        Patients.signUp(phone, Patients.PASSWORD, "Анна", "Петрова");
        ActivitySign sign = (ActivitySign) AppStart.launch();

        TextView message = signIn(sign, phone, "Wrong123");

        // The reply is awaited on the same message view that signIn returned.
        Screens.waitFor(() -> message.getText().toString().equals("Неверный номер телефона или пароль"));
    }
}
