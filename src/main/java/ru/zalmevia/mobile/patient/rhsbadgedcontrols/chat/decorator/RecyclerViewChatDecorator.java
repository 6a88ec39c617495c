/*
 * Sets the top gap above each chat row according to its adapter view type, acting as a
 * RecyclerView item decoration. getItemOffsets asks the adapter for the view type at the child's
 * layout position. For the listed types it writes a dp top offset, which setMargin converts to
 * pixels. The three private helpers choose a gap the same way, from item types 300 and 400 and
 * from whether neighbouring messages come from a different user.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.adapters.RecyclerViewAdapterChat;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class RecyclerViewChatDecorator extends RecyclerView.ItemDecoration {

    /**
     * Its getItemViewType decides the gap, while positions come from the decorated RecyclerView.
     * It must therefore be the adapter attached to that RecyclerView, or positions map to the
     * wrong types.
     */
    private RecyclerViewAdapterChat mChatAdapter;

    public RecyclerViewChatDecorator(RecyclerViewAdapterChat chatAdapter) {
        mChatAdapter = chatAdapter;
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int itemType = mChatAdapter.getItemViewType(itemPosition);

        // other item types keep the offsets they already have
        switch (itemType) {
            // Every listed case overwrites all four sides, so left, right and bottom become 0. For
            // example, type 171 gets a 4dp top, type 140 gets 10dp and type 200 gets 11dp.
            case 110:
            case 120:
                setMargin(outRect, 0, 11, 0, 0);
                break;
            case 170:
            case 180:
                setMargin(outRect, 0, 11, 0, 0);
                break;
            case 111:
            case 121:
            case 171:
                setMargin(outRect, 0, 4, 0 , 0);
                break;
            case 130:
            case 140:
            case 150:
                setMargin(outRect, 0, 10, 0, 0);
                break;
            case 190:
            case 200:
                setMargin(outRect, 0, 11, 0, 0);
                break;
            case 181:
                setMargin(outRect, 0, 4, 0,0);
                break;
        }
    }

    /**
     * Types 300 and 400 get a 4dp top gap, and any other type gets 11dp.
     */
    private void setCallMessageMargin(int itemType, Rect outRect) {
        switch (itemType) {
            case 300:
            case 400:
                setMargin(outRect, 0, 4, 0, 0);
                break;
            default:
                setMargin(outRect, 0, 11, 0, 0);
                break;
        }
    }

    /**
     * Types 300 and 400 always get 8dp. Otherwise the gap is 8dp when the next message is from a
     * different user and 4dp when it is from the same one.
     */
    private void setUserMessageMargin(int itemType, Rect outRect, boolean isNextDifferentUser) {
        switch (itemType) {
            case 300:
            case 400:
                setMargin(outRect, 0, 8, 0, 0);
                break;
            default:
                if (isNextDifferentUser)
                    setMargin(outRect, 0,8,0,0);
                else setMargin(outRect, 0,4,0,0);
                break;
        }
    }

    /**
     * Outside types 300 and 400, the gap depends on whether exactly one neighbour differs.
     * Previous different and next same gives 8dp, and both different or both same gives 4dp.
     */
    private void setFileMessageMargin(int itemType, Rect outRect,
                                      boolean isPrevDifferentUser,
                                      boolean isNextDifferentUser) {
        switch (itemType) {
            case 300:
            case 400:
                setMargin(outRect, 0, 8, 0, 0);
                break;
            default:
                if ((isPrevDifferentUser) && (isNextDifferentUser))
                    setMargin(outRect, 0, 4, 0, 0);
                if ((isPrevDifferentUser) && (!isNextDifferentUser))
                    setMargin(outRect, 0, 8, 0, 0);
                if ((!isPrevDifferentUser) && (isNextDifferentUser))
                    setMargin(outRect, 0, 8, 0, 0);
                if ((!isPrevDifferentUser) && (!isNextDifferentUser))
                    setMargin(outRect, 0, 4, 0, 0);
                if ((isPrevDifferentUser) && (!isNextDifferentUser))
                    setMargin(outRect, 0, 8, 0, 0);
                break;
        }
    }

    /**
     * Converts each dp value with PSCommonUtils.convertDpToPixels and writes all four sides of
     * outRect.
     */
    private void setMargin(Rect outRect, int left, int top, int right, int bottom) {
        outRect.left = PSCommonUtils.convertDpToPixels(left);
        outRect.top = PSCommonUtils.convertDpToPixels(top);
        outRect.right = PSCommonUtils.convertDpToPixels(right);
        outRect.bottom = PSCommonUtils.convertDpToPixels(bottom);
    }
}
