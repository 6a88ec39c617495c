package ru.zalmevia.mobile.patient.api.RHSControllers;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.endpoints.History;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.presence.PNSetStateResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubBaseEvent;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubOnEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubOnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubSubscribeEvent;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubBaseMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubHistory;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideHistory;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubStatus;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

/**
 * Wraps one PubNub client with one shared SubscribeCallback. Live messages are routed by channel
 * name to a main channel and a side channel, and history and publish results are forwarded to the
 * RHS event listeners.
 */
public class PubnubController {

    private String mChannelName;
    private RHSConfiguration mRHSConfiguration;
    private PubNub mPubnub;
    private PNConfiguration mPubnubConfiguration;
    private PubnubSubscribeEvent mSubscribeEvent;
    private String mSideChannel;
    /**
     * Static, so the key is shared by every instance. The constructor reads it, so a key set
     * before construction is applied to the new client.
     */
    public static String sAuthKey;

    public PubnubController(RHSConfiguration rhsConfiguration) {
        mRHSConfiguration = rhsConfiguration;
        mRHSConfiguration.getPubnub();
        mPubnubConfiguration = new PNConfiguration();
        // Null here if setAuthKey was never called on any instance.
        mPubnubConfiguration.setAuthKey(getAuthKey());
        mPubnub = new PubNub(mPubnubConfiguration);
    }

    /**
     * this method set and subscribe listener
     * @param subscribeEvent - listener
     */
    public PubnubController setSubscribeEvent(PubnubSubscribeEvent subscribeEvent) {
        mSubscribeEvent = subscribeEvent;
        // mSubscribeCallback is registered once; it is removed only by removeListener (when an
        // event is set) or by onDestroy.
        mPubnub.removeListener(mSubscribeCallback);
        mPubnub.addListener(mSubscribeCallback);
        return this;
    }

