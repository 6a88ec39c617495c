/*
 * Lets the user swipe food diary rows to the left to delete them, and draws a delete icon while a
 * row moves. A finished swipe is reported to FoodDiaryAdapter.deleteItem with the row's adapter
 * position. Drag-to-reorder is turned off, so onMove never changes the list.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.foodfessional.R;

class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private Drawable icon;
    private FoodDiaryAdapter adapter;

    public SwipeToDeleteCallback(FoodDiaryAdapter fda, Context context) {
        // Zero drag directions disables moving, and LEFT is the only swipe direction recognised.
        super(0, ItemTouchHelper.LEFT);
        this.adapter = fda;
        this.icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_food_item);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read when the swipe completes, so it reflects the adapter's data at that
        // moment.
        int position = viewHolder.getAdapterPosition();
        adapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The base call moves the row by dX first, and the icon is then drawn onto the same
        // RecyclerView canvas.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // The horizontal inset is one sixteenth of the row width left over beside the icon. For
        // example, a 1080 px row with a 96 px icon gives (1080 - 96) / 16 = 61 px after integer
        // division.
        int bxMargin = (itemView.getWidth() - icon.getIntrinsicWidth()) / 16;
        // Centres the icon vertically and adds the row's top so the bounds land in RecyclerView
        // coordinates rather than row coordinates.
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();
        int iconLeft;
        int iconRight;
        // The icon sits on the side the row is moving away from: a positive (rightward) dX pins it
        // near the left edge, and a negative dX pins it near the right edge.
        if (dX > 0) {
            iconLeft = itemView.getLeft() + bxMargin;
            iconRight = itemView.getLeft() + bxMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        } else if (dX < 0) {
            iconLeft = itemView.getRight() - bxMargin - icon.getIntrinsicWidth();
            iconRight = itemView.getRight() - bxMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        } else {
            // When the row is at rest, with dX equal to 0, the bounds collapse to an empty
            // rectangle so draw paints nothing visible.
            icon.setBounds(0, 0, 0, 0);
        }

        icon.draw(c);
    }
}
