/*
 * Builds one chat row that records a missed, incoming or outgoing call, chosen by a numeric type
 * code at construction. The constructor inflates the matching layout, keeps its fixed caption and
 * binds the container and text views. generateCallMessage later joins that caption, a caller-given
 * part and an HH:mm time into the row's text.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class PSCallChatMessage extends FrameLayout {

    private FrameLayout mCallMessageContainer;
    private TextView mCallMessageTextView;

    private String mCommonMessage;
    private static final String dateFormat = "HH:mm";
    private static final String dateFormatOldDoctor = "dd.MM HH:mm";

    /**
     * parentContainer is read only for its width, at construction time.
     */
    public PSCallChatMessage(Context context, int msgType, ViewGroup parentContainer) {
        super(context);
        initComponent(msgType, parentContainer);
    }

    public PSCallChatMessage(Context context, AttributeSet attrs, int msgType, ViewGroup parentContainer) {
        super(context, attrs);
        initComponent(msgType, parentContainer);
    }

    public PSCallChatMessage(Context context, AttributeSet attrs, int defStyle, int msgType, ViewGroup parentContainer) {
        super(context, attrs, defStyle);
        initComponent(msgType, parentContainer);
    }

    /**
     * Arguments are in dp and are converted to pixels. The container's params must be FrameLayout
     * params for the cast to hold.
     */
    public void setCallMessageMargin(int left, int top, int right, int bottom){
        FrameLayout.LayoutParams historyMessageLayoutParams =
                (FrameLayout.LayoutParams) mCallMessageContainer.getLayoutParams();
        historyMessageLayoutParams.setMargins(
                PSCommonUtils.convertDpToPixels(left),
                PSCommonUtils.convertDpToPixels(top),
                PSCommonUtils.convertDpToPixels(right),
                PSCommonUtils.convertDpToPixels(bottom)
        );
    }

    public void generateCallMessage(String commonMessageOption, long time){

        String dateTime;

        // A zero or negative time prints no time, which leaves a trailing space: caption "A" and
        // option "B" give "A B ".
        if (time > 0) {
            dateTime = PSDateUtils.toStringFormatFromPubnub(time, dateFormat);
        } else
            dateTime = "";

        String msgText = String.format("%s %s %s", mCommonMessage, commonMessageOption, dateTime);
        mCallMessageTextView.setText(msgText);
    }

    private void initComponent(int msgType, ViewGroup parentContainer){

        View v;

        Resources resources = getResources();

        // Codes 130, 140 and 150 each pick a layout and caption. Any other code inflates nothing
        // and leaves the bound views null, so setCallMessageMargin and generateCallMessage may
        // only be used with these three codes.
        switch (msgType) {
            case 130:
                v = inflate(getContext(), R.layout.view_chat_missed_call, null);
                mCommonMessage = resources.getString(R.string.chat_missed_message);
                break;
            case 140:
                v = inflate(getContext(), R.layout.view_chat_incoming_call, null);
                mCommonMessage = resources.getString(R.string.chat_incoming_message);
                break;
            case 150:
                v = inflate(getContext(), R.layout.view_chat_outgoing_call, null);
                mCommonMessage = resources.getString(R.string.chat_outgoing_message);
                break;
            default:
                v = null;
                break;
        }

        if (v != null) {

            // getWidth gives the parent's width in pixels at this moment; before the parent has
            // been laid out it is 0.
            FrameLayout.LayoutParams layoutParams = new LayoutParams(
                    parentContainer.getWidth(),
                    LayoutParams.WRAP_CONTENT
            );
            v.setLayoutParams(layoutParams);

            mCallMessageContainer = v.findViewById(R.id.chat_call_message_container);
            mCallMessageTextView = v.findViewById(R.id.chat_call_message_textView);

            this.addView(v);

        }
    }

}
