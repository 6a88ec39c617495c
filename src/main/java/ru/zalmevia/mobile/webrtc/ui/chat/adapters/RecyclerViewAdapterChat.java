/*
 * Binds a list of PSPubnubMessage objects to the rows of a chat RecyclerView. getChatMessageType
 * gives each row its view type: it turns the message's numeric messageType, its own/other flag and
 * its showAvatar flag into a LocalMessageType constant. onCreateViewHolder picks a holder class
 * from that constant, and onBindViewHolder fills the holder. The constructor, getChatMessages,
 * addItems and removeItems all work on the same ArrayList object, so the caller and the adapter
 * share one list. Binding reads the selection state, mSelectMode and mSelectedPosition, to paint
 * the chosen row with mSelectionColor.
 */
package ru.zalmevia.mobile.webrtc.ui.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.webrtc.ui.chat.PSCallChatMessage;
import ru.zalmevia.mobile.webrtc.ui.chat.PSChatMessage;
import ru.zalmevia.mobile.webrtc.ui.chat.holders.CallMessageViewHolder;
import ru.zalmevia.mobile.webrtc.ui.chat.holders.DeletedMessageViewHolder;
import ru.zalmevia.mobile.webrtc.ui.chat.holders.MessageViewHolder;
import ru.zalmevia.mobile.webrtc.utils.PSImageCache;

/**
 * Recycler view adapter, который используется для демонстрации списка сообщений
 */
