package com.drarirel.drarirel.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory state of the account server's stand-in (see AccountServer): accounts, their users and
 * dosimeters, pushed hourly readings, alerts, sessions and mobile registrations. It is seeded from
 * the JSON data file at start and never written back. Field names of the record classes match the
 * app's api classes, so Gson gives the JSON the app parses. Every public method locks the state.
 */
public class AccountState {

    public static class Account {
        public String ID;
        public String Name;
        public String Active;
    }

    public static class User {
        public String ID;
        public String Account;
        public String Email;
        public String Password;
        public String FirstName;
        public String LastName;
        public String Mobile;
        public String Description;
        public String Privilege;
        public String LastUpdate;
        public String Active;
        public String ApiKey;
        public String Timezone;
        public String resetToken;
        public String isVerified;
    }

    public static class Dosimeter {
        public String ID;
        public String AccountId;
        public String UserId;
        public String ApiKey;
        public String Threshold1;
        public String Threshold2;
        public String MeasureInterval;
        public String NowInterval;
        public String BatteryLevel;
        public String BatteryStatus;
        public String DosimeterId;
        public String LastSequenceId;
        public String TrendIndicator;
        public String InCradle;
        public String CradleId;
        public String AlertStatus;
        public String DoseRate;
        public String SendNow;
        public String CumulativeDose;
        public String CumulativeStartDate;
        public String LastUpdated;
        public String FwVersion;
        public String FifoData;
    }

    /** One stored hourly record, in the shape of the app's DrarirelReading. */
    public static class Reading {
        public String ID;
        public String Drarirel;
        public String User;
        public String UserId;
        public String Account;
        public String Mode;
        public String DoseRate;
        public String DoseDifferential;
        public String Longitude;
        public String Latitude;
        public String SampleTime;
        public String ReadTime;
        public String ReadDate;
        public String Status;
        public String UUID;
        public String Dose;
        public String Cradle;
        public String CumulativeDose;
        public String DoseRateHour;
        public String DoseRateMax;
        public String SequenceId;
        public String Sequence;
        public String DateTime;
        public String BatteryVoltage;
        public String HourlyDose;
        public String MaxDoseRate;
        public String Duration;
        public String AlertTime;
        public String Hash;
        public String DoseReset;
        public String DosimeterId;
        /** Read time in epoch milliseconds; not sent. */
        public transient long millis;
    }

    /** One alert, in the shape of the app's APIGetAlertsResponseItem. */
    public static class Alert {
        public String ID;
        public String Location;
        public String AlertLevel;
        public String DetectedDosage;
        public String Subject;
        public String Content;
        public String TimeGenerated;
        public String AlarmId;
        public String NotificationType;
        public String UserId;
        public String IsDeleted;
        public String LocationName;
    }

    public static class Timezone {
        public String Name;
        public String Prefix;
        public String PHPTimezoneValue;
        public Float Offset;
        public Long Id;
        public Long Sort;
    }

    public static class VersionItem {
        public String ID;
        public String Setting;
        public String Value;
    }

    public static class Place {
        public String Name;
        public String Region;
        public String Country;
        public String CountryCode;
        public double Latitude;
        public double Longitude;
    }

    public static class PageEntry {
        public String Heading;
        public String Text;
    }

    public static class Page {
        public String Title;
        public List<PageEntry> Entries;
    }

    public static class MobileDevice {
        public String DeviceId;
        public String User;
        public String Account;
        public String DeviceToken;
        public String DeviceType;
        public String LastUpdate;
    }

    /** A dose-rate snapshot posted to the socket endpoint. */
    public static class NowData {
        public String User;
        public String Date;
        public String DoseRate;
        public String UnitOfMeasurement;
        public long received;
    }

    /** A message the server would have e-mailed (password reset); kept for tests and printed. */
    public static class Mail {
        public String To;
        public String Subject;
        public String Body;
    }

    public static class Session {
        public final String token;
        public final String userId;
        public final long created;

        Session(String token, String userId, long created) {
            this.token = token;
            this.userId = userId;
            this.created = created;
        }
    }

