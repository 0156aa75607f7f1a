/*
 * Stand-in for the servers the app talks to and that can't be had here: its own web API
 * (api-host.example, api.service.example and fleet-api.example over https; the files it hands out
 * over http), Google's reverse geocoding and place text search (maps.googleapis.com, over the places in
 * stubs/places.json), and Twitter's OAuth sign-in as twitter4j calls it (api.twitter.com).
 * NanoHTTPD on 127.0.0.1:80 and, with TLS (key store target/stub.p12), on 127.0.0.1:443; every
 * host is answered from one handler table and one state in memory. The JVM reaches it through
 * stubs/hosts (-Djdk.net.hosts.file). No mail or push leaves it: a password reset link is
 * printed and served at /stub/ResetLink[?email=].
 */
package standin;

import static fi.iki.elonen.NanoHTTPD.getMimeTypeForFile;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's own API, Google's reverse geocoding and text search, and Twitter's sign-in
 * from in-memory state, without checking the API key Google needs or the request signatures and
 * password Twitter needs, so requests those services would refuse are answered here.
 */
public final class StandInServer {

    /** Base of the absolute URLs it hands out (photos, voice files): plain http on port 80. */
    static final String BASE = "http://api-host.example";
    static final String RESET_LINK = "megafleet://resetpassword?accessToken=";
    static final String DEFAULT_AVATAR = "avatar_1";
    static final long ACTIVE_MILLIS = 10 * 60000L, RESET_MILLIS = 24 * 3600000L;
    /** A new pin this close (miles) to an active one of its type updates that one instead. */
    static final double MERGE_MILES = 0.1;
    /**
     * Five results a page here, where Google's text search gives up to twenty a page, so a query
     * with six to twenty matches already gets a next_page_token.
     */
    static final int PLACES_PAGE = 5;
    static final String DIRECTIONS = "19|2[0-3]";
    static final String[] TYPE_NAMES = {"", "Truck scales", "Police", "Weather", "Accident", "Traffic jam",
            "Hazard", "Road closed", "Chains required", "DOT hideout"};

    /** Who may call a route: anyone, the app (X-Authorization), or a signed-in user (and Authorization). */
    enum Auth { NONE, APP, USER }

    interface Handler { Response handle(Call call) throws Exception; }

    record Route(Method method, Pattern path, Auth auth, Handler handler) {}

    record Upload(String fileName, byte[] data) {}

    record Reset(String userId, long until) {}

