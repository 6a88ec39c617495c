/*
 * Builds one row in the chat that records a call. The call type given to the constructor picks an
 * outgoing, incoming or missed-call layout and the matching prefix text. The caller then uses
 * generateCallMessage to fill in the text and can use setCallMessageMargin to adjust spacing. The
 * row's width is copied from the parent's current width when the row is created.
 */
package ru.zalmevia.mobile.webrtc.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.utils.PSCommonUtils;
import ru.zalmevia.mobile.webrtc.utils.PSDateUtils;

public class PSCallChatMessage extends FrameLayout {

    /**
     * Inner container from the inflated layout; its margins are changed by setCallMessageMargin.
     */
    private FrameLayout mCallMessageContainer;
    private TextView    mCallMessageTextView;

    /**
     * Text prefix taken from the string resources for the call type; it stays null for an unknown
     * type.
     */
    private String mCommonMessage;
    private static final String dateFormat    = "HH:mm";
    private static final String dateFormatOldDoctor = "dd.MM HH:mm";


    /**
     * callType must be 150, 130 or 140 for any content to be inflated. parent is only read for its
     * current width.
     */
    public PSCallChatMessage(@NonNull Context context,int callType, ViewGroup parent) {
        super(context);

        initComponent(callType,parent);
    }

    public PSCallChatMessage(@NonNull Context context, @Nullable AttributeSet attrs, int callType, ViewGroup parent) {
        super(context, attrs);

        initComponent(callType,parent);
    }

    public PSCallChatMessage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int callType, ViewGroup parent) {
        super(context, attrs, defStyleAttr);

        initComponent(callType,parent);
    }

    /**
     * Values are in dp and are converted to pixels. The container must come from a recognized call
     * type, because otherwise it is null. The params object is changed in place without a new
     * layout request.
     */
    public void setCallMessageMargin(int left, int top, int right, int bottom)
    {
        LayoutParams params = (LayoutParams) mCallMessageContainer.getLayoutParams();
        params.setMargins(PSCommonUtils.convertDpToPixels(left), PSCommonUtils.convertDpToPixels(top), PSCommonUtils.convertDpToPixels(right), PSCommonUtils.convertDpToPixels(bottom));
    }

    /**
     * timestamp is inserted as given, and startTime is formatted as HH:mm only when it is
     * positive.
     */
    public void generateCallMessage(String timestamp, long startTime)
    {
        String timestampString = "";

        if(startTime > 0)
        {
            timestampString =  PSDateUtils.toStringFormatFromPubnub(startTime, dateFormat);
        }


        // For example, prefix "Missed call", timestamp "2 min" and startTime 0 give "Missed call 2
        // min " with a trailing space, because the third part is empty.
        String finalMessage = String.format("%s %s %s", mCommonMessage, timestamp, timestampString);

        mCallMessageTextView.setText(finalMessage);
    }

    private void initComponent(int callType,ViewGroup parent)
    {
        Resources resources = getResources();

        View communicationView = null;

        // 150 inflates the outgoing layout, 140 the incoming one and 130 the missed one. Any other
        // value inflates nothing, so the row stays empty and both view fields stay null.
        switch (callType)
        {
            case 150:
                communicationView = inflate(getContext(), R.layout.view_chat_outgoing_call,  null);
                mCommonMessage = resources.getString(R.string.chat_outgoing_message);
                break;
            case 140:
                communicationView = inflate(getContext(), R.layout.view_chat_incoming_call,  null);
                mCommonMessage = resources.getString(R.string.chat_incoming_message);
                break;
            case 130:
                communicationView = inflate(getContext(), R.layout.view_chat_missed_call,  null);
                mCommonMessage = resources.getString(R.string.chat_missed_message);
                break;
        }

        if(communicationView != null)
        {
            // parent.getWidth() is read at construction, so the row's width is fixed to whatever
            // width the parent has at that moment.
            LayoutParams params = new LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            communicationView.setLayoutParams(params);

            mCallMessageContainer = communicationView.findViewById(R.id.chat_call_message_container);
            mCallMessageTextView = communicationView.findViewById(R.id.chat_call_message_textView);

            addView(communicationView);
        }
    }
}
