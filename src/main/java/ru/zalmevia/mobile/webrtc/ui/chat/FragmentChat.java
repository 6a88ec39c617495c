/*
 * Shows one chat conversation carried over PubNub: it subscribes to a main channel and a side
 * channel while resumed, loads past messages, publishes what the user types, and renders
 * everything in a RecyclerView with date headers. The first subscribe event calls loadData, which
 * walks the ArchivedChats list in order. Each step runs loadMessagesFromDb, then
 * loadArchiveHistory, then loadArchiveRemovedMessages, then loadNextChat, and the chain ends on
 * the current channel with loadCurrentHistory and loadCurrentRemovedMessages. Loaded batches are
 * staged in mTempChatMessages and then moved into mResultChatMessages, the list the adapter draws.
 * Most paths check the mMessageIds map so a timetoken is shown once. Live messages come through a
 * PubnubSubscribeEvent and are posted to a Handler, and mStatus decides whether input and editing
 * are available.
 */
package ru.zalmevia.mobile.webrtc.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pubnub.api.models.consumer.PNErrorData;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.api.repository.RepositoryProvider;
import ru.zalmevia.mobile.webrtc.asyncTasks.DownloadImageAsyncTask;
import ru.zalmevia.mobile.webrtc.bases.ProfileBase;
import ru.zalmevia.mobile.webrtc.controllers.PubnubController;
import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubOnEntityComplete;
import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubOnRequestComplete;
import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubSubscribeEvent;
import ru.zalmevia.mobile.webrtc.models.Chat.ArchivedChats;
import ru.zalmevia.mobile.webrtc.models.Chat.ChatInfo;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubHistory;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubSideHistory;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubSideMessage;
import ru.zalmevia.mobile.webrtc.models.UserProfile.DoctorProfileForPatientResponse;
import ru.zalmevia.mobile.webrtc.models.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.webrtc.models.UserProfile.PersonFio;
import ru.zalmevia.mobile.webrtc.models.UserProfile.UserProfileShortInfo;
import ru.zalmevia.mobile.webrtc.ui.RecyclerSectionItemDecoration;
import ru.zalmevia.mobile.webrtc.ui.chat.adapters.RecyclerViewAdapterChat;
import ru.zalmevia.mobile.webrtc.ui.chat.decorator.RecyclerViewChatDecorator;
import ru.zalmevia.mobile.webrtc.utils.PSChatUtils;
import ru.zalmevia.mobile.webrtc.utils.PSCommonUtils;
import ru.zalmevia.mobile.webrtc.utils.PSDateUtils;
import ru.zalmevia.mobile.webrtc.utils.PSDialogUtils;
import ru.zalmevia.mobile.webrtc.utils.PSImageCache;
import ru.zalmevia.mobile.webrtc.utils.PSStringUtils;

import timber.log.Timber;

/**
 * Implements View.OnClickListener because onViewCreated registers this fragment as the send-button
 * handler of the chat input, so a send lands in onClick.
 */
public class FragmentChat extends Fragment implements View.OnClickListener{

    private static final String TAG = "FragmentChat";
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerViewAdapterChat mRecyclerViewAdapter;
    private ProgressBar progressBar;
    /**
     * This is the point from which the next History request starts, in PubNub timetoken units
     * (milliseconds times 10000). It stays -1 until the cache, a chat CreateDate, a history batch
     * or onUnsubscribe supplies a value.
     */
    private long mLastTimeStamp = -1;
    private PubnubController mPubnubController;
    private ArrayList<ProfileBase> mCompanionProfileList;
    private ImageButton mUpperCallButton;
    private PSChatInput mChatInput;
    private ActionMode mActionMode;
    /**
     * Staging buffer for the batch being loaded. Archive and current-channel messages pile up here
     * until addPubnubMessages moves them into mResultChatMessages and clears it.
     */
    private ArrayList<PSPubnubMessage> mTempChatMessages;
    /**
     * The adapter and the section decoration are handed this same list instance in onViewCreated,
     * so messages are added to it in place and the views stay in step.
     */
    private ArrayList<PSPubnubMessage> mResultChatMessages;
    private PersonFio mCompanionName;
    private String mUserId;
    private PubnubSubscribeEvent mSubscribeEvent;
    /**
     * Built in subscribeToChannel before the controller subscribes, so it already exists when the
     * first onMessageReceived or onSideMessageReceived posts to it.
     */
    private Handler mRecievedMessageHandler;
    private ChatCallButtonListener callButtonListener;
    private boolean mIsFromPush;
    private boolean mIsConsiliumInvitedMember;
    /**
     * Index of the next entry in mChatInfo.ArchivedChats to load. When it equals
     * mHistoryChatsCount, loadMessagesFromDb switches from archive loading to the current channel.
     */
    private int mCurrentArchiveChatNumber;
    private int mHistoryChatsCount;
    /**
     * Maps each timetoken already seen to its text. checkIsMessageExist fills it, and a successful
     * publish adds the server timetoken so the echoed copy is dropped.
     */
    private HashMap<Long, String> mMessageIds;
    private ChatCacheCallback mChatCacheCallback;
    private Disposable pushRequestCompanionDisposable;
    /**
     * A value of 1 enables input, attachments and file-message editing, 2 hides the attach button,
     * and 0 also shows a notice when the user sends.
     */
    private int mStatus;
    private ChatEvent mChatEventListener;

    private static final String REQUESTID_PARAM = "REQUESTID_PARAM";
    public static final String CONSILIUM_MEMBERS_PARAM = "CONSILIUM_MEMBERS_PARAM";
    private static final String USER_PROFILE_PARAM = "USER_PROFILE_PARAM";
    private static final String CHAT_INFO_PARAM = "CHAT_INFO_PARAM";
    public static final String REQUEST_IS_FROM_PUSH_PARAM = "REQUEST_IS_FROM_PUSH_PARAM";
    private static final String REQUEST_STATUS_PARAM = "REQUEST_STATUS_PARAM";

    private static final String IS_CONSILIUM_MEMBER = "IS_CONSILIUM_MEMBER";
    /**
     * Used only to parse CreateDate when there are no cached messages for a channel.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'hh:mm:ssz";

    /**
     * True while a publish or a history request is pending. onClick ignores taps while it is set,
     * and onSubscribe treats it like mLoaded.
     */
    public boolean mLoading = false;
    /**
     * Set once a current-channel History request has ended. After that, a new subscribe fetches
     * only from mLastTimeStamp instead of restarting loadData.
     */
    public boolean mLoaded = false;
    private RelativeLayout mEditTextViewGroup;
    private boolean mButtonGroupExpanded = false;
    private UserProfileShortInfo mProfile;
    private ChatInfo mChatInfo;
    /**
     * onCreate reads the arguments only while this is still -1, so the fragment's fields are
     * filled from the Bundle once.
     */
    private long mRequestId = -1;

    private PSImageCache mImageCache;

