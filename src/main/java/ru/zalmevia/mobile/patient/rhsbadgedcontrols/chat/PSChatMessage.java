/*
 * Renders one chat bubble row whose layout and look depend on a numeric type code passed at
 * construction. initComponent inflates the own-message layout for 110 and 111 or the opponent
 * layout for every other code and binds the child views. setupLayoutParams then applies per-type
 * margins, padding, background and visibility. Callers fill the row through createMyMessage or a
 * createAnswerMessage overload, which all route through createDefaultMessage, and may mark
 * delivery with setSuccessStatus or setErrorStatus. For codes 120 and 121, onMeasure also sizes
 * the timestamp row against the bubble width.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat;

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

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSImageView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageCache;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;

public class PSChatMessage extends LinearLayout {

    private TextView mMessageText;
    private TextView mSenderName;
    private TextView mTimestamp;
    private PSImageView mPsivAvatar;
    private ImageView mIvAlert;
    private ViewGroup mMessageContainer; // может быть либо RelativeLayout / LinearLayout
    private TextView mInformationMessage;
    private FrameLayout mInformationMessageContainer;

    /**
     * Bound only for opponent layouts and stays null for 110 and 111, which onMeasure checks.
     */
    private LinearLayout mLlTimestampContainer;

    /**
     * Set only for 110 and 111, while mDefaultMessageBackground is set only for the other codes;
     * setupLayoutParams uses whichever matches the code.
     */
    private Drawable mMyMessageBackground;
    private Drawable mDefaultMessageBackground;
    /**
     * initComponent stores this first, because onMeasure and getMsgType read it.
     */
    private int mMsgType;

    private static final String dateFormat = "HH:mm";
    private static final String dateFormatOld = "dd.MM HH:mm";


    public PSChatMessage(Context context, int width, int msgType) {
        super(context);
        initComponent(msgType, width);
    }

    public PSChatMessage(Context context, AttributeSet attrs, int width, int msgType) {
        super(context, attrs);
        initComponent(msgType, width);
    }

    public PSChatMessage(Context context, AttributeSet attrs, int defStyle, int width, int msgType) {
        super(context, attrs, defStyle);
        initComponent(msgType, width);
    }

    /**
     * Passes color -1 and no avatar request, so the sender name is hidden. The own-message layouts
     * bind no avatar view, so setAvatar does nothing here.
     */
    public void createMyMessage(String text, long pubnubMilliSeconds) {
        createDefaultMessage(text, pubnubMilliSeconds, null, null, null, -1, null, false);
    }

    /**
     * Always asks for an avatar. A non-empty avatar URL needs a non-null avatarCache, because the
     * cache is read before any download. A color other than -1 shows the sender name.
     */
    public void createAnswerMessage(String text, String senderName, String avatar, Boolean isMale,
                                    long pubnubMilliSeconds, int color, PSImageCache avatarCache) {
        createDefaultMessage(text, pubnubMilliSeconds, senderName, avatar, isMale,
                            color, avatarCache, true);
    }

    /**
     * Sets the name text but passes color -1, so the name view ends up hidden, and the avatar is
     * hidden too.
     */
    public void createAnswerMessage(String text, String name, long pubnubMilliSeconds, PSImageCache avatarCache){
        createDefaultMessage(text, pubnubMilliSeconds, name, null, null,
                -1, avatarCache, false);
    }

    /**
     * Values are in dp and are converted to pixels. The cast needs the bubble container to sit in
     * a RelativeLayout, and the params object is edited in place.
     */
    public void setMargin(int start, int top, int end, int bottom){

        RelativeLayout.LayoutParams rl;

        rl = (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();

        rl.setMargins(
                PSCommonUtils.convertDpToPixels(start),
                PSCommonUtils.convertDpToPixels(top),
                PSCommonUtils.convertDpToPixels(end),
                PSCommonUtils.convertDpToPixels(bottom)
        );

    }

    /**
     * Only opponent bubbles have a timestamp row to size. The row first gets the width of a sample
     * time, then the bubble is measured with the parent's specs. Finally the row is stretched to the
     * bubble's inner width, so the time lines up with the bubble edge and the bubble is never
     * narrower than a time label.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ((this.mMsgType == 120 || this.mMsgType == 121)
                && mMessageContainer != null
                && mLlTimestampContainer != null){

            // A fixed six-character sample stands in for a time label, so the minimum row width
            // does not depend on the time actually shown.
            String s = "000:00";
            int size_text = getResources().getDimensionPixelSize(R.dimen.chat_message_timestampSize);
            float timestampWidth = PSStringUtils.getTextWidth(
                    s, size_text, Typeface.SERIF);
            ViewGroup.LayoutParams timestampParams = mLlTimestampContainer.getLayoutParams();
            timestampParams.width = (int) timestampWidth;
            mLlTimestampContainer.setLayoutParams(timestampParams);

            // This first pass exists only to learn the bubble's measured width under the
            // provisional row width.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int messageWidth = mMessageContainer.getMeasuredWidth();

            timestampParams = mLlTimestampContainer.getLayoutParams();

            // For example, a bubble measured at 300 px with start padding 16 and end padding 8
            // gives a 276 px row.
            timestampParams.width = messageWidth
                    - mMessageContainer.getPaddingStart()
                    - mMessageContainer.getPaddingEnd();

            mLlTimestampContainer.setLayoutParams(timestampParams);

        }
        // Runs for every type. For 120 and 121 it is the second pass, so the final sizes include
        // the stretched row.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The text is visible only for code 160, where setupLayoutParams shows the information
     * container and hides the bubble.
     */
    public void setInformationMessage(String informationMessage){
        mInformationMessage.setText(informationMessage);
    }

    /**
     * mIvAlert exists only for 110 and 111, so other codes just get the icon. The double-check
     * icon goes at the start side of the timestamp.
     */
    public void setSuccessStatus(){

        if (mIvAlert != null)
            mIvAlert.setVisibility(GONE);

        mTimestamp.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chat_dbl_check, null),
                null,
                null,
                null
        );
    }

    /**
     * Reverses setSuccessStatus: it shows the alert image where one exists and leaves the
     * timestamp with no compound drawable on any side, absolute or relative.
     */
    public void setErrorStatus(){
        mTimestamp.setCompoundDrawables(null, null, null, null);
        if (mIvAlert != null)
            mIvAlert.setVisibility(VISIBLE);

        mTimestamp.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                null,
                null
        );
    }

    public int getMsgType(){
        return mMsgType;
    }

    /**
     * Text and time are always set. A null name keeps the layout's own text, and avatar and name
     * visibility follow isNeedAvatar and colorSender.
     */
    private void createDefaultMessage(String text, long pubnubMilliSeconds, String senderName,
                                      String avatarUrl, Boolean isMale, int colorSender, PSImageCache avatarCache,
                                      boolean isNeedAvatar)
    {
        setText(text);
        setTime(pubnubMilliSeconds);
        if (senderName != null)
            setName(senderName);
        setAvatar(isNeedAvatar, avatarUrl, isMale, avatarCache);
        setColorSender(colorSender);
    }

    /**
     * -1 means no name and hides the view; any other value shows it. The null check allows layouts
     * that have no name view.
     */
    private void setColorSender(int color){
        if (mSenderName != null) {
            if (color == -1){
                mSenderName.setVisibility(GONE);
            } else {
                mSenderName.setVisibility(VISIBLE);
                int colorGreen = ContextCompat.getColor(getContext(), R.color.colorChatMessageSenderNameGreen);
            }
        }
    }

    /**
     * Reads pixel dimensions from resources and applies them per code. Codes not listed in the
     * switch keep the layout as it was inflated.
     */
    private void setupLayoutParams(int msgType){

        int chat_medium_margin_16_dp = getResources().getDimensionPixelSize(R.dimen.chat_medium_margin_double);
        int layout_medium_margin_16_dp = getResources().getDimensionPixelSize(R.dimen.chat_10_dp_margin);
        int layout_medium_margin_11_dp = getResources().getDimensionPixelSize(R.dimen.chat_11_dp_margin);
        int layout_medium_margin_21_dp = getResources().getDimensionPixelSize(R.dimen.chat_21_dp_margin);
        int avatar_size = getResources().getDimensionPixelSize(R.dimen.chat_message_avatar_size);
        int layout_margin_medium = getResources().getDimensionPixelSize(R.dimen.layout_margin_medium);
        int layout_margin_small = getResources().getDimensionPixelSize(R.dimen.layout_margin_small);
        int chat_medium_margin = getResources().getDimensionPixelSize(R.dimen.chat_medium_margin);

        RelativeLayout.LayoutParams llParams;

        // 110 - мои сообщения !!!
        // 111 - мои сообщения
        // 120 - сообщения от агента
        // 121 - сообщения от Бота
        // 160 - информационное сообщение

        switch (msgType) {
            
            case 110:
            case 111:{

                // добавить отступы
                llParams =
                        (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();

                // 110 uses chat_10_dp_margin as its end margin and 111 uses chat_21_dp_margin.
                if (msgType == 110)
                    llParams.setMarginEnd(layout_medium_margin_16_dp);
                else
                    llParams.setMarginEnd(layout_medium_margin_21_dp);

                mMessageContainer.setLayoutParams(llParams);
                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mMyMessageBackground);

                // Only 110 gets the wider end padding chat_medium_margin_double; 111 uses
                // layout_margin_small on all sides.
                if (msgType == 110)
                    mMessageContainer.setPadding(
                            layout_margin_small,
                            layout_margin_small,
                            chat_medium_margin_16_dp,
                            layout_margin_small);
                else
                    mMessageContainer.setPadding(
                            layout_margin_small,
                            layout_margin_small,
                            layout_margin_small,
                            layout_margin_small);
                mInformationMessageContainer.setVisibility(GONE);

                break;
            }
            case 120:
            case 121:{
                llParams =
                        (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();

                // 120 starts flush. 121, whose avatar initComponent hides, is shifted by the
                // avatar size plus two chat_10_dp_margin gaps, so 40 + 10 + 10 gives 60 px.
                if (msgType == 120)
                    llParams.setMarginStart(0);
                else
                    llParams.setMarginStart(avatar_size + layout_medium_margin_16_dp + layout_medium_margin_16_dp);

                mMessageContainer.setLayoutParams(llParams);
                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mDefaultMessageBackground);

                // 120 widens only the start padding, to chat_medium_margin_double; 121 uses
                // layout_margin_small all around.
                if (msgType == 120)
                    mMessageContainer.setPadding(
                            chat_medium_margin_16_dp,
                            layout_margin_small,
                            layout_margin_small,
                            layout_margin_small);
                else
                    mMessageContainer.setPadding(
                            layout_margin_small,
                            layout_margin_small,
                            layout_margin_small,
                            layout_margin_small);

                mInformationMessageContainer.setVisibility(GONE);
                break;
            }
            // Code 160 reaches here with the opponent layout, since initComponent has no branch of
            // its own for it; only its information container is shown.
            case 160:{
                mMessageContainer.setVisibility(GONE);
                mInformationMessageContainer.setVisibility(VISIBLE);
                break;
            }
        }
    }

    /**
     * Sets visibility and background per code like setupLayoutParams, but leaves margins and
     * padding as inflated.
     */
    private void setupLayoutParamsOld(int msgType){
        switch (msgType) {
            case 111:
            case 110:{
                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mMyMessageBackground);
                mInformationMessageContainer.setVisibility(GONE);
                break;
            }
            case 120:
            case 121:{
                mMessageContainer.setVisibility(VISIBLE);
                mMessageContainer.setBackground(mDefaultMessageBackground);
                mInformationMessageContainer.setVisibility(GONE);
                break;
            }
            case 160:{
                mMessageContainer.setVisibility(GONE);
                mInformationMessageContainer.setVisibility(VISIBLE);
                break;
            }
        }
    }

    /**
     * Non-empty text is trimmed and parsed as HTML, so markup in it formats the bubble. Null
     * becomes empty text.
     */
    private void setText(String msg){

        if (msg != null &&
                !msg.isEmpty()) {
            if (msg.trim().endsWith("\n")) {
                mMessageText.setText(
                        Html.fromHtml(msg.substring(0, msg.lastIndexOf("\n")).trim())
                );
            } else
                mMessageText.setText(Html.fromHtml(msg.trim()));
        } else
            mMessageText.setText(Html.fromHtml(msg == null ? "" : msg));
    }

    private void setName(String name){
        mSenderName.setText(name);
    }

    /**
     * The time is always formatted as HH:mm, even when it is 0.
     */
    private void setTime(long pubnubMilliSeconds){

        String dateTime = PSDateUtils.toStringFormatFromPubnub(pubnubMilliSeconds, dateFormat);

        mTimestamp.setText(dateTime);
    }

    /**
     * Needs a non-null avatarCache whenever avatarUrl is non-empty. Without an avatar view the
     * method does nothing.
     */
    private void setAvatar(boolean isNeedAvatar, final String avatarUrl,
                           Boolean isMale, final PSImageCache avatarCache){

        if (mPsivAvatar != null) {

            if (isNeedAvatar) {
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    // A cached bitmap is shown at once, with no download.
                    Bitmap bitmap = avatarCache.getImageCashe(avatarUrl);

                    if (bitmap != null){
                        mPsivAvatar.setImage(bitmap, false);
                    } else {
                        // Clears the previous picture first, so the view shows nothing while the
                        // new one loads.
                        mPsivAvatar.clearImage();
                        // The listener is registered before the load starts, so the downloaded
                        // image is stored in the cache under its URL, and the next row with that
                        // URL hits the cache. The cast requires the view's drawable to be a
                        // BitmapDrawable.
                        mPsivAvatar.setOnPSImageViewListener(new PSImageView.OnPSImageViewListener() {
                            @Override
                            public void onPSImageViewImageLoaded(Bitmap bitmap, int code) {
                                avatarCache.setCache(avatarUrl, ((BitmapDrawable)mPsivAvatar.getDrawable()).getBitmap());
                            }
                        });
                        mPsivAvatar.setImageFromUrl(avatarUrl, PSImageView.Shape.round);
                    }
                    mPsivAvatar.setVisibility(VISIBLE);

                } else {
                    // Without a URL, only an explicit false picks the woman placeholder; null and
                    // true both give the man placeholder.
                    if (isMale != null && !isMale){
                        mPsivAvatar.setImageResource(R.drawable.woman_avatar_chat);
                    } else {
                        mPsivAvatar.setImageResource(R.drawable.man_avatar_chat);
                    }
                    mPsivAvatar.setVisibility(VISIBLE);
                }

            } else {
                mPsivAvatar.setVisibility(GONE);
            }

        }

    }

    /**
     * Converts each dp argument to pixels before applying it as padding.
     */
    private void setPaddingInDp(View v, int padLeft, int padTop, int padRight, int padBottom){
        v.setPadding(
                PSCommonUtils.convertDpToPixels(padLeft),
                PSCommonUtils.convertDpToPixels(padTop),
                PSCommonUtils.convertDpToPixels(padRight),
                PSCommonUtils.convertDpToPixels(padBottom)
        );
    }

    private void initComponent(int msgType, int widthChatView) {
        View v;
        mMsgType = msgType;
        switch (msgType){
            // 110 - мои сообщения !!!
            // 111 - мои сообщения
            // 120 - сообщения от агента
            // 121 - сообщения от Бота
            // 160 - информационное сообщение

            case 110:
                // 110 and 111 share the own-message layout and differ only in their bubble
                // drawable.
                v = inflate(getContext(), R.layout.view_chat_message_my, null);
                mMessageContainer = v.findViewById(R.id.chat_message_my_background_container);
                mMyMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_right);
                break;
            case 111:
                v = inflate(getContext(), R.layout.view_chat_message_my, null);
                mMessageContainer = v.findViewById(R.id.chat_message_my_background_container);
                mMyMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_my_message);
                break;
            // Differs from the default branch only by hiding the avatar and using another bubble
            // drawable.
            case 121:
                v = inflate(getContext(), R.layout.view_chat_message_opponent, null);
                mMessageContainer = v.findViewById(R.id.chat_message_opponent_background_container);
                mPsivAvatar = v.findViewById(R.id.psivAvatar);
                mPsivAvatar.setVisibility(GONE);
                mDefaultMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_opponent_message);
                mLlTimestampContainer = v.findViewById(R.id.llTimestampContainer);
                break;
            // Covers 120, 160 and every other code, all with the opponent layout and a visible
            // avatar view.
            default:
                v = inflate(getContext(), R.layout.view_chat_message_opponent, null);
                mMessageContainer = v.findViewById(R.id.chat_message_opponent_background_container);
                mPsivAvatar = v.findViewById(R.id.psivAvatar);
                mDefaultMessageBackground = ContextCompat.getDrawable(getContext(), R.drawable.bubble_left);
                mLlTimestampContainer = v.findViewById(R.id.llTimestampContainer);
        }
        // The shared fields below are looked up in v, so both layouts must provide these ids.
        this.addView(v);
        mInformationMessageContainer = v.findViewById(R.id.chat_information_message_container);
        mInformationMessage = v.findViewById(R.id.chat_information_message_textView);
        mMessageText = v.findViewById(R.id.chat_message_text);

        mSenderName = v.findViewById(R.id.chat_message_senderName);

        mTimestamp = v.findViewById(R.id.chat_message_timestamp);
        // Only the own-message layouts get the alert image that setSuccessStatus and
        // setErrorStatus toggle.
        if (msgType == 110 || msgType == 111)
            mIvAlert = v.findViewById(R.id.ivAlert);

        // Runs last because it needs the container, backgrounds and information views bound above.
        setupLayoutParams(msgType);
    }
}
