/*
 * Checks password recovery from start to finish under Robolectric. A patient made through Patients
 * resets the password from the forgot-password link with an SMS code and a new password. The
 * patient then reaches the greeting, which shows the first name, and the stored token carries the
 * phone. A fresh sign-in screen refuses the old password.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;

@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    @Test
    public void theNewPasswordSetWithTheSmsCodeSignsInAndTheOldOneIsRefused() throws Exception {
        String phone = Patients.newPhone();
        // The name is saved as primary data, which lets the greeting address the patient by first
        // name.
        Patients.signUp(phone, Patients.PASSWORD, "Ольга", "Смирнова");
        ActivitySign sign = (ActivitySign) AppStart.launch();

        sign.findViewById(R.id.button_forgot_password).performClick();
        RegistrationTest.enterPhone(sign, phone);
        RegistrationTest.confirmWithSmsCodeAndSetPassword(sign, phone, "NewSecret34");

        ActivityWelcome welcome = Screens.open(ActivityWelcome.class);
        assertEquals("Здравствуйте, Ольга!", welcome.<TextView>findViewById(R.id.welcome_text).getText().toString());
        assertEquals(phone, PSPreferences.getToken(welcome).userName);

        // The old password is tried on a separately built sign-in screen, so the first screen's
        // recovery state plays no part.
        ActivitySign again = Robolectric.buildActivity(ActivitySign.class).setup().get();
        TextView message = SignInTest.signIn(again, phone, Patients.PASSWORD);
        // The check polls, because the refusal text appears only after the sign-in call answers.
        Screens.waitFor(() -> message.getText().toString().equals("Неверный номер телефона или пароль"));
    }
}