    private SubscribeCallback mSubscribeCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            // Both disconnect and timeout categories trigger a reconnect. The checks are
            // independent and do not stop the operation switch below from running.
            if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                // This event happens when radio / connectivity is lost
                mPubnub.reconnect();
            }

            if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                // PNTimeoutCategory indicates a temporary interruption in network connectivity.
                mPubnub.reconnect();
            }

            switch (status.getOperation()) {
                // Handle channel subscription.
                case PNSubscribeOperation: {
                    // Only subscribe statuses without an error report onSubscribe. Access denied
                    // is not retried: the client has stopped subscribing, and the same auth key
                    // would be denied again.
                    PubnubSubscribeEvent event = mSubscribeEvent;
                    if (!status.isError()) {
                        if (event != null) {
                            event.onSubscribe();
                        }
                    }
                    break;
                }
                case PNUnsubscribeOperation: {
                    PubnubSubscribeEvent event = mSubscribeEvent;
                    if (event != null) {
                        event.onUnsubscribe();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            JsonElement pubnubMessage = message.getMessage();
            PubnubSubscribeEvent event = mSubscribeEvent;
            if (pubnubMessage != null) {
                // The main channel is checked first, so if both names are equal the side handler
                // never fires. Messages on any other channel, or with a null payload, are dropped.
                if (mChannelName != null && message.getChannel().equals(mChannelName)) {
                    PSPubnubMessage pubnubLiveMessage = new PSPubnubMessage(pubnubMessage.toString());
                    // The live message carries the PubNub timetoken so it can be ordered against
                    // history entries.
                    pubnubLiveMessage.timetoken = message.getTimetoken();
                    if (event != null) {
                        event.onMessageReceived(pubnubLiveMessage);
                    }
                } else if (mSideChannel != null && message.getChannel().equals(mSideChannel)) {
                    PubnubSideMessage sideMessage = new PubnubSideMessage(pubnubMessage.toString());
                    if (event != null) {
                        event.onSideMessageReceived(sideMessage);
                    }
                }
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult pnPresenceEventResult) {

        }
    };

    /**
     * You can set default configuration in this time, auth key is used as uuid too
     * @param authKey - auth key
     * @param presenceTimeout - presence timeout
     * @param presenceIntervalTimeout - presence interval timeout
     */
    public void setupConfiguration(String authKey, int presenceTimeout, int presenceIntervalTimeout) {
        // The auth key doubles as the uuid.
        setupConfiguration(authKey, authKey, presenceTimeout, presenceIntervalTimeout);
    }

    /**
     * You can change default configuration
     * @param authKey - auth key
     * @param uuid uuid
     * @param presenceTimeout - presence timeout
     * @param presenceIntervalTimeout - presence interval timeout
     */
    public void setupConfiguration(String authKey, String uuid, int presenceTimeout, int presenceIntervalTimeout) {
        PNConfiguration configuration = mPubnub.getConfiguration();
        configuration.setAuthKey(authKey);
        configuration.setUuid(uuid);
        configuration.setPresenceTimeoutWithCustomInterval(presenceTimeout, presenceIntervalTimeout);
    }

    /**
     * We get default configuration for edit him (if we need it to do)
     * @return default configuration
     */
    public PNConfiguration getConfiguration() {
        // Returns the object created in the constructor; null after onDestroy has run.
        return mPubnubConfiguration;
    }

    /**
     * set publish key
     * @param publishKey publish key
     */
    public PubnubController setPublishKey(String publishKey) {
        mPubnub.getConfiguration().setPublishKey(publishKey);
        // mPubnubConfiguration can be null after onDestroy, so only the client's live
        // configuration is updated then.
        if (mPubnubConfiguration != null) {
            mPubnubConfiguration.setPublishKey(publishKey);
        }
        return this;
    }

    /**
     * set subscribe key
     * @param subscribeKey subscribe key
     */
    public PubnubController setSubscribeKey(String subscribeKey) {
        mPubnub.getConfiguration().setSubscribeKey(subscribeKey);
        if (mPubnubConfiguration != null) {
            mPubnubConfiguration.setSubscribeKey(subscribeKey);
        }
        return this;
    }

    /**
     * set auth key
     * @param authKey auth key
     */
    public PubnubController setAuthKey(String authKey) {
        // Writing the static field changes getAuthKey for every instance and the key used by
        // controllers created later.
        sAuthKey = authKey;
        mPubnub.getConfiguration().setAuthKey(sAuthKey);
        if (mPubnubConfiguration != null) {
            mPubnubConfiguration.setAuthKey(sAuthKey);
        }
        return this;
    }

    public String getAuthKey() {
        return sAuthKey;
    }

    /**
     * set channel name
     * @param channelName name
     */
    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    /**
     * set side channel name
     * @param channelName name
     */
    public void setSideChannel(String channelName) {
        mSideChannel = channelName;
    }

    /**
     * get history from channel
     * @param channelName channel name
     * @param startTimeToken start history message time
     * @param endTimeToken end history message time
     * @param onHistoryComplete listener call when complete history loading
     */
    public void History(final String channelName, final long startTimeToken, final long endTimeToken, final PubnubOnEntityComplete<PubnubHistory> onHistoryComplete) {
        // Callback order: OnStart first; on success OnComplete then OnSuccess; on error only
        // OnFail, with no OnComplete.
        callStart(onHistoryComplete);
        mPubnub.history()
                .channel(channelName)
                .start(startTimeToken)
                .end(endTimeToken)
                .reverse(true)
                .includeTimetoken(true).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                if (status.isError()) {
                    callFail(status, onHistoryComplete);
                } else {
                    PubnubHistory pubnubHistory = new PubnubHistory(result);
                    callComplete(onHistoryComplete);
                    callSuccess(result, pubnubHistory, onHistoryComplete);
                }
            }
        });
    }

    /**
     * this method gets all next messages from history
     * @param channelName channel name from what we get history
     * @param startTimeToken start message time
     * @param onHistoryComplete listener
     */
    public void History(final String channelName, final long startTimeToken, final PubnubOnEntityComplete<PubnubHistory> onHistoryComplete) {
        callStart(onHistoryComplete);
        // This builder is reused for every page; loadAllHistoryMessages overwrites its start value
        // on each call.
        History mHistoryRequest = mPubnub.history()
                .channel(channelName)
                .start(startTimeToken)
                .reverse(true)
                .includeTimetoken(true);
        // Empty accumulator; its startTimeToken stays null until the first page arrives.
        PubnubHistory pubnubHistory = new PubnubHistory();
        loadAllHistoryMessages(mHistoryRequest, startTimeToken, pubnubHistory, onHistoryComplete);
    }

    /**
     * get history from side channel
     * @param channelName side channel name
     * @param onHistoryComplete listener
     */
    public void SideHistory(final String channelName, final PubnubOnEntityComplete<PubnubSideHistory> onHistoryComplete) {
        callStart(onHistoryComplete);
        mPubnub.history()
                .channel(channelName)
                .reverse(true)
                .includeTimetoken(true).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                if (status.isError()) {
                    callFail(status, onHistoryComplete);
                } else {
                    PubnubSideHistory pubnubHistory = new PubnubSideHistory(result);
                    // OnComplete is called before OnSuccess here as well.
                    callComplete(onHistoryComplete);
                    callSuccess(result, pubnubHistory, onHistoryComplete);
                }
            }
        });
    }

    /**
     * publish message
     * @param channelName channel name in what we should publish
     * @param messageToSend message should to send
     * @param onRequestComplete listener
     */
    public void Publish(final String channelName, PubnubBaseMessage messageToSend, final PubnubOnRequestComplete onRequestComplete) {
        mPubnub.publish()
                .channel(channelName)
                .message(messageToSend)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (status.isError()) {
                            callFail(status, onRequestComplete);
                        } else {
                            callSuccess(result, onRequestComplete);
                        }
                    }
                });
    }

    /**
     * this may subscribe to channel
     * @param channelName channel name
     */
    public void SubscribeChannel(String channelName) {
        // A single channel is wrapped in a one-element list.
        mPubnub.subscribe().channels(Arrays.asList(channelName)).execute();
    }

    /**
     * this may subscribe to list of channels
     * @param channelName list of channels
     */
    public void SubscribeChannel(String[] channelName) {
        mPubnub.subscribe().channels(Arrays.asList(channelName)).execute();
    }

    /**
     * this may unsubscribe to channel
     * @param channelName channel name
     */
    public void UnsubscribeChannel(String channelName) {
        mPubnub.unsubscribe().channels(Arrays.asList(channelName)).execute();
    }

    /**
     * this may unsubscribe to list of channels
     * @param channelName list of channels
     */
    public void UnsubscribeChannel(String[] channelName) {
        mPubnub.unsubscribe().channels(Arrays.asList(channelName)).execute();
    }

    /**
     * this we may use if we want to unsubscribe from all channels
     */
    public void UnsubscribeAll() {
        mPubnub.unsubscribeAll();
    }

    /**
     * use this for set presence status/value
     * @param channelName channel name
     * @param presenceValue presence value
     */
    public void setPresenceStatus(String channelName, long presenceValue) {
        // The callback ignores its result, so a failed state update is not reported to callers.
        mPubnub.setPresenceState().channels(Arrays.asList(channelName))
                .state(new PubnubStatus(presenceValue))
                .async(new PNCallback<PNSetStateResult>() {
                    @Override
                    public void onResponse(PNSetStateResult result, PNStatus status) {
                    }
                });
    }

    /**
     * remove listener
     */
    public void removeListener() {
        // Does nothing when no event is set. It clears the event before removing the shared
        // callback.
        if (mSubscribeEvent != null) {
            mSubscribeEvent = null;
            mPubnub.removeListener(mSubscribeCallback);
        }
    }

    /**
     * call it in onDestroy method
     */
    public void onDestroy() {
        // Cleanup runs on an AsyncTask background thread. It removes the listener, unsubscribes
        // from all channels, shuts the client down and clears references.
        new DestroyPubnubInstance().execute();
    }

    private class DestroyPubnubInstance extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            mPubnub.removeListener(mSubscribeCallback);
            mPubnub.unsubscribeAll();
            mPubnub.destroy();
            mSubscribeCallback = null;
            mPubnubConfiguration = null;
            mSubscribeEvent = null;
            return null;
        }
    }

    /**
     * Pages through history recursively. Each page's endTimeToken becomes the next request's
     * start; for example, a page ending at 1500 leads to a request starting at 1500. An error on
     * any page calls OnFail, and the messages gathered so far are never delivered.
     */
    private void loadAllHistoryMessages(final History mHistoryRequest, final Long startTokenTime, final PubnubHistory pubnubHistory, final PubnubOnEntityComplete<PubnubHistory> onHistoryComplete) {
        mHistoryRequest.start(startTokenTime).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                if (status.isError()) {
                    callFail(status, onHistoryComplete);
                } else {
                    PubnubHistory history = new PubnubHistory(result);
                    // Only the first page sets the overall start token.
                    if (pubnubHistory.startTimeToken == null) {
                        pubnubHistory.startTimeToken = result.getStartTimetoken();
                    }
                    for (PSPubnubMessage messageAll : history.messages) {
                        pubnubHistory.messages.add(messageAll);
                    }
                    // an end time token of 0 means there are no more pages
                    if (history.endTimeToken == 0L) {
                        callComplete(onHistoryComplete);
                        callSuccess(result, pubnubHistory, onHistoryComplete);
                    } else {
                        // Stores the page end as the running end token and passes it as the next
                        // start.
                        pubnubHistory.endTimeToken = history.endTimeToken;
                        loadAllHistoryMessages(mHistoryRequest, pubnubHistory.endTimeToken, pubnubHistory, onHistoryComplete);
                    }
                }
            }
        });
    }

    /**
     * All callback helpers accept a null listener and then do nothing.
     */
    private <T extends ResponseModelBase> void callSuccess(PNHistoryResult result, T pubnubHistory, PubnubOnEntityComplete<T> onHistoryComplete) {
        if (onHistoryComplete != null) {
            onHistoryComplete.OnSuccess(result, pubnubHistory);
        }
    }

    private <T extends ResponseModelBase> void callSuccess(PubNub pubNub, T pubnubHistory, PubnubOnEntityComplete<T> onHistoryComplete) {
        if (onHistoryComplete != null) {
            onHistoryComplete.OnSuccess(pubNub, pubnubHistory);
        }
    }

    private void callStart(PubnubBaseEvent pubnubBaseEvent) {
        if (pubnubBaseEvent != null) {
            // Listeners receive the context from the RHS configuration.
            pubnubBaseEvent.OnStart(mRHSConfiguration.getContext());
        }
    }

    private void callSuccess(PNPublishResult result, PubnubOnRequestComplete onRequestComplete) {
        if (onRequestComplete != null) {
            onRequestComplete.OnSuccess(result);
        }
    }

    private void callComplete(PubnubBaseEvent onRequestComplete) {
        if (onRequestComplete != null) {
            onRequestComplete.OnComplete(mRHSConfiguration.getContext());
        }
    }

    private void callFail(PNStatus errorData, PubnubBaseEvent pubnubBaseEvent) {
        if (pubnubBaseEvent != null) {
            // Passes both the full status and its error data.
            pubnubBaseEvent.OnFail(errorData, errorData.getErrorData());
        }
    }
}
