/*
 * Runs the chat screen for one request over a PubNub channel and its side channel. onCreate reads
 * the arguments, seeds the companion profiles and starts a members request. onViewCreated builds
 * the input and the message list, and onResume subscribes. The subscription's onSubscribe triggers
 * loadData. That walks each archived chat in turn through loadMessagesFromDb, loadArchiveHistory,
 * loadArchiveRemovedMessages and loadNextChat, then the current chat through loadCurrentHistory,
 * loadCurrentRemovedMessages and addPubnubMessages. Messages are staged in mTempChatMessages and
 * moved into mResultChatMessages, the list the adapter draws. Live messages reach the main thread
 * through a Handler, and mMessageIds drops repeats by timetoken.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.pubnub.api.models.consumer.PNErrorData;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSControllers.PubnubController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubOnEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubOnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubSubscribeEvent;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubHistory;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideHistory;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat.ArchivedChats;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat.ChatInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileForPatientResponse;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileShortInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSBottomSheetDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSChatInput;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.adapters.RecyclerSectionItemDecoration;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.asyncTasks.DownloadImageAsyncTask;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.CheckPermissionsAction;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.ChooseFileAction;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.ProfileBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSFileView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.adapters.RecyclerViewAdapterChat;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.decorator.RecyclerViewChatDecorator;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants.PSConstantsPermission;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.RHSApiProvider;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.models.SavePubnubMessageModel;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSChatUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageCache;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;

public class FragmentChat extends FragmentBase implements View.OnClickListener {

    private static final String TAG = "FragmentChat";

    /**
     * Set while a history fetch or a text publish is in flight; onClick returns at once while it
     * is true, and onSubscribe reads it together with mLoaded to choose between a full reload and
     * an incremental fetch.
     */
    public boolean mLoading = false;
    /**
     * Becomes true once a current-history fetch completes or fails; after that, each new
     * subscription only fetches messages newer than mLastTimeStamp.
     */
    public boolean mLoaded = false;
    private static final String REQUESTID_PARAM = "REQUESTID_PARAM";
    public static final String CONSILIUM_MEMBERS_PARAM = "CONSILIUM_MEMBERS_PARAM";
    private static final String USER_PROFILE_PARAM = "USER_PROFILE_PARAM";
    private static final String CHAT_INFO_PARAM = "CHAT_INFO_PARAM";
    public static final String REQUEST_IS_FROM_PUSH_PARAM = "REQUEST_IS_FROM_PUSH_PARAM";
    private static final String REQUEST_STATUS_PARAM = "REQUEST_STATUS_PARAM";
    private static final String IS_CONSILIUM_MEMBER = "IS_CONSILIUM_MEMBER";
    /**
     * Used only to parse a chat's CreateDate when the cache has no messages for it; the parsed
     * milliseconds, times 10,000, become the timetoken that history is fetched from.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'hh:mm:ssz";

    /**
     * Profile of the companion passed in the arguments; it supplies the avatar and sex of outgoing
     * file messages and the opponent data of calls, so it must be non-null once onCreate has read
     * the arguments.
     */
    private UserProfileShortInfo mProfile;
    private PersonFio mCompanionName;
    private boolean mIsFromPush;
    private PubnubController mPubnubController;
    private boolean mIsConsiliumInvitedMember;
    private int mStatus;

    /**
     * Created anew on every subscribeToChannel call; the subscribe event posts each incoming
     * message or side message to it, so it must exist before any message arrives.
     */
    private Handler mRecievedMessageHandler;
    private PubnubSubscribeEvent mSubscribeEvent;
    private ChatEvent mChatEventListener;
    private ChatCacheCallback mChatCacheCallback;

    // Профили собеседников
    private ArrayList<ProfileBase> mCompanionProfileList;
    /**
     * User ids whose doctor profile has been requested, so that each unknown author is fetched at
     * most once; entries are only ever added.
     */
    private ArrayList<Long> mCompanionLoadingProfileList = new ArrayList<>();

    /**
     * Staging list for messages being loaded; history, cached messages and side-history merges
     * collect here until addPubnubMessages appends them to mResultChatMessages and clears it.
     */
    private ArrayList<PSPubnubMessage> mTempChatMessages;
    /**
     * The list the adapter and the date section decoration were built with; messages are added to
     * this same object in place, so both see the changes without being rebuilt.
     */
    private ArrayList<PSPubnubMessage> mResultChatMessages;
    /**
     * Start point for history fetches, in PubNub timetoken units of 10,000 per millisecond; -1
     * until a cache entry, a CreateDate, a history page or an unsubscribe sets it.
     */
    private long mLastTimeStamp = -1;
    private ActionMode mActionMode;
    private RecyclerViewAdapterChat mRecyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private ImageButton mUpperCallButton;
    private RelativeLayout mEditTextViewGroup;
    private PSChatInput mChatInput;
    /**
     * Flipped, not set, by hideCallButton and showCallButton, and passed to the call button
     * listener; disableToolbar hides the call button only while it is true.
     */
    boolean mButtonGroupExpanded = false;
    /**
     * Index of the archived chat being loaded; loadMessagesFromDb compares it with
     * mHistoryChatsCount, and only when the two are equal does it fetch the current chat instead
     * of an archive.
     */
    private int mCurrentArchiveChatNumber;
    private int mHistoryChatsCount;
    /**
     * Maps each timetoken already seen to its text; checkIsMessageExist uses it to drop
     * duplicates, and outgoing publishes add their server timetoken so the echo of one's own
     * message is skipped.
     */
    private HashMap<Long, String> mMessageIds;
    private PSBottomSheetDialog mSheetDialogFragment;
    ChatCallButtonListener callButtonListener;
    private RHSJavaApi mApi;
    private PSImageCache mImageCache;
    /**
     * -1 until onCreate reads the arguments; the check in onCreate keeps the arguments from being
     * read a second time once an id is set.
     */
    private long mRequestId = -1;
    private String mUserId;
    private ChatInfo mChatInfo;

    /**
     * Packs every value into the argument bundle that onCreate reads back; controlHeight is
     * accepted but not put into the bundle.
     */
    public static FragmentChat newInstance(long requestId, ChatInfo chatInfo, UserProfileShortInfo profile,
                                           ArrayList<DoctorProfileWithSpecialization> consiliumMembers,
                                           boolean isFromPush, int controlHeight, int status,
                                           boolean isConsiliumMember) {
        FragmentChat fragment = new FragmentChat();
        Bundle args = new Bundle();
        args.putLong(REQUESTID_PARAM, requestId);
        args.putSerializable(USER_PROFILE_PARAM, profile);
        args.putSerializable(CONSILIUM_MEMBERS_PARAM, consiliumMembers);
        args.putSerializable(CHAT_INFO_PARAM, chatInfo);
        args.putBoolean(REQUEST_IS_FROM_PUSH_PARAM, isFromPush);
        args.putBoolean(IS_CONSILIUM_MEMBER, isConsiliumMember);
        args.putInt(REQUEST_STATUS_PARAM, status);

        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Taken from the activity's ViewModel store, so fragments of the same activity share it; it is
     * added as a lifecycle observer in onCreate and receives saved text messages after each
     * successful publish.
     */
    private FragmentChatViewModel mViewModel;
    /**
     * Doctor profile data is mapped into the short profile. Id and UserId take the first
     * specialization's Id and PersonId and stay at their defaults when there are none.
     */
    public static FragmentChat newInstance(long requestId, ChatInfo chatInfo, DoctorProfileForPatientResponse profile,
                                           ArrayList<DoctorProfileWithSpecialization> consiliumMembers,
                                           boolean isFromPush, int controlHeight, int status,
                                           boolean isConsiliumMember) {
        UserProfileShortInfo userProfile = new UserProfileShortInfo();
        if (profile.DoctorSpecializations != null && !profile.DoctorSpecializations.isEmpty()) {
            userProfile.Id = profile.DoctorSpecializations.get(0).Id;
            userProfile.UserId = profile.DoctorSpecializations.get(0).PersonId;
        }
        userProfile.Sex = profile.Sex;
        userProfile.Birthday = profile.Birthday;
        userProfile.LastName = profile.LastName;
        userProfile.MiddleName = profile.MiddleName;
        userProfile.FirstName = profile.FirstName;

        userProfile.Avatar = profile.AvatarUrl;

        return newInstance(requestId, chatInfo, userProfile,
                consiliumMembers, isFromPush, controlHeight, status, isConsiliumMember);
    }

    public ImageButton getVideoCallButton() {
        return mUpperCallButton;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Only changes the stored value; the view setup in onViewCreated has already branched on the
     * old status, while later checks in onClick, the attach handler and the text watcher read the
     * new one.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    public void setChatCallButtonListener(ChatCallButtonListener listener) {
        this.callButtonListener = listener;
    }

    /**
     * Returns a PubNub timetoken, i.e. milliseconds times 10,000; for example 2,000 ms is stored
     * as 20,000,000.
     */
    public long getLastTimeStamp() {
        return mLastTimeStamp;
    }

    public void setLastTimeStamp(long value) {
        mLastTimeStamp = value;
    }

    /**
     * Receives the current mButtonGroupExpanded value when the call button is tapped.
     */
    public interface ChatCallButtonListener {
        void OnCallButtonClick(boolean showCallButton);
    }

    public void setEventListener(ChatEvent chatEvent) {
        mChatEventListener = chatEvent;
    }

    /**
     * OnMessageReceived fires for every live message and side message before de-duplication;
     * OnStartCall is used only on API levels below M, where no runtime permission check precedes a
     * call.
     */
    public interface ChatEvent {
        void OnMessageReceived();
        void OnStartCall(PSCallModel model);
    }

    public void setCacheCallback(ChatCacheCallback chatCacheCallback) {
        mChatCacheCallback = chatCacheCallback;
    }

    /**
     * getChatHistory must not return null, because loadMessagesFromDb calls isEmpty on its result;
     * saveChatMessage is called after each publish and for each new companion message, and
     * saveChatHistory for every non-empty history page.
     */
    public interface ChatCacheCallback {
        void saveChatMessage(PSPubnubMessage message, long requestId, String channelId);
        ArrayList<PSPubnubMessage> getChatHistory(String channelId, PersonFio companion, String userId, boolean isArchiveChat);
        void saveChatHistory(ArrayList<PSPubnubMessage> messages, long requestId, String channelId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so it survives the fragment being recreated; observing the
        // fragment lifecycle lets it react to this fragment's lifecycle events.
        mViewModel = ViewModelProviders.of(getActivity()).get(FragmentChatViewModel.class);
        getLifecycle().addObserver(mViewModel);
        mCompanionProfileList = new ArrayList<>();

        // mRequestId stays -1 only until the arguments are read, so this block runs once per
        // instance even if onCreate is entered again.
        if (getArguments() != null && mRequestId == -1) {
            mRequestId = getArguments().getLong(REQUESTID_PARAM);
            mProfile = (UserProfileShortInfo)getArguments().getSerializable(USER_PROFILE_PARAM);
            // Consilium members become companion profiles keyed by their specialization PersonId,
            // so setCompanionName can name their messages without a profile request.
            if (getArguments().getSerializable(FragmentChat.CONSILIUM_MEMBERS_PARAM) != null) {
                ArrayList<DoctorProfileWithSpecialization> list = (ArrayList<DoctorProfileWithSpecialization>) getArguments().getSerializable(FragmentChat.CONSILIUM_MEMBERS_PARAM);
                for (int i = 0; i < list.size(); i++) {
                    ProfileBase item = new ProfileBase();
                    DoctorProfileWithSpecialization sItem = list.get(i);
                    item.mId = sItem.Specialization.PersonId;
                    item.mFirstName = sItem.FirstName;
                    item.mMiddleName = sItem.MiddleName;
                    item.mLastName = sItem.LastName;
                    item.mAvatarUrl = sItem.AvatarUrl;
                    item.mSex = sItem.Sex;
                    mCompanionProfileList.add(item);
                }
            }
            // The companion name comes from mProfile, so a bundle without USER_PROFILE_PARAM makes
            // this line fail.
            mCompanionName = new PersonFio("");
            mCompanionName.FirstName = mProfile.FirstName;
            mCompanionName.LastName = mProfile.LastName;
            mCompanionName.MiddleName = mProfile.MiddleName;
            mChatInfo = (ChatInfo) getArguments().getSerializable(CHAT_INFO_PARAM);
            mIsFromPush = getArguments().getBoolean(REQUEST_IS_FROM_PUSH_PARAM);
            mStatus = getArguments().getInt(REQUEST_STATUS_PARAM);
            mIsConsiliumInvitedMember = getArguments().getBoolean(IS_CONSILIUM_MEMBER);
            // Also creates the avatar cache; members already in the list, such as consilium
            // members, are skipped by id.
            loadChatMembers(getContext(), mRequestId);
        }

        mTempChatMessages = new ArrayList<>();
        mResultChatMessages = new ArrayList<>();
        mMessageIds = new HashMap<>();

        // Both receivers stay registered until onDestroy and keep file messages in step with
        // deletions and renames broadcast elsewhere in the app.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileDeletedReceiver, new IntentFilter("ru.medotrade.mobile.patientdoctis.deletefile"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileUpdatedReceiver, new IntentFilter("ru.medotrade.mobile.patientdoctis.updatefile"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing makes the controller call onSubscribe on mSubscribeEvent, which starts the
        // history load.
        subscribeToChannel();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribing triggers onUnsubscribe, which stores the newest shown timetoken so the
        // next resume fetches only newer history.
        unSubscribeToChannel();
    }
    /**
     * With the controller gone, the next subscribeToChannel builds a fresh one from the keys in
     * mChatInfo.
     */
    public void clearPubnubController() {
        mPubnubController = null;
    }
    public void unSubscribeToChannel() {
        if (mPubnubController != null && mChatInfo != null) {
            mPubnubController.UnsubscribeChannel(new String[]{mChatInfo.Channel, mChatInfo.SideChannel});
        }
    }


    /**
     * Does nothing until chat info is set; mUserId is refreshed from it on each call.
     */
    public void subscribeToChannel() {
        if (mChatInfo != null) {
            mUserId = String.valueOf(mChatInfo.UserId);
            subscribeToChannel(mChatInfo.Channel, mChatInfo.SideChannel);
        }
    }

    /**
     * The new info is used only by later subscribes, loads and publishes; an existing controller
     * keeps the channel names it was created with.
     */
    public void setChatInfo(ChatInfo chatInfo) {
        mChatInfo = chatInfo;
    }

    @Override
	public void onDestroy()	{
        // The controller is released before the lists are dropped; the file publish success
        // handler checks mResultChatMessages and mMessageIds for null and returns if either is
        // gone.
        if (mPubnubController != null) {
            mPubnubController.onDestroy();
        }

    	mTempChatMessages = null;
    	mResultChatMessages = null;
    	mRecievedMessageHandler = null;
        mPubnubController = null;
        mChatEventListener = null;
        mSubscribeEvent = null;
        mMessageIds = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileDeletedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileUpdatedReceiver);
        super.onDestroy();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUpperCallButton = view.findViewById(R.id.chat_upper_call_button);
        // The call button is shown only in non-patient app types; runIfDoctor skips the lambda
        // otherwise.
        runIfDoctor(() -> mUpperCallButton.setVisibility(View.VISIBLE));

        // Any status other than 1 hides the call button and the attach button. Starting from
        // mButtonGroupExpanded false, hideCallButton flips it to true and sets INVISIBLE, so
        // disableToolbar then sees true and sets GONE.
        if (mStatus != 1) {
            hideCallButton();
            disableToolbar();
        } else {
            runIfDoctor(() -> {
                mUpperCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // callButtonListener is called without a null check, so
                        // setChatCallButtonListener must be called before the button can be
                        // tapped.
                        callButtonListener.OnCallButtonClick(mButtonGroupExpanded);
                    }
                });
            });
        }
        mEditTextViewGroup = view.findViewById(R.id.rl_chat_bottom_group);
        mChatInput = view.findViewById(R.id.chat_input_form);
        mChatInput.setOnSendButtonClickEvent(this);
        if (mStatus == 1) {
            // The watcher is installed only for status 1 and shows the call button only while the
            // input is empty and the user is not an invited consilium member; typing "a" hides it,
            // and clearing the text shows it again.
            mChatInput.setOnInputChangeListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = mChatInput.getInputText();
                    runIfDoctor(() -> {
                        if (text.length() == 0 && mStatus == 1 && !mIsConsiliumInvitedMember) {
                            mUpperCallButton.setVisibility(View.VISIBLE);
                        } else {
                            mUpperCallButton.setVisibility(View.GONE);
                        }
                    });

                }
            });
        } else if (mStatus == 2) {
            // Status 2 removes both the attach and the call buttons but keeps the send path.
            mChatInput.hideAttachBtn();
            runIfDoctor(() -> {
                if (mUpperCallButton != null) {
                    mUpperCallButton.setVisibility(View.GONE);
                }
            });
        }
        mChatInput.setOnAttachFileClickEvent(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The keyboard is closed first so it does not cover the error dialog or the bottom
                // sheet.
                if (isFragmentAttachedCorrectly()) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mChatInput.getWindowToken(), 0);
                }
                // Status 0 gets an error text instead of the picker; every other status opens the
                // bottom sheet built by initFileDialog.
                if (mStatus == 0) {
                    PSDialogUtils.doShowErrorFromResult(FragmentChat.this.getActivity(), FragmentChat.this.getResources().getString(R.string.chat_open_state_message_text));
                } else {
                    showFileDialog();
                }
            }
        });

        // Without an attached activity the list, adapter and layout manager stay null, and code
        // that uses them later assumes this branch ran.
        if (isFragmentAttachedCorrectly()) {
            mRecyclerView = view.findViewById(R.id.chat_recyclerView);
            mLinearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);

            // The decoration reads mResultChatMessages by reference to draw a date header wherever
            // the day changes between neighbours.
            RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(true, getSectionCallback(mResultChatMessages));
            mRecyclerView.addItemDecoration(sectionItemDecoration);

            // mApi and mImageCache are set by loadChatMembers in onCreate when arguments exist;
            // otherwise they are still null here.
            mRecyclerViewAdapter = new RecyclerViewAdapterChat(FileController.getClient(), getActivity(), 3, mResultChatMessages, mApi, mImageCache);
            // File messages can be edited only while the status is 1.
            mRecyclerViewAdapter.setEnableEditFileMessages(mStatus == 1);

            RecyclerViewChatDecorator chatDecorator = new RecyclerViewChatDecorator(mRecyclerViewAdapter);
            mRecyclerView.addItemDecoration(chatDecorator);

            // onFileLoaded only copies the file data into the message, while onFileAttached also
            // publishes it; position is the message's index in mResultChatMessages.
            mRecyclerViewAdapter.setChatEventListener(new RecyclerViewAdapterChat.ChatEventListener() {
                @Override
                public void onFileLoaded(PSFileView fileView, int position) {
                    if (isFragmentAttachedCorrectly()) {
                        updateMessageInAdapter(fileView, position);
                    }
                }

                @Override
                public void onFileAttached(PSFileView fileView, int position) {
                    if (isFragmentAttachedCorrectly()) {
                        updateMessageInAdapter(fileView, position);
                        sendFileMessage(fileView.getFileGuid(), position);
                    }
                }

                @Override
                public void onError(int position, String deletionDate, boolean deleted) {
                    // A deleted file is marked as loaded with its deletion date so it is drawn as
                    // removed; any other error leaves it unloaded. Either way the loading flag is
                    // cleared.
                    if (isFragmentAttachedCorrectly() && mResultChatMessages.size() > 0) {
                        PSPubnubMessage item = mResultChatMessages.get(position);
                        if (deleted) {
                            item.setLoaded(true);
                            item.setDeleteDate(deletionDate);
                        } else {
                            item.setLoaded(false);
                        }
                        item.setDeleted(deleted);
                        item.setLoading(false);
                    }
                }
            });

            mRecyclerViewAdapter.setChatMessageClickListener(new RecyclerViewAdapterChat.OnChatMessageClickListener() {
                @Override
                public void onMessageClick(PSPubnubMessage message, int position, boolean isFileClicked) {
                }

                @Override
                public void onMessageLongClick(PSPubnubMessage message, int position) {
                }
            });

            mRecyclerView.setAdapter(mRecyclerViewAdapter);
        }
        // When a controller already exists, mUserId keeps the value set by subscribeToChannel.
        if (mChatInfo != null && mPubnubController == null) {
            mUserId = String.valueOf(mChatInfo.UserId);
        }

        // Any status other than 1 hides the input group and turns off message editing in the
        // adapter.
        if (mStatus != 1) {
            disableChat(true);
        }

        // mSubscribeEvent must exist before subscribeToChannel hands it to a new controller;
        // onResume follows onViewCreated in the fragment lifecycle, so it is ready in time.
        initPubnubSubscribeEvent();
        initFileDialog();
    }

    /**
     * A full load shows the preloader. It is closed by addPubnubMessages, when the current history
     * returns nothing new or fails with nothing collected, or when an archive fetch fails.
     * mChatInfo.ArchivedChats must be non-null.
     */
    public void loadData() {
        if (isFragmentAttachedCorrectly() && mChatInfo != null) {

            RHSJavaApi.getPreloader().showDialog(getActivity());
            // Clearing the seen-timetoken map and the adapter lets a full reload add every message
            // again instead of dropping it as a duplicate.
            mMessageIds.clear();
            mRecyclerViewAdapter.removeItems();
            // With two archives the count is 2 and loading starts at archive 0. Each archive
            // callback raises the number, to 1 and then 2, and loadNextChat then falls through to
            // the current chat, where 2 equals 2 selects loadCurrentHistory.
            if (mChatInfo.ArchivedChats.size() > 0) {
                mHistoryChatsCount = mChatInfo.ArchivedChats.size();
                mCurrentArchiveChatNumber = 0;
                ArchivedChats archiveChat = mChatInfo.ArchivedChats.get(mCurrentArchiveChatNumber);
                loadMessagesFromDb(archiveChat.Channel, archiveChat.SideChannel, archiveChat.CompanionName,
                        archiveChat.CreateDate, archiveChat.AuthToken, mChatInfo.PublishKey, mChatInfo.SubscribeKey,
                        String.valueOf(archiveChat.UserId), true);
            } else {
                // A count of 0 matches an archive number of 0, so loadMessagesFromDb goes straight
                // to the current history.
                mHistoryChatsCount = 0;
                loadMessagesFromDb(mChatInfo.Channel, mChatInfo.SideChannel, mCompanionName, mChatInfo.CreateDate,
                        mChatInfo.AuthToken, mChatInfo.PublishKey, mChatInfo.SubscribeKey, mUserId, false);
            }
        }
    }

    public void removeInputFocus() {
        mChatInput.removeInputFocus();
    }

    /**
     * true hides the input and adds 12 dp of bottom padding to the list, and false only shows the
     * input again; the adapter's message editing is set to the opposite of the flag.
     */
    public void disableChat(boolean temp) {
        if (temp) {
            mEditTextViewGroup.setVisibility(View.GONE);
            mRecyclerView.setPadding(0, 0, 0, PSCommonUtils.convertDpToPixels(12));
        } else {
            mEditTextViewGroup.setVisibility(View.VISIBLE);
        }
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.setEnabledEditMessages(!temp);
        }
    }

    /**
     * The flag goes straight to the adapter's file-edit setting, followed by a full redraw so
     * every row picks it up.
     */
    public void enableEditMessages(boolean isClosed) {
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.setEnableEditFileMessages(isClosed);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The call button is hidden here only when mButtonGroupExpanded is true, which is how
     * hideCallButton leaves it; the attach button is hidden whenever the input exists.
     */
    public void disableToolbar() {
        runIfDoctor(() -> {
            if (mUpperCallButton != null && mButtonGroupExpanded) {
                mUpperCallButton.setVisibility(View.GONE);
            }
        });

        if (mChatInput != null) {
            mChatInput.hideAttachBtn();
        }
    }

    /**
     * A new image cache replaces any earlier one before the request starts, so avatars from
     * earlier loads are not kept.
     */
    private void loadChatMembers(final Context context, final long requestId) {
        mImageCache = new PSImageCache();
        getApi().Chat().GetChatMembers(requestId, new OnRequestCollectionComplete<UserProfileShortInfo>() {
            @Override
            public void OnSuccess(RHSResponseObject response, ArrayList<UserProfileShortInfo> entity) {
                super.OnSuccess(response, entity);
                if (entity != null) {
                    for (UserProfileShortInfo info : entity) {
                        final ProfileBase psProfile = new ProfileBase();
                        psProfile.mId = info.UserId;
                        psProfile.mFirstName = info.FirstName;
                        psProfile.mMiddleName = info.MiddleName;
                        psProfile.mLastName = info.LastName;
                        psProfile.mSex = info.Sex;
                        psProfile.mAvatarUrl = info.Avatar;
                        // Members already present by id, such as consilium doctors from the
                        // arguments, are neither added again nor have their avatar fetched.
                        boolean isFound = false;
                        for (ProfileBase p : mCompanionProfileList) {
                            if (p.mId == psProfile.mId) {
                                isFound = true;
                            }
                        }
                        if (!isFound) {
                            mCompanionProfileList.add(psProfile);
                            // Each new member's avatar is downloaded once and stored in the cache
                            // under its URL, where the adapter, which got the same cache, can find
                            // it.
                            if (isFragmentAttachedCorrectly() && psProfile.mAvatarUrl != null && !psProfile.mAvatarUrl.isEmpty()) {
                                DownloadImageAsyncTask task = new DownloadImageAsyncTask(getContext(), true);
                                task.setOnImageViewListener(new DownloadImageAsyncTask.DownloadImageListener() {
                                    @Override
                                    public void onImageViewImageLoaded(Bitmap bitmap) {
                                        mImageCache.setCache(psProfile.mAvatarUrl, bitmap);
                                    }
                                });
                                task.execute(psProfile.mAvatarUrl);
                            }
                        }
                    }
                }
            }

            @Override
            public void OnFail(RHSResponseObject response, String errorMessage) {
                super.OnFail(response, errorMessage);
                PSDialogUtils.doShowErrorFromResult(context, errorMessage);
            }
        });
    }

    /**
     * The activity must implement CheckPermissionsAction; without the storage permission nothing
     * happens.
     */
    public void onGalleryClick() {
        if (isFragmentAttachedCorrectly()) {
            boolean permitted = ((CheckPermissionsAction) getActivity())
                    .doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permitted) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // The result goes to the activity, not to this fragment, because the activity
                // starts the picker; several images may be chosen.
                getActivity().startActivityForResult(intent, 260);
            }
        }
    }

    /**
     * Needs the storage and camera permissions, and a camera app that can handle the intent;
     * otherwise nothing happens.
     */
    public void onCameraClick() {
        if (isFragmentAttachedCorrectly()) {
            boolean permitted = ((CheckPermissionsAction) getActivity())
                    .doesHasPermission(PSConstantsPermission.getListPermissionsStorageCamera());

            if (permitted) {
                Intent InCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (InCamera.resolveActivity(getContext().getPackageManager()) != null) {
                    // The generated name is saved in preferences before the camera starts, so the
                    // activity can find the photo when the result returns.
                    String fileName = PSFileUtils.generateFileName("jpg");
                    PSPreferences.setCameraFileName(getContext(), fileName);
                    String app_directory = "doctisApplication";
                    Uri photoFileUri = PSFileUtils.getPhotoFileUri(getContext(), Environment.DIRECTORY_PICTURES, fileName, app_directory, true);
                    // On Android N and later the activity must also implement ChooseFileAction; it
                    // gets the last path segment of the URI, for example "img1.jpg" from
                    // ".../Pictures/img1.jpg".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (photoFileUri != null) {
                            ((ChooseFileAction)getActivity()).setCameraPhotoFileName(photoFileUri.toString().substring(photoFileUri.toString().lastIndexOf("/") + 1));
                        }
                    }
                    InCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
                    getActivity().startActivityForResult(InCamera, 259);
                }
            }
        }
    }

    /**
     * Uses the same storage permission check as the gallery.
     */
    public void onFolderClick() {
        if (isFragmentAttachedCorrectly()) {
            boolean permitted = ((CheckPermissionsAction) getActivity())
                    .doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permitted) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");// intent type to filter application based on your requirement
                String[] mimetypes = {"video/*", "audio/*", "application/*", "image/*"};
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                getActivity().startActivityForResult(Intent.createChooser(intent, getContext().getResources().getString(R.string.file_loader_select_file)), 258);
            }
        }
    }

    /**
     * Shows a pending file message (type 500, empty text) only locally; publishing happens later
     * through sendFileMessage, when the adapter reports onFileAttached for its position. It does
     * nothing before the adapter exists.
     */
    public void attachFile(FileCategory category, File file, Integer tag) {
        if (mRecyclerViewAdapter != null) {
            PSPubnubMessage pubnubMessage = new PSPubnubMessage("", mUserId, 500);
            // The local clock in milliseconds times 10,000 gives a timetoken-sized value, so the
            // message sorts and gets a date header before the server timetoken replaces it.
            pubnubMessage.timetoken = System.currentTimeMillis() * 10_000L;
            pubnubMessage.setTag(tag);
            pubnubMessage.setFile(file);
            pubnubMessage.setFileCategory(category);
            pubnubMessage.setMyMessage(true);
            pubnubMessage.setCompanionName(PSStringUtils.getShortFio(mCompanionName.FirstName, mCompanionName.MiddleName, mCompanionName.LastName));
            pubnubMessage.setCompanionAvatar(mProfile.Avatar);
            pubnubMessage.setCompanionSex(mProfile.Sex);

            addMsgToUI(pubnubMessage);
        }
    }

    @Override
    public void onClick(final View chatSendButton) {
        // Blocks a second send while a publish or a history load is running.
        if (mLoading) {
            return;
        }

        if (isFragmentAttachedCorrectly()) {
            // Status 0 shows the error but does not return, so the text is still sent afterwards.
            if (mStatus == 0) {
                PSDialogUtils.doShowErrorFromResult(FragmentChat.this.getActivity(), FragmentChat.this.getResources().getString(R.string.chat_open_state_message_text));
            }
            final String text = mChatInput.getInputText();
            String checkTextAbsent = text;
            // Whitespace-only input such as "  \n " shrinks to an empty string and is rejected
            // before anything is published.
            checkTextAbsent = checkTextAbsent.replaceAll("\\s+", "");
            if (checkTextAbsent.length() == 0) {
                PSDialogUtils.doShowErrorFromResult(FragmentChat.this.getActivity(), FragmentChat.this.getResources().getString(R.string.chat_enter_message_text));
                return;
            }

            mLoading = true;
            // The message is shown at once as type 100; the publish callbacks later set its server
            // timetoken or mark it as failed.
            PSPubnubMessage pSMessage = new PSPubnubMessage(text, String.valueOf(mChatInfo.UserId), 100);
            pSMessage.setMyMessage(true);
            pSMessage.timetoken = System.currentTimeMillis() * 10_000L;

            addMsgToUI(pSMessage);

            mChatInput.setInputText("");

            mLinearLayoutManager.smoothScrollToPosition(mRecyclerView, null, mResultChatMessages.size() - 1);

            mTempChatMessages.clear();

            // The message sent over the wire is a separate object; copying its messageId onto the
            // local one lets handlePubnubMessage find the echo with findPubnbMessage and skip it.
            final PubnubMessage saveMessage = new PubnubMessage(text, String.valueOf(mChatInfo.UserId), 100);
            pSMessage.messageId = saveMessage.messageId;

            // mPubnubController is created in subscribeToChannel, so a send before the first
            // subscription has nothing to publish through.
            mPubnubController.setPublishKey(mChatInfo.PublishKey)
                    .setSubscribeKey(mChatInfo.SubscribeKey)
                    .setAuthKey(mChatInfo.AuthToken)
                    .Publish(mChatInfo.Channel, saveMessage, new PubnubOnRequestComplete() {
                @Override
                public void OnStart(Context context) {
                }

                @Override
                public void OnSuccess(PNPublishResult publishResult) {
                    // Work is skipped when the fragment is detached, and mLoading then stays set.
                    if (isFragmentAttachedCorrectly()) {
                        super.OnSuccess(publishResult);
                        long timetoken = publishResult.getTimetoken();
                        int position = mResultChatMessages.indexOf(pSMessage);
                        pSMessage.timetoken = timetoken;
                        pSMessage.messageId = saveMessage.messageId;

                        // Recording the server timetoken makes checkIsMessageExist drop the echo
                        // of this message when it comes back on the subscription.
                        mMessageIds.put(timetoken, pSMessage.text);
                        if (mChatCacheCallback != null) {
                            mChatCacheCallback.saveChatMessage(pSMessage, mRequestId, mChatInfo.Channel);
                        }

                        mRecyclerViewAdapter.notifyItemChanged(position);
                        mLoading = false;
                        // The companion is notified through the API, and the view model stores a
                        // copy of the message with the server time.
                        sendPushMessage();
                        SavePubnubMessageModel model = new SavePubnubMessageModel();
                        model.setPersonId(Long.valueOf(mUserId));
                        model.setRequestId(mRequestId);
                        model.setMessage(saveMessage.text);
                        // Dividing the timetoken by 10,000 gives milliseconds, for example
                        // 20,000,000 gives 2,000 ms, which is written as an ISO 8601 string.
                        model.setDateTime(ISO8601Utils.format(new Date(timetoken / 10_000)));
                        mViewModel.savePubnubMessage(model);
                    }
                }

                @Override
                public void OnFail(PNStatus pnStatus, PNErrorData errorData) {
                    // The message stays in the list with its error flag set, and sending is
                    // unlocked again.
                    if (isFragmentAttachedCorrectly()) {
                        super.OnFail(pnStatus, errorData);
                        int position = mResultChatMessages.indexOf(pSMessage);
                        pSMessage.setErrorStatus(true);
                        mLoading = false;
                        mRecyclerViewAdapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }

    /**
     * Publishes a call notice into the chat, and does nothing without chat info or a controller.
     */
    public void sendNotification(long duration) {
        if (mChatInfo != null && mPubnubController != null) {
            PubnubMessage videoCallMessage = null;
            // A non-zero duration in milliseconds becomes a type-300 text such as "(01:15) " for
            // 75,000 ms, provided the time zone's offset is whole hours. Only minutes and seconds
            // are shown, so 3,675,000 ms also reads "(01:15) ".
            if (duration != 0L) {
                Calendar callDuration = Calendar.getInstance();
                callDuration.setTime(new Date(duration));
                String durationText = String.format("(%s) ", PSDateUtils.calendarToDateStringWithFormat(callDuration, "mm:ss"));
                videoCallMessage = new PubnubMessage(durationText, String.valueOf(mChatInfo.UserId), 300);
            } else {
                // A zero duration sends an empty type-400 message and also pushes the companion.
                videoCallMessage = new PubnubMessage("", String.valueOf(mChatInfo.UserId), 400);
                sendPushMessage();
            }

            // Uses whatever keys the controller was last given; publish results are not handled.
            mPubnubController.Publish(mChatInfo.Channel, videoCallMessage, new PubnubOnRequestComplete() {
                @Override
                public void OnStart(Context context) {

                }
            });
        }
    }


    /**
     * Two steps: the file is first attached to the request, and only after that succeeds is a
     * type-500 message carrying the file guid published.
     */
    public void sendFileMessage(final String fileId, final int position) {
        if (mChatInfo != null && mPubnubController != null) {
            final PubnubMessage pubnubMessage = new PubnubMessage(fileId, mUserId, 500);

            // The file goes into the request's "FolderOther" folder; a failure only shows the
            // error, and no message is published.
            getApi().Consultation().AddFilesToRequest(mRequestId, "FolderOther", new ArrayList<>(Collections.singletonList(fileId)), new OnRequestComplete() {
                @Override
                public void OnFail(RHSResponseObject response, String errorMessage) {
                    super.OnFail(response, errorMessage);
                    PSDialogUtils.doShowErrorFromResult(getActivity(), errorMessage);
                }

                @Override
                public void OnSuccess(RHSResponseObject response) {
                    super.OnSuccess(response);
                    mPubnubController.Publish(mChatInfo.Channel, pubnubMessage, new PubnubOnRequestComplete() {
                        @Override
                        public void OnStart(Context context) {
                        }

                        @Override
                        public void OnSuccess(PNPublishResult publishResult) {
                            super.OnSuccess(publishResult);
                            // onDestroy sets these lists to null, so a publish that finishes after
                            // the fragment is destroyed stops here.
                            if (mResultChatMessages == null || mMessageIds == null) {
                                return;
                            }
                            long timetoken = publishResult.getTimetoken();
                            // position must still point at the message shown by attachFile; it is
                            // updated in place with the server timetoken, the guid as text, and a
                            // cleared error flag.
                            PSPubnubMessage item = mResultChatMessages.get(position);
                            item.timetoken = timetoken;
                            item.text = fileId;
                            item.messageId = pubnubMessage.messageId;
                            item.setErrorStatus(false);
                            mMessageIds.put(timetoken, item.text);
                            FragmentActivity activity = getActivity();

                            if (activity != null) {
                                if (mChatCacheCallback != null) {
                                    mChatCacheCallback.saveChatMessage(item, mRequestId, mChatInfo.Channel);
                                }
                                // Other screens receive the published message by this local
                                // broadcast.
                                Intent attachFileIntent = new Intent("ru.medotrade.mobile.attachrequestfile");
                                attachFileIntent.putExtra("EXTRA_ATTACHED_PUBNUB_MESSAGE", item);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(attachFileIntent);
                            }

                            sendPushMessage();

                            mRecyclerViewAdapter.notifyItemChanged(position);
                            mLoading = false;
                        }
                    });
                }
            });

        }
    }

    /**
     * Starts an outgoing audio or video call with the companion from mProfile, or shows a
     * no-connection alert.
     */
    public void startVideoCall(boolean isVideoCall) {
        if (isFragmentAttachedCorrectly()) {
            boolean flag;
            // One manufacturer gets false as the second argument of the connection check, and
            // every other gets true.
            if (Objects.equals(Build.MANUFACTURER, "Meizu")) {
                flag = false;
            } else {
                flag = true;
            }

            boolean hasInterner = PSCommonUtils.hasInternetConnection(getActivity(), flag);
            if (hasInterner) {
                PSCallModel callModel = new PSCallModel();
                callModel.callType = isVideoCall ? "Video" : "Audio";
                callModel.requestId = mRequestId;
                Log.d(TAG, "mProfile.Id = " + mProfile.UserId);
                callModel.opponentId = mProfile.UserId;
                callModel.firstName = mProfile.FirstName;
                callModel.middleName = mCompanionName.MiddleName;
                callModel.lastName = mCompanionName.LastName;
                callModel.avatarURL = mProfile.Avatar;
                callModel.isIncoming = false;
                // From Android M the activity checks the call permissions itself and must
                // implement CheckPermissionsAction; below M the listener starts the call directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    callModel.checkPermissions = true;
                    ((CheckPermissionsAction) getActivity()).doCheckPermissionCall(callModel);
                } else {
                    if (mChatEventListener != null) {
                        mChatEventListener.OnStartCall(callModel);
                    }
                }
            } else {
                showErrorAlert();
            }
        }
    }

    /**
     * The notice is type 200 with no user id and goes only into the staging list, so it appears
     * with the next addPubnubMessages; nothing is added when both the first and last names are
     * null.
     */
    public void addGetInWorkMesssage(PersonFio companion) {
        if (companion.FirstName != null || companion.LastName != null) {
            String atText = PSStringUtils.getFullFio(companion.FirstName, companion.MiddleName, companion.LastName);
            PSPubnubMessage pubnubMessage = new PSPubnubMessage(getString(R.string.chat_information_message) + atText, null, 200);
            mTempChatMessages.add(indexMessage(pubnubMessage, mTempChatMessages));
        }
    }

    /**
     * Flips mButtonGroupExpanded instead of setting it, so calls must alternate with
     * showCallButton: false, then hide gives true, then show gives false again.
     */
    public void hideCallButton() {
        mButtonGroupExpanded = !mButtonGroupExpanded;
        runIfDoctor(() -> {
            mUpperCallButton.setVisibility(View.INVISIBLE);
            mUpperCallButton.setClickable(false);
        });
    }

    /**
     * Same flip as hideCallButton; two show calls in a row leave the flag where it started.
     */
    public void showCallButton() {
        mButtonGroupExpanded = !mButtonGroupExpanded;
        runIfDoctor(() -> {
            mUpperCallButton.setVisibility(View.VISIBLE);
            mUpperCallButton.setClickable(true);
        });
    }

    /**
     * Loads one chat: cached messages first, then online history from the last known timetoken,
     * then the next step in the chain, chosen by the archive counters.
     */
    private void loadMessagesFromDb(String channel, String sideChannel, PersonFio companion, String createDate,
                                    String authKey, String publishKey, String subscribeKey, String userId, boolean archiveChat) {
        if (isFragmentAttachedCorrectly()) {
            ArrayList<PSPubnubMessage> result = new ArrayList<>();
            // Without a cache callback the result stays an empty list, and the CreateDate path is
            // used.
            if (mChatCacheCallback != null) {
                result = mChatCacheCallback.getChatHistory(channel, companion, userId, archiveChat);
            }

            // The last cached message's timetoken becomes the history start, so only messages
            // after it are fetched; cached items pass the same de-duplication and consilium filter
            // as live ones.
            if (!result.isEmpty()) {
                setLastTimeStamp(result.get(result.size() - 1).timetoken);
                for (PSPubnubMessage item : result) {
                    if (!checkIsMessageExist(item.timetoken, item.text) && canConsiliumMemberShowMessage(item.messageType)) {
                        mTempChatMessages.add(indexMessage(item, mTempChatMessages));
                    }
                }
            } else {
                // A CreateDate that fails to parse leaves mLastTimeStamp unchanged, so it keeps
                // the previous chat's value or -1.
                SimpleDateFormat mFormat = new SimpleDateFormat(DATE_PATTERN);
                try {
                    Date mTimeStampDate = mFormat.parse(createDate);
                    mLastTimeStamp = mTimeStampDate.getTime() * 10_000L;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Only the archive callbacks advance mCurrentArchiveChatNumber, so this branch alone
            // decides between current and archive history.
            if (mCurrentArchiveChatNumber == mHistoryChatsCount) {
                loadCurrentHistory(channel, companion, getLastTimeStamp(), authKey, publishKey, subscribeKey, userId);
            } else {
                loadArchiveHistory(channel, sideChannel, companion, getLastTimeStamp(), authKey, publishKey, subscribeKey, userId);
            }
        }
    }

    /**
     * Creates the controller only once; later calls reuse it with the channel names it already
     * has.
     */
    private void subscribeToChannel(String channelName, String sideChannel) {
        if (isFragmentAttachedCorrectly()) {
            if (mPubnubController == null) {
                mPubnubController = getApi().Pubnub()
                        .setPublishKey(mChatInfo.PublishKey)
                        .setSubscribeKey(mChatInfo.SubscribeKey)
                        .setAuthKey(mChatInfo.AuthToken)
                        .setSubscribeEvent(mSubscribeEvent);

                mPubnubController.setChannelName(channelName);
                mPubnubController.setSideChannel(sideChannel);
            }

            // A Handler built without a Looper binds to the calling thread's looper, here the main
            // thread from onResume, so messages from the PubNub callbacks are handled on the UI
            // thread.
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
            // The handler is created before subscribing because messages may be delivered as soon
            // as the subscription is active.
            mPubnubController.SubscribeChannel(new String[]{channelName, sideChannel});
        }
    }

    /**
     * Live chat message on the main thread: repeats are dropped by timetoken, then the message is
     * routed by type and author.
     */
    private void handlePubnubMessage(Message msg) {
        PSPubnubMessage message = (PSPubnubMessage) msg.obj;
        // The timetoken check also records a new timetoken, so the same message arriving again is
        // dropped.
        if ((!checkIsMessageExist(message.timetoken, message.text)) && message != null) {
            message.setMyMessage(message.userId.equals(String.valueOf(mChatInfo.UserId)));
            // Own messages of types 100 and 500 are added directly, unless a message with the same
            // id is already shown. A companion's file message is
            // also broadcast by its file guid. Everything else goes through setCompanionName,
            // which returns without adding anything for the current user's id, so own messages of
            // other types are not shown.
            if ((message.messageType == 100 || message.messageType == 500) && message.getMyMessage()) {
                if (PSChatUtils.findPubnbMessage(message.messageId, mResultChatMessages) == null) {
                    addMsgToUI(message);
                }
            } else if (message.messageType == 500 && !message.getMyMessage()) {
                Intent attachFileIntent = new Intent("ru.medotrade.mobile.attachrequestfile");
                attachFileIntent.putExtra("EXTRA_ATTACHED_FILE_GUID", message.text);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(attachFileIntent);
                setCompanionName(message, false, 0);
            } else {
                setCompanionName(message, false, 0);
            }
        }
    }

    /**
     * A side message marks an earlier message as removed, which the adapter draws as type 600.
     */
    private void handlePubnubSideMessage(Message msg) {
        PubnubSideMessage message = (PubnubSideMessage) msg.obj;
        if (message != null) {
            PSPubnubMessage item = PSChatUtils.findPubnbMessage(message.messageId, mResultChatMessages);
            // Only companion messages are changed here; a removed type-500 message also broadcasts
            // its file guid so file lists drop it.
            if (item != null && !item.getMyMessage()) {
                if (item.messageType == 500) {
                    deleteFileFromUI(item.getFileId());
                }
                item.messageType = 600;
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses a different action string from the one mFileDeletedReceiver listens to, so this
     * fragment does not receive its own broadcast; nothing is sent without an activity.
     */
    private void deleteFileFromUI(String fileId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent deleteFileIntent = new Intent("ru.medotrade.mobile.deleterequestfile");
            deleteFileIntent.putExtra("EXTRA_DELETED_FILE_GUID", fileId);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(deleteFileIntent);
        }
    }

    // Индекс собеседника в списке профилей или -1
    private int getIndexCompanion(long compId) {
        int result = -1;

        for (int i = 0; i < mCompanionProfileList.size(); i++) {
            if (mCompanionProfileList.get(i).mId == compId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Passes empty name and avatar, so both are blanked, and null sex, so the sex is left as it
     * was.
     */
    private void doSetCompanion(PSPubnubMessage message, boolean updateOnly, int index) {
        doSetCompanion("", "", null, message, updateOnly, index);
    }

    /**
     * A null argument leaves that field untouched.
     */
    private void doSetCompanion(String companionName, String companionAvatar, Boolean companionSex, PSPubnubMessage message, boolean updateOnly, int index) {
        if (companionName != null) {
            message.setCompanionName(companionName);
        }
        if (companionAvatar != null) {
            message.setCompanionAvatar(companionAvatar);
        }
        if (companionSex != null) {
            message.setCompanionSex(companionSex);
        }

        // updateOnly only redraws the list; otherwise the message is added to the list and saved
        // to the cache.
        if (updateOnly) {
            if (mRecyclerViewAdapter != null) {
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        } else {
            addMsgToUI(message);

            if (mChatCacheCallback != null) {
                mChatCacheCallback.saveChatMessage(message, mRequestId, mChatInfo.Channel);
            }
        }
    }

    /**
     * Runs setCompanionName in update mode over every shown message, so names fill in once a
     * profile arrives; each resolved message triggers its own full redraw.
     */
    private void doRefreshCompanions() {
        for (int i = 0; i < mResultChatMessages.size(); i++) {
            setCompanionName(mResultChatMessages.get(i), true, i);
        }
    }

    /**
     * Fills in the author's name, avatar and sex from the companion profiles, fetching an unknown
     * author's profile once; with updateOnly false, the message is also added to the list.
     */
    private void setCompanionName(PSPubnubMessage msg, boolean updateOnly, int position) {
        // Messages without an author, such as the type-200 notice, get a blank name and avatar.
        if (msg.userId == null || msg.userId.isEmpty()) {
            doSetCompanion(msg, updateOnly, position);
            return;
        }

        // userId must be numeric, since parseLong throws on anything else.
        long userId = Long.parseLong(msg.userId);
        // The current user's own messages are left unchanged and, when not in update mode, are not
        // added.
        if (userId == mChatInfo.UserId) {
            return;
        }

        int index = getIndexCompanion(userId);

        if (index > -1) {
            // настраиваем и добавляем сообщение в список
            String companionName = PSStringUtils.getShortFio(mCompanionProfileList.get(index).mFirstName, mCompanionProfileList.get(index).mMiddleName, mCompanionProfileList.get(index).mLastName);
            doSetCompanion(companionName, mCompanionProfileList.get(index).mAvatarUrl, mCompanionProfileList.get(index).mSex, msg, updateOnly, position);
        } else {
            // If two messages from user 42 arrive before the profile, the first starts the request
            // and waits, and the second is shown with a blank name. When the profile returns, the
            // first is added with its name, and doRefreshCompanions names the second.
            if (!mCompanionLoadingProfileList.contains(userId)) {
                mCompanionLoadingProfileList.add(userId);
                getApi().UserProfile().GetDoctorProfileForPatient(userId, new OnRequestEntityComplete<DoctorProfileForPatientResponse>() {
                    @Override
                    public void OnStart(RHSResponseObject response, AsyncTaskBase asyncTask) {
                    }

                    @Override
                    public void OnSuccess(RHSResponseObject response, DoctorProfileForPatientResponse entity) {
                        super.OnSuccess(response, entity);
                        // A profile with no specializations adds nothing, so the message that
                        // started the request is not shown.
                        if (isFragmentAttachedCorrectly() && entity.DoctorSpecializations != null && entity.DoctorSpecializations.size() > 0) {
                            final ProfileBase item = new ProfileBase() {
                                {
                                    mId = entity.DoctorSpecializations.get(0).PersonId;
                                    mFirstName = entity.FirstName;
                                    mMiddleName = entity.MiddleName;
                                    mLastName = entity.LastName;
                                    mBirthday = entity.Birthday;
                                    mAvatarUrl = entity.AvatarUrl;
                                    mSex = entity.Sex;
                                }
                            };
                            mCompanionProfileList.add(item);
                            String companionName = PSStringUtils.getShortFio(entity.FirstName, entity.MiddleName, entity.LastName);
                            // In update mode the message is already in the list, so only the
                            // refresh below is needed.
                            if (!updateOnly) {
                                doSetCompanion(companionName, item.mAvatarUrl, item.mSex, msg, false, position);
                            }
                            doRefreshCompanions(); // записываем в список мессаджей
                        }
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String errorMessage) {
                        super.OnFail(response, errorMessage);
                        // On failure the message is shown, or redrawn, with a blank name and
                        // avatar and sex set to true; the id stays in the loading list, so it is
                        // not requested again.
                        if (isFragmentAttachedCorrectly()) {
                            doSetCompanion("", "", true, msg, updateOnly, position);
                            PSDialogUtils.doShowErrorFromResult(getContext(), errorMessage);
                        }
                    }
                });
            } else if (!updateOnly) {
                // A profile request for this author is already running, so the message is shown
                // now with a blank name and named later by the refresh.
                doSetCompanion(msg, false, position);
            }
        }
    }

    /**
     * The activity must implement CheckPermissionsAction. Each button only asks it for permission
     * with its own request code, while onGalleryClick, onCameraClick and onFolderClick are the
     * public entry points that open the pickers.
     */
    private void initFileDialog() {
        final CheckPermissionsAction checkPermissionsAction = ((CheckPermissionsAction) getActivity());
        mSheetDialogFragment = PSBottomSheetDialog.getInstance();

        // Add buttons in BottomDialog
        mSheetDialogFragment.addButton(getActivity(), "BUTTON_GALLERY", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAction.doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1282);
            }
        });

        mSheetDialogFragment.addButton(getActivity(), "BUTTON_CAMERA", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAction.doCheckPermission(PSConstantsPermission.getListPermissionsStorageCamera(), 1277);
            }
        });

        mSheetDialogFragment.addButton(getActivity(), "BUTTON_FILES", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAction.doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1281);
            }
        });
    }

    /**
     * initFileDialog must have run, which onViewCreated ensures.
     */
    public void showFileDialog() {
        if (isFragmentAttachedCorrectly()) {
            mSheetDialogFragment.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Removes the adapter's selected message by publishing its id and timetoken on the side
     * channel; the adapter must have a selected item.
     */
    private void deleteMessage() {
        if (mRecyclerViewAdapter != null) {
            final PSPubnubMessage message = mRecyclerViewAdapter.getSelectedItem();
            final int oldMessageType = message.messageType;
            if (mPubnubController != null) {
                PubnubSideMessage pubnubSideMessage = new PubnubSideMessage(message.messageId, message.timetoken, 10);
                mPubnubController.Publish(mChatInfo.SideChannel, pubnubSideMessage, new PubnubOnRequestComplete() {
                    @Override
                    public void OnSuccess(PNPublishResult publishResult) {
                        super.OnSuccess(publishResult);

                        if (oldMessageType == 500) {
                            deleteFile(message.getFileId());
                        }

                        // The type is changed only after a successful publish, and a file message
                        // also has its file deleted on the server first.
                        message.messageType = 600;
                        mRecyclerViewAdapter.notifyItemChanged(mRecyclerViewAdapter.getSelectedPosition());
                        mRecyclerViewAdapter.clearSelection();
                    }

                    @Override
                    public void OnFail(PNStatus pnStatus, PNErrorData errorData) {
                        super.OnFail(pnStatus, errorData);
                        // Restores the type read before publishing and redraws the selected row.
                        message.messageType = oldMessageType;
                        mRecyclerViewAdapter.notifyItemChanged(mRecyclerViewAdapter.getSelectedPosition());
                    }
                });
            }
        }
    }

    /**
     * Deletes the file on the server and then broadcasts its guid to other screens; a null guid
     * does nothing, and a failure shows nothing.
     */
    private void deleteFile(final String fileId) {
        if (fileId == null) return;
        getApi().File().Delete(FileController.getClient(), fileId, new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                super.OnSuccess(response);
                deleteFileFromUI(fileId);
            }

            @Override
            public void OnFail(RHSResponseObject response, String errorMessage) {
                super.OnFail(response, errorMessage);
            }
        });
    }

    /**
     * Has a side effect: a timetoken not yet seen is recorded, so the first call returns false and
     * a second call with the same timetoken returns true. Text is stored but never compared, and a
     * null text is stored as null, so that timetoken is treated as new again.
     */
    private boolean checkIsMessageExist(Long timetoken, String message) {
        if (mMessageIds.get(timetoken) == null) {
            mMessageIds.put(timetoken, message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Invited consilium members do not see types 300 and 400, the call notices that
     * sendNotification publishes; everyone else sees every type.
     */
    private boolean canConsiliumMemberShowMessage(int messageType) {
        if (!mIsConsiliumInvitedMember) {
            return true;
        }
        if (messageType == 300
                || messageType == 400) {
            return false;
        }

        return true;
    }

    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback (final List<PSPubnubMessage> people) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                // A header goes on the first row and wherever a row's date text differs from the
                // row before; Objects.equals keeps two null badges from counting as a change.
                return position == 0
                        || position > 0
                        && position < people.size() && !Objects.equals(getDateBadgeString(people, position),
                        getDateBadgeString(people, position - 1));
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                return getDateBadgeString(people, position);
            }
        };
    }

    /**
     * Returns null for an out-of-range position or a zero timetoken, so such rows get no header
     * text. Today's messages get the capitalized "today" string, and older ones a "dd MMMM yyyy"
     * date.
     */
    private String getDateBadgeString(List<PSPubnubMessage> people, int position) {
        if (people != null && people.size() > position && position >= 0) {
            long stamp = people.get(position).getTimeToken();
            if (stamp == 0) {
                return null;
            }
            if (PSDateUtils.isTodayTimestampPubnub(stamp)) {
                return PSStringUtils.setInitCap(getString(R.string.today), false);
            } else {
                return PSDateUtils.toStringFormatFromPubnub(people.get(position).getTimeToken(), "dd MMMM yyyy");
            }
        } else {
            return null;
        }
    }

    /**
     * Fetches current-chat history after timeStamp, stages new messages, then fetches removals;
     * mLoading stays set until OnComplete or OnFail.
     */
    private void loadCurrentHistory(final String channelName, final PersonFio companion, final long timeStamp, final String authKey,
                                    final String publishKey, String subscribeKey, final String userId) {
        mLoading = true;
        mPubnubController
                .setPublishKey(publishKey)
                .setSubscribeKey(subscribeKey)
                .setAuthKey(authKey)
                .History(channelName, timeStamp, new PubnubOnEntityComplete<PubnubHistory>() {

                    @Override
                    public void OnStart(Context context) {
                    }

                    @Override
                    public void OnSuccess(Object result, PubnubHistory entity) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnSuccess(result, entity);
                            if (entity.messages.size() > 0) {
                                if (mChatCacheCallback != null) {
                                    mChatCacheCallback.saveChatHistory(entity.messages, mRequestId, channelName);
                                }
                                // With a null companion the page is cached and the timestamp
                                // advances, but no messages are staged.
                                if (companion != null) {
                                    for (PSPubnubMessage msg : entity.messages) {
                                        msg.setCompanionName(PSStringUtils.getShortFio(companion.FirstName, companion.MiddleName, companion.LastName));
                                        msg.setMyMessage(msg.userId.equals(userId));
                                        if (!checkIsMessageExist(msg.timetoken, msg.text) && canConsiliumMemberShowMessage(msg.messageType)) {
                                            mTempChatMessages.add(indexMessage(msg, mTempChatMessages));
                                        }
                                    }
                                    indexMessages(mTempChatMessages);
                                }
                                // The last message of the page becomes the next start point, so a
                                // resubscribe asks only for later messages.
                                setLastTimeStamp(entity.messages.get(entity.messages.size() - 1).timetoken);
                            }

                            // With nothing staged, no removals are fetched and the preloader is
                            // closed here instead of in addPubnubMessages.
                            if (mTempChatMessages.size() > 0) {
                                loadCurrentRemovedMessages();
                            } else {
                                RHSJavaApi.getPreloader().die();
                            }
                        }
                    }

                    @Override
                    public void OnFail(PNStatus status, PNErrorData error) {
                        // A failure still shows whatever was staged, for example from the cache or
                        // earlier archives, and marks the chat as loaded.
                        if (isFragmentAttachedCorrectly()) {
                            super.OnFail(status, error);
                            mLoading = false;
                            mLoaded = true;
                            if (mTempChatMessages.size() > 0) {
                                loadCurrentRemovedMessages();
                            } else {
                                RHSJavaApi.getPreloader().die();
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
     * Fetches removals from the current side channel and merges them into the staged list with
     * unionPubnubMessages; success and failure both continue to addPubnubMessages.
     */
    private void loadCurrentRemovedMessages() {
        mPubnubController.SideHistory(mChatInfo.SideChannel, new PubnubOnEntityComplete<PubnubSideHistory>() {
            @Override
            public void OnSuccess(Object result, PubnubSideHistory entity) {
                super.OnSuccess(result, entity);
                if (entity.messages.size() > 0) {
                    mTempChatMessages = PSChatUtils.unionPubnubMessages(mTempChatMessages, entity.messages);
                }
                addPubnubMessages();
            }

            @Override
            public void OnFail(PNStatus status, PNErrorData error) {
                super.OnFail(status, error);
                addPubnubMessages();
            }
        });
    }

    /**
     * Moves staged messages into the shown list. With nothing staged it does nothing, not even
     * closing the preloader.
     */
    private void addPubnubMessages() {
        if (mTempChatMessages != null && mTempChatMessages.size() > 0) {
            if (mResultChatMessages == null){
                mResultChatMessages = new ArrayList<>();
            }

            mResultChatMessages.addAll(mTempChatMessages);
            // The whole list is reindexed, because appended messages change the author runs at the
            // join.
            indexMessages(mResultChatMessages);
            mRecyclerViewAdapter.notifyDataSetChanged();
            mLinearLayoutManager.scrollToPosition(mResultChatMessages.size() - 1);
            mTempChatMessages.clear();
            doRefreshCompanions();
            RHSJavaApi.getPreloader().die();
        }
    }

    /**
     * Sets each type-100 or type-500 message's companion index and avatar flag in one pass. The
     * index goes up each time the author changes. The avatar shows when the author changes, when
     * the own/other flag flips, or after a message of another type. For A, A, B, a type-200
     * notice, then B: indexes 0, 0, 1, -, 1 and avatars yes, no, yes, -, yes.
     */
    private void indexMessages(ArrayList<PSPubnubMessage> messageList) {
        String prevUserId = "";
        int counter = -1;
        boolean isMyName = false;
        boolean needDisplayName = false;
        for (int i = 0; i < messageList.size(); i++) {
            PSPubnubMessage message = messageList.get(i);
            if (message.messageType == 500 || message.messageType == 100) {
                // Выясняем, надо это сообщение подсвечивать именем
                // если разной авторство соседних сообщений - подсвечиваем имя
                if (i == 0 && !message.getMyMessage()) {
                    // подставляем имя компаньона, только если первое сообщение не от тебя, иначе не подставляем имя вообще
                    needDisplayName = true;
                }

                if (isMyName != message.getMyMessage()) {
                    needDisplayName = true;
                }

                boolean showAvatar = true;
                // prevUserId starts empty, so the first counted message always starts a new author
                // run at index 0.
                if (prevUserId.equalsIgnoreCase(message.userId)) {
                    // пользователи совпадают - красить имя больше не надо
                    showAvatar = needDisplayName;
                } else {
                    // пользователи не совпали - красить имя
                    counter++;
                    prevUserId = message.userId;
                }

                message.setCompanionIndex(counter);
                message.setShowAvatar(showAvatar);

                // Запоминаем авторство для сравнения со следующим сообщением

                isMyName = message.getMyMessage();
                needDisplayName = false;
            } else {
                needDisplayName = true;
            }
        }
    }

    /**
     * Scans backwards from the end, skipping any entry with the same messageId, to set one new
     * message's flags without reindexing the whole list.
     */
    private PSPubnubMessage indexMessage(PSPubnubMessage message, ArrayList<PSPubnubMessage> messages){
        Boolean isMyName = null;
        int companionIndex = -1;
        for (int i = messages.size() - 1; i >=0; i--) {
            PSPubnubMessage item = messages.get(i);
            if (Objects.equals(message.messageId, item.messageId)) {
                continue;
            }
            if(isMyName == null){
                // The nearest other message decides the avatar: it shows if that message is not
                // type 100 or 500 or has a different author. With nothing else in the list, it
                // shows.
                isMyName = (item.messageType != 500 && item.messageType != 100) || !Objects.equals(message.userId, item.userId);
            }
            if (!message.getMyMessage()) {
                if (item.messageType != 500 && item.messageType != 100 || item.getMyMessage()) {
                    continue;
                }
                companionIndex = item.getCompanionIndex();
                // A companion message takes the index of the nearest companion type-100 or
                // type-500 message, plus one if that author differs; for example, after user 7 at
                // index 2, a message from user 9 gets 3. With none found it gets 0, and own
                // messages keep their index.
                if(!Objects.equals(message.userId, item.userId)){
                    companionIndex++;
                }
                break;
            }
        }
        if(isMyName == null){
            isMyName = true;
        }
        if (!message.getMyMessage()) {
            message.setCompanionIndex(companionIndex != -1 ? companionIndex : 0);
        }
        message.setShowAvatar(isMyName);

        return message;
    }

    /**
     * Like loadCurrentHistory for one archived chat, but its messages are flagged as archived and
     * the chain always continues; mLoading is not cleared here.
     */
    private void loadArchiveHistory(final String channelName, final String sideChannelName, final PersonFio companion,
                                    final long timeStamp, final String authKey, final String publishKey, String subscribeKey, final String userId) {

        mLoading = true;
        mPubnubController
                .setPublishKey(publishKey)
                .setSubscribeKey(subscribeKey)
                .setAuthKey(authKey)
                .History(channelName, timeStamp, new PubnubOnEntityComplete<PubnubHistory>() {

                    @Override
                    public void OnStart(Context context) {
                    }

                    @Override
                    public void OnSuccess(Object result, PubnubHistory entity) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnSuccess(result, entity);

                            if (entity.messages.size() > 0) {
                                if (mChatCacheCallback != null) {
                                    mChatCacheCallback.saveChatHistory(entity.messages, mRequestId, channelName);
                                }
                                if (companion != null) {
                                    for (PSPubnubMessage msg : entity.messages) {
                                        msg.setCompanionName(PSStringUtils.getShortFio(companion.FirstName, companion.MiddleName, companion.LastName));
                                        msg.setMyMessage(msg.userId.equals(userId));
                                        // The archive flag travels with the message into the shown
                                        // list.
                                        msg.setArchiveMessage(true);
                                        if (!checkIsMessageExist(msg.timetoken, msg.text) && canConsiliumMemberShowMessage(msg.messageType)) {
                                            mTempChatMessages.add(indexMessage(msg, mTempChatMessages));
                                        }
                                    }
                                }
                                // Unlike the current-history path, the staged list is reindexed
                                // even when companion is null.
                                indexMessages(mTempChatMessages);
                                setLastTimeStamp(entity.messages.get(entity.messages.size() - 1).timetoken);
                            }

                            if (mTempChatMessages.size() > 1) {
                                mLinearLayoutManager.scrollToPosition(mTempChatMessages.size() - 1);
                            }
                            // The number is raised before the side-history step, so loadNextChat
                            // asks for the next archive.
                            mCurrentArchiveChatNumber++;
                            loadArchiveRemovedMessages(sideChannelName);
                        }
                    }

                    @Override
                    public void OnFail(PNStatus status, PNErrorData error) {
                        if (isFragmentAttachedCorrectly()) {
                            super.OnFail(status, error);
                            // A failure closes the preloader, but the chain still moves on to the
                            // next chat.
                            RHSJavaApi.getPreloader().die();
                            mCurrentArchiveChatNumber++;
                            loadArchiveRemovedMessages(sideChannelName);
                        }
                    }
                });
    }

    /**
     * Success and failure both call loadNextChat, so a missing side history never stops the chain.
     */
    private void loadArchiveRemovedMessages(String archiveSideChannel) {
        mPubnubController.SideHistory(archiveSideChannel, new PubnubOnEntityComplete<PubnubSideHistory>() {
            @Override
            public void OnSuccess(Object result, PubnubSideHistory entity) {
                super.OnSuccess(result, entity);
                if (entity.messages.size() > 0) {
                    mTempChatMessages = PSChatUtils.unionPubnubMessages(mTempChatMessages, entity.messages);
                }
                loadNextChat();
            }

            @Override
            public void OnFail(PNStatus status, PNErrorData error) {
                super.OnFail(status, error);
                loadNextChat();
            }
        });
    }

    /**
     * Loads the archive at mCurrentArchiveChatNumber; once the index passes the last archive, get
     * throws, and the catch loads the current chat with mCompanionName and mUserId.
     */
    private void loadNextChat() {
        try {
            ArchivedChats archiveChat = mChatInfo.ArchivedChats.get(mCurrentArchiveChatNumber);
            String channelName = archiveChat.Channel;
            String sideChannelName = archiveChat.SideChannel;
            PersonFio companion = archiveChat.CompanionName;
            String authKey = archiveChat.AuthToken;
            String publishKey = mChatInfo.PublishKey;
            String subscribeKey = mChatInfo.SubscribeKey;
            String userId = String.valueOf(archiveChat.UserId);
            loadMessagesFromDb(channelName, sideChannelName, companion, archiveChat.CreateDate, authKey, publishKey, subscribeKey, userId, true);
        } catch (IndexOutOfBoundsException e) {
            String channelName = mChatInfo.Channel;
            String sideChannelName = mChatInfo.SideChannel;
            PersonFio companion = mCompanionName;
            String authKey = mChatInfo.AuthToken;
            String publishKey = mChatInfo.PublishKey;
            String subscribeKey = mChatInfo.SubscribeKey;
            loadMessagesFromDb(channelName, sideChannelName, companion, mChatInfo.CreateDate, authKey, publishKey, subscribeKey, mUserId, false);
        }
    }

    /**
     * Adds one message to the shown list with its index and avatar flags and scrolls to it;
     * invited consilium members never get types 300 and 400. Without an adapter, the message is
     * still added to the list.
     */
    private void addMsgToUI(PSPubnubMessage msg) {
        if (canConsiliumMemberShowMessage(msg.messageType)) {
            mResultChatMessages.add(indexMessage(msg, mResultChatMessages));
            if (mRecyclerViewAdapter != null) {
                mRecyclerViewAdapter.notifyItemInserted(mResultChatMessages.size() - 1);
                mLinearLayoutManager.scrollToPosition(mResultChatMessages.size() - 1);
            }
        }
    }

    /**
     * Copies the file view's data into the message at position and marks it loaded; only an empty
     * list is guarded against, so position must be in range.
     */
    private void updateMessageInAdapter(PSFileView file, int position) {
        if (mResultChatMessages.size() > 0) {
            PSPubnubMessage item = mResultChatMessages.get(position);
            item.setFilePreview(file.getPreviewDrawable());
            item.setFile(file.getFile());
            item.setExtension(file.getFileExtension());
            item.setFileName(file.getFileName());
            item.setFileDate(file.getFileDate());
            item.setFileId(file.getFileGuid());
            item.setFileSize(file.getFileSize());
            item.setMimeType(file.getMimeType());
            item.setDeleted(false);
            item.setLoaded(true);
            item.setLoading(false);
        }
    }

    /**
     * Marks every message carrying the broadcast guid as deleted; broadcasts with an empty or
     * missing guid are ignored.
     */
    private BroadcastReceiver mFileDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileGuid = intent.getStringExtra("EXTRA_DELETED_FILE_GUID");
            if (fileGuid != null && !fileGuid.isEmpty()) {
                markFileAsDeleted(fileGuid);
            }
        }
    };

    /**
     * Acts only when both the guid and the new name are present and non-empty.
     */
    private BroadcastReceiver mFileUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileGuid = intent.getStringExtra("EXTRA_UPDATED_FILE_GUID");
            String fileName = intent.getStringExtra("EXTRA_UPDATED_FILE_NAME");
            if (fileGuid != null && !fileGuid.isEmpty() && fileName != null && !fileName.isEmpty()) {
                renameFile(fileGuid, fileName);
            }
        }
    };

    /**
     * The same guid can appear in several type-500 messages, so the whole list is scanned; each
     * match gets the current time as its deletion date and its row redrawn.
     */
    private void markFileAsDeleted(String fileGuid) {
        if (mResultChatMessages != null && mResultChatMessages.size() > 0) {
            for (int i = 0; i < mResultChatMessages.size(); i++) {
               PSPubnubMessage msg = mResultChatMessages.get(i);
                if (msg != null && msg.messageType == 500
                        && msg.getFileId() != null && !msg.getFileId().isEmpty() && msg.getFileId().equals(fileGuid)) {
                    msg.setDeleted(true);
                    msg.setDeleteDate(PSDateUtils.calendarToDateStringWithTimeNoYear(Calendar.getInstance()));
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Renames every type-500 message with the guid and redraws each changed row.
     */
    private void renameFile(String fileGuid, String newFileName) {
        if (mResultChatMessages != null && mResultChatMessages.size() > 0) {
            for (int i = 0; i < mResultChatMessages.size(); i++) {
                PSPubnubMessage msg = mResultChatMessages.get(i);
                if (msg != null && msg.messageType == 500
                        && msg.getFileId() != null && !msg.getFileId().isEmpty() && msg.getFileId().equals(fileGuid)) {
                    msg.setFileName(newFileName);
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Pushes the companion through the API; the request's OnStart also closes any open preloader.
     */
    private void sendPushMessage(){
        if(isFragmentAttachedCorrectly())
            getApi().Chat().PushRequestCompanion(mRequestId, new OnRequestComplete() {
                @Override
                public void OnStart(RHSResponseObject response, AsyncTaskBase asyncTask) {
                    if(isFragmentAttachedCorrectly()){
                        RHSJavaApi.getPreloader().dismiss();
                    }
                }
            });
    }

    /**
     * Builds the callbacks the controller uses; they run only after subscribeToChannel has passed
     * this object to a controller.
     */
    private void initPubnubSubscribeEvent() {
        mSubscribeEvent = new PubnubSubscribeEvent() {
            @Override
            public void onSubscribe() {
                super.onSubscribe();

                // The first subscription does a full load. Later ones, and any subscription that
                // comes while a load is still running, fetch current history from mLastTimeStamp.
                if (!mLoaded && !mLoading) {
                    loadData();
                } else {
                    loadCurrentHistory(mChatInfo.Channel, mCompanionName, mLastTimeStamp, mChatInfo.AuthToken, mChatInfo.PublishKey, mChatInfo.SubscribeKey, mUserId);
                }
            }

            @Override
            public void onUnsubscribe() {
                super.onUnsubscribe();

                // Saves the newest shown timetoken so the next onSubscribe resumes from it; a
                // message without a timetoken leaves the old value.
                if (mResultChatMessages != null && mResultChatMessages.size() > 0) {
                    PubnubMessage latestMessage = mResultChatMessages.get(mResultChatMessages.size() - 1);
                    if (latestMessage.timetoken != null) {
                        mLastTimeStamp = latestMessage.timetoken;
                    }
                }
            }

            @Override
            public void onMessageReceived(PSPubnubMessage msg) {
                if (isFragmentAttachedCorrectly()) {
                    // Both kinds of message go to the main thread with what 1 and are told apart
                    // by their class in handleMessage.
                    Message message = mRecievedMessageHandler.obtainMessage(1, msg);
                    mRecievedMessageHandler.sendMessage(message);
                    if(mChatEventListener != null){
                        mChatEventListener.OnMessageReceived();
                    }
                }
            }

            @Override
            public void onSideMessageReceived(PubnubSideMessage msg) {
                super.onSideMessageReceived(msg);
                if (isFragmentAttachedCorrectly()) {
                    Message message = mRecievedMessageHandler.obtainMessage(1, msg);
                    mRecievedMessageHandler.sendMessage(message);
                    if(mChatEventListener != null){
                        mChatEventListener.OnMessageReceived();
                    }
                }
            }
        };
    }

    private void showErrorAlert() {
        new PSPickerDialog.Builder(getContext())
                .withOkButton(getResources().getString(R.string.ok), null)
                .withText(getString(R.string.chat_toolbar_no_connection), true)
                .withoutCancelButton()
                .build()
                .show();
    }

    /**
     * Creates the API lazily from the Application, which must implement RHSApiProvider; returns
     * null while no activity is attached.
     */
    private RHSJavaApi getApi() {
        if (mApi == null) {
            Activity activity = getActivity();
            if (activity != null) {
                mApi = ((RHSApiProvider) activity.getApplication()).getApi(getActivity());
            }
        }
        return mApi;
    }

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

        // called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

    };

    /**
     * Runs the runnable only when the configured app type is not the patient-app value, and
     * ignores a null runnable; getAppType must not return null.
     */
    private void runIfDoctor(Runnable runnable) {
        if (!RHSConfiguration.getAppType().contentEquals("patientApp") && runnable != null) {
            runnable.run();
        }
    }
}
