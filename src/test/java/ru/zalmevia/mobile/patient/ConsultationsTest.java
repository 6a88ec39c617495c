/*
 * Robolectric tests that drive the patient app's consultation screens end to end. Each test stores
 * a signed-in patient through Patients and seeds consultations over HTTP with that patient's
 * access token, and some move a consultation forward through Consultations.take and finish. The
 * test then launches the app and clicks through the screens, using Screens to wait for
 * asynchronous calls before it checks shown text, list rows, dialogs and started intents. The
 * helpers find the pager's current list, scroll rows into view, find dialog fragments whose view
 * exists, fake a microphone recording and answer the file chooser with device files. Several tests
 * save screenshots under target/.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.consultationpayment.ConsultationPaymentActivity;
import ru.zalmevia.mobile.patient.createconsultationduty.CreateConsultationDutyActivity;
import ru.zalmevia.mobile.patient.createrequest.CancelCreateRequestDialog;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData;
import ru.zalmevia.mobile.patient.doctorlist.DoctorListActivity;
import ru.zalmevia.mobile.patient.protocol.ProtocolFragment;
import ru.zalmevia.mobile.patient.requestinformation.CancelConsultationDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioRecorder;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSBottomSheetDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSInputControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabLayout;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.CustomTabManager;
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity;
import ru.zalmevia.mobile.patient.ui.consultationlist.ConsultationListActivity;
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingBottomSheetDialog;
import standin.Consultations;

/**
 * Consultations against the stand-in (standin.Consultations): creating one with a specialist or a duty
 * doctor, the list by status, a consultation's details with its timeline, files, protocol, cancel and
 * rating. The doctor's side (taking and finishing a consultation) is played through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ConsultationsTest {

    /**
     * Robolectric's application: it supplies the stored token, resources and strings, and its
     * shadow records granted permissions and activities started outside a given screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Creates a duty consultation as CreateConsultationDutyViewModel does (Retrofit's JSON body); returns its id. */
    private long createForDuty(long duty, String body) throws Exception {
        // The body is spliced into the JSON text without escaping, so callers pass text without
        // quotes or backslashes.
        call("POST", "https://core.clinic.example/api/Consultation/CreateForDuty",
                "{\"clientType\":1,\"body\":\"" + body + "\",\"targetDoctor\":" + duty + ",\"communicationMethod\":0}");
        // The new consultation's id is read back from the patient's request list filtered by these
        // two status values, assuming it comes first in the response.
        String list = call("GET", "https://service.clinic.example:9000/tmc/clinic/api/v2/consultation/user-requests?statuses=0&statuses=4", null);
        // The regex keeps only the digits of the first object's Id when the response begins with
        // [{"Id":, so [{"Id":57,"Body":...}] yields 57; an empty array or another first key leaves
        // the text unchanged and parseLong throws.
        return Long.parseLong(list.replaceFirst("^\\[\\{\"Id\":(\\d+).*", "$1"));
    }

    /**
     * Reads the access token that Patients.storeSignedIn saved, so a patient must be stored before
     * any call; GET requests pass a null body.
     */
    private String call(String method, String url, String json) throws Exception {
        return DoctorSide.http(method, url, PSPreferences.getToken(app).access_token, json);
    }

    /** Starts the app and taps the tab bar's Requests tab. */
    private static ActivityRequestList requestsTab() throws Exception {
        ActivityMain main = (ActivityMain) AppStart.launch();
        // The Requests tab is taken as the tab bar's second-to-last child, whose first child gets
        // the click, so reordering the bar's tabs breaks this lookup.
        ViewGroup tabs = main.findViewById(R.id.tab_bar_main_container);
        ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 2)).getChildAt(0).performClick();
        ActivityRequestList list = Screens.open(ActivityRequestList.class);
        Screens.waitForCalls();
        return list;
    }

    /**
     * Collects the text shown anywhere in the activity's window, dialogs excepted, for substring
     * checks.
     */
    private static String shown(FragmentActivity activity) {
        return AppStart.shownText(activity.getWindow().getDecorView());
    }

    /** Waits until the screen shows the text. */
    private static void waitForText(FragmentActivity activity, String text) throws InterruptedException {
        // Polls through Screens.waitFor, so text that appears after a network call or a posted
        // update is still found.
        Screens.waitFor(() -> shown(activity).contains(text));
    }

    /** The list of the pager's current page, once the pager holds it. */
    private static RecyclerView rows(ActivityRequestList list) {
        // ViewPager lays its pages side by side, one page width apart, so the current page is the
        // child whose left edge equals currentItem times width: with width 1080 and item 2, the
        // child at left 2160.
        ViewPager pager = list.findViewById(R.id.vpRequest);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return Screens.find(pager.getChildAt(i), RecyclerView.class);
            }
        }
        // Null while the current page isn't attached yet, which is why callers test for null
        // inside waitFor.
        return null;
    }

    /** The row at this position, scrolled into view. */
    private static View row(RecyclerView rows, int position) throws InterruptedException {
        // RecyclerView only makes holders for rows in view, so it scrolls first and then waits for
        // the layout to bind the row.
        rows.scrollToPosition(position);
        Screens.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda store the fragment it finds; if several fragments
        // match, the last one in the manager's list wins.
        Object[] found = new Object[1];
        Screens.waitFor(() -> {
            activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                    .filter(fragment -> fragment.getView() != null).forEach(fragment -> found[0] = fragment);
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void theDetailsShowTheTimelineCancelTheConsultationAndAFinishedOneShowsItsProtocolAndIsRated() throws Exception {
        // One consultation stays open and is later cancelled, while the other is taken and
        // finished so that it reaches the closed tab with a report and a rating card.
        Patients.storeSignedIn(app, "Мария", "Соколова");
        Screens.deviceStorage();
        long cancelled = createForDuty(839, "Кашель и насморк");
        long finished = createForDuty(838, "Ребёнок плохо ест");
        // take comes before finish, the order in which a doctor handles a consultation.
        Consultations.take(finished);
        Consultations.finish(finished);

        ActivityRequestList list = requestsTab();
        waitForText(list, "Кашель и насморк");
        // The finished consultation no longer sits in the open tab, so row 0 here is the one that
        // gets cancelled.
        row(rows(list), 0).findViewById(R.id.cvItem).performClick();
        ActivityAnswer answer = Screens.open(ActivityAnswer.class);
        waitForText(answer, "Консультация создана");
        // the screen's file lists come after the timeline, and replace what the file list holds
        Screens.waitForCalls();
        // The files header's button opens the file sheet that pickFiles answers.
        answer.findViewById(R.id.expandableFiles).findViewById(R.id.imageButton).performClick();
        pickFiles(answer, deviceFile("pressure.txt", "130/85"));
        // getQuantityString(emk_files_count, 1, 1) gives the one-file form of the count, so the
        // wait ends when the attached file is counted.
        Screens.waitFor(() -> shown(answer).contains(app.getResources().getQuantityString(R.plurals.emk_files_count, 1, 1)));
        AppStart.picture(answer, "target/answer1.png");
        // the header's title stands above the files that it opens
        View files = answer.findViewById(R.id.expandableFiles);
        // getLocationInWindow fills x into index 0 and y into index 1, so comparing index 1 checks
        // vertical order.
        int[] title = new int[2];
        int[] content = new int[2];
        files.findViewById(R.id.textViewTitle).getLocationInWindow(title);
        files.findViewById(R.id.frameLayoutContent).getLocationInWindow(content);
        assertTrue(title[1] < content[1]);
        answer.findViewById(R.id.cardViewCancel).performClick();
        // Taps the confirm action of the cancel dialog, which the screen shows once the cancel
        // card is tapped.
        dialog(answer, CancelConsultationDialog.class).requireView().findViewById(R.id.textViewAction).performClick();
        waitForText(answer, "Консультация отменена");
        assertTrue(shown(answer).contains("Отменено"));
        // A cancelled consultation can't be cancelled again, so its cancel card is hidden.
        assertFalse(answer.findViewById(R.id.cardViewCancel).isShown());

        PSTabLayout tabs = list.findViewById(R.id.tab_layout);
        // The third tab, the closed one, gets a badge once it holds a change; the badge appears
        // asynchronously, so the test waits for it.
        Screens.waitFor(() -> tabs.getTab(2).findViewById(R.id.ivBadge2).getVisibility() == View.VISIBLE);
        tabs.getTab(2).performClick();
        // The closed tab holds both consultations, the finished one at row 0 and the cancelled one
        // at row 1.
        Screens.waitFor(() -> rows(list) != null && rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 2);
        RecyclerView closed = rows(list);
        assertEquals("Закрыто", text(row(closed, 0), R.id.tvStatus));
        assertEquals("Кашель и насморк", text(row(closed, 1), R.id.tvContent));
        assertEquals("Отменено", text(row(closed, 1), R.id.tvStatus));
        AppStart.picture(list, "target/list-closed.png");
        row(closed, 0).findViewById(R.id.cvItem).performClick();
        ActivityAnswer report = Screens.open(ActivityAnswer.class);
        waitForText(report, "Врач составил заключение");
        // Advances the main looper's clock by three seconds so that tasks posted with delays run
        // before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Screens.waitForCalls();
        AppStart.picture(report, "target/answer-closed.png");
        PSTabLayout reportTabs = report.findViewById(R.id.tab_layout);
        // The report's own tab bar switches between the request and protocol pages through the
        // activity's tab constants.
        reportTabs.getTab(ActivityAnswer.TAB_PROTOCOL).performClick();
        ProtocolFragment protocol = Screens.fragment(report, ProtocolFragment.class);
        // The protocol text comes from the finished consultation's report that Consultations
        // produced.
        waitForText(report, "Дробное питание 5 раз в день, дневник питания на неделю");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStart.picture(report, "target/protocol.png");
        reportTabs.getTab(ActivityAnswer.TAB_REQUEST).performClick();
        // The rate card shows only on the request page of a finished consultation, so the test
        // switches back to it first.
        Screens.waitFor(() -> report.findViewById(R.id.cardViewRate).isShown());
        report.findViewById(R.id.buttonRate).performClick();
        // In the rating sheet, the doctor bar's fifth image and the connection bar's fourth image
        // are tapped before the rating is applied.
        View rating = dialog(report, ConsultationRatingBottomSheetDialog.class).requireView();
        ((ViewGroup) rating.findViewById(R.id.consultationRatingBarDoctor)).findViewById(R.id.imageViewRating5).performClick();
        ((ViewGroup) rating.findViewById(R.id.consultationRatingBarConnection)).findViewById(R.id.imageViewRating4).performClick();
        rating.findViewById(R.id.buttonRatingApply).performClick();
        // After the rating is applied, the sheet shows a finishing button, and tapping it closes
        // the sheet and removes the rate card.
        Screens.waitFor(() -> rating.findViewById(R.id.buttonRatingFinishedAction).isShown());
        rating.findViewById(R.id.buttonRatingFinishedAction).performClick();
        Screens.waitFor(() -> !report.findViewById(R.id.cardViewRate).isShown());

        // A fresh trip to the Requests tab checks that the closed tab's badge is gone once its
        // consultation has been opened and rated.
        PSTabLayout later = requestsTab().findViewById(R.id.tab_layout);
        assertEquals(View.GONE, later.getTab(2).findViewById(R.id.ivBadge2).getVisibility());
    }

    @Test
    public void theDetailsRebuiltByTheSystemShowTheConsultationAgain() throws Exception {
        // An ActivityController rebuilds the details screen the way the system does after a
        // configuration change, and the consultation must load again.
        Patients.storeSignedIn(app, "Мария", "Соколова");
        createForDuty(839, "Кашель и насморк");
        ActivityRequestList list = requestsTab();
        waitForText(list, "Кашель и насморк");
        row(rows(list), 0).findViewById(R.id.cvItem).performClick();
        // openController returns the activity's controller, which is what allows recreate to be
        // called.
        ActivityController<ActivityAnswer> answer = Screens.openController(ActivityAnswer.class);
        waitForText(answer.get(), "Консультация создана");
        // recreate destroys the activity and builds a new one, and answer.get() then returns the
        // new instance.
        answer.recreate();
        waitForText(answer.get(), "Консультация создана");
    }

    @Test
    public void aDutyConsultationNeedsItsTextAndShowsFirstInTheRequestListAndInTheConsultationList() throws Exception {
        Patients.storeSignedIn(app, "Ирина", "Лебедева");
        // An existing consultation is seeded so that the new one can be checked to come first.
        createForDuty(838, "Температура у ребёнка");
        ActivityMain main = (ActivityMain) AppStart.launch();
        Screens.waitForCalls();
        main.findViewById(R.id.write_to_therapist).performClick();
        CreateConsultationDutyActivity duty = Screens.open(CreateConsultationDutyActivity.class);
        EditText body = duty.findViewById(R.id.body);
        View next = duty.findViewById(R.id.next);
        // The next button is enabled only while the body holds text, and it turns off again when
        // the text is cleared.
        assertFalse(next.isEnabled());
        body.setText("Болит голова третий день");
        assertTrue(next.isEnabled());
        body.setText("");
        assertFalse(next.isEnabled());
        body.setText("Болит голова третий день");
        // Records a voice note, which becomes one entry in the duty screen's audio list.
        recordThreeSeconds(duty, duty.getAudioRecorder());
        RecyclerView notes = duty.findViewById(R.id.audioRecordsRv);
        Screens.waitFor(() -> notes.getAdapter().getItemCount() == 1);
        AppStart.picture(duty, "target/duty.png");
        next.performClick();

        ActivityRequestList list = Screens.open(ActivityRequestList.class);
        // Two rows: the consultation just sent and the seeded one, newest first.
        Screens.waitFor(() -> rows(list) != null && rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 2);
        // with its audio note, the row shows the note in place of the text
        assertTrue(row(rows(list), 0).findViewById(R.id.llAudio).isShown());
        assertFalse(row(rows(list), 0).findViewById(R.id.tvContent).isShown());
        // Duty consultations are labelled with this fixed header instead of a doctor's name.
        assertEquals("Дежурный терапевт", text(row(rows(list), 0), R.id.tvHeader));
        assertEquals("Температура у ребёнка", text(row(rows(list), 1), R.id.tvContent));
        AppStart.picture(list, "target/list-open.png");

        // Built directly with buildActivity and setup, which runs create, start and resume,
        // instead of being reached through the app's navigation.
        ConsultationListActivity consultations = Robolectric.buildActivity(ConsultationListActivity.class,
                ConsultationListActivity.createIntent(app)).setup().get();
        RecyclerView open = Screens.find(consultations.findViewById(R.id.viewPager), RecyclerView.class);
        // This second screen must show the same two consultations in the same order as the request
        // list.
        Screens.waitFor(() -> open.getAdapter() != null && open.getAdapter().getItemCount() == 2);
        assertTrue(row(open, 0).findViewById(R.id.llAudio).isShown());
        assertEquals("Температура у ребёнка", text(row(open, 1), R.id.tvContent));
        AppStart.picture(consultations, "target/consultation-list.png");
    }

    @Test
    public void theLegacyRequestFormAsksForTheTextAndLinksTheOffer() throws Exception {
        Patients.storeSignedIn(app, "Ольга", "Зайцева");
        // a device without a custom-tabs browser
        shadowOf(app).declareActionUnbindable(CustomTabManager.ACTION_CUSTOM_TABS_CONNECTION);
        ActivityMain main = (ActivityMain) AppStart.launch();
        Screens.waitForCalls();
        // Opens the form for the pediatrician id, so the action bar must carry the
        // write-to-pediatrician title.
        ActivityNewRequest.showActivityForDoctorOnDuty(main, ActivityNewRequest.PEDIATRICIAN_ID);
        ActivityNewRequest form = Screens.open(ActivityNewRequest.class);
        Screens.waitForCalls();
        assertEquals(app.getString(R.string.write_to_pediatrician), form.getSupportActionBar().getTitle().toString());
        // Sending with an empty body shows the request error, and typing text removes it.
        form.findViewById(R.id.send_btn).performClick();
        Screens.waitForCalls();
        String error = app.getString(R.string.request_error);
        assertTrue(shown(form).contains(error));
        ((PSInputControl) form.findViewById(R.id.body)).getEditTextInput().setText("Сыпь на руках у ребёнка");
        assertFalse(shown(form).contains(error));
        AppStart.picture(form, "target/new-request.png");

        // Finds the first clickable span in the agreement text, the one linking to the offer, and
        // invokes it directly.
        TextView agreement = form.findViewById(R.id.agree_with);
        ((android.text.Spanned) agreement.getText()).getSpans(0, agreement.length(), android.text.style.ClickableSpan.class)[0]
                .onClick(agreement);
        // getNextStartedActivity removes each intent as it returns it, so the loop discards
        // everything started before the agreement screen; if that screen never started, the result
        // becomes null and the loop throws.
        Intent offer = shadowOf(app).getNextStartedActivity();
        while (!ActivityAgreement.class.getName().equals(offer.getComponent().getClassName())) {
            offer = shadowOf(app).getNextStartedActivity();
        }
        // The agreement screen is told through its extras which document to show.
        assertTrue(offer.getExtras().toString().contains("offer"));

        // With text entered, sending succeeds and the request list holds just this one request.
        form.findViewById(R.id.send_btn).performClick();
        ActivityRequestList list = Screens.open(ActivityRequestList.class);
        Screens.waitFor(() -> rows(list) != null && rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 1);
        assertEquals("Сыпь на руках у ребёнка", text(row(rows(list), 0), R.id.tvContent));
    }

    /** The row at this position of a list already laid out. */
    private static View at(RecyclerView list, int position) {
        // Unlike row, this doesn't wait: it idles the looper for 100 ms and expects the holder to
        // exist, throwing otherwise, so it suits lists that are already laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps record, speaks three seconds and taps the stop control, which must show at its size. */
    private void recordThreeSeconds(Activity screen, PSAudioRecorder recorder) throws Exception {
        // With RECORD_AUDIO granted, the recorder starts without asking for permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // the device plays any recording as three seconds of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        screen.findViewById(R.id.startRecordAudio).performClick();
        // The record bar appears once recording has started.
        Screens.waitFor(() -> screen.findViewById(R.id.recordBar).isShown());
        // the microphone: Robolectric's MediaRecorder writes nothing to the file that the recorder names
        java.lang.reflect.Field recording = PSAudioRecorder.class.getDeclaredField("mFileName");
        recording.setAccessible(true);
        // Writes 2048 zero bytes so that the recording file exists and isn't empty when it is
        // stopped.
        Files.write(new File((String) recording.get(recorder)).toPath(), new byte[2048]);
        // Runs three seconds of the recorder's timer so the note has a length before it is
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View stop = screen.findViewById(R.id.stopRecordAudio);
        // The stop control must be both visible and laid out with a nonzero height, not just
        // flagged visible.
        assertTrue(stop.isShown() && stop.getHeight() > 0);
        stop.performClick();
        // Stopping saves the note, and the calls it starts are waited out before the caller checks
        // the result.
        Screens.waitForCalls();
    }

    /** A file in the device's Download folder. */
    private static Uri deviceFile(String name, String text) throws Exception {
        // The file goes into the public Downloads folder, which mkdirs creates if missing, and any
        // file with the same name is overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /**
     * In the file sheet that the screen shows, taps "from the device's files", answers the chooser that
     * the app starts with these files and takes the tag that the app offers.
     */
    private void pickFiles(FragmentActivity activity, Uri... uris) throws InterruptedException {
        // The sheet is the PSBottomSheetDialog the screen has just opened.
        View sheet = dialog(activity, PSBottomSheetDialog.class).requireView();
        // Remembers the dialog showing now, so the wait below can tell when the tag dialog
        // replaces it.
        Dialog shown = ShadowDialog.getLatestDialog();
        ArrayList<View> folder = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case; the click
        // goes to the first match's parent, the tappable row.
        sheet.findViewsWithText(folder, app.getString(R.string.file_dialog_folder), View.FIND_VIEWS_WITH_TEXT);
        ((View) folder.get(0).getParent()).performClick();
        // Waits until the app has called startActivityForResult, which has to be the system
        // chooser.
        Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Drains the application-level queue of started activities so that later reads of that
        // queue don't return the chooser.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the chooser, answered below
        }
        Intent picked = new Intent();
        // At least one Uri is required, since uris[0] seeds the ClipData and each further Uri is
        // added as another item.
        ClipData files = ClipData.newRawUri("files", uris[0]);
        for (int i = 1; i < uris.length; i++) files.addItem(new ClipData.Item(uris[i]));
        picked.setClipData(files);
        // Delivers RESULT_OK with the picked files to the screen as the answer to the chooser
        // request.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        // the tag dialog comes once the app has copied the files
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        // Accepts the tag that the dialog offers, completing the attachment.
        Screens.confirmDialog();
    }

    @Test
    public void aRequestToASpecialistNeedsTextDoctorAndTimeTakesFilesFromTheDeviceAndGoesOnToPayment() throws Exception {
        // The specialist flow: without a chosen doctor the form can't continue, and with one it
        // collects text, files and a voice note, then hands everything to payment.
        Patients.storeSignedIn(app, "Анна", "Орлова");
        Screens.deviceStorage();
        ActivityMain main = (ActivityMain) AppStart.launch();
        Screens.waitForCalls();
        main.findViewById(R.id.write_to_specialist).performClick();
        CreateRequestActivity noDoctor = Screens.open(CreateRequestActivity.class);
        noDoctor.<EditText>findViewById(R.id.body).setText("Помогите составить рацион");
        // With no doctor and time chosen, next stays disabled even with text in the body.
        assertFalse(noDoctor.findViewById(R.id.next).isEnabled());

        // Goes back to the main screen's tab bar, whose last tab leads through specializations to
        // the doctor list.
        ViewGroup tabs = main.findViewById(R.id.tab_bar_main_container);
        ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(0).performClick();
        Screens.open(SpecializationsActivity.class);
        DoctorListActivity doctors = Screens.open(DoctorListActivity.class);
        RecyclerView list = doctors.findViewById(R.id.recyclerView);
        // Waits for more than one doctor so that the search below narrows a full list.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        doctors.<EditText>findViewById(R.id.editTextSearch).setText("Кузнецов");
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The first tap on the make-appointment button expands the doctor's schedule of days.
        at(list, 0).findViewById(R.id.buttonMakeAppointment).performClick();
        Screens.waitFor(() -> at(list, 0).findViewById(R.id.recyclerViewScheduleDays).isShown());
        // Taps day after day until the times list has entries: if days 0 and 1 have no slots, days
        // 0, 1 and 2 are tapped and the loop stops at 2. When no day has slots, at runs past the
        // list and throws.
        for (int day = 0; ((RecyclerView) at(list, 0).findViewById(R.id.recyclerViewScheduleTimes)).getAdapter().getItemCount() == 0; day++) {
            at(at(list, 0).findViewById(R.id.recyclerViewScheduleDays), day).performClick();
        }
        // Picks the first free time; the second tap on the same button then opens the request form
        // for that doctor.
        at(at(list, 0).findViewById(R.id.recyclerViewScheduleTimes), 0).performClick();
        at(list, 0).findViewById(R.id.buttonMakeAppointment).performClick();

        CreateRequestActivity request = Screens.open(CreateRequestActivity.class);
        View next = request.findViewById(R.id.next);
        assertFalse(next.isEnabled());
        request.<EditText>findViewById(R.id.body).setText("Помогите составить рацион");
        assertTrue(next.isEnabled());

        request.findViewById(R.id.attach).performClick();
        pickFiles(request, deviceFile("analysis.txt", "Глюкоза 5,1"), deviceFile("diary.txt", "Завтрак: овсянка"));
        TextView count = request.findViewById(R.id.filesCount);
        // getQuantityString with 2 and 2 gives the two-file form of the count, confirming that
        // both picked files were attached.
        Screens.waitFor(() -> count.getText().toString().equals(app.getResources().getQuantityString(R.plurals.emk_files_count, 2, 2)));
        recordThreeSeconds(request, request.getAudioRecorder());
        // The voice note counts as attached once the records manager holds its file id.
        Screens.waitFor(() -> request.getRecordsFileManager().getFileIds().size() == 1);
        AppStart.picture(request, "target/create-request.png");

        // Back shows the cancel-request dialog; dismissing it must leave the form open with its
        // data.
        request.onBackPressed();
        dialog(request, CancelCreateRequestDialog.class).dismiss();
        Screens.waitForCalls();
        assertFalse(request.isFinishing());
        next.performClick();
        // Payment is started for a result, so it is read from the activity's own
        // started-for-result queue.
        Screens.waitFor(() -> shadowOf(request).peekNextStartedActivityForResult() != null);
        Intent payment = shadowOf(request).getNextStartedActivityForResult().intent;
        assertEquals(ConsultationPaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The payment screen receives the whole request as a parcelable ConsultationData under
        // this key, with its body, doctor, two files and one audio record.
        ConsultationData data = payment.getParcelableExtra("EXTRA_CONSULTATION_DATA");
        assertEquals("Помогите составить рацион", data.getBody());
        assertEquals(Long.valueOf(1002), data.getDoctorId());
        assertEquals(2, data.getFiles().size());
        assertEquals(1, data.getAudioRecords().size());
    }
}
