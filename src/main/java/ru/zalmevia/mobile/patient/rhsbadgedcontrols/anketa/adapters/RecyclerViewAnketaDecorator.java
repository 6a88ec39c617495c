/*
 * Reserves space above the first adapter item of a RecyclerView and paints a two-line centered
 * header into it. getItemOffsets pushes item 0 down by the gap, and onDraw places the header
 * relative to the first attached child before drawText centers each line on the canvas.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper;

public class RecyclerViewAnketaDecorator extends RecyclerView.ItemDecoration {

    /**
     * Height of the header gap in dp, converted to pixels wherever it is used.
     */
    int mTop = 64 + 4;
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = (int)DeviceHelper.dpToPx(mTop);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if ( parent.getChildCount() > 0 ) {
            View view = parent.getChildAt(0);
            // The header top sits one gap above the first attached child, so the header scrolls
            // together with that child.
            int top = view.getTop() - (int)DeviceHelper.dpToPx(mTop);
            drawText(c, parent.getContext(), top);
        }
    }

    private void drawText(Canvas c, Context context, int top) {
        // The save/restore pair undoes the translation, so later drawing on the same canvas is not
        // shifted.
        c.save();
        c.translate(0, top);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.expandable_header_subtitle_color));
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(context.getResources().getDimension(R.dimen.input_control_text_large));

        String header = context.getString(R.string.anketa_ktg_header);
        float marginInner = DeviceHelper.dpToPx(20);
        float marginTop = DeviceHelper.dpToPx(16);
        float textWidth, x;

        // The string must contain a line break: with none, indexOf gives -1 and the measure and
        // substring calls throw. Each line is centered as (canvas width - text width) / 2, so
        // widths of 1080 and 400 px give x = 340.
        textWidth = paint.measureText(header, 0, header.indexOf("\n"));
        x = (c.getWidth() - textWidth) / 2;

        // The first baseline is 20 + 16 = 36 dp below the header top, and the second line goes 20
        // dp lower, at 56 dp.
        float y = marginInner + marginTop;
        c.drawText(header.substring(0, header.indexOf("\n")), x, y, paint);

        textWidth = paint.measureText(header, header.indexOf("\n"), header.length());
        x = (c.getWidth() - textWidth) / 2;
        c.drawText(header.substring(header.indexOf("\n")), x, y + marginInner, paint);

        c.restore();
    }
}
