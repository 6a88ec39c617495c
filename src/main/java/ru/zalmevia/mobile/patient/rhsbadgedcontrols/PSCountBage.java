/*
 * Draws a round badge that shows a count, plus a second view shown in place of it for a simpler
 * design. Each constructor inflates the badge layout, selects the full design and shows 0.
 * setCount updates the text at once, while setCountAnimated runs a flip animation on the badge
 * root and swaps in the new number halfway through. setIsSingleBadge toggles which of the two
 * views is visible, and setPatientStyle restyles both.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;

public class PSCountBage extends LinearLayout {

    private TextView mTextView;
    private TextView mTextViewEmpty;
    private int mCurrentCount;
    /**
     * Boxed; assigned in initComponent, so getIsSingleView unboxes a non-null value once inflation
     * succeeded.
     */
    private Boolean mIsSingleView;
    private LinearLayout mLinearLayoutRoot;

    /**
     * Text sizes in sp; the smaller one fits the three-character "99+".
     */
    private final int SIZE_FONT_REGULAR = 12;
    private final int SIZE_FONT_LOWER = 9;

    public PSCountBage(Context context) {
        super(context);

        mCurrentCount = 0;
        initComponent();
    }

    public PSCountBage(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCurrentCount = 0;
        initComponent();
    }

    public PSCountBage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mCurrentCount = 0;
        initComponent();
    }

    /*
     * Задать количество напрямую
     * */
    public void setCount(int count) {
        mCurrentCount = count;
        setText();
    }

    /*
     * Получить количество напрямую
     * */
    public int getCount() {
        return mCurrentCount;
    }

    /*
     * Задать количество, используя анимацию
     * */
    public void setCountAnimated(final int count) {

        // True only when the count grows: a growing count plays the flip reversed, an equal or
        // smaller count plays it forward.
        boolean isCountChanged = count > mCurrentCount;

        PSCountBageAnimation fadeAnim = new PSCountBageAnimation(mLinearLayoutRoot, mLinearLayoutRoot);
        if (isCountChanged) fadeAnim.reverse();
        this.mLinearLayoutRoot.startAnimation(fadeAnim);
        // The no-argument Handler posts to the calling thread's looper, so this must run on a
        // thread that has one. The update lands after 350 ms, half the 700 ms duration, when the
        // flip is edge-on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCount(count);

            }
        }, PSCountBageAnimation.ANIMATION_DURATION / 2);
    }

    /*
     * Используется ли простой дизайн
     * */
    public boolean getIsSingleView() {
        return mIsSingleView;
    }

    /*
     * Задать использование простого дизайна
     * */
    public void setIsSingleBadge(boolean isSingleView) {
        this.mIsSingleView = isSingleView;
        if (isSingleView) {
            // INVISIBLE rather than GONE keeps the hidden view's space, so switching designs does
            // not change the badge size.
            mLinearLayoutRoot.setVisibility(View.INVISIBLE);
            mTextViewEmpty.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutRoot.setVisibility(View.VISIBLE);
            mTextViewEmpty.setVisibility(View.INVISIBLE);
        }
    }

    public void setPatientStyle() {
        int bgColor = ContextCompat.getColor(this.getContext(), R.color.colorMediumPink);
        Resources r = getResources();
        // Converts 2 dp and 20 dp to pixels for the current screen density.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, r.getDisplayMetrics());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, r.getDisplayMetrics());
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setCornerRadius(10);
        gd.setColor(bgColor);
        gd.setStroke(Math.round(strokeWidth), Color.WHITE);
        gd.setSize(size, size);
        this.mLinearLayoutRoot.setBackground(gd);

        this.mTextView.setTextColor(Color.WHITE);
        this.mTextViewEmpty.setBackgroundResource(R.drawable.shape_count_badge_patient);
    }

    private void initComponent() {
        // Inflated without a parent, so no layout params come from the XML root; the next line
        // supplies wrap-content ones.
        View contentView = inflate(this.getContext(), R.layout.view_count_badge, null);
        if (contentView != null) {
            contentView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.addView(contentView);

            mLinearLayoutRoot = contentView.findViewById(R.id.linearLayoutRoot);
            mTextView = contentView.findViewById(R.id.textView);
            mTextViewEmpty = contentView.findViewById(R.id.textViewEmpty);
            // Both calls depend on the lookups above; if inflation returns null they are skipped
            // and the fields stay null.
            setIsSingleBadge(false);

            setCount(0);
        }
    }

    private void setText() {
        // Example: 100 shows "99+" at 9 sp, 42 shows "42" at 12 sp; negative values are shown as
        // they are.
        if (mCurrentCount > 99) {
            mTextView.setText("99+");
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_FONT_LOWER);
        } else {
            mTextView.setText(Integer.toString(mCurrentCount));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_FONT_REGULAR);
        }
    }
}