    /** Outcome of a pushed hourly record: "true" stored (or already stored), "0" rejected. */
    public static class PushResult {
        public final String success;
        public final String message;

        PushResult(String success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    private static class Seed {
        List<Account> accounts;
        List<User> users;
        List<Dosimeter> dosimeters;
        List<Reading> readings;
        List<Alert> alerts;
        List<Timezone> timezones;
        List<VersionItem> versions;
        List<Place> places;
        Map<String, Page> pages;
    }

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter SQL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final int ALERTS_PAGE_SIZE = 10;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final List<Account> accounts = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final List<Dosimeter> dosimeters = new ArrayList<>();
    private final List<Reading> readings = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final List<Timezone> timezones = new ArrayList<>();
    private final List<VersionItem> versions = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, MobileDevice> mobiles = new LinkedHashMap<>();
    private final List<NowData> nowData = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();

    private long nextId = 1;

    public static AccountState load(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            return new AccountState(seed);
        }
    }

    private AccountState(Seed seed) {
        addAll(accounts, seed.accounts);
        addAll(users, seed.users);
        addAll(dosimeters, seed.dosimeters);
        addAll(alerts, seed.alerts);
        addAll(timezones, seed.timezones);
        addAll(versions, seed.versions);
        addAll(places, seed.places);
        if (seed.pages != null) {
            pages.putAll(seed.pages);
        }
        if (seed.readings != null) {
            for (Reading r : seed.readings) {
                r.millis = Long.parseLong(r.ReadTime) * 1000L;
                readings.add(r);
            }
        }
        // New records get ids above every seeded numeric id.
        for (Account a : accounts) bumpId(a.ID);
        for (User u : users) bumpId(u.ID);
        for (Dosimeter d : dosimeters) bumpId(d.ID);
        for (Reading r : readings) bumpId(r.ID);
        for (Alert a : alerts) bumpId(a.ID);
    }

    private static <T> void addAll(List<T> target, List<T> source) {
        if (source != null) {
            target.addAll(source);
        }
    }

    private void bumpId(String id) {
        try {
            nextId = Math.max(nextId, Long.parseLong(id) + 1);
        } catch (NumberFormatException e) {
            // non-numeric ids take no part in numbering
        }
    }

    private String newId() {
        return Long.toString(nextId++);
    }

    private String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String now(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).format(SQL_DATE_TIME);
    }

