/*
 * STAND-IN: replaces the chat API server that de.norrebex.slmapi.request.calls.UsersAPI talks to,
 * which cannot be reached here. Written from the client's calls (UsersAPI, RequestBuilder, the
 * models' JSON constructors); it is not the real server. Everything is kept in memory, on the
 * loopback interface only. SMS codes are printed and readable through lastCode(phone).
 * Data files: translations.json and update.json in the folder named by the system property
 * standin.data (default stubs/server, relative to the project folder); update.json is read on
 * every request, so a run may change it.
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves every path through this one handler and keeps accounts, sessions, messages, dictionary
 * entries, devices and images only in the maps below. All of that state is read and written under
 * this instance's lock: handle is synchronized, and the static hooks lock on sRunning, which is
 * this same object.
 */
public final class ApiServer implements HttpHandler {

    /**
     * One hour. newSession adds it to the creation time, and authorize refuses a token once the
     * current time passes that sum.
     */
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    /** The app reports its online state every 3 s; without a report for this long it is offline. */
    private static final long ONLINE_WINDOW_MS = 10 * 1000L;
    /**
     * Always UTC with milliseconds and a literal Z; for example, 0 ms formats as
     * 1970-01-01T00:00:00.000Z, a form that parseIso reads back through Instant.parse.
     */
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * The single running instance. start replaces it, and lastCode, expireTokens and
     * deleteTranslation reach the state through it, so those hooks throw if no server has been
     * started.
     */
    private static ApiServer sRunning;

    private final HttpServer server;
    private final String baseUrl;
    /**
     * A relative path is resolved against the process's working directory.
     */
    private final File dataDir = new File(System.getProperty("standin.data", "stubs/server"));
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by account id. Insertion order makes findByPhone and contacts walk accounts oldest
     * first. Deleted accounts stay in the map with deleted set.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Keyed by the auth token, not the session id, so authorize needs one lookup; refresh must
     * scan the values instead.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Keyed by the normalized phone, because sms is always given an Account's stored phone.
     */
    private final Map<String, String> lastCodes = new HashMap<>();
    /**
     * Insertion order is creation order, so message lists come out oldest first.
     */
    private final Map<String, Msg> messages = new LinkedHashMap<>();
    private final List<Trans> translations = new ArrayList<>();
    /**
     * Keyed by device_uuid; each value is the registration body as sent, plus _id and user.
     */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** Devices (by uuid) to be told clear_db on their next registration. */
    private final Set<String> staleDevices = new HashSet<>();
    /**
     * Keys are "media/<message id>" or "profile-images/<user id>", the same two path segments that
     * the GET routes look up.
     */
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> uploadKeys = new HashMap<>();

    /**
     * verifyCode is set by resendCode and cleared by checkCode; loginCode is set by sendLoginCode
     * and cleared by login. Both are one-time codes.
     */
    private static class Account {
        String id, phone, email, name, provider, fbToken, password, verifyCode, loginCode;
        boolean verified, deleted;
        long created, updated;
        int appOpens;
        JSONObject onlineState;
        long lastOnline;
    }

    /**
     * created and expires are epoch milliseconds; expires is the only field authorize compares.
     */
    private static class Session {
        String id, auth, refresh, userId;
        long created, expires;
    }

    /**
     * deletedFor holds the users who hid the message. The message itself stays, so the other
     * participant still sees it.
     */
    private static class Msg {
        String id, from, to, content, language;
        boolean crypt, read;
        int type;
        long created, updated;
        final Set<String> deletedFor = new HashSet<>();
    }

    /**
     * number is a per-language sequence starting at 1. Clients page through the dictionary with it
     * as a cursor.
     */
    private static class Trans {
        String id, original, translation, language;
        long number, created;
    }

