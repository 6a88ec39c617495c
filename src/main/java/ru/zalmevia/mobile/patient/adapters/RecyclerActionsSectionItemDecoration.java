/*
 * Draws centered section titles in a gap opened above each RecyclerView row that the callback
 * marks as a section start. getItemOffsets reserves a top inset of groupSpacing for those rows,
 * and onDrawOver then paints the header text into that inset after the rows are drawn, so the text
 * sits in the empty band rather than under item content. Both passes ask the same SectionCallback
 * by adapter position.
 */
package ru.zalmevia.mobile.patient.adapters;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class RecyclerActionsSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Supplies, per adapter position, whether a row starts a section and its title; queried on
     * every layout and draw pass.
     */
    private final SectionCallback mSectionCallback;
    private Paint paint;
    private Rect textBoundRect;
    private int groupSpacing;

    public interface SectionCallback {
        boolean isSection(int position);
        CharSequence getSectionHeader(int position);
    }

    public RecyclerActionsSectionItemDecoration(SectionCallback sectionCallback) {
        paint = new Paint();
        textBoundRect = new Rect();
        // Height in pixels of the band reserved above each section row; drawing places text around
        // half this value.
        groupSpacing = PSCommonUtils.convertDpToPixels(40);

        mSectionCallback = sectionCallback;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            int itemPos = parent.getChildAdapterPosition(child);
            // Size, colour, flags and typeface are reset for every visible child, though only
            // section rows are drawn.
            int textHeight = PSCommonUtils.getScaledSpSize(R.dimen.calenar_text_size, child.getContext());
            paint.setTextSize(textHeight);

            // String.valueOf turns a null header into the text "null", so measuring does not fail
            // on null.
            String textHeader = String.valueOf(mSectionCallback.getSectionHeader(itemPos));
            paint.setColor(ContextCompat.getColor(child.getContext(),R.color.colorActionTitle));
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.SERIF);

            paint.getTextBounds(textHeader, 0, textHeader.length(), textBoundRect);
            float textWidth = paint.measureText(textHeader);


            if (mSectionCallback.isSection(itemPos)) {
                // Centered horizontally on the child; baseline is the band's middle plus a third
                // of the text size. Example: band 120 px, text 42 px, child top 500 px, no
                // translation gives 500 - 60 + 14 = 454.
                c.drawText(textHeader, child.getWidth() / 2 - (textWidth / 2), child.getTop() + child.getTranslationY() - groupSpacing / 2 + (textHeight / 3), paint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int itemPos = parent.getChildAdapterPosition(view);

        if (mSectionCallback.isSection(itemPos)) {
            // Only the top inset is set; other rows keep the offsets from super.
            outRect.set(0, groupSpacing, 0, 0);
        }
    }
}
