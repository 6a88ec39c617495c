/*
 * Robolectric tests of the shared SignallingClient from getInstance against the signalling hub,
 * with DoctorSide acting as the doctor's end. Heard turns each client callback into a short string
 * in a queue, so every assertion checks callbacks in the order the client made them. Before any
 * call, a patient is signed up, given a consultation and connected, and "connected" must come
 * first. The tests then check the offer, answer and ICE relay and the stop, the not-found and busy
 * replies, and the resend after a cancelled handshake. After each test the client is disposed and
 * any doctor connection is closed, so the next test's init opens a new connection.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.webrtc.api.SignallingClient;

/** The webrtc library's SignallingClient against the stand-in's signalling hub. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {

    /** What the client hands its SignalingInterface, in order, as "name" or "name argument". */
    static final class Heard implements SignallingClient.SignalingInterface {
        /**
         * A thread-safe queue, so callbacks added from any thread are seen by the test thread's
         * poll.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /** Runs the main looper (the client's pings) until the next event, and returns it. */
        String next() throws InterruptedException {
            String[] event = new String[1];
            // The one-slot array lets the lambda hand the polled event back; poll removes it, so
            // each event is returned once.
            Screens.waitFor(() -> (event[0] = events.poll()) != null);
            return event[0];
        }

        @Override public void onAnswerReceived(String answer) { events.add("answer " + answer); }
        @Override public void onOfferReceived(String offer) { events.add("offer " + offer); }
        /**
         * Only the candidate string is kept, e.g. "ice candidate:2 doctor"; sdpMid and the line
         * index are dropped.
         */
        @Override public void onIceCandidateReceived(JSONObject ice) { events.add("ice " + ice.optString("candidate")); }
        /**
         * For a batch only the number of candidates is recorded.
         */
        @Override public void onIceCandidatesReceived(JSONArray ices) { events.add("ices " + ices.length()); }
        @Override public void onOfferSent() { events.add("offer sent"); }
        @Override public void onStopCall() { events.add("stop"); }
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onNoAnswerReceived() { events.add("no answer"); }
        @Override public void onIsBusyReceived() { events.add("busy"); }
        @Override public void onNotFound() { events.add("not found"); }
    }

    private final Heard heard = new Heard();
    private DoctorSide doctor;

    @After
    public void dispose() {
        // The client is disposed in every test; doctor stays null in tests that never create one,
        // hence the check.
        SignallingClient.getInstance().dispose();
        if (doctor != null) doctor.close();
    }

    /** A signed-in patient's client connected to the hub, with a consultation the duty therapist has taken; its id. */
    private long connectedPatient() throws Exception {
        Token token = Patients.signUp(Patients.newPhone(), Patients.PASSWORD, "Анна", "Петрова");
        // The consultation is opened with the new patient's own token, and its Id is what call
        // passes along with the offer.
        long consultation = DoctorSide.consultation(token.access_token).getLong("Id");
        SignallingClient.getInstance().init(heard, token.access_token);
        // Waiting for "connected" makes the handshake finish before the test sends anything.
        assertEquals("connected", heard.next());
        return consultation;
    }

    /** Sends the offer as ActivityCall.doCall does with the one org.webrtc's engine makes (the engine does not run here). */
    private static void call(long consultation) {
        SignallingClient.getInstance().callingWithConsultation(0, new SessionDescription(SessionDescription.Type.OFFER,
                "v=0 patient's offer"), consultation, "Audio", 1);
    }

    @Test
    public void theHubRelaysTheOfferTheAnswerAndTheIceOfACallAndTheStopEndsItForTheDoctor() throws Exception {
        long consultation = connectedPatient();
        doctor = new DoctorSide();
        SignallingClient client = SignallingClient.getInstance();

        call(consultation);
        assertEquals("offer sent", heard.next());
        client.sendIceCandidate(new IceCandidate("audio", 0, "candidate:1 patient"));
        // The hub reads the patient's messages in order: once it completes this, it holds the candidate.
        client.resendOffer(new SessionDescription(SessionDescription.Type.OFFER, "v=0 patient's offer"));
        assertEquals("offer sent", heard.next());
        // Respond answers the pending call; the hub then pushes the candidates it held, batched as
        // receiveAllIces, and only after that the offer as setOffer.
        doctor.invoke("Respond");
        JSONObject early = doctor.next();
        assertEquals("receiveAllIces", early.getString("target"));
        // The first argument is the array of held candidates; its first entry is the patient's
        // candidate sent before the offer was resent.
        assertEquals("candidate:1 patient", early.getJSONArray("arguments").getJSONArray(0).getJSONObject(0).getString("candidate"));
        JSONObject offer = doctor.next();
        assertEquals("setOffer", offer.getString("target"));
        assertEquals("v=0 patient's offer", offer.getJSONArray("arguments").getString(0));

        doctor.invoke("SendAnswer", "v=0 doctor's answer");
        assertEquals("answer v=0 doctor's answer", heard.next());
        // The doctor's candidate goes out as a JSON object with sdpMid, sdpMLineIndex and
        // candidate; Heard keeps only its candidate string.
        doctor.invoke("SendIce", new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0).put("candidate", "candidate:2 doctor"));
        assertEquals("ice candidate:2 doctor", heard.next());
        client.sendIceCandidate(new IceCandidate("audio", 0, "candidate:3 patient"));
        // Once the call is answered, a patient candidate reaches the doctor at once as a single
        // object in the first argument, not in a receiveAllIces batch.
        assertEquals("candidate:3 patient", doctor.next().getJSONArray("arguments").getJSONObject(0).getString("candidate"));

        client.sendStop();
        // The stop reaches the doctor as a stopCall invocation.
        assertEquals("stopCall", doctor.next().getString("target"));
    }

    @Test
    public void aCallToADoctorOffTheHubIsNotFoundAndToADoctorInAnotherCallIsBusy() throws Exception {
        long consultation = connectedPatient();

        call(consultation);
        // With no doctor connected, the client hears "not found" first and then still "offer
        // sent".
        assertEquals("not found", heard.next());
        assertEquals("offer sent", heard.next());

        doctor = new DoctorSide();
        // A second patient with its own consultation gives the doctor another call to be in.
        long another = DoctorSide.consultation(Patients.signUp(Patients.newPhone(), Patients.PASSWORD, "Иван", "Орлов").access_token).getLong("Id");
        // The doctor places its own call with the other consultation, so the first patient's next
        // call gets "busy".
        doctor.invoke("CallingWithConsultation", 0, "Video", "v=0 doctor's offer", 1, another);
        call(consultation);
        assertEquals("busy", heard.next());
        doctor.invoke("Stop");
    }

    @Test
    public void aCancelledHandshakeReconnectsAndWhatWasSentMeanwhileGoesOutAfterTheNewHandshake() throws Exception {
        SignallingClient client = SignallingClient.getInstance();
        client.init(heard, Patients.signUp(Patients.newPhone(), Patients.PASSWORD, "Анна", "Петрова").access_token);
        assertEquals("connected", heard.next());
        // The current socket is kept so the test can show later that the client replaced it.
        Object socket = ReflectionHelpers.getField(client, "mWebSocket");

        // The hub cancels a handshake that does not come in time; the client gets its error frame.
        ReflectionHelpers.<com.neovisionaries.ws.client.WebSocketAdapter>getField(client, "mWebSocketAdapter")
                .onTextMessage(null, "{\"error\":\"Handshake was canceled.\"}\u001E");
        // This offer is sent while the client is reconnecting; the test expects it to go out once
        // the new handshake is done rather than be lost.
        client.resendOffer(new SessionDescription(SessionDescription.Type.OFFER, "v=0"));

        assertEquals("the hub completes the queued invocation", "offer sent", heard.next());
        // A different socket object shows the client reconnected instead of keeping the cancelled
        // one.
        assertNotSame(socket, ReflectionHelpers.getField(client, "mWebSocket"));
    }
}
