/*
 * Full-screen call panel that shows one call state at a time: each public set* method records a
 * mode code in mMode, rearranges header, footer, dialer, buttons and camera preview, and starts or
 * stops the matching sound, vibration and keep-screen-on flag. Taps, the dialer slider and the
 * delayed runnables report back through OnPSCallerListener, and the listener owner drives the next
 * state change. mTimeoutHandler is shared by the answer timeout and the busy and no-connection
 * tone timeouts, while mCallLimitHandler holds only the call length limit. Every constructor runs
 * init, which binds the views and creates the runnables; in edit mode nothing is inflated, so the
 * view fields stay null.
 */
package ru.zalmevia.mobile.webrtc.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.IOException;

import org.webrtc.SurfaceViewRenderer;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.utils.DeviceHelper;
import ru.zalmevia.mobile.webrtc.utils.PSAnimationUtils;

import timber.log.Timber;

public class PSCaller extends RelativeLayout {

	private static final String TAG = "PSCaller";
	/**
	 * Asset file names opened through AssetManager.openFd by doStartBusy, doStartBeeps and
	 * doStartNoConnection; the player for each one loops until it is stopped.
	 */
	private static final String PSCALLER_BEEPS_BUSY = "busy.mp3";
	private static final String PSCALLER_BEEPS_LONG_BEEPS = "long_beeps.mp3";
	private static final String PSCALLER_BEEPS_NO_CONNECTION = "no_connection.mp3";

	/**
	 * Mode codes stored in mMode and returned by getMode; isImportantMode groups codes 0, 1, 4 and
	 * 7 as live call states.
	 */
	public static final int PSCALLER_MODE_LOST_CONNECT = 8;
	public static final int PSCALLER_MODE_PREINCOMING_VIDEO_CALL = 7;
	public static final int PSCALLER_MODE_VIDEO_CALL_FINISHED = 5;
	public static final int PSCALLER_MODE_VIDEO_CALL_NO_ANSWERED = 6;
	public static final int PSCALLER_MODE_VIDEO_CALL_CONNECTED = 4;
	public static final int PSCALLER_MODE_CANCELLED_VIDEO_CALL = 3;
	public static final int PSCALLER_MODE_LINE_BUSY = 2;
	public static final int PSCALLER_MODE_OUTGOING_VIDEO_CALL = 1;
	public static final int PSCALLER_MODE_INCOMING_VIDEO_CALL = 0;
	public static final int PSCALLER_MODE_DEFAULT_VIDEO_CALL = -1;
	public static final int PSCALLER_MODE_NO_INTERNET = -2;

	/**
	 * Created in initCallbacks and posted by doStartTimeOut; when it fires it sets mIsTimeOut,
	 * which only setIncomingCall and setOutgoingCall reset to false.
	 */
	private Runnable mTimeOut;
	private boolean mIsTimeOut = false;

	/**
	 * Starts equal to PSCALLER_MODE_DEFAULT_VIDEO_CALL, the same value setDefaultMode restores.
	 */
	private int mMode = -1;

	// UI Elements
	private LinearLayout mLlContainer;
	private RelativeLayout mRlRoot;
	private RelativeLayout mRlHeader;
	private LinearLayout mLlFooter;
	private LinearLayout mLlLineBusy;
	private LinearLayout mLlFrontCamera;
	private TextView mTvFIOCaller;
	private TextView mTvMode;
	private TextView mTvToast;
	private TextView mTvTimer;
	private TextView mTvTypeCall;
	private View mVMode;
	private ImageButton mIbPhoneDown;
	private ImageButton mIbRecall;
	private ImageButton mIbClose;
	private ImageView mLoudSpeaker;
	private ImageView mMic;
	private ImageView mIvAvatar;
	ImageView mIvAvatarFull;
	private SurfaceViewRenderer mLocalVideoView;
	private SurfaceViewRenderer mRemoteVideoView;

	private PSDialer mPsDialer;

	private Context mContext;

	/**
	 * One player per sound. Each start method stops the current players before it creates a new
	 * one, and every stop method releases the player and sets the field to null, so a null field
	 * means nothing is playing.
	 */
	private MediaPlayer mPlayerRing;
	private MediaPlayer mPlayerBeeps;
	private MediaPlayer mPlayerBusy;
	private MediaPlayer mPlayerNoConnection;
	/**
	 * Fetched again on every doStartVibrate; doStopVibrate cancels only when a vibrator has been
	 * fetched at least once.
	 */
	private Vibrator mVibrator;
	/**
	 * A fresh Handler binds to the Looper of the thread that creates it, so the timer methods must
	 * be called on a thread that has a Looper, normally the main thread.
	 */
	private Handler mTimeoutHandler;
	private Handler mCallLimitHandler;
	private Runnable mDisconnectOnLimit;

	private OnPSCallerListener mOnPSCallerListener;

	private String mFio;

	/**
	 * Set by setCallType and read by most state methods, so setCallType has to come before
	 * setIncomingCall or setOutgoingCall. It is still false when init runs, so the header starts
	 * minimized.
	 */
	private boolean mIsVideo;
	/**
	 * True once setMinimalMode(true) has slid the footer off screen; setMinimalMode(false) does
	 * nothing unless this is set.
	 */
	private boolean mIsHidden = false;
	private boolean mIsFirstShowFrontCamera = true;
	/**
	 * setAvatar sets this to true for a non-empty URL; setConnectedCall shows the full-size avatar
	 * only for audio calls and only when this is true.
	 */
	private boolean mCanVisibleAvatarFull;

	private boolean isMyHealth = false;

	public PSCaller(final Context context)
	{
		super(context);
		init(context);
	}

