/*
 * A profile card view that shows a person's first, middle and last name, phone number, email and
 * avatar, and lets the three names be edited in place. Two containers swap visibility: the text
 * container shows TextViews, and the edit container holds EditTexts that setEditMode(true) fills
 * from them. Edit mode ends on the back key, on a touch outside the edit container, or when a
 * global layout listener on the activity's content view sees the soft keyboard close.
 * mConfigJustChanged mutes that listener for 100 ms at a time. Enter or Done in any name field
 * reports the edited values to OnFioChangedListener, but the shown names change only through
 * setFio. The Context must be an Activity, since several methods cast it.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.PSApplication;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class PSCardFio extends CardView {

    private LinearLayout mLlFio;
    private TextView mTvFirstName;
    private TextView mTvMiddleName;
    private TextView mTvLastName;
    private EditText mEditTextFirstName;
    private EditText mEditTextMiddleName;
    private EditText mEditTextLastName;
    private TextView mTvPhoneNumber;
    private TextView mTvPhoneNumberUnconfirmed;
    private TextView mTvEmail;

    private OnPhoneNumberClickListener mPhoneNumberListener;
    private OnEmailClickListener mEmailListener;
    private boolean mIsEditMode;
    private PSImageView mIvAvatar;
    private View mTextContainer, mEditContainer;
    /**
     * Raised for 100 ms when the edit icon opens edit mode and after each handled layout pass;
     * while it is set, onGlobalLayout returns at once, so the keyboard check does not run before
     * the keyboard has had time to appear.
     */
    private boolean mConfigJustChanged;
    private View mPhoneNumberDivider;

    /**
     * Comes from the last non-empty setPatientPhoneNumber call and is handed to
     * OnPhoneNumberClickListener on either phone view's click.
     */
    private boolean mIsPhoneConfirmed;

    private OnFioChangedListener mListener;
    private ImageView mIvEdit;
    private ImageView mIvDelete;
    /**
     * A single editor listener shared by all three name fields, created lazily in
     * getEditorActionListener.
     */
    private TextView.OnEditorActionListener mActionListener;
    /**
     * Once a real avatar is set or loaded, setGender stops replacing it with a default drawable;
     * nothing in this class clears the flag.
     */
    private boolean mImageLoaded;
    private OnDeleteUserClickListener mOnDeleteUserClickListener;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    public PSCardFio(Context context) {
        this(context, null);
    }

    public PSCardFio(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSCardFio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Hints appear only when all three names are empty; if any is non-empty every hint is cleared,
     * so ("Ivan", "", "") shows no hint on the empty middle and last rows. Each argument must be
     * non-null because isEmpty is called on it.
     */
    public void setFio(String firstName, String middleName, String lastName) {

        mTvFirstName.setText(firstName);
        mTvMiddleName.setText(middleName);
        mTvLastName.setText(lastName);


        if (firstName.isEmpty() && middleName.isEmpty() && lastName.isEmpty()) {
            mTvFirstName.setHint(R.string.first_name);
            mTvMiddleName.setHint(R.string.middle_name);
            mTvLastName.setHint(R.string.last_name);
        } else {
            mTvFirstName.setHint(null);
            mTvMiddleName.setHint(null);
            mTvLastName.setHint(null);
        }

    }

    public String getFirstName() {
        return mTvFirstName.getText().toString();
    }

    public String getMiddleName() {
        return mTvMiddleName.getText().toString();
    }

    public String getLastName() {
        return mTvLastName.getText().toString();
    }

    public String getPhoneNumber() {
        return mTvPhoneNumber.getText().toString();
    }

    public String getEmail() {
        return mTvEmail.getText().toString();
    }

    public void setGender(boolean isMale) {

        // Returning here keeps the gender default from overwriting a loaded photo; init calls this
        // with true, so a fresh card shows the male default.
        if (mImageLoaded)
            return;

        int res = isMale ? R.drawable.ic_avatar_man_home : R.drawable.ic_avatar_women_home;

        mIvAvatar.setImage(ContextCompat.getDrawable(getContext(), res));
    }

    public void setOnFioChangedListener(OnFioChangedListener listener) {
        mListener = listener;
    }

    /**
     * Entering copies the shown names into the EditTexts, puts each cursor at the end, focuses the
     * last name field and opens the keyboard; leaving only hides the keyboard, so unsent edits
     * stay in the EditTexts until the next entry overwrites them. The flag is stored last, so
     * isEditMode() still returns the old state while this runs.
     */
    public void setEditMode(boolean isEditMode) {

        mTextContainer.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        mEditContainer.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        if (isEditMode) {
            mEditTextFirstName.setText(mTvFirstName.getText());
            mEditTextMiddleName.setText(mTvMiddleName.getText());
            mEditTextLastName.setText(mTvLastName.getText());
            mEditTextFirstName.setSelection(mEditTextFirstName.getText().length());
            mEditTextMiddleName.setSelection(mEditTextMiddleName.getText().length());
            mEditTextLastName.setSelection(mEditTextLastName.getText().length());
            mEditTextLastName.requestFocus();

            // Casts the Context to Activity, so the card must be created with an Activity context.
            PSCommonUtils.showSoftInput((Activity) getContext(), mEditTextLastName);

        } else {
            hideKeyboard((Activity) getContext());
        }

        mIsEditMode = isEditMode;
    }

    /**
     * An empty or null number only clears the text; the confirmation flag, the unconfirmed label
     * and the text color keep the values from the previous call.
     */
    public void setPatientPhoneNumber(String phoneNumber, boolean isConfirmed) {

        if (TextUtils.isEmpty(phoneNumber)) {
            mTvPhoneNumber.setText("");
            return;
        }

        mIsPhoneConfirmed = isConfirmed;
        phoneNumber = PSStringUtils.setPhoneNumberMask(phoneNumber);

        mTvPhoneNumber.setText(phoneNumber);
        // An unconfirmed number shows the extra label and is drawn in errorRed; a confirmed one
        // hides the label and uses colorConfirmedPatientPhoneNumber.
        mTvPhoneNumberUnconfirmed.setVisibility(isConfirmed ? View.GONE : View.VISIBLE);
        mTvPhoneNumber.setTextColor(isConfirmed ?
                getContext().getResources().getColor(R.color.colorConfirmedPatientPhoneNumber)
                : getContext().getResources().getColor(R.color.errorRed));
    }

    public void setPatientEmail(String email) {

        if (TextUtils.isEmpty(email)) {
            mTvEmail.setText("");
            return;
        }

        mTvEmail.setText(email);
    }

    /**
     * A later setPatientPhoneNumber call with an unconfirmed number makes the unconfirmed label
     * visible again, because it sets that label's visibility but not the number's or the
     * divider's.
     */
    public void hidePhoneNumber() {
        mTvPhoneNumber.setVisibility(View.GONE);
        mTvPhoneNumberUnconfirmed.setVisibility(View.GONE);
        mPhoneNumberDivider.setVisibility(View.GONE);
    }

    public void setOnPhoneNumberClickListener(OnPhoneNumberClickListener listener) {
        mPhoneNumberListener = listener;
    }

    public void setOnEmailClickListener(OnEmailClickListener listener) {
        mEmailListener = listener;
    }

    public void setOnDeleteUserClickListener(OnDeleteUserClickListener listener) {
        mOnDeleteUserClickListener = listener;
    }

    /**
     * Uses the window token of the activity's content view, so the keyboard is hidden whichever
     * view holds focus; being static, it needs no card instance.
     */
    public static void hideKeyboard(Activity activity) {
        View focusView = activity.findViewById(android.R.id.content);
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Back is caught before the IME handles it: in edit mode it only leaves edit mode and consumes
     * the event, so the activity does not also act on back; otherwise dispatch goes on as usual.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (isEditMode()) {
                setEditMode(false);
                return true;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Any touch whose raw screen point lies outside the edit container's global visible rectangle
     * leaves edit mode first; the event is then still dispatched, so a tap on the edit icon can
     * reopen edit mode through its click handler.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect touchRect = new Rect();
        mEditContainer.getGlobalVisibleRect(touchRect);
        if (!touchRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
            setEditMode(false);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the activity's content view instead of the topmost parent, so the layout listener
     * and the keyboard measurement work on the content area; falls back to the default when no
     * content view is found.
     */
    @Override
    public View getRootView() {
        Activity activity = (Activity) getContext();
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return view != null ? view : super.getRootView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding avoids a second registration, since init already registered the
        // same listener.
        ViewTreeObserver observer = getRootView().getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(mGlobalLayoutListener);
        observer.addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so the content view's observer stops calling into a detached card.
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * A null drawable is ignored and the current avatar stays; otherwise the image is marked
     * loaded so setGender leaves it alone, then rounded.
     */
    public void setImage(Drawable drawable) {

        if (drawable == null)
            return;

        mImageLoaded = true;
        mIvAvatar.setImageDrawable(drawable);
        mIvAvatar.roundImage();
    }

    /**
     * The loaded flag is set only when the PSImageView listener from init reports that the image
     * arrived.
     */
    public void setImage(String url) {
        mIvAvatar.setImageFromUrl(url);
    }

    public void setOnAvatarClickListener(OnClickListener l) {
        mIvAvatar.setOnClickListener(l);
    }

    public void setAvatarLoading(boolean flag) {
        mIvAvatar.showLoading(flag);
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * The icon's click raises mConfigJustChanged for 100 ms before entering edit mode, so the
     * layout pass caused by the keyboard opening is skipped instead of being taken for a closed
     * keyboard that ends edit mode.
     */
    public void setEditable() {
        mIvEdit.setVisibility(View.VISIBLE);
        mIvEdit.setOnClickListener(view -> {
            mConfigJustChanged = true;
            setEditMode(true);
            postDelayed(() -> {
                mConfigJustChanged = false;
            }, 100);
        });
    }

    public void setPhoneNumberClickable(boolean clickable) {
        mTvPhoneNumber.setClickable(clickable);
        mTvPhoneNumberUnconfirmed.setClickable(clickable);
    }


    /**
     * Views must be looked up before setEditMode(false) and setGender(true) run. The phone, email
     * and delete handlers read their listener fields at click time, so listeners set after
     * construction still take effect.
     */
    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.view_card_fio, this, true);

        mIvAvatar = findViewById(R.id.ivAvatar);
        mIvAvatar.setOnPSImageViewListener(new PSImageView.OnPSImageViewListener() {
            @Override
            public void onPSImageViewImageLoaded(Bitmap bitmap, int length) {
                mIvAvatar.roundImage();
                mImageLoaded = true;
            }
        });
        mEditTextFirstName = findViewById(R.id.editTextFirstName);
        mEditTextMiddleName = findViewById(R.id.editTextMiddleName);
        mEditTextLastName = findViewById(R.id.editTextLastName);

        mEditTextFirstName.setOnEditorActionListener(getEditorActionListener());
        mEditTextMiddleName.setOnEditorActionListener(getEditorActionListener());
        mEditTextLastName.setOnEditorActionListener(getEditorActionListener());

        addHintTextWatcher(mEditTextFirstName);
        addHintTextWatcher(mEditTextMiddleName);
        addHintTextWatcher(mEditTextLastName);

        mTvLastName = findViewById(R.id.tvLastName);
        mTvFirstName = findViewById(R.id.tvFirstName);
        mTvMiddleName = findViewById(R.id.tvMiddleName);
        mLlFio = findViewById(R.id.llFio);
        mTvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        mTvEmail = findViewById(R.id.tvEmail);
        mTvPhoneNumberUnconfirmed = findViewById(R.id.tvPhoneNumberUnconfirmed);

        mTvPhoneNumber.setOnClickListener(view -> {
            if (mPhoneNumberListener != null) {
                mPhoneNumberListener.onPhoneNumberClick(mIsPhoneConfirmed);
            }
        });

        mTvPhoneNumberUnconfirmed.setOnClickListener(view -> {
            if (mPhoneNumberListener != null) {
                mPhoneNumberListener.onPhoneNumberClick(mIsPhoneConfirmed);
            }
        });

        // Email clicks are wired only when PSApplication reports isFoodFessional as false;
        // otherwise the email text has no click handler.
        if (!PSApplication.getInstance().isFoodFessional()) {
            mTvEmail.setOnClickListener(view -> {
                if (mEmailListener != null) {
                    mEmailListener.onEmailClick();
                }
            });
        }

        mPhoneNumberDivider = findViewById(R.id.phoneNumberDivider);
        mIvEdit = findViewById(R.id.ivEdit);
        mIvDelete = findViewById(R.id.ivDelete);
        mEditContainer = findViewById(R.id.fio_edit_container);
        mTextContainer = findViewById(R.id.fio_text_container);

        // Starts in display mode, which also hides the keyboard.
        setEditMode(false);
        setGender(true);

        // Leave edit mode once the soft keyboard has been closed
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A pass within 100 ms of the last handled one is skipped, so a burst of layout
                // passes while the keyboard animates leads to one check.
                if (mConfigJustChanged)
                    return;

                mConfigJustChanged = true;
                PSCardFio.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConfigJustChanged = false;
                    }
                }, 100);
                // Posted so the check runs after the current layout pass; it leaves edit mode only
                // when the keyboard is gone and edit mode is on.
                PSCardFio.this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isKeyboardVisible() && isEditMode()) {
                            setEditMode(false);
                        }
                    }
                });
            }
        };
        // getRootView goes through the Activity window, so registration works here, before the
        // card is attached.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        mIvDelete.setOnClickListener(view -> {
            if (mOnDeleteUserClickListener != null) {
                mOnDeleteUserClickListener.onDeleteUserClicked();
            }
        });
    }

    /**
     * Fires on an Enter key event or the IME Done action and sends all three edited values, not
     * only the triggering field's; returning false lets the default editor handling still run.
     */
    private TextView.OnEditorActionListener getEditorActionListener() {

        if (mActionListener == null) {
            mActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        if (mListener != null) {
                            String firstName = mEditTextFirstName.getText().toString();
                            String middleName = mEditTextMiddleName.getText().toString();
                            String lastName = mEditTextLastName.getText().toString();
                            mListener.onFioChanged(firstName, middleName, lastName);
                        }
                    }
                    return false;
                }
            };
        }

        return mActionListener;
    }

    // The keyboard counts as visible when it covers more than 15% of the screen height
    private boolean isKeyboardVisible() {
        Rect r = new Rect();
        View rootView = getRootView();

        rootView.getWindowVisibleDisplayFrame(r);
        // rootView is the content view, so its own getRootView() is the window's top view, whose
        // height is taken as the screen height.
        int screenHeight = rootView.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;

        // Example: height 2000 with a visible frame bottom of 1200 gives keypadHeight 800, above
        // 300, so visible; a bottom of 1950 gives 50, so not visible.
        return (double) keypadHeight > screenHeight * 0.15;
    }

    /**
     * Empty fields switch to a monospace typeface, so the hint shows in monospace, and filled
     * fields to sans-serif, re-checked after every edit.
     */
    private void addHintTextWatcher(EditText editText) {

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    editText.setTypeface(Typeface.MONOSPACE);
                } else {
                    editText.setTypeface(Typeface.SANS_SERIF);
                }
            }
        });
    }

    /**
     * Receives the edited first, middle and last names on Enter or Done; the card does not update
     * its shown names itself.
     */
    public interface OnFioChangedListener {
        void onFioChanged(String firstName, String middleName, String lastName);
    }

    public interface OnPhoneNumberClickListener {
        void onPhoneNumberClick(boolean isConfirmed);
    }

    public interface OnEmailClickListener {
        void onEmailClick();
    }

    public interface OnDeleteUserClickListener {
        void onDeleteUserClicked();
    }

    public void setDeleteUserBtnVisible(boolean isVisible){
        mIvDelete.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

}
