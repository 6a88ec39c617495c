/*
 * Exercises the patient's DATA screen, ActivityProfileData. The tests cover changing the contact
 * phone through a country picker and an SMS code, changing the email, and what happens to open
 * dialogs when the activity is recreated. They also cover the FAQ list with its search and the
 * offer agreement page. Each test starts with openData, which signs in a new patient and opens the
 * screen once its calls finish. Dialogs are found by their fragment tags and driven through
 * openDialog and enter, with the main looper idled after each click. Real SMS codes come from
 * StandInServer.smsCode for the full number the dialog sent.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.login.ChooseCountryActivity;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq.FaqItemActivity;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq.FaqListActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileDataTest {

    /** Starts the app signed in as a new patient and opens the DATA screen from the main screen's link, loaded. */
    static ActivityProfileData openData(String firstName, String lastName) throws Exception {
        // Storing the token and profile first makes AppStart open the main screen, which the cast
        // on the next line relies on.
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), firstName, lastName);
        ActivityMain main = (ActivityMain) AppStart.launch();
        // The name shows as last name then first name, and waiting for it means the profile has
        // loaded before the click.
        Screens.waitFor(() -> AppStart.shownText(main.getWindow().getDecorView()).contains(lastName + " " + firstName));
        main.findViewById(R.id.openPersonalData).performClick();
        ActivityProfileData data = Screens.open(ActivityProfileData.class);
        // Waits for the DATA screen's own loading calls, so tests read filled fields.
        Screens.waitForCalls();
        return data;
    }

    /** Clicks the view and returns the view of the dialog fragment it shows under this tag. */
    private static View openDialog(ActivityProfileData data, int view, String tag) {
        data.findViewById(view).performClick();
        // Idling commits the fragment transaction before the lookup. A wrong tag gives null, and
        // requireView on it then throws NullPointerException.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) data.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    /** Types the text into the dialog's field and presses its OK. */
    private static void enter(View dialog, int field, String text) {
        dialog.<EditText>findViewById(field).setText(text);
        dialog.findViewById(R.id.ok_btn).performClick();
        // Idling after OK lets the validation error or the next dialog settle before the caller
        // looks.
        ShadowLooper.idleMainLooper();
    }

    private static String shown(ActivityProfileData data, int view) {
        return data.<TextView>findViewById(view).getText().toString();
    }

    @Test
    public void theContactPhoneChangesToANumberOfThePickedCountryOnceTheSmsCodeIsConfirmed() throws Exception {
        ActivityProfileData data = openData("Олег", "Смирнов");
        View dialog = openDialog(data, R.id.profile_phone, "ChangePhoneNumberDialog");

        dialog.findViewById(R.id.choose_country_block).performClick();
        // The country picker is started for a result, so the test builds it itself from the
        // captured intent.
        ShadowActivity.IntentForResult pick = shadowOf(data).getNextStartedActivityForResult();
        ChooseCountryActivity countries = Robolectric.buildActivity(ChooseCountryActivity.class, pick.intent).setup().get();
        RecyclerView list = countries.findViewById(R.id.countries_rv);
        // Only rows already laid out are searched, so the country must be among them; clicking its
        // row sets the picker's result.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.shownText(list.getChildAt(i)).contains("Беларусь")) list.getChildAt(i).performClick();
        }
        Intent picked = shadowOf(countries).getResultIntent();
        // Hands the picker's result back to the DATA screen, which puts the country's code into
        // the open dialog.
        shadowOf(data).receiveResult(pick.intent, shadowOf(countries).getResultCode(), picked);
        assertEquals("+375", dialog.<TextView>findViewById(R.id.country_code).getText().toString());
        // The number is typed without its code, so with "+375" it becomes "+375291234567", the
        // number the code is requested for.
        enter(dialog, R.id.phone_number, "291234567");
        Screens.waitForCalls();

        // Once the request is made, the confirm-code dialog is found under its own tag.
        View code = ((DialogFragment) data.getSupportFragmentManager().findFragmentByTag("ConfirmCodeDialog")).requireView();
        enter(code, R.id.code, StandInServer.smsCode("+375291234567"));

        // The new number shows on the screen only after the code is confirmed.
        Screens.waitFor(() -> shown(data, R.id.profile_phone).equals("+375291234567"));
    }

    @Test
    public void aWrongSmsCodeIsRefusedWithTheServersMessageAndAnEmptyNumberWithTheDialogsOwn() throws Exception {
        ActivityProfileData data = openData("Олег", "Смирнов");
        // Kept to prove the shown number is unchanged after the wrong code.
        String phone = shown(data, R.id.profile_phone);
        View dialog = openDialog(data, R.id.profile_phone, "ChangePhoneNumberDialog");
        enter(dialog, R.id.phone_number, "");
        // An empty number is refused by the dialog itself, with its own error text set on the
        // field.
        assertEquals(data.getString(R.string.invalid_phone_number), dialog.<EditText>findViewById(R.id.phone_number).getError().toString());

        // With the default country this number becomes "+79001112233", the one the code is looked
        // up for below.
        enter(dialog, R.id.phone_number, "9001112233");
        Screens.waitForCalls();
        View code = ((DialogFragment) data.getSupportFragmentManager().findFragmentByTag("ConfirmCodeDialog")).requireView();
        // Enters whichever of "000000" and "111111" differs from the real code, so the code is
        // wrong in every case.
        enter(code, R.id.code, StandInServer.smsCode("+79001112233").equals("000000") ? "111111" : "000000");
        Screens.waitForCalls();

        // The server's refusal is shown as a toast, and the screen keeps the number it had.
        assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, shown(data, R.id.profile_phone));
    }

    @Test
    public void theEmailDialogRefusesAnAddressOfTheWrongFormAndTheScreenShowsTheSavedOne() throws Exception {
        ActivityProfileData data = openData("Олег", "Смирнов");
        View dialog = openDialog(data, R.id.profile_email, "ChangeEmailDialog");

        enter(dialog, R.id.email, "oleg.example.com");
        // A value without an @ gets the dialog's format error and leaves the dialog open.
        assertEquals(data.getString(R.string.incorrect_format_input_data), dialog.<TextView>findViewById(R.id.error).getText().toString());
        assertTrue(dialog.isShown());
        // A well-formed address is saved, and the screen shows it once the call returns.
        enter(dialog, R.id.email, "oleg@example.com");

        Screens.waitFor(() -> shown(data, R.id.profile_email).equals("oleg@example.com"));
    }

    @Test
    public void theEmailDialogOpenWhenTheScreenIsRebuiltClosesAndTheEmailIsChangedAnew() throws Exception {
        // A controller is built from the opened screen's intent, so this test can recreate the
        // screen.
        ActivityController<ActivityProfileData> data = Robolectric.buildActivity(ActivityProfileData.class,
                openData("Олег", "Смирнов").getIntent()).setup();
        Screens.waitForCalls();
        openDialog(data.get(), R.id.profile_email, "ChangeEmailDialog");
        // The screen is recreated with the dialog open. After idling, no fragment with that tag
        // exists, so the dialog is not restored.
        data.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(data.get().getSupportFragmentManager().findFragmentByTag("ChangeEmailDialog"));
        Screens.waitForCalls();
        // A fresh dialog on the recreated screen still saves the email.
        enter(openDialog(data.get(), R.id.profile_email, "ChangeEmailDialog"), R.id.email, "oleg@example.com");
        Screens.waitFor(() -> shown(data.get(), R.id.profile_email).equals("oleg@example.com"));
    }

    @Test
    public void theSmsCodeDialogOpenWhenTheScreenIsRebuiltClosesAndTheNumberStays() throws Exception {
        ActivityController<ActivityProfileData> data = Robolectric.buildActivity(ActivityProfileData.class,
                openData("Олег", "Смирнов").getIntent()).setup();
        Screens.waitForCalls();
        String phone = shown(data.get(), R.id.profile_phone);
        // Requesting a code for a new number leaves the confirm-code dialog open when the screen
        // is recreated.
        enter(openDialog(data.get(), R.id.profile_phone, "ChangePhoneNumberDialog"), R.id.phone_number, "9001112233");
        Screens.waitForCalls();
        data.recreate();
        Screens.waitForCalls();
        // Recreation drops the confirm dialog, and the old number stays because no code was
        // confirmed.
        assertNull(data.get().getSupportFragmentManager().findFragmentByTag("ConfirmCodeDialog"));
        assertEquals(phone, shown(data.get(), R.id.profile_phone));
    }

    @Test
    public void theFaqListsTheQuestionsAndOpensTheAnswerOfOne() throws Exception {
        ActivityProfileData data = openData("Олег", "Смирнов");
        data.findViewById(R.id.faq).performClick();
        FaqListActivity faq = Screens.open(FaqListActivity.class);
        // Questions and answers sit in parallel string arrays, so index 1 matches across them.
        String[] questions = faq.getResources().getStringArray(R.array.faq_patient_questions);
        RecyclerView list = faq.findViewById(R.id.recyclerView);
        assertTrue(AppStart.shownText(list).contains(questions[1]));

        // After the search filters the list, question 0 must be gone, and the row at child index 1
        // must open question 1 with its answer.
        faq.<EditText>findViewById(R.id.editTextSearch).setText("оплатить");
        ShadowLooper.idleMainLooper();
        assertFalse(AppStart.shownText(list).contains(questions[0]));
        list.getChildAt(1).findViewById(R.id.viewFaqItemRoot).performClick();

        FaqItemActivity item = Screens.open(FaqItemActivity.class);
        assertEquals(questions[1], item.<TextView>findViewById(R.id.textViewQuestion).getText().toString());
        assertEquals(faq.getResources().getStringArray(R.array.faq_patient_answers)[1],
                item.<TextView>findViewById(R.id.textViewAnswer).getText().toString());
    }

    @Test
    public void theAgreementScreenShowsTheOfferTheServerServesForItsTypeAndLanguage() throws Exception {
        ActivityProfileData data = openData("Олег", "Смирнов");
        // Opens the agreement for the offer type in the locale the API is configured with.
        ActivityAgreement.showActivity(data, data.getString(R.string.user_agreement_type_offer), CifromedAPI.configureLocale());
        ActivityAgreement agreement = Screens.open(ActivityAgreement.class);
        // The page text is fetched from the server, so its calls must finish before the title and
        // body are read.
        Screens.waitForCalls();

        assertEquals("Договор-оферта на оказание консультационных услуг",
                agreement.<TextView>findViewById(R.id.user_agreement_title_textView).getText().toString());
        // Robolectric's WebView shadow records the HTML last loaded with a base URL.
        String html = shadowOf(agreement.<WebView>findViewById(R.id.user_agreement_webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Предмет договора"));
        // The loaded page must carry the offer's text and no longer hold the "#replace_to_set"
        // marker.
        assertFalse(html.contains("#replace_to_set"));
    }
}
