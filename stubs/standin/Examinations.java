// The stand-in's examinations area: the CTG examinations of each profile (kept in Profile.examinations, in the keys of
// MedicalResearch) and the pregnancy anketas (the questions in data.json under "anketa"). Each profile has a current
// anketa, which the medical card names; a new examination gets a copy of it, which becomes the current one, so the
// answers given for an examination are the profile's from then on.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Examinations implements StandInServer.Area {
    private static final String E = "/tmc/app/api/v1/examination/";
    private static final Pattern ANKETA = Pattern.compile("/tmc/app/api/v[12]/anketas/user-anketas/(\\d+)(/answers(/(\\d+))?)?");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final StandInServer server;
    private final Map<Long, Anketa> anketas = new HashMap<>();
    /** The current anketa of each profile, by profile id. */
    private final Map<Long, Anketa> current = new HashMap<>();

    /** A profile's answers to the questions of data.json's "anketa", by question id. */
    private static final class Anketa {
        final long id;
        final Map<Long, JsonObject> answers = new LinkedHashMap<>();
        final Map<Long, ZonedDateTime> answered = new HashMap<>();

        Anketa(long id) {
            this.id = id;
        }
    }

    Examinations(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement route(StandInServer.Request r) {
        Matcher anketa = ANKETA.matcher(r.path);
        if (anketa.matches()) {
            Anketa a = anketa(server.session(r).profile, Long.parseLong(anketa.group(1)));
            if (r.method.equals("GET") && anketa.group(2) == null) return survey(a);
            if (r.method.equals("POST") && anketa.group(3) == null) return answer(a, r.json().getAsJsonObject(), null);
            if (r.method.equals("PUT") && anketa.group(4) != null) return answer(a, r.json().getAsJsonObject(), Long.parseLong(anketa.group(4)));
            return StandInServer.NOT_MINE;
        }
        if (!r.path.startsWith(E)) return StandInServer.NOT_MINE;
        StandInServer.Profile profile = server.session(r).profile;
        String route = r.path.substring(E.length());
        switch (r.method + " " + route) {
            case "GET ":
                return list(profile);
            case "POST ":
                return create(profile, r.json().getAsJsonObject());
            case "GET examination-request-info": {
                JsonObject info = new JsonObject();
                info.addProperty("GestationalAge", gestationalAge(current(profile), ZonedDateTime.now(ZoneOffset.UTC)));
                return info;
            }
            default:
                if (route.matches("\\d+(/info-for-export)?")) {
                    JsonObject examination = examination(profile, Long.parseLong(route.replace("/info-for-export", "")));
                    if (route.endsWith("/info-for-export") && r.method.equals("GET")) {
                        JsonObject info = new JsonObject();
                        info.addProperty("GestationalAge", gestationalAge(anketas.get(examination.get("UserAnketaId").getAsLong()),
                                ZonedDateTime.parse(examination.get("CreateDate").getAsString(), DATE)));
                        return info;
                    }
                    if (r.method.equals("GET")) return examination;
                    if (r.method.equals("DELETE")) {
                        profile.examinations.remove(examination);
                        return null;
                    }
                }
                return StandInServer.NOT_MINE;
        }
    }

    /** The medical card's Anketa: the profile's current anketa and how much of it is answered. */
    JsonObject cardAnketa(StandInServer.Profile profile) {
        Anketa anketa = current(profile);
        int shown = 0, answered = 0;
        for (JsonElement question : server.data.getAsJsonArray("anketa")) {
            if (shown(anketa, question.getAsJsonObject())) {
                shown++;
                if (!value(anketa, question.getAsJsonObject().get("Id").getAsLong()).isEmpty()) answered++;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("UserAnketaId", anketa.id);
        json.addProperty("PercentOfComplete", shown == 0 ? 0 : answered * 100 / shown);
        return json;
    }

    private Anketa current(StandInServer.Profile profile) {
        return current.computeIfAbsent(profile.id, id -> newAnketa());
    }

    private Anketa newAnketa() {
        Anketa anketa = new Anketa(++server.lastId);
        anketas.put(anketa.id, anketa);
        return anketa;
    }

    /** One of the anketas of the profile: the current one or one of its examinations'. */
    private Anketa anketa(StandInServer.Profile profile, long id) {
        Anketa anketa = anketas.get(id);
        if (anketa != current(profile) && profile.examinations.stream().noneMatch(e -> e.get("UserAnketaId").getAsLong() == id)) {
            throw new StandInServer.Problem(404, "Анкета " + id + " не найдена");
        }
        return anketa;
    }

    /** A question is shown when it has no parent, or when its parent is answered yes. */
    private boolean shown(Anketa anketa, JsonObject question) {
        long parent = question.get("Parent").getAsLong();
        return parent == 0 || value(anketa, parent).equals("true");
    }

    private static String value(Anketa anketa, long questionId) {
        JsonObject answer = anketa.answers.get(questionId);
        return answer == null ? "" : answer.get("Value").getAsString();
    }

    /** Every question with the anketa's answer to it (Id 0 while unanswered). */
    private JsonElement survey(Anketa anketa) {
        JsonArray list = new JsonArray();
        for (JsonElement question : server.data.getAsJsonArray("anketa")) {
            long id = question.getAsJsonObject().get("Id").getAsLong();
            JsonObject answer = anketa.answers.get(id);
            if (answer == null) {
                answer = new JsonObject();
                answer.addProperty("Id", 0);
                answer.addProperty("QuestionId", id);
                answer.addProperty("Value", "");
                answer.addProperty("StringValue", "");
            }
            JsonObject item = new JsonObject();
            item.add("Question", question);
            item.add("Answer", answer);
            list.add(item);
        }
        return list;
    }

    /** Saves an answer (a new one, or the one of this id); a missing Value clears it. */
    private JsonElement answer(Anketa anketa, JsonObject body, Long answerId) {
        long questionId = body.get("QuestionId").getAsLong();
        JsonObject question = null;
        for (JsonElement q : server.data.getAsJsonArray("anketa")) {
            if (q.getAsJsonObject().get("Id").getAsLong() == questionId) question = q.getAsJsonObject();
        }
        if (question == null) throw new StandInServer.Problem(400, "Вопрос " + questionId + " не найден");
        JsonObject answer = anketa.answers.get(questionId);
        if (answerId != null && (answer == null || answer.get("Id").getAsLong() != answerId)) {
            throw new StandInServer.Problem(404, "Ответ " + answerId + " не найден");
        }
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("Id", ++server.lastId);
            answer.addProperty("QuestionId", questionId);
        }
        String value = body.has("Value") ? body.get("Value").getAsString() : "";
        if (question.get("DataType").getAsInt() == 3 && !value.isEmpty() && !value.matches("\\d+")) {
            throw new StandInServer.Problem(400, "Ответ на вопрос «" + question.get("Text").getAsString() + "» должен быть числом");
        }
        answer.addProperty("Value", value);
        answer.addProperty("StringValue", body.has("TextAnswer") ? body.get("TextAnswer").getAsString() : "");
        anketa.answers.put(questionId, answer);
        anketa.answered.put(questionId, ZonedDateTime.now(ZoneOffset.UTC));
        return answer;
    }

    /** The weeks of pregnancy: the answer to the question of key GESTATIONAL_AGE and the whole weeks since it was given. */
    private long gestationalAge(Anketa anketa, ZonedDateTime at) {
        for (JsonElement question : server.data.getAsJsonArray("anketa")) {
            long id = question.getAsJsonObject().get("Id").getAsLong();
            if (question.getAsJsonObject().get("Key").getAsString().equals("GESTATIONAL_AGE") && !value(anketa, id).isEmpty()) {
                return Long.parseLong(value(anketa, id)) + Math.max(0, Duration.between(anketa.answered.get(id), at).toDays() / 7);
            }
        }
        return 0;
    }

    private static JsonElement list(StandInServer.Profile profile) {
        JsonArray list = new JsonArray();
        for (JsonObject examination : profile.examinations) {
            JsonObject info = new JsonObject();
            for (String key : new String[]{"Id", "Name", "Duration", "Size", "CreateDate"}) info.add(key, examination.get(key));
            list.add(info);
        }
        return list;
    }

    private static JsonObject examination(StandInServer.Profile profile, long id) {
        return profile.examinations.stream().filter(e -> e.get("Id").getAsLong() == id).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(404, "Исследование " + id + " не найдено"));
    }

    /**
     * Keeps the examination with a copy of the profile's current anketa, which becomes the current one, and makes it
     * the profile's last event.
     */
    private JsonElement create(StandInServer.Profile profile, JsonObject body) {
        Anketa previous = current(profile);
        Anketa anketa = newAnketa();
        for (JsonObject answer : previous.answers.values()) {
            JsonObject copy = answer.deepCopy();
            copy.addProperty("Id", ++server.lastId);
            anketa.answers.put(copy.get("QuestionId").getAsLong(), copy);
        }
        anketa.answered.putAll(previous.answered);
        current.put(profile.id, anketa);
        JsonObject examination = new JsonObject();
        examination.addProperty("Id", ++server.lastId);
        for (String key : new String[]{"Name", "Filename", "DeviceModel", "DeviceSn", "Duration", "Size", "Toco"}) {
            examination.add(key, body.get(key));
        }
        JsonArray fhr = new JsonArray();
        for (JsonElement part : body.getAsJsonArray("Fhr")) {
            JsonObject chart = new JsonObject();
            chart.add("startIndex", part.getAsJsonObject().get("startIndex"));
            chart.add("yValues", part.getAsJsonObject().get("yValues"));
            fhr.add(chart);
        }
        examination.add("Fhr", fhr);
        JsonObject custom = new JsonObject();
        if (body.has("CustomData")) {
            custom.add("ChildMoveTime", body.getAsJsonObject("CustomData").get("ChildMoveTime"));
            custom.add("ReconnectTime", body.getAsJsonObject("CustomData").get("ReconnectTime"));
        }
        examination.add("CustomData", custom);
        examination.addProperty("UserAnketaId", anketa.id);
        examination.addProperty("CreateDate", ZonedDateTime.now(ZoneOffset.UTC).format(DATE));
        profile.examinations.add(examination);
        JsonObject meta = new JsonObject();
        meta.addProperty("ExaminationId", examination.get("Id").getAsLong());
        meta.addProperty("ExaminationAnketaId", anketa.id);
        meta.addProperty("IsExaminationAnketaCopied", !anketa.answers.isEmpty());
        return meta;
    }
}
