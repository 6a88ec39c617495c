/*
 * Image button that flips a show-password flag on each click, swaps between two eye drawables to
 * match, and passes the new state to an optional listener. All three constructors run the same
 * setup, which clears the background and installs the click handler.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;

public class PSButtonEye extends AppCompatImageButton {

    private boolean mShownPassword = false;
    private OnPSButtonEyeClickListener mPSButtonEyeClickListener;

    public interface OnPSButtonEyeClickListener
    {
        void OnClicked(boolean isShown);
    }

    public PSButtonEye(final Context context) {
        super(context);
        initComponent(context);
    }

    public PSButtonEye(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public PSButtonEye(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context);
    }

    /**
     * Only sets the flag; the icon is redrawn by the click handler, not here.
     */
    public void setIsShowPassword(boolean isShowPassword) {
        mShownPassword = isShowPassword; }

    public boolean IsShowPassword() { return mShownPassword; }

    public void setOnPSButtonEyeClickListener(final OnPSButtonEyeClickListener onPSButtonEyeClickListener)
    { this.mPSButtonEyeClickListener = onPSButtonEyeClickListener; }

    private void initComponent(final Context context) {
        initImage(context);
        this.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag is flipped first so the redrawn icon and the callback both see the new
                // state.
                setIsShowPassword(!IsShowPassword());
                initImage(context);
                if(mPSButtonEyeClickListener != null) {
                    mPSButtonEyeClickListener.OnClicked(IsShowPassword());
                }
            }
        });
    }

    private void initImage(final Context context) {
        this.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        // ic_eye_r while the password is shown, ic_eye_invisible while it is hidden.
        final int imageId = IsShowPassword() ? R.drawable.ic_eye_r : R.drawable.ic_eye_invisible;
        this.setImageResource(imageId);
    }
}