public class RecyclerViewAdapterChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OkHttpClient mOkHttpClient;
    private ChatEventListener mChatEventListener;
    private Context mContext;
    private boolean mEnabledEditMessages;
    private boolean mEnabledEditFileMessages;
    private boolean mSelectMode;
    private int mSelectionColor;
    /**
     * A value of -1 means no row is selected. clearSelection restores -1 and setSelection
     * overwrites it.
     */
    private int mSelectedPosition = -1;
    /**
     * This is the list object the constructor received, not a copy. Changes made through the
     * caller's reference and through this field are seen by both.
     */
    private ArrayList<PSPubnubMessage> mChatMessages;
    private OnChatMessageClickListener mChatMessageClickListener;
    private int mTheme;
    private PSImageCache mImageCache;

    public boolean getSelectMode() {
        return mSelectMode;
    }

    /**
     * Precondition: a selection must exist. While mSelectedPosition is -1, ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public PSPubnubMessage getSelectedItem() {
        return mChatMessages.get(mSelectedPosition);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
    }

    /**
     * Resets both fields, so onBindViewHolder stops highlighting any row. It does not notify the
     * adapter, so rows already on screen keep their background until they are rebound.
     */
    public void clearSelection() {
        mSelectedPosition = -1;
        mSelectMode = false;
    }

    /**
     * Also turns select mode on, because onBindViewHolder highlights a row only when both the
     * position matches and select mode is set.
     */
    public void setSelection(int selectedPosition) {
        setSelectMode(true);
        mSelectedPosition = selectedPosition;
    }

    public void setSelectionColor(int selectionColor) {
        mSelectionColor = selectionColor;
    }

    public boolean isEnableEditFileMessages() {
        return mEnabledEditFileMessages;
    }

    public void setEnableEditFileMessages(boolean enableEditFileMessages) {
        mEnabledEditFileMessages = enableEditFileMessages;
    }

    public boolean isEnabledEditMessages() {
        return mEnabledEditMessages;
    }

    public void setEnabledEditMessages(boolean enabledEditMessages) {
        mEnabledEditMessages = enabledEditMessages;
    }

    public void setChatMessageClickListener(OnChatMessageClickListener listener) {
        mChatMessageClickListener = listener;
    }

    /**
     * @param context контекст приложения
     * @param theme тема оформления
     * @param chatMessages коллекция сообщений в чате
     * @param imageCache кэш изображений
     */
    public RecyclerViewAdapterChat(Context context, int theme, ArrayList<PSPubnubMessage> chatMessages,
                                   PSImageCache imageCache) {
        mContext = context;
        mChatMessages = chatMessages;
        mTheme = theme;
        // Editing of text messages starts enabled. Editing of file messages keeps its default of
        // false until setEnableEditFileMessages changes it.
        mEnabledEditMessages = true;
        mImageCache = imageCache;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The four text message types, with or without avatar, get a PSChatMessage view. It is
        // built with the adapter theme and with the view type itself.
        if (viewType == LocalMessageType.MY_MESSAGE_TYPE ||
            viewType == LocalMessageType.MY_MESSAGE_TYPE_SECOND ||
            viewType == LocalMessageType.ANSWER_MESSAGE_TYPE ||
            viewType == LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND) {
            PSChatMessage chatMessage = new PSChatMessage(parent.getContext(), mTheme, viewType);
            return new MessageViewHolder(chatMessage);
        } else if (viewType == LocalMessageType.MISSED_CALL_TYPE ||
            viewType == LocalMessageType.INCOMMING_CALL_TYPE ||
            viewType == LocalMessageType.OUTGOING_CALL_TYPE) {
            // Call rows, whether missed, incoming or outgoing, get a PSCallChatMessage, which also
            // receives the parent ViewGroup.
            PSCallChatMessage chatMessage = new PSCallChatMessage(parent.getContext(), viewType, parent);
            return new CallMessageViewHolder(chatMessage);
        } else if (viewType == LocalMessageType.MY_FILE_MESSAGE_TYPE ||
            viewType == LocalMessageType.ANSWER_FILE_MESSAGE_TYPE ||
            viewType == LocalMessageType.ANSWER_FILE_MESSAGE_TYPE_SECOND ||
            viewType == LocalMessageType.DELETED_MY_MESSAGE ||
            viewType == LocalMessageType.DELETED_ANSWER_MESSAGE) {
            // The listed file types and both deleted types share the view_chat_message_deleted
            // layout and a DeletedMessageViewHolder.
            View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.view_chat_message_deleted, parent, false);
            return new DeletedMessageViewHolder(view);
        } else {
            // Every remaining type lands here, including INFORMATION_MESSAGE_TYPE,
            // MY_FILE_MESSAGE_TYPE_SECOND and the 0 returned for an unknown messageType.
            PSChatMessage chatMessage = new PSChatMessage(parent.getContext(), mTheme, viewType);
            return new MessageViewHolder(chatMessage);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type is recomputed from the message on each call and is not cached. A change to a
        // message's showAvatar flag therefore changes the type RecyclerView sees the next time it
        // asks.
        return getChatMessageType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PSPubnubMessage message = mChatMessages.get(position);
        int viewType = getChatMessageType(position);
        // A recycled holder may still carry listeners from the row it showed before, so both
        // listeners are cleared before binding.
        removeClickListeners(holder);
        // Both branches set the background explicitly, because a recycled holder may still show
        // the highlight from an earlier selected row.
        if (position == mSelectedPosition && mSelectMode) {
            holder.itemView.setBackgroundColor(mSelectionColor);
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }
        if (viewType == LocalMessageType.MY_MESSAGE_TYPE ||
            viewType == LocalMessageType.MY_MESSAGE_TYPE_SECOND) {
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                // Own messages get the text and time, then a status mark taken from the message's
                // error flag.
                messageViewHolder.createMyMessage(message.text, message.timetoken);
                if (message.getErrorStatus()) {
                    messageViewHolder.setErrorStatus();
                } else {
                    messageViewHolder.setSuccessStatus();
                }
            }
        } else if (viewType == LocalMessageType.ANSWER_MESSAGE_TYPE ||
            viewType == LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND) {
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder  messageViewHolder = (MessageViewHolder) holder;
                // With showAvatar set, the holder also receives the companion's avatar, sex and
                // index. Without it, the holder gets only the text, name, time and image cache.
                if (message.isShowAvatar()) {
                    messageViewHolder.createAnswerMessage(message.text,
                        message.getCompanionName(),
                        message.getCompanionAvatar(),
                        message.getCompanionSex(),
                        message.timetoken,
                        message.getCompanionIndex(),
                        mImageCache);
                } else {
                    messageViewHolder.createAnswerMessage(message.text, message.getCompanionName(), message.timetoken, mImageCache);
                }
            }
        } else if (viewType == LocalMessageType.MISSED_CALL_TYPE ||
            viewType == LocalMessageType.INCOMMING_CALL_TYPE ||
            viewType == LocalMessageType.OUTGOING_CALL_TYPE) {
            if (holder instanceof CallMessageViewHolder) {
                CallMessageViewHolder messageViewHolder = (CallMessageViewHolder) holder;
                messageViewHolder.setCallMessage(message.text, message.timetoken);
            }
        } else if (viewType == LocalMessageType.INFORMATION_MESSAGE_TYPE) {
            // INFORMATION_MESSAGE_TYPE gets a MessageViewHolder from the fallback branch of
            // onCreateViewHolder, so this cast succeeds.
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                messageViewHolder.setInformationText(message.text);
            }
        } else if (viewType == LocalMessageType.DELETED_MY_MESSAGE ||
            viewType == LocalMessageType.DELETED_ANSWER_MESSAGE) {
            if (holder instanceof DeletedMessageViewHolder) {
                DeletedMessageViewHolder deletedMessageViewHolder = (DeletedMessageViewHolder) holder;
                if (message.getMyMessage()) {
                    deletedMessageViewHolder.setMyMessage(mContext, mTheme);
                } else {
                    deletedMessageViewHolder.setAnswerMessage(mContext);
                    // For a deleted message from the other side, the next message, if there is
                    // one, is marked to show its avatar. This changes the model during binding,
                    // and the next row's type changes only when it is recomputed. Example: with 10
                    // items and the deleted message at position 5, item 6 is flagged. If item 6 is
                    // a code-100 message from the other side, it becomes ANSWER_MESSAGE_TYPE
                    // instead of ANSWER_MESSAGE_TYPE_SECOND. The last item is skipped, so no index
                    // past the end is read.
                    if (position < mChatMessages.size() - 1) {
                        PSPubnubMessage nextMessage = mChatMessages.get(position + 1);
                        nextMessage.setShowAvatar(true);
                    }
                }
            }
        }
    }

    private void removeClickListeners(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
    }

    public void setChatEventListener(ChatEventListener listener) {
        mChatEventListener = listener;
    }

    /**
     * Appends the history messages after the ones already in the list, then refreshes every row.
     * An empty argument still triggers the full refresh.
     */
    public void addItems(ArrayList<PSPubnubMessage> historyMessages) {
        mChatMessages.addAll(historyMessages);
        notifyItemRangeInserted(0, mChatMessages.size());
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list in place, so the caller's reference becomes empty too.
     */
    public void removeItems() {
        mChatMessages.clear();
        notifyItemRangeRemoved(0, mChatMessages.size());
        notifyDataSetChanged();
    }

    public ArrayList<PSPubnubMessage> getChatMessages() {
        return mChatMessages;
    }

    @Override
    public int getItemCount() {
        return mChatMessages.size();
    }

    // Переводит тип сообщения Pubnub в локальный тип отображения
    private int getChatMessageType(int position) {
        // The result stays 0 for any messageType outside the six codes handled below, and
        // onCreateViewHolder sends 0 to its fallback branch.
        int messageType = 0;
        PSPubnubMessage message = mChatMessages.get(position);
        // Example: a code-100 message from this user with showAvatar false gives
        // MY_MESSAGE_TYPE_SECOND (111). The same message with showAvatar true gives
        // MY_MESSAGE_TYPE (110).
        switch (message.messageType) {
            case 100:
                if (message.isShowAvatar()) {
                    if (message.getMyMessage()) {
                        messageType = LocalMessageType.MY_MESSAGE_TYPE;
                    } else {
                        messageType =  LocalMessageType.ANSWER_MESSAGE_TYPE;
                    }
                } else {
                    if (message.getMyMessage()) {
                        messageType = LocalMessageType.MY_MESSAGE_TYPE_SECOND;
                    } else {
                        messageType = LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND;
                    }
                }
                break;
            case 200:
                messageType = LocalMessageType.INFORMATION_MESSAGE_TYPE;
                break;
            // Codes 300 and 400 both give OUTGOING_CALL_TYPE for own messages. For the other side,
            // 300 gives INCOMMING_CALL_TYPE and 400 gives MISSED_CALL_TYPE.
            case 300:
                if (message.getMyMessage()) {
                    messageType = LocalMessageType.OUTGOING_CALL_TYPE;
                } else {
                    messageType = LocalMessageType.INCOMMING_CALL_TYPE;
                }
                break;
            case 400:
                if (message.getMyMessage()) {
                    messageType = LocalMessageType.OUTGOING_CALL_TYPE;
                } else {
                    messageType = LocalMessageType.MISSED_CALL_TYPE;
                }
                break;
            // Code 500 repeats the code-100 mapping, but onto the file types.
            case 500:
                if (message.isShowAvatar()) {
                    if (message.getMyMessage()) {
                        messageType = LocalMessageType.MY_FILE_MESSAGE_TYPE;
                    } else {
                        messageType = LocalMessageType.ANSWER_FILE_MESSAGE_TYPE;
                    }
                } else {
                    if (message.getMyMessage()) {
                        messageType = LocalMessageType.MY_FILE_MESSAGE_TYPE_SECOND;
                    } else {
                        messageType = LocalMessageType.ANSWER_FILE_MESSAGE_TYPE_SECOND;
                    }
                }
                break;
            case 600:
                if (message.getMyMessage()) {
                    messageType = LocalMessageType.DELETED_MY_MESSAGE;
                } else {
                    messageType = LocalMessageType.DELETED_ANSWER_MESSAGE;
                }
                break;
        }
        return messageType;
    }

    private void setClickListeners(final RecyclerView.ViewHolder viewHolder,
                                   final PSPubnubMessage chatMessage,
                                   final int position) {

    }

    /**
     * Plain int constants used as RecyclerView view types. SOURCE retention keeps the annotation
     * out of the compiled class. Each _SECOND value is its base value plus one. The values must
     * stay distinct, because the decorator uses them as switch case labels and onCreateViewHolder
     * compares against them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocalMessageType {
        int MY_MESSAGE_TYPE = 110;
        int MY_MESSAGE_TYPE_SECOND = 111;
        int ANSWER_MESSAGE_TYPE = 120;
        int ANSWER_MESSAGE_TYPE_SECOND = 121;
        int MISSED_CALL_TYPE = 130;
        int INCOMMING_CALL_TYPE = 140;
        int OUTGOING_CALL_TYPE = 150;
        int INFORMATION_MESSAGE_TYPE = 160;
        int MY_FILE_MESSAGE_TYPE = 170;
        int MY_FILE_MESSAGE_TYPE_SECOND = 171;
        int ANSWER_FILE_MESSAGE_TYPE = 180;
        int ANSWER_FILE_MESSAGE_TYPE_SECOND = 181;
        int DELETED_MY_MESSAGE = 190;
        int DELETED_ANSWER_MESSAGE = 200;
    }

    public interface ChatEventListener {
        void onError(int code, String message, boolean authExpired);
    }

    /**
     * Интерфейс для обработки события клика
     */
    public interface OnChatMessageClickListener {
        void onMessageClick(PSPubnubMessage message, int position, boolean isSelectMode);
        void onMessageLongClick(PSPubnubMessage message, int position);
    }
}
