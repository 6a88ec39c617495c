// Stand-in for the app's servers (the RHS API and file server, the core REST APIs): one HTTPS server on 127.0.0.1, ports 443 and 9000, that answers the calls the app makes from the state it keeps in memory (accounts, profiles, tokens, SMS codes), with the data the app only reads in data.json beside it. The SMS gateway prints each code on the console. Start: java -cp <classes>:<gson jar> standin.StandInServer
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Every host name the code's URLs name; the certificate covers them and the hosts file maps them here. */
    static final String[] HOSTS = {"service.example", "service.clinic.example", "service.medservice.example",
            "service.medapp.example", "core.medservice.example", "core.clinic.example", "core.service.example",
            "core.telemed.example", "core.medapp.example", "backend.clinic.example", "backend.telemed.example",
            "webrtc.service.example", "webrtc.clinic.example", "webrtc.medservice.example", "webrtc.telemed.example",
            "www.clinic.example", "www.medapp.example", "www.telemed.example", "ps.pndsn.com"};
    static final int[] PORTS = {443, 9000};
    static final Path KEYSTORE = Paths.get("target", "standin-keystore.jks");
    static final Path TRUSTSTORE = Paths.get("target", "standin-truststore.jks");
    static final Path HOSTS_FILE = Paths.get("target", "standin-hosts");
    static final String STORE_PASSWORD = "standin";
    static final int TOKEN_LIFETIME_SECONDS = 86400;

    static StandInServer running;

    final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    long lastId;

    /** A phone number's account; its first profile is the main one, the others are family members. */
    static final class Account {
        final long id;
        final String phone;
        String password;
        boolean confirmed;
        final List<Profile> profiles = new ArrayList<>();
        /** The push tokens of the account's devices, each with the "ApplicationType ClientPlatform" it registered. */
        final Map<String, String> devices = new HashMap<>();

        Account(long id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    static final class Profile {
        final long id;
        String firstName = "", middleName = "", lastName = "", country = "", city = "", language = "ru-RU",
                email = "", about = "", status = "";
        /** The contact phone confirmed by SMS, when it is not the account's phone. */
        String contactPhone;
        LocalDate birthday;
        Boolean sex;
        /**
         * Consultations (ConsultationRequest's keys), allergic reactions (Reaction's keys) and insurance
         * policies (PolicyModel's keys).
         */
        final List<JsonObject> consultations = new ArrayList<>();
        final List<JsonObject> reactions = new ArrayList<>();
        /** CTG examinations, in the keys of MedicalResearch (made by the examinations area, Examinations). */
        final List<JsonObject> examinations = new ArrayList<>();
        final List<JsonObject> policies = new ArrayList<>();
        final Set<String> usedPromocodes = new LinkedHashSet<>();

        Profile(long id) {
            this.id = id;
        }
    }

    static final class Session {
        final Account account;
        final Profile profile;
        final String accessToken, refreshToken;
        final ZonedDateTime issued = ZonedDateTime.now(ZoneOffset.UTC);

        Session(Account account, Profile profile, String accessToken, String refreshToken) {
            this.account = account;
            this.profile = profile;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    /** A refused request: the status and the message the app shows. */
    static final class Problem extends RuntimeException {
        final int status;
        final String oauthError;

        Problem(int status, String message) {
            this(status, null, message);
        }

        Problem(int status, String oauthError, String message) {
            super(message);
            this.status = status;
            this.oauthError = oauthError;
        }
    }

    /**
     * One request: method, path, headers, its body, and the parameters of its query and of a form body
     * ("Key[]" lists under "Key").
     */
    static final class Request {
        final String method, path;
        final HttpExchange exchange;
        final Map<String, List<String>> params = new HashMap<>();
        final byte[] body;
        boolean answered;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            body = bytes.toByteArray();
            String type = header("Content-Type").toLowerCase();
            if (!type.startsWith("application/json") && !type.startsWith("multipart/")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** The body as JSON. */
        JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }

        /** Answers with these bytes instead of JSON. */
        void answer(int status, String contentType, byte[] bytes) throws IOException {
            answered = true;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        private void parse(String form) throws IOException {
            if (form == null) return;
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(key.replace("[]", ""), k -> new ArrayList<>()).add(value);
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? "" : values.get(0);
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }
    }

    /** A part of the stand-in that answers the calls of one area of the app. */
    interface Area {
        /** The answer to the call (null is an empty 200), or NOT_MINE when the call is not of this area. */
        JsonElement route(Request r) throws IOException;
    }

    static final JsonElement NOT_MINE = new JsonPrimitive("not mine");

    /** The file server, which other areas hand files to (FileServer.addToFolder). */
    final FileServer files = new FileServer(this);
    /** The areas, asked in turn for a call that route() does not answer itself. */
    private final Events events = new Events(this);
    private final Examinations examinations = new Examinations(this);
    private final List<Area> areas = Arrays.asList(new FoodDiary(this), events, files, examinations, new PersonalData(this),
            new Doctors(this), new Chat(this), new Consultations(this),
            new Payments(this));

    StandInServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("certificate")) {
            certificate();
            return;
        }
        start();
        System.out.println("Stand-in listening on 127.0.0.1, ports " + Arrays.toString(PORTS));
    }

    /** Starts the stand-in once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        SSLContext ssl = ssl();
        StandInServer server = new StandInServer(JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get("stubs", "standin", "data.json")), StandardCharsets.UTF_8)).getAsJsonObject());
        for (int port : PORTS) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", server::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        running = server;
    }

    /** The TLS context of the stand-in's certificate (made first when missing). */
    static SSLContext ssl() throws Exception {
        certificate();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    /** The last SMS code sent to this phone number and not yet used, or null. */
    public static String smsCode(String phone) {
        synchronized (running) {
            return running.smsCodes.get(phone(phone));
        }
    }

    /**
     * Makes the server's key and certificate (keytool), a truststore holding the certificate, and the hosts file, when
     * missing or when the hosts file does not list every host.
     */
    static void certificate() throws IOException, InterruptedException {
        List<String> hosts = Arrays.stream(HOSTS).map(host -> "127.0.0.1 " + host).collect(Collectors.toList());
        if (Files.exists(KEYSTORE) && Files.exists(TRUSTSTORE) && Files.exists(HOSTS_FILE)
                && Files.readAllLines(HOSTS_FILE).equals(hosts)) return;
        Path cert = Paths.get("target", "standin.cer");
        for (Path file : new Path[]{KEYSTORE, TRUSTSTORE, cert}) Files.deleteIfExists(file);
        Files.createDirectories(KEYSTORE.getParent());
        String san = Arrays.stream(HOSTS).map(host -> "dns:" + host).collect(Collectors.joining(",", "SAN=", ",ip:127.0.0.1"));
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stand-in", "-ext", san, "-keystore", KEYSTORE.toString(), "-storetype", "JKS",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.toString(), "-keystore", KEYSTORE.toString(),
                "-storepass", STORE_PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                "-keystore", TRUSTSTORE.toString(), "-storetype", "JKS", "-storepass", STORE_PASSWORD);
        Files.write(HOSTS_FILE, hosts);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        boolean retrofit = exchange.getRequestURI().getPath().startsWith("/api/")
                || exchange.getRequestURI().getPath().startsWith("/tmc/clinic/api/");
        int status = 200;
        JsonElement body;
        Request request = new Request(exchange);
        try {
            body = route(request);
        } catch (RuntimeException e) {
            Problem problem = e instanceof Problem ? (Problem) e : new Problem(400, "The request is invalid: " + e);
            status = problem.status;
            JsonObject error = new JsonObject();
            if (problem.oauthError != null) {
                error.addProperty("error", problem.oauthError);
                error.addProperty("error_description", problem.getMessage());
            } else {
                error.addProperty(retrofit ? "message" : "Message", problem.getMessage());
            }
            body = error;
        }
        if (request.answered) return;
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one call; null is an empty 200. E is /tmc/app/api/, F /RHSFileServer/api/, the core APIs /api/. */
    private JsonElement route(Request r) throws IOException {
        switch (r.method + " " + r.path) {
            case "POST /tmc/app/api/v1/auth/token":
            case "POST /RHSFileServer/api/v1/auth/token":
                return token(r);
            case "POST /tmc/app/api/v1/auth/signup":
                return signup(r);
            case "POST /tmc/app/api/v1/auth/verify-code":
                useSmsCode(phone(r.param("PhoneNumber")), r.param("Token"));
                accounts.get(phone(r.param("PhoneNumber"))).confirmed = true;
                return null;
            case "POST /tmc/app/api/v1/auth/change-password":
                return changePassword(r);
            case "GET /tmc/app/api/v1/auth/forgot-password":
                return forgotPassword(r);
            case "PUT /tmc/app/api/v1/auth/reset-password":
                return resetPassword(r);
            case "GET /tmc/app/api/v1/profile/":
                return profile(session(r));
            case "POST /tmc/app/api/v1/profile/":
                return saveProfile(r);
            case "GET /tmc/app/api/v1/profile/family-profiles":
            case "GET /tmc/app/api/v2/profile/family-profiles":
                return familyProfiles(session(r));
            case "POST /tmc/app/api/v1/profile/devices":
                session(r).account.devices.put(r.param("deviceId"), r.param("ApplicationType") + " " + r.param("ClientPlatform"));
                return null;
            case "DELETE /tmc/app/api/v1/profile/device":
                session(r).account.devices.remove(r.param("deviceId"));
                return null;
            case "GET /tmc/app/api/v1/emc/":
                return medicalCard(session(r), examinations.cardAnketa(session(r).profile));
            case "GET /tmc/app/api/v1/counters/patient":
                return counters(session(r));
            case "GET /api/event/main-block":
                return mainBlock(session(r).profile);
            default:
                for (Area area : areas) {
                    JsonElement answer = area.route(r);
                    if (answer != NOT_MINE) return answer;
                }
                throw new Problem(404, "No resource answers " + r.method + " " + r.path);
        }
    }

    /** The session of the request's bearer token; an unknown or expired token is refused with 401. */
    Session session(Request r) {
        Session session = session(r.header("Authorization").replaceFirst("^Bearer ", ""));
        if (session == null) {
            throw new Problem(401, "Authorization has been denied for this request.");
        }
        return session;
    }

    /** The session of an access token, or null when it is unknown or expired. */
    Session session(String accessToken) {
        Session session = sessions.get(accessToken);
        if (session == null || session.issued.plusSeconds(TOKEN_LIFETIME_SECONDS).isBefore(ZonedDateTime.now(ZoneOffset.UTC))) {
            return null;
        }
        return session;
    }

    /** "+" and the digits of a phone number as typed, e.g. "+7 (900) 123-45-67" gives "+79001234567". */
    static String phone(String typed) {
        return "+" + typed.replaceAll("\\D", "");
    }

    void sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[stand-in SMS] to " + phone + ": code " + code);
    }

    void useSmsCode(String phone, String code) {
        if (!code.equals(smsCodes.get(phone))) {
            throw new Problem(400, "Неверный код подтверждения");
        }
        smsCodes.remove(phone);
    }

    private static void checkPasswords(Request r) {
        if (!r.param("Password").equals(r.param("ConfirmPassword"))) {
            throw new Problem(400, "Пароль и подтверждение пароля не совпадают");
        }
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private JsonElement token(Request r) {
        Account account;
        Profile profile;
        String profileId;
        if (r.param("grant_type").equals("password")) {
            account = accounts.get(phone(r.param("username")));
            if (account == null || !account.confirmed || !account.password.equals(r.param("password"))) {
                throw new Problem(400, "invalid_grant", "Неверный номер телефона или пароль");
            }
            profileId = r.param("profile_id");
        } else if (r.param("grant_type").equals("refresh_token")) {
            Session old = refreshTokens.remove(r.param("refresh_token"));
            if (old == null) {
                throw new Problem(400, "invalid_grant", "Недействительный токен обновления");
            }
            account = old.account;
            profileId = r.header("profile_id").isEmpty() ? String.valueOf(old.profile.id) : r.header("profile_id");
        } else {
            throw new Problem(400, "unsupported_grant_type", "Неподдерживаемый тип авторизации");
        }
        profile = account.profiles.stream().filter(p -> String.valueOf(p.id).equals(profileId)).findFirst()
                .orElse(account.profiles.get(0));
        Session session = signIn(account, profile);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", session.accessToken);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        token.addProperty("refresh_token", session.refreshToken);
        token.addProperty("as:client_id", r.param("client_id"));
        token.addProperty("userName", account.phone);
        token.addProperty("isSavedProfile", profile.birthday != null);
        token.addProperty(".issued", session.issued.format(DateTimeFormatter.RFC_1123_DATE_TIME));
        token.addProperty(".expires", session.issued.plusSeconds(TOKEN_LIFETIME_SECONDS).format(DateTimeFormatter.RFC_1123_DATE_TIME));
        return token;
    }

    /** A new session (access and refresh token) of the account in this profile. */
    Session signIn(Account account, Profile profile) {
        Session session = new Session(account, profile, newToken(), newToken());
        sessions.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, session);
        return session;
    }

    private JsonElement signup(Request r) {
        String phone = phone(r.param("PhoneNumber"));
        Account account = accounts.get(phone);
        if (account != null && account.confirmed) {
            throw new Problem(400, "Пользователь с номером " + phone + " уже зарегистрирован");
        }
        checkPasswords(r);
        if (account == null) {
            account = new Account(++lastId, phone);
            account.profiles.add(new Profile(++lastId));
            accounts.put(phone, account);
        }
        account.password = r.param("Password");
        sendSms(phone);
        return null;
    }

    private JsonElement changePassword(Request r) {
        Account account = session(r).account;
        if (!account.password.equals(r.param("CurrentPassword"))) {
            throw new Problem(400, "Неверный текущий пароль");
        }
        checkPasswords(r);
        account.password = r.param("Password");
        return null;
    }

    private JsonElement forgotPassword(Request r) {
        String phone = phone(r.param("username"));
        Account account = accounts.get(phone);
        if (account == null || !account.confirmed) {
            throw new Problem(400, "Пользователь с номером " + phone + " не найден");
        }
        sendSms(phone);
        return null;
    }

    private JsonElement resetPassword(Request r) {
        String phone = phone(r.param("Username"));
        checkPasswords(r);
        useSmsCode(phone, r.param("Token"));
        accounts.get(phone).password = r.param("Password");
        return null;
    }

    /** Creates a family profile (Id 0 with Status familyProfile) or saves the fields of one of the account's profiles. */
    private JsonElement saveProfile(Request r) {
        Session session = session(r);
        Profile profile;
        if (r.param("Id").equals("0") && r.param("Status").equals("familyProfile")) {
            profile = new Profile(++lastId);
            profile.status = "familyProfile";
            session.account.profiles.add(profile);
        } else {
            profile = session.account.profiles.stream().filter(p -> String.valueOf(p.id).equals(r.param("Id")))
                    .findFirst().orElseThrow(() -> new Problem(404, "Профиль " + r.param("Id") + " не найден"));
        }
        profile.firstName = r.param("FirstName");
        profile.middleName = r.param("MiddleName");
        profile.lastName = r.param("LastName");
        // the date alone, of "1990-05-17" or of the profile's "1990-05-17T00:00:00+0000"
        profile.birthday = r.param("Birthday").isEmpty() ? null : LocalDate.parse(r.param("Birthday").substring(0, 10));
        profile.sex = r.param("Sex").isEmpty() ? null : Boolean.valueOf(r.param("Sex"));
        profile.country = r.param("Country");
        profile.city = r.param("City");
        profile.language = r.param("Language");
        profile.email = r.param("Email");
        profile.about = r.param("About");
        return null;
    }

    private static JsonElement profile(Session session) {
        Profile p = session.profile;
        Account account = session.account;
        JsonObject json = new JsonObject();
        json.addProperty("Id", p.id);
        json.addProperty("FirstName", p.firstName);
        json.addProperty("MiddleName", p.middleName);
        json.addProperty("LastName", p.lastName);
        json.addProperty("Birthday", p.birthday == null ? "" : p.birthday + "T00:00:00+0000");
        json.addProperty("Sex", p.sex);
        json.addProperty("UserId", account.id);
        json.addProperty("Avatar", "");
        json.addProperty("IsPhoneNumberValid", account.confirmed);
        json.addProperty("Country", p.country);
        json.addProperty("City", p.city);
        json.addProperty("Language", p.language);
        json.addProperty("PhoneNumber", account.phone);
        json.addProperty("Email", p.email);
        json.addProperty("AvatarUrl", "");
        json.addProperty("Status", p.status);
        json.addProperty("IsMainProfile", p == account.profiles.get(0));
        json.addProperty("isOnline", true);
        json.addProperty("OnlineStatusId", 0);
        json.addProperty("About", p.about);
        json.addProperty("ContactPhoneNumber", p.contactPhone != null ? p.contactPhone : account.phone);
        json.addProperty("ContactPhoneNumberConfirmed", account.confirmed);
        json.addProperty("CanChangeNumber", true);
        return json;
    }

    /** The consultations of the profile (in the keys of ConsultationRequest) with something unread. */
    private static long unread(Profile p) {
        return p.consultations.stream().filter(c -> flag(c, "HasUnreadChats") || flag(c, "HasUnreadProtocols")
                || flag(c, "HasUnreadRequestInProgress") || flag(c, "HasUnreadConsiliumCreated")).count();
    }

    private static boolean flag(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static JsonElement familyProfiles(Session session) {
        JsonArray list = new JsonArray();
        for (Profile p : session.account.profiles) {
            JsonObject fio = new JsonObject();
            fio.addProperty("FirstName", p.firstName);
            fio.addProperty("MiddleName", p.middleName);
            fio.addProperty("LastName", p.lastName);
            JsonObject json = new JsonObject();
            json.addProperty("ProfileId", p.id);
            json.add("Fio", fio);
            json.addProperty("Status", p.status);
            json.addProperty("Counter", unread(p));
            json.addProperty("IsMainProfile", p == session.account.profiles.get(0));
            json.addProperty("AvatarUrl", "");
            json.addProperty("Sex", p.sex);
            json.addProperty("HasUnreadEvent", unread(p) > 0);
            list.add(json);
        }
        return list;
    }

    private static JsonElement medicalCard(Session session, JsonObject anketa) {
        Profile p = session.profile;
        JsonObject profile = new JsonObject();
        profile.addProperty("Id", p.id);
        profile.addProperty("FirstName", p.firstName);
        profile.addProperty("MiddleName", p.middleName);
        profile.addProperty("LastName", p.lastName);
        profile.addProperty("BirthdayTimestamp", p.birthday == null ? 0 : p.birthday.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
        profile.addProperty("Sex", p.sex);
        profile.addProperty("PhoneNumber", session.account.phone);
        profile.addProperty("PhoneNumberConfirmed", session.account.confirmed);
        profile.addProperty("AvatarUrl", "");
        JsonObject card = new JsonObject();
        card.addProperty("Id", p.id);
        card.addProperty("BloodType", 0);
        card.add("RhFactor", JsonNull.INSTANCE);
        card.addProperty("Comment", "");
        card.addProperty("HasAllergicReactions", !p.reactions.isEmpty());
        card.addProperty("HasConsultations", !p.consultations.isEmpty());
        card.addProperty("FileToken", "");
        card.addProperty("FileFolder", "MedicalCard" + p.id);
        card.addProperty("Weight", 0);
        card.addProperty("Height", 0);
        card.add("Profile", profile);
        card.add("Anketa", anketa);
        card.addProperty("AllergensCount", p.reactions.size());
        card.addProperty("RequestsCount", p.consultations.size());
        card.addProperty("PoliciesCount", p.policies.size());
        card.addProperty("HasMidMedicalCard", false);
        return card;
    }

    /** What is unread in the profile's consultations (status 2 is closed), and in the account's other profiles. */
    private static JsonElement counters(Session session) {
        List<JsonObject> consultations = session.profile.consultations;
        JsonObject json = new JsonObject();
        json.addProperty("MainMenuCount", unread(session.profile));
        json.addProperty("FamilyCabinetNotificationsCount", session.account.profiles.stream()
                .filter(p -> p != session.profile).mapToLong(StandInServer::unread).sum());
        json.addProperty("HasUnreadedOpenedChat", consultations.stream()
                .anyMatch(c -> c.get("Status").getAsInt() != 2 && flag(c, "HasUnreadChats")));
        json.addProperty("HasUnreadedClosedChat", consultations.stream()
                .anyMatch(c -> c.get("Status").getAsInt() == 2 && flag(c, "HasUnreadChats")));
        json.addProperty("HasUnreadedProtocol", consultations.stream().anyMatch(c -> flag(c, "HasUnreadProtocols")));
        json.addProperty("HasUnreadedRequestInProgress", consultations.stream().anyMatch(c -> flag(c, "HasUnreadRequestInProgress")));
        json.addProperty("HasUnreadedConsiliumCreated", consultations.stream().anyMatch(c -> flag(c, "HasUnreadConsiliumCreated")));
        return json;
    }

    /** The newest entry of the profile's log (Events), and the newest promocode of data.json that the profile has not used. */
    private JsonElement mainBlock(Profile profile) {
        JsonObject json = new JsonObject();
        List<JsonObject> log = events.log(profile);
        if (!log.isEmpty()) {
            JsonObject lastEvent = new JsonObject();
            lastEvent.add("headerText", log.get(0).get("Header"));
            lastEvent.add("descriptionText", log.get(0).get("Description"));
            lastEvent.add("entityId", log.get(0).get("EntityId"));
            lastEvent.add("eventType", log.get(0).get("EventType"));
            json.add("lastEvent", lastEvent);
        }
        JsonArray promocodes = data.getAsJsonArray("promocodes");
        for (int i = promocodes.size() - 1; i >= 0; i--) {
            if (!profile.usedPromocodes.contains(promocodes.get(i).getAsJsonObject().get("code").getAsString())) {
                json.add("lastPromocode", promocodes.get(i));
                break;
            }
        }
        return json;
    }
}
