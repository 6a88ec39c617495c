package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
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
}
