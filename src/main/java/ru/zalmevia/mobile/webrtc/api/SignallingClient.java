package ru.zalmevia.mobile.webrtc.api;

import android.os.Handler;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignallingClient {
    private static final String TAG = SignallingClient.class.getSimpleName();
    /**
     * Lazily created singleton reference. dispose sets it to null, and connect, the retry timer,
     * the ping runnable and the send path all compare against it to stop work for a disposed
     * client.
     */
    static SignallingClient mInstance = null;
    private static final String WS_BASE_API_URL = "wss://webrtc.service.example:664/hub/rtc";

    private Handler mHandler;
    private SignalingInterface mCallback;
    private WebSocket mWebSocket;

    private WebSocketAdapter mWebSocketAdapter;
    private WebSocketFactory mWebSocketFactory;
    /**
     * Never reset, so onConnected reaches the callback only for the first CONNECTED_MSG, not after
     * reconnects.
     */
    private boolean mWasAlreadyConnected;

    /**
     * Holds messages that could not be sent yet, oldest first; disconnect does not clear it, so
     * they survive reconnects.
     */
    private ArrayDeque<String> mMessageQueue = new ArrayDeque<>();
    /**
     * Written from socket callbacks and read from other threads, hence volatile. Set only by
     * CONNECTED_MSG; cleared on error, on disconnect and on a canceled handshake.
     */
    private volatile boolean mSocketConnectedMsgReceived;
    /**
     * These frames include the trailing separator because messageReceived compares incoming text
     * against CONNECTED_MSG and HANDSHAKE_CANCELED with exact equality.
     */
    private static final String PROTOCOL_INFO = "{\"protocol\":\"json\",\"version\":1}\u001E";
    private static final String CONNECTED_MSG = "{}\u001E";
    private static final String PING = "{\"type\":6}\u001E";
    /**
     * callingWithConsultation and resendOffer both send this id. A reply whose invocationId is the
     * string "1" triggers onOfferSent; a numeric 1 would not match equals.
     */
    private static final String CALL_INVOCATION_ID = "1";
    private static final String HANDSHAKE_CANCELED = "{\"error\":\"Handshake was canceled.\"}\u001E";
    /**
     * One thread runs connect attempts one after another and keeps the blocking WebSocket.connect
     * off the caller's thread.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private static String mToken;
    /**
     * Keeps later onConnected calls after reconnects from posting a second ping loop.
     */
    private boolean mStartedSendingPing;

    public static SignallingClient getInstance() {
        if (mInstance == null) {
            mInstance = new SignallingClient();
        }
        return mInstance;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread, and
     * the pings run there. The adapter and factory must exist before connect, because its
     * background task uses both.
     */
    public void init(SignalingInterface signalingInterface, String token) {
        Log.d(TAG, "init()");
        mToken = token;
        mCallback = signalingInterface;
        mHandler = new Handler();

        initWebSocketAdapter();
        initWebSocketFactory();
        connect();
    }

    private void initWebSocketAdapter() {
        mWebSocketAdapter = new WebSocketAdapter() {

            @Override
            public void onTextMessage(WebSocket websocket, String message) {
                Log.d(TAG, "onTextMessage() = " + message);
                messageReceived(message);
            }

            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                super.onConnected(websocket, headers);
                Log.d(TAG, "socket connected");
                sendMessageViaSocket(PROTOCOL_INFO);
                startSendingPing();
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                super.onError(websocket, cause);
                mSocketConnectedMsgReceived = false;
                Log.d(TAG, "socket onError. Cause = " + cause.getMessage());
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                Log.d(TAG, "socket onDisconnected");
                mSocketConnectedMsgReceived = false;
                connect();
            }
        };
    }

    private synchronized void sendMessagesFromQueue() {
        // Drains in FIFO order. It is called after CONNECTED_MSG has set the flag and stops once
        // messages can no longer be sent directly.
        while (mInstance != null && mSocketConnectedMsgReceived && mWebSocket != null && mWebSocket.isOpen() && mMessageQueue.peek() != null) {
            Log.d(TAG, "queue size = " + mMessageQueue.size());
            sendMessageViaSocket(mMessageQueue.poll());
        }
    }

    /**
     * The first ping goes out after 1000 ms and repeats every 15000 ms. The loop is started at
     * most once per instance.
     */
    private void startSendingPing() {
        if (!mStartedSendingPing) {
            mStartedSendingPing = true;
            mHandler.postDelayed(SendingPingRunnable, 1000);
        }
    }

    /**
     * If the socket is closed, the PING is queued like any other message and goes out with the
     * next drain.
     */
    private final Runnable SendingPingRunnable = new Runnable() {
        public void run() {
            if (mInstance != null) {
                sendMessageViaSocket(PING);
                mHandler.postDelayed(this, 15000);
            }
        }
    };

    private void initWebSocketFactory() {
        mWebSocketFactory = new WebSocketFactory();
    }

    final void connect() {
        // Returns unless this object is the current singleton, so a disposed client never
        // reconnects.
        if (mInstance != this)
            return;

        mExecutor.execute(() -> {
            // Checked again because dispose can run between submitting the task and running it.
            if (mInstance != this)
                return;
            // Queued duplicate connect calls do nothing once an earlier one has opened a socket.
            if (mWebSocket == null || !mWebSocket.isOpen()) {
                try {
                    String serviceUrl = WS_BASE_API_URL + "?access_token=" + mToken;
                    // The token goes in the query string. The timeout is in milliseconds, so
                    // 600000 gives ten minutes.
                    mWebSocket = mWebSocketFactory.setConnectionTimeout(600000).createSocket(serviceUrl);
                } catch (IOException e) {
                    Log.d(TAG, "create Socket error, e =" + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                // The listener is attached before connect so that onConnected is delivered for
                // this socket.
                mWebSocket.addListener(mWebSocketAdapter);
                Log.d(TAG, "connecting..");
                try {
                    mWebSocket.connect();

                } catch (WebSocketException e) {
                    e.printStackTrace();
                    Log.d(TAG, "e in connect = " + e.getMessage());
                    // retry a second later unless the client was disposed meanwhile
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            if (mInstance == SignallingClient.this)
                                connect();
                        }
                    }, 1000);
                }
            }
        });
    }

    private void messageReceived(String message) {
        // Exact control frames are checked before any JSON parsing.
        if (message.equals(CONNECTED_MSG)) {
            mSocketConnectedMsgReceived = true;
            sendMessagesFromQueue();
            if (!mWasAlreadyConnected) {
                mWasAlreadyConnected = true;
                mCallback.onConnected();
            }
            return;
        }

        if (message.equals(HANDSHAKE_CANCELED)) {
            mSocketConnectedMsgReceived = false;
            // With listeners still attached, this close reaches onDisconnected, which reconnects.
            if (mWebSocket != null)
                mWebSocket.disconnect();
            return;
        }

        String correctJson = message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObject = new JSONObject(correctJson);
            if (jsonObject.has("invocationId") && jsonObject.get("invocationId").equals(CALL_INVOCATION_ID)) {
                mCallback.onOfferSent();
            }
            // Dispatches on the target name. Each branch reads its payload from the first element
            // of "arguments".
            if (jsonObject.has("target")) {
                Object targetObj = jsonObject.get("target");
                if (targetObj.equals("receiveIce")) {
                    // receiveIce carries one candidate object; receiveAllIces below carries an
                    // array of them.
                    JSONObject iceCandidate = (JSONObject) jsonObject.getJSONArray("arguments").get(0);
                    Log.d(TAG, "IceCandidate received = " + iceCandidate);
                    mCallback.onIceCandidateReceived(iceCandidate);
                } else if (targetObj.equals("stopCall")) {
                    Log.d(TAG, "stopCall");
                    mCallback.onStopCall();
                } else if (targetObj.equals("receiveAllIces")) {
                    JSONArray iceCandidates = (JSONArray) jsonObject.getJSONArray("arguments").get(0);
                    Log.d(TAG, "IceCandidate array received = " + iceCandidates);
                    mCallback.onIceCandidatesReceived(iceCandidates);
                } else if (targetObj.equals("noAnswer")) {
                    Log.d(TAG, "noAnswer received");
                    mCallback.onNoAnswerReceived();
                } else if (targetObj.equals("isBusy")) {
                    Log.d(TAG, "isBusy received");
                    mCallback.onIsBusyReceived();
                } else if (targetObj.equals("notFound")) {
                    Log.d(TAG, "notFound received");
                    mCallback.onNotFound();
                } else {
                    // Any other target is expected to carry a string first argument. Only setOffer
                    // and setAnswer pass it on; other targets with a string argument are ignored.
                    String argument = (String) jsonObject.getJSONArray("arguments").get(0);
                    if (targetObj.equals("setOffer")) {
                        mCallback.onOfferReceived(argument);
                    } else if (targetObj.equals("setAnswer")) {
                        mCallback.onAnswerReceived(argument);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "error parsing json, e = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Arguments are positional: receiverId, callerId, the SDP text, channel, then consultationId.
     * The order is what the server reads. Type 1 together with invocationId "1" makes the server's
     * reply trigger onOfferSent.
     */
    public void callingWithConsultation(long receiverId, SessionDescription sessionDescription, long consultationId, String callerId, int channel) {

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray arguments = new JSONArray();

            arguments.put(receiverId);
            arguments.put(callerId);
            arguments.put(sessionDescription.description);
            arguments.put(channel);
            arguments.put(consultationId);

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", CALL_INVOCATION_ID);
            jsonObject.put("target", "CallingWithConsultation");
            jsonObject.put("type", 1);

            // The separator is appended after serialising, so the frame passes the same exact-text
            // framing as the constants.
            sendMessageViaSocket(jsonObject + "\u001E");
        } catch (Exception e) {
            Log.d(TAG, "e in sendOffer = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends only the SDP text, reusing invocation id "1", so the reply also triggers onOfferSent.
     */
    public void resendOffer(SessionDescription sessionDescription) {

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray arguments = new JSONArray();

            arguments.put(sessionDescription.description);

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", "1");
            jsonObject.put("streamIds", new JSONArray());
            jsonObject.put("target", "ResendOffer");
            jsonObject.put("type", 1);

            sendMessageViaSocket(jsonObject + "\u001E");
        } catch (Exception e) {
            Log.d(TAG, "e in resendOffer = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The candidate is sent under the keys sdpMLineIndex, sdpMid and candidate. Each outgoing kind
     * uses a fixed invocation id, "1" through "6", and only "1" is checked on receipt.
     */
    public void sendIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonIceCandidate = new JSONObject();
            jsonIceCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jsonIceCandidate.put("sdpMid", iceCandidate.sdpMid);
            jsonIceCandidate.put("candidate", iceCandidate.sdp);
            JSONArray arguments = new JSONArray();
            arguments.put(jsonIceCandidate);

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", "2");
            jsonObject.put("streamIds", new JSONArray());
            jsonObject.put("target", "SendIce");
            jsonObject.put("type", 1);

            sendMessageViaSocket(jsonObject + "\u001E");

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "e in sendIceCandidate = " + e.getMessage());
        }
    }

    /**
     * Sends the local SDP answer text as the only argument.
     */
    public void sendAnswer(SessionDescription sessionDescription) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray arguments = new JSONArray();

            arguments.put(sessionDescription.description);

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", "3");
            jsonObject.put("streamIds", new JSONArray());
            jsonObject.put("target", "SendAnswer");
            jsonObject.put("type", 1);

            sendMessageViaSocket(jsonObject + "\u001E");

        } catch (Exception e) {
            Log.d(TAG, "e in sendAnswer = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the Respond target with no arguments.
     */
    public void sendRespond() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray arguments = new JSONArray();

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", "4");
            jsonObject.put("streamIds", new JSONArray());
            jsonObject.put("target", "Respond");
            jsonObject.put("type", 1);

            sendMessageViaSocket(jsonObject + "\u001E");

        } catch (Exception e) {
            Log.d(TAG, "e in sendRespond = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the Stop target with no arguments.
     */
    public void sendStop() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray arguments = new JSONArray();

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", "5");
            jsonObject.put("streamIds", new JSONArray());
            jsonObject.put("target", "Stop");
            jsonObject.put("type", 1);

            sendMessageViaSocket(jsonObject + "\u001E");

        } catch (Exception e) {
            Log.d(TAG, "e in sendStop = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends callerId as the only argument to the Fail target.
     */
    public void sendFail(String callerId) {
        try {

            JSONObject jsonObject = new JSONObject();
            JSONArray arguments = new JSONArray();

            arguments.put(callerId);

            jsonObject.put("arguments", arguments);
            jsonObject.put("invocationId", "6");
            jsonObject.put("streamIds", new JSONArray());
            jsonObject.put("target", "Fail");
            jsonObject.put("type", 1);

            sendMessageViaSocket(jsonObject + "\u001E");

        } catch (Exception e) {
            Log.d(TAG, "e in sendFail = " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * PROTOCOL_INFO and PING go out whenever the socket is open. Everything else also needs
     * CONNECTED_MSG to have arrived; otherwise it is queued. Shares its lock with
     * sendMessagesFromQueue, so sends and drains do not interleave.
     */
    private synchronized void sendMessageViaSocket(String message) {
        if ((mInstance != null && mWebSocket != null && mWebSocket.isOpen()) && (message.equals(PROTOCOL_INFO) || message.equals(PING) || mSocketConnectedMsgReceived)) {
            mWebSocket.sendText(message);
            Log.d(TAG, "sendMessage = " + message);
        } else {
            Log.d(TAG, "cant send message, putting it in queue,queue size = " + mMessageQueue.size() + ",  message = " + message);
            mMessageQueue.addLast(message);
        }
    }

    /**
     * Listeners are cleared before closing so onDisconnected does not call connect. Setting the
     * field to null makes the next connect build a fresh socket.
     */
    private void disconnect() {
        Log.d(TAG, "disconnect()");
        if (mWebSocket != null) {
            mSocketConnectedMsgReceived = false;
            mWebSocket.clearListeners();
            mWebSocket.disconnect();
            mWebSocket = null;
        }
    }

    /**
     * Clearing mInstance comes first so that tasks already in flight see the client as disposed;
     * then the ping is unscheduled and the socket is closed.
     */
    public void dispose() {
        mInstance = null;
        mHandler.removeCallbacks(SendingPingRunnable);
        disconnect();
    }

    /**
     * Its methods are called from messageReceived, that is, from the socket listener's thread
     * rather than through mHandler.
     */
    public interface SignalingInterface {
        void onAnswerReceived(String answer);

        void onOfferReceived(String offer);

        void onIceCandidateReceived(JSONObject iceCandidate);
        void onIceCandidatesReceived(JSONArray iceCandidates);
        void onOfferSent();
        void onStopCall();
       void onConnected();
       void onNoAnswerReceived();
       void onIsBusyReceived();
       void onNotFound();
    }


}
