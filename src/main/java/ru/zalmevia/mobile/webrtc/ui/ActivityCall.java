/*
 * Runs one audio or video call screen over WebRTC, with a signalling client carrying offers,
 * answers, ICE candidates and stop, busy and no-answer events. The launch intent supplies a
 * serialized call model, and its isIncoming flag picks the path. An outgoing call checks
 * permissions, builds the media stack and opens signalling; once connected it creates the peer
 * connection and sends an offer. An incoming call opens signalling first, builds media only when
 * the user answers, and creates its peer and answer when the remote offer arrives. Signalling and
 * peer callbacks are moved onto the UI thread, the ICE candidate lists and answer flag are shared
 * under the activity's lock, and all WebRTC objects are released in onDestroy.
 */
package ru.zalmevia.mobile.webrtc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.api.SignallingClient;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.observers.CustomPeerConnectionObserver;
import ru.zalmevia.mobile.webrtc.observers.CustomSdpObserver;
import ru.zalmevia.mobile.webrtc.receivers.CallReceiver;
import ru.zalmevia.mobile.webrtc.receivers.NotificationBroadcastReceiver;
import ru.zalmevia.mobile.webrtc.utils.PSProximitySensor;
import ru.zalmevia.mobile.webrtc.utils.StringUtils;

/**
 * Activity for Video/Audio Call
 */
@SuppressWarnings("deprecation")
public class ActivityCall extends AppCompatActivity implements SignallingClient.SignalingInterface {
    private static final String TAG = "ActivityCall";
    private PSCallModel mPSCallModel;
    public Context mContext;
    public String mToken;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private SurfaceViewRenderer localVideoView;
    private VideoTrack localVideoTrack;
    private SurfaceViewRenderer remoteVideoView;
    private VideoCapturer mVideoCapturerAndroid;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection localPeer;
    /**
     * Replaced with a fresh list by getIceServers, which initWebRtc calls before any peer
     * connection exists; createPeerConnection builds its configuration from this list.
     */
    List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    private PSProximitySensor mPSProximitySensor;
    private PSCaller psCaller;
    private String mCallType;
    /**
     * Call duration in milliseconds: countTime adds 1000 each second on the UI thread, and
     * setCallResult reports it and then sets it back to zero.
     */
    private long mTimeElapsed;
    /**
     * Holds CallStatus.incoming or CallStatus.outgoing, derived from the model's isIncoming flag;
     * isIncomingCall compares against it.
     */
    private int mMode;
    private long mRequestId;
    private String mFIO;
    public static final String NOTIFICATION_ID_EXTRA = "notificationId";
    public static final String IS_ANSWERED_FROM_NOTIFICATION_EXTRA = "IS_ANSWERED_FROM_NOTIFICATION_EXTRA";
    public static final String EXTRA_MODEL = "EXTRA_MODEL";
    public static final int RESULT_INTENT_VIDEO_CALL = 301;
    private boolean mAnswered;
    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult treats a result
     * carrying any other code like a denial.
     */
    final int ALL_PERMISSIONS_CODE = 1;
    /**
     * Local ICE candidates produced on an outgoing call before the answer arrives;
     * onAnswerReceived sends them and swaps in an empty list. Guarded by the activity's monitor
     * together with mAnswerReceived.
     */
    private ArrayList<IceCandidate> mListIceCandidates = new ArrayList<>();
    /**
     * Remote candidates that arrive in an array before localPeer exists; onOfferReceived adds them
     * to the peer after setting the remote description and then replaces the list.
     */
    private ArrayList<IceCandidate> mListIceCandidatesReceived = new ArrayList<>();
    private CallReceiver mCallReceiver;
    private Timer mTimer;
    /**
     * Bound to the thread that constructs the activity, the main thread, so the delayed second
     * offer in doCall runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * False until one second after the first offer is created; while it is false, a created offer
     * is applied locally but not sent over signalling.
     */
    private boolean mFirstOfferCreated;
    /**
     * Set on the UI thread when an outgoing call's connection drops, so later offers go out
     * through resendOffer instead of starting a new call.
     */
    private boolean mWasDisconnected;
    /**
     * Tells the peer's ICE callback whether to send a candidate now or postpone it; reset in
     * createPeerConnection and set in onAnswerReceived, in both places under the activity's lock.
     */
    private boolean mAnswerReceived;

    /**
     * These annotation types only hold constants, since their fields are implicitly public static
     * final; these two values are what mMode holds.
     */
    public @interface CallStatus {
        int incoming = 1;
        int outgoing = 2;
    }

    /**
     * Intent extra keys; in this file only callResult and callType are used, as keys of the result
     * intent.
     */
    public @interface Properties {
        String checkPermissions = "mCheckPermissions";
        String token = "Token";
        String session = "Session";
        String opponentId = "OpponentId";
        String callResult = "callResult";
        String busyStatusResult = "busyStatusResult";
        String mode = "Mode";
        String callType = "CallType";
        String requestId = "RequestId";
        String firstName = "FirstName";
        String middleName = "MiddleName";
        String lastName = "LastName";
        String avatar = "Avatar";
    }

