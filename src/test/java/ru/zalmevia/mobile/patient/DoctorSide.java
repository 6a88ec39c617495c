package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Chat;
import standin.Consultations;

/**
 * The doctor's side, which the tests play since the doctor's app is not part of this project: a consultation the
 * duty therapist of data.json has taken, the doctor's chat messages and deletions over PubNub, and the doctor's
 * connection to the signalling hub.
 */
final class DoctorSide {

    /** The duty therapist (doctorSpecializationId 839) and the doctor's person id, the user id in the chat. */
    static final long SPECIALIZATION = 839, ID = 901;

    private final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>(), completions = new LinkedBlockingQueue<>();
    private final WebSocket socket;

    /** Connects to the hub as the doctor and completes the handshake. */
    DoctorSide() throws Exception {
        socket = new WebSocketFactory().createSocket("wss://webrtc.service.example:664/hub/rtc?access_token=" + Chat.doctorToken(ID));
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                JSONObject message = new JSONObject(text.replace("\u001E", ""));
                (message.optInt("type") == 3 ? completions : heard).add(message);
            }
        });
        socket.connect();
        socket.sendText("{\"protocol\":\"json\",\"version\":1}\u001E");
        assertEquals(0, heard.poll(20, TimeUnit.SECONDS).length());
    }

    /** Invokes a hub method with these arguments and waits until the hub has completed it. */
    void invoke(String target, Object... arguments) throws Exception {
        socket.sendText(new JSONObject().put("type", 1).put("invocationId", "7").put("target", target)
                .put("arguments", new JSONArray(arguments)) + "\u001E");
        assertEquals("7", completions.poll(20, TimeUnit.SECONDS).getString("invocationId"));
    }

    /** The next message of the hub that calls a method of the doctor's side. */
    JSONObject next() throws InterruptedException {
        JSONObject message = heard.poll(30, TimeUnit.SECONDS);
        if (message == null) throw new AssertionError("the hub sent the doctor nothing");
        return message;
    }

    void close() {
        socket.disconnect();
    }

    /**
     * A consultation of the signed-in patient with the duty therapist, taken into work by the doctor; in the keys of
     * the consultation list (Id, UserId of the patient, Profile).
     */
    static JSONObject consultation(String patientToken) throws Exception {
        http("POST", "https://core.clinic.example/api/Consultation/CreateForDuty", patientToken,
                new JSONObject().put("targetDoctor", SPECIALIZATION).put("body", "Болит голова третий день").toString());
        JSONArray open = new JSONArray(http("GET",
                "https://service.clinic.example:9000/tmc/clinic/api/v2/consultation/user-requests?statuses=0", patientToken, null));
        JSONObject consultation = open.getJSONObject(0);
        for (int i = 1; i < open.length(); i++) {
            if (open.getJSONObject(i).getLong("Id") > consultation.getLong("Id")) consultation = open.getJSONObject(i);
        }
        Consultations.take(consultation.getLong("Id"));
        return consultation;
    }

    /** Publishes a message of this type in the consultation's chat as the doctor's app does; its messageId. */
    static String say(long consultation, int type, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        publish("consultation-" + consultation, new JSONObject().put("messageType", type).put("messageId", id)
                .put("text", text).put("userId", String.valueOf(ID)));
        return id;
    }

    /** Deletes the doctor's message: the deletion (actionType 10) on the consultation's side channel. */
    static void delete(long consultation, String messageId) throws Exception {
        publish("consultation-" + consultation + "-side", new JSONObject().put("actionType", 10).put("messageId", messageId));
    }

    /** The consultation chat's messages (PubNub history), oldest first. */
    static JSONArray chat(long consultation) throws Exception {
        return new JSONArray(http("GET", "https://ps.pndsn.com/v2/history/sub-key/sub-c-standin/channel/consultation-"
                + consultation + "?reverse=true", null, null)).getJSONArray(0);
    }

    private static void publish(String channel, JSONObject message) throws Exception {
        http("GET", "https://ps.pndsn.com/publish/pub-c-standin/sub-c-standin/0/" + channel + "/0/"
                + URLEncoder.encode(message.toString(), "UTF-8").replace("+", "%20") + "?uuid=doctor-" + ID, null, null);
    }

    static String http(String method, String url, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }
}
