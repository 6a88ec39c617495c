package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the tests put straight into the running stand-in's per-profile stores: things that other areas'
 * calls make.
 */
public final class Stores {

    /** Adds a consultation (ConsultationRequest's keys) made at this date ("yyyy-MM-dd'T'HH:mm:ss") to the profile; returns its Id. */
    public static long addConsultation(long profileId, String subject, String date) {
        synchronized (StandInServer.running) {
            JsonObject consultation = new JsonObject();
            consultation.addProperty("Id", ++StandInServer.running.lastId);
            consultation.addProperty("Subject", subject);
            consultation.addProperty("Body", "");
            consultation.addProperty("Status", 0);
            consultation.addProperty("IsPaid", true);
            consultation.addProperty("Date", date);
            StandInServer.running.accounts.values().stream().flatMap(a -> a.profiles.stream())
                    .filter(p -> p.id == profileId).findFirst().get().consultations.add(consultation);
            return consultation.get("Id").getAsLong();
        }
    }

    /** The push tokens registered for the account of this profile, each with its "ApplicationType ClientPlatform". */
    public static Map<String, String> devices(long profileId) {
        synchronized (StandInServer.running) {
            return new HashMap<>(StandInServer.running.accounts.values().stream()
                    .filter(a -> a.profiles.stream().anyMatch(p -> p.id == profileId)).findFirst().get().devices);
        }
    }

    /** Adds questions "Вопрос 1" to "Вопрос n" (Id 101 on) under the parent to data.json's pregnancy anketa, till removeAnketaQuestions. */
    public static void addAnketaQuestions(long parent, int n) {
        synchronized (StandInServer.running) {
            for (int i = 1; i <= n; i++) {
                JsonObject question = StandInServer.running.data.getAsJsonArray("anketa").get(1).getAsJsonObject().deepCopy();
                question.addProperty("Id", 100 + i);
                question.addProperty("Parent", parent);
                question.addProperty("Text", "Вопрос " + i);
                question.addProperty("Key", "QUESTION_" + i);
                StandInServer.running.data.getAsJsonArray("anketa").add(question);
            }
        }
    }

    public static void removeAnketaQuestions() {
        synchronized (StandInServer.running) {
            for (Iterator<JsonElement> q = StandInServer.running.data.getAsJsonArray("anketa").iterator(); q.hasNext(); ) {
                if (q.next().getAsJsonObject().get("Id").getAsLong() > 100) q.remove();
            }
        }
    }
}
