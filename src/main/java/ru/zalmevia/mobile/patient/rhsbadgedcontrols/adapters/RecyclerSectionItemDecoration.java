/*
 * Draws section headers over a RecyclerView and can pin the current one to the top. A callback
 * says which adapter positions start a section and what title each position carries.
 * getItemOffsets inflates one shared header view on first use and reserves its height above every
 * section-start item. onDrawOver reuses that single view for every header, resetting its text per
 * child before drawing it at a computed offset. The header view exists only after getItemOffsets
 * has run, and onDrawOver relies on that.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    private final SectionCallback mSectionCallback;
    private final boolean mIsSticky;

    private View mHeaderView;
    private int mHeaderHeight;
    private int mHeaderMargin;

    private TextView mHeaderTextView;
    private View mHeaderBackground;
    private Drawable mHeaderBackgroundDrawableInit;
    private ColorDrawable mBackgroundTransparent;

    public RecyclerSectionItemDecoration(boolean isSticky, @NonNull SectionCallback callback) {
        this.mIsSticky = isSticky;
        this.mSectionCallback = callback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        final int position = parent.getChildAdapterPosition(view);

        // The view is built once, on the first offset request, and then shared by all headers.
        if (mHeaderView == null) {
            inflateHeaderView(parent, getMargin());
        }

        boolean isSection = mSectionCallback.isSection(position);
        if (isSection) {
            // This leaves a gap above each section-start item, which onDrawOver paints the header
            // into.
            outRect.top = mHeaderHeight;
        }
    }

    /**
     * This 4dp is subtracted from the measured header height, so the reserved gap is that much
     * shorter than the header.
     */
    private int getMargin() {
        return PSCommonUtils.convertDpToPixels(4);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        final int childCount = parent.getChildCount();
        // Children are walked from last to first, so the header for the top child (layoutPos 0) is
        // drawn last and ends up above any other header.
        for (int layoutPos = childCount - 1; layoutPos >= 0; layoutPos--) {

            View child = parent.getChildAt(layoutPos);

            final int adapterPos = parent.getChildAdapterPosition(child);

            final CharSequence title = mSectionCallback.getSectionHeader(adapterPos);

            // The single shared view gets each child's title just before that child's header may
            // be drawn.
            mHeaderTextView.setText(title);

            // The callback is also asked about the position after the last item, so it must handle
            // one past the end.
            final boolean nextIsSection = mSectionCallback.isSection(adapterPos + 1);
            final boolean isSection = mSectionCallback.isSection(adapterPos);

            if (layoutPos == 0 || isSection) {
                drawHeader(canvas, child, nextIsSection, isSection);
            }
        }
    }

    private void drawHeader(Canvas canvas, View child, boolean nextIsSection, boolean isSection) {
        canvas.save();

        if (mIsSticky) {

            // By default a sticky header sits pinned at the top margin, which is 0.
            int translationY = mHeaderMargin;

            if (isSection) {
                // A section header sits directly above its item: a child top of 120 and a header
                // height of 40 give 80. Below the margin it clamps and stays stuck.
                translationY = child.getTop() - mHeaderView.getHeight();
                if (translationY < mHeaderMargin) {
                    translationY = mHeaderMargin;
                } else {
                    // header is not stuck to the top yet: draw it without background
                    mHeaderBackground.setBackground(mBackgroundTransparent);
                }
            }

            // This is the push-up effect. With a header height of 40 and a child bottom of 25, the
            // header moves to -15, so its bottom meets the child's bottom as the next section
            // arrives.
            if (nextIsSection && child.getBottom() < (mHeaderView.getHeight() + mHeaderMargin)) {
                translationY = -(mHeaderView.getHeight() - child.getBottom());
            }

            canvas.translate(0, translationY);

        } else {
            canvas.translate(0, child.getTop() - mHeaderView.getHeight());
        }

        mHeaderView.draw(canvas);
        // The original background is put back after each draw, so the transparent swap affects
        // only the header just drawn.
        mHeaderBackground.setBackground(mHeaderBackgroundDrawableInit);

        canvas.restore();
    }

    private void inflateHeaderView(RecyclerView recyclerView, int margin) {

        // The view is inflated with the list's layout params but not attached, so it has to be
        // measured and laid out by hand.
        mHeaderView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.message_date_view, recyclerView, false);

        mHeaderTextView = mHeaderView.findViewById(R.id.message_date_text_view);

        mHeaderBackground = mHeaderView.findViewById(R.id.message_date_container);
        mHeaderBackgroundDrawableInit = mHeaderBackground.getBackground();
        mBackgroundTransparent = new ColorDrawable(Color.TRANSPARENT);

        mHeaderTextView.measure(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        mHeaderMargin = 0;

        fixLayoutSize(mHeaderView, recyclerView);
        // For example, a measured height of 48px minus 0 and minus 8px (4dp at density 2) reserves
        // 40px.
        mHeaderHeight = mHeaderView.getMeasuredHeight() - mHeaderMargin - margin;
    }

    /**
     * Measures the view against the parent's exact width and unbounded height, less the parent's
     * padding and following the view's own layout params. It then lays the view out at the origin
     * so it can draw without being attached.
     */
    private void fixLayoutSize(View view, ViewGroup parent) {

        // Specs for parent (RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                View.MeasureSpec.UNSPECIFIED);

        // Specs for children (headers)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * isSection must return true for the first item of each section.
     */
    public interface SectionCallback {

        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }
}
