/*
 * Holds a PSChatMessage row and forwards each binding call to it: building the user's own message
 * or a received one, setting margins, marking a send as failed or succeeded, and showing an
 * information line. The holder keeps only the view reference and passes every argument, including
 * the PSImageCache, through unchanged.
 */
package ru.zalmevia.mobile.webrtc.ui.chat.holders;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.webrtc.ui.chat.PSChatMessage;
import ru.zalmevia.mobile.webrtc.utils.PSImageCache;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private PSChatMessage mView;

    public MessageViewHolder(PSChatMessage itemView) {
        super(itemView);
        this.mView = itemView;
    }

    public void createMyMessage(String messageText, long duration) {
        mView.createMyMessage(messageText, duration);
    }

    public void createAnswerMessage(String messageText, String senderLogin, long duration, PSImageCache imageCache) {
        mView.createAnswerMessage(messageText, senderLogin, duration, imageCache);
    }

    /**
     * Overload for received messages that also carries an image name, an empty-image flag and the
     * sender id, all handed to the view as given.
     */
    public void createAnswerMessage(String messageText, String senderLogin, String imageName,
                                    Boolean isEmptyImage, long duration, int senderId,
                                    PSImageCache imageCache) {
        mView.createAnswerMessage(messageText, senderLogin, imageName, isEmptyImage,
                duration,senderId, imageCache);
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

    public void setInformationText(String informationText) {
        mView.setInformationMessage(informationText);
    }

}
