/*
 * Shows one row of a consultation timeline: a coloured dot, a state description and a date column.
 * init inflates the row and fixes the width of the date column. load then picks the dot colour
 * from the event type code, paints the dot into a bitmap and fills in both texts.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationTimeline;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class PSTimelineItem extends LinearLayout {

    /**
     * Event type codes matched against EventTypeId in load; each listed code has its own dot
     * colour.
     */
    public @interface TimelineStatus {
        int open = 3;
        int report = 4;
        int progressed = 8;
        int requestReject = 9;
        int consiliumOrganized = 10;
        int consiliumFinished = 11;
    }

    private View mVDot;
    private TextView mTvState;
    private TextView mTvDate;

    public PSTimelineItem(Context context) {
        super(context);
        init(context);
    }

    public PSTimelineItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSTimelineItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor nothing is inflated, and the child fields stay null.
        if (!isInEditMode()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.view_timeline_item, this, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int verticalMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_xsmall);
            params.setMargins(0, verticalMargin, 0, verticalMargin);
            setLayoutParams(params);
            setOrientation(HORIZONTAL);

            mVDot = findViewById(R.id.vDot);
            mTvState = findViewById(R.id.tvState);
            mTvDate = findViewById(R.id.tvDate);

            // The date column gets the measured width of a sample string shaped like the real
            // text: two groups separated by two spaces. Every row then has the same date width, so
            // the state texts line up.
            int textSize = (int) mTvDate.getTextSize();
            String sampleDate = "00:00:00  00:00";
            int width = (int) PSStringUtils.getTextWidth(sampleDate, textSize, mTvDate.getTypeface());
            setTextViewWidth(mTvDate, width);
        }
    }

    private void setTextViewWidth(TextView textView, int width) {
        // The cast expects tvDate's layout params to be LinearLayout.LayoutParams, so its parent
        // in view_timeline_item must be a LinearLayout.
        LinearLayout.LayoutParams params = (LayoutParams) textView.getLayoutParams();
        params.width = width;
        textView.setLayoutParams(params);
    }

    public void load(ConsultationTimeline item) {
        // Unknown event types keep this default, which is the same colour as open.
        int iconId = R.color.colorTiffanyBlue;

        // цвет точки зависит от типа события
        switch ((int) item.EventTypeId) {
            case TimelineStatus.open: {
                iconId = R.color.colorTiffanyBlue;
                break;
            }
            case TimelineStatus.report: {
                iconId = R.color.colorProtocol;
                break;
            }
            case TimelineStatus.progressed: {
                iconId = R.color.colorLightOrange;
                break;
            }
            case TimelineStatus.requestReject: {
                iconId = R.color.colorTimelineRequestReject;
                break;
            }
            case TimelineStatus.consiliumOrganized: {
                iconId = R.color.colorAquaGreen;
                break;
            }
            case TimelineStatus.consiliumFinished: {
                iconId = R.color.colorDarkOrange;
                break;
            }
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), iconId));
        int size = getResources().getDimensionPixelSize(R.dimen.layout_margin_small);
        // A new square bitmap is drawn on each call to load. Centre and radius both use integer
        // size / 2: size 9 gives centre 4 and radius 4, an 8-pixel circle inside the 9-pixel
        // square.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Clearing to transparent leaves only the circle visible against the row.
        canvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);

        Drawable background = new BitmapDrawable(getResources(), bitmap);
        mVDot.setBackground(background);

        mTvState.setText(item.Description);
        // Date and time are joined by two spaces, matching the sample string measured in init.
        mTvDate.setText(PSDateUtils.calendarToDateStringWithDotsShort(
                PSDateUtils.dateStringToCalendar(item.Date))
                + "  " + PSDateUtils.calendarToTimeString(item.Date));
    }
}
