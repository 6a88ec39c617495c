// Stand-in area for the personal-data calls of the app's servers: the contact phone change confirmed by SMS, profile deletion, allergic reactions, user agreements, insurance companies with their programmes and employers, the person's policies and their activation, and the cycle anketa. What the app only reads (agreements, insurance companies, programmes, employers, anketa questions) lies in data.json; what the app changes is kept per profile.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

final class PersonalData implements StandInServer.Area {

    private static final Pattern REACTION = Pattern.compile("/tmc/app/api/v1/emc/reaction/(\\d+)");
    private static final Pattern PROGRAMS = Pattern.compile("/api/insuranceCompanies/(\\d+)/programs");
    private static final Pattern EMPLOYERS = Pattern.compile("/api/Employer/ListByProgram/(\\d+)");

    private final StandInServer server;
    /** The cycle anketa's answers of each profile, by question id. */
    private final Map<Long, Map<Long, String>> cycleAnswers = new HashMap<>();

    PersonalData(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement route(StandInServer.Request r) {
        Matcher reaction = REACTION.matcher(r.path), programs = PROGRAMS.matcher(r.path), employers = EMPLOYERS.matcher(r.path);
        if (reaction.matches() && r.method.equals("PUT")) {
            JsonObject json = reaction(server.session(r).profile, reaction.group(1));
            json.addProperty("Name", r.param("Name"));
            json.addProperty("Description", r.param("Description"));
            return null;
        } else if (reaction.matches() && r.method.equals("DELETE")) {
            StandInServer.Profile profile = server.session(r).profile;
            profile.reactions.remove(reaction(profile, reaction.group(1)));
            return null;
        } else if (programs.matches() && r.method.equals("GET")) {
            server.session(r);
            return select("insurancePrograms", p -> p.get("companyId").getAsString().equals(programs.group(1)));
        } else if (employers.matches() && r.method.equals("GET")) {
            server.session(r);
            return select("employers", e -> e.get("programId").getAsString().equals(employers.group(1)));
        }
        switch (r.method + " " + r.path) {
            case "POST /tmc/app/api/v1/profile/change-contact-phone-number":
                profile(server.session(r), r.param("ProfileId"));
                if (r.param("ContactPhoneNumber").replaceAll("\\D", "").isEmpty()) {
                    throw new StandInServer.Problem(400, "Укажите номер телефона");
                }
                server.sendSms(StandInServer.phone(r.param("ContactPhoneNumber")));
                return null;
            case "POST /tmc/app/api/v1/profile/verify-contact-phone-number": {
                StandInServer.Profile profile = profile(server.session(r), r.param("ProfileId"));
                server.useSmsCode(StandInServer.phone(r.param("ContactPhoneNumber")), r.param("VerifyCode"));
                profile.contactPhone = StandInServer.phone(r.param("ContactPhoneNumber"));
                return null;
            }
            case "POST /api/profile/delete":
                return deleteProfile(server.session(r), r.json().getAsJsonObject().get("id").getAsString());
            case "GET /tmc/app/api/v1/emc/reaction": {
                JsonArray list = new JsonArray();
                server.session(r).profile.reactions.forEach(list::add);
                return list;
            }
            case "POST /tmc/app/api/v1/emc/reaction": {
                StandInServer.Profile profile = server.session(r).profile;
                JsonObject json = new JsonObject();
                json.addProperty("Id", ++server.lastId);
                json.addProperty("CardId", profile.id);
                json.addProperty("Name", r.param("Name"));
                json.addProperty("Description", r.param("Description"));
                json.addProperty("IsDeleted", false);
                profile.reactions.add(json);
                return null;
            }
            case "GET /tmc/app/api/v1/profile/agreement":
                server.session(r);
                return StreamSupport.stream(server.data.getAsJsonArray("agreements").spliterator(), false)
                        .map(JsonElement::getAsJsonObject)
                        .filter(a -> a.get("TypeGroup").getAsString().equals(r.param("agreementType"))
                                && a.get("Language").getAsString().equals(r.param("language")) && a.get("IsActive").getAsBoolean())
                        .findFirst().orElseThrow(() -> new StandInServer.Problem(404, "Соглашение не найдено"));
            case "GET /api/insuranceCompanies":
                server.session(r);
                return server.data.get("insuranceCompanies");
            case "GET /api/insuranceCompanies/programs/subprogram": {
                server.session(r);
                JsonObject program = one("insurancePrograms", "id", r.param("programId"));
                if (!r.param("policyId").matches(program.get("policyNumbers").getAsString())) {
                    throw new StandInServer.Problem(404, "Полис " + r.param("policyId") + " не найден в программе «"
                            + program.get("name").getAsString() + "»");
                }
                return program.get("subProgramId");
            }
            case "GET /api/policy/for-person": {
                JsonArray list = new JsonArray();
                server.session(r).profile.policies.forEach(list::add);
                return list;
            }
            case "PUT /api/policy/activate":
                return activatePolicy(server.session(r).profile, r.json().getAsJsonObject());
            case "GET /api/anketa/questions": {
                return answered(select("cycleAnketa", q -> q.get("anketaId").getAsString().equals(r.param("anketaId"))),
                        cycleAnswers.computeIfAbsent(server.session(r).profile.id, id -> new HashMap<>()));
            }
            case "PUT /api/anketa/answer-the-question": {
                JsonObject answer = r.json().getAsJsonObject();
                long questionId = answer.get("questionId").getAsLong();
                if (!has(select("cycleAnketa", q -> q.get("anketaId").equals(answer.get("anketaId"))), questionId)) {
                    throw new StandInServer.Problem(404, "Вопрос " + questionId + " не найден");
                }
                Map<Long, String> answers = cycleAnswers.computeIfAbsent(server.session(r).profile.id, id -> new HashMap<>());
                if (answer.get("value") == null || answer.get("value").isJsonNull()) {
                    answers.remove(questionId);
                } else {
                    answers.put(questionId, answer.get("value").getAsString());
                }
                return null;
            }
            default:
                return StandInServer.NOT_MINE;
        }
    }

    /** One of the account's profiles, by id. */
    private static StandInServer.Profile profile(StandInServer.Session session, String id) {
        return session.account.profiles.stream().filter(p -> String.valueOf(p.id).equals(id)).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(404, "Профиль " + id + " не найден"));
    }