    static String dateTime(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).format(DATE_TIME);
    }

    /** Plain decimal text without a trailing ".0": 2.0 gives "2", 0.25 gives "0.25". */
    static String num(double value) {
        return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // === Accounts, users, sessions ===

    public synchronized User findUserByEmail(String email) {
        if (email == null) return null;
        for (User u : users) {
            if (u.Email != null && u.Email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    public synchronized User findUser(String id) {
        for (User u : users) {
            if (u.ID.equals(id)) {
                return u;
            }
        }
        return null;
    }

    public synchronized Account findAccount(String id) {
        for (Account a : accounts) {
            if (a.ID.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Checks the password; returns the user, or null when the e-mail is unknown or the password
     * differs.
     */
    public synchronized User checkPassword(String email, String password) {
        User u = findUserByEmail(email);
        if (u == null || password == null || !password.equals(u.Password)) {
            return null;
        }
        return u;
    }

    /** A user may sign in only when the user and the account are both active. */
    public synchronized boolean isActive(User u) {
        Account a = findAccount(u.Account);
        return "1".equals(u.Active) && a != null && "1".equals(a.Active);
    }

    public synchronized Session openSession(User u, long nowMillis) {
        Session s = new Session(newToken(24), u.ID, nowMillis);
        sessions.put(s.token, s);
        return s;
    }

    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    public synchronized boolean closeSession(String token) {
        return token != null && sessions.remove(token) != null;
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    public synchronized List<User> usersOfAccount(String accountId) {
        List<User> list = new ArrayList<>();
        for (User u : users) {
            if (u.Account.equals(accountId)) {
                list.add(u);
            }
        }
        return list;
    }

    /** LoginResponse shape: the user's fields with a password hash instead of the password. */
    public synchronized JsonObject loginJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", u.ID);
        o.addProperty("Account", u.Account);
        o.addProperty("Email", u.Email);
        o.addProperty("PasswordHash", sha256(u.ID + ":" + u.Password));
        o.addProperty("LastUpdate", u.LastUpdate);
        o.addProperty("FirstName", u.FirstName);
        o.addProperty("LastName", u.LastName);
        o.addProperty("Privilege", u.Privilege);
        o.addProperty("Description", u.Description);
        o.addProperty("Active", u.Active);
        o.addProperty("ApiKey", u.ApiKey);
        o.addProperty("Timezone", u.Timezone);
        return o;
    }

    /** API2User shape for the account's user list; no password or reset token. */
    public synchronized JsonObject contactJson(User u) {
        JsonObject o = loginJson(u);
        o.remove("PasswordHash");
        return o;
    }

    /** API2GetUserInfoResponse shape of the signed-in user. */
    public synchronized JsonObject userInfoJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("Password");
        return o;
    }

    /** Changes the names and, when given, the time zone (a time-zone Id from the list). */
    public synchronized boolean updateUser(User u, String firstName, String lastName, String timezone, long nowMillis) {
        if (timezone != null && findTimezone(timezone) == null) {
            return false;
        }
        if (firstName != null) u.FirstName = firstName;
        if (lastName != null) u.LastName = lastName;
        if (timezone != null) u.Timezone = timezone;
        u.LastUpdate = now(nowMillis);
        return true;
    }

    public synchronized Timezone findTimezone(String id) {
        for (Timezone t : timezones) {
            if (t.Id != null && Long.toString(t.Id).equals(id)) {
                return t;
            }
        }
        return null;
    }

    public synchronized List<Timezone> timezones() {
        List<Timezone> list = new ArrayList<>(timezones);
        list.sort(Comparator.comparing((Timezone t) -> t.Sort == null ? Long.MAX_VALUE : t.Sort));
        return list;
    }

    public synchronized List<VersionItem> versions() {
        return new ArrayList<>(versions);
    }

    /**
     * Creates an account with its first (administrator) user, as the register page does; without a
     * time zone the user gets UTC. Returns null and leaves the state unchanged when the e-mail is
     * already taken.
     */
    public synchronized User register(String accountName, String email, String password, String firstName,
                                      String lastName, String timezone, long nowMillis) {
        if (findUserByEmail(email) != null) {
            return null;
        }
        Account a = new Account();
        a.ID = newId();
        a.Name = accountName;
        a.Active = "1";
        accounts.add(a);

        User u = new User();
        u.ID = newId();
        u.Account = a.ID;
        u.Email = email.trim();
        u.Password = password;
        u.FirstName = firstName;
        u.LastName = lastName;
        u.Privilege = "admin";
        u.Active = "1";
        u.isVerified = "0";
        u.LastUpdate = now(nowMillis);
        byte[] key = new byte[32];
        random.nextBytes(key);
        u.ApiKey = Base64.getEncoder().encodeToString(key);
        if (timezone == null) {
            for (Timezone t : timezones) {
                if ("UTC".equals(t.PHPTimezoneValue)) {
                    timezone = Long.toString(t.Id);
                }
            }
        }
        u.Timezone = timezone;
        users.add(u);
        return u;
    }

    /** Starts a password reset: stores a token on the user and "mails" the reset link. */
    public synchronized Mail requestPasswordReset(String email, String resetUrlBase) {
        User u = findUserByEmail(email);
        if (u == null) {
            return null;
        }
        u.resetToken = newToken(18);
        Mail m = new Mail();
        m.To = u.Email;
        m.Subject = "Password reset";
        m.Body = resetUrlBase + "?token=" + u.resetToken;
        outbox.add(m);
        return m;
    }

    public synchronized User findUserByResetToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users) {
            if (token.equals(u.resetToken)) {
                return u;
            }
        }
        return null;
    }

    /** Sets the new password for a valid token; the token can be used once. */
    public synchronized boolean resetPassword(String token, String newPassword, long nowMillis) {
        User u = findUserByResetToken(token);
        if (u == null || newPassword == null || newPassword.isEmpty()) {
            return false;
        }
        u.Password = newPassword;
        u.resetToken = null;
        u.LastUpdate = now(nowMillis);
        return true;
    }

    public synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    // === Mobile devices and now data ===

    public synchronized void updateMobile(String deviceId, String user, String account, String token, String type,
                                          long nowMillis) {
        MobileDevice m = mobiles.get(deviceId);
        if (m == null) {
            m = new MobileDevice();
            m.DeviceId = deviceId;
            mobiles.put(deviceId, m);
        }
        m.User = user;
        m.Account = account;
        m.DeviceToken = token;
        m.DeviceType = type;
        m.LastUpdate = now(nowMillis);
    }

    public synchronized boolean removeMobile(String deviceId) {
        return deviceId != null && mobiles.remove(deviceId) != null;
    }

    public synchronized MobileDevice mobile(String deviceId) {
        return mobiles.get(deviceId);
    }

    public synchronized void addNowData(NowData data) {
        nowData.add(data);
    }

    public synchronized List<NowData> nowData() {
        return new ArrayList<>(nowData);
    }

    // === Dosimeters ===

    public synchronized Dosimeter findDosimeter(String dosimeterId) {
        if (dosimeterId == null) return null;
        for (Dosimeter d : dosimeters) {
            if (d.DosimeterId != null && d.DosimeterId.trim().equalsIgnoreCase(dosimeterId.trim())) {
                return d;
            }
        }
        return null;
    }

    /** API2AccountDosimeterItem list: the account's dosimeters, each with its user nested. */
    public synchronized JsonArray dosimetersJson(String accountId) {
        JsonArray list = new JsonArray();
        for (Dosimeter d : dosimeters) {
            if (!d.AccountId.equals(accountId)) continue;
            d.CumulativeDose = num(cumulativeDose(d.DosimeterId, Long.MAX_VALUE));
            JsonObject o = gson.toJsonTree(d).getAsJsonObject();
            User u = d.UserId == null ? null : findUser(d.UserId);
            if (u != null) {
                JsonObject nested = new JsonObject();
                nested.addProperty("ID", u.ID);
                nested.addProperty("Account", u.Account);
                nested.addProperty("FirstName", u.FirstName);
                nested.addProperty("LastName", u.LastName);
                nested.addProperty("Email", u.Email);
                nested.addProperty("ApiKey", u.ApiKey);
                nested.addProperty("Timezone", u.Timezone);
                o.add("User", nested);
            }
            list.add(o);
        }
        return list;
    }

    /**
     * Pairs a dosimeter with a user of the account, or updates the one already paired there.
     * Returns null when the serial is paired with another account.
     */
    public synchronized Dosimeter pair(String accountId, String userId, String dosimeterId, String fwVersion,
                                       long nowMillis) {
        Dosimeter d = findDosimeter(dosimeterId);
        if (d != null && !d.AccountId.equals(accountId)) {
            return null;
        }
        if (d == null) {
            d = new Dosimeter();
            d.ID = newId();
            d.DosimeterId = dosimeterId.trim();
            d.AccountId = accountId;
            d.Threshold1 = "100";
            d.Threshold2 = "500";
            d.MeasureInterval = "60";
            d.NowInterval = "10";
            d.InCradle = "0";
            d.AlertStatus = "0";
            d.SendNow = "0";
            d.CumulativeDose = "0";
            d.CumulativeStartDate = dateTime(nowMillis);
            User u = findUser(userId);
            d.ApiKey = u == null ? null : u.ApiKey;
            dosimeters.add(d);
        }
        d.UserId = userId;
        if (fwVersion != null) {
            d.FwVersion = fwVersion;
        }
        d.LastUpdated = dateTime(nowMillis);
        return d;
    }

    /** Removes the dosimeter from the account; false when the account has no such dosimeter. */
    public synchronized boolean unpair(String accountId, String dosimeterId) {
        Dosimeter d = findDosimeter(dosimeterId);
        if (d == null || !d.AccountId.equals(accountId)) {
            return false;
        }
        dosimeters.remove(d);
        return true;
    }

    // === Readings ===

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.getAsString();
    }

    private static String numStr(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null) return null;
        try {
            return num(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static double value(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores one hourly record (the JSON of the app's HourlyRecordRequestBody, numbers either as
     * numbers or as strings) pushed by a user of the given account. The read time comes from
     * DateTime (UTC, yyyy-MM-dd'T'HH:mm:ss) or else from timestamp (ms). A record whose dosimeter is
     * not paired with the account, or with no usable time, is refused with "0"; the same record
     * pushed twice is stored once.
     */
    public synchronized PushResult pushReading(User sender, JsonObject body) {
        String dosimeterId = str(body, "DosimeterId");
        Dosimeter d = findDosimeter(dosimeterId);
        if (d == null || !d.AccountId.equals(sender.Account)) {
            return new PushResult("0", "Dosimeter " + dosimeterId + " is not paired with this account");
        }

        long millis = -1;
        String dateTime = str(body, "DateTime");
        if (dateTime != null) {
            try {
                millis = LocalDateTime.parse(dateTime, DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e) {
                millis = -1;
            }
        }
        if (millis < 0) {
            long ts = (long) value(str(body, "timestamp"));
            if (ts > 0) {
                millis = ts;
                dateTime = dateTime(ts);
            }
        }
        if (millis < 0) {
            return new PushResult("0", "The record has no valid DateTime");
        }

        String userId = str(body, "User");
        User owner = userId == null ? null : findUser(userId);
        if (owner == null || !owner.Account.equals(sender.Account)) {
            userId = d.UserId != null ? d.UserId : sender.ID;
        }

        String uuid = str(body, "UUID");
        String sequenceId = numStr(body, "SequenceId");
        for (Reading r : readings) {
            boolean sameUuid = uuid != null && uuid.equals(r.UUID);
            boolean sameRecord = r.DosimeterId != null && r.DosimeterId.equalsIgnoreCase(d.DosimeterId)
                    && r.millis == millis && equal(sequenceId, r.SequenceId);
            if (sameUuid || sameRecord) {
                return new PushResult("true", "Already stored as reading " + r.ID);
            }
        }

        boolean reset = "1".equals(str(body, "Reset"));
        boolean newest = true;
        for (Reading other : readings) {
            if (d.DosimeterId.equalsIgnoreCase(other.DosimeterId) && other.millis > millis) {
                newest = false;
                break;
            }
        }
        Reading r = new Reading();
        r.ID = newId();
        r.millis = millis;
        r.ReadTime = Long.toString(millis / 1000L);
        r.ReadDate = r.ReadTime;
        r.DateTime = dateTime;
        r.SampleTime = dateTime;
        r.User = userId;
        r.UserId = userId;
        r.Account = sender.Account;
        r.DosimeterId = d.DosimeterId;
        r.Drarirel = str(body, "Drarirel") != null ? str(body, "Drarirel") : d.DosimeterId;
        r.Cradle = str(body, "Cradle");
        r.Dose = numStr(body, "Dose");
        r.DoseRate = numStr(body, "DoseRate");
        r.DoseRateHour = numStr(body, "DoseRateHour");
        r.DoseRateMax = numStr(body, "DoseRateMax");
        r.MaxDoseRate = numStr(body, "MaxDoseRate");
        r.DoseDifferential = numStr(body, "DoseDifferential");
        r.HourlyDose = str(body, "HourlyDose") != null ? numStr(body, "HourlyDose") : r.Dose;
        r.SequenceId = sequenceId;
        r.Sequence = sequenceId;
        r.Latitude = numStr(body, "Latitude");
        r.Longitude = numStr(body, "Longitude");
        r.BatteryVoltage = numStr(body, "BatteryVoltage");
        r.AlertTime = numStr(body, "AlertTime");
        r.Hash = str(body, "Hash");
        r.UUID = uuid;
        r.Duration = numStr(body, "ReadPeriod");
        r.DoseReset = reset ? "1" : numStr(body, "DoseReset");
        r.Status = "1";
        readings.add(r);

        // The dosimeter keeps the state of its newest record; records sent late change only the sums.
        if (newest) {
            if (reset) {
                d.CumulativeStartDate = dateTime;
            }
            if (r.DoseRate != null) d.DoseRate = r.DoseRate;
            if (r.SequenceId != null) d.LastSequenceId = r.SequenceId;
            d.LastUpdated = dateTime;
        }
        d.CumulativeDose = num(cumulativeDose(d.DosimeterId, Long.MAX_VALUE));
        return new PushResult("true", "Stored reading " + r.ID);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isReset(Reading r) {
        return "1".equals(r.DoseReset);
    }

    /**
     * Dose of the dosimeter summed over its readings up to and including untilMillis, counted from
     * its latest reset (reset record or CumulativeStartDate) at or before that time.
     */
    private double cumulativeDose(String dosimeterId, long untilMillis) {
        long resetAt = Long.MIN_VALUE;
        Dosimeter d = findDosimeter(dosimeterId);
        if (d != null && d.CumulativeStartDate != null) {
            try {
                long start = LocalDateTime.parse(d.CumulativeStartDate, DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
                if (start <= untilMillis) {
                    resetAt = start;
                }
            } catch (DateTimeParseException e) {
                // no usable start date: count from the resets alone
            }
        }
        for (Reading r : readings) {
            if (dosimeterId.equalsIgnoreCase(r.DosimeterId) && isReset(r) && r.millis <= untilMillis) {
                resetAt = Math.max(resetAt, r.millis);
            }
        }
        double sum = 0;
        for (Reading r : readings) {
            if (dosimeterId.equalsIgnoreCase(r.DosimeterId) && r.millis >= resetAt && r.millis <= untilMillis
                    && !isReset(r)) {
                sum += value(r.Dose);
            }
        }
        return sum;
    }

    /** Readings whose read time is in [startMillis, endMillis), oldest first, for a user or an account. */
    public synchronized List<Reading> readings(String userId, String accountId, long startMillis, long endMillis) {
        List<Reading> list = new ArrayList<>();
        for (Reading r : readings) {
            if (userId != null && !userId.equals(r.UserId)) continue;
            if (accountId != null && !accountId.equals(r.Account)) continue;
            if (r.millis < startMillis || r.millis >= endMillis) continue;
            r.CumulativeDose = num(cumulativeDose(r.DosimeterId, r.millis));
            list.add(r);
        }
        list.sort(Comparator.comparingLong((Reading r) -> r.millis).thenComparing(r -> Long.parseLong(r.ID)));
        return list;
    }

    /** For each UTC day of the range, the user's reading with the highest dose rate. */
    public synchronized List<Reading> dailyMaxReadings(String userId, long startMillis, long endMillis) {
        Map<Long, Reading> byDay = new LinkedHashMap<>();
        for (Reading r : readings(userId, null, startMillis, endMillis)) {
            long day = Math.floorDiv(r.millis, 86_400_000L);
            Reading best = byDay.get(day);
            if (best == null || maxRate(r) > maxRate(best)) {
                byDay.put(day, r);
            }
        }
        return new ArrayList<>(byDay.values());
    }

    private static double maxRate(Reading r) {
        if (r.MaxDoseRate != null) return value(r.MaxDoseRate);
        if (r.DoseRateMax != null) return value(r.DoseRateMax);
        return value(r.DoseRate);
    }

    /**
     * API2TotalsData of the readings (reset records left out): their count, the largest and the mean
     * hourly dose and dose rate over the readings that carry one, and the largest max dose rate.
     */
    public static JsonObject totalsJson(List<Reading> list) {
        int count = 0, doseCount = 0, rateCount = 0;
        double doseSum = 0, doseMax = 0, rateSum = 0, rateMax = 0;
        for (Reading r : list) {
            if (isReset(r)) continue;
            count++;
            if (r.Dose != null) {
                double dose = value(r.Dose);
                doseCount++;
                doseSum += dose;
                doseMax = Math.max(doseMax, dose);
            }
            if (r.DoseRate != null) {
                rateCount++;
                rateSum += value(r.DoseRate);
            }
            rateMax = Math.max(rateMax, Math.max(maxRate(r), value(r.DoseRate)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("max_dose", num(doseMax));
        o.addProperty("average_dose", num(doseCount == 0 ? 0 : round(doseSum / doseCount)));
        o.addProperty("max_dose_rate", num(rateMax));
        o.addProperty("average_dose_rate", num(rateCount == 0 ? 0 : round(rateSum / rateCount)));
        o.addProperty("readings", Integer.toString(count));
        return o;
    }

    private static double round(double v) {
        return Math.round(v * 1_000_000d) / 1_000_000d;
    }

    // === Alerts ===

    private static int alertLevel(double dosage, Dosimeter d) {
        if (d == null) return 1;
        if (dosage >= value(d.Threshold2)) return 2;
        if (dosage >= value(d.Threshold1)) return 1;
        return 0;
    }

    /** Stores an alert pushed for the user (the app's APIPushAlertRequestBody). */
    public synchronized Alert pushAlert(User u, JsonObject body, long nowMillis) {
        String dosage = str(body, "Dosage");
        Dosimeter userDosimeter = null;
        for (Dosimeter d : dosimeters) {
            if (u.ID.equals(d.UserId)) {
                userDosimeter = d;
                break;
            }
        }
        Alert a = new Alert();
        a.ID = newId();
        a.AlarmId = a.ID;
        a.UserId = u.ID;
        a.Subject = str(body, "Title");
        a.Content = str(body, "Message");
        a.DetectedDosage = dosage == null ? "0" : num(value(dosage));
        a.AlertLevel = Integer.toString(alertLevel(value(dosage), userDosimeter));
        a.Location = str(body, "Location");
        a.LocationName = str(body, "LocationName");
        a.TimeGenerated = Long.toString(nowMillis / 1000L);
        a.NotificationType = "push";
        a.IsDeleted = "0";
        alerts.add(a);
        if (userDosimeter != null) {
            userDosimeter.AlertStatus = "1";
        }
        return a;
    }

    /** One page (1-based) of the user's alerts that are not deleted, newest first. */
    public synchronized List<Alert> alertsPage(String userId, int page) {
        List<Alert> list = new ArrayList<>();
        for (Alert a : alerts) {
            if (userId.equals(a.UserId) && !"1".equals(a.IsDeleted)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparingLong((Alert a) -> Long.parseLong(a.TimeGenerated))
                .thenComparingLong(a -> Long.parseLong(a.ID)).reversed());
        int from = Math.max(0, (page - 1) * ALERTS_PAGE_SIZE);
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + ALERTS_PAGE_SIZE)));
    }

    public synchronized Alert findAlert(String id) {
        for (Alert a : alerts) {
            if (a.ID.equals(id) && !"1".equals(a.IsDeleted)) {
                return a;
            }
        }
        return null;
    }

    /** Marks one alert deleted; it no longer comes back from alertsPage. */
    public synchronized void deleteAlert(Alert a) {
        a.IsDeleted = "1";
    }

    /** Marks every alert of the user deleted and returns how many there were. */
    public synchronized int deleteAlerts(String userId) {
        int n = 0;
        for (Alert a : alerts) {
            if (userId.equals(a.UserId) && !"1".equals(a.IsDeleted)) {
                a.IsDeleted = "1";
                n++;
            }
        }
        return n;
    }

    // === Places and pages ===

    /** The named place nearest to the coordinates (great-circle distance), or null if none. */
    public synchronized Place nearestPlace(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distanceKm(lat, lng, p.Latitude, p.Longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public synchronized Page page(String name) {
        return pages.get(name);
    }
}
