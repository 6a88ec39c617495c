/*
 * Variant of PSDialer that replaces the drag control with two tappable images; tapping the big
 * answer or cancel image calls the matching listener method. It overrides init without calling the
 * base version, so PSDialer's selector, targets and touch listeners stay unset here. The listener
 * is kept in this class's own field.
 */
package ru.zalmevia.mobile.webrtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.zalmevia.mobile.webrtc.R;

public class PSDialerMyhealth extends PSDialer {
    private Context mContext;
    private PSDialer.OnDialerListener mOnDialerListener;
    private ImageView mIvCancelBig, mIvAnswerBig;

    public PSDialerMyhealth(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public PSDialerMyhealth(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public PSDialerMyhealth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    @Override
    public void init(Context context) {
        mContext = context;
        // PSDialer's constructor already calls this override before this class's constructor body
        // runs. The null check on mIvAnswerBig stops the second call, from this class's
        // constructor, from inflating the layout again.
        if (!isInEditMode() && mIvAnswerBig == null) {
            View rootView = inflate(mContext, R.layout.view_dialer_my_health, null);
            rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(rootView);
            mIvAnswerBig = (ImageView) rootView.findViewById(R.id.ivAnswerBig);
            mIvCancelBig = (ImageView) rootView.findViewById(R.id.ivCancelBig);

            mIvAnswerBig.setOnClickListener(v -> {
                if (mOnDialerListener != null) mOnDialerListener.OnDialerAnswer();
            });

            mIvCancelBig.setOnClickListener(v -> {
                if (mOnDialerListener != null) mOnDialerListener.OnDialerCancel();
            });

        }
    }

    /**
     * Left empty because the base version uses mIvSelector, which this class never assigns.
     */
    @Override
    public void setSelectorDefaultPosition() {
        // Do nothing.
    }

    /**
     * Stored here rather than in PSDialer, since only this class's click handlers read it.
     */
    @Override
    public void setOnDialerListener(OnDialerListener onDialerListener) {
        mOnDialerListener = onDialerListener;
    }

}