    /**
     * Packs every value into the arguments Bundle so the framework can rebuild the fragment;
     * onCreate reads them back under the same keys. The profile, chat info and member list must be
     * Serializable.
     */
    public static FragmentChat newInstance(long requestId, ChatInfo chatInfo, UserProfileShortInfo profile,
                                           ArrayList<DoctorProfileWithSpecialization> arrayList, boolean isFromPush,
                                           int requestStatus, boolean isSequentialDoctor)
    {
        FragmentChat fragment = new FragmentChat();
        Bundle args = new Bundle();
        args.putLong(REQUESTID_PARAM, requestId);
        args.putSerializable(USER_PROFILE_PARAM, profile);
        args.putSerializable(CONSILIUM_MEMBERS_PARAM, arrayList);
        args.putSerializable(CHAT_INFO_PARAM, chatInfo);
        args.putBoolean(REQUEST_IS_FROM_PUSH_PARAM, isFromPush);
        args.putBoolean(IS_CONSILIUM_MEMBER, isSequentialDoctor);
        args.putInt(REQUEST_STATUS_PARAM, requestStatus);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onViewCreated has looked up the button.
     */
    public ImageButton getVideoCallButton(){
        return this.mUpperCallButton;
    }

    public int getStatus(){
        return this.mStatus;
    }

    /**
     * Turns the doctor profile into the same UserProfileShortInfo shape that the other factory
     * stores, so onCreate reads one argument format. profileNew must not be null, since its fields
     * are read directly.
     */
    public static FragmentChat newInstance(long requestId,
                                           ChatInfo chatInfo,
                                           DoctorProfileForPatientResponse profileNew,
                                           ArrayList<DoctorProfileWithSpecialization> membersProfile,
                                           boolean isFromPush,
                                           int requestedStatus,
                                           boolean isSequentialDoctor) {

        FragmentChat fragment = new FragmentChat();
        Bundle args = new Bundle();

        UserProfileShortInfo info = new UserProfileShortInfo();
        // The short profile's Id and UserId are the first specialization's Id and PersonId. They
        // stay unset when the list is null or empty.
        if (profileNew.DoctorSpecializations != null &&
                !profileNew.DoctorSpecializations.isEmpty()) {
            info.Id = profileNew.DoctorSpecializations.get(0).Id;
            info.UserId = profileNew.DoctorSpecializations.get(0).PersonId;
        }

        info.Sex = profileNew.Sex;
        info.Birthday = profileNew.Birthday;
        info.LastName = profileNew.LastName;
        info.MiddleName = profileNew.MiddleName;
        info.FirstName = profileNew.FirstName;
        info.Avatar = profileNew.AvatarUrl;

        args.putLong(REQUESTID_PARAM, requestId);
        args.putSerializable(USER_PROFILE_PARAM, info);
        args.putSerializable(CONSILIUM_MEMBERS_PARAM, membersProfile);
        args.putSerializable(CHAT_INFO_PARAM, chatInfo);
        args.putBoolean(REQUEST_IS_FROM_PUSH_PARAM, isFromPush);
        args.putBoolean(IS_CONSILIUM_MEMBER, isSequentialDoctor);
        args.putInt(REQUEST_STATUS_PARAM, requestedStatus);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the field changes. onViewCreated reads mStatus once to set up input and editing, so a
     * later change to an existing view needs disableChat or enableEditMessages.
     */
    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public void setChatCallButtonListener(ChatCallButtonListener listener){
        this.callButtonListener = listener;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * values arrive through the newInstance arguments.
     */
    public FragmentChat(){}

    public long getLastTimeStamp() {
        return mLastTimeStamp;
    }

    /**
     * Overwrites the starting point of the next History call, which loadCurrentHistory and
     * loadArchiveHistory also move forward after each batch.
     */
    public void setLastTimeStamp(long mLastTimeStamp) {
        this.mLastTimeStamp = mLastTimeStamp;
    }

    public void setEventListener(ChatEvent event){
        this.mChatEventListener = event;
    }

    public void setCacheCallback(ChatCacheCallback callback) {
        mChatCacheCallback = callback;
    }

    public interface ChatCallButtonListener{
        void OnCallButtonClick(boolean isVideoCall);
    }

    /**
     * Local message store. getChatHistory is read in loadMessagesFromDb before any network request
     * and must return a non-null list, because isEmpty is called on the result. saveChatHistory
     * receives whole PubNub history batches; saveChatMessage receives single sent messages or
     * incoming ones from others.
     */
    public interface ChatCacheCallback{
        ArrayList<PSPubnubMessage> getChatHistory(String channel, PersonFio companionName,
                                                  String userId, boolean isArchived);
        void saveChatHistory(ArrayList<PSPubnubMessage> messages, long requestId,
                             String channelName);
        void saveChatMessage(PSPubnubMessage message, long requestId, String channelName);
    }

    /**
     * OnMessageReceived fires for every live main-channel or side-channel message that arrives
     * while the fragment is attached.
     */
    public interface ChatEvent{
        void OnMessageReceived();
        void OnStartCall(PSCallModel call);
    }

    /**
     * Turns the arguments into the companion profile, the companion name and the chat state. The
     * three lists and the map are created on every call, so they are non-null from here until
     * onDestroy. When arguments are present, USER_PROFILE_PARAM must hold a profile, because its
     * fields are read without a null check.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");

        mCompanionProfileList = new ArrayList<>();
        this.mImageCache = new PSImageCache();

        if (getArguments() != null && mRequestId == -1) {
            mRequestId = getArguments().getLong(REQUESTID_PARAM);
            mProfile = (UserProfileShortInfo) getArguments().getSerializable(USER_PROFILE_PARAM);

            // In this class only this line adds to mCompanionProfileList, so getIndexCompanion can
            // match at most this one profile.
            ProfileBase chatProfile = new ProfileBase();
            chatProfile.mId = mProfile.UserId;
            chatProfile.mFirstName = mProfile.FirstName;
            chatProfile.mMiddleName = mProfile.MiddleName;
            chatProfile.mLastName = mProfile.LastName;
            chatProfile.mSex = mProfile.Sex;
            chatProfile.mAvatarUrl = mProfile.Avatar;
            this.mCompanionProfileList.add(chatProfile);
            // The avatar is fetched asynchronously into mImageCache, keyed by URL. The adapter
            // shares that cache, so rows can draw the image once the download finishes; an empty
            // or null URL skips the fetch.
            if (chatProfile.mAvatarUrl != null && !chatProfile.mAvatarUrl.isEmpty()) {
                DownloadImageAsyncTask downloadImageAsyncTask = new DownloadImageAsyncTask(getContext(), true);
                downloadImageAsyncTask.setOnImageViewListener(image -> mImageCache.setCache(chatProfile.mAvatarUrl, image));
                downloadImageAsyncTask.execute(new String[]{chatProfile.mAvatarUrl});
            }
            // Used as the companion name for current-channel history, while archive channels use
            // each archive's own CompanionName.
            mCompanionName = new PersonFio("");
            mCompanionName.FirstName = mProfile.FirstName;
            mCompanionName.LastName = mProfile.LastName;
            mCompanionName.MiddleName = mProfile.MiddleName;

            mChatInfo = (ChatInfo) getArguments().getSerializable(CHAT_INFO_PARAM);

            mIsFromPush = getArguments().getBoolean(REQUEST_IS_FROM_PUSH_PARAM);
            mStatus = getArguments().getInt(REQUEST_STATUS_PARAM);
            mIsConsiliumInvitedMember = getArguments().getBoolean(IS_CONSILIUM_MEMBER);
        }
        mTempChatMessages = new ArrayList<>();
        mResultChatMessages = new ArrayList<>();
        mMessageIds = new HashMap<>();
    }

    /**
     * Tied to onPause, so the channels are subscribed only while the fragment is resumed. Each
     * resume subscribes again, and onSubscribe then picks a full or incremental load.
     */
    @Override
    public void onResume() {
        super.onResume();
        subscribeToChannel();
    }

    @Override
    public void onPause() {
        super.onPause();
        unSubscribeToChannel();
    }

    /**
     * The next subscribeToChannel call sees null and builds and configures a fresh controller.
     */
    public void clearPubnubController(){
        mPubnubController = null;
    }

    /**
     * Does nothing before the first subscribe has created a controller, or while no chat info is
     * set.
     */
    public void unSubscribeToChannel(){
        if (mPubnubController != null && mChatInfo != null){
            mPubnubController.UnsubscribeChannel(new String[]{mChatInfo.Channel, mChatInfo.SideChannel});
        }
    }

    /**
     * mUserId is refreshed from the chat info on every subscribe, because history loading uses it
     * to mark the user's own messages. Without chat info nothing is subscribed.
     */
    public void subscribeToChannel(){
        if (mChatInfo != null){
            mUserId = String.valueOf(mChatInfo.UserId);
            subscribeToChannel(mChatInfo.Channel, mChatInfo.SideChannel);
        }
    }

    /**
     * An existing controller keeps the channel names it was created with; only a controller built
     * after clearPubnubController picks up the new channels.
     */
    public void setChatInfo(ChatInfo chatInfo){
        this.mChatInfo = chatInfo;
    }

    /**
     * The controller is shut down before the references are dropped. Async callbacks that check
     * isFragmentAttachedCorrectly return early after this, because the fragment is no longer
     * added.
     */
    @Override
    public void onDestroy() {
        if (mPubnubController != null){
            mPubnubController.onDestroy();
        }
        mTempChatMessages = null;
        mResultChatMessages = null;
        mRecievedMessageHandler = null;
        mPubnubController = null;
        mChatEventListener = null;
        mSubscribeEvent = null;
        mMessageIds = null;

        super.onDestroy();
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        return view;
    }

    /**
     * Wires the input, the RecyclerView, the adapter and the decorations according to mStatus. It
     * then creates the subscribe event; since this runs before onResume, subscribeToChannel hands
     * a non-null event to a new controller.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("onViewCreated()");
        progressBar = view.findViewById(R.id.progress);

        mUpperCallButton = view.findViewById(R.id.chat_upper_call_button);

        if(mStatus != 1) {
            disableToolbar();
        }

        //Edittext group
        mEditTextViewGroup = view.findViewById(R.id.rl_chat_bottom_group);

        mChatInput = (PSChatInput) view.findViewById(R.id.chat_input_form);
        mChatInput.setOnSendButtonClickEvent(this);
        if (mStatus == 1) {
            mChatInput.setOnInputChangeListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editText) {
                    mChatInput.getInputText();
                }
            });
        } else if (mStatus == 2) {
            // Status 2 keeps the input visible but without the attach button, although disableChat
            // below still hides the whole input group for any status other than 1.
            mChatInput.hideAttachBtn();
        }

        if (isFragmentAttachedCorrectly()) {
            mRecyclerView = view.findViewById(R.id.chat_recyclerView);
            mLinearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);

            // Добавляем декоратор для списка
            RecyclerSectionItemDecoration sectionItemDecoration =
                    new RecyclerSectionItemDecoration(true, getSectionCallback(mResultChatMessages));
            mRecyclerView.addItemDecoration(sectionItemDecoration);

            // Добавляем адаптер для списка
            mRecyclerViewAdapter = new RecyclerViewAdapterChat
                    (getActivity(), 3, mResultChatMessages, mImageCache);
            // File messages can be edited only in status 1.
            mRecyclerViewAdapter.setEnableEditFileMessages(mStatus == 1);
            RecyclerViewChatDecorator chatDecorator = new RecyclerViewChatDecorator(mRecyclerViewAdapter);
            mRecyclerView.addItemDecoration(chatDecorator);

            // The adapter reports the outcome of an operation on the message at position. With the
            // flag set, the message is marked loaded and deleted and the given string is stored
            // with setDeleteDate. Otherwise it is marked not loaded and not deleted, and loading
            // is cleared in both cases. Only an empty list is guarded, so position must be a valid
            // index.
            mRecyclerViewAdapter.setChatEventListener((position, errorMessage, isDeleteError) -> {
                if (isFragmentAttachedCorrectly()) {
                    if (mResultChatMessages.size() > 0) {
                        PSPubnubMessage pubnubMessage = mResultChatMessages.get(position);
                        if (isDeleteError) {
                            pubnubMessage.setLoaded(true);
                            pubnubMessage.setDeleteDate(errorMessage);
                        } else {
                            pubnubMessage.setLoaded(false);
                        }
                        pubnubMessage.setDeleted(isDeleteError);
                        pubnubMessage.setLoading(false);
                    }
                }
            });

            mRecyclerViewAdapter.setChatMessageClickListener(new RecyclerViewAdapterChat.OnChatMessageClickListener() {
                @Override
                public void onMessageClick(PSPubnubMessage message, int position, boolean isChecked) {
                }

                @Override
                public void onMessageLongClick(PSPubnubMessage message, int position) {
                }
            });

            mRecyclerView.setAdapter(mRecyclerViewAdapter);
        }


        // Before any controller exists, mUserId is set here so that loadData can mark own messages
        // even if it runs before subscribeToChannel sets it again.
        if(mChatInfo != null){
            if(mPubnubController == null){
                mUserId = String.valueOf(mChatInfo.UserId);
            }
        }

        // Any status other than 1 makes the chat read-only: the input group is hidden and message
        // editing is switched off.
        if (mStatus != 1) {
            disableChat(true);
        }

        initPubnubSubscribeEvent();
    }

    /**
     * Restarts loading from scratch by clearing the dedupe map and the adapter's items, then
     * starts the chain. For example, with two archives mHistoryChatsCount is 2: archive 0 loads,
     * the index becomes 1, archive 1 loads, the index becomes 2, loadNextChat falls through to the
     * current channel, and loadMessagesFromDb sees 2 == 2 and calls loadCurrentHistory. With no
     * archives the count is 0 and the current channel loads at once.
     */
    public void loadData(){
        if (isFragmentAttachedCorrectly() && mChatInfo != null) {
            progressBar.setVisibility(View.VISIBLE);
            mMessageIds.clear();
            mRecyclerViewAdapter.removeItems();
            // mChatInfo.ArchivedChats must not be null, since its size is read directly.
            if(mChatInfo.ArchivedChats.size() > 0){
                mHistoryChatsCount = mChatInfo.ArchivedChats.size();
                mCurrentArchiveChatNumber = 0;

                ArchivedChats archiveChat = mChatInfo.ArchivedChats.get(mCurrentArchiveChatNumber);

                loadMessagesFromDb(archiveChat.Channel, archiveChat.SideChannel, archiveChat.CompanionName,
                        archiveChat.CreateDate, archiveChat.AuthToken, mChatInfo.PublishKey,
                        mChatInfo.SubscribeKey, String.valueOf(archiveChat.UserId), true);
            }else {
                mHistoryChatsCount = 0;
                loadMessagesFromDb(mChatInfo.Channel, mChatInfo.SideChannel, mCompanionName,
                        mChatInfo.CreateDate, mChatInfo.AuthToken, mChatInfo.PublishKey,
                        mChatInfo.SubscribeKey, mUserId, false);
            }

        }
    }

    public void removeInputFocus(){
        this.mChatInput.removeInputFocus();
    }

    /**
     * Needs the view to exist, because mEditTextViewGroup and mRecyclerView are used without null
     * checks. Hiding the input also adds 12dp of bottom padding so the last message is not flush
     * with the edge.
     */
    public void disableChat(boolean disable){
        if(disable){
            mEditTextViewGroup.setVisibility(View.GONE);
            mRecyclerView.setPadding(0, 0, 0, PSCommonUtils.convertDpToPixels(12));
        }else{
            mEditTextViewGroup.setVisibility(View.VISIBLE);
        }

        // Message editing is switched off whenever the input is hidden and on whenever it is
        // shown.
        if(mRecyclerViewAdapter != null) mRecyclerViewAdapter.setEnabledEditMessages(!disable);
    }

    /**
     * Rebinds every row, because the edit option appears in already drawn file messages.
     */
    public void enableEditMessages(boolean enabled) {
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.setEnableEditFileMessages(enabled);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Safe to call before onViewCreated, when mChatInput is still null; in that case it does
     * nothing.
     */
    public void disableToolbar(){
        if(mChatInput != null){
            mChatInput.hideAttachBtn();
        }
    }

    /**
     * Sends the typed text. The message is shown at once with a local timetoken, then published,
     * and it is updated when the callback arrives. mLoading blocks further sends until success or
     * failure clears it.
     */
    @Override
    public void onClick(View view) {
        if (mLoading)
            return;
        if (isFragmentAttachedCorrectly()) {
            if(mStatus == 0){
                PSDialogUtils.doShowErrorFromResult(getActivity(),
                        getResources().getString(R.string.chat_open_state_message_text));
            }
            String text = mChatInput.getInputText();
            // Whitespace is stripped only for this check, so text such as a few spaces and a
            // newline counts as empty and shows an error, while the original text is what gets
            // sent.
            if (text.replaceAll("\\s+", "").length() == 0) {
                PSDialogUtils.doShowErrorFromResult(getActivity(),
                        getResources().getString(R.string.chat_enter_message_text));
            } else {
                mLoading = true;
                final PSPubnubMessage pubnubMessage =
                        new PSPubnubMessage(text, String.valueOf(mChatInfo.UserId), 100);
                pubnubMessage.setMyMessage(true);
                // Converts milliseconds into PubNub's timetoken scale so the optimistic row sorts
                // and gets a date header like real messages. For example, 1,234 ms becomes
                // 12,340,000. The server timetoken replaces it on success.
                pubnubMessage.timetoken = System.currentTimeMillis() * 10000;

                addMsgToUI(pubnubMessage);
                mChatInput.setInputText("");
                mLinearLayoutManager.smoothScrollToPosition(mRecyclerView, null, mResultChatMessages.size() - 1);

                // Any history batch still staged is dropped before the send.
                mTempChatMessages.clear();

                final PubnubMessage saveMessage = new PubnubMessage(text, String.valueOf(mChatInfo.UserId), 100);
                // The local row and the published payload share a messageId, so when the
                // subscription echoes the message back, handlePubnubMessage finds it with
                // findPubnbMessage and does not add it twice.
                pubnubMessage.messageId = saveMessage.messageId;
                // Keys are set again before each publish, because archive history loads switch the
                // controller to each archive's own AuthToken.
                mPubnubController.setPublishKey(mChatInfo.PublishKey).setSubscribeKey(mChatInfo.SubscribeKey)
                        .setAuthKey(mChatInfo.AuthToken)
                        .Publish(mChatInfo.Channel, saveMessage, new PubnubOnRequestComplete() {
                            @Override
                            public void OnStart(Context context) { }

                            @Override
                            public void OnSuccess(PNPublishResult s) {
                                if (isFragmentAttachedCorrectly()) {
                                    super.OnSuccess(s);
                                    long timeToken = s.getTimetoken();

                                    int messageIndex = mResultChatMessages.indexOf(pubnubMessage);
                                    pubnubMessage.timetoken = timeToken;
                                    pubnubMessage.messageId = saveMessage.messageId;

                                    // Recording the server timetoken makes checkIsMessageExist
                                    // drop the echoed copy if it arrives after this callback.
                                    mMessageIds.put(timeToken, pubnubMessage.text);

                                    if (mChatCacheCallback != null)
                                        mChatCacheCallback.saveChatMessage(pubnubMessage, mRequestId,
                                                mChatInfo.Channel);

                                    mRecyclerViewAdapter.notifyItemChanged(messageIndex);
                                    mLoading = false;
                                    // The companion is notified only after the publish succeeded.
                                    sendPushMessage();
                                }
                            }


                            @Override
                            public void OnFail(PNStatus s, PNErrorData e) {
                                if (isFragmentAttachedCorrectly()) {
                                    super.OnFail(s, e);
                                    int indexOf = mResultChatMessages.indexOf(pubnubMessage);
                                    // The row stays in the list and is redrawn with an error
                                    // state; it is not removed.
                                    pubnubMessage.setErrorStatus(true);
                                    mLoading = false;
                                    mRecyclerViewAdapter.notifyItemChanged(indexOf);
                                }
                            }
                        });
            }
        }
    }

    /**
     * First step for each channel. Cached messages are staged first and the newest one's timetoken
     * becomes the History start point. Without a cache, CreateDate is parsed to milliseconds and
     * scaled by 10000. If parsing fails, mLastTimeStamp keeps its previous value. The call then
     * goes to the archive or the current-channel loader depending on mCurrentArchiveChatNumber.
     */
    private void loadMessagesFromDb(String channel, String sideChannel, PersonFio companionName,
                                    String createDate, String authKey, String publishKey,
                                    String subscribeKey, String userId, boolean archiveMessages){
        if(isFragmentAttachedCorrectly()) {
            ArrayList<PSPubnubMessage> historyList = new ArrayList<>();

            if(mChatCacheCallback != null){
                historyList = mChatCacheCallback.getChatHistory(channel, companionName, userId, archiveMessages);
            }

            if(!historyList.isEmpty()) {
                mLastTimeStamp = historyList.get(historyList.size() - 1).timetoken;
                for(PSPubnubMessage cacheMessage : historyList){
                    // checkIsMessageExist runs first and records the timetoken, so a message that
                    // the consilium filter then hides still counts as seen.
                    if(!checkIsMessageExist(cacheMessage.timetoken, cacheMessage.text) &&
                            canConsiliumMemberShowMessage(cacheMessage.messageType)) {
                        // Each message is indexed against the messages staged before it, so avatar
                        // and companion index follow the order of arrival.
                        mTempChatMessages.add(indexMessage(cacheMessage, mTempChatMessages));
                    }
                }
            }else {

                // Parsed with the default locale and time zone. The trailing z takes the zone
                // written in the string.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                try {
                    Date date = dateFormat.parse(createDate);
                    mLastTimeStamp = date.getTime() * 10000;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Equality means every archive has been processed, or that there were none.
            if(mCurrentArchiveChatNumber == mHistoryChatsCount) {
                // загрузка сообщений Pubnub из текущего канала
                loadCurrentHistory(channel, companionName, getLastTimeStamp(), authKey,
                        publishKey, subscribeKey, userId);
            }else{
                // загрузка сообщений Pubnub из архивных каналов
                loadArchiveHistory(channel, sideChannel, companionName, getLastTimeStamp(),
                        authKey, publishKey, subscribeKey, userId);
            }
        }
    }

    // Подключаем канал в Pubnub
    private void subscribeToChannel(String mainChannel, String sideChannel) {
        // The controller is created and configured only once, but the handler is rebuilt on every
        // subscribe. Both channels are then subscribed together, so side-channel events reach
        // handlePubnubSideMessage.
        if(isFragmentAttachedCorrectly()) {
            if (mPubnubController == null) {
                mPubnubController = new PubnubController(getContext());
                mPubnubController.setPublishKey(mChatInfo.PublishKey)
                        .setSubscribeKey(mChatInfo.SubscribeKey)
                        .setAuthKey(mChatInfo.AuthToken)
                        .setSubscribeEvent(mSubscribeEvent);
                mPubnubController.setChannelName(mainChannel);
                mPubnubController.setSideChannel(sideChannel);
            }

            // The Handler is bound to the looper of the thread that creates it; subscribeToChannel
            // runs from onResume on the main thread, so list and adapter changes happen there even
            // when events are posted from elsewhere.
            mRecievedMessageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (isFragmentAttachedCorrectly()) {
                        if (msg.obj instanceof PSPubnubMessage) {
                            handlePubnubMessage(msg);
                        } else if (msg.obj instanceof PubnubSideMessage) {
                            handlePubnubSideMessage(msg);
                        }
                    }
                }
            };
            mPubnubController.SubscribeChannel(new String[]{mainChannel, sideChannel});
        }
    }

    /**
     * The timetoken check runs first and records the message. Own text or file messages are added
     * unless a row with the same messageId is already shown, such as the optimistic copy from
     * onClick. A companion's file message is only logged. Everything else goes through
     * setCompanionName, which shows and caches it, but skips own messages and messages without a
     * userId.
     */
    private void handlePubnubMessage(Message msg) {
        Timber.d("handlePubnubMessage = " + msg);
        PSPubnubMessage receivedMessage = (PSPubnubMessage)msg.obj;
        if(!checkIsMessageExist(receivedMessage.timetoken, receivedMessage.text)) {
            if (receivedMessage != null) {
                receivedMessage.setMyMessage(receivedMessage.userId.equals(String.valueOf(mChatInfo.UserId)));

                // если текстовое сообщение или файл и оно свое
                if ((receivedMessage.messageType == 100 ||
                        receivedMessage.messageType == 500)
                        && receivedMessage.getMyMessage()) {
                    Timber.d("addMsgToUI");

                    if (receivedMessage.messageId == null ||
                            PSChatUtils.findPubnbMessage(receivedMessage.messageId, mResultChatMessages) == null) {
                        addMsgToUI(receivedMessage);
                    }
                }
                //тип файл и сообщения не свое
                else if (receivedMessage.messageType == 500
                        && !receivedMessage.getMyMessage()) {
                    Timber.d("attach received file to request");
                }
                else {
                    Timber.d("else");
                    setCompanionName(receivedMessage, false, 0);
                }
            }
        }
    }

    /**
     * Looks up the referenced message by messageId. A companion's message found there is switched
     * to type 600 and every row is rebound; the user's own messages and unknown ids are left as
     * they are.
     */
    private void handlePubnubSideMessage(Message msg){
        PubnubSideMessage sideMessage = (PubnubSideMessage) msg.obj;
        if(sideMessage != null){
            PSPubnubMessage existedMessage = PSChatUtils.findPubnbMessage(sideMessage.messageId, mResultChatMessages);
            if(existedMessage != null && !existedMessage.getMyMessage()){
                existedMessage.messageType = 600;
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear search that returns the first profile whose id matches, or -1 when none does.
     */
    private int getIndexCompanion(long userId) {
        int index = -1;
        for (int i = 0; i < mCompanionProfileList.size(); i++) {
            if (mCompanionProfileList.get(i).mId == userId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The empty strings overwrite the message's companion name and avatar, while the null sex
     * leaves that value as it is.
     */
    private void doSetCompanion(PSPubnubMessage chatPersonDataCycle, boolean refresh, int position) {
        doSetCompanion("", "", null, chatPersonDataCycle, refresh, position);
    }

    /**
     * A null name, avatar or sex keeps the message's current value. With refresh set, the message
     * is assumed to be in the list already, so only a full rebind follows. Otherwise it is a new
     * incoming message, which is added to the list and saved to the cache.
     */
    private void doSetCompanion(String fio, String avatar, Boolean sex, PSPubnubMessage chatPersonDataCycle,
                                boolean refresh, int position) {
        if (fio != null) {
            chatPersonDataCycle.setCompanionName(fio);
        }

        if(avatar !=null){
            chatPersonDataCycle.setCompanionAvatar(avatar);
        }

        if(sex != null){
            chatPersonDataCycle.setCompanionSex(sex);
        }

        if(refresh) {
            if (mRecyclerViewAdapter != null) {
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        } else {
            addMsgToUI(chatPersonDataCycle);
            if(mChatCacheCallback != null){
                mChatCacheCallback.saveChatMessage(
                        chatPersonDataCycle,
                        mRequestId,
                        mChatInfo.Channel);
            }
        }
    }

    /**
     * Runs after each batch is moved into the list, so every companion row gets the loaded
     * profile's short name, avatar and sex.
     */
    private void doRefreshCompanions() {
        for (int index = 0; index < mResultChatMessages.size(); index++) {
            setCompanionName(mResultChatMessages.get(index), true, index);
        }
    }

    /**
     * Skips messages with no userId and messages from the chat's own user. Long.parseLong throws
     * NumberFormatException for a non-numeric userId. When no profile matches, no field changes,
     * but the add or refresh step still runs.
     */
    private void setCompanionName(PSPubnubMessage chatPersonDataCycle, boolean refresh, int position) {
        // не устанавливаем имя если не указан компаньйон
        if (chatPersonDataCycle.userId == null || chatPersonDataCycle.userId.isEmpty()) {
            return;
        }
        long userId = Long.parseLong(chatPersonDataCycle.userId);
        if (userId == mChatInfo.UserId) {
            return;
        }
        int index = getIndexCompanion(userId);
        // если имя компаньена найдено в загруженном профайле, то меняем в сообщении
        if (index > -1) {
            doSetCompanion(
                    PSStringUtils.getShortFio(
                            mCompanionProfileList.get(index).mFirstName,
                            mCompanionProfileList.get(index).mMiddleName,
                            mCompanionProfileList.get(index).mLastName)
                    ,mCompanionProfileList.get(index).mAvatarUrl,
                    mCompanionProfileList.get(index).mSex,
                    chatPersonDataCycle,
                    refresh, position
            );
        } else {
            doSetCompanion(null, null, null, chatPersonDataCycle, refresh, position);
        }
    }

    /**
     * Only an invited consilium member has messages filtered: types 300 and 400 are hidden from
     * them. Any other user sees every type.
     */
    private boolean canConsiliumMemberShowMessage(int messageType) {
        return !mIsConsiliumInvitedMember || (messageType != 300 &&
                messageType != 400);
    }

    /**
     * A header is drawn at position 0 and wherever an item's date badge differs from the previous
     * item's. For example, badges A, A, B give headers at positions 0 and 2. Objects.equals lets
     * two consecutive null badges, from zero timetokens, share one section.
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<PSPubnubMessage> list) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                return position == 0
                        || (position > 0 && position < list.size() &&
                        !Objects.equals(getDateBadgeString(list, position),
                                getDateBadgeString(list, position - 1)));
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                return getDateBadgeString(list, position);
            }
        };
    }

    /**
     * Returns null for a null list, an out-of-range position or a zero timetoken. Today's messages
     * get the capitalized today string; the rest get the day, full month name and year.
     */
    private String getDateBadgeString(List<PSPubnubMessage> list, int position) {
        if (list == null || list.size() <= position || position < 0) {
            return null;
        }
        long timetoken = list.get(position).getTimeToken();
        if (timetoken == 0) {
            return null;
        }
        if (PSDateUtils.isTodayTimestampPubnub(timetoken)) {
            return PSStringUtils.setInitCap(getString(R.string.today), false);
        }
        return PSDateUtils.toStringFormatFromPubnub(list.get(position).getTimeToken(), "dd MMMM yyyy");
    }

    /**
     * Загрузка истории сообщений чата
     */
    private void loadCurrentHistory(final String channel, final PersonFio companionName, long timetoken,
                                    String authKey, String publishKey, String subscribeKey, final String userId) {
        // Fetches current-channel history from the given timetoken. On success the raw batch is
        // cached, then named, marked as own or not, deduplicated and staged, and mLastTimeStamp
        // moves to the batch's last message. Staged messages, which may include archive messages
        // from earlier steps, lead to the side-channel fetch; otherwise the progress bar is
        // hidden. OnComplete clears mLoading and sets mLoaded.
        mLoading = true;
        mPubnubController.setPublishKey(publishKey).setSubscribeKey(subscribeKey)
                .setAuthKey(authKey).History(channel, timetoken,
                new PubnubOnEntityComplete<PubnubHistory>() {
                    @Override
                    public void OnStart(Context context) { }

                    @Override
                    public void OnSuccess(Object obj, PubnubHistory pubnubHistory) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnSuccess(obj, pubnubHistory);
                            if (pubnubHistory.messages.size() > 0) {
                                if (mChatCacheCallback != null) {
                                    mChatCacheCallback.saveChatHistory(pubnubHistory.messages,
                                            mRequestId, channel);
                                }

                                // With a null companion name the batch is cached and the timestamp
                                // advanced, but nothing is staged.
                                if (companionName != null) {
                                    for (PSPubnubMessage cycle : pubnubHistory.messages) {
                                        cycle.setCompanionName(
                                                PSStringUtils.getShortFio(companionName.FirstName,
                                                        companionName.MiddleName, companionName.LastName));
                                        // Each history message must carry a userId, because equals
                                        // is called on it directly.
                                        cycle.setMyMessage(cycle.userId.equals(userId));
                                        if (!checkIsMessageExist(cycle.timetoken, cycle.text) &&
                                                canConsiliumMemberShowMessage(cycle.messageType)){
                                            mTempChatMessages.add(indexMessage(cycle, mTempChatMessages));
                                        }
                                    }
                                    // Indexing one message at a time only looks at earlier items,
                                    // so the whole staged list is indexed again once the batch is
                                    // complete.
                                    indexMessages(mTempChatMessages);
                                }
                                setLastTimeStamp(pubnubHistory.messages.get(pubnubHistory.messages.size() - 1).timetoken);
                            }

                            if (mTempChatMessages.size() > 0){
                                loadCurrentRemovedMessages();
                            }else{
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void OnFail(PNStatus s, PNErrorData e) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnFail(s, e);
                            mLoading = false;
                            mLoaded = true;
                            // Even after a failure, messages already staged, for example from
                            // archives, are still merged with side-channel data and shown.
                            if (mTempChatMessages.size() > 0) {
                                loadCurrentRemovedMessages();
                            }
                        }
                    }

                    @Override
                    public void OnComplete(Context context) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnComplete(context);
                            mLoading = false;
                            mLoaded = true;
                        }
                    }
                });
    }

    /**
     * Fetches the current side channel and merges its messages into the staged list with
     * unionPubnubMessages. The staged messages are then shown, on success or on failure.
     */
    private void loadCurrentRemovedMessages() {
        mPubnubController.SideHistory(mChatInfo.SideChannel,
                new PubnubOnEntityComplete<PubnubSideHistory>() {
                    @Override
                    public void OnSuccess(Object obj, PubnubSideHistory pubnubSideHistory) {
                        super.OnSuccess(obj, pubnubSideHistory);
                        if (pubnubSideHistory.messages.size() > 0) {
                            mTempChatMessages = PSChatUtils.unionPubnubMessages(mTempChatMessages,
                                    pubnubSideHistory.messages);
                        }
                        addPubnubMessages();
                    }

                    @Override
                    public void OnFail(PNStatus s, PNErrorData e) {
                        super.OnFail(s, e);
                        addPubnubMessages();
                    }
                });
    }

    /**
     * Appends the staged batch to the visible list, indexes the whole list again because the new
     * messages change grouping across the join, rebinds, jumps to the end, empties the buffer and
     * applies companion names. An empty buffer leaves everything unchanged.
     */
    private void addPubnubMessages(){
        if(mTempChatMessages != null && mTempChatMessages.size() > 0) {
            if (mResultChatMessages == null)
                mResultChatMessages = new ArrayList<>();
            mResultChatMessages.addAll(mTempChatMessages);
            indexMessages(mResultChatMessages);
            mRecyclerViewAdapter.notifyDataSetChanged();
            mLinearLayoutManager.scrollToPosition(mResultChatMessages.size() - 1);
            mTempChatMessages.clear();
            doRefreshCompanions();

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes grouping for a whole list in order. companionIndex goes up each time a content
     * message (type 100 or 500) has a different userId from the previous content message, compared
     * case-insensitively. A message that continues a sender's run shows its avatar only after a
     * change of side or a service message. For example, A, A, service, A, B gives indices 0, 0, 0,
     * 1 and avatars shown, hidden, shown, shown.
     */
    private void indexMessages(ArrayList<PSPubnubMessage> pubnubMessages){
        int companionIndex = -1;
        String companionId = "";
        boolean isMyPreviousMessage = false;
        boolean isFirstCompanentMessage = false;
        for(int messageIndex = 0; messageIndex < pubnubMessages.size(); messageIndex++){
            PSPubnubMessage pubnubMessage = pubnubMessages.get(messageIndex);
            boolean showAvatar = true;
            if(pubnubMessage.messageType == 500 ||
                    pubnubMessage.messageType == 100) { //Это файл или текст
                //Попадаем в первое сообщение в списке при этом сообщение не мое
                if ((messageIndex == 0) && //Первое сообщение
                        !pubnubMessage.getMyMessage()) //Оно не мое в значит собеседника
                    isFirstCompanentMessage = true;

                //Если текущее и предыдущие сообщение разные
                if (isMyPreviousMessage != pubnubMessage.getMyMessage())
                    isFirstCompanentMessage = true;

                if(!companionId.equalsIgnoreCase(pubnubMessage.userId)) {
                    companionIndex++;
                    companionId = pubnubMessage.userId;
                }else {
                    showAvatar = isFirstCompanentMessage;
                }
                pubnubMessage.setCompanionIndex(companionIndex);
                pubnubMessage.setShowAvatar(showAvatar);

                isMyPreviousMessage = pubnubMessage.getMyMessage();
                isFirstCompanentMessage = false;
            } else {
                // служебное сообщение прерывает группу сообщений
                isFirstCompanentMessage = true;
            }
        }
    }

    /**
     * Indexes a single message against a list by scanning backwards from the end. Entries whose
     * messageId equals the message's, including when both are null, are skipped. The nearest other
     * entry decides the avatar. For a companion's message the scan goes on to the nearest
     * companion content message and takes its index, plus one if the sender differs. For example,
     * with B at index 0 followed by one of my messages, a new message from A gets an avatar and
     * index 1.
     */
    private PSPubnubMessage indexMessage(PSPubnubMessage pubnubMessage, ArrayList<PSPubnubMessage> allMessages){
        int companionIndex = -1;
        Boolean showAvatar = null;

        for(int messageIndex = allMessages.size() - 1; messageIndex >= 0; messageIndex--){
            PSPubnubMessage statedMessage = allMessages.get(messageIndex);

            if (Objects.equals(pubnubMessage.messageId, statedMessage.messageId)) {
                continue;
            }

            // Аватар показывается, если предыдущее сообщение не файл/текст или от другого пользователя
            if(showAvatar == null) {
                showAvatar = (statedMessage.messageType != 500 &&
                        statedMessage.messageType != 100) ||
                        !Objects.equals(pubnubMessage.userId, statedMessage.userId);
            }

            // The user's own messages need only the avatar decision; companionIndex is never set
            // for them.
            if(pubnubMessage.getMyMessage()){
                break;
            }

            if((statedMessage.messageType == 500 ||
                    statedMessage.messageType == 100) &&//Это файл или текст
                    !statedMessage.getMyMessage()){//Прошлое сообщение не мое
                companionIndex = statedMessage.getCompanionIndex();
                if(!Objects.equals(pubnubMessage.userId, statedMessage.userId)) {
                    companionIndex++;
                }
                break;
            }
        }

        // An empty list, or one holding only skipped entries, shows the avatar. A companion
        // message with no earlier companion content gets index 0.
        if (showAvatar == null) {
            showAvatar = true;
        }

        if(!pubnubMessage.getMyMessage()) {
            pubnubMessage.setCompanionIndex(companionIndex == -1? 0:companionIndex);
        }
        pubnubMessage.setShowAvatar(showAvatar);

        return pubnubMessage;
    }

    /**
     * Fetches one archive channel from the given timetoken and marks its messages as archived.
     * Whether the request succeeds or fails, the archive index goes up and the archive's side
     * channel is fetched next, so one failing archive does not stop the chain.
     */
    private void loadArchiveHistory(final String channel, final String sideChannel, final PersonFio companionName,
                                    long timeToken, String authKey, String publishKey,
                                    String subscribeKey, final String userId) {
        mLoading = true;
        mPubnubController.setPublishKey(publishKey).setSubscribeKey(subscribeKey)
                .setAuthKey(authKey).History(channel, timeToken,
                new PubnubOnEntityComplete<PubnubHistory>() {
                    @Override
                    public void OnStart(Context context) {
                    }

                    @Override
                    public void OnSuccess(Object obj, PubnubHistory pubnubHistory) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnSuccess(obj, pubnubHistory);
                            if (pubnubHistory.messages.size() > 0) {
                                if (mChatCacheCallback != null) {
                                    mChatCacheCallback.saveChatHistory(pubnubHistory.messages,
                                            mRequestId, channel);
                                }

                                if (companionName != null) {
                                    for (PSPubnubMessage cycle : pubnubHistory.messages) {
                                        cycle.setCompanionName(
                                                PSStringUtils.getShortFio(companionName.FirstName,
                                                        companionName.MiddleName, companionName.LastName));
                                        cycle.setMyMessage(cycle.userId.equals(userId));
                                        cycle.setArchiveMessage(true);
                                        if(!checkIsMessageExist(cycle.timetoken, cycle.text) &&
                                                canConsiliumMemberShowMessage(cycle.messageType)) {
                                            mTempChatMessages.add(indexMessage(cycle, mTempChatMessages));
                                        }
                                    }
                                }
                                // Runs even when no message was staged, for instance when the
                                // companion name is null, so the staged list is always indexed
                                // again after an archive batch.
                                indexMessages(mTempChatMessages);
                                setLastTimeStamp(pubnubHistory.messages.get(pubnubHistory.messages.size() - 1).timetoken);
                            }
                            if (mTempChatMessages.size() > 1){
                                mLinearLayoutManager.scrollToPosition(mTempChatMessages.size() - 1);
                            }

                            mCurrentArchiveChatNumber++;

                            loadArchiveRemovedMessages(sideChannel);
                        }
                    }

                    @Override
                    public void OnFail(PNStatus s, PNErrorData e) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnFail(s, e);
                            progressBar.setVisibility(View.GONE);
                            // The index still moves on after a failure, or the same archive would
                            // be requested again.
                            mCurrentArchiveChatNumber++;

                            loadArchiveRemovedMessages(sideChannel);
                        }
                    }
                });
    }

    /**
     * Merges an archive's side-channel messages into the staged list, then continues with the next
     * chat on success or failure.
     */
    private void loadArchiveRemovedMessages(String sideChannel) {
        mPubnubController.SideHistory(sideChannel,
                new PubnubOnEntityComplete<PubnubSideHistory>() {
                    @Override
                    public void OnSuccess(Object obj, PubnubSideHistory pubnubSideHistory) {
                        super.OnSuccess(obj, pubnubSideHistory);
                        if(pubnubSideHistory.messages.size() > 0) {
                            mTempChatMessages = PSChatUtils.unionPubnubMessages(mTempChatMessages,
                                    pubnubSideHistory.messages);
                        }
                        loadNextChat();
                    }

                    @Override
                    public void OnFail(PNStatus s, PNErrorData e) {
                        super.OnFail(s, e);
                        loadNextChat();
                    }
                });
    }

    // загружаем следующий чат в очереди
    private void loadNextChat() {
        // ArchivedChats.get throws IndexOutOfBoundsException once the index passes the last
        // archive. Catching it is what moves loading to the current channel, using the chat-level
        // keys, mCompanionName and mUserId.
        try {

            ArchivedChats archiveChat = mChatInfo.ArchivedChats.get(mCurrentArchiveChatNumber);
            String channel = archiveChat.Channel;
            String sideChannel = archiveChat.SideChannel;
            PersonFio companionName = archiveChat.CompanionName;
            String authKey = archiveChat.AuthToken;
            String publishKey = mChatInfo.PublishKey;
            String subscribeKey = mChatInfo.SubscribeKey;
            loadMessagesFromDb(channel, sideChannel, companionName, archiveChat.CreateDate,
                    authKey,publishKey, subscribeKey,
                    String.valueOf(archiveChat.UserId), true);

        } catch (IndexOutOfBoundsException e) {
            String channel = mChatInfo.Channel;
            String sideChannel = mChatInfo.SideChannel;
            PersonFio companionName = mCompanionName;
            String authKey = mChatInfo.AuthToken;
            String publishKey = mChatInfo.PublishKey;
            String subscribeKey = mChatInfo.SubscribeKey;
            loadMessagesFromDb(channel, sideChannel, companionName, mChatInfo.CreateDate,
                    authKey, publishKey, subscribeKey,
                    mUserId, false);
        }
    }

    /**
     * A test-and-set on the timetoken: the first call records it and returns false, and any later
     * call returns true whatever the text is. A HashMap accepts a null key, so all null timetokens
     * count as one message.
     */
    private boolean checkIsMessageExist(Long timetoken, String text){
        if(mMessageIds.get(timetoken) == null){
            mMessageIds.put(timetoken, text);
            return false;
        }else {
            return true;
        }}

    /**
     * Messages hidden from an invited consilium member are dropped here. The rest are indexed
     * against the visible list. The list grows even when there is no adapter yet; only the insert
     * notification and the scroll wait for one.
     */
    private void addMsgToUI(PSPubnubMessage message) {
        if(canConsiliumMemberShowMessage(message.messageType)) {
            mResultChatMessages.add(indexMessage(message, mResultChatMessages));

            if (mRecyclerViewAdapter != null) {
                mRecyclerViewAdapter.notifyItemInserted(mResultChatMessages.size() - 1);
                mLinearLayoutManager.scrollToPosition(mResultChatMessages.size() - 1);
            }
        }
    }

    /**
     * Asks the backend to notify the companion about this request. The response is ignored and
     * errors are only logged; the subscription is kept in pushRequestCompanionDisposable.
     */
    private void sendPushMessage() {
        if(isFragmentAttachedCorrectly()) {
            pushRequestCompanionDisposable = RepositoryProvider.provideRepository().pushRequestCompanion(mRequestId)
                    .subscribe(
                            response -> {
                            },
                            error -> Timber.d("e = " + error.getMessage())
                    );
        }
    }

    /**
     * Creates the listener that subscribeToChannel passes to a new controller, so it must exist
     * before the first subscribe. The two message callbacks post to mRecievedMessageHandler with
     * what = 1 and leave the list work to that handler.
     */
    private void initPubnubSubscribeEvent() {
        mSubscribeEvent = new PubnubSubscribeEvent() {
            @Override
            public void onSubscribe() {
                super.onSubscribe();
                // если загрузка уже была, то загружаем сообщения с последнего загруженного TimeStamp
                if (mLoaded || mLoading) {
                    loadCurrentHistory(mChatInfo.Channel, mCompanionName, mLastTimeStamp,
                            mChatInfo.AuthToken, mChatInfo.PublishKey, mChatInfo.SubscribeKey, mUserId);
                } else {
                    loadData();
                }
            }

            @Override
            public void onUnsubscribe() {
                super.onUnsubscribe();
                // The last shown message's timetoken becomes the resume point for the next
                // incremental load; a null timetoken leaves the previous value.
                if (mResultChatMessages != null && mResultChatMessages.size() > 0) {
                    PubnubMessage lastMessage = mResultChatMessages.get(mResultChatMessages.size() - 1);
                    if (lastMessage.timetoken != null) {
                        mLastTimeStamp = lastMessage.timetoken;
                    }
                }
            }

            @Override
            public void onMessageReceived(PSPubnubMessage receivedMessage) {
                if (isFragmentAttachedCorrectly()) {
                    Message msg = mRecievedMessageHandler.obtainMessage(1, receivedMessage);
                    mRecievedMessageHandler.sendMessage(msg);

                    if(mChatEventListener != null){
                        mChatEventListener.OnMessageReceived();
                    }
                }
            }

            @Override
            public void onSideMessageReceived(PubnubSideMessage sideMessage) {
                super.onSideMessageReceived(sideMessage);
                if (isFragmentAttachedCorrectly()) {
                    Message msg = mRecievedMessageHandler.obtainMessage(1, sideMessage);
                    mRecievedMessageHandler.sendMessage(msg);

                    if (mChatEventListener != null) {
                        mChatEventListener.OnMessageReceived();
                    }
                }
            }
        };
    }

    /**
     * onCreateActionMode returns true, which lets an action mode start. onPrepareActionMode and
     * onActionItemClicked return false, meaning the menu is not updated and no item click is
     * handled.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            item.getItemId();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * Async callbacks check this before touching views, resources or the adapter. It is false once
     * the fragment is detached from its activity.
     */
    public boolean isFragmentAttachedCorrectly(){
        return isAdded() && getContext() != null && getActivity() != null;
    }
}