    /** Deletes a family profile of the account; the app switches to the main profile that the answer names. */
    private static JsonElement deleteProfile(StandInServer.Session session, String id) {
        StandInServer.Profile profile = profile(session, id);
        StandInServer.Profile main = session.account.profiles.get(0);
        if (profile == main) {
            throw new StandInServer.Problem(400, "Основной профиль удалить нельзя");
        }
        session.account.profiles.remove(profile);
        JsonObject json = new JsonObject();
        json.addProperty("switchProfileId", main.id);
        return json;
    }

    private static JsonObject reaction(StandInServer.Profile profile, String id) {
        return profile.reactions.stream().filter(json -> json.get("Id").getAsString().equals(id)).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(404, "Аллергия " + id + " не найдена"));
    }

    /**
     * Activates the policy of a programme (by its number and the subprogramme that the number gave) or of an
     * employer's corporate programme; a policy the person already holds under that number becomes active.
     */
    private JsonElement activatePolicy(StandInServer.Profile profile, JsonObject request) {
        JsonObject program;
        String number;
        if (request.has("subProgramId")) {
            program = one("insurancePrograms", "subProgramId", request.get("subProgramId").getAsString());
            number = request.get("policyId").getAsString();
        } else if (request.has("employer")) {
            JsonObject employer = one("employers", "id", request.get("employer").getAsString());
            program = one("insurancePrograms", "id", employer.get("programId").getAsString());
            number = employer.get("id").getAsString() + "-" + profile.id;
        } else {
            throw new StandInServer.Problem(400, "Укажите номер полиса или работодателя");
        }
        JsonObject policy = profile.policies.stream().filter(p -> p.get("policyId").getAsString().equals(number))
                .findFirst().orElseGet(() -> {
                    JsonObject json = new JsonObject();
                    LocalDate today = LocalDate.now();
                    json.addProperty("id", String.valueOf(++server.lastId));
                    json.addProperty("policyId", number);
                    json.addProperty("programName", program.get("name").getAsString());
                    json.addProperty("buyDate", today + "T00:00:00Z");
                    json.addProperty("startDate", today + "T00:00:00Z");
                    json.addProperty("endDate", today.plusYears(1) + "T00:00:00Z");
                    json.addProperty("description", program.get("description").getAsString());
                    json.add("subProgramId", program.get("subProgramId"));
                    profile.policies.add(json);
                    return json;
                });
        for (String name : new String[]{"lastName", "firstName", "middleName"}) policy.add(name, request.get(name));
        policy.addProperty("isActivated", true);
        policy.addProperty("status", 3);
        return null;
    }

    /** The objects of a list of data.json that pass the test. */
    private JsonArray select(String list, Predicate<JsonObject> test) {
        JsonArray selected = new JsonArray();
        for (JsonElement item : server.data.getAsJsonArray(list)) {
            if (test.test(item.getAsJsonObject())) selected.add(item);
        }
        return selected;
    }

    /** The object of a list of data.json whose key holds this value. */
    private JsonObject one(String list, String key, String value) {
        JsonArray found = select(list, item -> item.get(key).getAsString().equals(value));
        if (found.size() == 0) throw new StandInServer.Problem(404, "Не найдено: " + key + " " + value);
        return found.get(0).getAsJsonObject();
    }

    /** A copy of the questions and their child questions with the profile's answers. */
    private static JsonArray answered(JsonArray questions, Map<Long, String> answers) {
        JsonArray copy = new JsonArray();
        for (JsonElement element : questions) {
            JsonObject question = element.getAsJsonObject().deepCopy();
            question.addProperty("answer", answers.get(question.get("id").getAsLong()));
            question.add("childQuestions", answered(question.getAsJsonArray("childQuestions"), answers));
            copy.add(question);
        }
        return copy;
    }

    private static boolean has(JsonArray questions, long id) {
        for (JsonElement question : questions) {
            if (question.getAsJsonObject().get("id").getAsLong() == id
                    || has(question.getAsJsonObject().getAsJsonArray("childQuestions"), id)) return true;
        }
        return false;
    }
}
