/*
 * A plain stand-in for the Galdano backend (a game platform's server, which is not rebuilt here).
 * It keeps all state in memory and answers every endpoint the SDK's RequestManager calls from the
 * request's input and that state. Only tests and runs start it; it listens on 127.0.0.1 only.
 *
 * Every API answer is HTTP 200 with the body {"status": int, "message": text or JSON}. Where the app
 * parses JSON from the message, the message is a nested JSON value (object or array).
 */
package com.galdano.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

public class GaldanoBackendStandIn {
    // Statuses, as RequestManager reads them
    static final int OK = 200;
    static final int BAD_INPUT = 400;
    static final int UNAUTHORIZED = 401;
    static final int NOT_FOUND = 404;
    static final int ACCOUNT_NOT_EXISTS = 1001;
    static final int ACCOUNT_ALREADY_EXISTS = 1002;
    static final int WRONG_CREDENTIALS = 1003;
    static final int PAYMENT_FAILED_NO_RETRY = 2001;
    static final int BALANCE_TOO_LOW = 2010;

    static final String SESSION_EXPIRED = "Your session has expired, please sign in again";
    static final String INVALID_USERNAME = "The username must have 4 to 12 letters, digits or underscores";
    static final String INVALID_PASSWORD = "The password must have at least 6 characters";
    static final String INVALID_EMAIL = "The e-mail address is not valid";

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{4,12}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static class User {
        String id, nickname, email, password, facebookId, googleId;
        String avatarUrl = "";
        long balance;
        final Set<String> friendIds = new LinkedHashSet<String>();
        final List<String> messages = new ArrayList<String>();
        final List<String> invitations = new ArrayList<String>();
        final List<Notification> notifications = new ArrayList<Notification>();
    }

    private static class Notification {
        String id, text;
        long credits;
        boolean delivered;
    }

    private static class Reply {
        final int status;
        final JsonElement message;

        Reply(int status, JsonElement message) {
            this.status = status;
            this.message = message;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>(); // by id
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user id
    private final Map<String, JsonObject> bundles = new LinkedHashMap<String, JsonObject>();
    private final JsonObject settings = new JsonObject();
    private final Set<String> usedPurchaseTokens = new HashSet<String>();
    private final List<String> requestLog = new ArrayList<String>();
    private long nextId = 1;

    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public GaldanoBackendStandIn() {
        settings.addProperty("googleApiKey", "");
        settings.addProperty("googleWebApplicationKey", "");
        settings.addProperty("supersonicKey", "");
        settings.addProperty("googleAnalyticsId", "");
        settings.addProperty("axCashEnabled", true);
        settings.addProperty("youtubeVideoId", "");
    }

    // ----- Start and stop -----

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port), API under "/api/". */
    public static GaldanoBackendStandIn start(int port) {
        GaldanoBackendStandIn backend = new GaldanoBackendStandIn();
        try {
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:" + port, e);
        }
        backend.port = backend.server.getAddress().getPort();
        backend.server.createContext("/api/", backend.apiHandler());
        backend.server.createContext("/about", backend.pageHandler());
        backend.server.createContext("/redeem", backend.pageHandler());
        backend.server.createContext("/", backend.apiHandler()); // anything else: 404 status
        backend.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "galdano-backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** "http://127.0.0.1:PORT/api/", the value for the app's com.galdano.sdk.serverUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/api/";
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        GaldanoBackendStandIn backend = start(port);
        System.out.println("Galdano backend stand-in listening on " + backend.getBaseUrl());
        new CountDownLatch(1).await(); // runs until killed
    }

    // ----- Setup and inspection, for tests -----

    /** Adds a user and answers its new id. The nickname and e-mail must be free. */
    public synchronized String addUser(String nickname, String email, String password, long balance) {
        if (nickname == null || nickname.isEmpty() || nicknameTaken(nickname))
            throw new IllegalArgumentException("Nickname missing or taken: " + nickname);
        if (email != null && !email.isEmpty() && emailTaken(email))
            throw new IllegalArgumentException("E-mail taken: " + email);
        return createUser(nickname, email, password, balance).id;
    }

    public synchronized void linkFacebook(String nickname, String facebookId) {
        userNamed(nickname).facebookId = facebookId;
    }

    public synchronized void linkGoogle(String nickname, String googleId) {
        userNamed(nickname).googleId = googleId;
    }

