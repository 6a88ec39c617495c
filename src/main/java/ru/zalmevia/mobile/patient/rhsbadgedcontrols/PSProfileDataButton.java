/*
 * A compound view that stacks a circle background, a slot showing either a text value or an image,
 * and a title. Every constructor chains into the three-argument one, which inflates the layout and
 * caches the child views, so the setters work right after construction. setImage and setValue each
 * show one child of the slot and hide the other, and the circle's selected state marks emphasis.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSProfileDataButton extends LinearLayout {
    private TextView mTitleTv;
    private TextView mValueTv;
    private ImageView mImageIv;

    private View mBackgroundCircleView;

    public PSProfileDataButton(Context context) {
        this(context, null);
    }

    public PSProfileDataButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSProfileDataButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs after super so getContext() is available; every setter relies on the fields filled
        // here.
        init();
    }

    public void setImage(@DrawableRes int resId) {
        mImageIv.setImageResource(resId);
        mImageIv.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden child's space, so switching between image
        // and value does not shift the layout.
        mValueTv.setVisibility(INVISIBLE);
    }

    public void setValue(String value) {
        mValueTv.setText(value);
        mImageIv.setVisibility(INVISIBLE);
        mValueTv.setVisibility(VISIBLE);
    }

    public void showCircle(boolean isImportant) {
        // showCircle(false) has the same effect as hideCircle().
        mBackgroundCircleView.setSelected(isImportant);
    }

    public void hideCircle(){
        mBackgroundCircleView.setSelected(false);
    }
    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    public void setLarge() {
        // Both sides are 55 dp converted to pixels, so the circle view becomes square.
        LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(PSCommonUtils.convertDpToPixels(55), PSCommonUtils.convertDpToPixels(55));

        mBackgroundCircleView.setLayoutParams(backgroundParams);

        // These new params replace whatever the title had from the layout XML, leaving only an 8
        // dp top margin and horizontal centering.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, PSCommonUtils.convertDpToPixels(8), 0, 0);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;

        mTitleTv.setLayoutParams(titleParams);
    }

    public void setValueGrey() {
        mValueTv.setTextColor(ContextCompat.getColor(getContext(), R.color.textGray));
    }

    private void init() {
        // With attachToRoot true, the inflated children become direct children of this
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_profile_data_button, this, true);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBackgroundCircleView = findViewById(R.id.profile_data_circle);

        mTitleTv = findViewById(R.id.profile_data_button_title);
        mValueTv = findViewById(R.id.profile_data_value_tv);

        mImageIv = findViewById(R.id.profile_data_image);
    }
}
