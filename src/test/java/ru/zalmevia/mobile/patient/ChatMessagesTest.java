/*
 * Tests the app's PubnubController against the PubNub-style server that StandInServer starts:
 * publishing, paged history, live delivery on a main and a side channel, and a refused subscribe.
 * Every request goes through the one controller that pubnub() configures. Publish and history
 * callbacks add their answer to the shared results queue, and next() waits on the main looper
 * until an answer arrives. Each test therefore has at most one request outstanding at a time. Live
 * deliveries go to a separate queue, so they never interleave with request answers.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pubnub.api.models.consumer.PNErrorData;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.zalmevia.mobile.patient.api.RHSControllers.PubnubController;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubOnEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubOnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.Pubnub.PubnubSubscribeEvent;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubBaseMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubHistory;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideHistory;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubSideMessage;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import standin.Chat;
import standin.StandInServer;

/** The chat's messages over PubNub as the app's PubnubController sends, pages and parses them. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

    /**
     * Publish and history callbacks add one entry per request, and the caller takes it with
     * next(). JUnit builds a new test instance per test, so each test starts with an empty queue.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /**
     * Starts the server first, then sets the publish, subscribe and auth keys on the controller
     * that CifromedAPI hands out. The setters chain, so the configured controller is returned. The
     * auth key "patient" is the one the refused-subscribe test switches away from and back to.
     */
    private PubnubController pubnub() throws Exception {
        StandInServer.start();
        return CifromedAPI.getInstance(RuntimeEnvironment.getApplication()).Pubnub()
                .setPublishKey("pub-c-standin").setSubscribeKey("sub-c-standin").setAuthKey("patient");
    }

    /**
     * Returns the publish timetoken. On failure the PNStatus is queued instead, so the cast to
     * Long throws ClassCastException and fails the calling test there.
     */
    private long publish(PubnubController pubnub, String channel, PubnubBaseMessage message) throws InterruptedException {
        pubnub.Publish(channel, message, new PubnubOnRequestComplete() {
            @Override
            public void OnSuccess(PNPublishResult result) {
                results.add(result.getTimetoken());
            }

            @Override
            public void OnFail(PNStatus status, PNErrorData error) {
                results.add(status);
            }
        });
        return (Long) next(results);
    }

    /** The next result, running the main looper meanwhile (where Retrofit on Android hands PubNub's results). */
    private static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        Screens.waitFor(() -> !queue.isEmpty());
        // Does not return null here: waitFor has seen the queue non-empty, and the callbacks only
        // add to it.
        return queue.poll();
    }

    /**
     * Picks the callback type by side. The side channel uses SideHistory, which takes no start
     * value, while the main channel uses History from timetoken 0. Both callbacks add the parsed
     * history to results.
     */
    private <T> T history(PubnubController pubnub, String channel, boolean side) throws InterruptedException {
        PubnubOnEntityComplete<?> done = side ? new PubnubOnEntityComplete<PubnubSideHistory>() {
            @Override
            public void OnSuccess(Object result, PubnubSideHistory history) {
                results.add(history);
            }
        } : new PubnubOnEntityComplete<PubnubHistory>() {
            @Override
            public void OnSuccess(Object result, PubnubHistory history) {
                results.add(history);
            }
        };
        if (side) pubnub.SideHistory(channel, (PubnubOnEntityComplete<PubnubSideHistory>) done);
        else pubnub.History(channel, 0, (PubnubOnEntityComplete<PubnubHistory>) done);
        // The caller's assignment target decides T, so asking for the wrong history type fails
        // with ClassCastException in the caller rather than here.
        @SuppressWarnings("unchecked") T history = (T) next(results);
        return history;
    }

    @Test
    public void historyPagesThroughEveryMessageInOrderWithEachTypeParsedAsTheChatParsesIt() throws Exception {
        PubnubController pubnub = pubnub();
        // A random channel per test keeps messages from other tests or runs on the same server out
        // of the history.
        String channel = "consultation-" + UUID.randomUUID();
        int[] types = {100, 200, 300, 400, 500, 600};
        List<Long> timetokens = new ArrayList<>();
        // 130 messages are more than one page of 100, so History must fetch a page of 100 and then
        // one of 30 and join them in order.
        for (int i = 0; i < 130; i++) {
            // The sender alternates by parity and the type cycles through six values: for i = 7
            // the sender is "901" and the type is types[7 % 6] = 200. Each message's timetoken is
            // kept to compare with the history.
            timetokens.add(publish(pubnub, channel, new PubnubMessage("text " + i, i % 2 == 0 ? "7" : "901", types[i % types.length])));
        }

        PubnubHistory history = history(pubnub, channel, false);

        assertEquals("every page of 100 joined", 130, history.messages.size());
        for (int i = 0; i < 130; i++) {
            PSPubnubMessage message = history.messages.get(i);
            assertEquals("text " + i, message.text);
            assertEquals(i % 2 == 0 ? "7" : "901", message.userId);
            assertEquals(types[i % types.length], message.messageType);
            assertEquals(timetokens.get(i), message.timetoken);
        }
        // Timetokens grow with publish order, so the first is below the last.
        assertTrue(timetokens.get(0) < timetokens.get(129));
    }

    @Test
    public void aDeletionOnTheSideChannelNamesTheMessageAndBothArriveLiveToTheSubscriber() throws Exception {
        PubnubController pubnub = pubnub();
        String channel = "consultation-" + UUID.randomUUID(), side = channel + "-side";
        BlockingQueue<Object> live = new LinkedBlockingQueue<>();
        // The subscribe event writes into its own live queue, so acknowledgements of the publishes
        // below cannot be mistaken for deliveries.
        pubnub.setSubscribeEvent(new PubnubSubscribeEvent() {
            @Override
            public void onSubscribe() {
                live.add("subscribed");
            }

            @Override
            public void onMessageReceived(PSPubnubMessage message) {
                live.add(message);
            }

            @Override
            public void onSideMessageReceived(PubnubSideMessage message) {
                live.add(message);
            }
        });
        pubnub.setChannelName(channel);
        pubnub.setSideChannel(side);
        pubnub.SubscribeChannel(new String[]{channel, side});
        // Publishing only after the subscribe confirmation means the subscription is already in
        // place when the two messages are sent.
        assertEquals("subscribed", next(live));

        PubnubMessage file = new PubnubMessage("file-1.pdf", "901", 500);
        long timetoken = publish(pubnub, channel, file);
        // The side message carries the file message's id and timetoken with action type 10. The
        // test reads it as that message's deletion.
        publish(pubnub, side, new PubnubSideMessage(file.messageId, timetoken, 10));

        // The main-channel message was published first, so it is expected first in the live queue,
        // and the side message second.
        PSPubnubMessage received = (PSPubnubMessage) next(live);
        assertEquals("file-1.pdf", received.text);
        assertEquals(500, received.messageType);
        assertEquals(timetoken, (long) received.timetoken);
        // The side message parses back with the same messageId and actionType.
        PubnubSideMessage deletion = (PubnubSideMessage) next(live);
        assertEquals(file.messageId, deletion.messageId);
        assertEquals(10, deletion.actionType);
        // The side history holds just the one side message published above.
        PubnubSideHistory sideHistory = history(pubnub, side, true);
        assertEquals(1, sideHistory.messages.size());
        assertEquals(file.messageId, sideHistory.messages.get(0).messageId);
        // Unsubscribing stops the shared controller from keeping channels open into the next test.
        pubnub.UnsubscribeAll();
    }

    @Test
    public void aSubscribeRefusedForTheAuthKeyIsNotAskedAgain() throws Exception {
        // With this auth key the server refuses the subscribe and counts it in
        // Chat.deniedSubscribes().
        PubnubController pubnub = pubnub().setAuthKey("no-rights");
        int before = Chat.deniedSubscribes();
        // The anonymous subclass overrides nothing, so no callback is checked here; only the
        // server's count is.
        pubnub.setSubscribeEvent(new PubnubSubscribeEvent() {});
        pubnub.SubscribeChannel("consultation-" + UUID.randomUUID());
        Screens.waitFor(() -> Chat.deniedSubscribes() > before);
        // After the first refusal, this gives any retry about one second of real time and two
        // seconds of looper time (20 × 100 ms) to reach the server.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The auth key is restored before UnsubscribeAll. The count must then have risen by
        // exactly one, so the refused subscribe was sent once and not repeated.
        pubnub.setAuthKey("patient").UnsubscribeAll();
        assertEquals(before + 1, Chat.deniedSubscribes());
    }
}