    public synchronized void addBundle(String productId, String title, String description, long credits,
                                       long axPrice, float price, String currency, int productType) {
        JsonObject b = new JsonObject();
        b.addProperty("productId", productId);
        b.addProperty("title", title);
        b.addProperty("description", description);
        b.addProperty("credits", credits);
        b.addProperty("axPrice", axPrice);
        b.addProperty("price", price);
        b.addProperty("currency", currency);
        b.addProperty("productType", productType);
        bundles.put(productId, b);
    }

    /** Sets one key of the settings JSON that game/settings serves (a null value becomes JSON null). */
    public synchronized void setSetting(String key, Object value) {
        settings.add(key, value == null ? JsonNull.INSTANCE : gson.toJsonTree(value));
    }

    /** A pending notification for that user; delivering it adds the credits to the user's balance. */
    public synchronized void addNotification(String nickname, long credits, String text) {
        Notification n = new Notification();
        n.id = "n" + (nextId++);
        n.text = text;
        n.credits = credits;
        userNamed(nickname).notifications.add(n);
    }

    /** Makes the two users friends of each other. */
    public synchronized void addFriend(String nickname, String friendNickname) {
        User a = userNamed(nickname), b = userNamed(friendNickname);
        a.friendIds.add(b.id);
        b.friendIds.add(a.id);
    }

    /** Forgets every token: the next authenticated call gets the unauthorized status. */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    public synchronized long getBalance(String nickname) {
        return userNamed(nickname).balance;
    }

    /** Every request so far, as "METHOD path" (no query), e.g. "POST /api/user/signin". */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<String>(requestLog);
    }

    /** Messages the user received, each as "title: text". */
    public synchronized List<String> getMessages(String nickname) {
        return new ArrayList<String>(userNamed(nickname).messages);
    }

    /** Nicknames of the users who invited this user. */
    public synchronized List<String> getInvitations(String nickname) {
        return new ArrayList<String>(userNamed(nickname).invitations);
    }

    // ----- HTTP -----

