/*
 * Renders one chat message bubble. An integer type code given to the constructor selects the
 * layout and style: 110 and 111 use the own-message layout, while 121 and every other value,
 * including 120 and 160, use the opponent layout. For 160 the bubble is hidden and only the
 * information text is shown. After construction, one of the create methods fills in text, time,
 * sender name and avatar. onMeasure lines the timestamp row up with the opponent bubble's width,
 * and the status methods switch the delivery tick on or off. View fields that the inflated layout
 * does not provide stay null and are checked before use.
 */
package ru.zalmevia.mobile.webrtc.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.ui.PSImageView;
import ru.zalmevia.mobile.webrtc.utils.PSCommonUtils;
import ru.zalmevia.mobile.webrtc.utils.PSDateUtils;
import ru.zalmevia.mobile.webrtc.utils.PSImageCache;
import ru.zalmevia.mobile.webrtc.utils.PSStringUtils;

public class PSChatMessage extends LinearLayout {

    /**
     * The bubble holding text and timestamp; setupLayoutParams and setMargin cast its params to
     * RelativeLayout.LayoutParams.
     */
    private ViewGroup mMessageContainer;
    private ImageView mIvAlert;
    private TextView mMessageText;
    private TextView mSenderName;
    private TextView mTimestamp;
    private PSImageView mPsivAvatar;
    private FrameLayout mInformationMessageContainer;
    private TextView mInformationMessage;

    private Drawable mSuccessIcon;
    private ImageView mStatusIcon;

    /**
     * Each background is loaded only for the matching type group in initComponent, and
     * setupLayoutParams applies it.
     */
    private Drawable mMyMessageBackground;
    private Drawable mDefaultMessageBackground;

    /**
     * Found only in the opponent layout, so it stays null for types 110 and 111 and onMeasure
     * skips it.
     */
    private LinearLayout mLlTimestampContainer;

    /**
     * Set once in initComponent; it controls layout, styling and the onMeasure path.
     */
    private int mMsgType;

    private static final String dateFormat    = "HH:mm";
    private static final String dateFormatOld = "dd.MM HH:mm";

    /**
     * msgType decides the layout as described in initComponent.
     */
    public PSChatMessage(@NonNull Context context,int doctorColor, int msgType) {
        super(context);

        initComponent(msgType,doctorColor);
    }

    public PSChatMessage(@NonNull Context context, @Nullable AttributeSet attrs,int doctorColor, int msgType) {
        super(context, attrs);

        initComponent(msgType,doctorColor);
    }

