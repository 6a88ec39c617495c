/*
 * Adds a bottom gap of mMargin pixels under the item at position mCount - 1; all other items get
 * no offset.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAllergyDecorator extends RecyclerView.ItemDecoration {

    private int mMargin;
    private int mCount;

    public RecyclerViewAllergyDecorator(int margin, int count) {
        mMargin = margin;
        mCount = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // mCount is fixed at construction. For example, with a count of 5 only position 4 gets the
        // gap, even if the list length later changes.
        if (parent.getChildAdapterPosition(view) == mCount - 1) {
            outRect.bottom = mMargin;
        }
    }
}