    private HttpHandler apiHandler() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            query(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()),
                            exchange.getRequestHeaders().getFirst("Authorization"),
                            exchange.getRequestHeaders().getFirst("GAMEID"));
                } catch (RuntimeException e) {
                    reply = new Reply(500, new JsonPrimitive("Server error: " + e));
                }
                JsonObject body = new JsonObject();
                body.addProperty("status", reply.status);
                body.add("message", reply.message == null ? JsonNull.INSTANCE : reply.message);
                send(exchange, "application/json; charset=utf-8", gson.toJson(body));
            }
        };
    }

    private HttpHandler pageHandler() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                log(exchange.getRequestMethod() + " " + path);
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                String title = path.startsWith("/redeem") ? "Redeem a Galdano code" : "About";
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>Game: " + html(q.get("game")) + "</p>"
                        + (q.containsKey("loginId") ? "<p>Player: " + html(q.get("loginId")) + "</p>" : "")
                        + "</body></html>";
                send(exchange, "text/html; charset=utf-8", html);
            }
        };
    }

    private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    private static String encode(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    private static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private synchronized void log(String entry) {
        requestLog.add(entry);
    }

    // ----- Endpoints -----

    private synchronized Reply answer(String method, String path, Map<String, String> q, String rawBody,
                                      String token, String gameId) {
        requestLog.add(method + " " + path);
        JsonObject body;
        try {
            JsonElement parsed = rawBody.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(rawBody);
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return text(BAD_INPUT, "The request body is not valid JSON");
        }
        String endpoint = path.startsWith("/api/") ? path.substring("/api/".length()) : "";
        while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        User me = token == null ? null : users.get(tokens.get(token));
        String route = method + " " + endpoint;

        // Endpoints open to everyone
        if (route.equals("POST user/signin")) return signIn(str(body, "username"), str(body, "password"));
        if (route.equals("POST user/signup")) return signUp(str(body, "username"), str(body, "password"), str(body, "email"));
        if (route.equals("GET user/validate/username")) return validateUsername(q.get("username"));
        if (route.equals("GET user/validate/email")) return validateEmail(q.get("email"));
        if (route.equals("POST user/password/recover")) return recoverPassword(str(body, "email"));
        if (route.equals("POST user/facebook/signin")) return socialSignIn(false, str(body, "token"), str(body, "facebookId"));
        if (route.equals("POST user/facebook/signup"))
            return socialSignUp(false, str(body, "username"), str(body, "token"), str(body, "facebookId"));
        if (route.equals("POST user/google/signin")) return socialSignIn(true, str(body, "token"), str(body, "googleId"));
        if (route.equals("POST user/google/signup"))
            return socialSignUp(true, str(body, "username"), str(body, "token"), str(body, "googleId"));
        if (route.equals("GET bundles")) return new Reply(OK, gson.toJsonTree(bundles.values()));
        if (route.equals("GET bundles/redeem-url")) return text(OK, pageUrl("redeem", gameId));
        if (route.equals("GET game/about")) return text(OK, pageUrl("about", gameId));
        if (route.equals("GET game/settings")) return new Reply(OK, settings.deepCopy());
        if (route.equals("POST game/access")) return text(OK, "Game access logged");
        if (route.equals("POST device/register")) return registerDevice(str(body, "udid"));
        if (route.equals("POST device/test-push")) return text(OK, "Push sent");

        // Endpoints that need a session
        boolean needsSession = route.equals("GET user/me") || route.equals("GET user/balance")
                || route.equals("POST bundles/purchase/balance") || route.equals("POST bundles/purchase/google-play")
                || route.equals("GET notifications/new") || route.startsWith("GET community/")
                || route.startsWith("POST community/");
        if (!needsSession) return text(NOT_FOUND, "Unknown endpoint: " + route);
        if (me == null) return text(UNAUTHORIZED, SESSION_EXPIRED);

        if (route.equals("GET user/me")) return new Reply(OK, userJson(me));
        if (route.equals("GET user/balance")) return text(OK, String.valueOf(me.balance));
        if (route.equals("POST bundles/purchase/balance")) return buyWithBalance(me, str(body, "productId"));
        if (route.equals("POST bundles/purchase/google-play"))
            return buyWithGooglePlay(str(body, "productId"), str(body, "purchaseToken"));
        if (route.equals("GET notifications/new")) return deliverNotifications(me);
        if (route.equals("GET community/friends"))
            return friends(me, q.get("xplayer"), q.get("itemsPerPage"), q.get("page"));
        if (route.equals("GET community/invitable")) return invitable(me);
        if (route.equals("POST community/invite")) return invite(me, str(body, "target"));
        if (route.equals("POST community/message"))
            return message(str(body, "targetXplayerIdentifier"), str(body, "title"), str(body, "text"));
        return text(NOT_FOUND, "Unknown endpoint: " + route);
    }

    private Reply signIn(String login, String password) {
        User user = null;
        if (login != null && !login.isEmpty()) {
            for (User u : users.values()) {
                if (login.equalsIgnoreCase(u.nickname) || login.equalsIgnoreCase(u.email)) user = u;
            }
        }
        if (user == null || user.password == null || !user.password.equals(password))
            return text(WRONG_CREDENTIALS, "Wrong username or password");
        return session(user);
    }

    private Reply signUp(String username, String password, String email) {
        if (username == null || !USERNAME.matcher(username).matches()) return text(BAD_INPUT, INVALID_USERNAME);
        if (password == null || password.length() < 6) return text(BAD_INPUT, INVALID_PASSWORD);
        if (email == null || !EMAIL.matcher(email).matches()) return text(BAD_INPUT, INVALID_EMAIL);
        if (nicknameTaken(username) || emailTaken(email)) return text(ACCOUNT_ALREADY_EXISTS, "This account already exists");
        createUser(username, email, password, 0);
        return text(OK, "Account created");
    }

    private Reply validateUsername(String username) {
        if (username == null || !USERNAME.matcher(username).matches()) return text(BAD_INPUT, INVALID_USERNAME);
        if (!nicknameTaken(username)) return text(OK, "Username available");
        JsonObject message = new JsonObject();
        message.add("suggested", gson.toJsonTree(suggestNames(username, 4)));
        return new Reply(ACCOUNT_ALREADY_EXISTS, message);
    }

    private Reply validateEmail(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) return text(BAD_INPUT, INVALID_EMAIL);
        if (emailTaken(email)) return text(ACCOUNT_ALREADY_EXISTS, "This e-mail is already registered");
        return text(OK, "E-mail available");
    }

    private Reply recoverPassword(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) return text(BAD_INPUT, INVALID_EMAIL);
        if (!emailTaken(email)) return text(ACCOUNT_NOT_EXISTS, "No account with this e-mail");
        return text(OK, "We sent you an e-mail to reset your password");
    }

    /** Facebook (google=false) or Google sign-in: the social token is taken as is, it can't be checked here. */
    private Reply socialSignIn(boolean google, String token, String socialId) {
        String kind = google ? "googleId" : "facebookId";
        if (token == null || token.isEmpty()) return text(BAD_INPUT, "Missing token");
        if (socialId == null || socialId.isEmpty()) return text(BAD_INPUT, "Missing " + kind);
        User user = userBySocialId(google, socialId);
        if (user != null) return session(user);
        String digits = socialId.replaceAll("\\D", "");
        String tail = digits.isEmpty() ? socialId.replaceAll("[^A-Za-z0-9_]", "") : digits;
        if (tail.length() > 8) tail = tail.substring(tail.length() - 8);
        return suggestion(ACCOUNT_NOT_EXISTS, (google ? "g" : "fb") + tail);
    }

    /** Creates a user linked to the social id and signs it in; an already linked id just signs in. */
    private Reply socialSignUp(boolean google, String username, String token, String socialId) {
        String kind = google ? "googleId" : "facebookId";
        if (token == null || token.isEmpty()) return text(BAD_INPUT, "Missing token");
        if (socialId == null || socialId.isEmpty()) return text(BAD_INPUT, "Missing " + kind);
        User linked = userBySocialId(google, socialId);
        if (linked != null) return session(linked);
        if (username == null || !USERNAME.matcher(username).matches()) return text(BAD_INPUT, INVALID_USERNAME);
        if (nicknameTaken(username)) return suggestion(ACCOUNT_ALREADY_EXISTS, username);
        User user = createUser(username, "", null, 0);
        if (google) user.googleId = socialId;
        else user.facebookId = socialId;
        return session(user);
    }

    private Reply buyWithBalance(User me, String productId) {
        JsonObject bundle = productId == null ? null : bundles.get(productId);
        if (bundle == null) return text(BAD_INPUT, "Unknown product: " + productId);
        long axPrice = bundle.get("axPrice").getAsLong();
        if (me.balance < axPrice) return text(BALANCE_TOO_LOW, "Your Galdano balance is too low");
        me.balance -= axPrice;
        return transaction(bundle);
    }

    /** Google Play was paid already: the purchase token is credited once, the balance is not touched. */
    private Reply buyWithGooglePlay(String productId, String purchaseToken) {
        JsonObject bundle = productId == null ? null : bundles.get(productId);
        if (bundle == null) return text(BAD_INPUT, "Unknown product: " + productId);
        if (purchaseToken == null || purchaseToken.isEmpty()) return text(BAD_INPUT, "Missing purchaseToken");
        if (!usedPurchaseTokens.add(purchaseToken))
            return text(PAYMENT_FAILED_NO_RETRY, "This purchase was already credited");
        return transaction(bundle);
    }

    private Reply deliverNotifications(User me) {
        JsonArray list = new JsonArray();
        for (Notification n : me.notifications) {
            if (n.delivered) continue;
            n.delivered = true;
            me.balance += n.credits;
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("text", n.text);
            o.addProperty("credits", n.credits);
            list.add(o);
        }
        return new Reply(OK, list);
    }

    private Reply registerDevice(String udid) {
        if (udid == null || udid.isEmpty()) return text(BAD_INPUT, "Missing udid");
        return text(OK, "Device registered");
    }

    /**
     * Friends of xplayer (nickname or id; empty or absent = the caller). page is 0-based;
     * itemsPerPage missing or <= 0 answers all friends.
     */
    private Reply friends(User me, String xplayer, String itemsPerPage, String page) {
        User whose = xplayer == null || xplayer.isEmpty() ? me : userByIdentifier(xplayer);
        if (whose == null) return text(ACCOUNT_NOT_EXISTS, "No Xplayer " + xplayer);
        int size, index;
        try {
            size = itemsPerPage == null || itemsPerPage.isEmpty() ? 0 : Integer.parseInt(itemsPerPage);
            index = page == null || page.isEmpty() ? 0 : Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return text(BAD_INPUT, "itemsPerPage and page must be numbers");
        }
        if (index < 0) return text(BAD_INPUT, "page must be 0 or more (pages are 0-based)");
        List<String> ids = new ArrayList<String>(whose.friendIds);
        int from = size <= 0 ? 0 : Math.min(ids.size(), index * size);
        int to = size <= 0 ? ids.size() : Math.min(ids.size(), from + size);
        JsonArray list = new JsonArray();
        for (String id : ids.subList(from, to)) list.add(userJson(users.get(id)));
        return new Reply(OK, list);
    }

    private Reply invitable(User me) {
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            if (u != me && !me.friendIds.contains(u.id)) list.add(userJson(u));
        }
        return new Reply(OK, list);
    }

    private Reply invite(User me, String target) {
        User to = userByIdentifier(target);
        if (to == null) return text(ACCOUNT_NOT_EXISTS, "No Xplayer " + target);
        if (to == me) return text(BAD_INPUT, "You can't invite yourself");
        if (me.friendIds.contains(to.id)) return text(ACCOUNT_ALREADY_EXISTS, "You are already friends");
        if (!to.invitations.contains(me.nickname)) to.invitations.add(me.nickname);
        return text(OK, "Invitation sent");
    }

    private Reply message(String target, String title, String text) {
        User to = userByIdentifier(target);
        if (to == null) return text(ACCOUNT_NOT_EXISTS, "No Xplayer " + target);
        to.messages.add((title == null ? "" : title) + ": " + (text == null ? "" : text));
        return text(OK, "Message sent");
    }

    // ----- Helpers -----

    private static Reply text(int status, String message) {
        return new Reply(status, new JsonPrimitive(message));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private String pageUrl(String page, String gameId) {
        return "http://127.0.0.1:" + port + "/" + page + "?game=" + encode(gameId);
    }

    private Reply session(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), user.id);
        JsonObject s = new JsonObject();
        s.addProperty("token", token.toString());
        s.add("user", userJson(user));
        s.addProperty("message", "");
        return new Reply(OK, s);
    }

    private Reply suggestion(int status, String wanted) {
        JsonObject o = new JsonObject();
        o.addProperty("suggestedId", freeName(wanted));
        return new Reply(status, o);
    }

    private Reply transaction(JsonObject bundle) {
        JsonObject t = new JsonObject();
        t.addProperty("xPlayTransactionId", "tx" + (nextId++));
        t.addProperty("credits", bundle.get("credits").getAsLong());
        return new Reply(OK, t);
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("nickname", u.nickname);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("email", u.email);
        o.addProperty("balance", u.balance);
        return o;
    }

    private User createUser(String nickname, String email, String password, long balance) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.nickname = nickname;
        u.email = email == null ? "" : email;
        u.password = password;
        u.balance = balance;
        users.put(u.id, u);
        return u;
    }

    private User userNamed(String nickname) {
        for (User u : users.values()) if (u.nickname.equalsIgnoreCase(nickname)) return u;
        throw new IllegalArgumentException("No user named " + nickname);
    }

    /** A user by nickname or by id; null when none. */
    private User userByIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) return null;
        if (users.containsKey(identifier)) return users.get(identifier);
        for (User u : users.values()) if (u.nickname.equalsIgnoreCase(identifier)) return u;
        return null;
    }

    private User userBySocialId(boolean google, String socialId) {
        for (User u : users.values()) {
            if (socialId.equals(google ? u.googleId : u.facebookId)) return u;
        }
        return null;
    }

    private boolean nicknameTaken(String nickname) {
        for (User u : users.values()) if (u.nickname.equalsIgnoreCase(nickname)) return true;
        return false;
    }

    private boolean emailTaken(String email) {
        for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return true;
        return false;
    }

    /** The wanted name when it is valid and free, else the first free name derived from it. */
    private String freeName(String wanted) {
        if (wanted != null && USERNAME.matcher(wanted).matches() && !nicknameTaken(wanted)) return wanted;
        return suggestNames(wanted, 1).get(0);
    }

    /** Up to count free, valid names: the wanted name (cut to fit) followed by 1, 2, 3... */
    private List<String> suggestNames(String wanted, int count) {
        String base = wanted == null ? "" : wanted.replaceAll("[^A-Za-z0-9_]", "");
        if (base.isEmpty()) base = "player";
        while (base.length() < 3) base += "0";
        List<String> names = new ArrayList<String>();
        for (int n = 1; names.size() < count && n < 1000000; n++) {
            String digits = String.valueOf(n);
            String head = base.length() + digits.length() > 12 ? base.substring(0, 12 - digits.length()) : base;
            String name = head + digits;
            if (USERNAME.matcher(name).matches() && !nicknameTaken(name) && !names.contains(name)) names.add(name);
        }
        return names;
    }
}
