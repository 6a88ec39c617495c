/*
 * Each test hands the app something from outside its screens and checks how it reacts. An SMS
 * broadcast carrying a raw PDU becomes a toast. Phone-state broadcasts reach CallReceiver's
 * listener. The redirect activity fires its stored intent only once. A receiver is looked up
 * through the package manager. The Play update check fails when no store is present. Analytics
 * events are caught by a Timber tree planted for the test. smsDeliverPdu builds the binary PDU
 * that the SMS test puts in its intent.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.ActivityCatchRedirect;
import ru.zalmevia.mobile.webrtc.receivers.CallReceiver;
import timber.log.Timber;

/**
 * What Android hands the app outside its screens, played as Android would: broadcasts to the receivers
 * that the manifest declares, the redirect activity, and Play's answer to the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The application Robolectric creates for the running test. Broadcasts and permission grants
     * go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anSmsThatArrivesIsShownWithItsSender() {
        // The intent carries the extras an SMS broadcast has: an array of PDUs and their format,
        // here 3gpp for GSM.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsDeliverPdu("79001234567", "Код 123456")})
                .putExtra("format", "3gpp");
        // Android's part: the telephony system, which holds BROADCAST_SMS, delivers it
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        // The sender comes back with a leading plus from the international type, and the UCS-2
        // text is decoded unchanged.
        assertEquals("senderNum: +79001234567, message: Код 123456", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneCallTakenDuringTheAppsCallRejectsItThroughTheReceiversListener() {
        List<String> heard = new ArrayList<>();
        // as ActivityCall sets it while its call runs
        new CallReceiver().setOnCallReceiverListener(new CallReceiver.OnCallReceiverListener() {
            @Override
            public void onCallStarted(Context context) {
                heard.add("reject");
            }

            @Override
            public void onIncomingCallReceived(Context context) {
                heard.add("ringing");
            }
        });

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        // Ringing gives onIncomingCallReceived and off-hook gives onCallStarted. Idle adds
        // nothing, and the order must match.
        assertEquals(Arrays.asList("ringing", "reject"), heard);
    }

    @Test
    public void theRedirectActivityStartsTheIntentLeftForItOnceThenOnlyCloses() {
        Intent left = new Intent(app, ActivityMain.class);
        // The intent is stored before the activity exists, and the activity picks it up when it is
        // created.
        ActivityCatchRedirect.setRedirectIntent(left);

        Activity first = Robolectric.buildActivity(ActivityCatchRedirect.class).setup().get();
        assertEquals(ActivityMain.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // A second start with nothing left for it starts nothing and finishes itself, which shows
        // the first start used up the stored intent.
        Activity second = Robolectric.buildActivity(ActivityCatchRedirect.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }

    @Test
    public void theSilentPushOfAppMetricaHasItsReceiver() {
        Intent silent = new Intent(app.getPackageName() + ".action.ymp.SILENT_PUSH_RECEIVE").setPackage(app.getPackageName());
        // Only the registration is checked: the first receiver matching the package-scoped action
        // must be SilentPushReceiver.
        assertEquals(SilentPushReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(silent, 0).get(0).activityInfo.name);
    }

    @Test
    public void withNoPlayStoreTheUpdateCheckFailsQuietlyAndTheScreenStays() throws Exception {
        // The test holds only for builds with the update check switched on.
        assertTrue(BuildConfig.CHECK_FOR_UPDATES_ENABLED);
        Activity shown = AppStart.launch();

        // A fresh update manager is asked directly. The task must fail with
        // ERROR_PLAY_STORE_NOT_FOUND.
        Task<?> check = AppUpdateManagerFactory.create(shown).getAppUpdateInfo();
        assertEquals(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND, ((InstallException) check.getException()).getErrorCode());
        // The failure leaves the sign-in screen in place: it is not finishing and no other
        // activity is started.
        assertTrue(shown instanceof ActivitySign);
        assertFalse(shown.isFinishing());
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    @Test
    public void withAnalyticsOffTheEventsOfTheStartAndTheSignInScreenGoThroughTheHelper() throws Exception {
        // The test holds only for builds with analytics off.
        assertFalse(BuildConfig.ANALYTICS_ENABLED);
        List<String> logged = new ArrayList<>();
        Timber.Tree log = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        };
        // Timber trees are global, so the tree is uprooted in finally. Later tests then never log
        // into this list, even when the launch throws.
        Timber.plant(log);
        try {
            AppStart.launch().findViewById(R.id.button_login).performClick();
        } finally {
            Timber.uproot(log);
        }
        // The logged list is the failure message, so a failing run shows what was actually
        // dispatched.
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList(
                "dispatched event: session start", "dispatched event: launch first time", "dispatched event: login button")));
    }

    /** Android's part: the phone's state changed, sent to the receivers of PHONE_STATE. */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from this international number, its text in UCS-2. */
    private static byte[] smsDeliverPdu(String number, String text) {
        // Fields follow the SMS-DELIVER order: service centre, first octet, originator length,
        // type, swapped digits, protocol, coding scheme, timestamp, user data length, then the
        // data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The originator length counts digits, not bytes: 11 for "79001234567".
        pdu.write(number.length());
        pdu.write(0x91); // international
        // An odd digit count is padded with F to fill the last semi-octet, so 11 digits become 12,
        // written as six bytes.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low digit first, so "79" becomes 0x97.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x62, 0x30, 0x71, 0x21, 0x00, 0x00, 0x21}, 0, 7); // 2026-03-17 12:00:00 +03:00
        // UCS-2 is written as UTF-16 big-endian, and the length byte counts octets: "Код 123456"
        // has 10 characters and gives 20.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
