// The stand-in's payments area: the price of a consultation with a doctor for each payment type (single, combo, deposit), promo codes, the mother-and-child contract and the clinics' agreements, computed from data.json ("doctors" and "payment"), and a stand-in for the billing service (Payture): the patient's saved cards, payture/init with the payment page it points to, payture/pay. The billing service is not rebuilt: every charge goes to the acquirer, which declines it, so a payment never goes through and the page leads to the app's failure address. Only a test may put an approving acquirer in its place.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Payments implements StandInServer.Area {

    /** The bank behind the billing service: whether it approves charging the amount (roubles) to the card. */
    public interface Acquirer {
        boolean approves(String cardNumber, long amount);
    }

    /** The acquirer every charge goes to; it declines. Nothing but a test puts another in its place. */
    public static volatile Acquirer acquirer = (cardNumber, amount) -> false;

    /** PaymentType: WITHOUT_OPTIONS, COMBO, DEPOSIT. ConsultationStatus: OPEN, CANCELED. */
    static final int SINGLE = 0, COMBO = 1, DEPOSIT = 2;
    static final int OPEN = 0, CANCELED = 6;
    /** The address the app's PaymentWebActivity watches for when the payment page is done. */
    static final String REDIRECT = "doctis://payment_redirect";

    /** A payment started by payture/init, paid on its page. */
    private static final class Order {
        final StandInServer.Session session;
        final JsonObject consultation;
        final long amount;

        Order(StandInServer.Session session, JsonObject consultation, long amount) {
            this.session = session;
            this.consultation = consultation;
            this.amount = amount;
        }
    }

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    /** Each profile's promo code last applied to each doctor (doctorSpecializationId), until request-price asks afresh. */
    private final Map<Long, Map<Long, String>> applied = new HashMap<>();
    /** Each consultation's promo code ("" for none): the one applied to its doctor when it is first paid for, or NewPayAttempt's. */
    private final Map<Long, String> promocodes = new HashMap<>();
    /** Each profile's mother-and-child contract, in the keys of PaymentRequestPriceMidContract. */
    private final Map<Long, JsonObject> contracts = new HashMap<>();
    /** The agreements each profile has signed. */
    private final Map<Long, Set<Long>> signed = new HashMap<>();
    /** Each account's saved cards, in the keys of PaymentCard, and each card's number by its id. */
    private final Map<Long, List<JsonObject>> cards = new HashMap<>();
    private final Map<String, String> cardNumbers = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    Payments(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonElement route(StandInServer.Request r) throws IOException {
        if (r.path.startsWith("/payture/page/")) return page(r, r.path.substring("/payture/page/".length()));
        if (!r.path.startsWith("/api/")) return StandInServer.NOT_MINE;
        switch (r.method + " " + r.path.substring(5)) {
            case "GET v1.1/payment/request-price":
                return requestPrice(r);
            case "POST v1.1/payment/promo-code":
                return promoCode(r);
            case "POST v1.1/payment/create-contract":
                return createContract(r);
            case "GET agreement/getNotSignAgreements":
                return notSignedAgreements(r);
            case "POST agreement/userAgreement":
                return sign(r);
            case "GET payture/cards": {
                JsonObject json = new JsonObject();
                json.add("cards", toArray(cards(server.session(r))));
                return json;
            }
            case "POST payture/init":
                return init(r);
            case "POST payture/pay":
                return pay(r);
            case "DELETE payture/remove-card": {
                String id = r.json().getAsJsonObject().get("cardId").getAsString();
                if (!cards(server.session(r)).removeIf(card -> card.get("id").getAsString().equals(id))) {
                    throw new StandInServer.Problem(404, "Карта не найдена");
                }
                cardNumbers.remove(id);
                return null;
            }
            case "GET Consultation/LastPayInfo":
                return lastPayInfo(r);
            case "POST Consultation/NewPayAttempt":
                return newPayAttempt(r);
            default:
                return StandInServer.NOT_MINE;
        }
    }

    // Prices

    /** A doctor of data.json `doctors`, or a duty doctor of `dutyDoctors` (free: no price). */
    private JsonObject doctor(String doctorSpecializationId) {
        return Consultations.running.doctor(Long.parseLong(doctorSpecializationId));
    }

    private JsonObject payment() {
        return server.data.getAsJsonObject("payment");
    }

    /** The combo of data.json that includes the doctor, or null. */
    private JsonObject combo(JsonObject doctor) {
        for (JsonElement combo : payment().getAsJsonArray("combos")) {
            for (JsonElement id : combo.getAsJsonObject().getAsJsonArray("doctorSpecializationIds")) {
                if (id.getAsLong() == doctor.get("doctorSpecializationId").getAsLong()) return combo.getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether the doctor's clinic takes payment under the mother-and-child contract. */
    private boolean depositClinic(JsonObject doctor) {
        return payment().getAsJsonObject("deposit").getAsJsonArray("clinicIds").contains(doctor.get("clinicId"));
    }

    /** The payment types the doctor offers the profile: single, combo when a combo includes the doctor, deposit under a contract. */
    private List<Integer> types(JsonObject doctor, StandInServer.Profile profile) {
        List<Integer> types = new ArrayList<>();
        types.add(SINGLE);
        if (combo(doctor) != null) types.add(COMBO);
        if (depositClinic(doctor) && contracts.containsKey(profile.id)) types.add(DEPOSIT);
        return types;
    }

    private static long discount(long price, JsonObject rule) {
        return price * (100 - rule.get("percent").getAsLong()) / 100;
    }

    private static JsonObject step(String text, long price) {
        JsonObject step = new JsonObject();
        step.addProperty("text", text);
        step.addProperty("price", price);
        return step;
    }

    /** For each payment type, the doctor's price and each discount after it: the type's, then the promo code's. */
    private JsonArray priceHistory(JsonObject doctor, StandInServer.Profile profile, String promocode) {
        JsonArray list = new JsonArray();
        for (int type : types(doctor, profile)) {
            long price = doctor.has("price") ? doctor.get("price").getAsLong() : 0;
            JsonArray history = new JsonArray();
            history.add(step("Стоимость консультации", price));
            JsonObject rule = type == COMBO ? combo(doctor) : type == DEPOSIT ? payment().getAsJsonObject("deposit") : null;
            if (rule != null) {
                price = discount(price, rule);
                history.add(step(rule.get("title").getAsString() + ": скидка " + rule.get("percent").getAsInt() + "%", price));
            }
            if (!promocode.isEmpty()) {
                JsonObject promo = promo(promocode);
                price = discount(price, promo);
                history.add(step("Промокод " + promocode + ": скидка " + promo.get("percent").getAsInt() + "%", price));
            }
            JsonObject item = new JsonObject();
            item.addProperty("paymentType", type);
            item.add("history", history);
            list.add(item);
        }
        return list;
    }

    /** The payment options for the doctor with the promo code: the combo (first for the profile until one of its consultations is paid), the types and their prices. */
    private JsonObject offer(JsonObject doctor, StandInServer.Profile profile, String promocode) {
        JsonObject json = new JsonObject();
        JsonObject combo = combo(doctor);
        if (combo != null) {
            JsonArray doctors = combo.getAsJsonArray("doctorSpecializationIds");
            JsonObject info = new JsonObject();
            info.addProperty("id", combo.get("id").getAsString());
            info.addProperty("isFirst", profile.consultations.stream().noneMatch(c -> paid(c)
                    && c.get("Status").getAsInt() != CANCELED && doctors.contains(c.get("TargetDoctorSpecializationId"))));
            json.add("comboInfo", info);
        }
        JsonArray types = new JsonArray();
        types(doctor, profile).forEach(types::add);
        json.add("allowedPaymentTypes", types);
        json.add("priceHistory", priceHistory(doctor, profile, promocode));
        return json;
    }

    /** The promo code's rule in data.json; an unknown code is refused. */
    private JsonObject promo(String code) {
        for (JsonElement promo : payment().getAsJsonArray("promocodes")) {
            if (promo.getAsJsonObject().get("code").getAsString().equals(code)) return promo.getAsJsonObject();
        }
        throw new StandInServer.Problem(400, "Промокод " + code + " не найден");
    }

    /** The code, refused when unknown or already used by the profile; "" for none. */
    private String usable(String code, StandInServer.Profile profile) {
        if (code == null || code.trim().isEmpty()) return "";
        promo(code);
        if (profile.usedPromocodes.contains(code)) throw new StandInServer.Problem(400, "Промокод " + code + " уже использован");
        return code;
    }

    private Map<Long, String> applied(StandInServer.Profile profile) {
        return applied.computeIfAbsent(profile.id, id -> new HashMap<>());
    }

    private JsonElement requestPrice(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        JsonObject doctor = doctor(r.param("doctorSpecializationId"));
        applied(session.profile).remove(doctor.get("doctorSpecializationId").getAsLong());
        JsonObject json = offer(doctor, session.profile, "");
        JsonObject deposit = payment().getAsJsonObject("deposit");
        JsonObject contract = contracts.get(session.profile.id);
        json.addProperty("showCreateContractPopup", depositClinic(doctor) && contract == null);
        if (depositClinic(doctor) && contract == null) {
            StandInServer.Profile p = session.profile;
            JsonObject person = new JsonObject();
            person.addProperty("lastName", p.lastName);
            person.addProperty("firstName", p.firstName);
            person.addProperty("middleName", p.middleName);
            person.addProperty("birthDate", p.birthday == null ? null : p.birthday + "T12:00:00Z");
            json.add("personInfo", person);
            for (String key : new String[]{"contractDocumentSize", "contractDocumentUrl", "contractDocumentFileName"}) {
                json.add(key, deposit.get(key));
            }
        }
        if (depositClinic(doctor) && contract != null) json.add("midContract", contract);
        json.add("allowAudio", doctor.get("allowAudio"));
        json.add("allowVideo", doctor.get("allowVideo"));
        return json;
    }

    /** The options with the promo code, which is then applied to the doctor; without a code, the options without one. */
    private JsonElement promoCode(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        JsonObject doctor = doctor(r.param("DoctorSpecializationId"));
        String code = usable(r.param("PromoCode"), session.profile);
        applied(session.profile).put(doctor.get("doctorSpecializationId").getAsLong(), code);
        return offer(doctor, session.profile, code);
    }

    /** The mother-and-child contract of the profile, for a doctor of a clinic that has it, on the person's name and the data file's document. */
    private JsonElement createContract(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        JsonObject body = r.json().getAsJsonObject();
        JsonObject deposit = payment().getAsJsonObject("deposit");
        if (!depositClinic(doctor(body.get("doctorSpecializationId").getAsString()))) {
            throw new StandInServer.Problem(400, "Клиника врача не заключает договор «Мать и дитя»");
        }
        if (!body.has("fileName") || !body.get("fileName").equals(deposit.get("contractDocumentFileName"))) {
            throw new StandInServer.Problem(400, "Неизвестный документ договора");
        }
        JsonObject person = body.getAsJsonObject("personInfo");
        if (person == null || !person.has("lastName") || !person.has("firstName")
                || person.get("lastName").getAsString().isEmpty() || person.get("firstName").getAsString().isEmpty()) {
            throw new StandInServer.Problem(400, "Укажите фамилию и имя");
        }
        if (contracts.containsKey(session.profile.id)) throw new StandInServer.Problem(400, "Договор уже заключён");
        JsonObject contract = new JsonObject();
        contract.addProperty("phoneNumber", session.account.phone);
        contract.addProperty("contractId", ++server.lastId);
        contract.add("termsOfAgreementText", deposit.get("termsOfAgreementText"));
        contracts.put(session.profile.id, contract);
        return null;
    }

    // Agreements

    /** The patient (a profile of the signed-in account); another's is refused. */
    private StandInServer.Profile patient(StandInServer.Request r) {
        String id = r.param("patientId");
        return server.session(r).account.profiles.stream().filter(p -> String.valueOf(p.id).equals(id)).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(403, "Нет доступа к пациенту " + id));
    }

    /** The clinic's agreement in the keys of Agreement, with the clinic's name. */
    private JsonObject agreement(JsonObject data) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"agreementId", "title", "fullTitle", "signatureType", "fileLink"}) json.add(key, data.get(key));
        for (JsonElement clinic : server.data.getAsJsonArray("clinics")) {
            if (clinic.getAsJsonObject().get("id").equals(data.get("clinicId"))) json.add("clinicName", clinic.getAsJsonObject().get("title"));
        }
        return json;
    }

    private JsonElement notSignedAgreements(StandInServer.Request r) {
        Set<Long> signed = this.signed.getOrDefault(patient(r).id, new HashSet<>());
        List<String> types = r.params.getOrDefault("types", new ArrayList<>());
        JsonArray list = new JsonArray();
        for (JsonElement item : payment().getAsJsonArray("agreements")) {
            JsonObject data = item.getAsJsonObject();
            if (data.get("clinicId").getAsString().equals(r.param("clinicId")) && types.contains(data.get("type").getAsString())
                    && !signed.contains(data.get("agreementId").getAsLong())) {
                list.add(agreement(data));
            }
        }
        return list;
    }

    private JsonElement sign(StandInServer.Request r) {
        StandInServer.Profile patient = patient(r);
        for (JsonElement item : payment().getAsJsonArray("agreements")) {
            JsonObject data = item.getAsJsonObject();
            if (data.get("agreementId").getAsString().equals(r.param("agreementId"))
                    && data.get("clinicId").getAsString().equals(r.param("clinicId"))) {
                signed.computeIfAbsent(patient.id, id -> new HashSet<>()).add(data.get("agreementId").getAsLong());
                return agreement(data);
            }
        }
        throw new StandInServer.Problem(404, "Соглашение " + r.param("agreementId") + " не найдено");
    }

    // The billing service

    private List<JsonObject> cards(StandInServer.Session session) {
        return cards.computeIfAbsent(session.account.id, id -> new ArrayList<>());
    }

    private static JsonArray toArray(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /** Whether the consultation was paid for (a free one needs no payment); a cancel does not change it. */
    private static boolean paid(JsonObject consultation) {
        return consultation.get("IsPaid").getAsBoolean();
    }

    /** Whether the consultation waits for its payment: not paid and not cancelled. */
    private static boolean due(JsonObject consultation) {
        return !paid(consultation) && consultation.get("Status").getAsInt() != CANCELED;
    }

    /** The consultation of one of the account's profiles, with the profile; unknown, paid or cancelled ones are refused. */
    private Object[] unpaid(StandInServer.Session session, long id) {
        for (StandInServer.Profile profile : session.account.profiles) {
            for (JsonObject consultation : profile.consultations) {
                if (consultation.get("Id").getAsLong() != id) continue;
                if (!due(consultation)) throw new StandInServer.Problem(400, "Консультация " + id + " не ждёт оплаты");
                return new Object[]{profile, consultation};
            }
        }
        throw new StandInServer.Problem(404, "Консультация " + id + " не найдена");
    }

    private String promocode(StandInServer.Profile profile, JsonObject consultation) {
        return promocodes.computeIfAbsent(consultation.get("Id").getAsLong(),
                id -> applied(profile).getOrDefault(consultation.get("TargetDoctorSpecializationId").getAsLong(), ""));
    }

    /** What a consultation costs as a single one, with its promo code. */
    private long amount(StandInServer.Profile profile, JsonObject consultation) {
        JsonObject doctor = doctor(consultation.get("TargetDoctorSpecializationId").getAsString());
        JsonArray history = priceHistory(doctor, profile, promocode(profile, consultation)).get(SINGLE).getAsJsonObject().getAsJsonArray("history");
        return history.get(history.size() - 1).getAsJsonObject().get("price").getAsLong();
    }

    /** Charges the card through the acquirer; when it approves, the consultation is paid (open) and its promo code used. */
    private boolean charge(StandInServer.Profile profile, JsonObject consultation, String cardNumber, long amount) {
        if (!acquirer.approves(cardNumber, amount)) return false;
        consultation.addProperty("Status", OPEN);
        consultation.addProperty("IsPaid", true);
        String promocode = promocode(profile, consultation);
        if (!promocode.isEmpty()) profile.usedPromocodes.add(promocode);
        return true;
    }

    /** A payment of the consultation, at the address of its page on the host that was called. */
    private JsonElement init(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        Object[] found = unpaid(session, r.json().getAsJsonObject().get("consultationId").getAsLong());
        StandInServer.Profile profile = (StandInServer.Profile) found[0];
        JsonObject consultation = (JsonObject) found[1];
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        orders.put(id, new Order(session, consultation, amount(profile, consultation)));
        JsonObject json = new JsonObject();
        json.addProperty("url", "https://" + r.header("Host") + "/payture/page/" + id);
        return json;
    }

    /** Pays the consultation (entityId) with a saved card; a declined charge is refused with the bank's answer. */
    private JsonElement pay(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        JsonObject body = r.json().getAsJsonObject();
        JsonObject card = cards(session).stream().filter(c -> c.get("id").equals(body.get("cardId"))).findFirst()
                .orElseThrow(() -> new StandInServer.Problem(404, "Карта не найдена"));
        Object[] found = unpaid(session, body.get("entityId").getAsLong());
        StandInServer.Profile profile = (StandInServer.Profile) found[0];
        JsonObject consultation = (JsonObject) found[1];
        if (!charge(profile, consultation, cardNumbers.get(card.get("id").getAsString()), amount(profile, consultation))) {
            throw new StandInServer.Problem(402, "Оплата не прошла: банк отклонил платёж по карте "
                    + card.get("paymentSystem").getAsString() + " " + card.get("name").getAsString());
        }
        return null;
    }

    /**
     * The payment page (GET): the amount and a card form. Its form (POST) checks the card, saves it for
     * the account when asked, charges it and leads to the app's address with the result.
     */
    private JsonElement page(StandInServer.Request r, String id) throws IOException {
        Order order = orders.get(id);
        if (order == null) {
            r.answer(404, "text/html; charset=utf-8", html("<p>Платёж не найден</p>"));
            return null;
        }
        if (r.method.equals("GET")) {
            r.answer(200, "text/html; charset=utf-8", form(order, id, ""));
            return null;
        }
        String number = r.param("CardNumber").replaceAll("[\\s-]", "");
        String expiry = r.param("ExpDate").trim();
        if (!number.matches("\\d{16,19}") || !expiry.matches("(0[1-9]|1[0-2])/\\d\\d") || !r.param("SecureCode").matches("\\d{3}")) {
            r.answer(200, "text/html; charset=utf-8", form(order, id, "Проверьте номер карты, срок её действия и код CVC"));
            return null;
        }
        if (r.param("SaveCard").equals("true") && !cardNumbers.containsValue(number)) {
            String[] system = number.matches("220[0-4].*") ? new String[]{"Mir", "3"} : number.startsWith("4") ? new String[]{"Visa", "1"}
                    : number.matches("5[1-5].*") ? new String[]{"MasterCard", "2"} : number.matches("(5|6).*") ? new String[]{"Maestro", "4"}
                    : new String[]{"Card", "5"};
            JsonObject card = new JsonObject();
            card.addProperty("id", "card" + ++server.lastId);
            card.addProperty("name", "•••• " + number.substring(number.length() - 4));
            card.addProperty("paymentSystem", system[0]);
            card.addProperty("paymentSystemType", Integer.parseInt(system[1]));
            card.addProperty("expireDate", expiry);
            cards(order.session).add(card);
            cardNumbers.put(card.get("id").getAsString(), number);
        }
        orders.remove(id);
        StandInServer.Profile profile = order.session.account.profiles.stream()
                .filter(p -> p.consultations.contains(order.consultation)).findFirst().orElse(order.session.profile);
        boolean approved = due(order.consultation) && charge(profile, order.consultation, number, order.amount);
        r.exchange.getResponseHeaders().set("Location", REDIRECT + "?status=" + (approved ? "success" : "fail") + "&orderId=" + id);
        r.answer(302, "text/html; charset=utf-8", new byte[0]);
        return null;
    }

    private static byte[] form(Order order, String id, String error) {
        return html("<h1>Оплата консультации № " + order.consultation.get("Id").getAsLong() + "</h1>"
                + "<p>К оплате: " + order.amount + " ₽</p>"
                + (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/payture/page/" + id + "\">"
                + "<input name=\"CardNumber\" inputmode=\"numeric\" placeholder=\"Номер карты\" required>"
                + "<input name=\"ExpDate\" placeholder=\"ММ/ГГ\" required>"
                + "<input name=\"SecureCode\" inputmode=\"numeric\" placeholder=\"CVC\" required>"
                + "<label><input type=\"checkbox\" name=\"SaveCard\" value=\"true\"> Сохранить карту</label>"
                + "<button type=\"submit\">Оплатить</button></form>");
    }

    private static byte[] html(String body) {
        return ("<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Оплата</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // Paying later, from the consultation

    private JsonElement lastPayInfo(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        String id = r.param("consultationId");
        for (StandInServer.Profile profile : session.account.profiles) {
            for (JsonObject consultation : profile.consultations) {
                if (!consultation.get("Id").getAsString().equals(id)) continue;
                String promocode = promocode(profile, consultation);
                JsonObject json = new JsonObject();
                json.addProperty("promocode", promocode);
                json.add("priceHistory", priceHistory(doctor(consultation.get("TargetDoctorSpecializationId").getAsString()), profile, promocode));
                json.addProperty("isLastPaySuccess", paid(consultation));
                return json;
            }
        }
        throw new StandInServer.Problem(404, "Консультация " + id + " не найдена");
    }

    /** A new attempt to pay for the consultation, with the promo code it is to have (none when empty). */
    private JsonElement newPayAttempt(StandInServer.Request r) {
        StandInServer.Session session = server.session(r);
        JsonObject body = r.json().getAsJsonObject();
        Object[] found = unpaid(session, body.get("consultationId").getAsLong());
        StandInServer.Profile profile = (StandInServer.Profile) found[0];
        String promocode = body.has("promocode") && !body.get("promocode").isJsonNull() ? body.get("promocode").getAsString() : "";
        promocodes.put(((JsonObject) found[1]).get("Id").getAsLong(), usable(promocode, profile));
        return null;
    }
}
