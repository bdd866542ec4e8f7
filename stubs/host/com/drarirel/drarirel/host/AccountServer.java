/*
 * Answers HTTP requests through the JDK's built-in server, backed by one AccountState that the
 * pool's four worker threads share. The constructor fills an ordered route table. dispatch tries
 * each route's regex against the raw path and runs the first route whose method also matches; it
 * answers 405 when only the path matched and 404 when nothing did. Session routes first look up
 * the session cookie and its user, and answer 401 without them. JSON, number and state errors
 * become 400, other runtime errors become 500, and the exchange is closed in every case. listen or
 * start must run before port(), which reads the bound server.
 */
package com.drarirel.drarirel.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's account server, which cannot be reached here. It answers, on 127.0.0.1
 * only, what the app sends to:
 * <ul>
 * <li>the account API (api/DrarirelAPI2, base_urls): login/logout with session cookies, users,
 * time zones, dosimeter pairing, hourly readings (plain and JWT), readings and totals, alerts,
 * mobile registration, server time, latest version;</li>
 * <li>the old form API (api/DrarirelAPI, base_url): /test/*.php;</li>
 * <li>reverse geocoding (api/GoogleAPI, google_maps_url): /maps/api/geocode/json, naming the
 * nearest place of the data file;</li>
 * <li>the now-data socket (api/DrarirelSocketAPI, api/NowDosageApi): POST /;</li>
 * <li>the pages the Web*Dialog classes open: /web/login, /web/register, /web/forgot-password
 * (with /web/reset-password), /web/faq, /web/general, /web/experiences.</li>
 * </ul>
 * State lives in memory (AccountState), seeded from stubs/host/data/accounts.json. Settings (system
 * properties): server.port (default 18080), server.data (data file path).
 */
public class AccountServer {

    public static final String PORT_PROPERTY = "server.port";
    public static final String DATA_PROPERTY = "server.data";
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA = "stubs/host/data/accounts.json";

    /** The three cookies a login sets; only the session cookie is checked. */
    public static final String SESSION_COOKIE = "drarirel_session";
    public static final String USER_COOKIE = "drarirel_user";
    public static final String ACCOUNT_COOKIE = "drarirel_account";

    /** Status of a refused login, as the app's LoginResponseCode.INVALID_USERNAME_OR_PASSWORD. */
    public static final int INVALID_LOGIN = 401;

    private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("yyMMdd");

    private final AccountState state;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final List<String[]> appLogs = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private interface Handler {
        void handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean needsSession;
        final Handler handler;

        Route(String method, String regex, boolean needsSession, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.needsSession = needsSession;
            this.handler = handler;
        }
    }

    /** One request: its exchange, path match, body and, for session routes, the signed-in user. */
    private static class Call {
        HttpExchange ex;
        Matcher path;
        String body;
        Map<String, String> query;
        AccountState.Session session;
        AccountState.User user;

        String group(int i) {
            return URLDecoder.decode(path.group(i), StandardCharsets.UTF_8);
        }
    }

