/*
 * Drives the patient app under Robolectric through recording, sending, opening and deleting CTGs,
 * answering the CTG anketa and downloading a monitor's stored research, then checks both the
 * screens and what the server keeps. Each test signs a patient in and walks the screens by
 * clicking views. It records every activity the app starts with opened, so that returnResults can
 * later pass results back up that chain to the screen held in create. Recordings go through the
 * BluetoothMonitorService from bindMonitorService, whose state the tests poll. Time passes only
 * through runFor, and every server call carries the signed-in patient's token.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.dormevio.catvis.AnisBuffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import devices.FetalMonitor;
import devices.Snm250;
import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationMetaInfo;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.doctorlist.DoctorListActivity;
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity;
import ru.zalmevia.mobile.patient.examination.EState;
import ru.zalmevia.mobile.patient.ktg.ActivityAnketa;
import ru.zalmevia.mobile.patient.ktg.ActivityBluetoothDeviceList;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.ktg.ActivityExaminationList;
import ru.zalmevia.mobile.patient.ktg.ChooseKtgDeviceActivity;
import ru.zalmevia.mobile.patient.ktg.CreateKtgRequestConfirmDialog;
import ru.zalmevia.mobile.patient.ktg.OpenKtgAnketaDialog;
import ru.zalmevia.mobile.patient.ktg.sonomed.SonomedOnBoardingActivity;
import ru.zalmevia.mobile.patient.ktg.sonomed.SonomedResearchActivity;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.PSAnketaQuestionItem;
import ru.zalmevia.mobile.patient.services.BluetoothMonitorService;
import standin.Stores;

/** CTG: recording from the Bluetooth fetal monitor, the SNM-250's research, and the examinations kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CtgTest {

    /**
     * Set in phone before each test and used for resources, shadows and the token of the signed-in
     * patient.
     */
    private Application app;
    /** The consultation being created or shown, and the screens opened from it, in order. */
    private Activity create;
    /**
     * Filled by opened in the order the app starts screens and read backwards by returnResults;
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final List<Activity> screens = new ArrayList<>();

    /** A phone with Bluetooth and location on, and the permissions the CTG screens ask for granted. */
    @Before
    public void phone() throws Exception {
        // The shadows configured below belong to this application and hold only for the current
        // test.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Screens.deviceStorage();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Records 60 seconds in two halves; the record button's second click, 30 s in, must come back
     * from the server as the child-movement time.
     */
    @Test
    public void aCtgIsRecordedFromTheMonitorWithAMovementAndSubmitted() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        ActivityExamination examination = openExamination();
        TextView fhr = examination.findViewById(R.id.fhr_value_tv);
        // Waits for a first heart-rate value, so the monitor is connected and sending before
        // recording starts.
        Screens.waitFor(() -> fhr.getText().length() > 0);

        examination.findViewById(R.id.record_image_view).performClick();
        runFor(30);
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(30);
        AppStart.picture(examination, "target/ctg-recording.png");
        int rate = Integer.parseInt(fhr.getText().toString());
        assertTrue("heart rate " + rate, rate > 100 && rate < 180);
        String timer = ((TextView) examination.findViewById(R.id.record_hint_duration_tv)).getText().toString();
        // Both texts are accepted because the last second of the 30 + 30 s may or may not have
        // been counted yet.
        assertTrue(timer, timer.equals("0 мин 59 сек") || timer.equals("1 мин 00 сек"));

        long id = submit(examination, service).ExaminationId;
        JSONObject saved = new JSONObject(get("examination/" + id));
        // Duration is read as an int and compared with 59.5 ± 0.5, so both 59 and 60 pass.
        assertEquals(59.5, saved.getInt("Duration"), 0.5);
        // 60 s at four heart-rate points a second gives 240, with one point of slack either way.
        assertEquals(240, saved.getJSONArray("Fhr").getJSONObject(0).getJSONArray("yValues").length(), 1);
        assertEquals(30, saved.getJSONObject("CustomData").getJSONArray("ChildMoveTime").getDouble(0), 0.5);
        // Expected sound size is a fixed 44 bytes plus 4000 bytes per recorded second: 44 + 240000
        // = 240044, within 400 bytes.
        assertEquals(44 + 60 * 4000, saved.getLong("Size"), 400);

        // sent to the consultation being created
        tabItem(examination, app.getString(R.string.activity_problem_send)).performClick();
        // The finished examination's result travels back through the device list, the examination
        // list and the device choice to the request form held in create.
        returnResults(examination);
        Screens.waitForCalls();
        // The form shows the saved record's name only after the result has been handled and the
        // calls have settled.
        assertEquals(saved.getString("Name"), ((TextView) create.findViewById(R.id.ktgName)).getText().toString());
    }

    /**
     * Here create is the consultation's details screen from openConsultation, so the new CTG is
     * attached there.
     */
    @Test
    public void aCtgRecordedFromAConsultationsDetailsIsAttachedToIt() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        long id = openConsultation();
        // The add button inside the examinations section opens the list of saved CTGs.
        create.findViewById(R.id.expandableExaminations).findViewById(R.id.imageButton).performClick();
        ActivityExaminationList list = opened(ActivityExaminationList.class);
        Screens.waitForCalls();
        tabItem(list, app.getString(R.string.activity_files_add)).performClick();
        Screens.waitForCalls();
        // The list's add tab leads to the same device list as a new request does, so pickMonitor
        // continues from there.
        ActivityExamination examination = pickMonitor();
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(10);
        long ctg = submit(examination, service).ExaminationId;

        Screens.waitForCalls();
        // After the save, a dialog must be confirmed; the details screen that opens next must
        // count one research.
        Screens.confirmDialog();
        ActivityAnswer answer = Screens.open(ActivityAnswer.class);
        Screens.waitForCalls();
        assertTrue(AppStart.shownText(answer.getWindow().getDecorView()).contains(app.getResources().getQuantityString(R.plurals.emk_researches_count, 1, 1)));
        // The server's report for the request must list the new CTG as its first examination.
        assertEquals(ctg, new JSONObject(get("consultation/report?requestId=" + id)).getJSONArray("Examinations").getJSONObject(0).getLong("Id"));
    }

    /**
     * No monitor is switched on; the only CTG is the one openConsultation posted.
     */
    @Test
    public void aSavedCtgIsPickedFromAConsultationsDetailsAndAttachedToIt() throws Exception {
        long id = openConsultation();
        create.findViewById(R.id.expandableExaminations).findViewById(R.id.imageButton).performClick();
        ActivityExaminationList list = opened(ActivityExaminationList.class);
        RecyclerView rows = list.findViewById(R.id.examination_rv);
        // Waits for exactly one row, so any other CTG left on the server would fail this step.
        Screens.waitFor(() -> rows.getChildCount() == 1);
        AppStart.picture(list, "target/ctg-pick.png");
        // The row is selected before the select tab hands the choice back.
        rows.getChildAt(0).findViewById(R.id.ivUnselected).performClick();
        tabItem(list, app.getString(R.string.activity_request_list_tabbar_select)).performClick();
        // Only the list is in screens here, so returnResults delivers its result straight to
        // create.
        returnResults(list);

        Screens.waitForCalls();
        AppStart.picture(create, "target/ctg-consultation.png");
        assertTrue(AppStart.shownText(create.getWindow().getDecorView()).contains(app.getResources().getQuantityString(R.plurals.emk_researches_count, 1, 1)));
        assertEquals("КТГ_01.12.26_10:00", new JSONObject(get("consultation/report?requestId=" + id)).getJSONArray("Examinations").getJSONObject(0).getString("Name"));
    }

    @Test
    public void aKtgAppointmentWithADoctorSendsTheRecordedCtgAndListsTheConsultation() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        ViewGroup tabs = AppStart.launch().findViewById(R.id.tab_bar_main_container);
        ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(0).performClick();
        Screens.open(SpecializationsActivity.class);
        DoctorListActivity doctors = Screens.open(DoctorListActivity.class);
        RecyclerView rows = doctors.findViewById(R.id.recyclerView);
        // More than one doctor must load, because the test uses the second row.
        Screens.waitFor(() -> rows.getAdapter().getItemCount() > 1);
        // Scrolling and idling lay out the second row; findViewHolderForAdapterPosition returns
        // null for a position that has no view.
        rows.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.buttonKtg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) doctors.getSupportFragmentManager().findFragmentByTag(CreateKtgRequestConfirmDialog.Companion.getTAG()))
                .requireView().findViewById(R.id.textViewAction).performClick();
        // Kept in create before the device choice is opened, so the results later return to this
        // form.
        create = Screens.open(CreateRequestActivity.class);
        ActivityExamination examination = openExamination(opened(ChooseKtgDeviceActivity.class));
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(10);
        submit(examination, service);
        tabItem(examination, app.getString(R.string.activity_problem_send)).performClick();
        // Sending returns up the chain to the request form, which must then create the
        // consultation for the chosen doctor.
        returnResults(examination);

        ActivityRequestList requests = Screens.open(ActivityRequestList.class);
        // Waits until the new consultation appears in the list under its doctor's surname.
        Screens.waitFor(() -> AppStart.shownText(requests.getWindow().getDecorView()).contains("Кузнецов"));
        AppStart.picture(requests, "target/ctg-requests.png");
    }

    /** Backing out of the device choice of an ordinary request leaves its form open; only a CTG request's form closes. */
    @Test
    public void backingOutOfTheDeviceChoiceKeepsTheRequestsForm() throws Exception {
        // create is the new request's form here, opened by openKtgDevices.
        ChooseKtgDeviceActivity devices = openKtgDevices();
        // Delivers RESULT_CANCELED with no data, just as backing out of the device choice would.
        shadowOf(create).receiveResult(devices.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(create.isFinishing());
    }

    @Test
    public void aDismissedRecordIsDroppedAndNothingIsSaved() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        ActivityExamination examination = openExamination();
        // Waits for the service's connection status to equal 23 before recording, as the other
        // interruption tests also do.
        Screens.waitFor(() -> service.getState().getConnectionStatus() == 23);
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(10);

        // The stop button drops the record: the service must return to Empty with no samples, the
        // hint must reset, and the server must list nothing.
        examination.findViewById(R.id.record_stop_image_view).performClick();
        runFor(1);
        assertTrue(service.getState() instanceof EState.Empty);
        assertTrue(service.getState().getMonitorData().data.isEmpty());
        assertEquals(app.getString(R.string.new_examination_hint),
                ((TextView) examination.findViewById(R.id.record_hint_duration_tv)).getText().toString());
        // get uses the token stored by openKtgDevices; an empty JSON array means no examination
        // was saved.
        assertEquals("[]", get("examination/"));
    }

    @Test
    public void aRecordWhoseSaveFailedIsResumedIntoTheSameSoundFile() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        ActivityExamination examination = openExamination();
        Screens.waitFor(() -> service.getState().getConnectionStatus() == 23);
        // submitted before the first sample: nothing is saved and the record goes back to pause
        examination.findViewById(R.id.record_image_view).performClick();
        examination.findViewById(R.id.record_submit_image_view).performClick();
        Screens.waitFor(() -> service.getState() instanceof EState.Pause);

        // Recording resumes from the pause into the same sound file.
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(10);
        long id = submit(examination, service).ExaminationId;
        // Only the resumed 10 s count: 44 + 10 × 4000 = 40044 bytes within 400, so the failed save
        // added neither samples nor a second 44 bytes.
        assertEquals(44 + 10 * 4000, new JSONObject(get("examination/" + id)).getLong("Size"), 400);
    }

    @Test
    public void aLostMonitorIsReportedAndTheRecordGoesOnWhenItComesBack() throws Exception {
        FetalMonitor monitor = new FetalMonitor();
        monitor.switchOn();
        BluetoothMonitorService service = bindMonitorService();
        ActivityExamination examination = openExamination();
        Screens.waitFor(() -> service.getState().getConnectionStatus() == 23);
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(10);

        // Switching the monitor off during a record must raise the device-not-found toast within a
        // second.
        monitor.switchOff();
        runFor(1);
        assertEquals(app.getString(R.string.device_not_found_check), ShadowToast.getTextOfLatestToast());
        // The sample count at the moment of loss lets the next 10 s prove that nothing is added
        // while the monitor is away.
        int samples = service.getState().getMonitorData().data.size();
        runFor(10);
        assertEquals(samples, service.getState().getMonitorData().data.size());

        monitor.switchOn();
        runFor(10);
        // One reconnect point marks the gap, and within 10 s of reconnecting more than 30 new
        // samples must arrive.
        assertEquals(1, service.getState().getMonitorData().reconnectPoints.size());
        assertTrue(service.getState().getMonitorData().data.size() > samples + 30);
    }

    @Test
    public void aSavedCtgOpensFromTheLastEventPlaysItsHeartSoundAndIsDeleted() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        ActivityExamination recording = openExamination();
        recording.findViewById(R.id.record_image_view).performClick();
        runFor(30);
        submit(recording, service);
        // Gives every media source a 30000 ms duration, because Robolectric's shadow MediaPlayer
        // needs media info for its source before it can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));

        // The saved CTG is reached through the main screen's new-events item rather than through
        // the list.
        ActivityExamination examination = openLastEvent();
        TextView fhr = examination.findViewById(R.id.fhr_value_tv);
        AppStart.picture(examination, "target/ctg-view.png");
        // On a saved CTG the record button plays it back, and after 3 s a heart rate above 100
        // must be shown.
        examination.findViewById(R.id.record_image_view).performClick();
        runFor(3);
        assertTrue(fhr.getText().toString(), Integer.parseInt(fhr.getText().toString()) > 100);

        tabItem(examination, app.getString(R.string.activity_files_delete)).performClick();
        Screens.waitForCalls();
        // Once the delete is confirmed, the screen must close and the server's list must be empty
        // again.
        Screens.confirmDialog();
        assertTrue(examination.isFinishing());
        assertEquals("[]", get("examination/"));
    }

    @Test
    public void theAnketaOfANewCtgIsAnsweredAndIsThePatientsAnketaFromThen() throws Exception {
        new FetalMonitor().switchOn();
        BluetoothMonitorService service = bindMonitorService();
        ActivityExamination recording = openExamination();
        recording.findViewById(R.id.record_image_view).performClick();
        runFor(10);
        ExaminationMetaInfo saved = submit(recording, service);

        Screens.waitForCalls();
        // After the first saved CTG the screen shows a dialog asking for the anketa, found by its
        // class's simple name as the tag.
        DialogFragment dialog = (DialogFragment) recording.getSupportFragmentManager().findFragmentByTag(OpenKtgAnketaDialog.class.getSimpleName());
        assertEquals(app.getString(R.string.for_ktg_you_have_to_answer_anketa),
                ((TextView) dialog.getView().findViewById(R.id.open_ktg_anketa_dialog_text)).getText().toString());
        dialog.getView().findViewById(R.id.go_to_anketa).performClick();
        ActivityAnketa anketa = Screens.open(ActivityAnketa.class);
        Screens.waitForCalls();
        AppStart.picture(anketa, "target/ctg-anketa0.png");
        // Answering yes reveals the pregnancy questions, hence the wait before looking for the
        // weeks question.
        question(anketa, "Вы беременны?").findViewById(R.id.rbYes).performClick();
        Screens.waitForCalls();
        EditText weeks = question(anketa, "Срок беременности, недель").findViewById(R.id.etAnswer);
        // The field is made focusable, focused, filled and then left, as a user would do, so
        // whatever runs when it loses focus sees 32.
        weeks.setFocusableInTouchMode(true);
        weeks.requestFocus();
        weeks.setText("32");
        weeks.clearFocus();
        Screens.waitForCalls();
        AppStart.picture(anketa, "target/ctg-anketa1.png");

        // the medical card, which the main screen reads the anketa's status from, names the answered anketa
        JSONObject card = new JSONObject(get("emc/")).getJSONObject("Anketa");
        assertEquals(saved.ExaminationAnketaId, card.getLong("UserAnketaId"));
        // two of the six questions shown once the pregnancy is confirmed
        assertEquals(33, card.getInt("PercentOfComplete"));
        ActivityExamination examination = openLastEvent();
        Screens.waitForCalls();
        // The saved CTG's screen must show the weeks from the answered anketa; its shown text is
        // the failure message.
        assertTrue(AppStart.shownText(examination.getWindow().getDecorView()), AppStart.shownText(examination.getWindow().getDecorView()).contains("32 недели"));
    }

    @Test
    public void theTenthQuestionOfAGroupIsNumberedAfterTheNinth() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        // Extra anketa questions exist only for this test; the finally block removes them so later
        // tests see the usual anketa.
        Stores.addAnketaQuestions(1, 7);
        try {
            // Opens the anketa by the id that the medical card names, starting from the main
            // screen.
            ActivityAnketa.showActivity(AppStart.launch(), new JSONObject(get("emc/")).getJSONObject("Anketa").getLong("UserAnketaId"));
            ActivityAnketa anketa = Screens.open(ActivityAnketa.class);
            Screens.waitForCalls();
            question(anketa, "Вы беременны?").findViewById(R.id.rbYes).performClick();
            Screens.waitForCalls();
            RecyclerView rows = anketa.findViewById(R.id.rvQuestions);
            // Scrolling to the last item lays out the added questions so they can be found.
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // The added question must carry the group number 1.10., which follows 1.9.
            assertTrue(AppStart.shownText(question(anketa, "Вопрос 7")).contains("1.10."));
        } finally {
            Stores.removeAnketaQuestions();
        }
    }

    @Test
    public void theResearchOfTheSnm250IsDownloadedAndDrawnIntoTheChartPicture() throws Exception {
        // The argument gives the research length in minutes, the 20 minutes the chart comment
        // below relies on.
        new Snm250(20).switchOn();
        SonomedResearchActivity research = downloadResearch();

        // The finished research screen's result goes through the onboarding screen and the device
        // choice back to the request form.
        returnResults(research);
        Screens.waitForCalls();
        // The form's file manager must hold exactly one uploaded file, the chart picture.
        ArrayList<String> attached = CreateRequestActivity.Companion.getFileManager().getFileIds();
        assertEquals(1, attached.size());
        byte[] png = download("https://service.example:9000/RHSFileServer/api/v1/file/" + attached.get(0));
        Bitmap chart = BitmapFactory.decodeByteArray(png, 0, png.length);
        // 150 dpi: 14.25 cm high; 20 minutes at 1 cm a minute, the margins and the analysis beside
        assertEquals(842, chart.getHeight());
        // The width must exceed 1240 + 400 = 1640 pixels.
        assertTrue(chart.getWidth() > 1240 + 400);
    }

    @Test
    public void aBlockDamagedOnTheAirIsRefusedByItsCrcAndSentAgain() throws Exception {
        Snm250 monitor = new Snm250(2);
        // Block 3 is damaged in transit, so the CRC must refuse it once and the block must be
        // requested again.
        monitor.damageBlock(3);
        monitor.switchOn();
        SonomedResearchActivity research = downloadResearch();

        assertEquals(1, monitor.refusedBlocks());
        // Parsing the raw record must give the full 2 × 60 × 16 = 1920 length, so the resent block
        // filled its place.
        byte[] record = research.getReadd();
        assertEquals(2 * 60 * 16, new AnisBuffer(record, record.length).parseRecordBuffer().mLen);
    }

    @Test
    public void aMonitorWithoutAResearchSaysSo() throws Exception {
        new Snm250(0).switchOn();
        SonomedResearchActivity research = pickSnm250();
        // Waits for a toast rather than for the screen to finish: with no research, the screen
        // must stay open.
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.sonomed_research_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(research.isFinishing());
    }

    @Test
    public void theCrcOfTheResearchIsXmodems() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x31C3 is the standard CRC-16/XMODEM check value for the ASCII digits 1 to 9.
        assertEquals(0x31C3, AnisBuffer.calcCrc16(check, 0, check.length));
    }

    /** Android's part: the service that ActivityExamination starts and binds. */
    private BluetoothMonitorService bindMonitorService() {
        BluetoothMonitorService service = Robolectric.setupService(BluetoothMonitorService.class);
        // Any bindService for this component now connects to this instance's binder, so the
        // examination screen and the test share one service; this must run before the screen
        // binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothMonitorService.class), service.onBind(null));
        return service;
    }

    /** From the main screen to a new consultation's choice of a CTG device. */
    private ChooseKtgDeviceActivity openKtgDevices() throws Exception {
        // Stores the signed-in patient whose token get, post and download later send.
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        AppStart.launch().findViewById(R.id.write_to_specialist).performClick();
        // create is set before any screen goes through opened, so returnResults always ends at
        // this form.
        create = Screens.open(CreateRequestActivity.class);
        create.findViewById(R.id.addKtg).performClick();
        return opened(ChooseKtgDeviceActivity.class);
    }

    /** Opens the activity that the app starts, as Screens.open, and keeps it for the way back. */
    private <T extends Activity> T opened(Class<T> type) throws Exception {
        T activity = Screens.open(type);
        // Appending keeps screens in the order the app opened them, which returnResults walks
        // backwards.
        screens.add(activity);
        return activity;
    }

    /** Hands the result of the activity back to the one that opened it, and so on while each finishes. */
    private void returnResults(Activity last) {
        Activity from = last;
        // Starts at the screen before the last and goes on only while the current sender is
        // finishing. With screens [choice, list, device list, examination], a finished examination
        // hands its result to the device list, and so on down the chain. Once the index drops
        // below 0 the target is create, and the loop returns after delivering to it. A screen that
        // is not in the list gives index -1, so its result goes straight to create.
        for (int i = screens.indexOf(last) - 1; from.isFinishing(); i--) {
            Activity to = i >= 0 ? screens.get(i) : create;
            // receiveResult matches the pending request by the intent that started the sender,
            // which is the sender's getIntent.
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
            if (to == create) return;
            from = to;
        }
    }

    /** A duty consultation (free) with a saved CTG of the patient, opened from the Requests tab; returns its id. */
    private long openConsultation() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        // A duty consultation is created on the server with the patient's token.
        post("https://core.clinic.example/api/Consultation/CreateForDuty", "{\"body\":\"Тянет живот\",\"targetDoctor\":838}");
        // One saved CTG of the patient: the single row the pick test waits for.
        post("https://service.example:9000/tmc/app/api/v1/examination/", "{\"Name\":\"КТГ_01.12.26_10:00\",\"Duration\":600,\"Fhr\":[]}");
        ViewGroup tabs = AppStart.launch().findViewById(R.id.tab_bar_main_container);
        ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 2)).getChildAt(0).performClick();
        ViewGroup pager = Screens.open(ActivityRequestList.class).findViewById(R.id.vpRequest);
        // Waits until the first page's list shows the consultation just created.
        Screens.waitFor(() -> Screens.find(pager, RecyclerView.class).getChildCount() > 0);
        Screens.find(pager, RecyclerView.class).getChildAt(0).findViewById(R.id.cvItem).performClick();
        create = Screens.open(ActivityAnswer.class);
        Screens.waitForCalls();
        // The request id the details screen was opened with; 0 if the extra is absent.
        return create.getIntent().getLongExtra(ActivityAnswer.EXTRA_REQUEST_ID, 0);
    }

    /** From the main screen's device choice to the fetal monitor's examination screen. */
    private ActivityExamination openExamination() throws Exception {
        return openExamination(openKtgDevices());
    }

    private ActivityExamination openExamination(ChooseKtgDeviceActivity choice) throws Exception {
        // This device tile opens the examination list first, and that list opens the device list
        // that pickMonitor uses.
        choice.findViewById(R.id.ktgDeviceDoctis).performClick();
        opened(ActivityExaminationList.class);
        return pickMonitor();
    }

    /** From the device list that the app opens to the fetal monitor's examination screen. */
    private ActivityExamination pickMonitor() throws Exception {
        ActivityBluetoothDeviceList devices = opened(ActivityBluetoothDeviceList.class);
        RecyclerView list = devices.findViewById(R.id.recyclerViewDeviceList);
        // More than one row must be shown before the first one is checked to be the fetal monitor.
        Screens.waitFor(() -> list.getChildCount() > 1);
        assertEquals(FetalMonitor.NAME, ((TextView) Screens.find(list.getChildAt(0), TextView.class)).getText().toString());
        // The click is sent to the row's LinearLayout, which opens the examination.
        Screens.find(list.getChildAt(0), android.widget.LinearLayout.class).performClick();
        return opened(ActivityExamination.class);
    }

    private SonomedResearchActivity pickSnm250() throws Exception {
        // This tile leads through an onboarding screen to the research screen.
        openKtgDevices().findViewById(R.id.sonomed).performClick();
        opened(SonomedOnBoardingActivity.class).findViewById(R.id.connectToDevice).performClick();
        SonomedResearchActivity research = opened(SonomedResearchActivity.class);
        research.findViewById(R.id.search).performClick();
        RecyclerView devices = research.findViewById(R.id.devicesRv);
        // Waits for the search to list a monitor, then picks the first one.
        Screens.waitFor(() -> devices.getChildCount() > 0);
        devices.getChildAt(0).performClick();
        return research;
    }

    private SonomedResearchActivity downloadResearch() throws Exception {
        SonomedResearchActivity research = pickSnm250();
        // The research screen finishes once it holds the research, so a finished screen means the
        // download is done.
        Screens.waitFor(research::isFinishing);
        return research;
    }

    /** Submits the record and waits until it is saved. */
    private static ExaminationMetaInfo submit(ActivityExamination examination, BluetoothMonitorService service) throws Exception {
        examination.findViewById(R.id.record_submit_image_view).performClick();
        // Polls the service rather than the screen, because the saved model is read from its
        // Success state.
        Screens.waitFor(() -> service.getState() instanceof EState.Complete.Success);
        return ((EState.Complete.Success) service.getState()).getExaminationModel();
    }

    /** The main screen from the app's start, and the examination its last event opens. */
    private static ActivityExamination openLastEvent() throws Exception {
        // A fresh launch, so the main screen loads events that include the last saved CTG.
        ActivityMain main = (ActivityMain) AppStart.launch();
        View event = main.findViewById(R.id.new_events);
        // The item can be clicked only after it is shown, which happens once the events have
        // loaded.
        Screens.waitFor(event::isShown);
        event.performClick();
        ActivityExamination examination = Screens.open(ActivityExamination.class);
        Screens.waitForCalls();
        return examination;
    }

    /** The tab bar's button of this title. */
    private static View tabItem(Activity activity, String title) {
        return viewWith(activity.getWindow().getDecorView(), PSTabBarItem.class, title);
    }

    /** The anketa's item of this question. */
    private static View question(Activity activity, String text) {
        return viewWith(activity.getWindow().getDecorView(), PSAnketaQuestionItem.class, text);
    }

    /** The first view of this type under the root that shows the text. */
    private static View viewWith(View root, Class<? extends View> type, String text) {
        // Searches depth-first in child order, testing a view before its children, so an outer
        // view of the type whose text matches wins over an inner one. Returns null when nothing
        // matches, and the callers then fail on performClick.
        if (type.isInstance(root) && AppStart.shownText(root).contains(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = viewWith(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the given seconds pass on the main looper, where the monitors send what they measure. */
    private static void runFor(int seconds) {
        // Advances the main looper one second at a time and runs each task due in that second; the
        // clock moves only when the test calls this.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A call of the signed-in patient to the stand-in's RHS API. */
    private String get(String route) throws Exception {
        // The route is appended to the API base and the reply is read as UTF-8 text.
        return new String(download("https://service.example:9000/tmc/app/api/v1/" + route), StandardCharsets.UTF_8);
    }

    private void post(String url, String json) throws Exception {
        // Sent with the access token of the signed-in patient.
        DoctorSide.http("POST", url, PSPreferences.getToken(app).access_token, json);
    }

    private byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Needs a stored token; the request is a GET carrying a bearer header.
        connection.setRequestProperty("Authorization", "Bearer " + PSPreferences.getToken(app).access_token);
        // Any status other than 200 fails with the URL as the message, before the body is read.
        assertEquals(url, 200, connection.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // Copies one byte at a time until read returns -1.
            for (int b; (b = in.read()) >= 0; ) bytes.write(b);
        }
        return bytes.toByteArray();
    }
}
