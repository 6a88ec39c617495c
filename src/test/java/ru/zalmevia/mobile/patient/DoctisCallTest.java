/*
 * Exercises DoctisCall the way a host app would: signing in by SNILS, opening a consultation's
 * chat and receiving a doctor's call through a push. A server is started, the patient's
 * consultation is fetched with a token from the clinic side's SNILS sign-in, and two doctor
 * messages are posted. DoctisCall then refreshes its own token and shows them in order. A
 * DoctorSide connection places a call, the latest push is passed to answerCallFromPush, and the
 * notification's full-screen intent starts the call screen, which must close when the doctor
 * stops.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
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

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.webrtc.DoctisCall;
import ru.zalmevia.mobile.webrtc.api.SignallingClient;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;
import ru.zalmevia.mobile.webrtc.ui.chat.ChatActivity;
import standin.Chat;
import standin.StandInServer;

/** The webrtc library's surface for a host app (DoctisCall), as the README's example calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctisCallTest {

    /**
     * Used both for the server-side sign-in and for DoctisCall, so both sides mean the same
     * patient.
     */
    private static final String SNILS = "112-233-445 95";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened during the test and closed in hangUp when set.
     */
    private DoctorSide doctor;
    /**
     * Built from the notification's intent; hangUp takes it through pause, stop and destroy.
     */
    private ActivityController<ActivityCall> screen;

    @After
    public void hangUp() {
        // The null checks let hangUp run even when the test fails before these are set; the call
        // screen goes down before the doctor's connection.
        if (screen != null) screen.pause().stop().destroy();
        if (doctor != null) doctor.close();
    }

    @Test
    public void aHostAppSignsInBySnilsShowsTheConsultationChatAndOpensTheCallScreenOfTheDoctorsCall() throws Exception {
        // The host app's patient, known to the server by SNILS, has a consultation the duty therapist has taken.
        StandInServer.start();
        // The token from the SNILS sign-in fetches the consultation, whose Id and UserId the rest
        // of the test needs.
        JSONObject consultation = DoctorSide.consultation(new JSONObject(DoctorSide.http("POST",
                "https://service.clinic.example:9000/tmc/clinic/api/v1/auth/by-snils", null,
                new JSONObject().put("Snils", SNILS).toString())).getString("token"));
        long id = consultation.getLong("Id");
        // Two doctor messages, posted in this order.
        DoctorSide.say(id, 100, "Здравствуйте! Я посмотрел ваши анализы.");
        DoctorSide.say(id, 100, "Давление измеряйте утром и вечером.");

        DoctisCall doctis = DoctisCall.getInstance(app, app.getPackageName()).setDeviceId("device-7").setSnils(SNILS);
        // A one-element array lets the callback record the instance it is handed; the wait ends
        // only when that is this same DoctisCall.
        DoctisCall[] signedIn = new DoctisCall[1];
        doctis.refreshToken(call -> signedIn[0] = call);
        Screens.waitFor(() -> signedIn[0] == doctis);

        doctis.openChat(SNILS, AppStart.launch());
        ChatActivity chat = Screens.open(ChatActivity.class);
        Screens.waitFor(() -> AppStart.shownText(chat.getWindow().getDecorView()).contains("Давление измеряйте утром и вечером."));
        String shown = AppStart.shownText(chat.getWindow().getDecorView());
        // The earlier message must be shown before the later one.
        assertTrue(shown.indexOf("Я посмотрел ваши анализы.") < shown.indexOf("Давление измеряйте"));
        AppStart.picture(chat, "target/doctis-chat.png");

        doctor = new DoctorSide();
        doctor.invoke("CallingWithConsultation", 0, "Audio", "v=0 doctor's offer", 1, id);
        // The pushes the server has sent to this user; the last one is the call's.
        List<Map<String, String>> pushes = Chat.push(consultation.getLong("UserId"));
        // Only the push's data map is passed on, wrapped in a Firebase RemoteMessage as a host's
        // messaging service would receive it.
        doctis.answerCallFromPush(new RemoteMessage.Builder("host").setData(pushes.get(pushes.size() - 1)).build());
        // Answering must post notification 101 on a channel named by the package plus .CALL.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals(app.getPackageName() + ".CALL", notification.getChannelId());
        // The full-screen PendingIntent's saved intent starts the call screen and carries the
        // model of an incoming call for this consultation.
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        PSCallModel call = (PSCallModel) fullScreen.getSerializableExtra(ActivityCall.EXTRA_MODEL);
        assertEquals(id, call.requestId);
        assertTrue(call.isIncoming);

        // Gives every media source a 1000 ms duration, so the shadow MediaPlayer can prepare
        // whatever the call screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        screen = Robolectric.buildActivity(ActivityCall.class, fullScreen).setup();
        // Waits on SignallingClient's private flag, so the doctor's Stop is sent only after the
        // socket is connected.
        Screens.waitFor(() -> ReflectionHelpers.<Boolean>getField(SignallingClient.getInstance(), "mSocketConnectedMsgReceived"));
        doctor.invoke("Stop");
        // The doctor's Stop must finish the call screen.
        Screens.waitFor(screen.get()::isFinishing);
    }
}
