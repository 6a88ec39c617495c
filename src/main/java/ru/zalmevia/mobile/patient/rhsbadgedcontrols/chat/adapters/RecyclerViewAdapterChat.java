/*
 * Adapts a list of PSPubnubMessage objects into chat rows for a RecyclerView. getChatMessageType
 * maps each message's messageType, ownership and showAvatar flag to a LocalMessageType id.
 * onCreateViewHolder builds the matching view and holder for that id, and onBindViewHolder fills
 * it in. Binding also sets or clears row click listeners, paints the selection highlight, and
 * starts file loads whose callbacks report to the ChatEventListener. The message list is the
 * caller's own list object, so the caller and this adapter share it, and the selection fields are
 * read only when rows are bound.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.adapters;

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

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSCallChatMessage;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSChatMessage;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSChatMessageFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSFileView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders.CallMessageViewHolder;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders.DeletedMessageViewHolder;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders.FileMessageViewHolder;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders.MessageViewHolder;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageCache;

public class RecyclerViewAdapterChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Holds the list passed to the constructor, not a copy. getItemCount, getItemViewType and
     * onBindViewHolder all read it live, so changes made by the caller or through getChatMessages
     * show up on the next bind.
     */
    private ArrayList<PSPubnubMessage> mChatMessages;

    /**
     * Both edit flags are read only in the doctorApp branch of onBindViewHolder. A file message
     * needs this flag and mEnabledEditFileMessages both true to get listeners.
     */
    private boolean mEnabledEditMessages;
    private boolean mEnabledEditFileMessages;
    private int mTheme;
    /**
     * Passed to the holders when they draw avatars. The second constructor lets several adapters
     * share one cache instead of each creating its own.
     */
    private PSImageCache mImageCache;
    /**
     * May be null; every file-load callback checks it before reporting.
     */
    private ChatEventListener mChatEventListener;
    private OnChatMessageClickListener mChatMessageClickListener;
    private RHSJavaApi mApi;
    private OkHttpClient mOkHttpClient;

    /**
     * Receives file-load results from onBindViewHolder, with the adapter position the row has when
     * the callback fires.
     */
    public interface ChatEventListener {
        void onFileLoaded(PSFileView fileView, int position);
        void onFileAttached(PSFileView fileView, int position);
        /**
         * The last argument carries the retry flag that the PSFileView error callback supplies.
         */
        void onError(int position, String errorMessage, boolean multiviewLoading);
    }

    public void setChatEventListener(ChatEventListener chatEventListener) {
        mChatEventListener = chatEventListener;

    }

    public interface OnChatMessageClickListener {
        void onMessageClick(PSPubnubMessage pubnubMessage, int position, boolean isDeleted);
        void onMessageLongClick(PSPubnubMessage pubnubMessage, int position);
    }

    /**
     * A value of -1 means nothing is selected. A row is highlighted only when its position equals
     * this value and mSelectMode is true.
     */
    private int mSelectedPosition = -1;
    private boolean mSelectMode = false;
    private int mSelectionColor;

    public boolean getSelectMode() {
        return mSelectMode;
    }

    /**
     * With no selection the index is -1, and ArrayList.get throws IndexOutOfBoundsException, so
     * call this only after setSelection.
     */
    public PSPubnubMessage getSelectedItem() {
        return mChatMessages.get(mSelectedPosition);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * None of the selection setters notify the adapter, so the highlight changes only when rows
     * are bound again.
     */
    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
    }

    /**
     * Resets the position and the mode together. Rows already highlighted keep their colour until
     * they are rebound.
     */
    public void clearSelection() {
        mSelectedPosition = -1;
        mSelectMode = false;
    }

    /**
     * Turns select mode on and records the position; no bounds check is done here.
     */
    public void setSelection(int position) {
        setSelectMode(true);
        mSelectedPosition = position;
    }

    public void setSelectionColor(int selectionColor) {
        mSelectionColor = selectionColor;
    }

    public boolean isEnableEditFileMessages() {
        return mEnabledEditFileMessages;
    }

    public void setEnableEditFileMessages(boolean enabledEditFileMessages) {
        mEnabledEditFileMessages = enabledEditFileMessages;
    }

    public boolean isEnabledEditMessages() {
        return mEnabledEditMessages;
    }

    public void setEnabledEditMessages(boolean enabledEditMessages) {
        mEnabledEditMessages = enabledEditMessages;
    }

    public void setChatMessageClickListener(OnChatMessageClickListener chatMessageClickListener) {
        mChatMessageClickListener = chatMessageClickListener;
    }

    /**
     * SOURCE retention means the annotation only marks ints for source checks and is gone at
     * runtime. The values are the view-type ids that getItemViewType returns and
     * onCreateViewHolder switches on, so each one must stay distinct. The _SECOND variants are
     * chosen when showAvatar is false.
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

    /**
     * Text-message editing starts enabled. File-message editing keeps the boolean default of false
     * until setEnableEditFileMessages is called, and this adapter gets its own image cache.
     */
    public RecyclerViewAdapterChat(OkHttpClient okHttpClient, Context context, int theme_id, ArrayList<PSPubnubMessage> chatMessages, RHSJavaApi api) {
        mContext = context;
        mChatMessages = chatMessages;
        mTheme = theme_id;
        mApi = api;
        mOkHttpClient = okHttpClient;
        mEnabledEditMessages = true;
        mImageCache = new PSImageCache();
    }

    /**
     * Identical to the other constructor, except that the image cache is supplied by the caller.
     */
    public RecyclerViewAdapterChat(OkHttpClient okHttpClient, Context context, int theme_id, ArrayList<PSPubnubMessage> chatMessages, RHSJavaApi api, PSImageCache imageCache) {
        mContext = context;
        mChatMessages = chatMessages;
        mTheme = theme_id;
        mApi = api;
        mOkHttpClient = okHttpClient;
        mEnabledEditMessages = true;
        mImageCache = imageCache;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @LocalMessageType int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case LocalMessageType.MY_MESSAGE_TYPE:
            case LocalMessageType.ANSWER_MESSAGE_TYPE:
            case LocalMessageType.MY_MESSAGE_TYPE_SECOND:
            case LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND:
                PSChatMessage psItemAnswerChatMessage = new PSChatMessage(parent.getContext(), mTheme, viewType);
                holder = new MessageViewHolder(psItemAnswerChatMessage);
                break;

            case LocalMessageType.MISSED_CALL_TYPE:
            case LocalMessageType.INCOMMING_CALL_TYPE:
            case LocalMessageType.OUTGOING_CALL_TYPE:
                PSCallChatMessage psCallChatMessage = new PSCallChatMessage(parent.getContext(), viewType, parent);
                holder = new CallMessageViewHolder(psCallChatMessage);
                break;

            case LocalMessageType.DELETED_MY_MESSAGE:
            case LocalMessageType.DELETED_ANSWER_MESSAGE:
                View deletedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chat_message_deleted, parent, false);
                holder = new DeletedMessageViewHolder(deletedView);
                break;

            case LocalMessageType.ANSWER_FILE_MESSAGE_TYPE:
            case LocalMessageType.MY_FILE_MESSAGE_TYPE:
            case LocalMessageType.ANSWER_FILE_MESSAGE_TYPE_SECOND:
            case LocalMessageType.MY_FILE_MESSAGE_TYPE_SECOND:
                PSChatMessageFile psChatMessageFile = new PSChatMessageFile(parent.getContext(), mTheme, mApi);
                holder = new FileMessageViewHolder(psChatMessageFile);
                break;

            case LocalMessageType.INFORMATION_MESSAGE_TYPE:
                PSChatMessage psInformationChatMessage = new PSChatMessage(parent.getContext(), mTheme, viewType);
                holder = new MessageViewHolder(psInformationChatMessage);
                break;

            default:
                PSChatMessage chatMessage = new PSChatMessage(parent.getContext(), mTheme, viewType);
                holder = new MessageViewHolder(chatMessage);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {

        // Delegates to getChatMessageType so that view creation and binding use the same mapping.
        @LocalMessageType int type = getChatMessageType(position);
        return type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final PSPubnubMessage pubnubMessage = mChatMessages.get(position);
        // The type is recomputed from the message's current state at bind time. It can differ from
        // the type the holder was created for, for example after a deleted row flips a neighbour's
        // showAvatar. The instanceof checks below skip binding when the holder class does not
        // match.
        final @LocalMessageType int chatMessageType = getChatMessageType(position);

        // Only the doctorApp build gets click listeners. Every other path clears them, because a
        // recycled holder could still carry listeners from an earlier binding.
        if (RHSConfiguration.getAppType().equalsIgnoreCase("doctorApp")) {
            switch (chatMessageType) {
                case LocalMessageType.MY_MESSAGE_TYPE:
                case LocalMessageType.MY_MESSAGE_TYPE_SECOND:
                    // Archive messages, and all messages while editing is disabled, are left
                    // without listeners.
                    if (mEnabledEditMessages && !pubnubMessage.isArchiveMessage()) {
                        setClickListeners(holder, pubnubMessage, position);
                    } else {
                        removeClickListeners(holder);
                    }

                    break;

                case LocalMessageType.MY_FILE_MESSAGE_TYPE:
                case LocalMessageType.MY_FILE_MESSAGE_TYPE_SECOND:
                    // File messages require both edit flags plus a non-archive message.
                    if (mEnabledEditMessages && mEnabledEditFileMessages && !pubnubMessage.isArchiveMessage()) {
                        setClickListeners(holder, pubnubMessage, position);
                    } else {
                        removeClickListeners(holder);
                    }

                    break;
                default:
                    removeClickListeners(holder);
            }

        } else {
            removeClickListeners(holder);
        }

        // The background is set in both branches because recycled views keep whatever colour they
        // had before.
        if (position == mSelectedPosition && mSelectMode) {
            holder.itemView.setBackgroundColor(mSelectionColor);
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        switch (chatMessageType) {
            case LocalMessageType.MY_MESSAGE_TYPE:
            case LocalMessageType.MY_MESSAGE_TYPE_SECOND:
                if (holder instanceof MessageViewHolder) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                    messageViewHolder.createMyMessage(pubnubMessage.text, pubnubMessage.timetoken);
                    if (pubnubMessage.getErrorStatus()) {
                        messageViewHolder.setErrorStatus();

                    } else {
                        messageViewHolder.setSuccessStatus();

                    }
                }
                break;

            case LocalMessageType.ANSWER_MESSAGE_TYPE:
            case LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND:
                if (holder instanceof MessageViewHolder) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                    // With an avatar, the holder also gets the companion avatar, sex and index.
                    // Without one, it gets only the name and time.
                    if (pubnubMessage.isShowAvatar()) {
                        messageViewHolder.createAnswerMessage(pubnubMessage.text, pubnubMessage.getCompanionName(), pubnubMessage.getCompanionAvatar(), pubnubMessage.getCompanionSex(), pubnubMessage.timetoken, pubnubMessage.getCompanionIndex(), mImageCache);
                    } else {
                        messageViewHolder.createAnswerMessage(pubnubMessage.text, pubnubMessage.getCompanionName(), pubnubMessage.timetoken, mImageCache);
                    }

                }
                break;
            case LocalMessageType.INCOMMING_CALL_TYPE:
            case LocalMessageType.OUTGOING_CALL_TYPE:
            case LocalMessageType.MISSED_CALL_TYPE:
                if (holder instanceof CallMessageViewHolder) {
                    CallMessageViewHolder callMessageViewHolder = (CallMessageViewHolder) holder;
                    callMessageViewHolder.setCallMessage(pubnubMessage.text, pubnubMessage.timetoken);
                }
                break;

            case LocalMessageType.INFORMATION_MESSAGE_TYPE:
                if (holder instanceof MessageViewHolder) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                    messageViewHolder.setInformationText(pubnubMessage.text);
                }
                break;
            case LocalMessageType.ANSWER_FILE_MESSAGE_TYPE:
            case LocalMessageType.ANSWER_FILE_MESSAGE_TYPE_SECOND:
            case LocalMessageType.MY_FILE_MESSAGE_TYPE:
            case LocalMessageType.MY_FILE_MESSAGE_TYPE_SECOND:
                if (holder instanceof FileMessageViewHolder) {

                    FileMessageViewHolder fileMessageViewHolder = (FileMessageViewHolder) holder;
                    // The holder's layout is reset first, so that state from a previously bound
                    // file row does not leak into this one before the theme is applied.
                    fileMessageViewHolder.refreshLayoutState();
                    fileMessageViewHolder.setMessageTheme(mTheme, chatMessageType, pubnubMessage.isShowAvatar());
                    // An avatar is drawn only for the companion's file messages that have
                    // showAvatar set.
                    if (!pubnubMessage.getMyMessage() && pubnubMessage.isShowAvatar()) {
                        fileMessageViewHolder.setAvatar(true, pubnubMessage.getCompanionAvatar(), pubnubMessage.getCompanionSex(), mImageCache);
                    }

                    fileMessageViewHolder.setCompanionName(pubnubMessage.getCompanionName(), chatMessageType);

                    // A file load starts only when the message is neither loaded nor loading.
                    // Setting loading to true first makes a rebind of the same message during the
                    // load take the setLoading branch instead of starting a second request.
                    if (!pubnubMessage.isLoaded() && !pubnubMessage.isLoading()) {
                        pubnubMessage.setLoading(true);

                        // Without a local file, loadFile is called with the message text and
                        // timetoken. With one, attachFile is called with the file, its category
                        // and its tag.
                        if (pubnubMessage.getFile() == null) {
                            fileMessageViewHolder.loadFile(mOkHttpClient, pubnubMessage.text, pubnubMessage.timetoken, new PSFileView.OnLoadingEvent() {
                                @Override
                                public void onComplete(PSFileView psFileView) {
                                    // The callback can arrive after the holder has been recycled
                                    // for another row. The error state is touched only while the
                                    // holder still shows this exact message object.
                                    if (isHolderBoundTo(holder, pubnubMessage)) {
                                        fileMessageViewHolder.setError(false);
                                    }

                                    if (mChatEventListener != null) {
                                        // getAdapterPosition returns a negative value once the
                                        // holder is no longer bound, and the code then falls back
                                        // to the bind-time position. Example: a row bound at 5
                                        // with two messages inserted above reports 7 while still
                                        // bound, but reports 5 if it has been recycled.
                                        int currentPosition = holder.getAdapterPosition() >= 0 ? holder.getAdapterPosition() : position;
                                        mChatEventListener.onFileLoaded(psFileView, currentPosition);
                                    }
                                }

                                @Override
                                public void onError(RHSFileResponseObject error, String message, boolean retry) {
                                    if (isHolderBoundTo(holder, pubnubMessage)) {
                                        fileMessageViewHolder.setError(true);
                                    }

                                    if (mChatEventListener != null) {
                                        int currentPosition = holder.getAdapterPosition() >= 0 ? holder.getAdapterPosition() : position;
                                        mChatEventListener.onError(currentPosition, message, retry);
                                    }

                                }
                            });
                        } else {

                            fileMessageViewHolder.attachFile(mOkHttpClient, pubnubMessage.getFileCategory(), pubnubMessage.getFile(), pubnubMessage.getTag(), pubnubMessage.timetoken, new PSFileView.OnLoadingEvent() {
                                @Override
                                public void onComplete(PSFileView psFileView) {
                                    if (isHolderBoundTo(holder, pubnubMessage)) {
                                        fileMessageViewHolder.setError(false);
                                    }

                                    if (mChatEventListener != null) {
                                        int currentPosition = holder.getAdapterPosition() >= 0 ? holder.getAdapterPosition() : position;
                                        mChatEventListener.onFileAttached(psFileView, currentPosition);
                                    }
                                }

                                @Override
                                public void onError(RHSFileResponseObject error, String message, boolean retry) {
                                    if (isHolderBoundTo(holder, pubnubMessage)) {
                                        fileMessageViewHolder.setError(true);
                                    }

                                    if (mChatEventListener != null) {
                                        int currentPosition = holder.getAdapterPosition() >= 0 ? holder.getAdapterPosition() : position;
                                        mChatEventListener.onError(currentPosition, message, retry);
                                    }

                                }
                            });
                        }
                    } else if (!pubnubMessage.isLoaded() && pubnubMessage.isLoading()) {
                        // Loading but not yet loaded: the holder only shows its loading state, and
                        // no new request is made.
                        fileMessageViewHolder.setLoading();
                    } else if (pubnubMessage.isLoaded() && !pubnubMessage.isLoading()) {
                        // When loaded, a deleted file shows its delete date in the error style.
                        // Otherwise the holder is redrawn from the stored file metadata and its
                        // error state is cleared.
                        if (pubnubMessage.isDeleted()) {
                            fileMessageViewHolder.setDeleted(pubnubMessage.getDeleteDate());
                            fileMessageViewHolder.setError(true);
                        } else {
                            fileMessageViewHolder.updateFile(mOkHttpClient, pubnubMessage.getFile(), mApi, pubnubMessage.getFileId(), pubnubMessage.getFilePreview(), pubnubMessage.getFileName(), pubnubMessage.getFileDate(), pubnubMessage.getExtension(), pubnubMessage.getFileSize(), pubnubMessage.getMimeType(), pubnubMessage.timetoken);
                            fileMessageViewHolder.setError(false);
                        }
                    }
                }
                break;

            case LocalMessageType.DELETED_MY_MESSAGE:
            case LocalMessageType.DELETED_ANSWER_MESSAGE:
                if (holder instanceof DeletedMessageViewHolder) {
                    DeletedMessageViewHolder deletedMessageViewHolder = (DeletedMessageViewHolder) holder;
                    // Own deleted messages are styled with the theme; the companion's use only the
                    // context.
                    if (pubnubMessage.getMyMessage()) {
                        deletedMessageViewHolder.setMyMessage(mContext, mTheme);
                    } else {
                        deletedMessageViewHolder.setAnswerMessage(mContext);

                        // Marks the following message to show an avatar, which moves it from a
                        // _SECOND type to the avatar type the next time it is typed. The bound
                        // check skips the last row, which has no next message. The next row's view
                        // is not refreshed here.
                        if (position < mChatMessages.size() - 1) {
                            PSPubnubMessage nextPubnubMessage = mChatMessages.get(position + 1);
                            nextPubnubMessage.setShowAvatar(true);
                        }
                    }
                }
                break;

            default:
        }


    }

    private void setClickListeners(final RecyclerView.ViewHolder holder, final PSPubnubMessage pubnubMessage, final int position) {
    }

    /**
     * Both listeners are nulled so that a recycled row does not respond to clicks meant for an
     * earlier message.
     */
    private void removeClickListeners(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
    }

    /**
     * Compares by reference, not equals. The bounds check matters because after removals a stale
     * adapter position can point past the end of the list.
     */
    private boolean isHolderBoundTo(RecyclerView.ViewHolder holder, PSPubnubMessage message) {
        int pos = holder.getAdapterPosition();
        return pos >= 0 && pos < mChatMessages.size() && mChatMessages.get(pos) == message;
    }


    /**
     * New items are appended to the end of the shared list, and notifyDataSetChanged then makes
     * every row rebind.
     */
    public void addItems(ArrayList<PSPubnubMessage> newItems) {

        mChatMessages.addAll(newItems);
        notifyItemRangeInserted(0, mChatMessages.size());
        notifyDataSetChanged();
    }

    /**
     * Because the list is shared, clearing it here also empties the caller's list.
     */
    public void removeItems() {

        mChatMessages.clear();
        notifyItemRangeRemoved(0, mChatMessages.size());
        notifyDataSetChanged();
    }

    /**
     * Returns the live list itself, so any edits made through it must be followed by a notify call
     * on this adapter.
     */
    public ArrayList<PSPubnubMessage> getChatMessages() {
        return mChatMessages;
    }

    @Override
    public int getItemCount() {
        return mChatMessages.size();
    }

    /**
     * Example: messageType 100, own message, showAvatar false gives MY_MESSAGE_TYPE_SECOND (111).
     * For 300 and 400, an own message gives OUTGOING_CALL_TYPE in both cases. 500 follows the same
     * four-way pattern as 100.
     */
    private
    @LocalMessageType
    int getChatMessageType(int position) {

        PSPubnubMessage pubnubMessage = mChatMessages.get(position);

        switch (pubnubMessage.messageType) {
            // text message
            case 100:
                if (pubnubMessage.isShowAvatar()) {
                    if (pubnubMessage.getMyMessage()) {
                        return LocalMessageType.MY_MESSAGE_TYPE;
                    } else {
                        return LocalMessageType.ANSWER_MESSAGE_TYPE;
                    }
                } else {
                    if (pubnubMessage.getMyMessage()) {
                        return LocalMessageType.MY_MESSAGE_TYPE_SECOND;
                    } else {
                        return LocalMessageType.ANSWER_MESSAGE_TYPE_SECOND;
                    }
                }

            // missed call
            case 400:
                if (pubnubMessage.getMyMessage()) {
                    return LocalMessageType.OUTGOING_CALL_TYPE;
                } else {
                    return LocalMessageType.MISSED_CALL_TYPE;
                }

            // call
            case 300:
                if (pubnubMessage.getMyMessage()) {
                    return LocalMessageType.OUTGOING_CALL_TYPE;
                } else {
                    return LocalMessageType.INCOMMING_CALL_TYPE;
                }

            // information message
            case 200:
                return LocalMessageType.INFORMATION_MESSAGE_TYPE;

            // file message
            case 500:
                if (pubnubMessage.isShowAvatar()) {
                    if (pubnubMessage.getMyMessage()) {
                        return LocalMessageType.MY_FILE_MESSAGE_TYPE;
                    } else {
                        return LocalMessageType.ANSWER_FILE_MESSAGE_TYPE;
                    }
                } else {
                    if (pubnubMessage.getMyMessage()) {
                        return LocalMessageType.MY_FILE_MESSAGE_TYPE_SECOND;
                    } else {
                        return LocalMessageType.ANSWER_FILE_MESSAGE_TYPE_SECOND;
                    }
                }

            // deleted message
            case 600:
                if (pubnubMessage.getMyMessage()) {
                    return LocalMessageType.DELETED_MY_MESSAGE;
                } else {
                    return LocalMessageType.DELETED_ANSWER_MESSAGE;
                }


            // An unknown messageType yields 0, which is not a LocalMessageType value.
            // onCreateViewHolder then builds a plain PSChatMessage, and onBindViewHolder binds
            // nothing into it.
            default:
                return 0;
        }
    }
}
