package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.services.PSFirebaseMessagingService;
import ru.zalmevia.mobile.webrtc.api.SignallingClient;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;
import standin.Chat;

/**
 * A doctor's call to the patient: the hub's push, the call screen it opens, and the signalling that ends it. The
 * media part (org.webrtc's engine) does not run in a JVM, so the call is not answered here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private DoctorSide doctor;
    private ActivityController<ActivityCall> screen;

    /** Robolectric's media player plays any sound the call screen gives it (rings and beeps). */
    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void hangUp() {
        if (screen != null) screen.pause().stop().destroy();
        if (doctor != null) doctor.close();
    }

    /**
     * The patient, signed in on the sign-in screen with a consultation the duty therapist has taken; the doctor calls by the
     * hub, and the stand-in's push reaches the app's messaging service. Returns the call screen that the
     * notification's full-screen intent opens, once it has signed in to the hub.
     */
    private ActivityCall incomingCall() throws Exception {
        String phone = Patients.newPhone();
        Patients.signUp(phone, Patients.PASSWORD, "Анна", "Петрова");
        Patients.signInThroughTheApp((ActivitySign) AppStart.launch(), phone);
        JSONObject consultation = DoctorSide.consultation(PSPreferences.getToken(app).access_token);
        doctor = new DoctorSide();
        doctor.invoke("CallingWithConsultation", 0, "Video", "v=0 doctor's offer", 1, consultation.getLong("Id"));
        List<Map<String, String>> pushes = Chat.push(consultation.getLong("UserId"));
        assertEquals("IncomingCall", pushes.get(pushes.size() - 1).get("EntityName"));
        Robolectric.setupService(PSFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("patient").setData(pushes.get(pushes.size() - 1)).build());

        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals("Видеозвонок врача", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Григорьев А. С.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        screen = Robolectric.buildActivity(ActivityCall.class, fullScreen).setup();
        ActivityCall call = screen.get();
        await(() -> ReflectionHelpers.<Boolean>getField(SignallingClient.getInstance(), "mSocketConnectedMsgReceived"));
        return call;
    }

    /** Runs the main looper, without moving its clock (the call screen's own ring timeout), until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 25000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theDoctorsCallRingsOnTheCallScreenAndTheDoctorsHangingUpClosesIt() throws Exception {
        ActivityCall call = incomingCall();

        assertNull("the call screen took the notification down", shadowOf(notifications).getNotification(101));
        AppStart.picture(call, "target/call-incoming.png");
        assertTrue(AppStart.shownText(call.getWindow().getDecorView()).contains("Григорьев А. С."));

        doctor.invoke("Stop");
        await(call::isFinishing);
    }

    @Test
    public void aPhoneCallTakenDuringTheDoctorsCallRejectsItAndTheDoctorHearsTheStop() throws Exception {
        ActivityCall call = incomingCall();

        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a ringing phone only lowers the ring", !call.isFinishing());
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(call.isFinishing());
        assertEquals("stopCall", doctor.next().getString("target"));
    }

    @Test
    public void aCallNobodyAnswersRingsOutOnBothSides() throws Exception {
        ActivityCall call = incomingCall();

        assertEquals("noAnswer", doctor.next().getString("target"));
        await(() -> AppStart.shownText(call.getWindow().getDecorView()).contains("Нет ответа"));
        AppStart.picture(call, "target/call-no-answer.png");
    }
}
