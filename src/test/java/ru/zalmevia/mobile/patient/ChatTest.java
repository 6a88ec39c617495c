/*
 * Drives the consultation's chat tab in ActivityAnswer from the app's launch. The doctor's side is
 * played by DoctorSide calls, and the results are checked both on screen and in the server's chat
 * and push records. signedIn() must run before any DoctorSide call, since that is what produces
 * the access token those calls use. chat() opens the screen and waits for FragmentChat.
 * showsInOrder() and messages() poll until the screen or the server catches up. A further test
 * checks that PSImageView falls back to a cached image.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSBottomSheetDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabLayout;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentChat;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants.PSConstantsPermission;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;
import ru.zalmevia.mobile.webrtc.ui.PSImageView;
import ru.zalmevia.mobile.webrtc.utils.PSImageUtils;
import standin.Chat;
import standin.Consultations;

/** The chat with the doctor in the consultation's second tab, over PubNub against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /**
     * Robolectric's application for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The patient signed in as by ActivitySign; the token. */
    private String signedIn() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Петрова");
        return PSPreferences.getToken(app).access_token;
    }

    /** From the app's start, the consultation's screen on its chat tab. */
    private ActivityAnswer chat(long consultation) throws Exception {
        Activity main = AppStart.launch();
        ActivityAnswer.showActivity(main, consultation, false);
        ActivityAnswer answer = Screens.open(ActivityAnswer.class);
        Screens.waitForCalls();
        answer.<PSTabLayout>findViewById(R.id.tab_layout).getTab(ActivityAnswer.TAB_CHAT).performClick();
        Screens.fragment(answer, FragmentChat.class);
        return answer;
    }

    private static String shown(Activity activity) {
        return AppStart.shownText(activity.getWindow().getDecorView());
    }

    /** Waits until the screen shows these texts, in this order. */
    private static void showsInOrder(Activity activity, String... texts) throws InterruptedException {
        Screens.waitFor(() -> {
            String shown = shown(activity);
            // Each text is searched from where the previous one was found, not after it. A text
            // equal to the previous one therefore matches the same spot. For example, with "b"
            // first found at 5, the next text is searched from 5.
            int at = 0;
            for (String text : texts) {
                at = shown.indexOf(text, at);
                if (at < 0) return false;
            }
            return true;
        });
    }

    /**
     * Types into the message field and taps send. Idling the main looper runs the work the click
     * posts before the caller checks anything.
     */
    private static void send(ActivityAnswer answer, String text) throws InterruptedException {
        answer.<EditText>findViewById(R.id.chat_send_message_edit_text).setText(text);
        answer.findViewById(R.id.chat_send_message_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChatShowsTheHistoryTakesTextAndAFileAndShowsWhatTheDoctorSaysAndDeletesLive() throws Exception {
        // Both doctor messages are sent before the chat opens, so they reach the screen through
        // history rather than live.
        JSONObject consultation = DoctorSide.consultation(signedIn());
        long id = consultation.getLong("Id");
        DoctorSide.say(id, 100, "Здравствуйте, Анна!");
        DoctorSide.say(id, 100, "Опишите, пожалуйста, симптомы.");

        ActivityAnswer answer = chat(id);
        // The doctor's name line is expected above the doctor's messages.
        showsInOrder(answer, "Григорьев А. С.", "Здравствуйте, Анна!", "Опишите, пожалуйста, симптомы.");

        // Whitespace-only text is refused with a toast, and nothing is published: the server still
        // holds only the two doctor messages.
        send(answer, "  \n ");
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        assertEquals("empty text is not sent", 2, DoctorSide.chat(id).length());

        // Push count before sending. Each sent patient message is expected to add one push to the
        // doctor, so two sends give pushed + 2.
        int pushed = Chat.push(DoctorSide.ID).size();
        send(answer, "Болит голова третий день.");
        // Waiting for each message to reach the server before the next send keeps their order. The
        // second patient message is therefore at index 3, after two doctor messages and the first
        // patient message.
        Screens.waitFor(() -> messages(id) == 3);
        send(answer, "Температуры нет.");
        Screens.waitFor(() -> messages(id) == 4);
        JSONObject mine = DoctorSide.chat(id).getJSONObject(3);
        assertEquals("Температуры нет.", mine.getString("text"));
        assertEquals(100, mine.getInt("messageType"));
        assertEquals(consultation.getString("UserId"), mine.getString("userId"));
        Screens.waitFor(() -> Chat.push(DoctorSide.ID).size() == pushed + 2);
        List<Map<String, String>> pushes = Chat.push(DoctorSide.ID);
        // The latest push names this consultation as its EntityId.
        assertEquals(String.valueOf(id), pushes.get(pushes.size() - 1).get("EntityId"));

        // say returns the message's id, which delete needs.
        String advice = DoctorSide.say(id, 100, "Пейте больше воды.");
        showsInOrder(answer, "Температуры нет.", "Григорьев А. С.", "Пейте больше воды.");
        DoctorSide.delete(id, advice);
        // The deleted message's text disappears and a deletion placeholder shows in its place.
        Screens.waitFor(() -> !shown(answer).contains("Пейте больше воды.") && shown(answer).contains("Сообщение удалено"));

        // With storage permissions granted, tapping attach opens the bottom sheet rather than
        // asking for permissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        answer.findViewById(R.id.chat_attach_file_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PSBottomSheetDialog sheet = Screens.fragment(answer, PSBottomSheetDialog.class);
        ((ViewGroup) sheet.requireView()).getChildAt(2).performClick();
        // The file is written before the chooser result is delivered, so it exists when the app
        // reads the returned Uri.
        File analysis = new File(app.getCacheDir(), "analysis.pdf");
        Files.write(analysis.toPath(), "%PDF-1.4 blood test".getBytes());
        // Answers the chooser that the sheet started for a result with RESULT_OK and the file's
        // Uri.
        Intent chooser = shadowOf(answer).getNextStartedActivityForResult().intent;
        shadowOf(answer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(analysis)));
        Screens.waitForCalls();
        Screens.confirmDialog();
        // 6 messages: 2 doctor messages, 2 patient messages, the deleted advice (the deletion goes
        // on the side channel, so the main channel keeps it) and the file at index 5.
        Screens.waitFor(() -> messages(id) == 6);
        JSONObject file = DoctorSide.chat(id).getJSONObject(5);
        assertEquals(500, file.getInt("messageType"));
        AppStart.picture(answer, "target/chat.png");
    }

    @Test
    public void theChatsOfEarlierConsultationsWithTheSameDoctorShowBeforeTheCurrentOne() throws Exception {
        // The earlier consultation gets a message and is finished before the current one is
        // created with the same token and doctor.
        String token = signedIn();
        long earlier = DoctorSide.consultation(token).getLong("Id");
        DoctorSide.say(earlier, 100, "Анализ крови в норме.");
        Consultations.finish(earlier);
        long current = DoctorSide.consultation(token).getLong("Id");
        DoctorSide.say(current, 100, "Как вы себя чувствуете после лечения?");

        ActivityAnswer answer = chat(current);

        // The earlier consultation's message must appear above the current one's.
        showsInOrder(answer, "Анализ крови в норме.", "Как вы себя чувствуете после лечения?");
        AppStart.picture(answer, "target/chat-archived.png");
    }

    @Test
    public void aCallFromTheConsultationOpensTheCallScreenAfterThePermissionCheckAndItsOutcomeIsPostedInTheChat() throws Exception {
        JSONObject consultation = DoctorSide.consultation(signedIn());
        long id = consultation.getLong("Id");
        ActivityAnswer answer = chat(id);
        // On this maker's phones the chat checks the network without pinging (the JVM has no ping).
        ShadowBuild.setManufacturer("Meizu");
        // Granting the video call permissions lets the permission check pass, so the call screen
        // is started directly.
        shadowOf(app).grantPermissions(PSConstantsPermission.getListPermissionsVideoCall());

        // What the consultation's video button does.
        Screens.fragment(answer, FragmentChat.class).startVideoCall(true);

        // The call screen is started for a result, and the test replays that result below.
        ShadowActivity.IntentForResult started = shadowOf(answer).getNextStartedActivityForResult();
        assertEquals(ActivityCall.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityCall.RESULT_INTENT_VIDEO_CALL, started.requestCode);
        PSCallModel call = (PSCallModel) started.intent.getSerializableExtra(ActivityCall.EXTRA_MODEL);
        assertEquals("Video", call.callType);
        assertEquals(id, call.requestId);
        assertEquals(consultation.getJSONObject("DoctorInfo").getLong("PersonId"), call.opponentId);
        assertEquals(PSPreferences.getToken(app).access_token, call.token);

        // The call screen returns the call's length (65 s) as the result; a call nobody took returns 0.
        shadowOf(answer).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(ActivityCall.Properties.callResult, 65000L).putExtra(ActivityCall.Properties.callType, "Video"));
        // Each returned result posts one message. 65000 ms is 65 s, which is 1 min 5 s, so the
        // text is "(01:05) " with type 300. The zero-length result is posted with type 400.
        Screens.waitFor(() -> messages(id) == 1);
        shadowOf(answer).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(ActivityCall.Properties.callResult, 0L).putExtra(ActivityCall.Properties.callType, "Video"));
        Screens.waitFor(() -> messages(id) == 2);

        JSONObject held = DoctorSide.chat(id).getJSONObject(0), missed = DoctorSide.chat(id).getJSONObject(1);
        assertEquals(300, held.getInt("messageType"));
        assertEquals("(01:05) ", held.getString("text"));
        assertEquals(400, missed.getInt("messageType"));
    }

    @Test
    public void aReloadThatCannotFetchTheImageShowsTheCachedCopy() throws Exception {
        // Saves an 8×8 bitmap to internal storage under the same name as the URL's last segment.
        // That is the copy expected back when the fetch fails.
        PSImageUtils.saveToInternalStorage(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "avatar-8.png");
        PSImageView view = new PSImageView(app);
        // A one-element array, so the anonymous listener can write the outcome that the test
        // thread reads.
        Object[] result = {null};
        view.setOnPSImageViewListener(new PSImageView.OnPSImageViewListener() {
            @Override
            public void onPSImageViewImageLoaded(Bitmap bitmap, int position) {
                result[0] = bitmap;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        });
        // nothing listens on port 1, so the fetch fails
        view.setImageFromUrl("http://127.0.0.1:1/avatar-8.png", true);
        Screens.waitFor(() -> result[0] != null);
        // On failure the message shows what arrived instead, such as "error".
        assertTrue(String.valueOf(result[0]), result[0] instanceof Bitmap);
    }

    /**
     * Wraps the checked exceptions of DoctorSide.chat in AssertionError, so the count can be used
     * inside waitFor lambdas.
     */
    private static int messages(long consultation) {
        try {
            return DoctorSide.chat(consultation).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
