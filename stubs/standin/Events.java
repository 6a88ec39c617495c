// Stand-in for the app's calendar and events calls (E v1/events/, and the dictionaries the event screens pick from): keeps each profile's medication and doctor-visit events with their occurrences, answers the calendar of a period from them, and computes the patient's log (logs-by-period, and the main block's last event) at read time from what the other areas store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Events implements StandInServer.Area {

    /**
     * The app reads an entry's time with "yyyy-MM-dd'T'HH:mm:ssZ" and shows it moved by the device's offset, so
     * entries come in UTC (+0000); an event's own dates come without an offset, at the offset the app sent.
     */
    static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String E = "/tmc/app/api/v1/";
    private static final Pattern EVENT = Pattern.compile("events/event/(remove-future/)?(\\d+)(/appointment|/medecine)?");

    private final StandInServer server;
    private final Map<StandInServer.Profile, List<Event>> events = new HashMap<>();

    /**
     * A medication or doctor-visit event: its occurrences (at the offset the app sent), the times of one
     * day, and its number of days.
     */
    private static final class Event {
        final long id;
        String type, header, description;
        JsonObject data;
        int timeShift, days, perDay;
        final List<Occurrence> occurrences = new ArrayList<>();

        Event(long id) {
            this.id = id;
        }
    }

    private static final class Occurrence {
        final long id;
        final OffsetDateTime time;

        Occurrence(long id, OffsetDateTime time) {
            this.id = id;
            this.time = time;
        }
    }

    Events(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement route(StandInServer.Request r) {
        if (!r.path.startsWith(E)) return StandInServer.NOT_MINE;
        String path = r.path.substring(E.length());
        switch (r.method + " " + path) {
            case "GET dictionary/event-daily-periods":
                return server.data.get("eventDailyPeriods");
            case "GET dictionary/event-time-shift":
                return server.data.get("eventTimeShifts");
            case "GET dictionary/reception-plan":
                return server.data.get("receptionPlans");
            case "GET events/calendar/by-period":
                return calendar(server.session(r).profile, r);
            case "GET events/logs-by-period":
                return logs(server.session(r).profile, r);
            case "POST events/appointment":
            case "POST events/medicine":
                Event created = new Event(++server.lastId);
                save(created, r, path.endsWith("medicine"));
                events.computeIfAbsent(server.session(r).profile, p -> new ArrayList<>()).add(created);
                JsonObject answer = new JsonObject();
                answer.addProperty("requestId", created.id);
                return answer;
        }
        Matcher m = EVENT.matcher(path);
        if (!m.matches()) return StandInServer.NOT_MINE;
        List<Event> own = events.computeIfAbsent(server.session(r).profile, p -> new ArrayList<>());
        Event event = own.stream().filter(e -> e.id == Long.parseLong(m.group(2))).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(404, "Событие " + m.group(2) + " не найдено"));
        switch (r.method + " " + (m.group(1) == null ? "" : "remove-future") + (m.group(3) == null ? "" : m.group(3))) {
            case "GET ":
                return event(event);
            case "DELETE ":
                own.remove(event);
                return null;
            case "PUT remove-future":
                OffsetDateTime now = OffsetDateTime.now();
                event.occurrences.removeIf(o -> o.time.isAfter(now));
                if (event.occurrences.isEmpty()) {
                    own.remove(event);
                } else {
                    LocalDate first = event.occurrences.get(0).time.toLocalDate();
                    LocalDate last = event.occurrences.get(event.occurrences.size() - 1).time.toLocalDate();
                    event.days = (int) (last.toEpochDay() - first.toEpochDay()) + 1;
                }
                return null;
            case "PUT /appointment":
            case "PUT /medecine":
                save(event, r, m.group(3).equals("/medecine"));
                return null;
            default:
                return StandInServer.NOT_MINE;
        }
    }

    /**
     * Sets the event from the form of events/medicine (Date, Times, DayCounts, Name, Dosage, ReceptionPlanId)
     * or events/appointment (Date, Time, Specialization, Doctor), both with TimeShift, and makes its
     * occurrences: a medication's times of the day (each after the one before, the first at Date) on each of
     * its days, or the visit at Date's day and Time's time.
     */
    private void save(Event event, StandInServer.Request r, boolean medicine) {
        OffsetDateTime start = time(r.param("Date"));
        event.timeShift = Integer.parseInt(r.param("TimeShift"));
        event.data = new JsonObject();
        event.occurrences.clear();
        List<OffsetDateTime> day = new ArrayList<>();
        if (medicine) {
            event.type = "Medicine";
            event.header = r.param("Name");
            event.description = r.param("Dosage");
            event.data.addProperty("name", r.param("Name"));
            event.data.addProperty("dosage", r.param("Dosage"));
            event.data.addProperty("receptionPlanId", r.param("ReceptionPlanId").isEmpty() ? 0 : Long.parseLong(r.param("ReceptionPlanId")));
            event.days = Math.max(1, Integer.parseInt(r.param("DayCounts")));
            OffsetDateTime previous = start;
            for (String time : r.params.getOrDefault("Times", Collections.singletonList(r.param("Date")))) {
                OffsetDateTime next = previous.with(time(time).toLocalTime());
                previous = next.isBefore(previous) ? next.plusDays(1) : next;
                day.add(previous);
            }
        } else {
            event.type = "Appointment";
            event.header = r.param("Specialization");
            event.description = r.param("Doctor");
            event.data.addProperty("doctor", r.param("Doctor"));
            event.data.addProperty("specialization", r.param("Specialization"));
            event.days = 1;
            day.add(start.with(time(r.param("Time")).toLocalTime()));
        }
        event.perDay = day.size();
        for (int d = 0; d < event.days; d++) {
            for (OffsetDateTime time : day) event.occurrences.add(new Occurrence(++server.lastId, time.plusDays(d)));
        }
    }

    /** A date and time as the app sends it: "yyyy-MM-dd'T'HH:mm:ss" and an offset (none is UTC). */
    static OffsetDateTime time(String text) {
        String offset = text.substring(19).replaceFirst("^\\.\\d+", "");
        return LocalDateTime.parse(text.substring(0, 19)).atOffset(offset.isEmpty() ? ZoneOffset.UTC : ZoneOffset.of(offset));
    }

    /** The event in EventModel's keys: Data is a JSON string, EventTimepoints the times of its first day. */
    private static JsonElement event(Event event) {
        OffsetDateTime start = event.occurrences.get(0).time;
        JsonArray timepoints = new JsonArray();
        for (Occurrence o : event.occurrences.subList(0, Math.min(event.perDay, event.occurrences.size()))) {
            JsonObject timepoint = new JsonObject();
            timepoint.addProperty("Id", o.id);
            timepoint.addProperty("EventId", event.id);
            timepoint.addProperty("Timepoint", o.time.format(LOCAL));
            timepoints.add(timepoint);
        }
        JsonObject json = new JsonObject();
        json.addProperty("Id", event.id);
        json.addProperty("UserId", 0);
        json.addProperty("EventType", event.type.equals("Medicine") ? 2 : 1);
        json.addProperty("EventDescription", event.header);
        json.addProperty("EntityId", 0);
        json.addProperty("StartDate", start.format(LOCAL));
        json.addProperty("EndDate", start.plusDays(event.days - 1).format(LOCAL));
        json.addProperty("Interval", 0);
        json.addProperty("TimeShift", event.timeShift);
        json.add("EventTimepoints", timepoints);
        json.addProperty("Data", event.data.toString());
        return json;
    }

    /** One entry of the calendar or the log, in CalendarEventModel's keys. */
    private static JsonObject entry(long id, String type, String entityId, String header, String description,
                                    OffsetDateTime time, JsonObject data, long eventId) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", id);
        json.addProperty("EventType", type);
        json.addProperty("EntityId", entityId);
        json.addProperty("Header", header);
        json.addProperty("Description", description);
        json.addProperty("EventTime", time.withOffsetSameInstant(ZoneOffset.UTC).format(ZONED));
        json.add("Data", data);
        json.addProperty("EventId", eventId);
        json.addProperty("IsEventFinished", time.isBefore(OffsetDateTime.now()));
        return json;
    }

    /**
     * What the patient did (the log, group Request), newest first: each consultation created (its keys are
     * ConsultationRequest's) and each CTG examination (MedicalResearch's keys).
     */
    List<JsonObject> log(StandInServer.Profile profile) {
        List<JsonObject> log = new ArrayList<>();
        for (JsonObject c : profile.consultations) {
            String subject = string(c, "Subject").isEmpty() ? string(c, "Body") : string(c, "Subject");
            log.add(entry(c.get("Id").getAsLong(), "RequestCreated", c.get("Id").getAsString(), "Обращение №" + c.get("Id").getAsString(),
                    "Создано обращение: " + subject, time(c.get("Date").getAsString()), null, 0));
        }
        for (JsonObject e : profile.examinations) {
            log.add(entry(e.get("Id").getAsLong(), "ExaminationCreated", e.get("Id").getAsString(), "Новое исследование КТГ",
                    e.get("Name").getAsString(), time(e.get("CreateDate").getAsString()), null, 0));
        }
        log.sort(Comparator.comparing((JsonObject e) -> time(e.get("EventTime").getAsString()).toInstant())
                .thenComparing(e -> e.get("Id").getAsLong()).reversed());
        return log;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    /** The log (group Request or All) from model.offset, at most model.limit entries; newest first unless model.sort.sortDirection is asc. */
    private JsonElement logs(StandInServer.Profile profile, StandInServer.Request r) {
        List<JsonObject> log = r.param("model.eventTypeGroup").matches("Request|All") ? log(profile) : new ArrayList<>();
        if (r.param("model.sort.sortDirection").equals("asc")) Collections.reverse(log);
        JsonArray page = new JsonArray();
        int offset = Integer.parseInt(r.param("model.offset"));
        for (int i = offset; i < log.size() && i < offset + Integer.parseInt(r.param("model.limit")); i++) page.add(log.get(i));
        return page;
    }

    /**
     * The occurrences of the events (group Notification) and the log's entries (group Request) whose day
     * (at the offset the app sent) lies from request.fromDate to request.toDate.
     */
    private JsonElement calendar(StandInServer.Profile profile, StandInServer.Request r) {
        LocalDate from = LocalDate.parse(r.param("request.fromDate")), to = LocalDate.parse(r.param("request.toDate"));
        String group = r.param("request.eventTypeGroup");
        JsonArray shown = new JsonArray();
        if (group.matches("Notification|All")) {
            for (Event event : events.getOrDefault(profile, new ArrayList<>())) {
                for (Occurrence o : event.occurrences) {
                    if (!o.time.toLocalDate().isBefore(from) && !o.time.toLocalDate().isAfter(to)) {
                        shown.add(entry(o.id, event.type, String.valueOf(event.id), event.header, event.description, o.time, event.data, event.id));
                    }
                }
            }
        }
        for (JsonObject e : group.matches("Request|All") ? log(profile) : new ArrayList<JsonObject>()) {
            LocalDate day = time(e.get("EventTime").getAsString()).toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) shown.add(e);
        }
        JsonObject json = new JsonObject();
        json.add("Events", shown);
        return json;
    }
}
