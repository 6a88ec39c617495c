/*
 * Holds a PSChatMessage row and forwards each call to it. One method builds an outgoing message,
 * and two overloads build an incoming one with or without avatar and view type. The rest set
 * margins, send status and an information text.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSChatMessage;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageCache;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    private PSChatMessage mView;

    public MessageViewHolder(PSChatMessage view) {
        super(view);
        mView = view;
    }

    public void createMyMessage(String message, long time) {
        mView.createMyMessage(message, time);
    }

    public void createAnswerMessage(String message, String companionName, long time,
                                    PSImageCache imageCache) {
        mView.createAnswerMessage(message, companionName, time, imageCache);
    }

    /**
     * Adds the avatar URL, rounding flag and adapter view type, which the shorter overload does
     * not supply.
     */
    public void createAnswerMessage(String message, String companionName, String avatarUrl,
                                    Boolean isRounded, long time,
                                    int viewType, PSImageCache imageCache) {
        mView.createAnswerMessage(message, companionName, avatarUrl, isRounded, time, viewType, imageCache);
    }

    public void setMargin(int left, int top, int right, int bottom) {
        mView.setMargin(left, top, right, bottom);
    }

    public void setErrorStatus() {
        mView.setErrorStatus();
    }

    public void setSuccessStatus() {
        mView.setSuccessStatus();
    }

    public void setInformationText(String text) {
        mView.setInformationMessage(text);
    }
}
