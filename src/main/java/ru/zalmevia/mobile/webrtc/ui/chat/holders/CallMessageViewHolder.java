/*
 * Wraps a PSCallChatMessage row for a RecyclerView. It forwards margin updates and the call text
 * with its duration straight to that view, and keeps no state beyond the view reference.
 */
package ru.zalmevia.mobile.webrtc.ui.chat.holders;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.webrtc.ui.chat.PSCallChatMessage;

public class CallMessageViewHolder extends RecyclerView.ViewHolder{

    private PSCallChatMessage mView;

    public CallMessageViewHolder(PSCallChatMessage itemView) {
        super(itemView);
        mView = itemView;
    }

    public void setCallMessageMargin(int left, int top, int right, int bottom) {
        mView.setCallMessageMargin(left, top, right, bottom);
    }

    public void setCallMessage(String message, long duration) {
        mView.generateCallMessage(message, duration);
    }
}
