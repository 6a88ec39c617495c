/*
 * Drives push handling through the Firebase messaging service that the app's manifest declares,
 * with a patient signed in through the real sign-in screens. Each push is a data message built
 * with RemoteMessage.Builder and handed to a freshly created service, after which the main looper
 * is idled so that posted work runs. The tests then inspect what the app left behind: the
 * registered device tokens in Stores, the notifications under their ids, their channels, and the
 * intents behind their content, full-screen and action pending intents. Tests share the signed-in
 * profile id and the first screen.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import devices.FetalMonitor;
import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.examination.EState;
import ru.zalmevia.mobile.patient.ktg.ActivityBluetoothDeviceList;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.ktg.ActivityExaminationList;
import ru.zalmevia.mobile.patient.ktg.ChooseKtgDeviceActivity;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.services.BluetoothMonitorService;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;
import standin.Stores;

/**
 * Firebase's part, played as Android would: the messaging service that the manifest declares gets the
 * device token and the pushes, built with firebase-messaging's own RemoteMessage.Builder.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Application context, used for preferences, system services and Robolectric shadows.
     */
    private Application app;
    /**
     * Read through its shadow to find posted notifications by id and to check that their channels
     * exist.
     */
    private NotificationManager notifications;
    private String phone;
    /**
     * The signed-in patient's profile id, taken from preferences after sign-in; pushes address it
     * under "ProfileId".
     */
    private long profileId;
    /**
     * The screen that sign-in lands on, used as the starting point for navigation.
     */
    private Activity main;

    /** Firebase gives the phone its token at the app's first start; then a patient signs in on the sign-in screen. */
    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        phone = Patients.newPhone();
        Patients.signUp(phone, Patients.PASSWORD, "Ольга", "Орлова");
        // The token is handed over before sign-in so that the sign-in can register it.
        service().onNewToken("fcm-token-1");
        // Waits until the app's work on the new token has finished, so that sign-in does not race
        // it.
        Screens.waitForCalls();
        main = Patients.signInThroughTheApp((ActivitySign) AppStart.launch(), phone);
        // Read after sign-in because sign-in is what stores the profile id in preferences.
        profileId = PSProfile.getPreferenceProfileId(app);
    }

    @Test
    public void theDeviceTokenIsRegisteredAtEverySignInAndDeletedAtLogout() throws Exception {
        // The token given in setup is kept as the current one and is registered once for the
        // profile under the app's label.
        assertEquals("fcm-token-1", PSPreferences.getCurrentFirebaseToken(app));
        assertEquals(Collections.singletonMap("fcm-token-1", "patientApp AndroidFoodFessional"), Stores.devices(profileId));

        main.findViewById(R.id.openPersonalData).performClick();
        Screens.open(ActivityProfileData.class).findViewById(R.id.logout).performClick();
        Screens.open(ActivityStart.class);
        ActivitySign sign = Screens.open(ActivitySign.class);
        // Logout removes the profile's device registrations before anyone signs in again.
        assertTrue(Stores.devices(profileId).isEmpty());
        // The new token arrives while nobody is signed in, so it can only be registered by the
        // next sign-in.
        service().onNewToken("fcm-token-2");
        Patients.signInThroughTheApp(sign, phone);

        // The map holds a single entry, so the old token was not registered again and only the new
        // one is.
        assertEquals(Collections.singletonMap("fcm-token-2", "patientApp AndroidFoodFessional"), Stores.devices(profileId));
    }

    @Test
    public void aConsultationsPushOpensItsAnswerScreenAChatPushItsChatTabAnyOtherTheMainScreen() throws Exception {
        // The consultation's id serves both as the push's EntityId and as the notification id that
        // the app posts under.
        long id = Stores.addConsultation(profileId, "Боль в спине", "2026-03-02T10:00:00");

        push("EntityName", "AfterRequest", "EntityId", String.valueOf(id), "ProfileId", String.valueOf(profileId),
                "Title", "Консультация", "Message", "Врач ответил на ваш вопрос");
        // posted also checks that the notification's channel exists.
        Notification answer = posted((int) id);
        assertEquals("Врач ответил на ваш вопрос", answer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = target(answer.contentIntent);
        assertEquals(ActivityAnswer.class.getName(), opens.getComponent().getClassName());
        assertEquals(id, opens.getLongExtra(ActivityAnswer.EXTRA_REQUEST_ID, 0));
        assertTrue(opens.getBooleanExtra(ActivityAnswer.EXTRA_FROM_PUSH_NOTIFICATION, false));
        assertEquals(profileId, opens.getLongExtra("PROFILE_ID_EXTRA", 0));

        // A chat push for the same entity is posted under the same id, so it takes the place of
        // the answer notification.
        push("EntityName", "ChatRequest", "EntityId", String.valueOf(id), "ProfileId", String.valueOf(profileId),
                "Title", "Чат", "Message", "Новое сообщение");
        Intent chat = target(posted((int) id).contentIntent);
        assertEquals(ActivityAnswer.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getLongExtra(ActivityAnswer.EXTRA_REQUEST_ID, 0));
        // A chat push opens the answer screen at tab 1, not the default tab.
        assertEquals(1, chat.getIntExtra(ActivityAnswer.EXTRA_ACTIVE_TAB, 0));

        // A push without an EntityId is expected under notification id 0 and leads to the main
        // screen.
        push("EntityName", "PromoCode", "ProfileId", String.valueOf(profileId), "Title", "Промокод", "Message", "Скидка");
        // This local variable hides the field of the same name.
        Intent main = target(posted(0).contentIntent);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(profileId, main.getLongExtra("PROFILE_ID_EXTRA", 0));
    }

    @Test
    public void aVisitReminderPutsTheVisitsDateIntoItsTextInTheDevicesTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The device zone is switched so that the time in the text depends on it; the finally
        // block restores the zone for the following tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            push("EntityName", "EventAppointment", "EntityId", "7", "ProfileId", String.valueOf(profileId),
                    "DateTime", "2026-03-10T09:30:00+0000", "Title", "Визит к врачу", "Message", "Визит к врачу [DATE],[TIME]");
            push("EntityName", "EventMedicine", "EntityId", "8", "ProfileId", String.valueOf(profileId),
                    "Title", "Приём лекарств", "Message", "Пора принять лекарство");
        } finally {
            TimeZone.setDefault(zone);
        }
        ArrayList<String> texts = new ArrayList<>();
        // Both pushes are checked without knowing their ids, and each posted notification must use
        // an existing channel.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
            texts.add(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(texts.toString(), texts.contains("Визит к врачу 10.03 12:30"));
        assertTrue(texts.toString(), texts.contains("Пора принять лекарство"));
    }

    @Test
    public void anIncomingCallRingsFullScreenIsAnsweredInTheCallScreenRejectedOrGoneAfterFifteenSeconds() throws Exception {
        // An incoming call is expected under notification id 101, with a title for a video call
        // and a text made of the last name followed by the initials of the first and middle names.
        incomingCall();
        Notification call = posted(101);
        assertEquals("Видеозвонок врача", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Петров И. С.", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The full-screen intent carries the call model with the session id, the incoming flag and
        // the signed-in patient's access token.
        PSCallModel ringing = (PSCallModel) target(call.fullScreenIntent).getSerializableExtra(ActivityCall.EXTRA_MODEL);
        assertEquals("session-42", ringing.sessionId);
        assertTrue(ringing.isIncoming);
        assertEquals(PSPreferences.getToken(app).access_token, ringing.token);

        // Action 0 answers: it opens the call screen with the answered-from-notification flag and
        // the same session.
        Intent answered = target(call.actions[0].actionIntent);
        assertEquals(ActivityCall.class.getName(), answered.getComponent().getClassName());
        assertTrue(answered.getBooleanExtra(ActivityCall.IS_ANSWERED_FROM_NOTIFICATION_EXTRA, false));
        assertEquals("session-42", ((PSCallModel) answered.getSerializableExtra(ActivityCall.EXTRA_MODEL)).sessionId);

        // rejected: the broadcast goes to NotificationBroadcastReceiver
        call.actions[1].actionIntent.send();
        // Sending the action only queues the broadcast, and idling the looper is what delivers it
        // and cancels the notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(101));

        incomingCall();
        // Looper time is advanced so that at 14 seconds the call is still ringing and one second
        // later it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNotNull(shadowOf(notifications).getNotification(101));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void anIncomingCallPausesTheRunningCtgRecording() throws Exception {
        // Permissions, Bluetooth and GPS are enabled for the examination screens, and
        // deviceStorage provides mounted storage before the monitor is switched on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Screens.deviceStorage();
        new FetalMonitor().switchOn();
        // Android's part: the service that ActivityExamination binds
        BluetoothMonitorService monitor = Robolectric.setupService(BluetoothMonitorService.class);
        // Binding to this component yields the binder of this very service instance, so the
        // activity and the test see the same monitor state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothMonitorService.class), monitor.onBind(null));

        main.findViewById(R.id.write_to_specialist).performClick();
        Screens.open(CreateRequestActivity.class).findViewById(R.id.addKtg).performClick();
        Screens.open(ChooseKtgDeviceActivity.class).findViewById(R.id.ktgDeviceDoctis).performClick();
        Screens.open(ActivityExaminationList.class);
        RecyclerView devices = Screens.open(ActivityBluetoothDeviceList.class).findViewById(R.id.recyclerViewDeviceList);
        // Waits until the device search has filled more than one row, then clicks the first
        // LinearLayout in the first row.
        Screens.waitFor(() -> devices.getChildCount() > 1);
        Screens.find(devices.getChildAt(0), LinearLayout.class).performClick();
        ActivityExamination examination = Screens.open(ActivityExamination.class);
        Screens.waitFor(() -> monitor.getState().getConnectionStatus() == 23);
        examination.findViewById(R.id.record_image_view).performClick();
        // Five seconds of looper time let the recording start before the call arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(monitor.getState() instanceof EState.Recording);

        incomingCall();
        // The call push alone moves the monitor from Recording to Pause while the call still
        // rings.
        assertTrue(monitor.getState() instanceof EState.Pause);
        assertNotNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void aPushForAProfileOutsideTheFamilyOrWithNobodySignedInIsDropped() throws Exception {
        long id = Stores.addConsultation(profileId, "Боль в спине", "2026-03-02T10:00:00");
        // The profile id is shifted by 1000 so that it names a profile outside the signed-in
        // family; nothing must be posted.
        push("EntityName", "Request", "EntityId", String.valueOf(id), "ProfileId", String.valueOf(profileId + 1000),
                "Title", "Консультация", "Message", "Врач ответил");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // the token as a logout leaves it (PSProfile.clearFields)
        PSPreferences.setToken(app, null);
        // With the token cleared, the same push for the right profile is dropped as well.
        push("EntityName", "Request", "EntityId", String.valueOf(id), "ProfileId", String.valueOf(profileId),
                "Title", "Консультация", "Message", "Врач ответил");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private void incomingCall() throws Exception {
        // The same call data is used by every call test, so the session id and the caller name
        // that they assert come from here.
        push("EntityName", "IncomingCall", "ProfileId", String.valueOf(profileId), "SessionId", "session-42",
                "CallType", "Video", "FirstName", "Иван", "LastName", "Петров", "MiddleName", "Сергеевич",
                "Avatar", "", "RequestId", "5");
    }

    /** Android's part: the service that the manifest declares for Firebase's MESSAGING_EVENT, created. */
    @SuppressWarnings("unchecked")
    private FirebaseMessagingService service() throws Exception {
        // The service class is looked up through the manifest declaration for the MESSAGING_EVENT
        // intent in the app's package, so the test exercises whichever service the app declares.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(declared.serviceInfo.name);
        // Each call creates a new service instance, so anything the service keeps between calls
        // has to live in preferences or other shared storage.
        return (FirebaseMessagingService) Robolectric.buildService(type).create().get();
    }

    /** Firebase delivers a data message of these keys and values. */
    private void push(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("0@fcm.googleapis.com");
        // Arguments are alternating keys and values; an odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Idling after delivery runs whatever the service posted to the main thread before the
        // test inspects notifications.
        service().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification shown under this id, which must post to a channel that exists. */
    private Notification posted(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Fails when nothing was posted under the id, and then when the notification's channel was
        // never created.
        assertNotNull("notification " + id, notification);
        assertNotNull(notification.getChannelId(), notifications.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    /** The intent that the pending intent starts on top (the last of a task stack). */
    private static Intent target(PendingIntent pending) {
        Intent[] intents = shadowOf(pending).getSavedIntents();
        // For a single intent the array has one element; for a task stack the last element is the
        // activity shown on top.
        return intents[intents.length - 1];
    }
}