    public AccountServer(AccountState state) {
        this.state = state;

        // account API (DrarirelAPI2)
        route("POST", "/login", false, this::login);
        route("POST", "/logout", false, this::logout);
        route("GET", "/users/", true, this::allUsers);
        route("GET", "/users/timezonelist/[^/]+", true, this::timezoneList);
        route("GET", "/users/me", true, this::userInfo);
        route("POST", "/users/update", true, this::updateUser);
        route("GET", "/users/currenttime", false, this::currentTime);
        route("POST", "/dosimeter/add", true, this::pairDosimeter);
        route("POST", "/dosimeter/([^/]+)/delete", true, this::unpairDosimeter);
        route("GET", "/dosimeter/byaccount/([^/]+)", true, this::dosimetersByAccount);
        route("POST", "/dosimeter/readings", true, this::pushHourlyDose);
        route("POST", "/dosimeter/jwt_readings", true, this::pushHourlyDoseJwt);
        route("PUT", "/mobile/update/([^/]+)", true, this::updateMobile);
        route("GET", "/notifications/user/([^/]+)", true, this::getAlerts);
        route("DELETE", "/notifications/user/([^/]+)", true, this::deleteAlerts);
        route("DELETE", "/notifications/([^/]+)", true, this::deleteAlert);
        route("PUT", "/notifications/push/([^/]+)", true, this::pushAlert);
        route("GET", "/versions/android/latest", false, this::latestVersion);
        route("GET", "/readings/(all|account)/([^/]+)/(-?\\d+)/(-?\\d+)", true, this::accountReadings);
        route("GET", "/readings/user/([^/]+)/(-?\\d+)/(-?\\d+)", true, this::userReadings);
        route("GET", "/readings/usermax/([^/]+)/(-?\\d+)/(-?\\d+)", true, this::userMaxReadings);
        route("GET", "/readings/users/([^/]+)/(day|week|month)/(\\d{6})", true, this::periodReadings);

        // old form API (DrarirelAPI)
        route("POST", "/test/getreadings\\.php", false, this::nearbyReadings);
        route("POST", "/test/getreadingsbycountry\\.php", false, this::readingsByCountry);
        route("POST", "/test/drarirel_save_app_log\\.php", false, this::saveAppLog);

        // reverse geocoding (GoogleAPI)
        route("GET", "/maps/api/geocode/json", false, this::reverseGeocode);

        // now data (DrarirelSocketAPI, NowDosageApi)
        route("POST", "/", false, this::postNowData);

        // web pages (Web*Dialog)
        route("GET", "/web/login", false, this::loginPage);
        route("POST", "/web/login", false, this::loginSubmit);
        route("GET", "/web/register", false, this::registerPage);
        route("POST", "/web/register", false, this::registerSubmit);
        route("GET", "/web/forgot-password", false, this::forgotPasswordPage);
        route("POST", "/web/forgot-password", false, this::forgotPasswordSubmit);
        route("GET", "/web/reset-password", false, this::resetPasswordPage);
        route("POST", "/web/reset-password", false, this::resetPasswordSubmit);
        route("GET", "/web/(faq|general|experiences)", false, this::infoPage);
    }

    private void route(String method, String regex, boolean needsSession, Handler handler) {
        routes.add(new Route(method, regex, needsSession, handler));
    }

    // === Life cycle ===

