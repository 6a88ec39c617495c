/*
 * Drives registration through the sign-in activity's view pager, whose pages are phone, code and
 * password, then the primary data screen and the main screen. The static helpers type into each
 * page's fields, press next and wait on the pager index or on Screens polling, so that callers
 * move in step with the app's background calls. The tests check the SMS code, the password and the
 * primary data rules, and they check that the finished profile matches the server's profile and
 * has no device registered.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.login.FragmentCode;
import ru.zalmevia.mobile.patient.login.FragmentPassword;
import ru.zalmevia.mobile.patient.login.FragmentPhoneNumberSignUp;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInputControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import standin.StandInServer;
import standin.Stores;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** Types the number after +7 on the phone page and presses next; returns the page's message. */
    static TextView enterPhone(ActivitySign sign, String phone) throws InterruptedException {
        // Waits until the phone page's fragment has its view before typing.
        View page = Screens.fragment(sign, FragmentPhoneNumberSignUp.class).requireView();
        // The first two characters are dropped, so the phone must start with the +7 that the field
        // already shows.
        page.<EditText>findViewById(R.id.phone_number).setText(phone.substring(2));
        page.findViewById(R.id.button_next).performClick();
        return page.findViewById(R.id.message);
    }

    /** Types the six digits on the code page and presses next; returns the page's message. */
    static TextView enterCode(ActivitySign sign, String code) throws InterruptedException {
        View page = Screens.fragment(sign, FragmentCode.class).requireView();
        int[] fields = {R.id.codeField1, R.id.codeField2, R.id.codeField3, R.id.codeField4, R.id.codeField5, R.id.codeField6};
        // Puts one character into each of the six fields; a code shorter than six characters
        // throws.
        for (int i = 0; i < 6; i++) page.<EditText>findViewById(fields[i]).setText(code.substring(i, i + 1));
        page.findViewById(R.id.button_next).performClick();
        return page.findViewById(R.id.message);
    }

    /** Waits until the account pages show the page of this index (0 phone, 1 code, 2 password). */
    static void waitForPage(ActivitySign sign, int index) throws InterruptedException {
        // Polls the pager rather than the fragments, because each fragment can exist before its
        // page is shown.
        Screens.waitFor(() -> sign.<ViewPager>findViewById(R.id.account_view_pager).getCurrentItem() == index);
    }

    /** Enters the stand-in's SMS code to the phone on the code page, then the password twice on the password page. */
    static void confirmWithSmsCodeAndSetPassword(ActivitySign sign, String phone, String password) throws InterruptedException {
        waitForPage(sign, 1);
        // Reads the code that StandInServer recorded for this phone, so the code is always right.
        enterCode(sign, StandInServer.smsCode(phone));
        waitForPage(sign, 2);
        View page = Screens.fragment(sign, FragmentPassword.class).requireView();
        page.<EditText>findViewById(R.id.password).setText(password);
        page.<EditText>findViewById(R.id.repeat_password).setText(password);
        page.findViewById(R.id.button_next).performClick();
    }

    @Test
    public void aNewPatientRegistersWithTheSmsCodeFillsThePrimaryDataAndReachesTheMainScreen() throws Exception {
        String phone = Patients.newPhone();
        ActivitySign sign = (ActivitySign) AppStart.launch();
        sign.findViewById(R.id.button_register).performClick();
        enterPhone(sign, phone);
        confirmWithSmsCodeAndSetPassword(sign, phone, Patients.PASSWORD);

        ActivityPrimaryData primaryData = openPrimaryData();
        // After the password step the stored token's user name is the phone that was registered.
        assertEquals(phone, PSPreferences.getToken(primaryData).userName);
        typeNamesAndPickGender(primaryData, "Мария", "Соколова");
        pickBirthday(primaryData);
        // The first tab bar item under the bar is the send button for the primary data.
        Screens.find(primaryData.findViewById(R.id.tab_bar), PSTabBarItem.class).performClick();

        ActivityMain main = Screens.open(ActivityMain.class);
        // Waits for the main screen to show last name then first name.
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains("Соколова Мария"));
        assertTrue(PSPreferences.getToken(main).isSavedProfile);
        Screens.waitForCalls();
        // The newly registered patient is not listed in the family block.
        assertFalse(AppStart.shownText(main.findViewById(R.id.llFamily)).contains("Мария"));
        String profile = DoctorSide.http("GET", "https://service.example:9000/tmc/app/api/v1/profile/",
                PSPreferences.getToken(main).access_token, null);
        // The profile id stored on the device must equal the Id that the server returns for this
        // access token.
        assertEquals(new JSONObject(profile).getLong("Id"), PSProfile.getPreferenceProfileId(main));
        // Firebase has given no token yet, so none is registered
        assertTrue(Stores.devices(PSProfile.getPreferenceProfileId(main)).isEmpty());
    }

    @Test
    public void aWrongSmsCodeIsRefusedWithTheServersMessage() throws Exception {
        String phone = Patients.newPhone();
        ActivitySign sign = (ActivitySign) AppStart.launch();
        sign.findViewById(R.id.button_register).performClick();
        enterPhone(sign, phone);
        waitForPage(sign, 1);

        // Chooses any code other than the real one: 111111 when the real code is 000000, otherwise
        // 000000.
        String wrong = StandInServer.smsCode(phone).equals("000000") ? "111111" : "000000";
        TextView message = enterCode(sign, wrong);

        // The message is the server's refusal text, shown once the check call returns.
        Screens.waitFor(() -> message.getText().toString().equals("Неверный код подтверждения"));
    }

    @Test
    public void thePasswordPageRefusesAnEmptyPasswordAndARepeatThatDiffers() throws Exception {
        String phone = Patients.newPhone();
        ActivitySign sign = (ActivitySign) AppStart.launch();
        sign.findViewById(R.id.button_register).performClick();
        enterPhone(sign, phone);
        waitForPage(sign, 1);
        enterCode(sign, StandInServer.smsCode(phone));
        waitForPage(sign, 2);
        View page = Screens.fragment(sign, FragmentPassword.class).requireView();
        TextView message = page.findViewById(R.id.message);

        // Pressing next with both fields empty shows the empty-password message.
        page.findViewById(R.id.button_next).performClick();
        assertEquals(sign.getString(R.string.password_cant_be_empty), message.getText().toString());

        page.<EditText>findViewById(R.id.password).setText(Patients.PASSWORD);
        page.<EditText>findViewById(R.id.repeat_password).setText(Patients.PASSWORD + "1");
        page.findViewById(R.id.button_next).performClick();
        assertEquals(sign.getString(R.string.passwords_do_not_match), message.getText().toString());
        // Neither refusal moves the pager off the password page.
        assertEquals(2, sign.<ViewPager>findViewById(R.id.account_view_pager).getCurrentItem());
    }

    @Test
    public void thePrimaryDataCanBeSentOnlyWithLastNameFirstNameGenderAndBirthday() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the token directly skips sign-in; the account is created without names, so the
        // primary data form starts empty.
        PSPreferences.setToken(context, Patients.signUp(Patients.newPhone(), Patients.PASSWORD, null, null));
        ActivityPrimaryData.showActivity(context);
        ActivityPrimaryData primaryData = openPrimaryData();
        PSTabBarItem send = Screens.find(primaryData.findViewById(R.id.tab_bar), PSTabBarItem.class);
        // Send stays disabled after the names and the gender and becomes enabled only once a
        // birthday is picked as well.
        assertFalse(send.isEnabled());

        typeNamesAndPickGender(primaryData, "Мария", "Соколова");
        assertFalse(send.isEnabled());
        pickBirthday(primaryData);
        assertTrue(send.isEnabled());
    }

    /** Opens the primary data screen the app started and waits until it has loaded the profile. */
    static ActivityPrimaryData openPrimaryData() throws InterruptedException {
        ActivityPrimaryData primaryData = Screens.open(ActivityPrimaryData.class);
        // Waits for the profile load to finish so that its result does not overwrite what the test
        // types.
        Screens.waitForCalls();
        return primaryData;
    }

    /** Types the names and picks the gender the picker offers first. */
    static void typeNamesAndPickGender(ActivityPrimaryData primaryData, String firstName, String lastName) {
        // Typing goes through PSInputControl's own setText.
        primaryData.<PSInputControl>findViewById(R.id.last_name_et).setText(lastName);
        primaryData.<PSInputControl>findViewById(R.id.first_name_et).setText(firstName);
        primaryData.findViewById(R.id.gender_pick_view).performClick();
        // Accepts the picker's first offered gender by clicking the dialog's last button.
        Screens.confirmDialog();
    }

    /** Picks the birthday the picker offers first (today). */
    static void pickBirthday(ActivityPrimaryData primaryData) {
        // The birthday picker opens on today, so today's date is what gets confirmed.
        primaryData.findViewById(R.id.birthday_pick_view).performClick();
        Screens.confirmDialog();
    }
}
