/*
 * A row view that inflates a layout holding an icon, a header text, a content text and an arrow
 * image, then adds it as its only child. Callers fill and style the row through setters.
 * setAccentHeader and setAccentContent swap which text view gets the larger header size and accent
 * color. The child views are looked up only outside edit mode, so in a layout preview every view
 * field stays null and the setters would throw NullPointerException.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;

public class PSLinkItem extends LinearLayout {
    public Context mContext;
    private ImageView mIvArrow;
    private ImageView mIvIcon;
    private LinearLayout mLlHeaderContent;
    private TextView mTvContent;
    private TextView mTvHeader;

    public PSLinkItem(Context context) {
        super(context);
        this.init(context);
    }

    public PSLinkItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init(context);
    }

    public PSLinkItem(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.init(context);
    }

    private void init(Context context) {
        mContext = context;
        if (!this.isInEditMode()) {
            View view = this.inflate(mContext, R.layout.view_emk_link_item, null);
            if (view != null) {
                this.addView(view);
                view.setLayoutParams(new LayoutParams(-1, -2));
                mIvIcon = view.findViewById(R.id.ivIcon);
                mTvContent = view.findViewById(R.id.tvContent);
                mTvHeader = view.findViewById(R.id.tvHeader);
                mLlHeaderContent = view.findViewById(R.id.llHeaderContent);
                mIvArrow = view.findViewById(R.id.tvArrow);
            }
        }
    }

    private void setAccent(TextView textView) {
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.emk_link_item_header_font_size));
        textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.pickerDialogTextColor));
    }

    private void unsetAccent(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.emk_link_item_content_font_size));
        textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.tabBarButtonTextColor));
    }

    public void setContainerHeaderContentMargin(int left, int top, int right, int bottom) {
        // The cast needs the header container's params to be LinearLayout.LayoutParams, or it
        // throws ClassCastException.
        LayoutParams lp = (LayoutParams) mLlHeaderContent.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        // Start and end margins are set as well, since once resolved they override left and right
        // in right-to-left layouts.
        lp.setMarginStart(left);
        lp.setMarginEnd(right);
        mLlHeaderContent.setLayoutParams(lp);
    }

    public TextView getTvHeader() {
        return mTvHeader;
    }

    public TextView getTvContent() {
        return mTvContent;
    }

    public void setAccentHeader() {
        this.setAccent(mTvHeader);
        this.unsetAccent(mTvContent);
    }

    public void setAccentContent() {
        this.unsetAccent(mTvHeader);
        this.setAccent(mTvContent);
    }

    public void setIcon(int drawable) {
        mIvIcon.setImageResource(drawable);
    }

    public void setHeader(String title) {
        mTvHeader.setText(title);
    }

    /**
     * The content view is made visible on every call, so setting text is enough to reveal it.
     */
    public void setContent(String content) {
        mTvContent.setText(content);
        mTvContent.setVisibility(VISIBLE);
    }

    public void hideIcon() {
        mIvIcon.setVisibility(GONE);
    }

    public void showIcon() {
        mIvIcon.setVisibility(VISIBLE);
    }


    public void hideArrow() {
        mIvArrow.setVisibility(GONE);
    }

    public void showArrow() {
        mIvArrow.setVisibility(VISIBLE);
    }

    /**
     * Only the image changes; the arrow's visibility is left to showArrow and hideArrow.
     */
    public void openArrow() {
        mIvArrow.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_arrow_down));
    }

    public void closeArrow() {
        mIvArrow.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_arrow_right));
    }
}