    /** Ends a request with an HTTP error status and a {"message": ...} body. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Port 0 lets the system choose, so baseUrl is built from the address actually bound. A
     * missing or malformed translations.json throws here, so start fails. Entries are numbered in
     * file order.
     */
    private ApiServer(int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONArray list = new JSONObject(readFile("translations.json")).getJSONArray("translations");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            addTranslation(t.getString("language"), t.getString("original"), t.getString("translation"));
        }
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port) and returns its base URL. */
    public static synchronized String start(int port) throws IOException, JSONException {
        // Stops any earlier instance first, so a second start leaves only one server listening.
        stop();
        sRunning = new ApiServer(port);
        sRunning.server.start();
        System.out.println("[api] stand-in listening on " + sRunning.baseUrl);
        return sRunning.baseUrl;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.server.stop(0);
            sRunning = null;
        }
    }

    /** The last code "sent by SMS" to this phone number, or null. */
    public static String lastCode(String phone) {
        // Same lock as handle, so the read never overlaps a request.
        synchronized (sRunning) {
            return sRunning.lastCodes.get(normalize(phone));
        }
    }

    /** Lets every auth token issued so far expire, so the next call gets 401. */
    public static void expireTokens() {
        synchronized (sRunning) {
            for (Session s : sRunning.sessions.values()) {
                // Set one millisecond in the past, so authorize's expires check fails. Refresh
                // tokens stay usable, which lets the client recover through POST /auth/refresh.
                s.expires = System.currentTimeMillis() - 1;
            }
        }
    }

    /**
     * Takes a word out of the dictionary. The paged sync can't tell a device of a deletion, so each
     * device registered so far gets clear_db on its next registration and syncs the dictionary anew.
     */
    public static void deleteTranslation(String language, String original) {
        synchronized (sRunning) {
            // Stored originals are lowercase, so the argument is lowercased to match; the language
            // must match exactly. The remaining entries keep their numbers.
            sRunning.translations.removeIf(t -> t.language.equals(language) && t.original.equals(original.toLowerCase()));
            // Only devices registered so far are marked; a device registering later has no flag
            // set and gets clear_db false.
            sRunning.staleDevices.addAll(sRunning.devices.keySet());
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the port; without one, any free port is used.
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[api] point the app at it with -Dslmapi.server.url=" + url + " ; stop with Ctrl-C");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            // Drops the leading slash. The -1 limit keeps empty segments, so "/users/abc/messages"
            // gives ["users","abc","messages"], while "/users/" gives ["users",""], which no *
            // pattern matches.
            Object reply = route(ex, method, path.substring(1).split("/", -1));
            if (reply instanceof byte[]) {
                type = "image/jpeg";
                out = (byte[]) reply;
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = ("{\"message\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = ("{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[api] " + method + " " + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        // The body is fully built beforehand, so its exact length goes in the headers.
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(HttpExchange ex, String method, String[] p) throws Exception {
        // The body is read in full up front, because image uploads and multipart messages need the
        // raw bytes, not parsed JSON.
        byte[] raw = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // Only a JSON content type is parsed. Otherwise the body is an empty object, so any
        // required field's getString throws JSONException, which handle turns into 400.
        JSONObject body = raw.length > 0 && contentType != null && contentType.startsWith("application/json")
                ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        // Rebuilt from the segments without the query string; for example, "GET
        // /users/abc/onlineState".
        String r = method + " /" + String.join("/", p);

        // no token needed
        if (is(r, "POST /auth")) return login(body);
        if (is(r, "POST /auth/code")) return sendLoginCode(body);
        if (is(r, "POST /auth/refresh")) return refresh(body);
        if (is(r, "POST /auth/facebook/oauth")) return facebook(body);
        if (is(r, "POST /users")) return register(body);
        if (is(r, "POST /users/me/verifyNoAuth")) return verifyNoAuth(body);
        // Finds the account by phone instead of by token, so an unverified user without a session
        // can get a new code.
        if (is(r, "POST /users/me/resendCodeNoAuth")) return resendCode(byPhone(body.getString("phone")));
        // the update check runs before any login
        if (is(r, "GET /petessoupdate/android")) {
            JSONObject update = new JSONObject(readFile("update.json"));
            update.remove("_comment");
            return update;
        }
        // is matches the whole route string, so "GET /media/x/y" fits neither pattern and falls
        // through.
        if (is(r, "GET /media/*") || is(r, "GET /profile-images/*")) {
            if (!images.containsKey(p[0] + "/" + p[1])) throw new Fail(404, "No image");
            return images.get(p[0] + "/" + p[1]);
        }
        if (is(r, "PUT /profile-images/*")) {
            // The key is removed whether or not it matches, so each key works only once. A missing
            // key gets null, which matches no id and gives 403.
            if (!p[1].equals(uploadKeys.remove(query.get("key")))) throw new Fail(403, "Invalid upload key");
            images.put(p[0] + "/" + p[1], raw);
            return new JSONObject();
        }

        // Every route below needs a valid bearer token. Without one, even an unknown path gets 401
        // rather than 404.
        Account me = authorize(ex.getRequestHeaders().getFirst("Authorization"));
        if (is(r, "POST /users/me/verify")) {
            checkCode(me, body.getString("code"));
            return userJson(me);
        }
        if (is(r, "POST /users/me/resendCode")) return resendCode(me);
        if (is(r, "PUT /users/me")) return updateMe(me, body);
        // Pre-increment returns the new count, so the first call answers 1.
        if (is(r, "PUT /users/me/appopens")) return new JSONObject().put("app_opens", ++me.appOpens);
        if (is(r, "PUT /users/me/onlineState")) {
            // Stored as sent. lastOnline stamps server time, which onlineState measures its window
            // against.
            me.onlineState = body.getJSONObject("online_state");
            me.lastOnline = System.currentTimeMillis();
            return userJson(me);
        }
        if (is(r, "DELETE /users/me")) {
            // A soft delete. authorize, findByPhone, facebook, refresh and contacts all skip
            // deleted accounts, so the phone number becomes free to register again.
            me.deleted = true;
            System.out.println("[api] account " + me.id + " deleted");
            return new JSONObject();
        }
        if (is(r, "GET /users/me/imageURL")) {
            String key = token();
            uploadKeys.put(key, me.id);
            // The URL carries the user id as its path and the one-time key, matching what the PUT
            // route checks.
            return new JSONObject().put("url", baseUrl + "/profile-images/" + me.id + "?key=" + key);
        }
        if (is(r, "GET /users/*") || is(r, "GET /users/*/onlineState") || is(r, "GET /users/*/messages")) {
            // The segment is used as an account id as it stands; p.length then tells the plain
            // user route apart from the two longer ones.
            Account user = accounts.get(p[1]);
            if (user == null) throw new Fail(404, "User not found");
            if (p.length == 2) return userJson(user);
            if (p[2].equals("onlineState")) return onlineState(user);
            return messages(me, user.id, query.get("sent_after"));
        }
        if (is(r, "GET /messages")) return messages(me, null, query.get("sent_after"));
        if (is(r, "GET /messages/*")) return messageJson(visible(me, p[1]));
        if (is(r, "PUT /messages/*")) {
            Msg m = visible(me, p[1]);
            // The sender can read a message but not mark it; only the recipient changes read.
            if (!m.to.equals(me.id)) throw new Fail(403, "Only the recipient marks a message read");
            m.read = body.getBoolean("read");
            m.updated = System.currentTimeMillis();
            return messageJson(m);
        }
        if (is(r, "POST /messages")) {
            // The push is only printed; nothing is delivered.
            System.out.println("[api] push to " + body.getString("to_user") + ": " + body.optString("pushText"));
            return messageJson(newMessage(me, body.getString("to_user"), body.getString("content_body"),
                    body.getString("language"), body.getBoolean("crypt"), Integer.parseInt(body.getString("type"))));
        }
        if (is(r, "POST /messages/readstates")) {
            JSONObject states = new JSONObject();
            JSONArray ids = body.getJSONArray("messages");
            for (int i = 0; i < ids.length(); i++) {
                Msg m = messages.get(ids.getString(i));
                // Unknown ids, and ids the caller can't see, are left out of the answer without an
                // error.
                if (m != null && isVisible(me, m)) states.put(m.id, m.read);
            }
            return states;
        }
        if (is(r, "POST /mediamessages")) return mediaMessage(me, contentType, raw);
        if (is(r, "PUT /deletemessages")) {
            JSONArray ids = body.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                Msg m = messages.get(ids.getString(i));
                // Hides the message only for the caller.
                if (m != null && isVisible(me, m)) m.deletedFor.add(me.id);
            }
            return new JSONObject();
        }
        if (is(r, "GET /translations/*")) {
            // A missing last_index or limit reaches Long.parseLong as null and ends in 400.
            return translations(p[1], Long.parseLong(query.get("last_index")), Long.parseLong(query.get("limit")));
        }
        if (is(r, "POST /ntwords/*")) return translationJson(newWord(p[1], body.getString("word")));
        if (is(r, "POST /contacts")) return contacts(me, body.getJSONArray("numbers"));
        if (is(r, "POST /devices")) return registerDevice(me, body);
        if (is(r, "DELETE /devices/*")) {
            // Looked up by device uuid, whichever user registered it.
            if (devices.remove(p[1]) == null) throw new Fail(404, "Device not found");
            return new JSONObject();
        }
        throw new Fail(404, "No route " + r);
    }

    /** Whether "METHOD /a/b" fits the pattern, where * stands for one path segment. */
    private static boolean is(String route, String pattern) {
        return route.matches(pattern.replace("*", "[^/]+"));
    }

    // ---- auth and users

    private Account authorize(String header) {
        // substring(7) skips "Bearer ". Any other header form finds no session.
        Session s = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7)) : null;
        if (s == null || s.expires < System.currentTimeMillis() || !accounts.containsKey(s.userId)
                || accounts.get(s.userId).deleted) {
            throw new Fail(401, "Not authenticated");
        }
        return accounts.get(s.userId);
    }

    private JSONObject register(JSONObject body) throws JSONException {
        // Only accounts that aren't deleted count as using the phone. A session is returned at
        // once, although the account stays unverified until a code is checked.
        if (findByPhone(body.getString("phone")) != null) throw new Fail(403, "Phone number already in use");
        Account a = newAccount("email", body.getString("phone"));
        a.email = body.optString("email", null);
        a.name = body.getString("username");
        resendCode(a);
        return newSession(a);
    }

    private JSONObject facebook(JSONObject body) throws JSONException {
        String fbToken = body.getString("fb_access_token");
        // A known Facebook token logs straight in. Otherwise a new account is created, which needs
        // a phone number.
        for (Account a : accounts.values()) {
            if (!a.deleted && fbToken.equals(a.fbToken)) return newSession(a);
        }
        // optString with a null default gives null when phone is absent.
        String phone = body.optString("phone", null);
        if (phone == null) throw new Fail(403, "Phone number missing");
        if (findByPhone(phone) != null) throw new Fail(403, "Phone number already in use");
        Account a = newAccount("facebook", phone);
        a.fbToken = fbToken;
        a.name = "Facebook user";
        resendCode(a);
        return newSession(a);
    }

    private JSONObject sendLoginCode(JSONObject body) throws JSONException {
        Account a = byPhone(body.getString("phone"));
        // Login codes go only to verified accounts.
        if (!a.verified) throw new Fail(403, "User not verified");
        // Each request replaces the previous login code, so only the newest one works.
        a.loginCode = sms(a.phone);
        return new JSONObject().put("message", "Code sent");
    }

    private JSONObject login(JSONObject body) throws JSONException {
        Account a = byPhone(body.getString("phone"));
        // A wrong code leaves the login code in place; a right one is cleared below so it can't be
        // reused.
        if (a.loginCode == null || !a.loginCode.equals(body.getString("login_code"))) {
            throw new Fail(400, "Wrong verification code");
        }
        a.loginCode = null;
        return newSession(a);
    }

    private JSONObject verifyNoAuth(JSONObject body) throws JSONException {
        Account a = byPhone(body.getString("phone"));
        checkCode(a, body.getString("code"));
        return newSession(a);
    }

    private void checkCode(Account a, String code) {
        // The verify code is likewise one-time. A second check after success fails, because the
        // code is then null.
        if (a.verifyCode == null || !a.verifyCode.equals(code)) throw new Fail(400, "Wrong verification code");
        a.verifyCode = null;
        a.verified = true;
        a.updated = System.currentTimeMillis();
    }

    private JSONObject resendCode(Account a) throws JSONException {
        // New accounts are always unverified, so register and facebook never hit this throw.
        if (a.verified) throw new Fail(403, "User is already verified!");
        a.verifyCode = sms(a.phone);
        return new JSONObject().put("message", "Code sent");
    }

    private JSONObject refresh(JSONObject body) throws JSONException {
        String refreshToken = body.getString("refresh_token");
        // A linear scan, because sessions is keyed by auth token. The old session is removed, so
        // its auth and refresh tokens both stop working, and a fresh pair is returned.
        for (Session s : sessions.values()) {
            if (s.refresh.equals(refreshToken)) {
                Account a = accounts.get(s.userId);
                if (a == null || a.deleted) throw new Fail(404, "User not found");
                sessions.remove(s.auth);
                return newSession(a);
            }
        }
        throw new Fail(401, "Unknown refresh token");
    }

    private JSONObject updateMe(Account me, JSONObject body) throws JSONException {
        if (body.has("display_name")) me.name = body.getString("display_name");
        if (body.has("new_password")) {
            // The old password is checked only once one is set; the first new_password is accepted
            // without it.
            if (me.password != null && !me.password.equals(body.optString("old_password"))) {
                throw new Fail(403, "Wrong password");
            }
            me.password = body.getString("new_password");
        }
        me.updated = System.currentTimeMillis();
        return userJson(me);
    }

    private JSONObject onlineState(Account user) throws JSONException {
        JSONObject o = new JSONObject().put("online", false);
        if (user.onlineState != null) {
            // Copies through toString so the put calls below don't change the stored state. With a
            // report at time t, a query at t+9999 ms gives online true, and one at t+10000 gives
            // false.
            o = new JSONObject(user.onlineState.toString());
            o.put("online", user.onlineState.optBoolean("online")
                    && System.currentTimeMillis() - user.lastOnline < ONLINE_WINDOW_MS);
            // The time of the last report, not the time the user went offline.
            o.put("last_online", iso(user.lastOnline));
        }
        return o;
    }

    private JSONArray contacts(Account me, JSONArray numbers) throws JSONException {
        Set<String> wanted = new HashSet<>();
        // Normalized like the stored phones, so "+49 170-123" matches a stored "+49170123". The
        // caller, unverified accounts and deleted accounts are left out.
        for (int i = 0; i < numbers.length(); i++) wanted.add(normalize(numbers.getString(i)));
        JSONArray found = new JSONArray();
        for (Account a : accounts.values()) {
            if (a != me && !a.deleted && a.verified && wanted.contains(a.phone)) found.put(userJson(a));
        }
        return found;
    }

    private JSONObject registerDevice(Account me, JSONObject body) throws JSONException {
        String uuid = body.getString("device_uuid");
        // A known uuid keeps its _id, so registering again replaces the entry in place; user
        // becomes the caller. A missing device_token or token_provider throws below, which becomes
        // 400.
        JSONObject device = new JSONObject(body.toString())
                .put("_id", devices.containsKey(uuid) ? devices.get(uuid).getString("_id") : token())
                .put("user", me.id);
        devices.put(uuid, device);
        return new JSONObject().put("_id", device.getString("_id"))
                .put("device_token", device.getString("device_token"))
                .put("token_provider", device.getString("token_provider"))
                .put("clear_db", staleDevices.remove(uuid));
    }

    private Account newAccount(String provider, String phone) {
        Account a = new Account();
        // The first 24 of the 40 hex characters.
        a.id = token().substring(0, 24);
        a.provider = provider;
        // Stored normalized; every lookup normalizes its input as well.
        a.phone = normalize(phone);
        a.created = a.updated = System.currentTimeMillis();
        accounts.put(a.id, a);
        return a;
    }

    private JSONObject newSession(Account a) throws JSONException {
        Session s = new Session();
        s.id = token().substring(0, 24);
        s.auth = token();
        s.refresh = token();
        s.userId = a.id;
        s.created = System.currentTimeMillis();
        s.expires = s.created + TOKEN_LIFETIME_MS;
        sessions.put(s.auth, s);
        return new JSONObject().put("_id", s.id).put("auth_token", s.auth).put("refresh_token", s.refresh)
                .put("created_at", iso(s.created)).put("updated_at", iso(s.created))
                .put("expires_at", iso(s.expires)).put("user", userJson(a));
    }

    private JSONObject userJson(Account a) throws JSONException {
        // org.json drops a key whose value is null, so an account with no email or name simply has
        // no email_address or display_name.
        return new JSONObject().put("_id", a.id).put("display_name", a.name).put("provider", a.provider)
                .put("email_address", a.email).put("phone_number", a.phone).put("verified", a.verified)
                .put("deleted", a.deleted).put("created_at", iso(a.created)).put("updated_at", iso(a.updated));
    }

    private Account findByPhone(String phone) {
        for (Account a : accounts.values()) {
            // Both sides are normalized, so spaces and hyphens never block a match.
            if (!a.deleted && a.phone.equals(normalize(phone))) return a;
        }
        return null;
    }

    private Account byPhone(String phone) {
        Account a = findByPhone(phone);
        if (a == null) throw new Fail(404, "User not found");
        return a;
    }

    /** The SMS gateway: a random 6-digit code, printed and kept for lastCode. */
    private String sms(String phone) {
        // nextInt gives 0 to 999999; zero-padding keeps six digits, so 4207 becomes "004207".
        String code = String.format("%06d", random.nextInt(1000000));
        lastCodes.put(phone, code);
        System.out.println("[sms] to " + phone + ": your code is " + code);
        return code;
    }

    // ---- messages

    private Msg newMessage(Account me, String to, String content, String language, boolean crypt, int type) {
        Account other = accounts.get(to);
        // Deleted recipients are refused; the sender was already checked by authorize.
        if (other == null || other.deleted) throw new Fail(404, "Recipient not found");
        Msg m = new Msg();
        m.id = token().substring(0, 24);
        m.from = me.id;
        m.to = to;
        m.content = content;
        m.language = language;
        m.crypt = crypt;
        m.type = type;
        m.created = m.updated = System.currentTimeMillis();
        messages.put(m.id, m);
        return m;
    }

    private JSONObject mediaMessage(Account me, String contentType, byte[] raw) throws JSONException {
        Map<String, byte[]> parts = multipart(contentType, raw);
        // The message is created with empty content, which is replaced below by the image's URL.
        // All of to_user, language, crypt and type must be present, or text throws 400.
        Msg m = newMessage(me, text(parts, "to_user"), "", text(parts, "language"),
                Boolean.parseBoolean(text(parts, "crypt")), Integer.parseInt(text(parts, "type")));
        if (!parts.containsKey("image")) throw new Fail(400, "No image part");
        images.put("media/" + m.id, parts.get("image"));
        m.content = baseUrl + "/media/" + m.id;
        return messageJson(m);
    }

    private boolean isVisible(Account me, Msg m) {
        // The caller must be sender or recipient and must not have hidden the message.
        return (m.from.equals(me.id) || m.to.equals(me.id)) && !m.deletedFor.contains(me.id);
    }

    private Msg visible(Account me, String id) {
        Msg m = messages.get(id);
        if (m == null || !isVisible(me, m)) throw new Fail(404, "Message not found");
        return m;
    }

    /** Messages of the caller (with one partner, if given) created after sent_after. */
    private JSONArray messages(Account me, String partner, String sentAfter) throws JSONException {
        // With no sent_after, every message counts. The strict comparison leaves out a message
        // created exactly at sent_after, so passing the newest created_at already held returns
        // only later ones.
        long after = sentAfter == null ? 0 : parseIso(sentAfter);
        JSONArray list = new JSONArray();
        for (Msg m : messages.values()) {
            if (isVisible(me, m) && m.created > after
                    && (partner == null || m.from.equals(partner) || m.to.equals(partner))) {
                list.put(messageJson(m));
            }
        }
        return list;
    }

    private JSONObject messageJson(Msg m) throws JSONException {
        // sent_at is always the creation time. Both users are embedded as full user objects.
        return new JSONObject().put("_id", m.id).put("content", m.content).put("language", m.language)
                .put("crypt", m.crypt).put("read", m.read).put("type", m.type)
                .put("created_at", iso(m.created)).put("sent_at", iso(m.created)).put("updated_at", iso(m.updated))
                .put("from_user", userJson(accounts.get(m.from))).put("to_user", userJson(accounts.get(m.to)));
    }

    // ---- translations

    private Trans addTranslation(String language, String original, String translation) throws JSONException {
        Trans t = new Trans();
        t.id = token().substring(0, 24);
        t.language = language;
        t.original = original.toLowerCase();
        t.translation = translation;
        t.created = System.currentTimeMillis();
        // The new number is the highest in the same language plus one, so the first entry of a
        // language gets 1. With de entries numbered 1, 2 and 5, the next is 6.
        for (Trans other : translations) {
            if (other.language.equals(language)) t.number = Math.max(t.number, other.number);
        }
        t.number++;
        translations.add(t);
        return t;
    }

    /** A reported word gets a made-up translation of the same length, unless it has one already. */
    private Trans newWord(String language, String word) throws JSONException {
        for (Trans t : translations) {
            // Compared in lowercase. A word already known returns its entry instead of a new one.
            if (t.language.equals(language) && t.original.equals(word.toLowerCase())) return t;
        }
        StringBuilder made = new StringBuilder();
        // Random lowercase letters, one per character of the word, so "Haus" gets four letters.
        for (int i = 0; i < word.length(); i++) made.append((char) ('a' + random.nextInt(26)));
        System.out.println("[api] new word " + language + ": " + word + " = " + made);
        return addTranslation(language, word, made.toString());
    }

    private JSONObject translations(String language, long lastIndex, long limit) throws JSONException {
        JSONArray data = new JSONArray();
        int remaining = 0;
        for (Trans t : translations) {
            // Entries past the cursor, taken in list order, up to limit. Further matches only
            // count toward more_available. With numbers 1 to 5, last_index 2 and limit 2, the
            // reply holds 3 and 4 with more_available true.
            if (t.language.equals(language) && t.number > lastIndex) {
                if (data.length() < limit) data.put(translationJson(t));
                else remaining++;
            }
        }
        return new JSONObject().put("data", data).put("more_available", remaining > 0);
    }

    private JSONObject translationJson(Trans t) throws JSONException {
        // deleted is always false, and both dates are the creation time.
        return new JSONObject().put("_id", t.id).put("original", t.original).put("translation", t.translation)
                .put("language", t.language).put("translation_number", t.number).put("deleted", false)
                .put("date_created", iso(t.created)).put("date_changed", iso(t.created));
    }

    // ---- helpers

    private String token() {
        // 20 random bytes become 40 hex characters.
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        // For a byte, %02x formats negative values as their unsigned two digits, so each byte adds
        // exactly two characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String readFile(String name) throws IOException {
        return new String(readAll(new FileInputStream(new File(dataDir, name))), StandardCharsets.UTF_8);
    }

    private static String normalize(String phone) {
        // Removes only spaces and hyphens; "+" and parentheses are kept.
        return phone.replace(" ", "").replace("-", "");
    }

    private static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    private static long parseIso(String date) {
        try {
            // Takes the Z form that iso writes. A string that Instant.parse rejects, such as one
            // with a numeric offset, is tried as an OffsetDateTime.
            return Instant.parse(date).toEpochMilli();
        } catch (DateTimeParseException e) {
            return OffsetDateTime.parse(date).toInstant().toEpochMilli();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns no more bytes, then closes the stream.
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // URLDecoder also turns '+' into a space. A repeated key keeps its last value.
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        if (!parts.containsKey(name)) throw new Fail(400, "Missing field " + name);
        return new String(parts.get(name), StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts, by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) throw new Fail(400, "Not multipart");
        // Takes everything after boundary= to the end of the header, with the quotes removed.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each character to one byte, so the delimiter is compared byte for byte.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it: pretend one, so all delimiters look alike
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        // Each loop step reads one part, between one delimiter and the next.
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            // Skips the delimiter and the CRLF that ends its line.
            int partStart = start + delimiter.length + 2;
            // The closing delimiter, followed by "--", has no delimiter after it, so the loop ends
            // there.
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) break;
            // The part's headers end at the first blank line; its content starts four bytes later.
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            // For the header form-data; name="image"; filename="a.jpg", this gives "image".
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            // The content runs up to the next delimiter. The CRLF before that delimiter belongs to
            // the delimiter, so it is not part of the content.
            byte[] content = new byte[end - headerEnd - 4];
            System.arraycopy(data, headerEnd + 4, content, 0, content.length);
            // A repeated field name keeps its last part.
            parts.put(name, content);
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
