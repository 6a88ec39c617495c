/*
 * A family-member tile showing an avatar (a loaded image or a sex-specific default drawable), a
 * name, an optional status line and a badge. init inflates the layout once. In edit mode nothing
 * is inflated and the view fields stay null, which is why most setters check for null first.
 * setIsSmall switches between a compact, centered layout and a wider, start-aligned one, resizing
 * the root, the avatars and the name text together. A click anywhere on the tile reports the
 * stored person id to the registered listener.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSFamilyPersonItem extends LinearLayout {

    public interface OnPSFamilyPersonItemListener {
        void OnClick(long personId);
    }

    private LinearLayout mLlRoot;
    private Context mContext;
    private ImageView mIvAvatarDefault;
    private PSImageView mIvAvatar;
    private ImageView mIvBadge;
    private TextView mTvName;
    /**
     * Stays -1 until setId is called. The click handler reads it at click time, so setId may come
     * before or after the listener.
     */
    private long mId = -1;
    /**
     * -1 means unset. setIsSmall then fills it with the small size, so without setWidth both modes
     * share one width.
     */
    private int mWidth = -1;
    private OnPSFamilyPersonItemListener mOnPSFamilyPersonItemListener;
    public TextView mTvStatus;

    public PSFamilyPersonItem(Context context) {
        super(context);
        init(context);
    }

    public PSFamilyPersonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSFamilyPersonItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnPSFamilyPersonItemListener(OnPSFamilyPersonItemListener personItemListener) {
        mOnPSFamilyPersonItemListener = personItemListener;
        // Installs a click handler on the whole tile on every call; with a null listener the
        // handler does nothing.
        setOnClickListener(v -> {
            if (mOnPSFamilyPersonItemListener != null) {
                mOnPSFamilyPersonItemListener.OnClick(mId);
            }
        });
    }

    private void init(Context context) {
        mContext = context;
        if (isInEditMode()) return;

        // Inflated without a parent and then added as this layout's child; skipped entirely in
        // edit mode.
        View view = inflate(mContext, R.layout.view_family_person_item, null);
        if (view != null) {
            addView(view);
            mLlRoot = (LinearLayout)view.findViewById(R.id.llRoot);
            mIvAvatarDefault = (ImageView)view.findViewById(R.id.ivAvatarDefault);
            mIvAvatar = (PSImageView)view.findViewById(R.id.ivAvatar);
            mIvBadge = (ImageView)view.findViewById(R.id.ivBadge);
            mTvName = (TextView)view.findViewById(R.id.tvName);
            mTvStatus = (TextView)view.findViewById(R.id.tvStatus);
        }
    }

    public void setId(long personId) {
        mId = personId;
    }

    public long getPersonId() {
        return mId;
    }

    public void setNameColor(int color) {
        mTvName.setTextColor(color);
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIsSmall(boolean isSmall) {
        if (mLlRoot != null) {
            // Example: with mWidth unset and small size S, setIsSmall(false) stores S and uses S
            // as well. After setWidth(200), false uses 200 and true uses S.
            if (mWidth == -1) {
                mWidth = mContext.getResources().getDimensionPixelSize(R.dimen.family_person_size_small);
            }
            int w = isSmall ?
                    mContext.getResources().getDimensionPixelSize(R.dimen.family_person_size_small) :
                    mWidth;
            // The params are cast to LinearLayout.LayoutParams, so llRoot is expected to sit
            // inside a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlRoot.getLayoutParams();
            layoutParams.width = w;
            mLlRoot.setLayoutParams(layoutParams);
            mLlRoot.setGravity(isSmall ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        }

        if (mIvAvatar != null && mIvAvatarDefault != null) {
            int widthAndHeight = isSmall ?
                    mContext.getResources().getDimensionPixelSize(R.dimen.family_person_avatar_size_small) :
                    mContext.getResources().getDimensionPixelSize(R.dimen.family_person_avatar_size_big);
            // One params object goes to both avatar views, so they share size and centering. In
            // large mode no rule is added and both keep RelativeLayout's default placement.
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(widthAndHeight, widthAndHeight);
            if (isSmall){
                imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            mIvAvatar.setLayoutParams(imageParams);
            mIvAvatarDefault.setLayoutParams(imageParams);
        }

        if (mTvName != null) {
            mTvName.setEllipsize(TextUtils.TruncateAt.END);
            float textSize = isSmall ?
                    mContext.getResources().getDimension(R.dimen.family_person_name_font_size) :
                    mContext.getResources().getDimension(R.dimen.family_person_name_font_size_large);
            mTvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Only compact mode pads the name, by 3dp on each side converted to pixels.
            int padding = isSmall ? PSCommonUtils.convertDpToPixels(3) : 0;
            mTvName.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Makes the status visible and picks its text size. The flag only affects this size and does
     * not change the layout set by setIsSmall.
     */
    public void showStatus(boolean isSmall) {
        mTvStatus.setVisibility(View.VISIBLE);
        float textSize = isSmall ? mContext.getResources().getDimension(R.dimen.family_holder_status_font_size_small) :
                mContext.getResources().getDimension(R.dimen.family_holder_status_font_size_large);
        mTvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void hideStatus() {
        mTvStatus.setVisibility(View.GONE);
    }

    public void setSex(boolean isMale) {
        if (mIvAvatarDefault != null) {
            mIvAvatarDefault.setImageResource(isMale ? R.drawable.ic_avatar_man_home_small : R.drawable.ic_avatar_women_home_small);
        }
    }

    public void setAvatar(String imagePath){
        setAvatar(imagePath, false);
    }

    public void setAvatar(String imagePath, boolean usePlaceholder){
        if (mIvAvatar != null) {
            if (imagePath != null && !imagePath.isEmpty()) {
                // The default avatar becomes INVISIBLE rather than GONE, so it keeps its space
                // behind the loaded image. A null or empty path instead hides the loaded avatar
                // and shows the default one.
                mIvAvatarDefault.setVisibility(View.INVISIBLE);
                if (mIvAvatar.getVisibility() != View.VISIBLE) {
                    mIvAvatar.setVisibility(View.VISIBLE);
                }
                mIvAvatar.setImageFromUrl(imagePath, false, -1, usePlaceholder, true);
            } else {
                mIvAvatar.setVisibility(View.GONE);
                mIvAvatarDefault.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setImageResource(int resId) {
        if (mIvAvatar != null) {
            // Zero or negative ids count as no image and fall back to the default avatar.
            if (resId <= 0) {
                mIvAvatar.setVisibility(View.GONE);
                mIvAvatarDefault.setVisibility(View.VISIBLE);
            } else {
                mIvAvatarDefault.setVisibility(View.INVISIBLE);
                mIvAvatar.setVisibility(View.VISIBLE);
                mIvAvatar.setImageResource(resId);
            }
        }
    }

    public void setName(String name){
        if (mTvName != null) {
            // Single-line, centered form that also forces the name visible. setFullName allows two
            // lines and aligns to the start, but leaves visibility as it is.
            mTvName.setVisibility(View.VISIBLE);
            mTvName.setMaxLines(1);
            mTvName.setText(name);
            mTvName.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public void setFullName(String fullName) {
        if (mTvName != null) {
            mTvName.setMaxLines(2);
            mTvName.setText(fullName);
            mTvName.setGravity(Gravity.START);
        }
    }

    public void setBadge(boolean isBadge) {
        if (mIvBadge != null) {
            // Hidden with GONE, so a missing badge takes no space.
            mIvBadge.setVisibility(isBadge ? View.VISIBLE : View.GONE);
        }
    }
}