	public PSCaller(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PSCaller(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public void setOnPSCallerListener(final OnPSCallerListener onPSCallerListener)
	{
		mOnPSCallerListener = onPSCallerListener;
	}

	/**
	 * Posts mDisconnectOnLimit to run after R.integer.call_duration_limit milliseconds;
	 * doStopCallLimitTimer removes it from mCallLimitHandler.
	 */
	public void doStartCallLimitTimer()
	{
		mCallLimitHandler = new Handler();
		mCallLimitHandler.postDelayed(mDisconnectOnLimit,
				getResources().getInteger(R.integer.call_duration_limit));
	}

	public void doStopCallLimitTimer()
	{
		if (mCallLimitHandler != null) {
			mCallLimitHandler.removeCallbacks(mDisconnectOnLimit);
		}
	}

	/**
	 * Removes any pending mTimeOut before posting again, so at most one answer timeout waits on
	 * the handler; it fires after R.integer.caller_time_out milliseconds.
	 */
	public void doStartTimeOut()
	{
		doStopTimeOut();
		mTimeoutHandler = new Handler();
		mTimeoutHandler.postDelayed(mTimeOut, getResources().getInteger(R.integer.caller_time_out));
	}

	public void doStopTimeOut()
	{
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mTimeOut);
		}
	}

	public boolean isTimeOut()
	{
		return mIsTimeOut;
	}

	public int getMode()
	{
		return mMode;
	}

	public void setCallType(boolean isVideo)
	{
		mIsVideo = isVideo;
	}

	/**
	 * True for incoming, outgoing, connected and pre-incoming; false for the finished, cancelled,
	 * busy, no-answer, lost-connection and default codes.
	 */
	public boolean isImportantMode()
	{
		return mMode == PSCaller.PSCALLER_MODE_INCOMING_VIDEO_CALL
				|| mMode == PSCaller.PSCALLER_MODE_OUTGOING_VIDEO_CALL
				|| mMode == PSCaller.PSCALLER_MODE_VIDEO_CALL_CONNECTED
				|| mMode == PSCaller.PSCALLER_MODE_PREINCOMING_VIDEO_CALL;
	}

	/**
	 * Resets only the mode code; views, sounds and timers keep their current state.
	 */
	public void setDefaultMode()
	{
		mMode = -1;
	}

