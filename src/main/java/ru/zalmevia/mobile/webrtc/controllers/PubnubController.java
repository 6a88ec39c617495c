/*
 * Wraps one PubNub client for a chat: it holds the client configuration, loads channel history,
 * publishes messages, manages subscriptions and presence state, and routes live traffic to a
 * single PubnubSubscribeEvent. Incoming messages are sorted by the names given to setChannelName
 * and setSideChannel, so those and setSubscribeEvent must be set before subscribing for traffic to
 * reach the listener. History and publish results go to per-call callbacks through the callStart,
 * callComplete, callSuccess and callFail helpers, each of which skips a null callback. The auth
 * key is a static field shared by every instance, and onDestroy tears the client down off the main
 * thread.
 */
package ru.zalmevia.mobile.webrtc.controllers;

import android.content.Context;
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

import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubBaseEvent;
import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubOnEntityComplete;
import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubOnRequestComplete;
import ru.zalmevia.mobile.webrtc.events.Pubnub.PubnubSubscribeEvent;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubBaseMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubHistory;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubSideHistory;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubSideMessage;
import ru.zalmevia.mobile.webrtc.models.Pubnub.PubnubStatus;
import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class PubnubController {
    private Context context;
    /**
     * Static, so a key set through setAuthKey on any instance is what later instances pick up in
     * their constructor; it stays null until setAuthKey is first called.
     */
    public static String sAuthKey;

    /**
     * Kept alongside the client's own configuration; the key setters update both, and onDestroy
     * sets this one to null, which is why those setters check it first.
     */
    private PNConfiguration mPubnubConfiguration;

    private PubNub mPubnub;

    /**
     * The single listener for subscribe status and live messages; callbacks copy it into a local
     * before use because removeListener and onDestroy can null it.
     */
    private PubnubSubscribeEvent mSubscribeEvent;

    /**
     * Names the message callback uses to tell the main chat channel from the side channel; a
     * message on any other channel is dropped.
     */
    private String mChannelName;
    private String mSideChannel;

    public PubnubController(Context appContext) {
        context = appContext;

        mPubnubConfiguration = new PNConfiguration();
        // Seeds the auth key from the static field, so it is null unless setAuthKey ran earlier on
        // some instance.
        mPubnubConfiguration.setAuthKey(getAuthKey());
        mPubnub = new PubNub(mPubnubConfiguration);
    }

    public PubnubController setSubscribeEvent(PubnubSubscribeEvent listener) {
        mSubscribeEvent = listener;
        // mSubscribeCallback is registered with the client once; a repeated call replaces the
        // earlier registration.
        mPubnub.removeListener(mSubscribeCallback);
        mPubnub.addListener(mSubscribeCallback);

        return this;
    }

    public void setupConfiguration(String authKey, int timeout, int interval) {
        // Uses the auth key as the client UUID as well.
        setupConfiguration(authKey, authKey, timeout, interval);
    }

    public void setupConfiguration(String authKey, String uuid, int timeout, int interval) {
        // Changes the live client configuration only; mPubnubConfiguration and the static sAuthKey
        // keep their values, so getAuthKey does not report this key. Timeout and interval go
        // straight to the library as presence timeout and heartbeat interval.
        PNConfiguration pnConfiguration = mPubnub.getConfiguration();

        pnConfiguration.setAuthKey(authKey);
        pnConfiguration.setUuid(uuid);
        pnConfiguration.setPresenceTimeoutWithCustomInterval(timeout, interval);
    }

    /**
     * Returns the held field, not the client's own configuration, and null once onDestroy has run.
     */
    public PNConfiguration getConfiguration() {
        return mPubnubConfiguration;
    }

    public PubnubController setPublishKey(String publishKey) {
        mPubnub.getConfiguration().setPublishKey(publishKey);
        // The null check covers calls made after onDestroy cleared the field.
        if (mPubnubConfiguration != null)
            mPubnubConfiguration.setPublishKey(publishKey);

        return this;
    }

    public PubnubController setSubscribeKey(String subscribeKey){
        mPubnub.getConfiguration().setSubscribeKey(subscribeKey);
        if (mPubnubConfiguration != null)
            mPubnubConfiguration.setSubscribeKey(subscribeKey);

        return this;
    }

    public PubnubController setAuthKey(String AUTHKey) {
        // Writes the static field first, so the key also becomes the default for every
        // PubnubController constructed afterwards.
        sAuthKey = AUTHKey;

        mPubnub.getConfiguration().setAuthKey(sAuthKey);
        if (mPubnubConfiguration != null)
            mPubnubConfiguration.setAuthKey(sAuthKey);

        return this;
    }

    public String getAuthKey() {
        return sAuthKey;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setSideChannel(String sSideChannel) {
        mSideChannel = sSideChannel;
    }

    public void History(String channelName, long startToken, long endToken, final PubnubOnEntityComplete<PubnubHistory> callback) {
        callStart(callback);

        // One request for the range between the two timetokens; reverse(true) returns messages
        // oldest first and includeTimetoken attaches each message's timetoken. On success the
        // callback gets OnComplete and then OnSuccess; on error it gets OnFail only, with no
        // OnComplete.
        mPubnub.history()
                .channel(channelName)
                .start(startToken)
                .end(endToken)
                .reverse(true)
                .includeTimetoken(true)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        if (!status.isError()) {
                            PubnubHistory history = new PubnubHistory(result);

                            callComplete(callback);
                            callSuccess(result, history, callback);
                        } else {
                            callFail(status, callback);
                        }
                    }
                });
    }

    public void History(String channelName, long startToken, final PubnubOnEntityComplete<PubnubHistory> callback) {
        callStart(callback);

        // Builds the request once without an end token; loadAllHistoryMessages reuses this same
        // builder for every page and only moves its start.
        History historyRequest = mPubnub.history()
                .channel(channelName)
                .start(startToken)
                .reverse(true)
                .includeTimetoken(true);

        // A fresh PubnubHistory collects every page, so the callback sees either the merged result
        // or a failure, never a partial page.
        loadAllHistoryMessages(historyRequest, startToken, new PubnubHistory(), callback);
    }

    public void SideHistory(String channelName, final PubnubOnEntityComplete<PubnubSideHistory> callback) {
        callStart(callback);

        // Fetches a single page of the channel with no time bounds and wraps it as
        // PubnubSideHistory; callback order matches the ranged History call.
        mPubnub.history()
                .channel(channelName)
                .reverse(true)
                .includeTimetoken(true)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        if (!status.isError()) {
                            PubnubSideHistory history = new PubnubSideHistory(result);

                            callComplete(callback);
                            callSuccess(result, history, callback);
                        } else {
                            callFail(status, callback);
                        }
                    }
                });
    }

    public void Publish(String channelName, PubnubBaseMessage message, final PubnubOnRequestComplete callback) {
        // Publish reports only OnSuccess or OnFail; unlike the history calls it never calls
        // OnStart or OnComplete.
        mPubnub.publish()
                .channel(channelName)
                .message(message)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (!status.isError()) {

                            callSuccess(result, callback);
                        } else {
                            callFail(status, callback);
                        }
                    }
                });
    }

    /**
     * The subscription outcome is not returned here; it arrives later through
     * mSubscribeCallback.status, which calls onSubscribe when the status carries no error.
     */
    public void SubscribeChannel(String channelName) {
        mPubnub.subscribe()
                .channels(Arrays.asList(channelName))
                .execute();
    }

    public void SubscribeChannel(String[] channelNames) {
        mPubnub.subscribe()
                .channels(Arrays.asList(channelNames))
                .execute();
    }

    /**
     * While the listener is registered, the resulting unsubscribe status reaches onUnsubscribe
     * through mSubscribeCallback.
     */
    public void UnsubscribeChannel(String channelName) {
        mPubnub.unsubscribe()
                .channels(Arrays.asList(channelName))
                .execute();
    }

    public void UnsubscribeChannel(String[] channelNames) {
        mPubnub.unsubscribe()
                .channels(Arrays.asList(channelNames))
                .execute();
    }

    public void UnsubscribeAll() {
        mPubnub.unsubscribeAll();
    }

    /**
     * Stores a PubnubStatus wrapping the number as this client's presence state on the channel;
     * the response callback is empty, so callers receive no result or error.
     */
    public void setPresenceStatus(String channelName, long status) {
        mPubnub.setPresenceState()
                .channels(Arrays.asList(channelName))
                .state(new PubnubStatus(status))
                .async(new PNCallback<PNSetStateResult>() {
                    @Override
                    public void onResponse(PNSetStateResult result, PNStatus status) {
                    }
                });
    }

    /**
     * Does nothing when no event is set, so in that case the client listener stays registered.
     */
    public void removeListener() {
        if (mSubscribeEvent != null) {
            mSubscribeEvent = null;

            mPubnub.removeListener(mSubscribeCallback);
        }
    }

    /**
     * Drops the listener and stored references on a background thread, unsubscribes from all
     * channels and shuts the client down.
     */
    public void onDestroy() {
        new DestroyPubnubInstance().execute();
    }

    private SubscribeCallback mSubscribeCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {

            // A status in either of these categories triggers a reconnect, and the operation
            // switch below still runs for it.
            if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                mPubnub.reconnect();
            }

            if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                mPubnub.reconnect();
            }

            // Only subscribe and unsubscribe operations are dispatched; statuses of any other
            // operation end after the reconnect checks.
            switch (status.getOperation()) {
                case PNSubscribeOperation: {
                    // Only subscribe statuses without an error report onSubscribe. Access denied
                    // is not retried: the client has stopped subscribing, and the same auth key
                    // would be denied again.
                    PubnubSubscribeEvent event = mSubscribeEvent;
                    if (!status.isError()) {
                        if (event != null)
                            event.onSubscribe();
                    }
                    break;
                }
                case PNUnsubscribeOperation: {
                    // Unlike the subscribe case, onUnsubscribe fires whether or not the status is
                    // an error.
                    PubnubSubscribeEvent event = mSubscribeEvent;
                    if (event != null)
                        event.onUnsubscribe();
                    break;
                }
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            JsonElement jsEvent = message.getMessage();
            // Read once so a concurrent removeListener cannot null the listener between the check
            // and the call.
            PubnubSubscribeEvent event = mSubscribeEvent;

            // A message without a JSON payload is ignored.
            if (jsEvent == null) return;

            // The main channel is checked first, so if both names are equal every message goes to
            // onMessageReceived. Only main-channel messages get the timetoken; side messages are
            // built from the JSON text alone.
            if (mChannelName != null && message.getChannel().equals(mChannelName)) {
                PSPubnubMessage psPubnubMessage = new PSPubnubMessage(jsEvent.toString());
                psPubnubMessage.timetoken = message.getTimetoken();

                if (event != null)
                    event.onMessageReceived(psPubnubMessage);
            } else if (mSideChannel != null && message.getChannel().equals(mSideChannel)) {
                PubnubSideMessage sideMessage = new PubnubSideMessage(jsEvent.toString());

                if (event != null)
                    event.onSideMessageReceived(sideMessage);

            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        }
    };

    private class DestroyPubnubInstance extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The listener is removed before unsubscribing, so the status produced by
            // unsubscribeAll does not reach onUnsubscribe.
            mPubnub.removeListener(mSubscribeCallback);
            mPubnub.unsubscribeAll();
            mPubnub.destroy();

            mSubscribeCallback = null;
            mPubnubConfiguration = null;
            // Clearing the event here makes a later removeListener a no-op.
            mSubscribeEvent = null;

            return null;
        }
    }

    // Requests history pages one after another until the end token is 0, accumulating messages
    private void loadAllHistoryMessages(final History historyRequest, final Long startToken, final PubnubHistory history, final PubnubOnEntityComplete<PubnubHistory> callback) {
        // Each page reuses the same builder with start moved to the previous page's end token.
        // Example: a first page ending at timetoken 150 leads to a request starting at 150, and so
        // on until a page reports an end token of 0.
        historyRequest
                .start(startToken)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        if (!status.isError()) {
                            PubnubHistory _history = new PubnubHistory(result);

                            // Only the first page sets startTimeToken, so the merged history
                            // starts where the first response started.
                            if (history.startTimeToken == null)
                                history.startTimeToken = result.getStartTimetoken();

                            for (PSPubnubMessage message : _history.messages)
                                history.messages.add(message);

                            // An end token of 0 marks the last page. The result passed to
                            // OnSuccess is that last page's raw response, while the model holds
                            // the messages of every page.
                            if (_history.endTimeToken == 0) {
                                callComplete(callback);
                                callSuccess(result, history, callback);
                            } else {
                                history.endTimeToken = _history.endTimeToken;

                                // Recurses from inside the response callback, so only one request
                                // is in flight at a time and pages are appended in request order.
                                loadAllHistoryMessages(historyRequest, history.endTimeToken, history, callback);
                            }
                        } else {
                            // A failure on any page reports OnFail and drops the pages gathered so
                            // far; OnComplete is not called.
                            callFail(status, callback);
                        }
                    }
                });
    }

    /**
     * The callSuccess overloads differ only in the first argument passed through to the callback;
     * each skips a null callback.
     */
    private <T extends ResponseModelBase> void callSuccess(PNHistoryResult result, T model, PubnubOnEntityComplete<T> callback) {
        if (callback != null)
            callback.OnSuccess(result, model);
    }

    private <T extends ResponseModelBase> void callSuccess(PubNub pubnub, T model, PubnubOnEntityComplete<T> callback) {
        if (callback != null)
            callback.OnSuccess(pubnub, model);
    }

    /**
     * OnStart and OnComplete receive the context captured by the constructor.
     */
    private void callStart(PubnubBaseEvent event){
        if(event != null){
            event.OnStart(context);
        }
    }

    private void callSuccess(PNPublishResult result, final PubnubOnRequestComplete callback){
        if(callback != null){
            callback.OnSuccess(result);
        }
    }

    private void callComplete(PubnubBaseEvent event){
        if (event != null){
            event.OnComplete(context);
        }
    }

    /**
     * Passes both the status and its error data so listeners can inspect either.
     */
    private void callFail(PNStatus status, PubnubBaseEvent callback){
        if(callback != null)
            callback.OnFail(status, status.getErrorData());
    }
}
