// The stand-in's consultations area: creating a consultation with a specialist, for a CTG or with a duty doctor, the patient's list by status, a consultation's report (with its chat's PubNub keys and channels), timeline, files, examinations and protocol, marking it read, cancelling and rating it. Every consultation lies in StandInServer.Profile.consultations, in the keys of the app's ConsultationRequestWithProfile; each answer is derived from it, the doctors of data.json ("doctors", and "dutyDoctors" for the duty doctors) and the protocols of data.json. The doctor's side (taking and finishing a consultation) is played by take() and finish().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Consultations implements StandInServer.Area {

    /** ConsultationStatus: OPEN, IN_PROGRESS, CLOSED, NO_PAYMENT, CANCELED, PAYMENT_PROCESS. */
    static final int OPEN = 0, IN_PROGRESS = 1, CLOSED = 2, NO_PAYMENT = 4, CANCELED = 6, PAYMENT_PROCESS = 7;
    /** PSTimelineItem's event types. */
    static final int CREATED = 3, REPORT = 4, PROGRESSED = 8, REJECTED = 9;
    /** Dates as the app's models parse them (PSDateUtils' yyyy-MM-dd'T'HH:mm:ssZ). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern ID_CALL = Pattern.compile(
            "/tmc/app/api/v1/(consultation|counters/consultation|counters/protocol)/(\\d+)/([a-z/-]+?)(?:/(\\w+))?");
    private static final Pattern DOCTOR = Pattern.compile("/tmc/app/api/v1/profile/doctor-specialization/(\\d+)(/view)?");

    static Consultations running;

    private final StandInServer server;
    /** Each consultation's timeline (ConsultationTimeline's keys), rating and examinations, by its id. */
    private final Map<Long, JsonArray> timelines = new HashMap<>();
    private final Map<Long, JsonObject> ratings = new HashMap<>();
    private final Map<Long, List<Long>> examinations = new HashMap<>();

    Consultations(StandInServer server) {
        this.server = server;
        running = this;
    }

    /** A consultation of the store with the account and profile that it belongs to. */
    static final class Found {
        final StandInServer.Account account;
        final StandInServer.Profile profile;
        final JsonObject consultation;

        Found(StandInServer.Account account, StandInServer.Profile profile, JsonObject consultation) {
            this.account = account;
            this.profile = profile;
            this.consultation = consultation;
        }
    }

    /** The entry point for the other areas: the consultation with this id in any account's profile, or null. */
    static Found find(StandInServer server, long id) {
        for (StandInServer.Account account : server.accounts.values()) {
            for (StandInServer.Profile profile : account.profiles) {
                for (JsonObject consultation : profile.consultations) {
                    if (consultation.get("Id").getAsLong() == id) return new Found(account, profile, consultation);
                }
            }
        }
        return null;
    }

    /** The doctor's side: the doctor takes the consultation into work. */
    public static void take(long id) {
        synchronized (running.server) {
            JsonObject consultation = running.own(id, null);
            consultation.addProperty("Status", IN_PROGRESS);
            consultation.addProperty("HasUnreadRequestInProgress", true);
            running.event(id, PROGRESSED, "Врач взял консультацию в работу");
        }
    }

    /** The doctor's side: the doctor closes the consultation with the protocol that data.json holds for the doctor. */
    public static void finish(long id) {
        synchronized (running.server) {
            JsonObject consultation = running.own(id, null);
            consultation.addProperty("Status", CLOSED);
            consultation.addProperty("IsAnswered", true);
            consultation.addProperty("HasUnreadProtocols", true);
            running.event(id, REPORT, "Врач составил заключение");
        }
    }

    @Override
    public JsonElement route(StandInServer.Request r) {
        Matcher doctor = DOCTOR.matcher(r.path);
        if (r.method.equals("GET") && doctor.matches()) {
            long id = Long.parseLong(doctor.group(1));
            return doctor.group(2) == null ? doctorSpecialization(doctor(id)) : doctorView(person(id));
        }
        Matcher call = ID_CALL.matcher(r.path);
        if (call.matches()) return idCall(r, call.group(1), Long.parseLong(call.group(2)), call.group(3), call.group(4));
        switch (r.method + " " + r.path) {
            case "POST /api/Consultation/Create":
            case "POST /api/Consultation/CreateKtg":
                JsonObject created = new JsonObject();
                created.addProperty("requestId", create(r, false).get("Id").getAsLong());
                return created;
            case "POST /api/Consultation/CreateForDuty":
                create(r, true);
                return null;
            case "POST /api/Consultation/Cancel":
                return cancel(r);
            case "GET /tmc/clinic/api/v2/consultation/user-requests":
                return list(r);
            case "GET /tmc/app/api/v1/consultation/report":
                return report(own(Long.parseLong(r.param("requestId")), server.session(r)), server.session(r).profile);
            case "PUT /tmc/app/api/v1/consultation/examinations":
                own(Long.parseLong(r.param("RequestId")), server.session(r));
                List<Long> ids = examinations.computeIfAbsent(Long.parseLong(r.param("RequestId")), k -> new ArrayList<>());
                ids.clear();
                for (String id : r.params.getOrDefault("Examinations", new ArrayList<>())) ids.add(Long.parseLong(id));
                return null;
            case "GET /api/protocol/getByConsultation":
                return protocol(own(Long.parseLong(r.param("consultationId")), server.session(r)));
            case "GET /api/ratingConsultation":
                if (!ratings.containsKey(own(Long.parseLong(r.param("consultationId")), server.session(r)).get("Id").getAsLong())) {
                    throw new StandInServer.Problem(409, "Консультация ещё не оценена");
                }
                return ratings.get(Long.parseLong(r.param("consultationId")));
            case "POST /api/ratingConsultation":
                return rate(r);
            case "GET /tmc/clinic/api/v1/dictionary/existspecializations":
            case "GET /tmc/app/api/v1/dictionary/existspecializations":
                return specializations();
            default:
                return StandInServer.NOT_MINE;
        }
    }

    /** The calls with a consultation's (or its protocol's) id in the path. */
    private JsonElement idCall(StandInServer.Request r, String controller, long id, String action, String folder) {
        JsonObject consultation = own(id, server.session(r));
        switch (r.method + " " + controller + " " + action) {
            case "GET consultation timeline":
                return timelines.get(id);
            case "PUT consultation add-request-files":
                server.files.addToFolder(text(consultation.getAsJsonObject("Folders"), folder),
                        r.params.getOrDefault("FileNames", new ArrayList<>()));
                return null;
            case "PUT consultation delete-request-files":
                for (String name : consultation.getAsJsonObject("Folders").keySet()) {
                    server.files.folders.getOrDefault(text(consultation.getAsJsonObject("Folders"), name), new HashSet<>())
                            .removeAll(r.params.getOrDefault("FileNames", new ArrayList<>()));
                }
                return null;
            case "PUT counters/protocol mark-as-readed":
                consultation.addProperty("HasUnreadProtocols", false);
                return null;
            case "PUT counters/consultation mark-as-readed-inprogress":
                consultation.addProperty("HasUnreadRequestInProgress", false);
                return null;
            case "PUT counters/consultation consilium/mark-as-readed":
                consultation.addProperty("HasUnreadConsiliumCreated", false);
                return null;
            case "PUT counters/consultation chat/mark-as-readed":
                consultation.addProperty("HasUnreadChats", false);
                return null;
            default:
                return StandInServer.NOT_MINE;
        }
    }

    /**
     * A new consultation of the signed-in profile (CreateConsultationRequest's or CreateConsultationOnDutyRequest's
     * keys): with a doctor of data.json and its price, unpaid when the price is above nothing; a duty
     * consultation with the duty doctor of data.json, free.
     */
    private JsonObject create(StandInServer.Request r, boolean duty) {
        StandInServer.Session session = server.session(r);
        JsonObject body = r.json().getAsJsonObject();
        JsonObject doctor = doctor(body.get("targetDoctor").getAsLong());
        long id = ++server.lastId;
        long cost = duty ? 0 : doctor.get("price").getAsLong();
        JsonObject c = new JsonObject();
        c.addProperty("Id", id);
        c.addProperty("UserId", session.account.id);
        c.addProperty("Subject", specialization(doctor));
        c.addProperty("Body", text(body, "body"));
        c.addProperty("Status", cost > 0 ? NO_PAYMENT : OPEN);
        c.addProperty("IsPaid", cost == 0);
        c.addProperty("Date", ZonedDateTime.now().format(DATE));
        c.addProperty("IsAnswered", false);
        c.addProperty("IsDeleted", false);
        c.addProperty("DoctorSpecializationId", doctor.get("doctorSpecializationId").getAsLong());
        c.addProperty("MainRequestId", 0);
        c.addProperty("TakeOutDate", "");
        c.addProperty("HasUnreadConsiliumCreated", false);
        c.addProperty("HasUnreadRequestInProgress", false);
        c.addProperty("HasUnreadProtocols", false);
        c.addProperty("HasUnreadChats", false);
        c.add("TargetSpecializationId", specializationIds(doctor).isEmpty() ? JsonNull.INSTANCE
                : new JsonPrimitive(specializationIds(doctor).get(0)));
        c.addProperty("TargetDoctorSpecializationId", doctor.get("doctorSpecializationId").getAsLong());
        c.addProperty("IsSecondOpinion", false);
        c.addProperty("HasConsilium", false);
        c.addProperty("IsDoctorPhoneNumberValid", true);
        c.addProperty("IsAudioRequest", body.has("audioRecords") && body.getAsJsonArray("audioRecords").size() > 0);
        c.add("DoctorInfo", doctorInfo(doctor));
        JsonObject folders = new JsonObject();
        folders.addProperty("RequestId", id);
        for (String folder : new String[]{"Main", "AudioRequest", "AudioProtocol", "VideoChat", "Other"}) {
            folders.addProperty("Folder" + folder, "Consultation" + id + folder);
        }
        c.add("Folders", folders);
        c.addProperty("StarsCount", 0);
        c.addProperty("StarsComment", "");
        c.add("SlotDate", !body.has("unixTime") || body.get("unixTime").isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(
                Instant.ofEpochSecond(body.get("unixTime").getAsLong()).atZone(ZoneId.systemDefault())
                        .format(DATE)));
        c.add("Profile", profile(session));
        c.addProperty("IsDuty", duty);
        c.addProperty("Cost", cost);
        session.profile.consultations.add(c);
        server.files.addToFolder(text(folders, "FolderOther"), strings(body.getAsJsonArray("fileNames")));
        server.files.addToFolder(text(folders, "FolderAudioRequest"), strings(body.getAsJsonArray("audioRecords")));
        List<Long> attached = new ArrayList<>();
        if (body.has("examinations")) {
            for (JsonElement examination : body.getAsJsonArray("examinations")) attached.add(examination.getAsLong());
        }
        examinations.put(id, attached);
        timelines.put(id, new JsonArray());
        event(id, CREATED, "Консультация создана");
        return c;
    }

    /** Cancels a consultation of the signed-in profile. */
    private JsonElement cancel(StandInServer.Request r) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject consultation = own(body.get("consultationId").getAsLong(), server.session(r));
        consultation.addProperty("Status", CANCELED);
        event(consultation.get("Id").getAsLong(), REJECTED, "Консультация отменена");
        return null;
    }

    /**
     * The signed-in profile's consultations whose status is one of the statuses asked for, newest first;
     * a cancelled consultation counts as closed and one in payment as unpaid, as the app's tabs group them.
     */
    private JsonElement list(StandInServer.Request r) {
        List<String> statuses = r.params.getOrDefault("statuses", new ArrayList<>());
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject consultation : server.session(r).profile.consultations) {
            int status = consultation.get("Status").getAsInt();
            int group = status == CANCELED ? CLOSED : status == PAYMENT_PROCESS ? NO_PAYMENT : status;
            if (statuses.contains(String.valueOf(group))) found.add(consultation);
        }
        found.sort(Comparator.comparingLong((JsonObject c) -> c.get("Id").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        found.forEach(list::add);
        return list;
    }

    /** ConsultationReport: the consultation, its protocol once closed, its chat, examinations and payment. */
    private JsonElement report(JsonObject consultation, StandInServer.Profile profile) {
        long id = consultation.get("Id").getAsLong();
        int status = consultation.get("Status").getAsInt();
        JsonObject report = new JsonObject();
        report.add("Request", consultation);
        report.add("Protocol", status == CLOSED ? protocolReport(consultation) : JsonNull.INSTANCE);
        report.add("Chat", Chat.info(find(server, id)));
        report.addProperty("TimeOutSeconds", 0);
        report.add("Consilium", JsonNull.INSTANCE);
        JsonArray attached = new JsonArray();
        for (long examination : examinations.get(id)) {
            JsonObject info = new JsonObject();
            info.addProperty("Id", examination);
            profile.examinations.stream().filter(e -> e.get("Id").getAsLong() == examination).findFirst().ifPresent(e -> {
                for (String key : new String[]{"Name", "Duration", "Size", "CreateDate"}) info.add(key, e.get(key));
            });
            attached.add(info);
        }
        report.add("Examinations", attached);
        JsonObject pay = new JsonObject();
        pay.addProperty("Price", consultation.get("Cost").getAsLong());
        pay.add("IsPaid", consultation.get("IsPaid"));
        report.add("PayInfo", pay);
        return report;
    }

    /**
     * The protocol that data.json holds for the specialisation of a closed consultation, else its general
     * one (with no specialisation); its id is the consultation's.
     */
    private JsonObject protocolData(JsonObject consultation) {
        if (consultation.get("Status").getAsInt() != CLOSED) throw new StandInServer.Problem(404, "Протокол ещё не готов");
        JsonObject general = null;
        for (JsonElement element : server.data.getAsJsonArray("protocols")) {
            JsonObject protocol = element.getAsJsonObject();
            if (!protocol.has("specializationId")) general = protocol;
            else if (protocol.get("specializationId").equals(consultation.get("TargetSpecializationId"))) return protocol;
        }
        return general;
    }

    /** The protocol in the keys of the app's ConsultationProtocolResponse. */
    private JsonElement protocolReport(JsonObject consultation) {
        JsonObject data = protocolData(consultation);
        JsonObject protocol = new JsonObject();
        protocol.addProperty("Id", consultation.get("Id").getAsLong());
        protocol.addProperty("RequestId", consultation.get("Id").getAsLong());
        protocol.addProperty("Complains", text(data, "complaints"));
        protocol.addProperty("Anamnesis", text(data, "anamnesis"));
        protocol.addProperty("Diagnosis", String.join("; ", strings(data.getAsJsonArray("mkb10"))));
        protocol.addProperty("Recomendation", text(data, "recommendation"));
        protocol.addProperty("IsDraft", false);
        protocol.addProperty("CreateDate", lastEvent(consultation));
        protocol.add("DoctorInfo", consultation.get("DoctorInfo"));
        return protocol;
    }

    /** The protocol in the keys of the app's ProtocolResponse. */
    private JsonElement protocol(JsonObject consultation) {
        JsonObject data = protocolData(consultation);
        JsonObject protocol = new JsonObject();
        protocol.addProperty("id", consultation.get("Id").getAsLong());
        protocol.addProperty("consultationId", consultation.get("Id").getAsLong());
        protocol.addProperty("recommendation", text(data, "recommendation"));
        protocol.addProperty("anamnesis", text(data, "anamnesis"));
        protocol.addProperty("notes", text(data, "notes"));
        protocol.addProperty("dutyDoctorFio", consultation.get("IsDuty").getAsBoolean() ? fullName(doctor(
                consultation.get("DoctorSpecializationId").getAsLong())) : "");
        protocol.addProperty("createDate", lastEvent(consultation));
        JsonArray diseases = new JsonArray();
        for (String name : strings(data.getAsJsonArray("mkb10"))) {
            JsonObject disease = new JsonObject();
            disease.addProperty("name", name);
            diseases.add(disease);
        }
        protocol.add("mkB10s", diseases);
        return protocol;
    }

    /** Keeps the rating of a consultation (ConsultationRatingRequest's keys); the stars are the doctor's work. */
    private JsonElement rate(StandInServer.Request r) {
        JsonObject rating = r.json().getAsJsonObject();
        JsonObject consultation = own(rating.get("consultationId").getAsLong(), server.session(r));
        consultation.addProperty("StarsCount", rating.get("doctorsWork").getAsInt());
        consultation.addProperty("StarsComment", text(rating, "comment"));
        ratings.put(consultation.get("Id").getAsLong(), rating);
        return null;
    }

    /** The specialisations of data.json as the dictionary (DictionaryModel's keys). */
    private JsonElement specializations() {
        JsonArray list = new JsonArray();
        for (JsonElement element : server.data.getAsJsonArray("specializations")) {
            JsonObject item = new JsonObject();
            item.addProperty("Id", element.getAsJsonObject().get("id").getAsLong());
            item.addProperty("Title", text(element.getAsJsonObject(), "title"));
            item.addProperty("Language", "ru-RU");
            list.add(item);
        }
        return list;
    }

    /** The consultation with this id; given a session, only one of its profile's. */
    private JsonObject own(long id, StandInServer.Session session) {
        Found found = find(server, id);
        if (found == null || session != null && found.profile != session.profile) {
            throw new StandInServer.Problem(404, "Консультация " + id + " не найдена");
        }
        return found.consultation;
    }

    private void event(long id, int type, String description) {
        JsonObject event = new JsonObject();
        event.addProperty("EventTypeId", type);
        event.addProperty("Description", description);
        event.addProperty("Date", ZonedDateTime.now().format(DATE));
        timelines.get(id).add(event);
    }

    private String lastEvent(JsonObject consultation) {
        JsonArray timeline = timelines.get(consultation.get("Id").getAsLong());
        return timeline.get(timeline.size() - 1).getAsJsonObject().get("Date").getAsString();
    }

    /** The doctor (or duty doctor) of data.json with this doctorSpecializationId. */
    JsonObject doctor(long doctorSpecializationId) {
        for (String list : new String[]{"doctors", "dutyDoctors"}) {
            for (JsonElement doctor : server.data.getAsJsonArray(list)) {
                if (doctor.getAsJsonObject().get("doctorSpecializationId").getAsLong() == doctorSpecializationId) {
                    return doctor.getAsJsonObject();
                }
            }
        }
        throw new StandInServer.Problem(404, "Врач " + doctorSpecializationId + " не найден");
    }

    /** The doctor (or duty doctor) of data.json with this person id (doctorId). */
    private JsonObject person(long doctorId) {
        for (String list : new String[]{"doctors", "dutyDoctors"}) {
            for (JsonElement doctor : server.data.getAsJsonArray(list)) {
                if (doctor.getAsJsonObject().get("doctorId").getAsLong() == doctorId) return doctor.getAsJsonObject();
            }
        }
        throw new StandInServer.Problem(404, "Врач " + doctorId + " не найден");
    }

    private List<Long> specializationIds(JsonObject doctor) {
        List<Long> ids = new ArrayList<>();
        if (doctor.has("specializationIds")) {
            for (JsonElement id : doctor.getAsJsonArray("specializationIds")) ids.add(id.getAsLong());
        }
        return ids;
    }

    /** The doctor's specialisations by their titles in data.json, or a duty doctor's duty. */
    private String specialization(JsonObject doctor) {
        if (doctor.has("duty")) return text(doctor, "duty");
        List<String> titles = new ArrayList<>();
        for (JsonElement element : server.data.getAsJsonArray("specializations")) {
            if (specializationIds(doctor).contains(element.getAsJsonObject().get("id").getAsLong())) {
                titles.add(text(element.getAsJsonObject(), "title"));
            }
        }
        return String.join(", ", titles);
    }

    private static String fullName(JsonObject doctor) {
        return text(doctor, "lastName") + " " + text(doctor, "firstName") + " " + text(doctor, "middleName");
    }

    /** DoctorSpecializationsModel's keys. */
    private JsonObject doctorSpecialization(JsonObject doctor) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", doctor.get("doctorSpecializationId").getAsLong());
        json.addProperty("SpecializationId", specializationIds(doctor).isEmpty() ? 0 : specializationIds(doctor).get(0));
        json.addProperty("Name", specialization(doctor));
        json.addProperty("Qualification", "");
        json.addProperty("Experience", text(doctor, "experience"));
        json.addProperty("IsDeleted", false);
        json.addProperty("IsFavorite", false);
        json.addProperty("PersonId", doctor.get("doctorId").getAsLong());
        json.addProperty("ClosedRequestsCount", doctor.has("closedRequests") ? doctor.get("closedRequests").getAsInt() : 0);
        json.add("DoctorSpecializationDocuments", new JsonArray());
        return json;
    }

    private static JsonObject callSettings(JsonObject doctor) {
        JsonObject json = new JsonObject();
        json.addProperty("IsAudioAvailable", doctor.get("allowAudio").getAsBoolean());
        json.addProperty("IsVideoAvailable", doctor.get("allowVideo").getAsBoolean());
        return json;
    }

    /** DoctorProfileForPatientResponse's keys. */
    private JsonElement doctorView(JsonObject doctor) {
        JsonObject json = new JsonObject();
        json.addProperty("FirstName", text(doctor, "firstName"));
        json.addProperty("MiddleName", text(doctor, "middleName"));
        json.addProperty("LastName", text(doctor, "lastName"));
        json.addProperty("AvatarUrl", text(doctor, "avatarUrl"));
        json.addProperty("ClosedRequestsCount", doctor.has("closedRequests") ? doctor.get("closedRequests").getAsInt() : 0);
        json.addProperty("IsOnline", true);
        json.addProperty("OnlineStatusId", 0);
        json.addProperty("About", text(doctor, "about"));
        json.add("CallSettings", callSettings(doctor));
        JsonArray specializations = new JsonArray();
        specializations.add(doctorSpecialization(doctor));
        json.add("DoctorSpecializations", specializations);
        json.add("SlotsForMonth", new JsonArray());
        return json;
    }

    /** DoctorProfileWithSpecialization's keys. */
    private JsonObject doctorInfo(JsonObject doctor) {
        JsonObject json = new JsonObject();
        json.addProperty("PersonId", doctor.get("doctorId").getAsLong());
        json.addProperty("AvatarUrl", text(doctor, "avatarUrl"));
        json.addProperty("FirstName", text(doctor, "firstName"));
        json.addProperty("MiddleName", text(doctor, "middleName"));
        json.addProperty("LastName", text(doctor, "lastName"));
        json.addProperty("About", text(doctor, "about"));
        json.addProperty("IsOnline", true);
        json.addProperty("IsFavorite", false);
        json.addProperty("OnlineStatusId", 0);
        json.add("CallSettings", callSettings(doctor));
        json.add("Specialization", doctorSpecialization(doctor));
        json.addProperty("Tariff", doctor.has("price") ? doctor.get("price").getAsLong() : 0);
        json.add("SlotsForMonth", new JsonArray());
        json.add("AvailableSlots", new JsonArray());
        return json;
    }

    /** UserProfileShortInfo's keys. */
    private static JsonObject profile(StandInServer.Session session) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", session.profile.id);
        json.addProperty("UserId", session.account.id);
        json.addProperty("FirstName", session.profile.firstName);
        json.addProperty("MiddleName", session.profile.middleName);
        json.addProperty("LastName", session.profile.lastName);
        json.addProperty("Birthday", session.profile.birthday == null ? "" : session.profile.birthday + "T00:00:00+0000");
        json.addProperty("Sex", session.profile.sex);
        json.addProperty("Avatar", "");
        json.addProperty("IsPhoneNumberValid", session.account.confirmed);
        return json;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) array.forEach(element -> list.add(element.getAsString()));
        return list;
    }
}