	/**
	 * Inflates the layout with no parent and then adds it to this view, finds each child view and
	 * wires its click listener to the matching OnPSCallerListener call. Each listener checks for a
	 * null listener except the loudspeaker one, which calls it directly.
	 */
	public void init(final Context context)
	{
		mContext = context;
		if (!isInEditMode()) {
			View view = null;
			if (isMyHealth) {
				view = LinearLayout.inflate(mContext, R.layout.view_caller_myhealth, null);
			} else {
				view = LinearLayout.inflate(mContext, R.layout.view_caller, null);
			}
			if (view != null) {
				addView(view);
				mLocalVideoView = view.findViewById(R.id.local_gl_surface_view);
				mRemoteVideoView = view.findViewById(R.id.remote_gl_surface_view);
				mPsDialer = view.findViewById(R.id.psDialer);
				// The dialer slider maps to the same reject and answer callbacks as the buttons,
				// so the listener cannot tell a slide from a tap.
				mPsDialer.setOnDialerListener(new PSDialer.OnDialerListener() {

					@Override
					public void OnDialerCancel()
					{
						if (mOnPSCallerListener != null) {
							mOnPSCallerListener.OnPSCallerReject();
						}
					}

					@Override
					public void OnDialerAnswer()
					{
						if (mOnPSCallerListener != null) {
							mOnPSCallerListener.OnPSCallerAnswer();
						}
					}
				});
				mRlRoot = view.findViewById(R.id.rlRoot);
				mLlContainer = view.findViewById(R.id.llContainer);
				// A tap on the container toggles the minimized layout, but only during a connected
				// video call; in any other mode the tap has no effect.
				mLlContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view)
					{
						if (mMode == PSCALLER_MODE_VIDEO_CALL_CONNECTED && mIsVideo) {
							setMinimalMode(!isMinimized);
						}
					}
				});
				mRlHeader = view.findViewById(R.id.rlHeader);
				mLlFooter = view.findViewById(R.id.llFooter);
				mLlLineBusy = view.findViewById(R.id.llLineBusy);
				mLlFrontCamera = view.findViewById(R.id.llFrontCamera);
				mTvFIOCaller = view.findViewById(R.id.tvFIOCaller);
				mTvMode = view.findViewById(R.id.tvMode);
				mTvToast = view.findViewById(R.id.tvToast);
				mTvTypeCall = view.findViewById(R.id.tvTypeCall);
				mVMode = view.findViewById(R.id.vMode);
				mIbPhoneDown = view.findViewById(R.id.ibPhoneDown);
				mMic = view.findViewById(R.id.mic);
				mLoudSpeaker = view.findViewById(R.id.loudspeaker);
				mIbPhoneDown.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view)
					{
						if (mOnPSCallerListener != null) {
							mOnPSCallerListener.OnPSCallerReject();
						}
					}
				});
				mIbRecall = view.findViewById(R.id.ibRecall);
				mIbRecall.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view)
					{
						if (mOnPSCallerListener != null) {
							mOnPSCallerListener.OnPSCallerRecall();
						}
					}
				});
				mIbClose = view.findViewById(R.id.ibClose);
				mIbClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view)
					{
						if (mOnPSCallerListener != null) {
							mOnPSCallerListener.OnPSCallerClose();
						}
					}
				});
				// The loudspeaker starts selected, meaning on. A click flips the selected state
				// and the icon, then reports the new state, so true means the speaker is now on.
				mLoudSpeaker.setSelected(true);
				mLoudSpeaker.setOnClickListener(view1 -> {
					if (mLoudSpeaker.isSelected()) {
						mLoudSpeaker.setSelected(false);
						if (isMyHealth) {
							mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
									R.drawable.ic_loudspeaker_off_myhealth));
						} else {
							mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
									R.drawable.ic_loudspeaker_off));
						}
					} else {
						mLoudSpeaker.setSelected(true);
						if (isMyHealth) {
							mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
									R.drawable.ic_loudspeaker_on_myhealth));
						} else {
							mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
									R.drawable.ic_loudspeaker_on));
						}
					}
					mOnPSCallerListener.OnPSCallerLoudspeakerClicked(mLoudSpeaker.isSelected());
				});
				mIvAvatar = view.findViewById(R.id.psivAvatar);
				mIvAvatarFull = view.findViewById(R.id.psivAvatarFull);

				mTvTimer = view.findViewById(R.id.tvTimer);
				// Creates mTimeOut and mDisconnectOnLimit, which the timer methods post later.
				initCallbacks();

				// Sets the initial layout without animation: with mIsVideo still false the header
				// gets its minimized height, and setTvMode records mTvModeFIO as true so a later
				// change of mode can fade.
				setHeaderSize(mIsVideo, false);
				setTvMode(true, "", false);
			}
		}
	}

	public void setDefaultBackground()
	{
		// Removes the container background.
		mLlContainer.setBackground(null);
	}

	/**
	 * The URL is dereferenced at once, so it must not be null. An empty string skips loading and
	 * blocks the full-size avatar. Otherwise Glide loads the image twice: once center-cropped and
	 * wrapped in a circular RoundedBitmapDrawable for the small avatar, and once plain into
	 * mIvAvatarFull.
	 */
	public void setAvatar(final String avatarURL)
	{
		Timber.d("setAvatar, avatarURL = " + avatarURL);
		if (!avatarURL.equalsIgnoreCase("")) {

			Glide.with(getContext()).asBitmap().load(avatarURL).centerCrop()
					.into(new BitmapImageViewTarget(mIvAvatar) {

						@Override
						protected void setResource(Bitmap resource)
						{
							final RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
									.create(getContext().getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							mIvAvatar.setImageDrawable(circularBitmapDrawable);
						}
					});

			Glide.with(getContext()).asBitmap().load(avatarURL).centerCrop().into(mIvAvatarFull);
			mCanVisibleAvatarFull = true;
		} else {
			mCanVisibleAvatarFull = false;
		}
	}

	public SurfaceViewRenderer getRemoteVideoView()
	{
		return mRemoteVideoView;
	}

	public SurfaceViewRenderer getLocalVideoView()
	{
		return mLocalVideoView;
	}

	/**
	 * The header is maximized only for video calls. When fio is null or empty, the name and status
	 * text from the previous call stay. Tones are stopped silently so the listener gets no
	 * OnPSCallerTimeOutMedia, and then ringing and vibration follow the phone's ringer mode.
	 */
	public void setIncomingCall(String fio)
	{
		mIsTimeOut = false;
		mMode = PSCALLER_MODE_INCOMING_VIDEO_CALL;
		setHeaderSize(mIsVideo);
		if (fio != null && !fio.isEmpty()) {
			mFio = fio.trim();
			mTvFIOCaller.setText(mFio);
			setPositionFIO(true);
			setTvMode(true, mFio);
		}
		mIvAvatarFull.setVisibility(View.GONE);

		mLlFooter.setVisibility(View.GONE);
		mLlLineBusy.setVisibility(View.GONE);
		setVisibleBtn(mIbClose, true);
		setVisibleBtn(mIbRecall, true);
		setVisibleBtn(mIbPhoneDown, false);
		mTvToast.setVisibility(View.GONE);
		mTvTimer.setVisibility(View.GONE);

		mLlFrontCamera.setVisibility(View.GONE);
		mLlContainer.setVisibility(View.GONE);

		mPsDialer.setSelectorDefaultPosition();
		mPsDialer.setVisibility(View.VISIBLE);
		doStopAllBeeps(true);
		startRingVibrate();
		doKeepScreenOn();
	}

	/**
	 * For a video call the front-camera frame is stretched to match_parent with zero padding, so
	 * the local preview fills the screen until setFrontCameraPosition shrinks it after connecting.
	 * The looping long-beeps tone plays with no timeout of its own.
	 */
	public void setOutgoingCall(String fio)
	{
		mIsTimeOut = false;
		mMode = PSCALLER_MODE_OUTGOING_VIDEO_CALL;
		setHeaderSize(mIsVideo);
		if (fio != null && !fio.isEmpty()) {
			mFio = fio.trim();
			mTvFIOCaller.setText(mFio);
			setPositionFIO(true);
			setTvMode(true, mFio);
		}

		mTvTypeCall.setText(getResources().getString(R.string.calling_outgoing));
		mIbPhoneDown.setImageResource(R.drawable.call_btn_red);

		mIvAvatarFull.setVisibility(View.GONE);

		mLlLineBusy.setVisibility(View.GONE);
		mTvToast.setVisibility(View.GONE);
		mTvTimer.setVisibility(View.GONE);
		if (mIsVideo) {
			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mLlFrontCamera.setPadding(0, 0, 0, 0);
			mLlFrontCamera.setLayoutParams(lp);
			mLlFrontCamera.setVisibility(View.VISIBLE);
		} else {
			mLlFrontCamera.setVisibility(View.GONE);
		}
		setVisibleBtn(mIbClose, false);
		setVisibleBtn(mIbRecall, false);
		setVisibleBtn(mIbPhoneDown, true);
		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		mLlFooter.setVisibility(View.VISIBLE);
		doStopAllBeeps(true);
		doStartBeeps();
		doKeepScreenOn();
	}

	/**
	 * Last modeFIO passed to setTvMode; the mVMode fade runs only when the new value differs from
	 * this.
	 */
	boolean mTvModeFIO = false;

	private void setTvMode(final boolean modeFIO, final String text)
	{
		setTvMode(modeFIO, text, true);
	}

	/**
	 * In a video call the status text is INVISIBLE while it shows the name (modeFIO true); in an
	 * audio call it always stays visible. mVMode fades over 300 ms, from 1 to 0 when modeFIO
	 * becomes true and from 0 to 1 when it becomes false, and its final visibility is set when the
	 * fade ends. With no animation or no change it is set at once.
	 */
	private void setTvMode(final boolean modeFIO, final String text, boolean boolAnim)
	{
		if (mIsVideo) {
			if (modeFIO) {
				mTvMode.setVisibility(View.INVISIBLE);
			} else {
				mTvMode.setVisibility(View.VISIBLE);
			}
		} else {
			mTvMode.setVisibility(View.VISIBLE);
		}
		mTvMode.setText(text);
		if (!boolAnim || mTvModeFIO == modeFIO) {
			mVMode.setVisibility(modeFIO ? View.INVISIBLE : View.VISIBLE);
		} else {
			final AlphaAnimation alphaAnimation = new AlphaAnimation(modeFIO ? 1 : 0, modeFIO ? 0 : 1);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mVMode.setVisibility(modeFIO ? View.INVISIBLE : View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationStart(Animation animation)
				{

				}
			});
			alphaAnimation.setDuration(300);
			mVMode.startAnimation(alphaAnimation);
		}
		mTvModeFIO = modeFIO;
	}

	/**
	 * Ends an unanswered call: the header is maximized and the line-busy panel shows close and
	 * recall. Ring, vibration, tones and the answer timeout stop before the no-connection tone
	 * starts, and that tone stops itself after its timeout and sends OnPSCallerTimeOutMedia.
	 */
	public void setCancelledCall()
	{
		mMode = PSCALLER_MODE_CANCELLED_VIDEO_CALL;
		setHeaderSize(true);
		setPositionFIO(true);
		setTvMode(false, getResources().getString(R.string.calling_cancelled));
		mLlFooter.setVisibility(View.GONE);
		mIvAvatarFull.setVisibility(View.GONE);
		mLlLineBusy.setVisibility(View.VISIBLE);
		setVisibleBtn(mIbClose, true);
		setVisibleBtn(mIbRecall, true);
		setVisibleBtn(mIbPhoneDown, false);
		mTvToast.setVisibility(View.GONE);

		mLlFrontCamera.setVisibility(View.GONE);
		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		doStopRingVibrate();
		doStopAllBeeps(true);
		doStopTimeOut();
		doStartNoConnection();
		doKeepScreenOff();
	}

	/**
	 * Same as a cancelled call except that recall stays hidden and the name keeps its current
	 * position.
	 */
	public void setNoAnsweredCall()
	{
		mMode = PSCALLER_MODE_VIDEO_CALL_NO_ANSWERED;
		setHeaderSize(true);
		setTvMode(false, getResources().getString(R.string.calling_no_answered));
		mLlFooter.setVisibility(View.GONE);
		mIvAvatarFull.setVisibility(View.GONE);
		mLlLineBusy.setVisibility(View.VISIBLE);
		setVisibleBtn(mIbClose, true);
		setVisibleBtn(mIbRecall, false);
		setVisibleBtn(mIbPhoneDown, false);
		mTvToast.setVisibility(View.GONE);

		mLlFrontCamera.setVisibility(View.GONE);
		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		doStopRingVibrate();
		doStopAllBeeps(true);
		doStopTimeOut();
		doStartNoConnection();
		doKeepScreenOff();
	}

	/**
	 * Plays the busy tone, which stops itself after R.integer.caller_time_out_busy milliseconds,
	 * and calls OnPSCallerBusy only after the layout and sounds are set.
	 */
	public void setLineBusy()
	{
		mMode = PSCALLER_MODE_LINE_BUSY;
		setHeaderSize(true);
		setTvMode(false, getResources().getString(R.string.calling_line_busy));
		mLlFooter.setVisibility(View.GONE);
		mIvAvatarFull.setVisibility(View.GONE);
		mTvToast.setVisibility(View.GONE);

		mLlFrontCamera.setVisibility(View.GONE);
		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		mLlLineBusy.setVisibility(View.VISIBLE);
		setVisibleBtn(mIbClose, true);
		setVisibleBtn(mIbRecall, true);
		setVisibleBtn(mIbPhoneDown, false);
		doStopRingVibrate();
		doStopAllBeeps(true);
		doStartBusy();
		doKeepScreenOff();

		if (mOnPSCallerListener != null) {
			mOnPSCallerListener.OnPSCallerBusy();
		}
	}

	/**
	 * Leaves the header height as it is; the rest matches the other end states and plays the
	 * no-connection tone.
	 */
	public void setLostConnect()
	{
		mMode = PSCALLER_MODE_LOST_CONNECT;
		setTvMode(false, getResources().getString(R.string.calling_lost_connect));
		mLlFooter.setVisibility(View.GONE);
		mIvAvatarFull.setVisibility(View.GONE);
		mTvToast.setVisibility(View.GONE);

		mLlFrontCamera.setVisibility(View.GONE);
		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		mLlLineBusy.setVisibility(View.VISIBLE);
		setVisibleBtn(mIbClose, true);
		setVisibleBtn(mIbRecall, true);
		setVisibleBtn(mIbPhoneDown, false);
		doStopRingVibrate();
		doStopAllBeeps(true);
		doStartNoConnection();
		doKeepScreenOff();
	}

	/**
	 * Shows the footer with the red hang-up button and stops ringing, tones and the answer
	 * timeout. The front camera is then moved to its corner above the footer, and for an audio
	 * call with a loaded avatar the full-size avatar is revealed.
	 */
	public void setConnectedCall()
	{
		mMode = PSCALLER_MODE_VIDEO_CALL_CONNECTED;

		mLlFooter.setVisibility(View.VISIBLE);
		if (mCanVisibleAvatarFull && !mIsVideo) {
			setVisibleAvatarFull(true);
		}
		mIbPhoneDown.setImageResource(R.drawable.call_btn_red);
		mLlLineBusy.setVisibility(View.GONE);
		setVisibleBtn(mIbClose, false);
		setVisibleBtn(mIbRecall, false);
		setVisibleBtn(mIbPhoneDown, true);

		mTvToast.setVisibility(View.GONE);

		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		doStopRingVibrate();
		doStopAllBeeps(true);
		doStopTimeOut();
		setHeaderSize(true);
		setFrontCameraPosition();
		doKeepScreenOn();
	}

	/**
	 * On API 21 and later, and only when the visibility would change, a circular reveal runs
	 * centered on the avatar's parent. It grows from half of caller_no_video_avatar_size to the
	 * larger of the avatar's width and height, and hiding runs the reverse before setting GONE.
	 * Example: parent left 100 and right 500 gives cx 300. The avatar's parent must be a
	 * RelativeLayout, or the cast throws.
	 */
	private void setVisibleAvatarFull(final boolean visible)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& (mIvAvatarFull.getVisibility() == View.VISIBLE) != visible) {
			final View myView = (RelativeLayout) mIvAvatar.getParent();

			// get the center for the clipping circle
			final int cx = (myView.getLeft() + myView.getRight()) / 2;
			final int cy = (myView.getTop() + myView.getBottom()) / 2;

			// get the final radius for the clipping circle
			final int finalRadius = Math.max(mIvAvatar.getWidth(), mIvAvatar.getHeight());

			final int startRadius = getResources().getDimensionPixelSize(R.dimen.caller_no_video_avatar_size) / 2;

			// Posted to the view's queue, so the reveal starts after the current frame's work; the
			// center and radii were taken before posting.
			mIvAvatarFull.post(() -> {
				Animator anim = null;
				if (visible) {
					anim = ViewAnimationUtils.createCircularReveal(mIvAvatarFull, cx, cy, startRadius, finalRadius);
					mIvAvatarFull.setVisibility(View.VISIBLE);
				} else {
					anim = ViewAnimationUtils.createCircularReveal(mIvAvatarFull, cx, cy, finalRadius, startRadius);
					anim.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							mIvAvatarFull.setVisibility(View.GONE);
						}
					});
				}
				anim.start();
			});
		} else {
			mIvAvatarFull.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The null check covers edit mode, where init binds no views; video shows the container and
	 * audio removes it.
	 */
	public void setContainerVisible()
	{
		if (mLlContainer != null) {
			mLlContainer.setVisibility(mIsVideo ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * setMinimalMode(false) brings the footer back if it was hidden. Of the looped tones, only the
	 * long beeps are stopped here.
	 */
	public void setFinishedCall()
	{
		mMode = PSCALLER_MODE_VIDEO_CALL_FINISHED;
		setMinimalMode(false);
		doStopRingVibrate();
		doStopBeeps();
		doStopTimeOut();
		doKeepScreenOff();
	}

	/**
	 * Pre-incoming state: minimized header, the name shown as status text with mVMode visible, and
	 * every panel hidden; no sound starts.
	 */
	public void setCleared(final String fio)
	{
		mMode = PSCALLER_MODE_PREINCOMING_VIDEO_CALL;

		setHeaderSize(false);

		if (fio != null && !fio.isEmpty()) {
			setTvMode(false, fio.trim());
		}
		mIvAvatarFull.setVisibility(View.GONE);

		mLlFooter.setVisibility(View.GONE);
		mTvToast.setVisibility(View.GONE);

		mLlFrontCamera.setVisibility(View.GONE);
		mPsDialer.setVisibility(View.GONE);
		mPsDialer.setSelectorDefaultPosition();
		mLlLineBusy.setVisibility(View.GONE);

		doKeepScreenOn();
	}

	/**
	 * setNoInternet makes the toast visible first; the reason text then replaces its current text.
	 */
	public void setNoInternet(final String reason)
	{
		setNoInternet();
		mTvToast.setText(reason);
	}

	/**
	 * Shows the lost-connection text and restores the footer so the user can still hang up.
	 */
	public void setNoInternetOpponent()
	{
		mTvToast.setText(getResources().getString(R.string.calling_lost_connect));
		mTvToast.setVisibility(View.VISIBLE);
		setMinimalMode(false);
	}

	public void setNoInternet()
	{
		mTvToast.setVisibility(View.VISIBLE);
		setMinimalMode(false);
	}

	/**
	 * Hides only the toast; the mode and the footer position stay as they are.
	 */
	public void setInternetIsBack()
	{
		mTvToast.setVisibility(View.GONE);
	}

	/**
	 * @param time milliseconds. use -1 if you have not time
	 */
	public void setTimer(final long time)
	{
		// The null check covers edit mode. A visible timer moves the name to the start edge, and a
		// negative time hides the timer and centers the name again.
		if (mTvTimer != null) {
			if (time >= 0) {
				// Only the minutes within the hour and the seconds show. Example: 125000 ms gives
				// "02:05"; an hour or more wraps, so 3725000 ms also gives "02:05".
				final String timeStr = String.format("%02d:%02d", (time / 60000) % 60, (time / 1000) % 60);
				mTvTimer.setText(timeStr);
				mTvTimer.setVisibility(View.VISIBLE);
				setPositionFIO(false);
			} else {
				mTvTimer.setVisibility(View.GONE);
				setPositionFIO(true);
			}
		}
	}

	/**
	 * Swaps CENTER_HORIZONTAL and ALIGN_PARENT_START on the shared layout params; setLayoutParams
	 * has to be called again so the new rules take effect in the next layout.
	 */
	private void setPositionFIO(final boolean isCenter)
	{
		final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTvFIOCaller.getLayoutParams();
		if (isCenter) {
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.removeRule(RelativeLayout.ALIGN_PARENT_START);
		} else {
			rlp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_START);
		}
		mTvFIOCaller.setLayoutParams(rlp);
	}

	private void initCallbacks()
	{
		// Reports the limit and clears keep-screen-on, but leaves mMode and the layout as they
		// are; the listener decides what happens next.
		mDisconnectOnLimit = new Runnable() {

			@Override
			public void run()
			{
				if (mOnPSCallerListener != null) {
					mOnPSCallerListener.OnPSCallerLimitReached();
				}
				doKeepScreenOff();
			}
		};

		// The flag is set before the callback, so isTimeOut() already returns true inside
		// OnPSCallerTimeOut.
		mTimeOut = new Runnable() {

			@Override
			public void run()
			{
				mIsTimeOut = true;
				if (mOnPSCallerListener != null) {
					mOnPSCallerListener.OnPSCallerTimeOut();
				}
				doKeepScreenOff();
			}
		};
	}

	/**
	 * Target header state; it starts false to match the minimized height set in init and lets
	 * setHeaderSize skip the animation when nothing changes.
	 */
	boolean mHeaderIsMaximized = false;

	private void setHeaderSize(final boolean isMaximize)
	{
		setHeaderSize(isMaximize, true);
	}

	/**
	 * The animated path needs API 21, a true bAnimation and a real change. It resizes mRlHeader
	 * between the minimized and full heights, for example from minimize height to full height when
	 * maximizing, and shows or hides the name when the resize ends. Otherwise the height is set
	 * directly. mHeaderIsMaximized is updated at once, before any animation finishes.
	 */
	private void setHeaderSize(final boolean isMaximize, boolean bAnimation)
	{
		final int hMinHeader = getResources().getDimensionPixelSize(R.dimen.caller_header_height_minimize);
		final int hHeader = getResources().getDimensionPixelSize(R.dimen.caller_header_height);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bAnimation && !(mHeaderIsMaximized == isMaximize)) {
			final Animation a = new PSAnimationUtils.ResizeAnimation(mRlHeader, (float) -1, isMaximize ? hMinHeader : hHeader,
					(float) -1, isMaximize ? hHeader : hMinHeader);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mTvFIOCaller.setVisibility(isMaximize ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationStart(Animation animation)
				{

				}
			});

			mRlHeader.startAnimation(a);
		} else {
			final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mRlHeader.getLayoutParams();
			rlp.height = isMaximize ? hHeader : hMinHeader;
			mRlHeader.setLayoutParams(rlp);

			mTvFIOCaller.setVisibility(isMaximize ? View.VISIBLE : View.GONE);
		}
		mHeaderIsMaximized = isMaximize;
	}

	/**
	 * Video only. The preview gets a fixed size and the bottom-end gravity, and its bottom margin
	 * animates over 300 ms from the current value to the navigation bar height when minimized, or
	 * to the footer height otherwise. Example: after an outgoing call left the margin at 0 and the
	 * footer is 200 px high, the margin grows 0 to 200. Each frame writes into the same params
	 * object, and requestLayout applies it.
	 */
	private void setFrontCameraPosition()
	{
		if (mIsVideo) {
			final int w = getResources().getDimensionPixelSize(R.dimen.caller_front_camera_width);
			final int h = getResources().getDimensionPixelSize(R.dimen.caller_front_camera_height);
			int navigationHeight = DeviceHelper.getNavigationHeight(mContext);

			final int valueEnd = isMinimized ? navigationHeight : getResources()
					.getDimensionPixelSize(R.dimen.caller_footer_height);

			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLlFrontCamera.getLayoutParams();
			lp.width = w;
			lp.height = h;
			lp.gravity = Gravity.BOTTOM | Gravity.END;

			final ValueAnimator va = ValueAnimator.ofInt(lp.bottomMargin, valueEnd);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					lp.bottomMargin = (Integer) animation.getAnimatedValue();
					mLlFrontCamera.requestLayout();
				}
			});

			va.setDuration(300);
			va.start();

			mIsFirstShowFrontCamera = false;
			mLlFrontCamera.setVisibility(View.VISIBLE);
		} else {
			mLlFrontCamera.setVisibility(View.GONE);
		}
	}

	/**
	 * On API 21 and later PSAnimationUtils.circularShowView runs only when the visibility would
	 * change; older versions switch at once between VISIBLE and GONE.
	 */
	private void setVisibleBtn(final View v, final boolean isVisible)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if ((v.getVisibility() == View.VISIBLE) != isVisible) {
				PSAnimationUtils.circularShowView(v, isVisible);
			}
		} else {
			v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set by setMinimalMode and read by the container click and setFrontCameraPosition; true while
	 * the footer is off screen.
	 */
	private boolean isMinimized;

	/**
	 * Hiding moves the footer down by the screen height minus its current Y, so its top reaches
	 * the screen bottom. Example: screen height 1920 and footer Y 1700 give a move of 220. The
	 * context must be an Activity, or the cast throws. The hang-up button cannot be clicked while
	 * the slide runs. Showing acts only if the footer was hidden and slides it back to translation
	 * 0.
	 */
	private void setMinimalMode(final boolean visible)
	{
		isMinimized = visible;

		// distance that moves the footer below the screen
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		final float startY = point.y - mLlFooter.getY();

		Animator.AnimatorListener l = new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation)
			{
				if (!visible) {
					mLlFooter.setVisibility(View.VISIBLE);
				}
				mIbPhoneDown.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (visible) {
					mLlFooter.setVisibility(View.INVISIBLE);
				}
				mIbPhoneDown.setClickable(true);
			}

			@Override
			public void onAnimationCancel(Animator arg0)
			{

			}
		};

		if (visible) {
			mIsHidden = true;
			mLlFooter.setVisibility(View.VISIBLE);
			mLlLineBusy.setVisibility(View.INVISIBLE);

			mPsDialer.setVisibility(View.INVISIBLE);
			mLlFooter.animate().translationY(startY).setListener(l).setDuration(300).start();

			if (!mIsVideo) {
				mLlContainer.setVisibility(View.INVISIBLE);
			}

			// Called after isMinimized is updated, so the camera's bottom margin follows the
			// footer to its new position.
			setFrontCameraPosition();
		} else if (mIsHidden) {
			mIsHidden = false;
			mLlFooter.animate().translationY(0).setDuration(300).setListener(l).start();
			mLlFooter.setVisibility(View.VISIBLE);

			setFrontCameraPosition();
		}
	}

	/**
	 * Maps the stream volume index to a player volume on a log scale: 1 - ln(max - current) /
	 * ln(max). Example: max 7 and current 3 give 1 - 1.386 / 1.946 ≈ 0.29; current 0 gives 0, and
	 * current 6 gives 1.0.
	 */
	private float getVolume(final AudioManager audioManager, final int streamType)
	{
		final int max = audioManager.getStreamMaxVolume(streamType);
		final int current = audioManager.getStreamVolume(streamType);
		return (float) (1.0 - (Math.log(max - current) / Math.log(max)));
	}

	/**
	 * Silent mode does nothing, vibrate mode only vibrates, and normal mode rings at the
	 * ring-stream volume and also vibrates.
	 */
	private void startRingVibrate()
	{
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		final float fr = getVolume(audioManager, AudioManager.STREAM_RING);
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				doStartVibrate();
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				doStartRing(fr);
				doStartVibrate();
				break;
			default:
				break;
		}
	}

	public void doStopRingVibrate()
	{
		doStopRing();
		doStopVibrate();
	}

	/**
	 * Pattern {500, 500} with repeat index 0 waits 500 ms, vibrates 500 ms and loops until cancel.
	 * The non-silent doStopAllBeeps call means a busy or no-connection tone stopped here sends
	 * OnPSCallerTimeOutMedia.
	 */
	private void doStartVibrate()
	{
		doStopVibrate();
		doStopAllBeeps();

		final long pattern[] = { 500, 500 };
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (mVibrator.hasVibrator()) {
			mVibrator.vibrate(pattern, 0);
		}
	}

	private void doStopVibrate()
	{
		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * MediaPlayer.create returns null when the default ringtone cannot be opened; the
	 * NullPointerException that follows is caught here with other exceptions. The ringtone plays
	 * once with no looping.
	 */
	private void doStartRing(final float fr)
	{
		doStopRing();
		doStopAllBeeps();
		final Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		try {
			mPlayerRing = MediaPlayer.create(mContext.getApplicationContext(), ringtone);
			mPlayerRing.setVolume(fr, fr);
			mPlayerRing.start();
			// Releases the player after one playback and clears the field, so doStopRing will not
			// call stop on a released player.
			mPlayerRing.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
					mPlayerRing = null;
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void doStopRing()
	{
		if (mPlayerRing != null) {
			mPlayerRing.stop();
			mPlayerRing.release();
			mPlayerRing = null;
		}
	}

	/**
	 * The asset is opened before the current players are stopped, so if openFd throws, whatever
	 * was playing keeps playing. The descriptor is closed once setDataSource has taken it, and
	 * prepare runs synchronously on the calling thread.
	 */
	private void doStartBeeps()
	{
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		final float fr = getVolume(audioManager, AudioManager.STREAM_VOICE_CALL);
		try {
			final AssetFileDescriptor afd = mContext.getAssets().openFd(PSCALLER_BEEPS_LONG_BEEPS);
			doStopAllBeeps(true);
			mPlayerBeeps = new MediaPlayer();
			mPlayerBeeps.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mPlayerBeeps.setVolume(fr, fr);
			mPlayerBeeps.setLooping(true);
			mPlayerBeeps.prepare();
			mPlayerBeeps.start();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public void doStopBeeps()
	{
		if (mPlayerBeeps != null) {
			mPlayerBeeps.stop();
			mPlayerBeeps.release();
			mPlayerBeeps = null;
		}
	}

	/**
	 * Same steps as doStartBeeps, plus a timeout that stops the busy tone and notifies the
	 * listener.
	 */
	private void doStartBusy()
	{
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		final float fr = getVolume(audioManager, AudioManager.STREAM_VOICE_CALL);
		try {
			final AssetFileDescriptor afd = mContext.getAssets().openFd(PSCALLER_BEEPS_BUSY);
			doStopAllBeeps(true);
			mPlayerBusy = new MediaPlayer();
			mPlayerBusy.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mPlayerBusy.setVolume(fr, fr);
			mPlayerBusy.setLooping(true);
			mPlayerBusy.prepare();
			mPlayerBusy.start();
			doStartTimeOutBusy();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void doStopBusy()
	{
		doStopBusy(false);
	}

	/**
	 * @param silent if true, the listener is not notified
	 */
	private void doStopBusy(final boolean silent)
	{
		if (mPlayerBusy != null) {
			mPlayerBusy.stop();
			mPlayerBusy.release();
			mPlayerBusy = null;
			if (!silent && mOnPSCallerListener != null) {
				mOnPSCallerListener.OnPSCallerTimeOutMedia();
			}
		}
	}

	/**
	 * Reuses the existing handler instead of replacing it, so a pending mTimeOut on it stays
	 * removable by doStopTimeOut.
	 */
	private void doStartTimeOutBusy()
	{
		if (mTimeoutHandler == null) {
			mTimeoutHandler = new Handler();
		}
		mTimeoutHandler.postDelayed(mTimeOutBusy, getResources().getInteger(R.integer.caller_time_out_busy));
	}

	private void doStopTimeOutBusy()
	{
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mTimeOutBusy);
		}
	}

	/**
	 * Plays at half the voice-call volume; example: getVolume 0.29 gives 0.145.
	 */
	private void doStartNoConnection()
	{
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		final float val = getVolume(audioManager, AudioManager.STREAM_VOICE_CALL);
		final float fr = val / 2;
		try {
			final AssetFileDescriptor afd = mContext.getAssets().openFd(PSCALLER_BEEPS_NO_CONNECTION);
			doStopAllBeeps(true);
			mPlayerNoConnection = new MediaPlayer();
			mPlayerNoConnection.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mPlayerNoConnection.setVolume(fr, fr);
			mPlayerNoConnection.setLooping(true);
			mPlayerNoConnection.prepare();
			mPlayerNoConnection.start();
			doStartTimeOutNoConnection();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void doStopNoConnection()
	{
		doStopNoConnection(false);
	}

	/**
	 * @param silent if true, the listener is not notified
	 */
	private void doStopNoConnection(final boolean silent)
	{
		if (mPlayerNoConnection != null) {
			mPlayerNoConnection.stop();
			mPlayerNoConnection.release();
			mPlayerNoConnection = null;
			if (!silent && mOnPSCallerListener != null) {
				mOnPSCallerListener.OnPSCallerTimeOutMedia();
			}
		}
	}

	private void doStartTimeOutNoConnection()
	{
		// mTimeoutHandler is shared with doStartTimeOut and is reused here, so a later
		// doStopTimeOut still removes a pending mTimeOut.
		if (mTimeoutHandler == null) {
			mTimeoutHandler = new Handler();
		}
		mTimeoutHandler.postDelayed(mTimeOutNoConnection, getResources().getInteger(R.integer.caller_time_out_no_connection));
	}

	private void doStopTimeOutNoConnection()
	{
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mTimeOutNoConnection);
		}
	}

	/**
	 * Non-silent form, used by doStartRing and doStartVibrate, so a tone they cut off still
	 * reports OnPSCallerTimeOutMedia.
	 */
	public void doStopAllBeeps()
	{
		doStopAllBeeps(false);
	}

	/**
	 * @param silent if true, the listener is not notified
	 */
	public void doStopAllBeeps(final boolean silent)
	{
		doStopBeeps();
		doStopBusy(silent);
		doStopNoConnection(silent);
	}

	/**
	 * Runs the non-silent stop, so when the busy tone times out the listener gets
	 * OnPSCallerTimeOutMedia.
	 */
	private Runnable mTimeOutBusy = new Runnable() {

		@Override
		public void run()
		{
			doStopBusy();
		}
	};

	/**
	 * Non-silent stop as well: when the no-connection tone times out, the listener gets
	 * OnPSCallerTimeOutMedia.
	 */
	private Runnable mTimeOutNoConnection = new Runnable() {

		@Override
		public void run()
		{
			doStopNoConnection();
		}
	};

	/**
	 * Sets the ring stream index to R.integer.min_volume_level. FLAG_ALLOW_RINGER_MODES lets the
	 * system switch the ringer mode as a result, and FLAG_PLAY_SOUND plays the volume feedback
	 * sound.
	 */
	public void setMinVolumeRingtoneLevel()
	{
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		final int val = getResources().getInteger(R.integer.min_volume_level);
		audioManager.setStreamVolume(AudioManager.STREAM_RING, val, AudioManager.FLAG_ALLOW_RINGER_MODES
				| AudioManager.FLAG_PLAY_SOUND);
	}

	/**
	 * The keep-screen-on flag on mRlRoot holds only while that view is shown in a window.
	 */
	private void doKeepScreenOn()
	{
		mRlRoot.setKeepScreenOn(true);
	}

	private void doKeepScreenOff()
	{
		mRlRoot.setKeepScreenOn(false);
	}

	/**
	 * Updates the selected state and the icon only; unlike a user click, it does not call
	 * OnPSCallerLoudspeakerClicked.
	 */
	public void setLoudSpeakerEnabled(boolean isOn)
	{
		if (isOn) {
			mLoudSpeaker.setSelected(true);
			if (isMyHealth) {
				mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.ic_loudspeaker_on_myhealth));
			} else {
				mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.ic_loudspeaker_on));
			}
		} else {
			mLoudSpeaker.setSelected(false);
			if (isMyHealth) {
				mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.ic_loudspeaker_off_myhealth));
			} else {
				mLoudSpeaker.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.ic_loudspeaker_off));
			}
		}
	}

	public boolean isLoudSpeakerEnabled()
	{
		return mLoudSpeaker.isSelected();
	}

	/**
	 * init does not register this listener, so this method must be called to enable mic toggling.
	 * Selected means muted and shows the mic-off icon, so the reported value is the opposite of
	 * selected: true means the mic is on.
	 */
	public void setMicButtonClickListener()
	{
		mMic.setOnClickListener(view -> {
			if (mMic.isSelected()) {
				mMic.setSelected(false);
				if (isMyHealth) {
					mMic.setImageDrawable(ContextCompat.getDrawable(getContext(),
							R.drawable.ic_mic_on_myhealth));
				} else {
					mMic.setImageDrawable(ContextCompat.getDrawable(getContext(),
							R.drawable.ic_mic_on));
				}
			} else {
				mMic.setSelected(true);
				if (isMyHealth) {
					mMic.setImageDrawable(ContextCompat.getDrawable(getContext(),
							R.drawable.ic_mic_off_myhealth));
				} else {
					mMic.setImageDrawable(ContextCompat.getDrawable(getContext(),
							R.drawable.ic_mic_off));
				}
			}
			mOnPSCallerListener.OnPSCallerMicClicked(!mMic.isSelected());
		});
	}

	/**
	 * Callbacks from this view: answer and reject come from the dialer and the hang-up button,
	 * close and recall from their buttons, busy from setLineBusy, timeout and limit from the
	 * posted runnables, and media timeout whenever a busy or no-connection player is stopped
	 * non-silently.
	 */
	public interface OnPSCallerListener
	{
		void OnPSCallerAnswer();

		void OnPSCallerReject();

		void OnPSCallerClose();

		void OnPSCallerRecall();

		void OnPSCallerBusy();

		void OnPSCallerTimeOut();

		void OnPSCallerTimeOutMedia();

		void OnPSCallerLimitReached();

		void OnPSCallerMicClicked(boolean isChecked);

		void OnPSCallerLoudspeakerClicked(boolean isChecked);
	}
}