    /**
     * Call type strings; the code compares them with equalsIgnoreCase, so "video" and "Video" both
     * select the video path.
     */
    public @interface CallType {
        String Audio = "Audio";
        String Video = "Video";
    }

    /**
     * The context must be an AppCompatActivity because of the cast; the result comes back to it
     * under request code 301 (RESULT_INTENT_VIDEO_CALL).
     */
    public static void showActivityForResult(Context context, PSCallModel model) {
        Intent intent = new Intent(context, ActivityCall.class);
        intent.putExtra(EXTRA_MODEL, model);
        ((AppCompatActivity) context).startActivityForResult(intent, RESULT_INTENT_VIDEO_CALL);
    }

    public static void showActivity(Context aContext, PSCallModel model) {
        ActivityCall.startActivity(aContext, model);
    }

    private static void startActivity(Context aContext, PSCallModel model) {
        aContext.startActivity(getLaunchIntent(aContext, model));
    }

    public static Intent getLaunchIntent(Context aContext, PSCallModel model) {
        Intent intent = new Intent(aContext, ActivityCall.class);
        // FLAG_ACTIVITY_SINGLE_TOP keeps a second launch from stacking a new call screen when this
        // activity is already on top of the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_MODEL, model);
        return intent;
    }

    public static Intent getLaunchIntentCallAnswered(Context aContext, PSCallModel model) {
        Intent intent = getLaunchIntent(aContext, model);
        // The extra is read in init, to show the connected layout at once, and in onConnected, to
        // answer automatically once signalling is up.
        intent.putExtra(IS_ANSWERED_FROM_NOTIFICATION_EXTRA, true);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        Intent intent = getIntent();
        // The launch intent must carry a PSCallModel under EXTRA_MODEL; the following lines
        // dereference it without a null check.
        mPSCallModel = (PSCallModel) intent.getSerializableExtra(EXTRA_MODEL);
        mToken = mPSCallModel.token;
        mCallType = mPSCallModel.callType;
        mMode = mPSCallModel.isIncoming ? CallStatus.incoming : CallStatus.outgoing;
        // This screen now shows the incoming call, so the separate incoming-call notification is
        // dismissed before anything else.
        if (isIncomingCall()) {
            removeCallNotification();
        }
        // These window flags are added before super.onCreate; on KITKAT and later they let the
        // content draw under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        super.onCreate(savedInstanceState);

        // Keeps the screen on and lets the call appear above the lock screen and wake the device,
        // so a call arriving while locked is still visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_video_call);
        // An incoming call builds only the UI here and asks for permissions when answered; an
        // outgoing call needs them before init, and if they must be requested, init runs later
        // from onRequestPermissionsResult.
        if (isIncomingCall()) {
            init();
        } else {
            if (checkOrRequestPermissions()) {
                init();
            }
        }
    }

