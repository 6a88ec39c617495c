/*
 * Keeps one shared entry point for incoming doctor calls. getInstance stores the first context and
 * package name, and setDeviceId and setSnils fill the identity that refreshToken sends to get a
 * bearer token. That token is passed to ApiFactory and copied into each incoming call.
 * answerCallFromPush turns an incoming-call push into a call model, then either posts a
 * full-screen call notification with answer and cancel actions or opens the call screen directly,
 * and schedules the notification's removal. Call the setters before refreshToken, and refreshToken
 * before a push arrives, or null values are sent and stored.
 */
package ru.zalmevia.mobile.webrtc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.disposables.Disposable;

import java.util.Map;

import ru.zalmevia.mobile.webrtc.api.ApiFactory;
import ru.zalmevia.mobile.webrtc.api.repository.RepositoryProvider;
import ru.zalmevia.mobile.webrtc.models.AuthBySnilsModel;
import ru.zalmevia.mobile.webrtc.models.DeviceInfo;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.receivers.NotificationBroadcastReceiver;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;
import ru.zalmevia.mobile.webrtc.ui.chat.ChatActivity;
import ru.zalmevia.mobile.webrtc.utils.NotificationUtils;
import ru.zalmevia.mobile.webrtc.utils.StringUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DoctisCall {
    private static final String TAG = DoctisCall.class.getSimpleName();

    public static final String CLIENT_PLATFORM = "AndroidMyHealth";
    public static final String APPLICATION_TYPE = "patientApp";
    // The one shared instance; it keeps the Context given to the first getInstance call.
    @SuppressLint("StaticFieldLeak")
    private static DoctisCall instance;

    private OnGotTokenListener onGotTokenListener;
    // Bearer token from the last successful refreshToken; null until one succeeds, and copied into
    // each incoming call model.
    private String token;
    // Notification channel id, the package name plus ".CALL", e.g. "com.app.package.CALL".
    private String channelCallId;
    private Context context;

    // Pending auth request, kept so that a new refreshToken can cancel it first.
    private Disposable authBySnilsDisposable;

    // A single handler is shared by all calls, so a newer call can clear the older call's removal
    // timer.
    private final Handler callTimeoutHandler = new Handler(Looper.getMainLooper());

    // Distinct request codes keep the full-screen and answer activity PendingIntents from being
    // matched as one, even if their intents compare equal.
    static final int PENDING_INTENT_REQUEST_CODE = 0;
    static final int PENDING_INTENT_ANSWER_CALL_REQUEST_CODE = 1;
    // How long, in milliseconds, an incoming call notification is kept before it is cancelled.
    static final int CALLEE_TIMEOUT = 15000;

    private String snils;
    private String deviceId;

    /**
     * Возвращает инстанс Doctis Call
     *
     * @param context       контекст
     * @param packageName   имя пакета приложения (com.app.package)
     */
    public static DoctisCall getInstance(Context context, String packageName) {
        // Only the first call sets the context and channel id; later calls return the same
        // instance and ignore their arguments, even a different packageName.
        if (instance == null) {
            instance = new DoctisCall();
            instance.context = context;
            instance.channelCallId = packageName + ".CALL";

            // On API 26 and above NotificationUtils is built with the same context and package
            // name, once, when the instance is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                new NotificationUtils(context, packageName);
            }
        }

        return instance;
    }

    // Returns this so calls can be chained; refreshToken reads the value, so set it before that
    // call.
    public DoctisCall setDeviceId(String deviceId) {
        this.deviceId = deviceId;

        return this;
    }

    // Returns this for chaining; read by the next refreshToken as the request's Snils.
    public DoctisCall setSnils(String snils) {
        this.snils = snils;

        return this;
    }

    public String getSnils() {
        return snils;
    }

    /**
     * Метод пере-запрашивает токен авторизации
     * @param listener слушатель
     */
    public void refreshToken(OnGotTokenListener listener) {
        // Cancels a request still in flight, so an older, slower response cannot overwrite the
        // token from this one.
        if (authBySnilsDisposable != null && !authBySnilsDisposable.isDisposed()) {
            authBySnilsDisposable.dispose();
        }

        // Request body: the device id and snils set earlier (null if never set), plus the fixed
        // application type and platform.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.DeviceId = deviceId;
        deviceInfo.ApplicationType = APPLICATION_TYPE;
        deviceInfo.ClientPlatform = CLIENT_PLATFORM;

        AuthBySnilsModel authBySnilsModel = new AuthBySnilsModel();
        authBySnilsModel.DeviceInfo = deviceInfo;
        authBySnilsModel.Snils = snils;

        // Errors are only logged; the listener is not called then, and the previous token stays.
        authBySnilsDisposable = RepositoryProvider
                .provideRepository()
                .authBySnils(authBySnilsModel)
                .subscribe(tokenResponse -> {
                            // The token is stored and the ApiFactory service rebuilt before the
                            // listener runs, so the listener's own requests already carry the new
                            // token.
                            token = tokenResponse.getToken();
                            ApiFactory.reCreateService(token);
                            if (listener != null) {
                                listener.onGotToken(this);
                            }
                        },
                        throwable -> Log.d(TAG, "e = " + throwable.getMessage()));
    }

    /**
     * Метод, вызываемый при приёме пуш сообщения.
     *
     * @param message Пуш сообщение
     */
    public void answerCallFromPush(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String entityName = data.get("EntityName");
        String expected = "IncomingCall";
        // A push whose EntityName is missing or is not "IncomingCall" is ignored.
        if (entityName != null && entityName.equals(expected)) {
            String profileId = data.get("ProfileId");
            // -1 marks a push with no ProfileId.
            long requestedUser = -1;
            if (profileId != null) {
                requestedUser = Long.parseLong(profileId);
            }

            PSCallModel call = new PSCallModel();
            call.sessionId = data.get("SessionId");
            // Whatever token refreshToken last stored, or null if none has succeeded yet.
            call.token = token;
            call.callType = data.get("CallType");
            call.firstName = data.get("FirstName");
            call.lastName = data.get("LastName");
            call.middleName = data.get("MiddleName");
            call.avatarURL = data.get("Avatar");
            // requestId stays 0 unless the push carries RequestId.
            call.requestId = 0L;
            call.isIncoming = true;
            boolean RequestId = data.get("RequestId") != null;
            if (RequestId) {
                call.requestId = Long.parseLong(data.get("RequestId"));
            }
            call.requestedUser = requestedUser;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id, so a new call's notification replaces the previous one; the answer and
            // cancel actions carry it so the notification can be removed.
            final int notificationId = 101;
            final String fio = StringUtils.getShortFio(call.firstName, call.middleName, call.lastName);

            // Before API 26 the call screen is opened directly instead of posting a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = ActivityCall.getLaunchIntent(context, call);
                PendingIntent contentIntent = PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent callAnsweredIntent = ActivityCall.getLaunchIntentCallAnswered(context, call);
                callAnsweredIntent.putExtra("notificationId", notificationId);
                PendingIntent answerPendingIntent = PendingIntent.getActivity(context, PENDING_INTENT_ANSWER_CALL_REQUEST_CODE,
                        callAnsweredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent buttonIntent = new Intent(context, NotificationBroadcastReceiver.class);
                buttonIntent.putExtra("notificationId", notificationId);
                // Broadcast to NotificationBroadcastReceiver with the notification id; as a
                // broadcast it does not clash with the activity PendingIntent that also uses
                // request code 0.
                PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, buttonIntent, 0);

                // The title uses the video string when CallType equals "Video" in any case, e.g.
                // "video" or "VIDEO", and the audio string otherwise; the full-screen intent opens
                // the call screen.
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelCallId)
                        .setSmallIcon(R.drawable.ic_doctis_incoming_call)
                        .setContentTitle(call.callType.equalsIgnoreCase("Video")
                                ? context.getString(R.string.video_call) : context.getString(R.string.audio_call))
                        .setContentText(fio)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .addAction(R.drawable.ic_doctis_incoming_call, context.getString(R.string.answer), answerPendingIntent)
                        .addAction(R.drawable.ic_doctis_incoming_call, context.getString(R.string.cancel), cancelPendingIntent)
                        .setFullScreenIntent(contentIntent, true);
                notificationManager.notify(notificationId, notification.build());

            } else {
                ActivityCall.showActivity(context, call);
            }

            // After CALLEE_TIMEOUT (15000 ms, so 15 s) the notification is removed on the main
            // thread. This also runs before API 26, where no notification was posted.
            // A timer left from an earlier call push is dropped, so only the newest call's timer runs.
            Runnable r = () -> notificationManager.cancel(notificationId);
            callTimeoutHandler.removeCallbacksAndMessages(null);
            callTimeoutHandler.postDelayed(r, CALLEE_TIMEOUT);
        }
    }

    /**
     * Открывает чат
     *
     * @param snils СНИЛС пациента
     */
    public void openChat(String snils, Context context) {
        // Uses the context passed in, not the stored one; the snils goes under the extra key
        // "Snils extra".
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("Snils extra", snils);
        context.startActivity(intent);
    }

    /**
     * Колбэк, вызываемый, когда пользователь получил новый токен
     */
    public interface OnGotTokenListener {
        /**
         * Вызывается, когда получен новый токен
         * @param doctisCall Doctis Call
         */
        void onGotToken(DoctisCall doctisCall);
    }
}