    public PSChatMessage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,int doctorColor, int msgType) {
        super(context, attrs, defStyleAttr);

        initComponent(msgType,doctorColor);
    }

    /**
     * Own message: no name is set, the avatar is hidden, and colorSender -1 hides the sender-name
     * view.
     */
    public void createMyMessage(String text, long time)
    {
        createDefaultMessage(text, time, null, null, null, -1, null, false);
    }

    /**
     * Full opponent message with the avatar shown; any colorSender other than -1 makes the name
     * visible. imageCache must be non-null when imageUri is non-empty.
     */
    public void createAnswerMessage(String text,String sender, String imageUri, Boolean gender, long time, int colorSender, PSImageCache imageCache)
    {
        createDefaultMessage(text, time, sender, imageUri, gender, colorSender, imageCache, true);
    }

    /**
     * Short opponent message: the name text is set, but colorSender -1 hides the name view, and
     * the avatar is hidden.
     */
    public void createAnswerMessage(String text,String sender, long time, PSImageCache imageCache)
    {
        createDefaultMessage(text, time, sender, null, null, -1, imageCache, false);
    }

    public void setMargin(int left, int top, int right, int bottom)
    {
        // Values are in dp and are converted to pixels, and the params object is changed in place.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();
        params.setMargins(PSCommonUtils.convertDpToPixels(left), PSCommonUtils.convertDpToPixels(top), PSCommonUtils.convertDpToPixels(right), PSCommonUtils.convertDpToPixels(bottom));
    }

    /**
     * Opponent bubbles (120 and 121) are measured in two passes so that the timestamp row
     * stretches across the bubble's inner width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if((mMsgType == 120 || mMsgType == 121) && mMessageContainer != null && mLlTimestampContainer!=null)
        {
            ViewGroup.LayoutParams params = mLlTimestampContainer.getLayoutParams();
            int textWidth = getResources().getDimensionPixelSize(R.dimen.chat_message_timestampSize);
            // First the row is narrowed to the width of "000:00" at the timestamp text size, so it
            // does not push the bubble wider than the message text needs.
            params.width = (int) (PSStringUtils.getTextWidth("000:00",textWidth, Typeface.SERIF));
            mLlTimestampContainer.setLayoutParams(params);

            // Measured with the parent's specs, so the bubble's width reflects the wrapped text.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int desiredWidth = mMessageContainer.getMeasuredWidth();

            params = mLlTimestampContainer.getLayoutParams();

            // Example: a bubble measured at 300 px with 16 px start padding and 8 px end padding
            // gives the timestamp row 276 px.
            params.width = desiredWidth - mMessageContainer.getPaddingStart() - mMessageContainer.getPaddingEnd();
            mLlTimestampContainer.setLayoutParams(params);
        }

        // Final measure using the stretched timestamp row; for other types this is the only pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setInformationMessage(String message)
    {
        mInformationMessage.setText(message);
    }

    public void setSuccessStatus()
    {
        if(mIvAlert != null)
            mIvAlert.setVisibility(View.GONE);
        // The double-check icon is placed at the start of the timestamp text.
        Drawable img = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_chat_dbl_check,null);
        mTimestamp.setCompoundDrawablesRelativeWithIntrinsicBounds(img,null,null,null);
    }

    public void setErrorStatus()
    {

        // Both the absolute and the relative clear are done so that the start-side tick set by
        // setSuccessStatus is removed either way.
        mTimestamp.setCompoundDrawables(null,null,null,null);
        if(mIvAlert!=null)
            mIvAlert.setVisibility(View.VISIBLE);

        mTimestamp.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

    }

    public int getMsgType()
    {
        return mMsgType;
    }

    private void createDefaultMessage(String text, long time, String userName, String imageUri, Boolean gender, int colorSender, PSImageCache imageCache, boolean needImage)
    {
        // Order of filling: text, time, optional name, avatar, then name visibility. A null
        // userName leaves the name text from the layout unchanged.
        setText(text);
        setTime(time);
        if(userName != null)
            setName(userName);
        setAvatar(needImage, imageUri, gender, imageCache);
        setColorSender(colorSender);
    }

    private void setColorSender(int color)
    {

        // Only the difference between -1 and any other value matters here: -1 hides the name view
        // and anything else shows it.
        if(mSenderName != null)
        {
            if(color == -1)
                mSenderName.setVisibility(View.GONE);
            else {
                mSenderName.setVisibility(View.VISIBLE);
                color = ContextCompat.getColor(getContext(), R.color.colorChatMessageSenderNameGreen);

            }
        }
    }

    /**
     * Sets margins, padding and background for the bubble, or the information view, according to
     * the type. Types with no case here are left as the layout defines them.
     */
    private void setupLayoutParams(int msgType) {
        int marginLarge = getResources().getDimensionPixelSize(R.dimen.chat_medium_margin_double);
        int margin10dp = getResources().getDimensionPixelSize(R.dimen.chat_10_dp_margin);
        int margin11dp = getResources().getDimensionPixelSize(R.dimen.chat_11_dp_margin);
        int margin20dp = getResources().getDimensionPixelSize(R.dimen.chat_21_dp_margin);
        int marginAvatar = getResources().getDimensionPixelSize(R.dimen.chat_message_avatar_size);
        int marginDefault = getResources().getDimensionPixelSize(R.dimen.layout_margin_medium);
        int marginSmall = getResources().getDimensionPixelSize(R.dimen.layout_margin_small);
        int marginMedium = getResources().getDimensionPixelSize(R.dimen.chat_medium_margin);

        switch (msgType) {

            case 110:
            case 111:

                // Own bubbles: 110 gets a 10 dp end margin and extra end padding, while 111 gets a
                // larger end margin and even padding on all sides.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();

                if(msgType == 110)
                    params.setMarginEnd(margin10dp);
                else
                    params.setMarginEnd(margin20dp);

                mMessageContainer.setLayoutParams(params);
                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mMyMessageBackground);

                if(msgType == 110)
                    mMessageContainer.setPadding(marginSmall,marginSmall,marginLarge,marginSmall);
                else
                    mMessageContainer.setPadding(marginSmall,marginSmall,marginSmall,marginSmall);
                mInformationMessageContainer.setVisibility(View.GONE);
                break;
            case 120:
            case 121:

                // Opponent bubbles: 120 sits at the start with extra start padding. 121 is shifted
                // past the avatar slot plus twice the 10 dp margin, so it lines up under a
                // preceding bubble that does show an avatar.
                RelativeLayout.LayoutParams paramsDoc = (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();
                if(msgType == 120)
                    paramsDoc.setMarginStart(0);
                else
                    paramsDoc.setMarginStart(marginAvatar + margin10dp+ margin10dp);
                mMessageContainer.setLayoutParams(paramsDoc);
                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mDefaultMessageBackground);

                if(msgType == 120)
                    mMessageContainer.setPadding(marginLarge,marginSmall,marginSmall,marginSmall);
                else
                    mMessageContainer.setPadding(marginSmall,marginSmall,marginSmall,marginSmall);

                mInformationMessageContainer.setVisibility(View.GONE);

                break;
            case 160:
                // Information type: the bubble is hidden and the centered information text is
                // shown instead.
                mMessageContainer.setVisibility(View.GONE);

                mInformationMessageContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setupLayoutParamsOld(int msgType) {

        switch (msgType) {

            case 110:
            case 111:

                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mMyMessageBackground);
                mInformationMessageContainer.setVisibility(View.GONE);
                break;
            case 120:
            case 121:

                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mDefaultMessageBackground);
                mInformationMessageContainer.setVisibility(View.GONE);
                break;
            case 160:
                mMessageContainer.setVisibility(View.GONE);

                mInformationMessageContainer.setVisibility(View.VISIBLE);
                break;
        }
    }


    private void setText(String text)
    {

        // Non-empty text is trimmed and parsed as HTML, so tags render and entities decode. For
        // example, " <b>Hi</b> " shows a bold "Hi". Null is shown as empty text.
        if( text != null && !text.isEmpty())
        {
            if (text.trim().endsWith("\n"))
            {
                mMessageText.setText( Html.fromHtml( text.substring(0, text.lastIndexOf("\n")).trim()));
            } else {
                mMessageText.setText( Html.fromHtml(text.trim()));
            }
        } else
        {
            mMessageText.setText( Html.fromHtml(text == null ? "" : text));
        }
    }

    private void setName(String name)
    {
        mSenderName.setText(name);
    }

    private void setTime(long time)
    {
        // Only hours and minutes are shown, with no date, whatever the message's age.
        String msg = PSDateUtils.toStringFormatFromPubnub(time, dateFormat);
        mTimestamp.setText(msg);
    }

    private void setAvatar(boolean isHaveImage, String imageUri, Boolean gender, PSImageCache imageCache)
    {
        // Own-message layouts have no avatar view, so they return here.
        if( mPsivAvatar == null)
            return;

        if(isHaveImage) {
            if (imageUri != null && !imageUri.isEmpty()) {
                // A cached bitmap for the URL is shown directly and no network load happens.
                Bitmap mycache = imageCache.getImageCashe(imageUri);
                if(mycache!=null)
                {
                    mPsivAvatar.setImage(mycache, false);
                }else {

                    // The old image is cleared first so a reused view does not briefly show
                    // another sender's avatar while the new one loads.
                    mPsivAvatar.clearImage();
                    mPsivAvatar.setOnPSImageViewListener(new PSImageView.OnPSImageViewListener() {
                        @Override
                        public void onPSImageViewImageLoaded(Bitmap bitmap, int i) {
                            // The bitmap is read from the view's current drawable, which must be a
                            // BitmapDrawable, and is cached under the same URL for later bubbles.
                            imageCache.setCache(imageUri, ((BitmapDrawable)mPsivAvatar.getDrawable()).getBitmap());
                        }
                    });
                    mPsivAvatar.setImageFromUrl(imageUri, PSImageView.Shape.round);
                }
                mPsivAvatar.setVisibility( VISIBLE);
            } else {

                // Without a URL, a default avatar is used: explicit false selects the woman image,
                // while true or null selects the man image.
                if(gender != null && !gender)
                    mPsivAvatar.setImageResource( R.drawable.woman_avatar_chat);
                else
                    mPsivAvatar.setImageResource( R.drawable.man_avatar_chat);
                mPsivAvatar.setVisibility( VISIBLE);
            }
        } else
        {
            mPsivAvatar.setVisibility( GONE);
        }

    }

    private void setPaddingInDp(View view, int start, int top, int end, int bottom)
    {
        int paddingStart = PSCommonUtils.convertDpToPixels(start);
        int paddingTop = PSCommonUtils.convertDpToPixels(top);
        int paddingEnd = PSCommonUtils.convertDpToPixels(end);
        int paddingBottom = PSCommonUtils.convertDpToPixels(bottom);

        view.setPadding(paddingStart,paddingTop,paddingEnd,paddingBottom);
    }

    private void initComponent(int msgType,int doctorColor)
    {
        View containerView;

        // Stored first because setupLayoutParams at the end uses it.
        mMsgType = msgType;

        // 110 and 111 use the own-message layout with different bubble drawables. 121 and every
        // other value, including 120 and 160, use the opponent layout.
        switch (msgType)
        {
            case 110:
                containerView = inflate(getContext(), R.layout.view_chat_message_my,  null);
                mMessageContainer = containerView.findViewById(R.id.chat_message_my_background_container);
                mMyMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_right);

                break;
            case 111:
                containerView = inflate(getContext(), R.layout.view_chat_message_my,  null);
                mMessageContainer = containerView.findViewById(R.id.chat_message_my_background_container);
                mMyMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_my_message);
                break;
            case 121:
                containerView = inflate(getContext(), R.layout.view_chat_message_opponent,  null);

                mMessageContainer = containerView.findViewById(R.id.chat_message_opponent_background_container);
                mPsivAvatar = containerView.findViewById(R.id.psivAvatar);
                // For 121 the avatar is hidden, and setupLayoutParams adds a start margin in its
                // place.
                mPsivAvatar.setVisibility(View.GONE);

                mDefaultMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_opponent_message);
                mLlTimestampContainer = containerView.findViewById(R.id.llTimestampContainer);
                break;
            default:
                containerView = inflate(getContext(), R.layout.view_chat_message_opponent,  null);
                mMessageContainer = containerView.findViewById(R.id.chat_message_opponent_background_container);
                mPsivAvatar = containerView.findViewById(R.id.psivAvatar);

                mDefaultMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_left);
                mLlTimestampContainer = containerView.findViewById(R.id.llTimestampContainer);

                break;
        }

        addView(containerView);

        // These views are looked up in whichever layout was inflated; any that the layout lacks
        // become null.
        mInformationMessageContainer = containerView.findViewById(R.id.chat_information_message_container);
        mInformationMessage = containerView.findViewById(R.id.chat_information_message_textView);
        mMessageText = containerView.findViewById(R.id.chat_message_text);
        mSenderName =  containerView.findViewById(R.id.chat_message_senderName);
        mTimestamp =  containerView.findViewById(R.id.chat_message_timestamp);
        // Runs last because it needs the container, the backgrounds and the information view found
        // above.
        setupLayoutParams(mMsgType);
    }
}
