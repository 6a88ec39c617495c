// The stand-in's doctors area: specialisations, the doctor lists (search, favourites, specialisation, clinic, age, price, sort, paging), each doctor's schedule computed from the working hours in data.json less the times booked by consultations in the store, doctor profiles, each profile's favourite doctors, cities and clinics (the nearest first when coordinates come).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

final class Doctors implements StandInServer.Area {

    /** The days a schedule covers from today on, as many as the app's DoctorScheduleHelper shows. */
    static final int SCHEDULE_DAYS = 15;
    static final int FOR_CHILDREN = 1, FOR_ADULTS = 2;
    static final int SORT_CLOSEST_SLOT = 0, SORT_EXPERIENCE = 1, SORT_NAME = 2, SORT_PRICE = 3;
    /** ConsultationStatus CLOSED and CANCELED: a cancelled consultation frees its time. */
    static final int CLOSED = 2, CANCELED = 6;
    /** SlotDate as the app writes it (local time, yyyy-MM-dd'T'HH:mm:ss), or with an offset. */
    static final DateTimeFormatter SLOT_DATE = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter();

    private final StandInServer server;
    /** Each profile's favourite doctors, by doctorSpecializationId. */
    private final Map<Long, Set<Long>> favourites = new HashMap<>();

    Doctors(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement route(StandInServer.Request r) {
        String path = r.path.startsWith("/api/") ? r.path.substring(5) : "";
        if (r.method.equals("POST") && path.equals("doctor/favorite")) return toggleFavourite(r);
        if (!r.method.equals("GET")) return StandInServer.NOT_MINE;
        if (path.equals("doctor/specializations")) return specializations(r);
        if (path.equals("doctor/list")) return doctorList(r, null);
        if (path.equals("doctor/listByClinic")) return doctorList(r, find("clinics", "id", r.param("ClinicId"), "Клиника"));
        if (path.matches("doctor/\\d+/schedule")) {
            JsonObject schedule = new JsonObject();
            schedule.add("slots", toArray(slots(find("doctors", "doctorSpecializationId", path.split("/")[1], "Врач"))));
            return schedule;
        }
        if (path.startsWith("doctor/profile/")) return profile(r, find("doctors", "doctorId", path.substring(15), "Врач"));
        if (path.equals("city/listByCoordinates")) return cities(r, "");
        if (path.startsWith("city/startsFrom/")) return cities(r, path.substring(16));
        if (path.equals("clinic/listByCity")) return clinics(r);
        return StandInServer.NOT_MINE;
    }

    private List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement item : server.data.getAsJsonArray(key)) list.add(item.getAsJsonObject());
        return list;
    }

    /** The item of data.json's list whose key has this value; an unknown one is refused with 404. */
    private JsonObject find(String list, String key, String value, String what) {
        return all(list).stream().filter(item -> item.get(key).getAsString().equals(value)).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(404, what + " " + value + " не найден(а)"));
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static Set<Long> ids(JsonObject json, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        for (JsonElement id : json.getAsJsonArray(key)) ids.add(id.getAsLong());
        return ids;
    }

    private static JsonArray toArray(List<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            if (value instanceof JsonElement) array.add((JsonElement) value);
            else if (value instanceof Number) array.add((Number) value);
            else array.add(String.valueOf(value));
        }
        return array;
    }

    private Set<Long> favourites(StandInServer.Request r) {
        return favourites.computeIfAbsent(server.session(r).profile.id, id -> new HashSet<>());
    }

    private JsonElement toggleFavourite(StandInServer.Request r) {
        String id = r.json().getAsJsonObject().get("doctorSpecializationId").getAsString();
        long doctor = find("doctors", "doctorSpecializationId", id, "Врач").get("doctorSpecializationId").getAsLong();
        Set<Long> favourites = favourites(r);
        if (!favourites.remove(doctor)) favourites.add(doctor);
        return null;
    }

    /** The specialisations whose title holds the search, with doctors of the age group asked for. */
    private JsonElement specializations(StandInServer.Request r) {
        String search = r.param("SearchString").toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonObject specialization : all("specializations")) {
            long id = specialization.get("id").getAsLong();
            List<JsonObject> doctors = all("doctors").stream().filter(d -> ids(d, "specializationIds").contains(id))
                    .collect(Collectors.toList());
            boolean children = doctors.stream().anyMatch(d -> d.get("forChildren").getAsBoolean());
            boolean adults = doctors.stream().anyMatch(d -> d.get("forAdults").getAsBoolean());
            if (!text(specialization, "title").toLowerCase(Locale.ROOT).contains(search)
                    || r.param("FilterType").equals(String.valueOf(FOR_CHILDREN)) && !children
                    || r.param("FilterType").equals(String.valueOf(FOR_ADULTS)) && !adults) continue;
            JsonObject json = specialization.deepCopy();
            json.addProperty("hasDoctorsForChildren", children);
            json.addProperty("hasDoctorsForAdults", adults);
            list.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("specializations", list);
        return json;
    }

    private JsonArray specializationList(JsonObject doctor) {
        JsonArray list = new JsonArray();
        for (long id : ids(doctor, "specializationIds")) {
            JsonObject specialization = find("specializations", "id", String.valueOf(id), "Специализация");
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", text(specialization, "title"));
            list.add(item);
        }
        return list;
    }

    private static String fullName(JsonObject doctor) {
        return String.join(" ", text(doctor, "lastName"), text(doctor, "firstName"), text(doctor, "middleName")).trim();
    }

    private static List<String> titles(JsonArray specializationList) {
        List<String> titles = new ArrayList<>();
        for (JsonElement item : specializationList) titles.add(item.getAsJsonObject().get("title").getAsString());
        return titles;
    }

    /**
     * The doctors (of the clinic, when one is given) that the search, favourites, specialisation, age group
     * and price range let through, sorted and paged; the age flags answered are those of the doctors before
     * the age filter, the price range that of the doctors before the price filter.
     */
    private JsonElement doctorList(StandInServer.Request r, JsonObject clinic) {
        Set<Long> favourites = favourites(r);
        String search = r.param("SearchString").toLowerCase(Locale.ROOT);
        JsonObject specialization = r.param("SpecializationId").isEmpty() ? null
                : find("specializations", "id", r.param("SpecializationId"), "Специализация");
        List<JsonObject> doctors = new ArrayList<>();
        for (JsonObject doctor : all("doctors")) {
            String specializations = String.join(", ", titles(specializationList(doctor))).toLowerCase(Locale.ROOT);
            if ((clinic == null || text(doctor, "clinicId").equals(text(clinic, "id")))
                    && (fullName(doctor).toLowerCase(Locale.ROOT).contains(search) || specializations.contains(search))
                    && (!r.param("Favourite").equals("true") || favourites.contains(doctor.get("doctorSpecializationId").getAsLong()))
                    && (specialization == null || ids(doctor, "specializationIds").contains(specialization.get("id").getAsLong()))) {
                doctors.add(doctor);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("showFilterForChildren", doctors.stream().anyMatch(d -> d.get("forChildren").getAsBoolean()));
        json.addProperty("showFilterForAdults", doctors.stream().anyMatch(d -> d.get("forAdults").getAsBoolean()));
        String age = r.param("FilterType");
        doctors.removeIf(d -> age.equals(String.valueOf(FOR_CHILDREN)) && !d.get("forChildren").getAsBoolean()
                || age.equals(String.valueOf(FOR_ADULTS)) && !d.get("forAdults").getAsBoolean());
        OptionalInt minPrice = doctors.stream().mapToInt(d -> d.get("price").getAsInt()).min();
        OptionalInt maxPrice = doctors.stream().mapToInt(d -> d.get("price").getAsInt()).max();
        json.add("minPrice", minPrice.isPresent() ? new JsonPrimitive(minPrice.getAsInt()) : JsonNull.INSTANCE);
        json.add("maxPrice", maxPrice.isPresent() ? new JsonPrimitive(maxPrice.getAsInt()) : JsonNull.INSTANCE);
        doctors.removeIf(d -> !r.param("MinPrice").isEmpty() && d.get("price").getAsInt() < Integer.parseInt(r.param("MinPrice"))
                || !r.param("MaxPrice").isEmpty() && d.get("price").getAsInt() > Integer.parseInt(r.param("MaxPrice")));
        Map<JsonObject, List<Long>> slots = new HashMap<>();
        for (JsonObject doctor : doctors) slots.put(doctor, slots(doctor));
        Comparator<JsonObject> order = null;
        switch (r.param("SortBy").isEmpty() ? -1 : Integer.parseInt(r.param("SortBy"))) {
            case SORT_CLOSEST_SLOT:
                order = Comparator.comparing(d -> slots.get(d).isEmpty() ? Long.MAX_VALUE : slots.get(d).get(0));
                break;
            case SORT_EXPERIENCE:
                order = Comparator.comparing(d -> OffsetDateTime.parse(text(d, "experience"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
                break;
            case SORT_NAME:
                Collator collator = Collator.getInstance(new Locale("ru"));
                order = (a, b) -> collator.compare(fullName(a), fullName(b));
                break;
            case SORT_PRICE:
                order = Comparator.comparing(d -> d.get("price").getAsInt());
                break;
        }
        if (order != null) doctors.sort(order);
        int offset = r.param("Offset").isEmpty() ? 0 : Integer.parseInt(r.param("Offset"));
        int limit = r.param("Limit").isEmpty() ? doctors.size() : Integer.parseInt(r.param("Limit"));
        JsonArray page = new JsonArray();
        for (JsonObject doctor : doctors.subList(Math.min(offset, doctors.size()), Math.min(offset + limit, doctors.size()))) {
            page.add(item(doctor, favourites, slots.get(doctor)));
        }
        if (specialization != null) {
            JsonObject header = new JsonObject();
            header.addProperty("title", text(specialization, "title"));
            header.addProperty("description", text(specialization, "description"));
            header.addProperty("imageUrl", text(specialization, "imageUrl"));
            json.add("specialization", header);
        }
        if (clinic != null) {
            JsonObject header = new JsonObject();
            header.addProperty("clinicId", text(clinic, "id"));
            header.addProperty("clinicAppTitle", text(clinic, "title"));
            header.addProperty("clinicAppDescription", text(clinic, "description"));
            header.addProperty("clinicAddressString", text(clinic, "address"));
            header.addProperty("clinicWebsite", text(clinic, "website"));
            header.addProperty("clinicPhotoUrl", text(clinic, "photoUrl"));
            json.add("clinic", header);
        }
        json.add("doctors", page);
        return json;
    }

    /** A doctor in the keys of the app's DoctorItem. */
    private JsonObject item(JsonObject doctor, Set<Long> favourites, List<Long> slots) {
        JsonObject clinic = find("clinics", "id", text(doctor, "clinicId"), "Клиника");
        JsonArray specializationList = specializationList(doctor);
        JsonObject json = new JsonObject();
        json.add("doctorId", doctor.get("doctorId"));
        json.add("doctorSpecializationId", doctor.get("doctorSpecializationId"));
        json.addProperty("fullName", fullName(doctor));
        json.addProperty("specializations", String.join(", ", titles(specializationList)));
        json.add("specializationList", specializationList);
        json.addProperty("avatarUrl", text(doctor, "avatarUrl"));
        for (String key : new String[]{"hasFFG", "forChildren", "forAdults", "allowAudio", "allowVideo", "price", "rating", "experience"}) {
            json.add(key, doctor.get(key));
        }
        json.addProperty("isFavourite", favourites.contains(doctor.get("doctorSpecializationId").getAsLong()));
        json.addProperty("clinicName", text(clinic, "title"));
        json.add("closestSlot", slots.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(slots.get(0)));
        json.addProperty("clinicId", text(clinic, "id"));
        json.addProperty("clinicAddress", text(clinic, "address"));
        return json;
    }

    /** The consultations of every account's profiles that name this doctor (ConsultationRequest's keys). */
    private List<JsonObject> consultations(long doctorSpecializationId) {
        List<JsonObject> list = new ArrayList<>();
        for (StandInServer.Account account : server.accounts.values()) {
            for (StandInServer.Profile profile : account.profiles) {
                for (JsonObject consultation : profile.consultations) {
                    if (id(consultation, "TargetDoctorSpecializationId") == doctorSpecializationId
                            || id(consultation, "DoctorSpecializationId") == doctorSpecializationId) {
                        list.add(consultation);
                    }
                }
            }
        }
        return list;
    }

    private static long id(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : -1;
    }

    /**
     * The free times (epoch seconds) of the doctor from now to the end of the schedule's last day: each
     * working day's hours in steps of the doctor's slot, in the stand-in's time zone, less the times of
     * consultations booked with the doctor and not cancelled.
     */
    List<Long> slots(JsonObject doctor) {
        Set<Long> booked = new HashSet<>();
        for (JsonObject consultation : consultations(doctor.get("doctorSpecializationId").getAsLong())) {
            if (id(consultation, "Status") != CANCELED && !text(consultation, "SlotDate").isEmpty()) {
                TemporalAccessor at = SLOT_DATE.parseBest(text(consultation, "SlotDate"), OffsetDateTime::from, LocalDateTime::from);
                booked.add(at instanceof OffsetDateTime ? ((OffsetDateTime) at).toEpochSecond()
                        : ((LocalDateTime) at).atZone(ZoneId.systemDefault()).toEpochSecond());
            }
        }
        int step = doctor.get("slotMinutes").getAsInt();
        Set<String> days = new HashSet<>();
        for (JsonElement day : doctor.getAsJsonArray("workingDays")) days.add(day.getAsString());
        long now = System.currentTimeMillis() / 1000;
        List<Long> slots = new ArrayList<>();
        for (LocalDate day = LocalDate.now(); day.isBefore(LocalDate.now().plusDays(SCHEDULE_DAYS)); day = day.plusDays(1)) {
            if (!days.contains(day.getDayOfWeek().name())) continue;
            for (JsonElement hours : doctor.getAsJsonArray("workingHours")) {
                String[] span = hours.getAsString().split("-");
                int end = LocalTime.parse(span[1]).toSecondOfDay() / 60;
                for (int minute = LocalTime.parse(span[0]).toSecondOfDay() / 60; minute + step <= end; minute += step) {
                    long at = day.atTime(minute / 60, minute % 60).atZone(ZoneId.systemDefault()).toEpochSecond();
                    if (at > now && !booked.contains(at)) slots.add(at);
                }
            }
        }
        return slots;
    }

    /** A doctor in the keys of the app's DoctorProfileResponse. */
    private JsonElement profile(StandInServer.Request r, JsonObject doctor) {
        JsonObject clinic = find("clinics", "id", text(doctor, "clinicId"), "Клиника");
        JsonArray specializationList = specializationList(doctor);
        long doctorSpecializationId = doctor.get("doctorSpecializationId").getAsLong();
        JsonObject json = new JsonObject();
        json.addProperty("doctorSpecializationId", doctorSpecializationId);
        json.addProperty("fullName", fullName(doctor));
        for (String key : new String[]{"lastName", "firstName", "middleName", "avatarUrl", "hasFFG", "price", "allowAudio", "allowVideo", "about"}) {
            json.add(key, doctor.get(key));
        }
        json.add("worksWithChildren", doctor.get("forChildren"));
        json.add("worksWithAdults", doctor.get("forAdults"));
        json.addProperty("closedRequests", doctor.get("closedRequests").getAsInt() + consultations(doctorSpecializationId)
                .stream().filter(c -> id(c, "Status") == CLOSED).count());
        json.addProperty("isFavorite", favourites(r).contains(doctorSpecializationId));
        json.add("specializations", toArray(titles(specializationList)));
        json.add("specializationList", specializationList);
        json.add("clinics", toArray(Collections.singletonList(text(clinic, "title"))));
        JsonObject clinicItem = new JsonObject();
        for (String key : new String[]{"id", "title", "address", "photoUrl"}) clinicItem.add(key, clinic.get(key));
        json.add("clinicList", toArray(Collections.singletonList(clinicItem)));
        JsonArray educations = new JsonArray();
        for (JsonElement title : doctor.getAsJsonArray("educations")) {
            JsonObject education = new JsonObject();
            education.add("title", title);
            educations.add(education);
        }
        json.add("educations", educations);
        json.add("regalia", doctor.get("regalia"));
        json.add("socialNetworks", doctor.get("socialNetworks"));
        JsonObject schedule = new JsonObject();
        schedule.add("slots", toArray(slots(doctor)));
        json.add("schedule", schedule);
        return json;
    }

    /** Distance in kilometres between two points given in degrees (haversine). */
    private static double distance(JsonObject place, double latitude, double longitude) {
        double lat1 = Math.toRadians(place.get("latitude").getAsDouble()), lat2 = Math.toRadians(latitude);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(Math.toRadians(longitude - place.get("longitude").getAsDouble()) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Sorts the places by their distance from the request's Latitude and Longitude, when both come. */
    private static void nearestFirst(StandInServer.Request r, List<JsonObject> places) {
        if (r.param("Latitude").isEmpty() || r.param("Longitude").isEmpty()) return;
        double latitude = Double.parseDouble(r.param("Latitude")), longitude = Double.parseDouble(r.param("Longitude"));
        places.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
    }

    /** The cities whose name starts with the prefix, in the keys of the app's CityModel. */
    private JsonElement cities(StandInServer.Request r, String prefix) {
        List<JsonObject> cities = all("cities");
        cities.removeIf(city -> !text(city, "name").toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)));
        nearestFirst(r, cities);
        JsonArray list = new JsonArray();
        for (JsonObject city : cities) {
            JsonObject json = new JsonObject();
            json.add("id", city.get("id"));
            json.add("name", city.get("name"));
            list.add(json);
        }
        return list;
    }

    /** The city's clinics whose title holds the search, in the keys of the app's ClinicModel. */
    private JsonElement clinics(StandInServer.Request r) {
        List<JsonObject> clinics = all("clinics");
        clinics.removeIf(clinic -> !r.param("CityId").isEmpty() && !text(clinic, "cityId").equals(r.param("CityId"))
                || !text(clinic, "title").toLowerCase(Locale.ROOT).contains(r.param("SearchString").toLowerCase(Locale.ROOT)));
        nearestFirst(r, clinics);
        JsonArray list = new JsonArray();
        for (JsonObject clinic : clinics) {
            JsonObject json = new JsonObject();
            for (String key : new String[]{"id", "title", "address", "photoUrl"}) json.add(key, clinic.get(key));
            list.add(json);
        }
        return list;
    }
}
