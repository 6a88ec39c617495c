/*
 * Draws section headers over a RecyclerView using one inflated header view that is measured once
 * and drawn at a different offset for each header. getItemOffsets inflates the header on first use
 * and reserves mHeaderHeight above every item that SectionCallback marks as a section. onDrawOver
 * walks the visible children and draws a header for each section item and for the topmost child.
 * In sticky mode the top header is pinned and pushed upward as the next section arrives. Headers
 * drawn in their normal slot get a transparent background that is swapped back after each draw.
 */
package ru.zalmevia.mobile.webrtc.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.utils.PSCommonUtils;

public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    private final SectionCallback mSectionCallback;
    private View mHeaderView;
    private TextView mHeaderTextView;
    /**
     * Space reserved above each section item: the header's measured height minus mHeaderMargin and
     * the 4dp margin.
     */
    private int mHeaderHeight;
    private int mHeaderMargin;
    private final boolean mIsSticky;

    private View mHeaderBackground;
    /**
     * The header's own background, restored after every draw because the transparent swap applies
     * only to the header being drawn.
     */
    private Drawable mHeaderBackgroundDrawableInit;
    private ColorDrawable mBackgroundTransparent;

    public RecyclerSectionItemDecoration(boolean isSticky, SectionCallback sectionCallback) {
        mIsSticky = isSticky;
        mSectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        if (mHeaderView == null){
            inflateHeaderView(parent, getMargin());
        }
        // A detached view has position -1, which is passed to isSection unchanged.
        if (mSectionCallback.isSection(pos)) {
            outRect.top = mHeaderHeight;
        }
    }

    private int getMargin() {
        return PSCommonUtils.convertDpToPixels(4);
    }

    /**
     * Iterates from the last child to the first, so the header for child 0, drawn even when it is
     * not a section, is painted last and covers the others.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        for(int i = parent.getChildCount() - 1; i>=0; i--){
            View child = parent.getChildAt(i);
            int childPos = parent.getChildAdapterPosition(child);
            CharSequence title = mSectionCallback.getSectionHeader(childPos);
            mHeaderTextView.setText(title);
            // childPos + 1 can be one past the last adapter item, so isSection must accept that
            // position.
            boolean nextItemIsSection = mSectionCallback.isSection(childPos + 1);

            if(i == 0 || mSectionCallback.isSection(childPos)){
                drawHeader(c, child, nextItemIsSection, mSectionCallback.isSection(childPos));
            }
        }
    }

    /**
     * Sticky example with header height 40 and margin 0: a section child at top 100 gives
     * topMargin 60, which is at least 0, so it is drawn there with a transparent background. A
     * child at top 20 gives -20, so the header is pinned at 0.
     */
    private void drawHeader(Canvas c, View child, boolean nextItemIsSection, boolean isSection) {
        int topMargin;

        c.save();

        if(mIsSticky){
            topMargin = mHeaderMargin;

            if(isSection) {
                topMargin = child.getTop() - mHeaderView.getHeight();

                if(topMargin >= mHeaderMargin){
                    mHeaderBackground.setBackground(mBackgroundTransparent);

                }else{
                    topMargin = mHeaderMargin;
                }
            }
        }else{
            topMargin = child.getTop() - mHeaderView.getHeight();
        }

        // Pushes the pinned header up when the next item starts a section. A child bottom of 30
        // against a height of 40 shifts it by -10.
        if (mIsSticky && nextItemIsSection && child.getBottom() < mHeaderView.getHeight() + mHeaderMargin) {
            c.translate(0, -(mHeaderView.getHeight() - child.getBottom()));
        } else {
            c.translate(0, topMargin);
        }

        mHeaderView.draw(c);
        mHeaderBackground.setBackground(mHeaderBackgroundDrawableInit);
        c.restore();
    }

    private void inflateHeaderView(RecyclerView parent, int margin) {

        mHeaderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_date_view, parent, false);
        mHeaderTextView = mHeaderView.findViewById(R.id.message_date_text_view);
        mHeaderBackground = mHeaderView.findViewById(R.id.message_date_container);
        mHeaderBackgroundDrawableInit = mHeaderBackground.getBackground();
        mBackgroundTransparent = new ColorDrawable(Color.TRANSPARENT);

        // Header height in px after subtracting the margin argument; for example, 48 measured
        // minus 0 minus 8 gives 40.
        mHeaderTextView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mHeaderMargin = 0;
        fixLayoutSize(mHeaderView, parent);
        mHeaderHeight = mHeaderView.getMeasuredHeight() - mHeaderMargin - margin;
    }

    /**
     * Measures at the parent's exact width with unspecified height, net of padding, and lays the
     * view out at 0,0 so it can draw without being attached. It relies on the layout params set by
     * inflating with the parent.
     */
    private void fixLayoutSize(View view, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
        view.measure(childWidth, childHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public interface SectionCallback {
        boolean isSection(int position);
        CharSequence getSectionHeader(int position);
    }
}
