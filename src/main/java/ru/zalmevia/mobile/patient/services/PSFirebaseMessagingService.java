/*
 * Receives push tokens and push messages, and turns each message into screen refreshes or system
 * notifications. onNewToken stores the token and hands it to CifromedAPI. onMessageReceived first
 * passes every message to the analytics push SDK, drops it when no auth token is stored, and
 * otherwise reads the data map into showNotification. showNotification acts only for profiles in
 * the stored family list and switches on EntityName: request and chat events refresh the open
 * screen or notify through doShowNotificationWithActivityIntent, calendar events notify through
 * doShowNotification, and incoming calls post a call notification that mHandler cancels after
 * CALLEE_TIMEOUT. showMissedCallNotification is a static variant that needs only a Context.
 */
package ru.zalmevia.mobile.patient.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.push.firebase.MetricaMessagingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import ru.zalmevia.mobile.patient.ActivityAnswer;
import ru.zalmevia.mobile.patient.ActivityMain;
import ru.zalmevia.mobile.patient.ActivityRequestList;
import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.ktg.ActivityExamination;
import ru.zalmevia.mobile.patient.main.FragmentStartScreen;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.receivers.NotificationBroadcastReceiver;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;

import timber.log.Timber;

public class PSFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = PSFirebaseMessagingService.class.getSimpleName();

    /**
     * PendingIntent identity ignores extras, so the answer action gets its own request code and
     * cannot merge with the full-screen intent when both target the same activity under
     * FLAG_UPDATE_CURRENT.
     */
    static final int PENDING_INTENT_REQUEST_CODE = 0;
    static final int PENDING_INTENT_ANSWER_CALL_REQUEST_CODE = 1;

    static final int EVENT_MEDICINE_CODE = 1;
    static final int EVENT_APPOINTMENT_CODE = 2;
    /**
     * Milliseconds (15 s) after which the incoming-call notification with id 101 is cancelled.
     */
    static final int CALLEE_TIMEOUT = 15000;

    /**
     * Bound to the main looper, so the delayed cancel runs on the UI thread after
     * onMessageReceived has returned on its worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Saves the new token in PSPreferences first, then sends it through CifromedAPI's
     * UserProfile().Devices together with the "patientApp" label and the client platform from
     * PSApplication.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Timber.d("onNewToken(), token = " + token);
        PSPreferences.setFirebaseToken(this, token);
        CifromedAPI.getInstance(getApplicationContext())
                .UserProfile().Devices(token,"patientApp", PSApplication.getInstance().getClientPlatform(), null);
    }

    /**
     * processPush runs before the login check, so the analytics SDK sees every push, even while no
     * one is logged in.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("onMessageReceived()");

        MetricaMessagingService service = new MetricaMessagingService();
        service.processPush(this, remoteMessage);

        // A blank stored auth token, or the literal text "null", means no logged-in user, so the
        // message causes neither a notification nor a screen refresh.
        String lastToken = PSPreferences.getAuthToken(getApplicationContext());

        if (lastToken.isEmpty() || lastToken.equalsIgnoreCase("null")) {
            return;
        }

        // These keys form the payload contract: EntityName selects the branch in showNotification,
        // EntityId and ProfileId are parsed as longs, DateTime feeds generatePushBody, and any
        // missing key comes back as null.
        Map<String, String> data = remoteMessage.getData();

        String entityName = data.get("EntityName");
        String entityId = data.get("EntityId");
        String bodyText = data.get("Message");
        String titleText = data.get("Title");
        String userProfileString = data.get("ProfileId");
        String eventDateString = data.get("DateTime");

        System.out.println(entityName + "; " + entityId + "; " + bodyText);

        // When the message has a notification block, its title and body take precedence over the
        // Title and Message data fields; the full data map is passed either way because the call
        // branch reads its details from it.
        RemoteMessage.Notification firebaseNotification = remoteMessage.getNotification();
        if (firebaseNotification != null) {
            showNotification(entityName, entityId, firebaseNotification.getTitle(), firebaseNotification.getBody(), data, userProfileString, eventDateString);
        } else {
            showNotification(entityName, entityId, titleText, bodyText, data, userProfileString, eventDateString);
        }

    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        
    }

    /**
     * Decides per event what to refresh and what to post; all inputs are raw strings from the push
     * data, and extras is the whole data map used only by the call branch.
     */
    private void showNotification(final String eventName, String eventIdString,
                                  String titleText, String bodyText, Map<String, String> extras, String userProfileString, String eventDateString) {

        Context context = getApplicationContext();
        // A non-null instance steers request and chat events into the calendar-refresh branch,
        // which also posts a notification.
        FragmentStartScreen fragmentWithCalendars = FragmentStartScreen.getInstance();
        ArrayList<String> family = PSPreferences.getPreferenceKeyFamily(context);
        long selectedProfileId = PSProfile.getPreferenceProfileId(context);

        // A missing EntityId or ProfileId leaves -1; for ProfileId the family check below then
        // fails unless the stored list contains "-1".
        long eventId = -1;
        if(eventIdString != null) {
            eventId = Long.parseLong(eventIdString);
        }
        long userProfileId = -1;
        if(userProfileString != null) {
            userProfileId = Long.parseLong(userProfileString);
        }

        // A BaseActivity in the foreground reloads its counters for each message that reaches this
        // point, before the family filter, so this runs even for profiles that are later ignored.
        if (context != null) {
            Activity activity = ((PSApplication) context).getCurrentActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).requestCounters();
            }
        }

        Activity currentActivity = null;

        // getApplicationContext() is cast to PSApplication, so this code requires the app's
        // Application class to be PSApplication.
        PSApplication application = (PSApplication)context;

        ActivityAnswer activityAnswer = null;
        ActivityRequestList activityRequestList = null;
        ActivityExamination activityExamination = null;

        // Each of the three references stays null unless its screen is the current activity; they
        // decide whether an event refreshes that screen instead of notifying.
        if(application != null) {
            currentActivity = application.getCurrentActivity();
            if (currentActivity != null) {
                    
                if(currentActivity instanceof ActivityRequestList) {
                    activityRequestList = (ActivityRequestList)currentActivity;
                }
                if(currentActivity instanceof ActivityAnswer) {
                    activityAnswer = (ActivityAnswer)currentActivity;
                }
                if(currentActivity instanceof ActivityExamination) {
                    activityExamination = (ActivityExamination)currentActivity;
                }

            }
        }

        // Family entries are strings, so the parsed id is turned back into text: ProfileId "42"
        // parses to 42, becomes "42", and must be in the family list, or nothing is shown.
        if (family.contains(String.valueOf(userProfileId))) {

            assert eventName != null;
            // The four request kinds below share one path, which targets ActivityAnswer for the
            // request id.
            switch (eventName) {
                case "Request":
                case "AfterRequest":
                case "BeforeRequest":
                case "LockRequest":

                    Intent intent = new Intent(context, ActivityAnswer.class);
                    intent.putExtra("EXTRA_REQUEST_ID", eventId);
                    intent.putExtra("EXTRA_FROM_PUSH_NOTIFICATION", true);

                    //Если пуш по визиту с которым сейчас работаем (ActivityAnswer открыт)
                    if (activityAnswer != null && activityAnswer.getRequest() != null && activityAnswer.getRequest().Id == eventId) {
                        // The open ActivityAnswer already shows this request, so it reloads itself
                        // and no notification is posted.
                        activityAnswer.updateState(true);
                    } else {
                        //Если на активити фрагмент событий
                        if (fragmentWithCalendars != null) {
                            //Если по текущему пользователю
                            if (userProfileId == selectedProfileId) {
                                fragmentWithCalendars.updateNextEventsCalendar();
                            } else {
                                //По другому пользователю из наследников
                                fragmentWithCalendars.updateFamilyMemberEvents(userProfileId);
                            }
                            // A notification is still posted after the fragment refresh, and this
                            // break leaves the switch at once, so the request-list checks are
                            // skipped.
                            doShowNotificationWithActivityIntent(intent, (int) eventId, context, titleText, bodyText, userProfileId);
                            break;
                        }
                        else if(activityRequestList != null) {
                           // An open request list for the selected profile is refreshed on its UI
                           // thread instead of posting a notification.
                           if(userProfileId == selectedProfileId) {
                               activityRequestList.runOnUiThread(activityRequestList::updateState);
                            }
                            //Если ушел пуш по другой анкете то не дергаем обновление ActivityRequestList
                            else {
                                doShowNotificationWithActivityIntent(intent, (int) eventId, context, titleText, bodyText, userProfileId);
                            }
                        }
                        else {
                            // No matching screen is open, so the user only gets a notification;
                            // (int) eventId serves as both notification id and PendingIntent
                            // request code, so a newer push about the same request replaces the
                            // older one.
                            doShowNotificationWithActivityIntent(intent, (int) eventId, context, titleText, bodyText, userProfileId);
                        }
                    }
                    break;

                // Routed like request events, but the intent opens ActivityAnswer on tab 1 flagged
                // as a push message, and when that request is already open nothing happens at all.
                case "ChatRequest":
                    intent = new Intent(context, ActivityAnswer.class);
                    intent.putExtra("EXTRA_REQUEST_ID", eventId);
                    intent.putExtra("EXTRA_ACTIVE_TAB", 1);
                    intent.putExtra("EXTRA_IS_PUSH_MESSAGE", true);

                    //Если пуш по визиту с которым сейчас работаем (ActivityAnswer открыт)
                    if (activityAnswer != null && activityAnswer.getRequest() != null && activityAnswer.getRequest().Id == eventId) {
                        // ничего не делаем
                    } else {
                        //Если на активити фрагмент событий
                        if (fragmentWithCalendars != null) {
                            //Если по текущему пользователю
                            if (userProfileId == selectedProfileId) {
                                fragmentWithCalendars.updateNextEventsCalendar();
                            } else {
                                //По другому пользователю из наследников
                                fragmentWithCalendars.updateFamilyMemberEvents(userProfileId);
                            }
                            doShowNotificationWithActivityIntent(intent, (int) eventId, context, titleText, bodyText, userProfileId);
                            break;
                        }
                        else if(activityRequestList != null) {
                            if(userProfileId == selectedProfileId) {
                                activityRequestList.runOnUiThread(activityRequestList::updateState);
                            }
                            //Если ушел пуш по другой анкете то не дергаем обновление ActivityRequestList
                            else {
                                doShowNotificationWithActivityIntent(intent, (int) eventId, context, titleText, bodyText, userProfileId);
                            }
                        }
                        else {
                            doShowNotificationWithActivityIntent(intent, (int) eventId, context, titleText, bodyText, userProfileId);
                        }
                    }
                    break;

                // The calendar is refreshed only for the selected profile, while the reminder is
                // posted for any family member, with no tap action and a clock-based id so
                // reminders stack rather than replace one another.
                case "EventAppointment":
                    if (fragmentWithCalendars != null) {
                        if (userProfileId == selectedProfileId) {
                            fragmentWithCalendars.updateNextEventsCalendar();
                        }
                    }
                    doShowNotification(titleText, generatePushBody(eventDateString, bodyText), generateRandomId());

                    break;

                // Same as appointments, except the body is shown as sent, without date
                // substitution.
                case "EventMedicine":

                    if (fragmentWithCalendars != null) {
                        if (userProfileId == selectedProfileId) {
                            fragmentWithCalendars.updateNextEventsCalendar();
                        }
                    }
                    doShowNotification(titleText, bodyText, generateRandomId());
                    break;

                // Builds the call description from the data map; the access token comes from
                // stored preferences, and requestId stays 0 when RequestId is absent.
                case "IncomingCall": {

                    Log.d(TAG, "IncomingCall");
                    PSCallModel psCallModel = new PSCallModel();

                    psCallModel.sessionId = extras.get("SessionId");
                    psCallModel.token = PSPreferences.getToken(getApplicationContext()).access_token;
                    psCallModel.callType = extras.get("CallType");
                    psCallModel.firstName = extras.get("FirstName");
                    psCallModel.lastName = extras.get("LastName");
                    psCallModel.middleName = extras.get("MiddleName");
                    psCallModel.avatarURL = extras.get("Avatar");
                    psCallModel.requestId = 0L;
                    psCallModel.isIncoming = true;
                    if (extras.get("RequestId") != null) {
                        psCallModel.requestId = Long.valueOf(extras.get("RequestId"));
                    }
                    psCallModel.requestedUser = userProfileId;

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    String callerName = PSStringUtils.getShortFio(psCallModel.firstName,psCallModel.middleName, psCallModel.lastName);

                    // On Android 8.0 and later the call appears as a full-screen notification with
                    // answer and cancel actions; on older versions ActivityCall is started
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        Intent fullScreenIntent = ActivityCall.getLaunchIntent(context, psCallModel);

                        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE,
                                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The answer intent carries id 101, the same id that is posted below and
                        // cancelled by the timeout.
                        Intent angryIntent = ActivityCall.getLaunchIntentCallAnswered(context, psCallModel);
                        int notificationId = 101;
                        angryIntent.putExtra("notificationId", notificationId);
                        PendingIntent answerPendingIntent = PendingIntent.getActivity(this,
                                PENDING_INTENT_ANSWER_CALL_REQUEST_CODE, angryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The cancel action is a broadcast to NotificationBroadcastReceiver,
                        // carrying the same notification id so the receiver can target it.
                        Intent cancelIntent = new Intent(this, NotificationBroadcastReceiver.class);
                        cancelIntent.putExtra("notificationId", notificationId);
                        PendingIntent cancelPendingIntent =
                                PendingIntent.getBroadcast(this, 0, cancelIntent, 0);


                        // setOngoing keeps the call from being swiped away, setFullScreenIntent
                        // lets the system raise the call screen, and the title picks the video or
                        // audio string by CallType compared without case.
                        Notification notification =
                                new NotificationCompat.Builder(this, "ru.medotrade.mobile.patientdoctis.CALL")
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(psCallModel.callType.equalsIgnoreCase("Video") ?
                                                getString(R.string.video_call_doctis) : getString(R.string.audio_call_doctis))
                                        .setContentText(callerName)
                                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                        .setCategory(NotificationCompat.CATEGORY_CALL)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                                        .setOngoing(true)
                                        .setAutoCancel(true)
                                        .addAction(R.mipmap.ic_launcher, getString(R.string.answer),
                                                answerPendingIntent)
                                        .addAction(R.mipmap.ic_launcher, getString(R.string.cancel),
                                                cancelPendingIntent)
                                        .setFullScreenIntent(fullScreenPendingIntent, true)
                                        .build();

                        // The fixed id means a second incoming call replaces the first call
                        // notification instead of adding another.
                        final int callNotificationId = 101;
                        mNotificationManager.notify(callNotificationId, notification);


                    } else {
                        ActivityCall.showActivity(context, psCallModel);
                    }

                    // On every Android version, notification id 101 is cancelled on the main
                    // thread after CALLEE_TIMEOUT (15000 ms), which removes an unanswered ringing
                    // call.
                    final int callNotificationId = 101;

                    Runnable updateRunnable = () -> {
                        Log.d(TAG, "Remove call notification Handler timeout");
                        mNotificationManager.cancel(callNotificationId);
                    };
                    mHandler.postDelayed(updateRunnable, CALLEE_TIMEOUT);

                    // A running ActivityExamination has its recording paused on its UI thread when
                    // a call arrives.
                    if(activityExamination != null) {
                        activityExamination.runOnUiThread(activityExamination::pauseRecording);
                    }

                    break;
                }

                // Any other EntityName opens ActivityMain under id 0, so each such push reuses
                // notification 0 and its PendingIntent, replacing the previous one.
                default:
                    intent = new Intent(context, ActivityMain.class);
                    doShowNotificationWithActivityIntent(intent, 0, context, titleText, bodyText, userProfileId);
                    break;
            }

        }
    }

    /**
     * Posts a missed-chat-message notification that opens ActivityAnswer on tab 1 for requestId;
     * (int) requestId is both request code and notification id, the same scheme the request pushes
     * use, so it replaces an earlier push about that request.
     */
    public static void showMissedCallNotification(Context context,
                                                        long requestId, String missedMessage, long userProfileFirebaseId) {

        String lastToken = PSPreferences.getAuthToken(context);
        // Without a stored auth token no notification is posted.
        if (lastToken.isEmpty()) {
            return;
        }

        Intent intent = new Intent(context, ActivityAnswer.class);
        intent.putExtra("EXTRA_REQUEST_ID", requestId);
        intent.putExtra("EXTRA_ACTIVE_TAB", 1);
        intent.putExtra("EXTRA_IS_PUSH_MESSAGE", true);

        // A negative id means no profile, so PROFILE_ID_EXTRA is left off the intent.
        if (userProfileFirebaseId > -1) {
            intent.putExtra("PROFILE_ID_EXTRA", userProfileFirebaseId);
        }

        // This ensures that navigating backward from the Activity leads out of
        // the app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack
        stackBuilder.addParentStack(ActivityAnswer.class);
        // addParentStack follows each activity's manifest-declared parent, so Back from the opened
        // screen walks through those parents.
        stackBuilder.addParentStack(ActivityRequestList.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);

        // Gets a PendingIntent containing the entire back stack
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        (int) requestId,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        // Android 8.0 and later require a channel id; older versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(context, "ru.medotrade.mobile.patientdoctis.PUSH");
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setSmallIcon(R.drawable.ic_push)
                .setContentTitle(context.getResources().getString(R.string.chat_missed_message))
                .setContentText(missedMessage)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL);


        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds an anonymous Notification object from the builder, and
        // passes it to the NotificationManager
        assert mNotificationManager != null;
        mNotificationManager.notify((int) requestId,
                mBuilder.build());
    }

    /**
     * Shared poster for request, chat and default pushes: it stamps PROFILE_ID_EXTRA, wraps the
     * intent with its parent back stack, uses requestId as both request code and notification id,
     * and posts on the push channel with DEFAULT_ALL sound, vibration and lights.
     */
    private void doShowNotificationWithActivityIntent(Intent intent,
                                                      int requestId, Context context, String notificationTitle, String notificationText, long userProfileFirebaseId) {

        String lastToken = PSPreferences.getAuthToken(context);
        if (lastToken.isEmpty()) {
            return;
        }

        intent.putExtra("PROFILE_ID_EXTRA", userProfileFirebaseId);

        // This ensures that navigating backward from the Activity leads out of
        // the app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack
        stackBuilder.addParentStack(ActivityAnswer.class);
        stackBuilder.addParentStack(ActivityRequestList.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Gets a PendingIntent containing the entire back stack
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        requestId,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, "ru.medotrade.mobile.patientdoctis.PUSH");
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }


        mBuilder.setSmallIcon(R.drawable.ic_push)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL);


        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds an anonymous Notification object from the builder, and
        // passes it to the NotificationManager
        assert mNotificationManager != null;
        mNotificationManager.notify(requestId,
                mBuilder.build());
    }

    /**
     * Posts a notification with no tap action, using the caller's id; the sound is set explicitly
     * and FLAG_AUTO_CANCEL is also ORed onto the built Notification.
     */
    private void doShowNotification(String notificationTitle, String notificationMessage, int notificationId) {

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, "ru.medotrade.mobile.patientdoctis.PUSH");
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }


        mBuilder.setSmallIcon(R.drawable.ic_push)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setSound(sound); //При показе push-сообщения добавить звук

       android.app.Notification notification = mBuilder.build();
       notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds an anonymous Notification object from the builder, and
        // passes it to the NotificationManager
        assert mNotificationManager != null;
        mNotificationManager.notify(notificationId,
                notification);
    }

    /**
     * Converts the server DateTime to device-local time and puts it into the message: 09:30 UTC on
     * a device at UTC+3 formats as day.month then 12:30; only the exact text "[DATE],[TIME]",
     * comma included, is replaced.
     */
    private String generatePushBody(String eventDateString, String bodyText) {
        Calendar eventTimeCalendar = PSDateUtils.dateStringToCalendar(eventDateString, "yyyy-MM-dd'T'HH:mm:ssZ");
        eventTimeCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        // Switching to the device zone before formatting makes the formatted fields local time.
        eventTimeCalendar.setTimeZone(tz);
        String dateTime = PSDateUtils.calendarToDateString(eventTimeCalendar, "dd.MM HH:mm");
        bodyText = bodyText.replace("[DATE],[TIME]", dateTime);
        return bodyText;
    }

    /**
     * The id is the low 32 bits of the millisecond clock, so reminders posted in different
     * milliseconds get different ids.
     */
    private int generateRandomId() {
        return (int) System.currentTimeMillis();
    }
}
