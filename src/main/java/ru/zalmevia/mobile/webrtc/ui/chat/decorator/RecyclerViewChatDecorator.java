/*
 * Adds vertical spacing above each chat row, based on the view type that the chat adapter reports
 * for the row's position. getItemOffsets asks the adapter for that type, which the adapter
 * recomputes from the current message, and passes a top offset in dp to setMargin; left, right and
 * bottom stay at zero. Base message, file and deleted types get 11 dp, the _SECOND variants get 4
 * dp, and call rows get 10 dp. The three other private helpers choose offsets from the raw message
 * codes 300 and 400 and from avatar and ownership flags, not from view types.
 */
package ru.zalmevia.mobile.webrtc.ui.chat.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.webrtc.ui.chat.adapters.RecyclerViewAdapterChat;
import ru.zalmevia.mobile.webrtc.utils.PSCommonUtils;

public class RecyclerViewChatDecorator extends RecyclerView.ItemDecoration {

    /**
     * This must be the adapter of the RecyclerView the decoration is attached to, because child
     * positions from that view index the adapter's message list.
     */
    private RecyclerViewAdapterChat mChatAdapter;

    public RecyclerViewChatDecorator(RecyclerViewAdapterChat adapter) {
        mChatAdapter = adapter;
    }

    @Override // устанавливает отступы сообщения
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        // getItemViewType recomputes the type from the message's current flags, so the offset
        // follows any showAvatar change made during binding.
        final int messageType = mChatAdapter.getItemViewType(position);
        // INFORMATION_MESSAGE_TYPE and 0 match no case. Their rect stays as RecyclerView passed
        // it, and RecyclerView zeroes the rect before calling each decoration.
        switch (messageType) {
            case RecyclerViewAdapterChat.LocalMessageType.MY_MESSAGE_TYPE:
                setMargin(rect, 0, 11, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.MY_MESSAGE_TYPE_SECOND:
                setMargin(rect, 0, 4, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.ANSWER_MESSAGE_TYPE:
                setMargin(rect, 0, 11, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND:
                setMargin(rect, 0, 4, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.MISSED_CALL_TYPE:
            case RecyclerViewAdapterChat.LocalMessageType.INCOMMING_CALL_TYPE:
            case RecyclerViewAdapterChat.LocalMessageType.OUTGOING_CALL_TYPE:
                setMargin(rect, 0, 10, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.MY_FILE_MESSAGE_TYPE:
                setMargin(rect, 0, 11, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.MY_FILE_MESSAGE_TYPE_SECOND:
                setMargin(rect, 0, 4, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.ANSWER_FILE_MESSAGE_TYPE:
                setMargin(rect, 0, 11, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.ANSWER_FILE_MESSAGE_TYPE_SECOND:
                setMargin(rect, 0, 4, 0, 0);
                break;
            case RecyclerViewAdapterChat.LocalMessageType.DELETED_MY_MESSAGE:
            case RecyclerViewAdapterChat.LocalMessageType.DELETED_ANSWER_MESSAGE:
                setMargin(rect, 0, 11, 0, 0);
                break;
        }
    }

    /**
     * Устанавливает отступы для сообщения в чате и для сообщений о пропущенных/входящих/исходящих звонках
     * @param messageType тип сообщения
     * @param rect прямоугольник под сообщение
     */
    private void setCallMessageMargin(int messageType, Rect rect) {
        // Example: code 300 or 400 gives a 4 dp top offset, and any other code gives 11 dp.
        if (messageType == 300 ||
            messageType == 400) {
            setMargin(rect, 0, 4, 0, 0);
        } else {
            setMargin(rect, 0, 11, 0, 0);
        }
    }

    /**
     * Устанавливает отступы для сообщения в чате
     * @param messageType тип сообщения
     * @param rect прямоугольник под сообщение
     * @param isShowAvatar отображать ли аватар собеседника
     */
    private void setUserMessageMargin(int messageType, Rect rect, boolean isShowAvatar) {
        // The top offset is 8 dp when the code is 300 or 400 or the avatar is shown. Otherwise it
        // is 4 dp.
        if (messageType == 300 ||
            messageType == 400 ||
            isShowAvatar) {
            setMargin(rect, 0, 8, 0, 0);
        } else {
            setMargin(rect, 0, 4, 0, 0);
        }
    }

    /**
     * Устанавливает отступы для сообщения типа файл
     * @param messageType тип сообщения
     * @param rect прямоугольник под сообщение
     * @param isMyMessage мое ли это сообщение
     * @param isShowAvatar отображать ли аватар собеседника
     */
    private void setFileMessageMargin(int messageType, Rect rect, boolean isMyMessage, boolean isShowAvatar) {
        if (messageType == 300 ||
            messageType == 400) {
            setMargin(rect, 0, 8, 0, 0);
        } else {
            // For codes other than 300 and 400, ownership and avatar decide the top offset. Own
            // message with avatar: 4 dp. Own without: 8 dp. Other side with avatar: 8 dp. Other
            // side without: 4 dp.
            if (isMyMessage && isShowAvatar) {
                setMargin(rect, 0, 4, 0, 0);
            }
            if (isMyMessage && !isShowAvatar) {
                setMargin(rect, 0, 8, 0, 0);
            }
            if (!isMyMessage && isShowAvatar) {
                setMargin(rect, 0, 8, 0, 0);
            }
            if (!isMyMessage && !isShowAvatar) {
                setMargin(rect, 0, 4, 0, 0);
            }
            if (isMyMessage && !isShowAvatar) {
                setMargin(rect, 0, 8, 0, 0);
            }
        }
    }

    /**
     * Overwrites all four sides, so each call fully defines the offsets. Every side, including the
     * 0 dp ones, goes through PSCommonUtils.convertDpToPixels.
     */
    private void setMargin(Rect outRect, int leftDp, int topDp, int rightDp, int bottomDp) {
        outRect.left = PSCommonUtils.convertDpToPixels(leftDp);
        outRect.top = PSCommonUtils.convertDpToPixels(topDp);
        outRect.right = PSCommonUtils.convertDpToPixels(rightDp);
        outRect.bottom = PSCommonUtils.convertDpToPixels(bottomDp);
    }
}