    private boolean checkOrRequestPermissions() {
        // Returns true only when each needed permission is already granted. Because && binds
        // tighter than ||, the camera is checked only for video calls, while audio, audio-settings
        // and phone-state permissions are checked for both types. On false it starts an
        // asynchronous request and the caller must wait for onRequestPermissionsResult.
        if (isVideoCall() && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions;
            // The camera is listed last so that grantResults index 3 is the camera result checked
            // in onRequestPermissionsResult.
            if (isVideoCall()) {
                permissions = new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA};
            } else {
                permissions = new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.READ_PHONE_STATE};
            }
            ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS_CODE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permissionsLength;
        // The expected result count mirrors the arrays built in checkOrRequestPermissions: 4 for
        // video, 3 for audio. A cancelled prompt delivers an empty array, which fails the length
        // check and is handled as a denial.
        if (isVideoCall()) {
            permissionsLength = 4;
        } else {
            permissionsLength = 3;
        }
        if (requestCode == ALL_PERMISSIONS_CODE &&
                grantResults.length == permissionsLength &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                (!isVideoCall() || (grantResults[3] == PackageManager.PERMISSION_GRANTED))) {
            // Incoming: the request came from the answer button or from onConnected, so the media
            // stack is built and the call answered. Outgoing: the request came from onCreate, so
            // init runs now.
            if (isIncomingCall()) {
                initWebRtc();
                setVolumeControlSet(mCallType);
                doCallerAnswer();
            } else {
                init();
            }
        } else {
            // A denied incoming call is rejected over signalling; a denied outgoing call only
            // closes the screen.
            if (isIncomingCall()) {
                doCallerReject();
            } else {
                finish();
            }
        }
    }

    /**
     * Init UI and VideoCall
     */
    private void init() {
        // Outgoing calls set the audio route up front; incoming calls set it on answer, after
        // permissions are granted.
        if (!isIncomingCall()) {
            setVolumeControlSet(mCallType);
        }
        psCaller = findViewById(R.id.psCaller);
        mContext = this;
        mRequestId = mPSCallModel.requestId;
        String firstName = mPSCallModel.firstName;
        String middleName = mPSCallModel.middleName;
        String lastName = mPSCallModel.lastName;
        // This short name is shown by setIncomingCall or setOutgoingCall below and again when the
        // user redials.
        mFIO = StringUtils.getShortFio(firstName, middleName, lastName);
        String avatarStr = mPSCallModel.avatarURL;
        psCaller.setCallType(isVideoCall());
        psCaller.init(mContext);
        // The loudspeaker starts on for video and off for audio, matching the route
        // setVolumeControlSet picks for each type.
        psCaller.setLoudSpeakerEnabled(isVideoCall());
        mTimeElapsed = 0;
        psCaller.setDefaultBackground();
        psCaller.setAvatar(avatarStr);
        // The renderers are taken from the caller view before initWebRtc, which initialises them
        // with the EGL context and attaches the local video track.
        localVideoView = psCaller.getLocalVideoView();
        remoteVideoView = psCaller.getRemoteVideoView();
        if (!isIncomingCall()) {
            initWebRtc();
        }
        // The callbacks below and the answer, offer, stop and destroy paths enable or disable this
        // sensor; several of them dereference it without a null check, so it must exist before
        // they run.
        mPSProximitySensor = new PSProximitySensor(this);
        // The caller view's timeout leads to OnPSCallerTimeOut or OnPSCallerTimeOutMedia; answer,
        // reject, close and stop paths cancel it with doStopTimeOut.
        psCaller.doStartTimeOut();
        if (isIncomingCall()) {
            psCaller.setIncomingCall(mFIO);
        } else {
            psCaller.setOutgoingCall(mFIO);
        }
        psCaller.setOnPSCallerListener(new PSCaller.OnPSCallerListener() {
            @Override
            public void OnPSCallerAnswer() {
                // If permissions still have to be requested this returns false, and
                // onRequestPermissionsResult completes the answer instead.
                if (checkOrRequestPermissions()) {
                    initWebRtc();
                    setVolumeControlSet(mCallType);
                    doCallerAnswer();
                }
            }

            @Override
            public void OnPSCallerReject() {
                doCallerReject();
            }

            @Override
            public void OnPSCallerRecall() {
                // Redial restarts the outgoing UI and re-runs signalling init; its onConnected
                // callback then creates a new peer connection and sends an offer.
                psCaller.doStopAllBeeps(true);
                psCaller.doStartTimeOut();
                psCaller.setOutgoingCall(mFIO);
                SignallingClient.getInstance().init(ActivityCall.this, mToken);
            }

            @Override
            public void OnPSCallerClose() {
                // Sounds, vibration and the duration timer stop before setCallResult, so the
                // reported time is final when the result is set.
                psCaller.doStopTimeOut();
                psCaller.doStopRingVibrate();
                psCaller.doStopAllBeeps(true);
                stopTime();
                setCallResult();
                finish();
            }

            @Override
            public void OnPSCallerTimeOut() {
                Log.d(TAG, "OnPSCallerTimeOut");
                // Shows the unanswered state and sets the result, but does not finish the
                // activity.
                psCaller.setNoAnsweredCall();
                setCallResult();
                if (isIncomingCall()) {

                } else {

                }
            }

            @Override
            public void OnPSCallerLimitReached() {
                stopTime();
                setCallResult();
                mPSProximitySensor.setEnabled(false);
                finish();
            }

            @Override
            public void OnPSCallerTimeOutMedia() {
                Log.d(TAG, "OnPSCallerTimeOutMedia");
                // Ends the call only when the caller view is not in its important mode; otherwise
                // the media timeout is ignored.
                if (mContext != null && psCaller != null && !psCaller.isImportantMode()) {
                    stopTime();
                    setCallResult();
                    mPSProximitySensor.setEnabled(false);
                    finish();
                }
            }

            @Override
            public void OnPSCallerMicClicked(boolean isEnabled) {
                // localAudioTrack is created in initWebRtc, which also wires this button through
                // setMicButtonClickListener.
                localAudioTrack.setEnabled(isEnabled);
            }

            @Override
            public void OnPSCallerLoudspeakerClicked(boolean isEnabled) {
                // Reuses the call-type routing: speaker on means the Video route (music stream,
                // speakerphone on), off means the Audio route. The proximity sensor runs only
                // while the earpiece is in use.
                setVolumeControlSet(isEnabled ? CallType.Video : CallType.Audio);
                mPSProximitySensor.setEnabled(!isEnabled);
            }

            @Override
            public void OnPSCallerBusy() {
                // A busy result drops the signalling connection; redial re-runs signalling init to
                // open it again.
                SignallingClient.getInstance().dispose();
            }
        });
        // When answered from the notification, the connected layout shows at once; the actual
        // answer is sent from onConnected.
        if (getIntent().getBooleanExtra(IS_ANSWERED_FROM_NOTIFICATION_EXTRA, false)) {
            psCaller.setConnectedCall();
        }
        mCallReceiver = new CallReceiver();
        mCallReceiver.setOnCallReceiverListener(new CallReceiver.OnCallReceiverListener() {
            @Override
            public void onCallStarted(Context context) {
                // A regular phone call starting on the device rejects this call.
                doCallerReject();
            }

            @Override
            public void onIncomingCallReceived(Context context) {
                // On devices whose Build.MANUFACTURER matches one vendor name, case-insensitively,
                // an incoming phone call rejects this call; elsewhere only the ringtone volume is
                // lowered.
                if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                    doCallerReject();
                } else {
                    if (psCaller != null) {
                        psCaller.setMinVolumeRingtoneLevel();
                    }
                }
            }
        });
        // Signalling starts last, after the listeners exist; its onConnected callback drives the
        // next step for both call directions.
        SignallingClient.getInstance().init(this, mToken);
    }

    /**
     * Success answer and run Video Call
     */
    private void doCallerAnswer() {
        // Order: connected UI, proximity sensor for earpiece audio, then sendRespond to tell the
        // caller; the offer then arrives through onOfferReceived.
        psCaller.setConnectedCall();
        if (!isVideoCall()) {
            mPSProximitySensor.setEnabled(true);
        }
        SignallingClient.getInstance().sendRespond();
        mAnswered = true;
    }

    /**
     * Remove app priority Notification about incoming call
     */
    private void removeCallNotification() {
        Intent i = new Intent(this, NotificationBroadcastReceiver.class);
        // The id 101 is passed in NOTIFICATION_ID_EXTRA for NotificationBroadcastReceiver to act
        // on.
        i.putExtra(ActivityCall.NOTIFICATION_ID_EXTRA, 101);
        sendBroadcast(i);
    }

    private boolean isIncomingCall() {
        return mMode == CallStatus.incoming;
    }

    /**
     * Reject/cancel handler
     */
    private void doCallerReject() {
        // mPSProximitySensor is used without a null check here, so this may only run after init
        // has created it.
        mPSProximitySensor.setEnabled(false);
        if (psCaller != null) {
            psCaller.doStopTimeOut();
            psCaller.doStopRingVibrate();
            psCaller.doStopAllBeeps(true);
        }
        // The opponent is told to stop before the screen closes; only outgoing calls record a
        // result on this path.
        SignallingClient.getInstance().sendStop();
        if (!isIncomingCall()) {
            setCallResult();
        }
        finish();
    }

    /**
     * Handle Call dialog result
     */
    private void setCallResult() {
        // Example: a call that ran five timer ticks reports 5000 under callResult and its type
        // under callType with RESULT_OK. After reporting, the elapsed time is set back to zero, so
        // a later call to this method reports 0.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Properties.callResult, mTimeElapsed);
        returnIntent.putExtra(Properties.callType, mCallType);
        setResult(Activity.RESULT_OK, returnIntent);
        if (mTimeElapsed > 0) {
            mTimeElapsed = 0;
        }
    }

    /**
     * Setup call audio mode and speakerphone
     *
     * @param callType Audio or Video type
     */
    @SuppressWarnings("deprecation")
    private void setVolumeControlSet(String callType) {
        Log.d(TAG, "setVolumeControlSet, callType = " + callType);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION is set for both types; onDestroy switches it back to MODE_NORMAL.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Video routes to the loudspeaker and binds the hardware volume keys to the music stream;
        // audio routes to the earpiece and binds them to the voice-call stream.
        if (callType.equalsIgnoreCase(CallType.Video)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioManager.setSpeakerphoneOn(true);
        } else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Count spend time and display
     */
    @SuppressLint("InvalidAnalyticsName")
    private void countTime() {
        // A new Timer is made on each call. The task waits 1000 ms, then fires every 1000 ms on
        // the timer thread and posts the increment to the UI thread, so mTimeElapsed is only
        // written there; after three ticks it is 3000 and the view shows that value.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimeElapsed += 1000;
                        psCaller.setTimer(mTimeElapsed);
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Stop time duration call
     */
    private void stopTime() {
        // cancel stops future ticks and purge drops the cancelled task from the queue; a null
        // timer means counting never started, so there is nothing to stop.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor is created in init, so for an outgoing call still waiting on permissions it
        // can be null here.
        if (mPSProximitySensor != null) {
            mPSProximitySensor.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPSProximitySensor != null) {
            mPSProximitySensor.onResume();
        }
    }

    private void getIceServers() {
        // The list is rebuilt each time, so repeated initWebRtc calls do not add duplicate
        // servers. It holds one STUN server and one TURN server reached over UDP and over TCP,
        // both TURN entries with the same credentials.
        peerIceServers = new ArrayList<>();
        PeerConnection.IceServer peerIceServer = PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer();
        peerIceServers.add(peerIceServer);
        PeerConnection.IceServer peerStunIceServer = PeerConnection.IceServer.builder("turn:turn.example:3478?transport=udp")
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer();
        peerIceServers.add(peerStunIceServer);
        PeerConnection.IceServer peerTcpIceServer = PeerConnection.IceServer.builder("turn:turn.example:3478?transport=tcp")
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer();
        peerIceServers.add(peerTcpIceServer);
    }

    private EglBase rootEglBase;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Builds the factory and local media once permissions are granted; psCaller, localVideoView
     * and remoteVideoView must already be set by init. It must run before createPeerConnection and
     * addStreamToLocalPeer, which use the factory and tracks made here.
     */
    public void initWebRtc() {
        getIceServers();
        // One EGL context is shared by the codec factories, both renderers and the capture texture
        // helper; onDestroy releases it last.
        rootEglBase = EglBase.create();
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(this)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        // Video codec factories are set only for video calls; the two true arguments turn on the
        // encoder factory's optional VP8 and H.264 high-profile settings.
        if (isVideoCall()) {
            DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                    new DefaultVideoEncoderFactory(
                            rootEglBase.getEglBaseContext(),
                            true,
                            true);
            builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                    .setVideoEncoderFactory(defaultVideoEncoderFactory);
        }
        peerConnectionFactory = builder.createPeerConnectionFactory();
        //Now create a AudioSource instance
        audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        // Audio track id 101, next to video track 100 and stream 102; the mic button can toggle
        // this track only from here on, which is why its listener is wired next.
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        psCaller.setMicButtonClickListener();
        //create a videoCapturer
        if (isVideoCall()) {
            // Both renderers are initialised with the EGL context before any track sink is added
            // to them.
            localVideoView.init(rootEglBase.getEglBaseContext(), null);
            localVideoView.setZOrderMediaOverlay(true);
            localVideoView.setEnableHardwareScaler(true);
            remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
            remoteVideoView.setEnableHardwareScaler(true);
            remoteVideoView.setMirror(true);

            // Passing false selects capture into byte buffers rather than textures; a null
            // capturer, when no camera opens, leaves the video call without local video.
            mVideoCapturerAndroid = createCameraCapturer(new Camera1Enumerator(false));
            if (mVideoCapturerAndroid != null) {
                videoSource = peerConnectionFactory.createVideoSource(false);
                // The helper runs its own thread, named after the current thread, that receives
                // camera frames in the shared EGL context.
                surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), rootEglBase.getEglBaseContext());
                mVideoCapturerAndroid.initialize(surfaceTextureHelper, localVideoView.getContext(), videoSource.getCapturerObserver());
                // Requests 1024 by 720 frames at 30 frames per second.
                mVideoCapturerAndroid.startCapture(1024, 720, 30);
                localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
                // The local preview shows the capture track itself; addStreamToLocalPeer later
                // sends the same track to the peer.
                localVideoTrack.addSink(localVideoView);
                localVideoView.setMirror(true);
            }
        }
    }

    /**
     * Init call runtime connection
     */
    private void createPeerConnection() {
        Log.d(TAG, "createPeerConnection()");
        // mAnswerReceived is reset under the same lock the ICE callback takes, so candidates of a
        // new connection are postponed until its answer arrives.
        synchronized (this) {
            mAnswerReceived = false;
        }
        // TCP candidates allowed, all media bundled on one transport with RTCP multiplexed,
        // gathering kept running after the first round so candidates can follow network changes,
        // and certificates use ECDSA keys.
        PeerConnection.RTCConfiguration p = new PeerConnection.RTCConfiguration(peerIceServers);
        p.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        p.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        p.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        p.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        p.keyType = PeerConnection.KeyType.ECDSA;
        Log.d(TAG, "before createPeerConnection()");
        // Observer callbacks arrive on a WebRTC thread, which is why the UI work below is posted
        // with runOnUiThread.
        localPeer = peerConnectionFactory.createPeerConnection(p,
                new CustomPeerConnectionObserver("localPeerCreation") {
                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);
                        Log.d(TAG, "onIceCandidate()");
                        synchronized (ActivityCall.this) {
                            // The incoming side already has the remote offer, so its candidates go
                            // out at once; the outgoing side keeps them until onAnswerReceived
                            // sends the list.
                            if (isIncomingCall() || mAnswerReceived) {
                                onIceCandidateReceived(iceCandidate);
                            } else {
                                Log.d(TAG, "postpone iceCandidate");
                                mListIceCandidates.add(iceCandidate);
                            }
                        }
                    }

                    @Override
                    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                        Log.d(TAG, "onConnectionChange(), newState = " + newState.name());
                        // On DISCONNECTED or FAILED the caller re-offers: with mWasDisconnected
                        // set, doCall sends through resendOffer. Both sides show the
                        // opponent-offline state; the callee waits for that new offer.
                        if (newState.equals(PeerConnection.PeerConnectionState.DISCONNECTED) ||
                                newState.equals(PeerConnection.PeerConnectionState.FAILED)) {
                            if (!isIncomingCall()) {
                                runOnUiThread(() -> {
                                    mWasDisconnected = true;
                                    doCall();
                                });
                            }
                            runOnUiThread(() -> {
                                if (psCaller != null) {
                                    psCaller.setNoInternetOpponent();
                                }
                            });
                        } else if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
                            // Reaching CONNECTED again clears the offline state shown after a
                            // drop.
                            ActivityCall.this.runOnUiThread(() -> {
                                if (psCaller != null) {
                                    psCaller.setInternetIsBack();
                                }
                            });

                        } else if (newState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
                            // CLOSED ends the screen like a remote hangup: timer stopped, result
                            // set, sensor off, then finish.
                            ActivityCall.this.runOnUiThread(() -> {
                                stopTime();
                                setCallResult();
                                mPSProximitySensor.setEnabled(false);
                                if (psCaller != null) {
                                    psCaller.doStopTimeOut();
                                }
                                finish();
                            });
                        }
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        super.onAddStream(mediaStream);
                        // Remote media arrives through the stream-based callback, matching
                        // addStream on the local side.
                        gotRemoteStream(mediaStream);
                    }
                });
        addStreamToLocalPeer();
    }

    /**
     * Adding the stream to the localpeer
     */
    private void addStreamToLocalPeer() {
        Log.d(TAG, "addStreamToLocalPeer()");
        //creating local mediastream
        MediaStream stream = peerConnectionFactory.createLocalMediaStream("102");
        Log.d(TAG, "after createLocalMediaStream");
        stream.addTrack(localAudioTrack);
        Log.d(TAG, "after addTrack localAudioTrack");
        if (isVideoCall()) {
            if (localVideoTrack != null) {
                stream.addTrack(localVideoTrack);
                Log.d(TAG, "after addTrack localVideoTrack");
            }
        }
        localPeer.addStream(stream);
        Log.d(TAG, "after addStream");
    }

    private MediaConstraints sdpConstraints;

    /**
     * Creating the local sdp
     */
    @SuppressLint("InvalidAnalyticsName")
    private void doCall() {
        Log.d(TAG, "doCall");
        // Both sides ask to receive audio; video calls also ask for video, and audio calls turn on
        // the proximity sensor because they start on the earpiece.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (!isVideoCall()) {
            mPSProximitySensor.setEnabled(true);
        } else {
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
        // Nothing happens when no peer exists yet.
        if (localPeer != null) {
            localPeer.createOffer(new CustomSdpObserver("localCreateOffer") {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    //send offer to callee using signalling
                    //set the local Description
                    localPeer.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                    Log.d(TAG, "OnCreateOfferSuccess");
                    // Offer sequence: the first offer is applied locally only; after 1000 ms the
                    // flag is set and a second offer is created, and that one starts the call with
                    // callingWithConsultation. Offers made after a drop, with mWasDisconnected
                    // set, go through resendOffer. Example: onConnected, offer one applied
                    // locally, one second later offer two sent.
                    if (!mFirstOfferCreated) {
                        mHandler.postDelayed(() -> {
                            Log.d(TAG, "mFirstOfferCreated = true;");
                                    mFirstOfferCreated = true;
                                    doCall();
                                }
                                , 1000);
                    } else if (mWasDisconnected) {
                        SignallingClient.getInstance().resendOffer(sessionDescription);
                    } else {
                        SignallingClient.getInstance().callingWithConsultation(mPSCallModel.opponentId, sessionDescription,
                                mRequestId, mCallType, mPSCallModel.requestType);
                    }

                }
            }, sdpConstraints);
        }
    }

    /**
     * Received remote peer's media stream. We will get the first video track and render it
     */
    private void gotRemoteStream(MediaStream stream) {
        // Runs on the UI thread because the renderer and caller view are touched; an addSink
        // failure is only logged, so the audio part of the call still proceeds.
        runOnUiThread(() -> {
            Log.d(TAG, "gotRemoteStream");
            if (isVideoCall() && !stream.videoTracks.isEmpty()) {
                //we have remote video stream. add to the remoteVideoView
                VideoTrack videoTrack = stream.videoTracks.get(0);
                Log.d(TAG, "gotRemoteTrack, videoTrack.id() = " + videoTrack.id());
                try {
                    videoTrack.addSink(remoteVideoView);
                } catch (Exception e) {
                    Log.d(TAG, "exception in addSink(), e = " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // get(0) requires the remote stream to carry at least one audio track; its id is only
            // logged.
            AudioTrack audioTrack = stream.audioTracks.get(0);
            Log.d(TAG, "gotRemoteTrack, audioTrack.id() = " + audioTrack.id());
            if (psCaller != null) {
                psCaller.setContainerVisible();
            }
            // Duration counting starts when remote media arrives, not when the answer is received.
            countTime();
        });

    }

    /**
     * Implementation from the  interface. it emits then  the  iceCandidates
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        // Sends one local candidate over signalling; called directly by the peer observer or when
        // onAnswerReceived flushes the postponed list.
        SignallingClient.getInstance().sendIceCandidate(iceCandidate);
    }

    /**
     * Connection to Signalling server completed
     */
    @Override
    public void onConnected() {
        // Incoming: a call answered from the notification goes straight to permissions and answer,
        // otherwise it waits for the answer button. Outgoing: the peer connection and offer are
        // created now that signalling can carry them.
        ActivityCall.this.runOnUiThread(() -> {
            Log.d(TAG, "onConnected()");
            if (isIncomingCall()) {
                Log.d(TAG, "incoming call");
                if (getIntent().getBooleanExtra(IS_ANSWERED_FROM_NOTIFICATION_EXTRA, false)) {
                    Log.d(TAG, "isAnsweredFromNotification");
                    if (checkOrRequestPermissions()) {
                        initWebRtc();
                        setVolumeControlSet(mCallType);
                        doCallerAnswer();
                    }
                }
            } else {
                Log.d(TAG, "outgoing call");
                createPeerConnection();
                doCall();
            }
        });

    }

    /**
     * Offer was Sent
     */
    @Override
    public void onOfferSent() {

    }

    /**
     * The opponent is not registered
     */
    @Override
    public void onNotFound() {
        // An unregistered opponent is shown the same way as an unanswered call.
        onNoAnswerReceived();
    }

    /**
     * Received Stop signal
     */
    @Override
    public void onStopCall() {
        // Remote hangup: stops all feedback and the timer, records the duration and closes;
        // resources are released in onDestroy.
        ActivityCall.this.runOnUiThread(() -> {
            Log.d(TAG, "Remote Peer hangup");
            if (psCaller != null) {
                psCaller.doStopTimeOut();
                psCaller.doStopRingVibrate();
                psCaller.doStopAllBeeps(true);
            }
            mPSProximitySensor.setEnabled(false);
            stopTime();
            setCallResult();
            if (isIncomingCall()) {

            } else {

            }
            finish();
        });
    }

    /**
     * Set remote description and create the answer(incoming)
     */
    @Override
    public void onOfferReceived(String data) {
        ActivityCall.this.runOnUiThread(() -> {
            Log.d(TAG, "Received Offer");
            // The incoming side creates its peer on the first offer; later offers, such as a
            // caller's re-offer after a drop, reuse the same peer.
            if (localPeer == null) {
                createPeerConnection();
            }
            try {
                //set remote description
                localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"),
                        new SessionDescription(SessionDescription.Type.OFFER, data));
                // Candidates that arrived before the peer existed are applied after the remote
                // description, then the list is replaced with an empty one.
                if (mListIceCandidatesReceived.size() > 0) {
                    Log.d(TAG, "mListIceCandidatesReceived.size() > 0");
                    for (IceCandidate candidate : mListIceCandidatesReceived) {
                        Log.d(TAG, "add icecandidate from array");
                        localPeer.addIceCandidate(candidate);
                    }
                    mListIceCandidatesReceived = new ArrayList<>();
                }
                Log.d(TAG, "onOfferReceived() and successfully set");
                doAnswer();
            } catch (Exception ex) {
                Log.d(TAG, "error in setRemoteDescription, e = " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Creating the answer sp to sent to the caller
     */
    private void doAnswer() {
        // Same constraints as doCall: audio always, video only for video calls; audio calls turn
        // on the proximity sensor.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (!isVideoCall()) {
            mPSProximitySensor.setEnabled(true);
        } else {
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
        localPeer.createAnswer(new CustomSdpObserver("localCreateAns") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // The answer is applied locally and sent over signalling in the same callback.
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocal"), sessionDescription);
                Log.d(TAG, "onCreateAnswerSuccess()");
                SignallingClient.getInstance().sendAnswer(sessionDescription);
            }
        }, sdpConstraints);
    }

    /**
     * Get remote description  and set it as  localpeer's remote Description(outgoing)
     */
    @Override
    public void onAnswerReceived(String data) {
        // The flush and the flag change happen under the lock the ICE observer takes, so each
        // local candidate is either in the list being flushed or sent directly afterwards, never
        // left in the list.
        synchronized (this) {
            for (IceCandidate iceCandidate : mListIceCandidates) {
                Log.d(TAG, "emit postponed IceCandidate");
                onIceCandidateReceived(iceCandidate);
            }
            mListIceCandidates = new ArrayList<>();
            mAnswerReceived = true;
        }
        ActivityCall.this.runOnUiThread(() -> {
            Log.d(TAG, "Received Answer");
            try {
                localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"),
                        new SessionDescription(SessionDescription.Type.ANSWER, data));
                Log.d(TAG, "onAnswerReceived() and successfully set");
                // The connected state shows once the answer is applied; for audio calls the
                // proximity sensor turns on for the earpiece.
                psCaller.setConnectedCall();
                if (!isVideoCall()) {
                    mPSProximitySensor.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The opponent did not answer
     */
    @Override
    public void onNoAnswerReceived() {
        ActivityCall.this.runOnUiThread(() -> {
            // Shows the unanswered state and sets the result; the screen stays open.
            if (psCaller != null) {
                psCaller.setNoAnsweredCall();
            }
            setCallResult();
        });
    }

    /**
     * The opponent's line is busy
     */
    @Override
    public void onIsBusyReceived() {
        ActivityCall.this.runOnUiThread(() -> {
            // Shows the busy state and sets the result; the screen stays open.
            if (psCaller != null) {
                psCaller.setLineBusy();
            }
            setCallResult();
        });
    }

    /**
     * Add received remote peer's iceCandidate to the IceCandidate array you receive by signalling server
     * Add to the localpeer
     */
    @Override
    public void onIceCandidateReceived(JSONObject data) {
        ActivityCall.this.runOnUiThread(() -> {
            try {
                // The keys sdpMid, sdpMLineIndex and candidate must all be present; a missing key
                // throws JSONException, which is logged and skips the candidate.
                IceCandidate iceCandidate = new IceCandidate(data.getString("sdpMid"),
                        data.getInt("sdpMLineIndex"),
                        data.getString("candidate"));
                // A single candidate is not kept when no peer exists yet; only the array form
                // below buffers early candidates.
                if (localPeer != null) {
                    localPeer.addIceCandidate(iceCandidate);
                }
                Log.d(TAG, "onIceCandidateReceived() and added");
            } catch (JSONException e) {
                Log.d(TAG, "error addIceCandidate(), e = " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Add received remote peer's iceCandidates to the IceCandidate array you receive by signalling server
     * Add to the localpeer
     */
    @Override
    public void onIceCandidatesReceived(JSONArray data) {
        ActivityCall.this.runOnUiThread(() -> {
            Log.d(TAG, "onIceCandidatesReceived");
            try {
                // A JSONException on any element ends the loop, so later elements are not added
                // while earlier ones stay applied.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jObject = (JSONObject) data.get(i);
                    Log.d(TAG, "ice candidate array element = " + jObject);
                    IceCandidate iceCandidate = new IceCandidate(jObject.getString("sdpMid"),
                            jObject.getInt("sdpMLineIndex"),
                            jObject.getString("candidate"));
                    if (localPeer != null) {
                        localPeer.addIceCandidate(iceCandidate);
                        Log.d(TAG, "onIceCandidateReceived() and added");
                    } else {
                        Log.d(TAG, "onIceCandidateReceived(), peerconnection not created yet, add ice to array");
                        // Buffered candidates are applied in onOfferReceived once the peer exists.
                        mListIceCandidatesReceived.add(iceCandidate);
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "error addIceCandidate(), e = " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Close and dispose localpeer connection
     */
    private void closePeerConnection() {
        Log.d(TAG, "closePeerConnection");
        // If no peer was created, dispose throws and the error is only logged.
        try {
            localPeer.dispose();
            localPeer = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "e in closePeerConnection() = " + e.getMessage());
        }
    }

    /**
     * @return isVideoCall true or false
     */
    private boolean isVideoCall() {
        // Case-insensitive comparison; mCallType must be non-null, since it is dereferenced here.
        return mCallType.equalsIgnoreCase(CallType.Video);
    }

    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Returns a capturer for the first front camera that opens, else the first other camera
        // that opens, else null. Example: names [back, front] give front first; if front yields no
        // capturer, back is tried in the second loop.
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Sensor and caller feedback are stopped here as well, for when the activity is destroyed
        // without passing through a hangup path.
        if (mPSProximitySensor != null) {
            mPSProximitySensor.setEnabled(false);
        }
        if (psCaller != null) {
            psCaller.doStopTimeOut();
            psCaller.doStopRingVibrate();
            psCaller.doStopAllBeeps(true);

        }
        // Teardown order: stop the UI feedback, dispose the peer, drop signalling, release the
        // sources, the capturer, the renderers, the factory and EGL, then restore the audio mode.
        closePeerConnection();
        SignallingClient.getInstance().dispose();
        if (videoSource != null) {
            videoSource.dispose();
        }
        if (audioSource != null) {
            audioSource.dispose();
        }
        if (mVideoCapturerAndroid != null) {
            mVideoCapturerAndroid.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        if (localVideoView != null) {
            localVideoView.release();
        }
        if (remoteVideoView != null) {
            remoteVideoView.release();
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
        }
        if (rootEglBase != null) {
            rootEglBase.release();
        }
        // Restores the audio mode that setVolumeControlSet switched to MODE_IN_COMMUNICATION.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        super.onDestroy();
    }

    /**
     * Disable Back button for this Activity
     */
    @Override
    public void onBackPressed() {

    }
}