    public static int configuredPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /**
     * The data file: the server.data property, else stubs/host/data/accounts.json under the
     * working directory or one of its parents.
     */
    public static Path dataFile() {
        String configured = System.getProperty(DATA_PROPERTY);
        if (configured != null) {
            return Paths.get(configured);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve(DEFAULT_DATA);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        return Paths.get(DEFAULT_DATA);
    }

    /** Seeds a fresh state from the data file and serves it on 127.0.0.1:port (0 picks a free port). */
    public static AccountServer start(int port) throws IOException {
        AccountServer hostServer = new AccountServer(AccountState.load(dataFile()));
        hostServer.listen(port);
        return hostServer;
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public AccountState state() {
        return state;
    }

    /** Entries posted to the old app-log form: user, app version, model, Android version, tag, message. */
    public synchronized List<String[]> appLogs() {
        return new ArrayList<>(appLogs);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        AccountServer hostServer = start(port);
        System.out.println("Account server stand-in on http://127.0.0.1:" + hostServer.port() + "/ (data "
                + dataFile().toAbsolutePath() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(hostServer::stop));
    }

    // === Dispatch ===

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(method)) continue;

                Call call = new Call();
                call.ex = ex;
                call.path = m;
                call.body = readBody(ex);
                call.query = parseForm(ex.getRequestURI().getRawQuery());
                if (r.needsSession) {
                    call.session = state.session(cookie(ex, SESSION_COOKIE));
                    call.user = call.session == null ? null : state.findUser(call.session.userId);
                    if (call.user == null) {
                        sendJson(ex, 401, message("false", "Not logged in"));
                        return;
                    }
                }
                r.handler.handle(call);
                return;
            }
            if (pathKnown) {
                sendJson(ex, 405, message("false", "Method not allowed"));
            } else {
                sendJson(ex, 404, message("false", "Not found"));
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            sendJson(ex, 400, message("false", "Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, message("false", "Server error"));
        } finally {
            ex.close();
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The app sends back each stored Set-Cookie line as its own Cookie header, attributes
     * included ("drarirel_session=abc; Path=/; HttpOnly"), so every header is split on ';'.
     */
    static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        String found = null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    found = part.substring(eq + 1).trim();
                }
            }
        }
        return found == null || found.isEmpty() ? null : found;
    }

    private static JsonObject message(String success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject jsonBody(Call call) {
        JsonElement e = JsonParser.parseString(call.body.isEmpty() ? "{}" : call.body);
        if (!e.isJsonObject()) {
            throw new JsonParseException("a JSON object is expected");
        }
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(json));
    }

    private static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static long nowMillis() {
        return System.currentTimeMillis();
    }

    private static void setSessionCookies(HttpExchange ex, AccountState.Session s, AccountState.User u) {
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + s.token + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Set-Cookie", USER_COOKIE + "=" + u.ID + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", ACCOUNT_COOKIE + "=" + u.Account + "; Path=/");
    }

    private static void clearSessionCookies(HttpExchange ex) {
        for (String name : new String[]{SESSION_COOKIE, USER_COOKIE, ACCOUNT_COOKIE}) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=; Path=/; Max-Age=0");
        }
    }

    /** The user named in the path, if it belongs to the caller's account; otherwise sends 404/403. */
    private AccountState.User accountUser(Call call, String userId) throws IOException {
        AccountState.User u = state.findUser(userId);
        if (u == null) {
            sendJson(call.ex, 404, message("false", "No user " + userId));
            return null;
        }
        if (!u.Account.equals(call.user.Account)) {
            sendJson(call.ex, 403, message("false", "User " + userId + " is not in your account"));
            return null;
        }
        return u;
    }

    // === Account API ===

    private void login(Call call) throws IOException {
        JsonObject body = jsonBody(call);
        AccountState.User u = state.checkPassword(str(body, "Email"), str(body, "Password"));
        if (u == null) {
            sendJson(call.ex, INVALID_LOGIN, message("false", "Invalid username or password"));
            return;
        }
        if (!state.isActive(u)) {
            sendJson(call.ex, 403, message("false", "This account is not active"));
            return;
        }
        AccountState.Session s = state.openSession(u, nowMillis());
        setSessionCookies(call.ex, s, u);
        sendJson(call.ex, 200, state.loginJson(u));
    }

    /** Ends the caller's session (if any) and forgets the device's registration. */
    private void logout(Call call) throws IOException {
        JsonObject body = jsonBody(call);
        boolean ended = state.closeSession(cookie(call.ex, SESSION_COOKIE));
        state.removeMobile(str(body, "DeviceID"));
        clearSessionCookies(call.ex);
        sendJson(call.ex, 200, message("true", ended ? "Logged out" : "No session was open"));
    }

    private void allUsers(Call call) throws IOException {
        JsonArray data = new JsonArray();
        for (AccountState.User u : state.usersOfAccount(call.user.Account)) {
            data.add(state.contactJson(u));
        }
        JsonObject o = new JsonObject();
        o.addProperty("Status", "OK");
        o.addProperty("ResultCount", data.size());
        o.add("Data", data);
        sendJson(call.ex, 200, o);
    }

    private void timezoneList(Call call) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        o.add("list", gson.toJsonTree(state.timezones()));
        sendJson(call.ex, 200, o);
    }

    private void userInfo(Call call) throws IOException {
        sendJson(call.ex, 200, state.userInfoJson(call.user));
    }

    private void updateUser(Call call) throws IOException {
        JsonObject body = jsonBody(call);
        boolean ok = state.updateUser(call.user, str(body, "FirstName"), str(body, "LastName"), str(body, "Timezone"),
                nowMillis());
        if (ok) {
            sendJson(call.ex, 200, message("1", "User updated"));
        } else {
            sendJson(call.ex, 400, message("0", "Unknown time zone " + str(body, "Timezone")));
        }
    }

    private void currentTime(Call call) throws IOException {
        long now = nowMillis();
        JsonObject o = new JsonObject();
        o.addProperty("unix_timestamp", now / 1000L);
        o.addProperty("formatted_date", AccountState.now(now));
        sendJson(call.ex, 200, o);
    }

    private void pairDosimeter(Call call) throws IOException {
        JsonObject body = jsonBody(call);
        String dosimeterId = str(body, "DosimeterId");
        if (dosimeterId == null || dosimeterId.trim().isEmpty()) {
            sendJson(call.ex, 400, message("false", "DosimeterId is missing"));
            return;
        }
        String accountId = str(body, "AccountId");
        if (accountId != null && !accountId.equals(call.user.Account)) {
            sendJson(call.ex, 403, message("false", "Account " + accountId + " is not yours"));
            return;
        }
        String userId = str(body, "UserId");
        if (userId == null) {
            userId = call.user.ID;
        } else if (accountUser(call, userId) == null) {
            return;
        }
        AccountState.Dosimeter d = state.pair(call.user.Account, userId, dosimeterId, str(body, "FwVersion"), nowMillis());
        if (d == null) {
            sendJson(call.ex, 409, message("false", "Dosimeter " + dosimeterId + " is paired with another account"));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("DosimeterId", d.DosimeterId);
        o.addProperty("AccountId", d.AccountId);
        o.addProperty("UserId", d.UserId);
        o.addProperty("FwVersion", d.FwVersion);
        sendJson(call.ex, 200, o);
    }

    private void unpairDosimeter(Call call) throws IOException {
        String dosimeterId = call.group(1);
        if (state.unpair(call.user.Account, dosimeterId)) {
            JsonObject o = new JsonObject();
            o.addProperty("success", "true");
            sendJson(call.ex, 200, o);
        } else {
            sendJson(call.ex, 404, message("false", "Dosimeter " + dosimeterId + " is not paired with this account"));
        }
    }

    /** The path names the account (the app sends LoginResponse.Account); a user id of the account also works. */
    private void dosimetersByAccount(Call call) throws IOException {
        String id = call.group(1);
        if (!id.equals(call.user.Account)) {
            AccountState.User u = state.findUser(id);
            if (u == null || !u.Account.equals(call.user.Account)) {
                sendJson(call.ex, 403, message("false", "Account " + id + " is not yours"));
                return;
            }
        }
        sendJson(call.ex, 200, state.dosimetersJson(call.user.Account));
    }

    private void pushHourlyDose(Call call) throws IOException {
        AccountState.PushResult result = state.pushReading(call.user, jsonBody(call));
        sendJson(call.ex, 200, message(result.success, result.message));
    }

    /**
     * The body is a JSON string holding an HS256 JWT signed with the user's ApiKey (used, as jjwt
     * does, as base64 key bytes); its subject is the hourly record as a flat JSON object.
     */
    private void pushHourlyDoseJwt(Call call) throws IOException {
        JsonElement e = JsonParser.parseString(call.body);
        String token = e.isJsonPrimitive() ? e.getAsString() : null;
        String subject = token == null ? null : AccountJwt.verifiedSubject(token, call.user.ApiKey);
        if (subject == null) {
            sendJson(call.ex, 200, message("0", "Invalid token"));
            return;
        }
        JsonElement record = JsonParser.parseString(subject);
        if (!record.isJsonObject()) {
            sendJson(call.ex, 200, message("0", "Invalid record"));
            return;
        }
        AccountState.PushResult result = state.pushReading(call.user, record.getAsJsonObject());
        sendJson(call.ex, 200, message(result.success, result.message));
    }

    private void updateMobile(Call call) throws IOException {
        JsonObject body = jsonBody(call);
        String userId = str(body, "User");
        if (userId != null && accountUser(call, userId) == null) {
            return;
        }
        state.updateMobile(call.group(1), userId != null ? userId : call.user.ID, call.user.Account,
                str(body, "DeviceToken"), str(body, "DeviceType"), nowMillis());
        sendJson(call.ex, 200, message("true", "Mobile updated"));
    }

    private void getAlerts(Call call) throws IOException {
        AccountState.User u = accountUser(call, call.group(1));
        if (u == null) return;
        String page = call.query.get("page");
        int pageNumber = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
        sendJson(call.ex, 200, gson.toJsonTree(state.alertsPage(u.ID, pageNumber)));
    }

    private void deleteAlerts(Call call) throws IOException {
        AccountState.User u = accountUser(call, call.group(1));
        if (u == null) return;
        state.deleteAlerts(u.ID);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.ID);
        o.addProperty("success", "ok");
        sendJson(call.ex, 200, o);
    }

    private void deleteAlert(Call call) throws IOException {
        AccountState.Alert a = state.findAlert(call.group(1));
        AccountState.User owner = a == null ? null : state.findUser(a.UserId);
        if (owner == null || !owner.Account.equals(call.user.Account)) {
            JsonObject o = new JsonObject();
            o.addProperty("success", "not found");
            sendJson(call.ex, 404, o);
            return;
        }
        state.deleteAlert(a);
        JsonObject o = new JsonObject();
        o.addProperty("success", "ok");
        sendJson(call.ex, 200, o);
    }

    private void pushAlert(Call call) throws IOException {
        AccountState.User u = accountUser(call, call.group(1));
        if (u == null) return;
        AccountState.Alert a = state.pushAlert(u, jsonBody(call), nowMillis());
        JsonObject o = new JsonObject();
        o.addProperty("ResponseContent", "Alert " + a.ID + " stored");
        sendJson(call.ex, 200, o);
    }

    private void latestVersion(Call call) throws IOException {
        sendJson(call.ex, 200, gson.toJsonTree(state.versions()));
    }

    /** Path epochs are seconds; values above 10^11 are taken as milliseconds. */
    private static long epochMillis(String text) {
        long v = Long.parseLong(text);
        return Math.abs(v) > 100_000_000_000L ? v : v * 1000L;
    }

    private void sendReadings(Call call, List<AccountState.Reading> list, JsonObject totals) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("Status", "OK");
        o.addProperty("ResultCount", list.size());
        o.add("Data", gson.toJsonTree(list));
        o.add("totals", totals);
        sendJson(call.ex, 200, o);
    }

    private void accountReadings(Call call) throws IOException {
        String accountId = call.group(2);
        if (!accountId.equals(call.user.Account)) {
            sendJson(call.ex, 403, message("false", "Account " + accountId + " is not yours"));
            return;
        }
        List<AccountState.Reading> list = state.readings(null, accountId, epochMillis(call.group(3)),
                epochMillis(call.group(4)) + 1);
        sendReadings(call, list, AccountState.totalsJson(list));
    }

    private void userReadings(Call call) throws IOException {
        AccountState.User u = accountUser(call, call.group(1));
        if (u == null) return;
        List<AccountState.Reading> list = state.readings(u.ID, null, epochMillis(call.group(2)),
                epochMillis(call.group(3)) + 1);
        sendReadings(call, list, AccountState.totalsJson(list));
    }

    private void userMaxReadings(Call call) throws IOException {
        AccountState.User u = accountUser(call, call.group(1));
        if (u == null) return;
        long start = epochMillis(call.group(2));
        long end = epochMillis(call.group(3)) + 1;
        sendReadings(call, state.dailyMaxReadings(u.ID, start, end),
                AccountState.totalsJson(state.readings(u.ID, null, start, end)));
    }

    /** The day, week (7 days) or calendar month starting at the UTC date yyMMdd. */
    private void periodReadings(Call call) throws IOException {
        AccountState.User u = accountUser(call, call.group(1));
        if (u == null) return;
        LocalDate start;
        try {
            start = LocalDate.parse(call.group(3), YYMMDD);
        } catch (DateTimeParseException e) {
            sendJson(call.ex, 400, message("false", "Bad date " + call.group(3)));
            return;
        }
        LocalDate end;
        switch (call.group(2)) {
            case "day":
                end = start.plusDays(1);
                break;
            case "week":
                end = start.plusDays(7);
                break;
            default:
                end = start.plusMonths(1);
                break;
        }
        List<AccountState.Reading> list = state.readings(u.ID, null,
                start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                end.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        sendReadings(call, list, AccountState.totalsJson(list));
    }

    // === Old form API ===

    /** BadgeReading shape of a stored reading; one sensor, so deep, shallow and eye share its dose. */
    private JsonObject badgeReading(AccountState.Reading r) {
        AccountState.Place place = r.Latitude == null || r.Longitude == null ? null
                : state.nearestPlace(Double.parseDouble(r.Latitude), Double.parseDouble(r.Longitude));
        long dose = Math.round(r.Dose == null ? 0 : Double.parseDouble(r.Dose));
        JsonObject o = new JsonObject();
        o.addProperty("badgeId", r.DosimeterId);
        o.addProperty("date", r.DateTime);
        o.addProperty("deep", dose);
        o.addProperty("shallow", dose);
        o.addProperty("eye", dose);
        o.addProperty("country", place == null ? null : place.Country);
        if (r.Latitude != null && r.Longitude != null) {
            JsonObject location = new JsonObject();
            location.addProperty("latitude", r.Latitude);
            location.addProperty("longitude", r.Longitude);
            o.add("location", location);
        }
        o.addProperty("dateLong", r.millis);
        o.addProperty("day", r.DateTime == null ? 0 : Integer.parseInt(r.DateTime.substring(8, 10)));
        return o;
    }

    /** Readings with a position within 50 km of the given one. */
    private void nearbyReadings(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        double lat = Double.parseDouble(form.get("latitude"));
        double lng = Double.parseDouble(form.get("longitude"));
        JsonArray list = new JsonArray();
        for (AccountState.Reading r : state.readings(null, null, Long.MIN_VALUE, Long.MAX_VALUE)) {
            if (r.Latitude == null || r.Longitude == null) continue;
            double km = AccountState.distanceKm(lat, lng, Double.parseDouble(r.Latitude), Double.parseDouble(r.Longitude));
            if (km <= 50) {
                list.add(badgeReading(r));
            }
        }
        JsonObject o = message("true", list.size() + " readings");
        o.add("readings", list);
        sendJson(call.ex, 200, o);
    }

    /** Readings of one UTC date (yyyy-MM-dd) that have a position, each with the country of its nearest place. */
    private void readingsByCountry(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        LocalDate date;
        try {
            date = LocalDate.parse(form.get("date"));
        } catch (DateTimeParseException | NullPointerException e) {
            sendJson(call.ex, 400, message("false", "Bad date " + form.get("date")));
            return;
        }
        long start = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        JsonArray list = new JsonArray();
        for (AccountState.Reading r : state.readings(null, null, start, start + 86_400_000L)) {
            if (r.Latitude != null && r.Longitude != null) {
                list.add(badgeReading(r));
            }
        }
        JsonObject o = message("true", list.size() + " readings");
        o.add("readings", list);
        sendJson(call.ex, 200, o);
    }

    private void saveAppLog(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        synchronized (this) {
            appLogs.add(new String[]{form.get("user"), form.get("app_version"), form.get("device_model"),
                    form.get("android_version"), form.get("tag"), form.get("message")});
        }
        sendJson(call.ex, 200, message("true", "Log saved"));
    }

    // === Reverse geocoding ===

    /**
     * Google's geocode shape: the nearest place of the data file as a locality result (locality,
     * region, country components). latlng is "lat,lng" (a space after the comma is allowed).
     */
    private void reverseGeocode(Call call) throws IOException {
        JsonObject o = new JsonObject();
        String key = call.query.get("key");
        String latlng = call.query.get("latlng");
        if (key == null || key.trim().isEmpty()) {
            o.addProperty("status", "REQUEST_DENIED");
            o.addProperty("error_message", "The request is missing a key");
            o.add("results", new JsonArray());
            sendJson(call.ex, 200, o);
            return;
        }
        double lat, lng;
        try {
            String[] parts = latlng.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            o.addProperty("status", "INVALID_REQUEST");
            o.add("results", new JsonArray());
            sendJson(call.ex, 200, o);
            return;
        }
        // Unlike Google's service, which answers from its own map data, this answer comes only
        // from the places in the loaded data file. It holds at most one locality result and one
        // country result, with no geometry or place_id fields.
        AccountState.Place p = state.nearestPlace(lat, lng);
        JsonArray results = new JsonArray();
        if (p != null) {
            JsonArray components = new JsonArray();
            components.add(component(p.Name, p.Name, "locality", "political"));
            components.add(component(p.Region, p.Region, "administrative_area_level_1", "political"));
            components.add(component(p.Country, p.CountryCode, "country", "political"));
            JsonObject result = new JsonObject();
            result.add("address_components", components);
            result.addProperty("formatted_address", p.Name + ", " + p.Region + ", " + p.Country);
            result.add("types", strings("locality", "political"));
            results.add(result);

            JsonArray countryComponents = new JsonArray();
            countryComponents.add(component(p.Country, p.CountryCode, "country", "political"));
            JsonObject countryResult = new JsonObject();
            countryResult.add("address_components", countryComponents);
            countryResult.addProperty("formatted_address", p.Country);
            countryResult.add("types", strings("country", "political"));
            results.add(countryResult);
        }
        o.add("results", results);
        o.addProperty("status", p == null ? "ZERO_RESULTS" : "OK");
        sendJson(call.ex, 200, o);
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        c.add("types", strings(types));
        return c;
    }

    // === Now data ===

    /** Stores a posted NowScreenData/SendDoseData snapshot; answers a JSON string. */
    private void postNowData(Call call) throws IOException {
        JsonObject body = jsonBody(call);
        AccountState.NowData d = new AccountState.NowData();
        d.User = str(body, "User");
        d.Date = str(body, "Date");
        d.DoseRate = str(body, "DoseRate");
        d.UnitOfMeasurement = str(body, "UnitOfMeasurement");
        d.received = nowMillis();
        state.addNowData(d);
        send(call.ex, 200, "application/json; charset=utf-8", "\"ok\"");
    }

    // === Web pages ===

    private void sendPage(Call call, int code, String html) throws IOException {
        send(call.ex, code, "text/html; charset=utf-8", html);
    }

    /** The login page's absolute URL as the app's login_urls resource names it. */
    private static String loginUrl(Call call) {
        String host = call.ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + call.ex.getLocalAddress().getPort()) + "/web/login";
    }

    /**
     * The register and forgot-password dialogs close when the page loads the login URL as a
     * resource (onLoadResource); link navigation is cancelled there, so a finished flow embeds it.
     */
    private static String loginFrame(Call call) {
        return "<iframe src=\"" + AccountWebPages.esc(loginUrl(call)) + "\" style=\"display:none\"></iframe>";
    }

    private void loginPage(Call call) throws IOException {
        sendPage(call, 200, AccountWebPages.login(null, ""));
    }

    private void loginSubmit(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        AccountState.User u = state.checkPassword(form.get("email"), form.get("password"));
        if (u == null) {
            sendPage(call, INVALID_LOGIN, AccountWebPages.login("Invalid username or password", form.get("email")));
            return;
        }
        if (!state.isActive(u)) {
            sendPage(call, 403, AccountWebPages.login("This account is not active", form.get("email")));
            return;
        }
        setSessionCookies(call.ex, state.openSession(u, nowMillis()), u);
        sendPage(call, 200, AccountWebPages.message("Signed in", "Signed in as " + u.Email + ".", ""));
    }

    private void registerPage(Call call) throws IOException {
        sendPage(call, 200, AccountWebPages.register(null, new LinkedHashMap<>(), state.timezones()));
    }

    private void registerSubmit(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        String error = null;
        if (form.getOrDefault("account", "").trim().isEmpty() || form.getOrDefault("first_name", "").trim().isEmpty()
                || form.getOrDefault("last_name", "").trim().isEmpty()) {
            error = "Please fill in every field";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = "Please enter a valid e-mail address";
        } else if (password.length() < 6) {
            error = "The password needs at least 6 characters";
        } else if (!password.equals(form.get("confirm"))) {
            error = "The passwords differ";
        } else if (form.get("timezone") != null && state.findTimezone(form.get("timezone")) == null) {
            error = "Please choose a time zone from the list";
        }
        if (error != null) {
            sendPage(call, 400, AccountWebPages.register(error, form, state.timezones()));
            return;
        }
        AccountState.User u = state.register(form.get("account").trim(), email, password, form.get("first_name").trim(),
                form.get("last_name").trim(), form.get("timezone"), nowMillis());
        if (u == null) {
            sendPage(call, 409, AccountWebPages.register("An account already uses " + email, form, state.timezones()));
            return;
        }
        sendPage(call, 200, AccountWebPages.message("Account created",
                "The account for " + u.Email + " is ready. You can sign in now.", loginFrame(call)));
    }

    private void forgotPasswordPage(Call call) throws IOException {
        sendPage(call, 200, AccountWebPages.forgotPassword(null, ""));
    }

    private void forgotPasswordSubmit(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        String email = form.getOrDefault("email", "");
        String resetUrl = loginUrl(call).replace("/web/login", "/web/reset-password");
        AccountState.Mail mail = state.requestPasswordReset(email, resetUrl);
        if (mail == null) {
            sendPage(call, 404, AccountWebPages.forgotPassword("No account uses " + email, email));
            return;
        }
        System.out.println("[account server mail] to " + mail.To + ": " + mail.Subject + " " + mail.Body);
        sendPage(call, 200, AccountWebPages.message("Check your e-mail",
                "A link to reset the password was sent to " + mail.To + ".", loginFrame(call)));
    }

    private void resetPasswordPage(Call call) throws IOException {
        String token = call.query.getOrDefault("token", "");
        if (state.findUserByResetToken(token) == null) {
            sendPage(call, 404, AccountWebPages.message("Link expired", "This reset link is not valid any more.", ""));
            return;
        }
        sendPage(call, 200, AccountWebPages.resetPassword(null, token));
    }

    private void resetPasswordSubmit(Call call) throws IOException {
        Map<String, String> form = parseForm(call.body);
        String token = form.getOrDefault("token", "");
        String password = form.getOrDefault("password", "");
        if (state.findUserByResetToken(token) == null) {
            sendPage(call, 404, AccountWebPages.message("Link expired", "This reset link is not valid any more.", ""));
            return;
        }
        if (password.length() < 6 || !password.equals(form.get("confirm"))) {
            sendPage(call, 400, AccountWebPages.resetPassword(
                    password.length() < 6 ? "The password needs at least 6 characters" : "The passwords differ", token));
            return;
        }
        state.resetPassword(token, password, nowMillis());
        sendPage(call, 200, AccountWebPages.message("Password changed", "You can sign in with the new password.",
                loginFrame(call)));
    }

    private void infoPage(Call call) throws IOException {
        AccountState.Page page = state.page(call.group(1));
        if (page == null) {
            sendPage(call, 404, AccountWebPages.message("Not found", "There is no such page.", ""));
            return;
        }
        sendPage(call, 200, AccountWebPages.info(page));
    }
}
