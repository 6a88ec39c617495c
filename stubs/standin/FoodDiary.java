// Stand-in for the food diary's server (core.clinic.example/api/food-diary): per patient, the days with their comment and their meals (items) with products, kept in memory; it lists a range of days, saves a day's comment, adds or updates a meal and deletes one.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FoodDiary implements StandInServer.Area {

    /** A day of a patient's diary: its comment and its meals, in the keys of FoodItem and Product. */
    private static final class Day {
        String comment;
        final List<JsonObject> items = new ArrayList<>();
    }

    private final StandInServer server;
    /** The days of each patient (profile id), by date. */
    private final Map<Long, TreeMap<LocalDate, Day>> diaries = new HashMap<>();

    FoodDiary(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement route(StandInServer.Request r) {
        if (!r.path.startsWith("/api/food-diary/")) return StandInServer.NOT_MINE;
        String rest = r.path.substring("/api/food-diary/".length());
        if (r.method.equals("POST") && rest.equals("add-or-update")) {
            day(diary(server.session(r).profile.id), date(r.param("date"))).comment =
                    r.json().getAsJsonObject().get("comment").getAsString();
            return null;
        }
        if (r.method.equals("POST") && rest.equals("item/add-or-update")) {
            return save(diary(server.session(r).profile.id), date(r.param("date")), r.json().getAsJsonObject());
        }
        if (r.method.equals("DELETE") && rest.startsWith("item/")) {
            delete(diary(server.session(r).profile.id), Long.parseLong(rest.substring("item/".length())));
            return null;
        }
        if (r.method.equals("GET") && !rest.contains("/")) {
            long patient = Long.parseLong(rest);
            if (server.session(r).account.profiles.stream().noneMatch(p -> p.id == patient)) {
                throw new StandInServer.Problem(403, "Нет доступа к дневнику пациента " + patient);
            }
            return days(diary(patient), date(r.param("StartDate")), date(r.param("EndDate")));
        }
        return StandInServer.NOT_MINE;
    }

    private TreeMap<LocalDate, Day> diary(long patient) {
        return diaries.computeIfAbsent(patient, p -> new TreeMap<>());
    }

    private static Day day(TreeMap<LocalDate, Day> diary, LocalDate date) {
        return diary.computeIfAbsent(date, d -> new Day());
    }

    private static LocalDate date(String text) {
        if (text.isEmpty()) throw new StandInServer.Problem(400, "Не указана дата");
        return LocalDate.parse(text.substring(0, 10));
    }

    /** The days from start to end (inclusive) that hold a meal or a comment. */
    private static JsonElement days(TreeMap<LocalDate, Day> diary, LocalDate start, LocalDate end) {
        if (end.isBefore(start)) throw new StandInServer.Problem(400, "Конец периода " + end + " раньше начала " + start);
        JsonArray days = new JsonArray();
        for (Map.Entry<LocalDate, Day> entry : diary.subMap(start, true, end, true).entrySet()) {
            Day day = entry.getValue();
            if (day.items.isEmpty() && day.comment == null) continue;
            JsonObject json = new JsonObject();
            json.addProperty("date", entry.getKey().toString());
            json.addProperty("comment", day.comment);
            JsonArray items = new JsonArray();
            day.items.forEach(items::add);
            json.add("items", items);
            days.add(json);
        }
        JsonObject response = new JsonObject();
        response.add("days", days);
        return response;
    }

    /**
     * Adds a meal without an id (giving it and its new products ids) to the day, or puts a meal with an
     * id in place of the one it replaces, moving it to the day given; returns the meal as stored.
     */
    private JsonObject save(TreeMap<LocalDate, Day> diary, LocalDate date, JsonObject sent) {
        JsonObject item = new JsonObject();
        Long id = has(sent, "id") ? sent.get("id").getAsLong() : null;
        if (id != null && diary.values().stream().noneMatch(d -> d.items.removeIf(i -> i.get("id").getAsLong() == id))) {
            throw new StandInServer.Problem(404, "Приём пищи " + id + " не найден");
        }
        item.addProperty("id", id != null ? id : ++server.lastId);
        item.addProperty("title", sent.get("title").getAsString());
        item.addProperty("time", LocalTime.parse(sent.get("time").getAsString()).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        item.addProperty("hunger", sent.get("hunger").getAsInt());
        JsonArray products = new JsonArray();
        for (JsonElement element : sent.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            JsonObject stored = new JsonObject();
            stored.addProperty("id", has(product, "id") ? product.get("id").getAsLong() : ++server.lastId);
            stored.addProperty("title", product.get("title").getAsString());
            stored.add("servingSize", product.get("servingSize"));
            stored.addProperty("unit", product.get("unit").getAsInt());
            products.add(stored);
        }
        item.add("products", products);
        day(diary, date).items.add(item);
        return item;
    }

    private static void delete(TreeMap<LocalDate, Day> diary, long id) {
        if (diary.values().stream().noneMatch(d -> d.items.removeIf(i -> i.get("id").getAsLong() == id))) {
            throw new StandInServer.Problem(404, "Приём пищи " + id + " не найден");
        }
    }

    private static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }
}
