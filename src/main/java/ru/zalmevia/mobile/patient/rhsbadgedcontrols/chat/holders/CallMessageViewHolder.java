/*
 * Holds a PSCallChatMessage row for the chat list and forwards margin and content calls to it
 * unchanged. setCallMessage hands the text and time to generateCallMessage.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSCallChatMessage;

public class CallMessageViewHolder extends RecyclerView.ViewHolder {
    private PSCallChatMessage mView;

    public CallMessageViewHolder(PSCallChatMessage view) {
        super(view);
        mView = view;
    }

    public void setCallMessageMargin(int left, int top, int right, int bottom) {
        mView.setCallMessageMargin(left, top, right, bottom);
    }

    public void setCallMessage(String text, long time) {
        mView.generateCallMessage(text, time);
    }
}
