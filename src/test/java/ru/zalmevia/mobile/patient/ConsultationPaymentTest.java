/*
 * Walks the patient's booking flow from the Doctors tab: schedule, request screen, payment screen,
 * PaymentWebActivity and PaymentCardListActivity. Prices, promo codes, dialogs and the card
 * payment are checked against the server that the Payments class configures. payment() drives the
 * whole flow and keeps the request screen in the request field, so next() can tap Next again after
 * a back press. Card payments go through payOnPage(), which reads and submits the web page over
 * HTTP, since WebView loads nothing here. The bank's decision comes from the static
 * Payments.acquirer, which declineAgain() resets to decline everything after each test.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentActivity;
import ru.zalmevia.mobile.patient.createrequest.AgreementDialog;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.createrequest.MidDepositTermsOfAgreementDialog;
import ru.zalmevia.mobile.patient.createrequest.MidOfertaDialog;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.doctorlist.DoctorListActivity;
import ru.zalmevia.mobile.patient.payment.PaymentCardDeleteDialog;
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity;
import ru.zalmevia.mobile.patient.payment.PaymentWebActivity;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.CustomTabManager;
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity;
import standin.Payments;

/**
 * Paying for a consultation, from the request screen that a doctor's "make an appointment" opens, against
 * the stand-in: prices of data.json, promo codes, the clinics' agreements and the mother-and-child contract.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultationPaymentTest {

    /**
     * Set by payment(); next() reuses it to reach the payment screen again after going back from
     * it.
     */
    private CreateRequestActivity request;

    @Before
    public void signIn() throws Exception {
        // Stores the signed-in patient whose name and birthday the offer dialog later shows.
        Patients.storeSignedIn(RuntimeEnvironment.getApplication(), "Анна", "Орлова");
        // PSApplication builds its static Dagger component once per process, and the tests of a class
        // share one: each test gets one for its own application, as a fresh process would.
        Field component = PSApplication.class.getDeclaredField("applicationComponent");
        Method create = PSApplication.class.getDeclaredMethod("createApplicationComponent");
        component.setAccessible(true);
        create.setAccessible(true);
        // The field is static, so null is the target. The factory method is invoked on the current
        // test's application.
        component.set(null, create.invoke(RuntimeEnvironment.getApplication()));
    }

    @After
    public void declineAgain() {
        // Payments.acquirer is static and shared. Resetting it to decline every card stops an
        // approving bank set by one test from leaking into the next.
        Payments.acquirer = (card, amount) -> false;
    }

    /**
     * Starts the app, finds the doctor by name in the Doctors tab, takes the first free time, writes the
     * question and taps Next; returns the payment screen once it shows the price.
     */
    private ConsultationPaymentActivity payment(String doctor) throws Exception {
        ActivityMain main = (ActivityMain) AppStart.launch();
        // Taps the first child of the last tab in the bar, which is the Doctors tab this flow
        // starts from.
        ViewGroup tabs = main.findViewById(R.id.tab_bar_main_container);
        ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(0).performClick();
        Screens.open(SpecializationsActivity.class);
        DoctorListActivity list = Screens.open(DoctorListActivity.class);
        RecyclerView doctors = list.findViewById(R.id.recyclerView);
        // Waits until more than one doctor has loaded, so the search filters a full list. The wait
        // below then expects exactly one match.
        Screens.waitFor(() -> doctors.getAdapter().getItemCount() > 1);
        list.<EditText>findViewById(R.id.editTextSearch).setText(doctor);
        Screens.waitFor(() -> doctors.getAdapter().getItemCount() == 1);
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        Screens.waitFor(() -> row(doctors, 0).findViewById(R.id.recyclerViewScheduleDays).isShown());
        // Taps days in order until one has free times. For example, if days 0 and 1 are empty,
        // days 0, 1 and 2 are tapped and the loop stops at day 2.
        for (int day = 0; ((RecyclerView) row(doctors, 0).findViewById(R.id.recyclerViewScheduleTimes)).getAdapter().getItemCount() == 0; day++) {
            row(row(doctors, 0).findViewById(R.id.recyclerViewScheduleDays), day).performClick();
        }
        // Picks the first free time. The second tap on the appointment button then opens the
        // request screen.
        row(row(doctors, 0).findViewById(R.id.recyclerViewScheduleTimes), 0).performClick();
        row(doctors, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        request = Screens.open(CreateRequestActivity.class);
        request.<EditText>findViewById(R.id.body).setText("Помогите составить рацион");
        return next();
    }

    /** Taps Next on the request screen; returns the payment screen once it shows the price. */
    private ConsultationPaymentActivity next() throws InterruptedException {
        request.findViewById(R.id.next).performClick();
        ConsultationPaymentActivity payment = Screens.open(ConsultationPaymentActivity.class);
        // The price has arrived once the content shows and at least one price row exists.
        Screens.waitFor(() -> payment.findViewById(R.id.viewContent).isShown()
                && ((ViewGroup) payment.findViewById(R.id.viewGroupPriceHistoryContainer)).getChildCount() > 0);
        return payment;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and letting 100 ms of looper time pass gets the row laid out.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would make this throw.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The price rows as "title: value", a struck-through value between tildes. */
    private static List<String> prices(ConsultationPaymentActivity payment) {
        List<String> rows = new ArrayList<>();
        ViewGroup container = payment.findViewById(R.id.viewGroupPriceHistoryContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            CharSequence value = container.getChildAt(i).<TextView>findViewById(R.id.textViewValue).getText();
            // A value with any StrikethroughSpan is wrapped in tildes, so a struck "2 500 ₽"
            // becomes "~2 500 ₽~".
            boolean struck = value instanceof Spanned && ((Spanned) value).getSpans(0, value.length(), StrikethroughSpan.class).length > 0;
            rows.add(container.getChildAt(i).<TextView>findViewById(R.id.textViewTitle).getText() + ": "
                    + (struck ? "~" + value + "~" : value));
        }
        return rows;
    }

    /** The view of the dialog the activity shows under this tag, once it shows. */
    private static View dialog(FragmentActivity activity, String tag) throws InterruptedException {
        // The fragment is added before its view is created, so the wait needs both before
        // requireView is called.
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    private static boolean showing(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // False when the fragment is absent, has no Dialog, or its Dialog has been dismissed.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /** Types the code into the promo code field, as a person does with the field focused, taps Apply and waits for its answer. */
    private static void applyPromoCode(ConsultationPaymentActivity payment, String code) throws InterruptedException {
        EditText input = payment.findViewById(R.id.editTextPromoCodeInput);
        input.requestFocus();
        input.setText(code);
        payment.findViewById(R.id.viewPromoCodeApply).performClick();
        // Either outcome ends the wait: an error mentioning the code, or the apply label turning
        // to "Применён".
        Screens.waitFor(() -> payment.findViewById(R.id.viewContent).isShown()
                && (text(payment, R.id.textViewPromoCodeError).contains(code) || text(payment, R.id.textViewPromoCodeApply).equals("Применён")));
    }

    private static void idle() {
        // Runs everything already posted to the main looper, such as work from a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(FragmentActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Reads the TextView's text as a String for comparison.
     */
    private static String text(View view, int id) {
        return view.<TextView>findViewById(id).getText().toString();
    }

    /**
     * Plays the browser on the payment page that the web screen opens: reads the consultation's number
     * on it, sends its card form and hands the address it leads to to the screen's WebViewClient.
     * Returns the consultation's number and that address.
     */
    private static String[] payOnPage(PaymentWebActivity web, String cardNumber) throws IOException {
        WebView view = web.findViewById(R.id.webView);
        String url = shadowOf(view).getLastLoadedUrl();
        // The first connection GETs the page and reads the consultation number after "№ ".
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        Matcher number = Pattern.compile("№ (\\d+)").matcher(read(page));
        assertTrue(number.find());
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        // With redirects not followed, the 302 and its Location header stay visible to the test.
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // The expiry is URL-encoded ("12%2F30"). SaveCard=true asks for the card to be saved,
            // and later tests pay with it.
            out.write(("CardNumber=" + cardNumber + "&ExpDate=12%2F30&SecureCode=123&SaveCard=true").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");
        // The app's WebViewClient must claim the redirect (return true), since the app handles it
        // itself instead of loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        return new String[]{number.group(1), redirect};
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            // With "\\A" as the delimiter, the whole body is one token. An empty body gives "".
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }

    /** Whether the stand-in counts the consultation paid, as the consultation screen asks it (LastPayInfo). */
    private static boolean paid(String consultationId) throws Exception {
        // Sends the current auth token with the GET and returns its isLastPaySuccess flag.
        return new JSONObject(DoctorSide.http("GET", "https://core.clinic.example/api/Consultation/LastPayInfo?consultationId="
                + consultationId, PSPreferences.getAuthToken(RuntimeEnvironment.getApplication()), null)).getBoolean("isLastPaySuccess");
    }

    /** Waits for the activity that the screen starts next and returns its class name. */
    private static String started(android.app.Activity activity) throws InterruptedException {
        android.content.Intent[] next = new android.content.Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait, so it is not
        // fetched twice.
        Screens.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void thePaymentPageDeclinesTheCardTheAppGoesToTheListAndTheConsultationStaysUnpaid() throws Exception {
        // The acquirer declines every card by default, so the redirect reports fail, the app goes
        // to the request list and the consultation stays unpaid.
        ConsultationPaymentActivity payment = payment("Кузнецов");
        payment.findViewById(R.id.buttonPay).performClick();
        PaymentWebActivity web = Screens.open(PaymentWebActivity.class);
        String[] result = payOnPage(web, "4111111111111111");
        assertTrue(result[1], result[1].startsWith("doctis://payment_redirect?status=fail"));
        assertEquals(ActivityRequestList.class.getName(), started(web));
        assertFalse(paid(result[0]));
    }

    @Test
    public void onlyATestsApprovingBankMakesThePagesPaymentGoThrough() throws Exception {
        // Approves only an amount of 2500, the price this doctor's screen shows in another test.
        Payments.acquirer = (card, amount) -> amount == 2500;
        ConsultationPaymentActivity payment = payment("Кузнецов");
        payment.findViewById(R.id.buttonPay).performClick();
        PaymentWebActivity web = Screens.open(PaymentWebActivity.class);
        String[] result = payOnPage(web, "4111111111111111");
        assertTrue(result[1], result[1].startsWith("doctis://payment_redirect?status=success"));
        assertEquals(ActivityRequestList.class.getName(), started(web));
        assertTrue(paid(result[0]));
    }

    @Test
    public void aCardSavedOnThePageIsOfferedNextTimeItsPaymentIsDeclinedWithTheBanksWordAndItCanBeRemoved() throws Exception {
        ConsultationPaymentActivity payment = payment("Кузнецов");
        payment.findViewById(R.id.buttonPay).performClick();
        // The page saves this card (SaveCard=true) while the default acquirer declines the
        // payment.
        payOnPage(Screens.open(PaymentWebActivity.class), "5555555555554444");

        // The request screen from payment() is still there, so Next reaches a fresh payment
        // screen.
        ConsultationPaymentActivity again = next();
        again.findViewById(R.id.buttonPay).performClick();
        PaymentCardListActivity cards = Screens.open(PaymentCardListActivity.class);
        RecyclerView list = cards.findViewById(R.id.recyclerView);
        // Two rows are expected, with the saved card first; its label ends in the card's last four
        // digits.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(text(row(list, 0), R.id.textViewCardName).endsWith("•••• 4444"));
        assertTrue(cards.findViewById(R.id.buttonPay).isEnabled());
        cards.findViewById(R.id.buttonPay).performClick();
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The decline toast names the bank's refusal and the card, the content stays shown and no
        // activity starts.
        assertEquals("Оплата не прошла: банк отклонил платёж по карте MasterCard •••• 4444", ShadowToast.getTextOfLatestToast());
        assertTrue(cards.findViewById(R.id.viewContent).isShown());
        assertNull(shadowOf(cards).getNextStartedActivity());

        // Deleting goes through the confirmation dialog, after which one row remains.
        row(list, 0).findViewById(R.id.imageViewDelete).performClick();
        View delete = dialog(cards, PaymentCardDeleteDialog.Companion.getTAG());
        delete.findViewById(R.id.textViewDelete).performClick();
        Screens.waitFor(() -> cards.findViewById(R.id.viewContent).isShown() && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void thePaymentScreenShowsTheDoctorsPriceAndTheComboSubscriptionLowersIt() throws Exception {
        ConsultationPaymentActivity payment = payment("Смирнова");
        // With this doctor the screen shows a single price row, the combo card, and no payment
        // method choice.
        assertEquals(Arrays.asList("Стоимость консультации: 1 500 ₽"), prices(payment));
        View combo = payment.findViewById(R.id.cardViewComboSubscription);
        assertTrue(combo.isShown());
        assertFalse(payment.findViewById(R.id.viewPaymentMethod).isShown());

        // Selecting the combo strikes the price and adds a row with 20% off: 1 500 × 0.8 = 1 200.
        // Tapping it again removes the discount.
        combo.performClick();
        idle();
        assertTrue(combo.isSelected());
        assertEquals(Arrays.asList("Стоимость консультации: ~1 500 ₽~", "Пакет из трёх консультаций: скидка 20%: 1 200 ₽"),
                prices(payment));
        combo.performClick();
        idle();
        assertFalse(combo.isSelected());
        assertEquals(Arrays.asList("Стоимость консультации: 1 500 ₽"), prices(payment));
    }

    @Test
    public void anotherDoctorsPriceComesWithoutTheComboItDoesNotOffer() throws Exception {
        ConsultationPaymentActivity payment = payment("Кузнецов");
        assertEquals(Arrays.asList("Стоимость консультации: 2 500 ₽"), prices(payment));
        assertFalse(payment.findViewById(R.id.cardViewComboSubscription).isShown());
    }

    @Test
    public void thePromoCodeOfTheMainScreenHalvesThePriceAnUnknownOneIsRefusedWithTheServersMessageAndAnEmptyOneCannotBeApplied() throws Exception {
        ConsultationPaymentActivity payment = payment("Кузнецов");
        View apply = payment.findViewById(R.id.viewPromoCodeApply);
        // With the field empty, the apply control is not clickable.
        assertFalse(apply.isClickable());

        applyPromoCode(payment, "NOSUCHCODE");
        // The server's message for an unknown code is shown, and the price stays at 2 500.
        assertEquals("Промокод NOSUCHCODE не найден", text(payment, R.id.textViewPromoCodeError));
        assertTrue(payment.findViewById(R.id.textViewPromoCodeError).isShown());
        assertEquals(Arrays.asList("Стоимость консультации: 2 500 ₽"), prices(payment));

        applyPromoCode(payment, "FIRSTVISIT");
        // 50% off 2 500 gives 1 250. Once the code is applied, the error hides and apply stops
        // being clickable.
        assertEquals(Arrays.asList("Стоимость консультации: ~2 500 ₽~", "Промокод FIRSTVISIT: скидка 50%: 1 250 ₽"), prices(payment));
        assertFalse(payment.findViewById(R.id.textViewPromoCodeError).isShown());
        assertEquals("Применён", text(payment, R.id.textViewPromoCodeApply));
        assertFalse(apply.isClickable());

        // Back on the request screen and Next again: the applied code is asked for anew with the price.
        payment.onBackPressed();
        ConsultationPaymentActivity again = next();
        // The code is requested again after the price arrives, so the second row comes later than
        // next() returns.
        Screens.waitFor(() -> prices(again).size() == 2);
        assertEquals(Arrays.asList("Стоимость консультации: ~2 500 ₽~", "Промокод FIRSTVISIT: скидка 50%: 1 250 ₽"), prices(again));
        assertEquals("FIRSTVISIT", text(again, R.id.editTextPromoCodeInput));
    }

    @Test
    public void theClinicsAgreementIsAskedForUntilSignedAndThenNoMore() throws Exception {
        // This doctor's clinic asks for its agreement as soon as the payment screen opens.
        ConsultationPaymentActivity payment = payment("Лебедева");
        View agreement = dialog(payment, AgreementDialog.TAG);
        assertEquals("Соглашение клиники", text(agreement, R.id.download_oferta_contract));
        // Accepting without ticking the checkbox leaves the dialog showing.
        agreement.findViewById(R.id.accept_btn).performClick();
        assertTrue(showing(payment, AgreementDialog.TAG));
        agreement.<CheckBox>findViewById(R.id.agree_oferta_terms_checkbox).setChecked(true);
        agreement.findViewById(R.id.accept_btn).performClick();
        Screens.waitFor(() -> payment.findViewById(R.id.viewContent).isShown());
        assertFalse(showing(payment, AgreementDialog.TAG));
        // Signed before Pay is tapped: the consultation is not made and paid for yet.
        assertNull(shadowOf(payment).getNextStartedActivity());

        payment.onBackPressed();
        ConsultationPaymentActivity again = next();
        Screens.waitForCalls();
        // Once signed, the agreement dialog is not added again.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(AgreementDialog.TAG));
    }

    @Test
    public void theAgreementOpenWhenTheScreenIsRebuiltIsAskedForAgainAndOpensItsFile() throws Exception {
        ConsultationPaymentActivity payment = rebuiltWith("Лебедева", AgreementDialog.TAG);
        for (Fragment shown : payment.getSupportFragmentManager().getFragments()) {
            // Taps the file link on the agreement dialog restored after the rebuild.
            if (shown instanceof AgreementDialog) shown.requireView().findViewById(R.id.download_oferta_contract).performClick();
        }
        // The link opens the file with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(payment).getNextStartedActivity().getAction());
    }

    @Test
    public void theOfferOpenWhenTheScreenIsRebuiltIsShownAgainWithThePatientsName() throws Exception {
        // The offer rebuilt for this doctor still fills in the stored patient's last name.
        assertEquals("Орлова", text(dialog(rebuiltWith("Козлова", MidOfertaDialog.TAG), MidOfertaDialog.TAG), R.id.last_name));
    }

    /** The payment screen for the doctor, rebuilt by the system while the dialog with this tag shows. */
    private ConsultationPaymentActivity rebuiltWith(String doctor, String tag) throws Exception {
        // Builds a second screen from the intent that payment() reached, under a controller
        // Robolectric owns, so it can recreate it. It waits for the dialog, recreates, then waits
        // for the calls the rebuilt screen makes.
        ActivityController<ConsultationPaymentActivity> payment = Robolectric.buildActivity(ConsultationPaymentActivity.class,
                payment(doctor).getIntent()).setup();
        dialog(payment.get(), tag);
        payment.recreate();
        Screens.waitForCalls();
        return payment.get();
    }

    @Test
    public void theMotherAndChildOfferMakesTheContractThatBringsTheDepositWithItsTerms() throws Exception {
        ConsultationPaymentActivity payment = payment("Козлова");
        // The payment method choice stays hidden while the offer is unsigned.
        assertFalse(payment.findViewById(R.id.viewPaymentMethod).isShown());
        View offer = dialog(payment, MidOfertaDialog.TAG);
        assertEquals("Орлова", text(offer, R.id.last_name));
        assertEquals("Анна", text(offer, R.id.first_name));
        assertEquals("17 мая 1990", text(offer, R.id.birthday_date));
        assertEquals("PDF, 245 КБ", text(offer, R.id.oferta_file_size));
        offer.<CheckBox>findViewById(R.id.agree_oferta_terms_checkbox).setChecked(true);
        offer.findViewById(R.id.accept_btn).performClick();
        Screens.waitFor(() -> payment.findViewById(R.id.viewContent).isShown() && !showing(payment, MidOfertaDialog.TAG));

        payment.onBackPressed();
        // After the offer is accepted and Next is tapped again, no offer dialog appears and the
        // payment method choice shows.
        ConsultationPaymentActivity again = next();
        Screens.waitForCalls();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(MidOfertaDialog.TAG));
        assertTrue(again.findViewById(R.id.viewPaymentMethod).isShown());
        again.findViewById(R.id.radioButtonDeposit).performClick();
        idle();
        // Paying from the deposit takes 10% off: 2 000 × 0.9 = 1 800. The promo code input hides.
        assertEquals(Arrays.asList("Стоимость консультации: ~2 000 ₽~", "Оплата по договору «Мать и дитя»: скидка 10%: 1 800 ₽"),
                prices(again));
        assertFalse(again.findViewById(R.id.viewPromoCodeInput).isShown());
        again.findViewById(R.id.buttonPay).performClick();
        // With the deposit chosen, Pay shows the deposit terms. Switching back to the default
        // method restores the single 2 000 price.
        View terms = dialog(again, MidDepositTermsOfAgreementDialog.TAG);
        assertTrue(text(terms, R.id.agreement_text).startsWith("Консультация оплачивается в счёт депозита по договору «Мать и дитя»"));
        again.findViewById(R.id.radioButtonDefault).performClick();
        idle();
        assertEquals(Arrays.asList("Стоимость консультации: 2 000 ₽"), prices(again));
    }

    @Test
    public void aDeclinedConsultationIsPaidLaterFromItsDetailsWithTheSavedCard() throws Exception {
        // a device without a custom-tabs browser
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabManager.ACTION_CUSTOM_TABS_CONNECTION);
        ConsultationPaymentActivity payment = payment("Кузнецов");
        payment.findViewById(R.id.buttonPay).performClick();
        // The default acquirer declines, while the page saves the card. The returned consultation
        // number is kept for the check at the end.
        String consultation = payOnPage(Screens.open(PaymentWebActivity.class), "2200000000000004")[0];
        ActivityRequestList list = Screens.open(ActivityRequestList.class);
        // The consultations list is a RecyclerView inside the pager, found by type. It should hold
        // just this consultation.
        RecyclerView open = Screens.find(list.findViewById(R.id.vpRequest), RecyclerView.class);
        Screens.waitFor(() -> open.getAdapter() != null && open.getAdapter().getItemCount() == 1);
        row(open, 0).findViewById(R.id.cvItem).performClick();
        ActivityAnswer answer = Screens.open(ActivityAnswer.class);
        Screens.waitFor(() -> answer.findViewById(R.id.textViewPaymentHeader) != null
                && answer.findViewById(R.id.textViewPaymentHeader).isShown());
        // The payment header on the consultation's details opens the payment part with the full
        // price.
        answer.findViewById(R.id.textViewPaymentHeader).performClick();
        Screens.waitFor(() -> answer.findViewById(R.id.buttonPaymentApply).isShown());
        assertEquals("2 500 ₽", text(answer, R.id.textViewFullPrice));

        // From here the acquirer approves 2 500, so paying with the saved card goes through.
        Payments.acquirer = (card, amount) -> amount == 2500;
        answer.findViewById(R.id.buttonPaymentApply).performClick();
        PaymentCardListActivity cards = Screens.open(PaymentCardListActivity.class);
        // Pay turns enabled once the saved card has loaded.
        Screens.waitFor(() -> cards.findViewById(R.id.buttonPay).isEnabled());
        cards.findViewById(R.id.buttonPay).performClick();
        // After a successful payment the app returns to the request list, and the server counts
        // the consultation paid.
        Screens.open(ActivityRequestList.class);
        assertTrue(paid(consultation));
    }
}