    /** An error answer: its code and the reason phrase of its status line. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Failure(int code, String reason) { super(reason); this.code = code; }
    }

    static final class User {
        final String id = UUID.randomUUID().toString();
        String email, nickname, password, photo = DEFAULT_AVATAR, twitter, facebook, deviceToken = "";
        boolean visibleOnMap = true, onlyFriends, traffic, satellite, sleepDisabled;
        double lat = Double.NaN, lng = Double.NaN;
        long seen;
        final int[] radius = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        final boolean[] push = {true, true, true, true, true, true, true, true, true, true};
        final Set<String> friends = new HashSet<>(), requestsTo = new HashSet<>(), blocked = new HashSet<>(),
                favorites = new HashSet<>(), deletedMessages = new HashSet<>();

        /** A default avatar by name, or an uploaded picture's file. */
        String photoPath(boolean thumb) {
            return photo.contains(".") ? "/Content/Photos/" + photo : "/Content/Avatars/" + (thumb ? "thumb/" : "") + photo + ".png";
        }
        boolean active() { return System.currentTimeMillis() - seen < ACTIVE_MILLIS; }
    }

    static final class Pin {
        final String id = UUID.randomUUID().toString();
        final double lat, lng, azimuth;
        String type, address, road, creator, updater;
        List<String> options;
        long updated = System.currentTimeMillis();
        Pin(double lat, double lng, double azimuth) { this.lat = lat; this.lng = lng; this.azimuth = azimuth; }
    }

    static final class Chat {
        final String id = UUID.randomUUID().toString(), starter, opposer;
        final long created = System.currentTimeMillis();
        long updated = created;
        final Map<String, Long> removedBefore = new HashMap<>();
        final Set<String> leftBy = new HashSet<>();
        Chat(String starter, String opposer) { this.starter = starter; this.opposer = opposer; }
        String other(String userId) { return userId.equals(starter) ? opposer : starter; }
        boolean has(String userId) { return userId.equals(starter) || userId.equals(opposer); }
    }

    static final class Message {
        final String id = UUID.randomUUID().toString(), chatId, senderId;
        String fileUrl;
        final long created = System.currentTimeMillis();
        boolean isNew = true, isRead;
        Message(String chatId, String senderId) { this.chatId = chatId; this.senderId = senderId; }
    }

    // The state, guarded by the class lock (see Server.serve).
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>(), resetLinks = new HashMap<>();
    static final Map<String, Reset> resets = new HashMap<>();
    static final Map<String, Pin> pins = new LinkedHashMap<>();
    static final Map<String, Chat> chats = new LinkedHashMap<>();
    static final Map<String, Message> messages = new LinkedHashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final List<JSONObject> suggestions = new ArrayList<>(), places = new ArrayList<>();
    /** Text search pages {query, offset}; Twitter request tokens {secret, callback, verifier, screen name}; access tokens {secret, screen name}. */
    static final Map<String, String[]> placePages = new HashMap<>(), twitterRequests = new HashMap<>(), twitterAccess = new HashMap<>();
    static String lastResetLink;
    private static boolean started;

    private StandInServer() {}

    /** Starts both listeners once per JVM (daemon threads); later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        JSONArray data = new JSONObject(Files.readString(Path.of("stubs/places.json"))).getJSONArray("places");
        for (int i = 0; i < data.length(); i++) {
            JSONObject place = data.getJSONObject(i);
            places.add(place);
            if (place.has("azimuth")) { // a weigh station is also an open truck scale
                Pin scale = new Pin(place.getDouble("lat"), place.getDouble("lng"), place.getDouble("azimuth"));
                scale.type = "1";
                scale.address = join(place.optString("city"), place.optString("stateCode"));
                scale.road = join(place.optString("number"), place.optString("route"));
                scale.options = new ArrayList<>(List.of("9", direction(scale.azimuth)));
                pins.put(scale.id, scale);
            }
        }
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stub.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        Server secure = new Server(443);
        secure.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keys), null);
        secure.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        new Server(80).start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        started = true;
        System.out.println("Stand-in server listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    /** The start command: serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Registered in surefire's configuration: starts the server once per test JVM, outside Robolectric's sandbox. */
    public static class Listener extends RunListener {
        @Override
        public void testRunStarted(Description description) throws Exception {
            start();
        }
    }

    // ---- the handler table ----

    static final List<Route> ROUTES = List.of(
            // Sign-in family (app key only)
            route("POST", "/api/Users/SignIn", Auth.APP, StandInServer::signIn),
            route("POST", "/api/Users/SignUp", Auth.APP, StandInServer::signUp),
            route("POST", "/api/Users/FacebookSignIn", Auth.APP, c -> socialSignIn(c, false)),
            route("POST", "/api/Users/TwitterSignIn", Auth.APP, c -> socialSignIn(c, true)),
            route("GET", "/api/Users/RecoverPassword", Auth.APP, StandInServer::recoverPassword),
            route("PUT", "/api/Users/Password", Auth.APP, StandInServer::changePassword),
            // The signed-in user
            route("GET", "/api/Users/Current", Auth.USER, c -> json(userJson(c.user, c.user, false))),
            route("PUT", "/api/Users/PushNotificationId", Auth.USER, c -> {
                c.user.deviceToken = required(c.value().toString(), "push notification id");
                return ok();
            }),
            route("PUT", "/api/Users/Position", Auth.USER, StandInServer::position),
            route("GET", "/api/Users/Settings", Auth.USER, c -> json(settingsJson(c.user))),
            route("PUT", "/api/Users/Settings", Auth.USER, StandInServer::changeSettings),
            route("GET", "/api/Users/NotificationSettings", Auth.USER, StandInServer::notificationSettings),
            route("POST", "/api/Users/NotificationSettings", Auth.USER, StandInServer::changeNotificationSettings),
            route("POST", "/api/Users/ProfilePicture", Auth.USER, c -> {
                String name = required(c.param("imageName"), "imageName");
                check(name.matches("\\w+"), 400, "No default avatar named " + name);
                c.user.photo = name;
                return ok();
            }),
            route("PUT", "/api/Users/ProfilePicture", Auth.USER, StandInServer::uploadPicture),
            route("PUT", "/api/Users/NickName", Auth.USER, c -> {
                String nickname = required(c.param("nickName"), "nickName");
                check(nickname.equalsIgnoreCase(c.user.nickname) || !nicknameTaken(nickname), 409, "Nickname " + nickname + " is already taken");
                c.user.nickname = nickname;
                return ok();
            }),
            route("POST", "/api/Users/WhoIsHere", Auth.USER, StandInServer::whoIsHere),
            route("GET", "/api/Users/([^/]+)", Auth.USER, c -> json(userJson(other(c, c.arg(1)), c.user, false))),
            // Friendship and blocking
            route("GET", "/api/Friendship/Search", Auth.USER, c ->
                    json(usersJson(c.user, u -> u != c.user && matches(u, c.param("keyword"))))),
            route("GET", "/api/Friendship/Friends", Auth.USER, c ->
                    json(usersJson(c.user, u -> c.user.friends.contains(u.id) && matches(u, c.param("keyword"))))),
            route("GET", "/api/Friendship/Requests", Auth.USER, c -> json(usersJson(c.user,
                    u -> u.requestsTo.contains(c.user.id) || c.user.requestsTo.contains(u.id)))),
            route("GET", "/api/Friendship/Blocked", Auth.USER, c -> json(usersJson(c.user, u -> c.user.blocked.contains(u.id)))),
            route("POST", "/api/Friendship/Send/([^/]+)", Auth.USER, StandInServer::sendFriendship),
            route("POST", "/api/Friendship/Accept/([^/]+)", Auth.USER, c -> {
                User from = other(c, c.arg(1));
                check(from.requestsTo.remove(c.user.id), 404, "No friendship request from " + from.id);
                from.friends.add(c.user.id);
                c.user.friends.add(from.id);
                return ok();
            }),
            route("POST", "/api/Friendship/Decline/([^/]+)", Auth.USER, c -> {
                User user = other(c, c.arg(1));
                check(user.requestsTo.remove(c.user.id) | c.user.requestsTo.remove(user.id), 404, "No friendship request with " + user.id);
                return ok();
            }),
            route("DELETE", "/api/Friendship/Delete/([^/]+)", Auth.USER, c -> {
                User friend = other(c, c.arg(1));
                check(friend.friends.remove(c.user.id) & c.user.friends.remove(friend.id), 404, "Not friends with " + friend.id);
                return ok();
            }),
            route("POST", "/api/Friendship/ToggleBlock/([^/]+)", Auth.USER, c -> {
                User user = other(c, c.arg(1));
                boolean blocked = !c.user.blocked.remove(user.id);
                if (blocked) {
                    c.user.blocked.add(user.id);
                }
                return json(blocked);
            }),
            // Pins, scales and favourites
            route("GET", "/api/Pin/ByPosition", Auth.USER, StandInServer::pinsByPosition),
            route("GET", "/api/Pin/Scales", Auth.USER, c -> json(pinsJson(c.user, p -> p.type.equals("1")))),
            route("POST", "/api/Pin/Create", Auth.USER, StandInServer::createPin),
            route("GET", "/api/Favorite/List", Auth.USER, c -> json(pinsJson(c.user, p -> c.user.favorites.contains(p.id)))),
            route("POST", "/api/Favorite/Add/([^/]+)", Auth.USER, c -> {
                check(pins.containsKey(c.arg(1)), 404, "No scale " + c.arg(1));
                c.user.favorites.add(c.arg(1));
                return ok();
            }),
            route("DELETE", "/api/Favorite/Delete/([^/]+)", Auth.USER, c -> {
                check(c.user.favorites.remove(c.arg(1)), 404, "Scale " + c.arg(1) + " is not a favorite");
                return ok();
            }),
            // Chats and voice messages
            route("POST", "/api/Chat/Create", Auth.USER, StandInServer::createChat),
            route("GET", "/api/Chat/Active", Auth.USER, c -> {
                JSONArray list = new JSONArray();
                for (Chat chat : chats.values()) {
                    if (chat.has(c.user.id) && !chat.leftBy.contains(c.user.id)) {
                        list.put(chatJson(chat, c.user));
                    }
                }
                return json(list);
            }),
            route("POST", "/api/Chat/Leave/([^/]+)", Auth.USER, c -> {
                Chat chat = chat(c, c.arg(1));
                chat.leftBy.add(c.user.id);
                chat.removedBefore.put(c.user.id, System.currentTimeMillis());
                return ok();
            }),
            route("GET", "/api/Chat/([^/]+)", Auth.USER, c -> json(chatJson(chat(c, c.arg(1)), c.user))),
            route("GET", "/api/Message/History", Auth.USER, c -> {
                Chat chat = chat(c, required(c.param("chatId"), "chatId"));
                return json(new JSONObject().put("Result", messagesJson(c.user, m -> m.chatId.equals(chat.id)))
                        .put("MessagesRemovedBeforeDate", date(chat.removedBefore.getOrDefault(c.user.id, chat.created), true)));
            }),
            route("GET", "/api/Message/New", Auth.USER, c -> json(messagesJson(c.user, m -> m.isNew
                    && !m.senderId.equals(c.user.id) && (c.param("chatId") == null || m.chatId.equals(c.param("chatId")))))),
            route("PUT", "/api/Message/Confirm/([^/]+)", Auth.USER, c -> {
                received(c, c.arg(1)).isNew = false;
                return ok();
            }),
            route("PUT", "/api/Message/MarkRead", Auth.USER, c -> {
                received(c, required(c.param("messageId"), "messageId")).isRead = true;
                return ok();
            }),
            route("POST", "/api/Message/Create", Auth.USER, StandInServer::createMessage),
            route("POST", "/api/Message/Delete", Auth.USER, c -> {
                JSONArray ids = c.array();
                for (int i = 0; i < ids.length(); i++) {
                    Message message = messages.get(ids.getString(i));
                    if (message != null && chats.get(message.chatId).has(c.user.id)) { // unknown ids are skipped
                        c.user.deletedMessages.add(message.id);
                    }
                }
                return ok();
            }),
            route("POST", "/api/Suggestion/Create", Auth.USER, c -> {
                JSONObject body = c.object();
                required(body.optString("Subject"), "Subject");
                required(body.optString("Message"), "Message");
                suggestions.add(body.put("UserId", c.user.id));
                System.out.println("Stand-in: suggestion from " + c.user.email + ": " + body);
                return ok();
            }),
            // Files it gives out (no headers needed)
            route("GET", "/Content/Avatars/(thumb/)?(\\w+\\.png)", Auth.NONE, c -> { // the default avatars are the app's own pictures
                Path picture = Path.of("src/main/res/drawable", c.arg(2));
                check(Files.exists(picture), 404, "No avatar " + c.arg(2));
                return answer(200, "OK", "image/png", Files.readAllBytes(picture));
            }),
            route("GET", "(/files/.+|/Content/Photos/.+)", Auth.NONE, c -> {
                byte[] data = files.get(c.arg(1));
                check(data != null, 404, "No file " + c.arg(1));
                return answer(200, "OK", getMimeTypeForFile(c.arg(1)), data);
            }),
            route("GET", "/stub/ResetLink", Auth.NONE, c -> {
                String link = c.param("email") == null ? lastResetLink : resetLinks.get(c.param("email").toLowerCase(Locale.US));
                check(link != null, 404, "No reset link");
                return text(link);
            }),
            // Google
            route("GET", "/maps/api/geocode/json", Auth.NONE, StandInServer::geocode),
            route("GET", "/maps/api/place/textsearch/json", Auth.NONE, StandInServer::textSearch),
            // Twitter's OAuth, as twitter4j calls it (no signature is checked)
            route("POST", "/oauth/request_token", Auth.NONE, c -> {
                String token = random(), secret = random();
                twitterRequests.put(token, new String[]{secret, c.oauth().getOrDefault("oauth_callback", "oob"), null, null});
                return text("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }),
            route("GET", "/oauth/authorize", Auth.NONE, StandInServer::twitterAuthorize),
            route("POST", "/oauth/access_token", Auth.NONE, c -> {
                Map<String, String> oauth = c.oauth();
                String[] request = twitterRequests.get(oauth.get("oauth_token"));
                check(request != null && request[2] != null && request[2].equals(oauth.get("oauth_verifier")), 401,
                        "Invalid request token or verifier");
                twitterRequests.remove(oauth.get("oauth_token"));
                String token = random(), secret = random();
                twitterAccess.put(token, new String[]{secret, request[3]});
                return text("oauth_token=" + token + "&oauth_token_secret=" + secret
                        + "&user_id=" + (Math.abs((long) request[3].hashCode()) + 1) + "&screen_name=" + request[3]);
            }));

    static Route route(String method, String path, Auth auth, Handler handler) {
        return new Route(Method.valueOf(method), Pattern.compile(path), auth, handler);
    }

    /** One listener; all of them share the handler table and the state. */
    static final class Server extends NanoHTTPD {
        Server(int port) { super("127.0.0.1", port); }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri().replaceAll("/{2,}", "/");
            try {
                String length = session.getHeaders().get("content-length");
                byte[] body = length == null ? new byte[0] : session.getInputStream().readNBytes(Integer.parseInt(length.trim()));
                synchronized (StandInServer.class) {
                    for (Route route : ROUTES) {
                        Matcher matcher = route.path.matcher(path);
                        if (route.method == session.getMethod() && matcher.matches()) {
                            return route.handler.handle(new Call(session, matcher, body, route.auth));
                        }
                    }
                }
                throw new Failure(404, "No " + session.getMethod() + " " + path);
            } catch (Failure failure) {
                return answer(failure.code, failure.getMessage(), "text/plain; charset=utf-8", failure.getMessage().getBytes(UTF_8));
            } catch (Exception e) {
                String reason = "Bad request: " + e.getMessage();
                return answer(400, reason, "text/plain; charset=utf-8", reason.getBytes(UTF_8));
            }
        }

        /** Always Content-Length, never chunked or gzipped: the app's HTTP/1.0 client and its Upload queue need that. */
        @Override
        protected boolean useGzipWhenAccepted(Response response) {
            return false;
        }
    }

    /** One request: the path's groups, the parameters, the body and the signed-in user. */
    static final class Call {
        final IHTTPSession session;
        final Matcher matcher;
        final byte[] body;
        User user;

        Call(IHTTPSession session, Matcher matcher, byte[] body, Auth auth) throws Failure {
            this.session = session;
            this.matcher = matcher;
            this.body = body;
            check(auth == Auth.NONE || !header("x-authorization").isEmpty(), 401, "Missing application key");
            if (auth == Auth.USER) {
                user = users.get(tokens.get(token()));
                check(user != null, 401, "Invalid or expired token");
                user.seen = System.currentTimeMillis();
            }
        }

        String header(String name) {
            String value = session.getHeaders().get(name);
            return value == null ? "" : value.trim();
        }
        /** The token from Authorization, with or without a "Bearer "/"Token " prefix. */
        String token() { return header("authorization").replaceFirst("^(?i)(Bearer|Token) +", ""); }
        String arg(int group) { return matcher.group(group); }
        String param(String name) {
            List<String> values = session.getParameters().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
        String text() { return new String(body, UTF_8).trim(); }
        JSONObject object() throws Exception { return new JSONObject(text()); }
        JSONArray array() throws Exception { return new JSONArray(text()); }
        Object value() throws Exception { return new JSONTokener(text()).nextValue(); }

        /** OAuth parameters from the Authorization header and the form body together. */
        Map<String, String> oauth() {
            Map<String, String> result = new HashMap<>();
            Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header("authorization"));
            while (pair.find()) {
                result.put(pair.group(1), URLDecoder.decode(pair.group(2), UTF_8));
            }
            for (String field : text().split("&")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2) {
                    result.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
                }
            }
            return result;
        }

        /** The one file part of a multipart upload (boundary from Content-Type; no part headers needed). */
        Upload upload() throws Failure {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("content-type"));
            String raw = new String(body, ISO_8859_1);
            int start = raw.indexOf("\r\n\r\n");
            check(boundary.find() && start >= 0, 400, "Expected a multipart upload");
            int end = raw.indexOf("\r\n--" + boundary.group(1), start);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(raw.substring(0, start));
            return new Upload(name.find() ? name.group(1) : "upload", Arrays.copyOfRange(body, start + 4, end < 0 ? body.length : end));
        }
    }

    // ---- sign-in, sign-up and password ----

    static Response signIn(Call c) throws Exception {
        JSONObject body = c.object();
        String login = body.optString("EmailOrNickName").trim();
        User user = findUser(u -> login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.nickname));
        check(user != null, 404, "No account " + login);
        check(user.password != null && user.password.equals(body.optString("Password")), 401, "Wrong password");
        return signedIn(user);
    }

    static Response signUp(Call c) throws Exception {
        JSONObject body = c.object();
        String nickname = required(body.optString("NickName"), "NickName"), email = required(body.optString("Email"), "Email");
        String password = required(body.optString("Password"), "Password");
        check(findUser(u -> email.equalsIgnoreCase(u.email)) == null, 409, "Email " + email + " is already registered");
        check(!nicknameTaken(nickname), 409, "Nickname " + nickname + " is already taken");
        User user = newUser(email, nickname);
        user.password = password;
        user.deviceToken = body.optString("DeviceToken");
        return signedIn(user);
    }

    /**
     * Facebook: the access token stands for the account, whose e-mail stays hidden (418 until one
     * is given). Twitter: the access token must be one that the OAuth stand-in gave out, and
     * Twitter gives no e-mail (403 until one is given). A new account's e-mail must be free (409).
     */
    static Response socialSignIn(Call c, boolean twitter) throws Exception {
        JSONObject body = c.object();
        String token = body.optString("AccessToken"), email = body.isNull("Email") ? "" : body.optString("Email").trim();
        String[] access = twitter ? twitterAccess.get(token) : new String[]{"", token};
        check(twitter ? access != null && access[0].equals(body.optString("AccessTokenSecret")) : !token.isEmpty(), 400,
                "Invalid " + (twitter ? "Twitter" : "Facebook") + " access token");
        String account = access[1];
        User user = findUser(u -> account.equals(twitter ? u.twitter : u.facebook));
        if (user == null) {
            check(!email.isEmpty() || twitter, 418, "The Facebook account hides its e-mail");
            check(!email.isEmpty(), 403, "Twitter gives no e-mail: an e-mail is needed");
            check(findUser(u -> email.equalsIgnoreCase(u.email)) == null, 409, "Email " + email + " is already registered");
            String base = twitter ? account : email.replaceFirst("@.*", ""), nickname = base;
            for (int i = 2; nicknameTaken(nickname); i++) {
                nickname = base + i;
            }
            user = newUser(email, nickname);
            if (twitter) {
                user.twitter = account;
            } else {
                user.facebook = account;
            }
            user.deviceToken = body.optString("DeviceToken");
        }
        return signedIn(user);
    }

    /** Makes a reset token and the link that the app's manifest takes; prints it instead of mailing it. */
    static Response recoverPassword(Call c) throws Exception {
        String login = required(c.param("email"), "email");
        User user = findUser(u -> login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.nickname));
        check(user != null, 404, "No account " + login);
        String token = random();
        resets.put(token, new Reset(user.id, System.currentTimeMillis() + RESET_MILLIS));
        lastResetLink = RESET_LINK + token;
        resetLinks.put(user.email.toLowerCase(Locale.US), lastResetLink);
        resetLinks.put(user.nickname.toLowerCase(Locale.US), lastResetLink);
        System.out.println("Stand-in: password reset link for " + user.email + ": " + lastResetLink);
        return ok();
    }

    /** Takes the reset token of a recovery link in Authorization; it works once. */
    static Response changePassword(Call c) throws Exception {
        Reset reset = resets.get(c.token());
        check(reset != null && reset.until >= System.currentTimeMillis(), 401, "Link expired");
        users.get(reset.userId).password = required(c.value().toString(), "password");
        resets.remove(c.token());
        return ok();
    }

    // ---- the user's settings ----

    static Response position(Call c) throws Exception {
        JSONObject body = c.object();
        double lat = body.optDouble("Latitude"), lng = body.optDouble("Longitude");
        check(!Double.isNaN(lat) && !Double.isNaN(lng), 400, "Latitude and Longitude are required");
        c.user.lat = lat;
        c.user.lng = lng;
        return ok();
    }

    static JSONObject settingsJson(User u) throws Exception {
        return new JSONObject().put("IsVisibleOnMap", u.visibleOnMap).put("SeeOnlyFriends", u.onlyFriends)
                .put("IsTrafficVisible", u.traffic).put("IsSatteliteMapEnabled", u.satellite)
                .put("IsDisableSleep", u.sleepDisabled).put("DeviceToken", u.deviceToken).put("DeviceTypeShortCode", "1");
    }

    static Response changeSettings(Call c) throws Exception {
        JSONObject body = c.object();
        User u = c.user;
        u.visibleOnMap = body.optBoolean("IsVisibleOnMap", u.visibleOnMap);
        u.onlyFriends = body.optBoolean("SeeOnlyFriends", u.onlyFriends);
        u.traffic = body.optBoolean("IsTrafficVisible", u.traffic);
        u.satellite = body.optBoolean("IsSatteliteMapEnabled", u.satellite);
        u.sleepDisabled = body.optBoolean("IsDisableSleep", u.sleepDisabled);
        u.deviceToken = body.optString("DeviceToken", u.deviceToken);
        return ok();
    }

    static Response notificationSettings(Call c) throws Exception {
        JSONArray list = new JSONArray();
        for (int type = 1; type < TYPE_NAMES.length; type++) {
            list.put(new JSONObject().put("PinTypeId", String.valueOf(type)).put("TypeName", TYPE_NAMES[type])
                    .put("TypeCode", String.valueOf(type)).put("NotificationRadius", c.user.radius[type])
                    .put("IsPushNotificationsEnabled", c.user.push[type]));
        }
        return json(list);
    }

    static Response changeNotificationSettings(Call c) throws Exception {
        JSONArray list = c.array();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            int type = typeCode(item.optString("TypeCode"));
            c.user.radius[type] = item.optInt("NotificationRadius", c.user.radius[type]);
            c.user.push[type] = item.optBoolean("IsPushNotificationsEnabled", c.user.push[type]);
        }
        return ok();
    }

    /** The uploaded picture is served back at the user's new PhotoUrl; the answer is the user, on one line. */
    static Response uploadPicture(Call c) throws Exception {
        Upload upload = c.upload();
        c.user.photo = c.user.id + "-" + random().substring(0, 8) + "." + extension(upload.fileName, "jpg");
        files.put(c.user.photoPath(false), upload.data);
        return json(userJson(c.user, c.user, false));
    }

    // ---- users and friendship ----

    /** The viewer's contacts' e-mails that have an account, split into friends and others (photo paths relative). */
    static Response whoIsHere(Call c) throws Exception {
        Set<String> emails = new HashSet<>();
        JSONArray list = c.array();
        for (int i = 0; i < list.length(); i++) {
            emails.add(list.getString(i).trim().toLowerCase(Locale.US));
        }
        JSONArray friends = new JSONArray(), others = new JSONArray();
        for (User u : users.values()) {
            if (u != c.user && emails.contains(u.email.toLowerCase(Locale.US))) {
                (c.user.friends.contains(u.id) ? friends : others).put(userJson(u, c.user, true));
            }
        }
        return json(new JSONObject().put("AlreadyFriends", friends).put("InviteToFriends", others));
    }

    /** A request to someone who already asked the caller makes them friends at once. */
    static Response sendFriendship(Call c) throws Exception {
        User to = other(c, c.arg(1));
        check(to != c.user, 400, "No friendship with oneself");
        check(!c.user.friends.contains(to.id), 409, "Already friends with " + to.id);
        if (to.requestsTo.remove(c.user.id)) {
            to.friends.add(c.user.id);
            c.user.friends.add(to.id);
        } else {
            c.user.requestsTo.add(to.id);
        }
        return ok();
    }

    /** A user as the viewer sees it, with absolute photo URLs or paths (relative). */
    static JSONObject userJson(User u, User viewer, boolean relative) throws Exception {
        String base = relative ? "" : BASE;
        return new JSONObject().put("Id", u.id).put("Email", u.email).put("NickName", u.nickname)
                .put("PhotoUrl", base + u.photoPath(false)).put("PhotoThumbUrl", base + u.photoPath(true))
                .put("IsFriend", viewer.friends.contains(u.id)).put("IsRequestSentFrom", u.requestsTo.contains(viewer.id))
                .put("IsRequestSentTo", viewer.requestsTo.contains(u.id)).put("IsBlocked", viewer.blocked.contains(u.id))
                .put("IsActive", u.active()).put("Position", positionJson(u, viewer));
    }

    /** Where a user is, when known, shown on the map and not hidden from the viewer by a block. */
    static Object positionJson(User u, User viewer) throws Exception {
        boolean shown = !Double.isNaN(u.lat) && (u == viewer || u.visibleOnMap && !u.blocked.contains(viewer.id));
        return shown ? new JSONObject().put("Latitude", u.lat).put("Longitude", u.lng) : JSONObject.NULL;
    }

    static JSONArray usersJson(User viewer, Predicate<User> filter) throws Exception {
        JSONArray list = new JSONArray();
        for (User u : users.values()) {
            if (filter.test(u)) {
                list.put(userJson(u, viewer, false));
            }
        }
        return list;
    }

    static boolean matches(User u, String keyword) {
        String word = keyword == null ? "" : keyword.trim().toLowerCase(Locale.US);
        return u.nickname.toLowerCase(Locale.US).contains(word) || u.email.toLowerCase(Locale.US).contains(word);
    }

    // ---- pins ----

    /** Pins within radius miles; with includeUsers, the other active users there whom the caller may see. */
    static Response pinsByPosition(Call c) throws Exception {
        double lat = Double.parseDouble(required(c.param("latitude"), "latitude"));
        double lng = Double.parseDouble(required(c.param("longitude"), "longitude"));
        double radius = Double.parseDouble(required(c.param("radius"), "radius"));
        JSONArray found = new JSONArray(), near = new JSONArray();
        for (Pin pin : pins.values()) {
            double miles = miles(lat, lng, pin.lat, pin.lng);
            if (miles <= radius) {
                found.put(pinJson(pin, c.user, miles));
            }
        }
        boolean includeUsers = "true".equals(c.param("includeUsers")), onlyFriends = "true".equals(c.param("showOnlyFriends"));
        for (User u : users.values()) {
            if (includeUsers && u != c.user && u.active() && positionJson(u, c.user) != JSONObject.NULL && !c.user.blocked.contains(u.id)
                    && (!onlyFriends || c.user.friends.contains(u.id)) && miles(lat, lng, u.lat, u.lng) <= radius) {
                near.put(userJson(u, c.user, false));
            }
        }
        return json(new JSONObject().put("Pins", found).put("Users", near));
    }

    /**
     * A pin with an Id updates that pin; a new pin close to one of the same type updates that one
     * too (IsCreated false). A scale without a direction gets one from its azimuth;
     * a scale's state comes before its direction, where the app's readers look for it.
     */
    static Response createPin(Call c) throws Exception {
        JSONObject body = c.object();
        String type = String.valueOf(typeCode(body.optString("TypeCode")));
        double lat = body.optDouble("Latitude"), lng = body.optDouble("Longitude"), azimuth = body.optDouble("Azimuth", Double.NaN);
        check(!Double.isNaN(lat) && !Double.isNaN(lng), 400, "Latitude and Longitude are required");
        List<String> options = new ArrayList<>();
        JSONArray given = body.optJSONArray("Options");
        for (int i = 0; given != null && i < given.length(); i++) {
            String option = given.getString(i);
            check(option.matches("[3-9]|1\\d|2[0-3]"), 400, "Unknown option " + option);
            options.add(option);
        }
        Pin pin = body.isNull("Id") ? pins.values().stream()
                .filter(p -> p.type.equals(type) && miles(lat, lng, p.lat, p.lng) <= MERGE_MILES).findFirst().orElse(null)
                : pins.get(body.optString("Id"));
        check(body.isNull("Id") || pin != null, 404, "No pin " + body.optString("Id"));
        boolean created = pin == null;
        if (created) {
            pin = new Pin(lat, lng, azimuth);
            pin.creator = c.user.id;
            pins.put(pin.id, pin);
        }
        if (type.equals("1") && options.stream().noneMatch(o -> o.matches(DIRECTIONS))) {
            options.add(direction(Double.isNaN(azimuth) ? pin.azimuth : azimuth));
        }
        options.sort(Comparator.comparing(option -> option.matches(DIRECTIONS))); // a scale's open/closed state before its direction
        pin.type = type;
        pin.options = options;
        pin.address = body.optString("Address", pin.address);
        pin.road = body.optString("RoadInfo", pin.road);
        pin.updater = c.user.id;
        pin.updated = System.currentTimeMillis();
        return json(new JSONObject().put("PinId", pin.id).put("IsCreated", created));
    }

    static JSONObject pinJson(Pin p, User viewer, double miles) throws Exception {
        return new JSONObject().put("Id", p.id).put("Latitude", p.lat).put("Longitude", p.lng).put("TypeCode", p.type)
                .put("IsActive", true).put("CreatorId", orNull(p.creator)).put("UpdaterId", orNull(p.updater))
                .put("UpdateDateTime", date(p.updated, false)).put("Address", p.address).put("RoadInfo", p.road)
                .put("Azimuth", Double.isNaN(p.azimuth) ? JSONObject.NULL : p.azimuth).put("Distance", miles)
                .put("IsFavorite", viewer.favorites.contains(p.id)).put("Options", new JSONArray(p.options));
    }

    static JSONArray pinsJson(User viewer, Predicate<Pin> filter) throws Exception {
        JSONArray list = new JSONArray();
        for (Pin pin : pins.values()) {
            if (filter.test(pin)) {
                list.put(pinJson(pin, viewer, 0));
            }
        }
        return list;
    }

    /** The scale direction option for an azimuth: 19 N, 22 E, 21 S, 20 W, 23 unknown. */
    static String direction(double azimuth) {
        double a = (azimuth % 360 + 360) % 360;
        return Double.isNaN(a) ? "23" : a >= 315 || a < 45 ? "19" : a < 135 ? "22" : a < 225 ? "21" : "20";
    }

    static int typeCode(String code) throws Failure {
        check(code.matches("[1-9]"), 400, "Unknown pin type " + code);
        return Integer.parseInt(code);
    }

    // ---- chats and messages ----

    /** One chat per pair of users: asking again gives the same chat back, shown again to one who left it. */
    static Response createChat(Call c) throws Exception {
        JSONArray members = c.array();
        check(members.length() > 0, 400, "A chat member is needed");
        User with = other(c, members.getString(0));
        check(with != c.user, 400, "No chat with oneself");
        Chat chat = chats.values().stream().filter(ch -> ch.has(c.user.id) && ch.has(with.id)).findFirst().orElse(null);
        if (chat == null) {
            chat = new Chat(c.user.id, with.id);
            chats.put(chat.id, chat);
        }
        chat.leftBy.remove(c.user.id);
        return json(chatJson(chat, c.user));
    }

    /** Keeps the uploaded voice file, served back at the message's FileUrl; the answer is one line. */
    static Response createMessage(Call c) throws Exception {
        Chat chat = chat(c, required(c.param("chatId"), "chatId"));
        Upload upload = c.upload();
        Message message = new Message(chat.id, c.user.id);
        String path = "/files/" + message.id + "." + extension(upload.fileName, "wav");
        files.put(path, upload.data);
        message.fileUrl = BASE + path;
        messages.put(message.id, message);
        chat.updated = message.created;
        chat.leftBy.clear();
        return json(messageJson(message, c.user));
    }

    static JSONObject chatJson(Chat chat, User viewer) throws Exception {
        User other = users.get(chat.other(viewer.id));
        long fresh = 0, unread = 0;
        for (Message m : visibleMessages(viewer, m -> m.chatId.equals(chat.id) && !m.senderId.equals(viewer.id))) {
            fresh += m.isNew ? 1 : 0;
            unread += m.isRead ? 0 : 1;
        }
        return new JSONObject().put("ChatId", chat.id).put("StarterId", chat.starter).put("OpposerId", other.id)
                .put("Email", other.email).put("OpposerNickName", other.nickname)
                .put("PhotoUrl", BASE + other.photoPath(false)).put("PhotoThumbUrl", BASE + other.photoPath(true))
                .put("IsFriend", viewer.friends.contains(other.id)).put("IsRequestSentFrom", other.requestsTo.contains(viewer.id))
                .put("IsRequestSentTo", viewer.requestsTo.contains(other.id)).put("Position", positionJson(other, viewer))
                .put("OpposerIsActive", other.active()).put("IsBlocked", viewer.blocked.contains(other.id))
                .put("TimePassed", (System.currentTimeMillis() - chat.updated) / 60000)
                .put("NewMessagesCount", fresh).put("UnreadMessagesCount", unread);
    }

    /** Messages of the viewer's chats that the viewer has neither deleted nor left behind. */
    static List<Message> visibleMessages(User viewer, Predicate<Message> filter) {
        return messages.values().stream().filter(m -> {
            Chat chat = chats.get(m.chatId);
            return chat.has(viewer.id) && !viewer.deletedMessages.contains(m.id)
                    && m.created >= chat.removedBefore.getOrDefault(viewer.id, 0L) && filter.test(m);
        }).collect(Collectors.toList());
    }

    static JSONArray messagesJson(User viewer, Predicate<Message> filter) throws Exception {
        JSONArray list = new JSONArray();
        for (Message m : visibleMessages(viewer, filter)) {
            list.put(messageJson(m, viewer));
        }
        return list;
    }

    /** The sender sees its own message as delivered; IsRead tells whether the other one heard it. */
    static JSONObject messageJson(Message m, User viewer) throws Exception {
        return new JSONObject().put("Id", m.id).put("ChatId", m.chatId).put("SenderId", m.senderId).put("FileUrl", m.fileUrl)
                .put("CreateDateTime", date(m.created, false)).put("IsNew", m.isNew && !m.senderId.equals(viewer.id))
                .put("IsRead", m.isRead);
    }

    static Chat chat(Call c, String id) throws Failure {
        Chat chat = chats.get(id);
        check(chat != null && chat.has(c.user.id), 404, "No chat " + id);
        return chat;
    }

    /** A message sent to the caller. */
    static Message received(Call c, String id) throws Failure {
        Message message = messages.get(id);
        check(message != null && !message.senderId.equals(c.user.id) && chats.get(message.chatId).has(c.user.id), 404,
                "No message " + id);
        return message;
    }

    // ---- Google ----

    /** Reverse geocoding: the place nearest to latlng, in Google's result shape. */
    static Response geocode(Call c) throws Exception {
        // Only latlng is read here: the key and Google's other parameters, such as language or
        // result_type, are ignored, and the answer holds at most one result, where Google's
        // reverse geocoding lists several, from the street address up to the country.
        String[] latlng = String.valueOf(c.param("latlng")).split(",");
        if (latlng.length != 2) {
            return json(new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST"));
        }
        double lat = Double.parseDouble(latlng[0].trim()), lng = Double.parseDouble(latlng[1].trim());
        JSONArray results = new JSONArray();
        // The nearest place in the list wins however far away it is, so ZERO_RESULTS comes only
        // when the list is empty; Google answers ZERO_RESULTS for a point with no address near it,
        // such as a remote spot.
        places.stream().min((a, b) -> Double.compare(miles(lat, lng, a.optDouble("lat"), a.optDouble("lng")),
                miles(lat, lng, b.optDouble("lat"), b.optDouble("lng")))).ifPresent(results::put);
        if (results.length() == 0) {
            return json(new JSONObject().put("results", results).put("status", "ZERO_RESULTS"));
        }
        JSONObject nearest = results.getJSONObject(0);
        String[][] parts = {{"number", "number", "street_number"}, {"route", "route", "route"}, {"city", "city", "locality"},
                {"county", "county", "administrative_area_level_2"}, {"state", "stateCode", "administrative_area_level_1"},
                {"country", "countryCode", "country"}};
        JSONArray components = new JSONArray();
        for (String[] part : parts) {
            if (!nearest.optString(part[0]).isEmpty()) {
                components.put(new JSONObject().put("long_name", nearest.optString(part[0]))
                        .put("short_name", nearest.optString(part[1])).put("types", new JSONArray().put(part[2]).put("political")));
            }
        }
        results.put(0, placeJson(nearest).put("address_components", components));
        return json(new JSONObject().put("results", results).put("status", "OK"));
    }

    /** Text search: places whose name or types hold every word of the query, a page at a time (next_page_token). */
    static Response textSearch(Call c) throws Exception {
        String token = c.param("pagetoken");
        // A page token from this server can be used at once and is removed when used; a
        // next_page_token from Google becomes valid only after a short delay and gives
        // INVALID_REQUEST if asked for too soon.
        String[] page = token == null ? new String[]{required(c.param("query"), "query"), "0"} : placePages.remove(token);
        if (page == null) {
            return json(new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST"));
        }
        int from = Integer.parseInt(page[1]);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places) {
            String text = (place.optString("name") + " " + place.optJSONArray("types").join(" ").replace('_', ' ')).toLowerCase(Locale.US);
            // A place matches only when every word of the query is a substring of its name or its
            // types, with underscores read as spaces, and matches keep the list's order; Google's
            // text search ranks places by relevance instead of asking for literal substrings.
            if (Arrays.stream(page[0].toLowerCase(Locale.US).split("\\s+")).allMatch(text::contains)) {
                found.add(place);
            }
        }
        JSONArray results = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + PLACES_PAGE); i++) {
            results.put(placeJson(found.get(i)));
        }
        JSONObject answer = new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        if (found.size() > from + PLACES_PAGE) {
            String next = random();
            placePages.put(next, new String[]{page[0], String.valueOf(from + PLACES_PAGE)});
            answer.put("next_page_token", next);
        }
        return json(answer);
    }

    static JSONObject placeJson(JSONObject place) throws Exception {
        String street = (place.optString("number") + " " + place.optString("route")).trim();
        String address = List.of(street, place.optString("city"), place.optString("stateCode"), place.optString("country"))
                .stream().filter(s -> !s.isEmpty()).collect(Collectors.joining(", "));
        // Only name, formatted_address, geometry.location, place_id and types are filled in, and
        // place_id is "place-" plus the place's index in the list (the first place is "place-0"),
        // unlike Google's opaque ids and fuller results.
        return new JSONObject().put("name", place.optString("name")).put("formatted_address", address)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.optDouble("lat"))
                        .put("lng", place.optDouble("lng"))))
                .put("place_id", "place-" + places.indexOf(place)).put("types", place.optJSONArray("types"));
    }

    // ---- Twitter's sign-in page ----

    /**
     * Without a screen name it shows a sign-in form; with one it approves the request token and
     * redirects to the app's callback with a verifier, as Twitter does.
     */
    static Response twitterAuthorize(Call c) throws Exception {
        String token = required(c.param("oauth_token"), "oauth_token"), screenName = c.param("screen_name");
        String[] request = twitterRequests.get(token);
        check(request != null, 401, "Invalid request token");
        // The form asks only for a screen name, and any name of word characters is approved at
        // once without a password or an existing account, where Twitter's page signs in a real
        // account before it approves the request token.
        if (screenName == null || !screenName.matches("\\w+")) {
            return answer(200, "OK", "text/html; charset=utf-8", ("<html><body><form action=\"/oauth/authorize\">"
                    + "<p>Sign in to Twitter (stand-in)</p><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                    + "<input name=\"screen_name\" placeholder=\"Screen name\"> <button type=\"submit\">Authorize app</button>"
                    + "</form></body></html>").getBytes(UTF_8));
        }
        request[2] = random();
        request[3] = screenName;
        String callback = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token="
                + URLEncoder.encode(token, UTF_8) + "&oauth_verifier=" + request[2];
        Response redirect = answer(302, "Found", "text/html; charset=utf-8", ("<a href=\"" + callback + "\">Back to the app</a>").getBytes(UTF_8));
        redirect.addHeader("Location", callback);
        return redirect;
    }

    // ---- helpers ----

    static void check(boolean condition, int code, String reason) throws Failure {
        if (!condition) {
            throw new Failure(code, reason);
        }
    }

    static Response signedIn(User user) throws Exception {
        String token = random();
        tokens.put(token, user.id);
        user.seen = System.currentTimeMillis();
        return json(new JSONObject().put("SecretToken", token));
    }

    static User newUser(String email, String nickname) {
        User user = new User();
        user.email = email;
        user.nickname = nickname;
        users.put(user.id, user);
        return user;
    }

    static boolean nicknameTaken(String nickname) {
        return findUser(u -> nickname.equalsIgnoreCase(u.nickname)) != null;
    }

    static User findUser(Predicate<User> filter) {
        return users.values().stream().filter(filter).findFirst().orElse(null);
    }

    /** A user named in the path or body. */
    static User other(Call c, String id) throws Failure {
        User user = users.get(id);
        check(user != null, 404, "No user " + id);
        return user;
    }

    static String required(String value, String name) throws Failure {
        check(value != null && !value.trim().isEmpty(), 400, name + " is required");
        return value.trim();
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    /** A date as the app reads it: UTC without a zone, or local time with milliseconds (MessagesRemovedBeforeDate). */
    static String date(long millis, boolean local) {
        SimpleDateFormat format = new SimpleDateFormat(local ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        if (!local) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(millis));
    }

    static String join(String first, String second) {
        return first.isEmpty() ? second : second.isEmpty() ? first : first + ", " + second;
    }

    static String extension(String fileName, String fallback) {
        return fileName.matches(".*\\.\\w+") ? fileName.replaceFirst(".*\\.", "") : fallback;
    }

    static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Response ok() {
        return answer(200, "OK", "application/json; charset=utf-8", new byte[0]);
    }

    static Response json(Object value) {
        return answer(200, "OK", "application/json; charset=utf-8", value.toString().getBytes(UTF_8));
    }

    static Response text(String value) {
        return answer(200, "OK", "text/plain; charset=utf-8", value.getBytes(UTF_8));
    }

    /** A response whose status line carries this server's own reason phrase. */
    static Response answer(int code, String reason, String mime, byte[] data) {
        String phrase = reason.replaceAll("[\\r\\n]+", " ");
        Response.IStatus status = new Response.IStatus() {
            public String getDescription() { return code + " " + phrase; }
            public int getRequestStatus() { return code; }
        };
        return newFixedLengthResponse(status, mime, new ByteArrayInputStream(data), data.length);
    }
}
