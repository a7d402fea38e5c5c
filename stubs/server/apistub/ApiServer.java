// Stands in for the app's web API (the site Host.get() names): the OAuth token endpoint, the
// /api/v1 JSON:API endpoints the app's TowerRepository calls, a form-post upload endpoint that
// plays the object store, and avatar images. It keeps its state in memory, starting from
// seed.json beside this file, and answers only on 127.0.0.1.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    private static final String[] TYPES = {"users", "teams", "subgroups", "members", "invitations", "project_groups",
            "projects", "todolists", "todos", "todos_check_items", "comments", "notifications", "progresses"};
    private static final long MAX_UPLOAD = 20L * 1024 * 1024;

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, JsonObject>> db = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();        // access token -> {user id, expiry ms}
    private final Map<String, String> refreshTokens = new HashMap<>();   // refresh token -> user id
    private final Map<String, String> snsTokens = new HashMap<>();       // sns_bind_token -> WeChat code
    private final Map<String, String> sessions = new HashMap<>();        // web session cookie -> user id
    private final Map<String, JsonObject> pendingUploads = new HashMap<>(); // signed key -> {team, user, name, callback}
    private final Map<String, JsonObject> attachments = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<Object[]> routes = new ArrayList<>();             // {method regex, path pattern, auth, handler}
    private final byte[] ossSecret = new byte[20];
    private final String ossKeyId;

    interface Handler {
        Object handle(Req q) throws Exception;
    }

    /** One request: path groups, body, and the signed-in user for authorised routes. */
    static final class Req {
        HttpExchange ex;
        Matcher m;
        byte[] body;
        JsonObject user;

        String g(int i) {
            return m.group(i);
        }

        String query(String key) {
            return form(ex.getRequestURI().getRawQuery()).get(key);
        }

        Map<String, String> form() {
            return form(new String(body, StandardCharsets.UTF_8));
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? null : new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        static Map<String, String> form(String s) {
            Map<String, String> out = new HashMap<>();
            if (s == null) return out;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                out.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            return out;
        }

        static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- start / stop

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("apistub.port", System.getenv().getOrDefault("APISTUB_PORT", "8080"));
        ApiServer server = start(Integer.parseInt(port.trim()));
        System.out.println("API stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private ApiServer(int port) throws IOException {
        random.nextBytes(ossSecret);
        ossKeyId = "apistub-" + hex(6);
        load(readSeed());
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Drops every change, token and upload, and loads the starting data again. */
    public synchronized void reset() throws IOException {
        for (Map<?, ?> m : Arrays.asList(db, tokens, refreshTokens, snsTokens, sessions, pendingUploads, attachments, files, devices)) {
            m.clear();
        }
        load(readSeed());
    }

    /** Installation ids registered through PUT /api/v1/users/devices/avos/{id} and not deleted. */
    public synchronized Set<String> deviceIds() {
        return new TreeSet<>(devices.keySet());
    }

    // ---------------------------------------------------------------- seed

    private static JsonObject readSeed() throws IOException {
        String path = System.getProperty("apistub.seed");
        if (path != null) return parse(Files.readAllBytes(Paths.get(path)));
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return parse(in.readAllBytes());
        }
        for (String p : new String[]{"stubs/server/apistub/seed.json", "../stubs/server/apistub/seed.json", "apistub/seed.json"}) {
            Path f = Paths.get(p);
            if (Files.isRegularFile(f)) return parse(Files.readAllBytes(f));
        }
        throw new IOException("seed.json not found (class path apistub/seed.json or stubs/server/apistub/seed.json)");
    }

    private static JsonObject parse(byte[] b) {
        return new JsonParser().parse(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void load(JsonObject seed) {
        OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (String type : TYPES) {
            if (!seed.has(type)) continue;
            for (JsonElement el : seed.getAsJsonArray(type)) {
                JsonObject e = el.getAsJsonObject();
                for (String k : new ArrayList<>(e.keySet())) {
                    if (k.endsWith("_in_days")) {
                        e.addProperty(k.replace("_in_days", "_at"), dayAt(LocalDate.now().plusDays(e.get(k).getAsLong())));
                    } else if (k.endsWith("_minutes_ago")) {
                        e.addProperty(k.replace("_minutes_ago", "_at"), now.minusMinutes(e.get(k).getAsLong()).format(ISO));
                    }
                }
                if (e.has("progress")) {
                    JsonObject p = e.remove("progress").getAsJsonObject();
                    e.addProperty("progress_id", s(p, "id"));
                    add("progresses", p);
                }
                add(type, e);
            }
        }
        for (JsonObject t : col("teams").values()) {
            if (t.has("pro_days")) t.addProperty("pro_until", LocalDate.now().plusDays(t.get("pro_days").getAsLong()).toString());
            if (!t.has("is_pro_trial")) t.addProperty("is_pro_trial", false);
        }
        for (JsonObject t : col("todos").values()) {
            t.addProperty("is_completed", t.has("closed_at"));
            if (!t.has("is_active")) t.addProperty("is_active", true);
            if (!t.has("created_at")) t.addProperty("created_at", now.format(ISO));
        }
        for (JsonObject c : col("todos_check_items").values()) c.addProperty("is_completed", c.has("completed_at"));
        for (JsonObject p : col("projects").values()) if (!p.has("is_archived")) p.addProperty("is_archived", false);
    }

    private JsonObject add(String type, JsonObject e) {
        Map<String, JsonObject> c = col(type);
        e.addProperty("num", c.size() + 1);
        c.put(s(e, "id"), e);
        return e;
    }

    // ---------------------------------------------------------------- routes

    private void route(String method, String path, boolean auth, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(path), auth, h});
    }

    private void routes() {
        route("POST", "/oauth/token", false, this::oauth);
        route("GET", "/oauth/token/cookie", true, q -> {
            String c = hex(16);
            sessions.put(c, id(q.user));
            Reply r = new Reply(204, null, new byte[0]);
            r.headers.put("Set-Cookie", "_apistub_session=" + c + "; Path=/; HttpOnly");
            return r;
        });
        route("GET", "/avatars/([^/]+)\\.png", false, q -> {
            if (get("users", q.g(1)) == null && get("invitations", q.g(1)) == null) throw notFound();
            return new Reply(200, "image/png", png(48, q.g(1).hashCode() & 0x7f7f7f | 0x404040));
        });
        route("POST", "/oss/upload", false, this::upload);
        // A file's name may follow its guid, as in the links pages give (…/oss/files/<guid>/<name>).
        route("GET", "/oss/files/([^/]+)(?:/[^/]+)?", false, q -> {
            JsonObject a = attachments.get(q.g(1));
            if (a == null) throw notFound();
            Reply r = new Reply(200, s(a, "content_type"), files.get(q.g(1)));
            r.headers.put("Content-Disposition", "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(s(a, "name"), "UTF-8").replace("+", "%20"));
            return r;
        });

        route("GET", "/api/v1/user", true, q -> docOne("users", q.user, new Doc()));
        route("GET", "/api/v1/teams", true, q -> docList("teams",
                where("teams", t -> myMember(q.user, id(t)) != null), new Doc(), q, false));
        route("GET", "/api/v1/teams/([^/]+)", true, q -> docOne("teams", team(q, q.g(1)), new Doc()));
        route("GET", "/api/v1/teams/([^/]+)/member", true, q -> {
            team(q, q.g(1));
            return docOne("members", myMember(q.user, q.g(1)), new Doc());
        });
        route("GET", "/api/v1/teams/([^/]+)/ga_data", true, q -> {
            team(q, q.g(1));
            Doc d = new Doc();
            d.ga = true;
            return docOne("members", myMember(q.user, q.g(1)), d);
        });
        route("GET", "/api/v1/teams/([^/]+)/(members|invitations)", true, q -> {
            String teamId = id(team(q, q.g(1)));
            return docList(q.g(2), where(q.g(2), m -> teamId.equals(s(m, "team_id"))), new Doc(), q, q.g(2).equals("members"));
        });
        route("GET", "/api/v1/teams/([^/]+)/projects", true, q -> {
            JsonObject me = myMember(q.user, id(team(q, q.g(1))));
            return docList("projects", where("projects", p -> list(p, "member_ids").contains(id(me))), new Doc(), q, false);
        });
        route("POST", "/api/v1/teams/([^/]+)/projects", true, this::postProject);
        route("POST", "/api/v1/teams/([^/]+)/attachments", true, this::signUpload);
        route("GET", "/api/v1/teams/([^/]+)/(notifications|read_notifications|unread_notifications)", true, q -> {
            JsonObject me = myMember(q.user, id(team(q, q.g(1))));
            String kind = q.g(2);
            List<JsonObject> ns = where("notifications", n -> id(me).equals(s(n, "member_id"))
                    && (kind.equals("notifications") || bool(n, "read") == kind.equals("read_notifications")));
            ns.sort(byTime("created_at").reversed());
            return docList("notifications", ns, new Doc(), q, true);
        });
        route("POST", "/api/v1/teams/([^/]+)/notifications/read_all", true, q -> {
            JsonObject me = myMember(q.user, id(team(q, q.g(1))));
            for (JsonObject n : where("notifications", n -> id(me).equals(s(n, "member_id")))) n.addProperty("read", true);
            return null;
        });
        route("GET", "/api/v1/projects/([^/]+)/members", true, q -> {
            JsonObject p = get("projects", q.g(1));
            if (p == null || myMember(q.user, s(p, "team_id")) == null) throw notFound();
            List<String> ids = list(p, "member_ids");
            return docList("members", where("members", m -> ids.contains(id(m))), new Doc(), q, true);
        });
        route("GET", "/api/v1/members/([^/]+)", true, q -> docOne("members", visibleMember(q, q.g(1)), new Doc()));
        route("GET", "/api/v1/members/([^/]+)/(assigned|created)_todos", true, q -> {
            JsonObject m = visibleMember(q, q.g(1));
            String rel = q.g(2).equals("assigned") ? "assignee_id" : "creator_id";
            Doc d = new Doc();
            d.todosOf = id(m);
            d.todoIds = ids(where("todos", t -> id(m).equals(s(t, rel)) && bool(t, "is_active")));
            return docOne("members", m, d);
        });
        route("GET", "/api/v1/members/([^/]+)/(assigned|created)_(completed|uncompleted)_todos", true, this::todoList);
        route("PATCH", "/api/v1/members/todos/([^/]+)/sort", true, this::sortTodo);
        route("GET", "/api/v1/todos/([^/]+)", true, q -> todoDoc(visibleTodo(q, q.g(1))));
        route("PATCH", "/api/v1/todos/([^/]+)", true, q -> {
            JsonObject t = visibleTodo(q, q.g(1)), b = q.json();
            JsonObject in = b.has("todo") && b.get("todo").isJsonObject() ? b.getAsJsonObject("todo") : b;
            if (in.has("content")) t.add("content", in.get("content"));
            if (in.has("desc")) t.add("desc", in.get("desc"));
            if (in.has("due_at")) t.addProperty("due_at", parseDue(s(in, "due_at")));
            return todoDoc(t);
        });
        route("POST|DELETE", "/api/v1/todos/([^/]+)/completion", true, q -> {
            JsonObject t = visibleTodo(q, q.g(1));
            boolean close = q.ex.getRequestMethod().equals("POST");
            t.addProperty("is_completed", close);
            t.addProperty("closed_at", close ? nowIso() : null);
            t.addProperty("closer_id", close ? id(myMember(q.user, teamOfTodo(t))) : null);
            return todoDoc(t);
        });
        route("PATCH|DELETE", "/api/v1/todos/([^/]+)/assignment", true, q -> {
            JsonObject t = visibleTodo(q, q.g(1));
            String to = q.ex.getRequestMethod().equals("DELETE") ? null : s(obj(q.json(), "todos_assignment"), "assignee_id");
            JsonObject m = to == null ? null : get("members", to);
            if (to != null && (m == null || !teamOfTodo(t).equals(s(m, "team_id")))) {
                throw new Fail(422, err("invalid_request", "assignee_id is not a member of this team"));
            }
            if (to != null && !to.equals(s(t, "assignee_id"))) {
                t.addProperty("box", 0);
                t.addProperty("sequence", boxTodos(to, 0, null).size() + 1);
            }
            t.addProperty("assignee_id", to);
            return todoDoc(t);
        });
        route("PATCH", "/api/v1/todos/([^/]+)/due", true, q -> {
            JsonObject t = visibleTodo(q, q.g(1));
            t.addProperty("due_at", parseDue(s(obj(q.json(), "todos_due"), "due_at")));
            return todoDoc(t);
        });
        route("PATCH", "/api/v1/todos/([^/]+)/desc", true, q -> {
            JsonObject t = visibleTodo(q, q.g(1)), b = q.json();
            String desc = b.has("todos_desc") ? s(obj(b, "todos_desc"), "desc") : s(b, "desc");
            t.addProperty("desc", desc == null ? "" : desc);
            return todoDoc(t);
        });
        route("POST", "/api/v1/(todos|todolists|messages|documents|files|calendar_events|answers)/([^/]+)/comments", true,
                this::postComment);
        route("POST|DELETE", "/api/v1/notifications/([^/]+)/read", true, q -> {
            JsonObject n = get("notifications", q.g(1));
            JsonObject m = n == null ? null : get("members", s(n, "member_id"));
            if (m == null || !id(q.user).equals(s(m, "user_id"))) throw notFound();
            n.addProperty("read", q.ex.getRequestMethod().equals("POST"));
            return null;
        });
        route("GET", "/api/v1/unread_notification_counts", true, q -> {
            JsonArray teams = new JsonArray();
            int total = 0;
            for (JsonObject m : where("members", m -> id(q.user).equals(s(m, "user_id")))) {
                int n = where("notifications", x -> id(m).equals(s(x, "member_id")) && !bool(x, "read")).size();
                teams.add(o("team_id", s(m, "team_id"), "count", n));
                total += n;
            }
            return o("total", total, "teams", teams);
        });
        route("PUT|DELETE", "/api/v1/users/devices/avos/([^/]+)", true, q -> {
            JsonObject known = devices.get(q.g(1));
            if (q.ex.getRequestMethod().equals("DELETE")) {
                if (known != null && id(q.user).equals(s(known, "user_id"))) devices.remove(q.g(1));
                return null;
            }
            JsonObject d = obj(q.json(), "users_device").deepCopy();
            d.addProperty("user_id", id(q.user));
            devices.put(q.g(1), d);
            return null;
        });
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            synchronized (this) {
                reply = dispatch(ex, body);
            }
        } catch (Fail f) {
            reply = json(f.status, f.body);
            if (f.status == 401 && "invalid_token".equals(s(f.body, "error"))) {
                reply.headers.put("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, err("server_error", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.status == 204 || reply.body.length == 0;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty) out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Object[] r : routes) {
            Matcher m = ((Pattern) r[1]).matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!ex.getRequestMethod().matches((String) r[0])) continue;
            Req q = new Req();
            q.ex = ex;
            q.m = m;
            q.body = body;
            if ((Boolean) r[2]) q.user = auth(ex);
            Object out = ((Handler) r[3]).handle(q);
            if (out == null) return new Reply(204, null, new byte[0]);
            if (out instanceof Reply) return (Reply) out;
            return json(200, (JsonElement) out);
        }
        throw pathKnown ? new Fail(405, err("method_not_allowed", ex.getRequestMethod())) : notFound();
    }

    private static Reply json(int status, JsonElement e) {
        boolean doc = e.isJsonObject() && e.getAsJsonObject().has("data");
        return new Reply(status, (doc ? "application/vnd.api+json" : "application/json") + "; charset=utf-8",
                GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String token = h == null ? "" : h.replaceFirst("(?i)^bearer\\s+", "").trim();
        Object[] t = tokens.get(token);
        if (t != null && (Long) t[1] < System.currentTimeMillis()) {
            tokens.remove(token);
            t = null;
        }
        if (t == null) throw new Fail(401, err("invalid_token", "The access token is invalid or has expired"));
        return get("users", (String) t[0]);
    }

    // ---------------------------------------------------------------- OAuth

    private Object oauth(Req q) {
        Map<String, String> f = q.form();
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            String uid = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            if (uid == null) throw grantError("invalid_grant", "The refresh token is invalid");
            return issue(get("users", uid));
        }
        if (!setting("x").equals(f.getOrDefault("client_id", "")) || !setting("y").equals(f.getOrDefault("client_secret", ""))) {
            throw grantError("invalid_grant", "Client authentication failed");
        }
        String provider = f.getOrDefault("provider", "");
        if (grant.equals("password")) {
            JsonObject u = checkPassword(f);
            if (s(u, "otp") != null && !s(u, "otp").equals(f.getOrDefault("captcha", "").trim())) {
                throw grantError("otp_required", "Two-factor code required");
            }
            return issue(u);
        }
        if (grant.equals("assertion") && provider.equals("open_wechat")) {
            String code = f.getOrDefault("assertion", "");
            JsonObject u = userByWechat(code);
            if (u != null) return issue(u);
            Fail fail = grantError("user_not_found", "No account is linked to this WeChat user");
            fail.body.addProperty("sns_bind_token", snsToken(code));
            throw fail;
        }
        if (grant.equals("assertion") && provider.equals("sns_bind")) {
            String snsToken = f.getOrDefault("assertion", "");
            String wechat = snsTokens.get(snsToken);
            if (wechat == null) throw grantError("invalid_grant", "The sns_bind_token is invalid");
            String target = f.getOrDefault("target", "");
            JsonObject linked = userByWechat(wechat), u;
            if (target.equals("bind") || target.equals("switch")) {
                u = checkPassword(f);
                if (linked != null && linked != u) throw grantError("user_binded", "This WeChat user is linked to another account");
                if (target.equals("bind") && s(u, "wechat") != null && !wechat.equals(s(u, "wechat"))) {
                    snsTokens.remove(snsToken);
                    Fail fail = grantError("need_switch", "该账号已绑定别的微信");
                    fail.body.addProperty("sns_bind_token", snsToken(wechat));
                    throw fail;
                }
            } else if (target.equals("sign_up")) {
                String nickname = f.getOrDefault("nickname", "").trim(), teamName = f.getOrDefault("team_name", "").trim();
                if (nickname.isEmpty() || teamName.isEmpty()) throw new Fail(400, err("invalid_request", "nickname and team_name are required"));
                if (linked != null) throw grantError("user_binded", "This WeChat user already has an account");
                u = add("users", o("id", "u-" + hex(4), "email", "", "nickname", nickname));
                JsonObject team = add("teams", o("id", "team-" + hex(4), "name", teamName, "is_plus", false, "is_pro_trial", false));
                add("members", o("id", "m-" + hex(4), "team_id", id(team), "user_id", id(u), "role", "owner", "phone", "",
                        "group_ids", a()));
            } else {
                throw new Fail(400, err("invalid_request", "Unknown target " + target));
            }
            u.addProperty("wechat", wechat);
            snsTokens.remove(snsToken);
            return issue(u);
        }
        throw new Fail(400, err("unsupported_grant_type", grant));
    }

    private JsonObject checkPassword(Map<String, String> f) {
        String email = f.getOrDefault("username", "").trim();
        for (JsonObject u : col("users").values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(s(u, "email")) && s(u, "password") != null
                    && s(u, "password").equals(f.get("password"))) {
                return u;
            }
        }
        throw grantError("invalid_grant", "The email or password is incorrect");
    }

    private JsonObject userByWechat(String code) {
        for (JsonObject u : col("users").values()) if (!code.isEmpty() && code.equals(s(u, "wechat"))) return u;
        return null;
    }

    private String snsToken(String wechat) {
        String t = hex(16);
        snsTokens.put(t, wechat);
        return t;
    }

    private JsonObject issue(JsonObject u) {
        long seconds = Long.parseLong(System.getProperty("apistub.tokenSeconds", "7200").trim());
        String access = hex(20), refresh = hex(20);
        tokens.put(access, new Object[]{id(u), System.currentTimeMillis() + seconds * 1000});
        refreshTokens.put(refresh, id(u));
        return o("access_token", access, "token_type", "Bearer", "refresh_token", refresh, "expires_in", seconds,
                "created_at", Instant.now().getEpochSecond());
    }

    private static Fail grantError(String code, String description) {
        return new Fail(401, err(code, description));
    }

    /** Same lookup as the app's ApiSafety stand-in: system property, then environment, else "". */
    private static String setting(String fn) {
        String v = System.getProperty("api.safety." + fn);
        if (v == null) v = System.getenv("API_SAFETY_" + fn.toUpperCase());
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- todos, projects, comments

    private Object todoList(Req q) {
        JsonObject m = visibleMember(q, q.g(1));
        boolean assigned = q.g(2).equals("assigned"), completed = q.g(3).equals("completed");
        String rel = assigned ? "assignee_id" : "creator_id";
        List<JsonObject> ts = where("todos", t -> id(m).equals(s(t, rel)) && bool(t, "is_active") && bool(t, "is_completed") == completed);
        ts.sort(completed ? byTime("closed_at").reversed()
                : assigned ? Comparator.<JsonObject>comparingInt(t -> t.get("box").getAsInt()).thenComparingDouble(t -> t.get("sequence").getAsDouble())
                : byTime("created_at").reversed());
        // Only completed lists come in pages: the app loads further pages of those alone.
        return docList("todos", ts, new Doc(), q, completed);
    }

    /** Moves a todo into a box between two neighbours and renumbers that box 1, 2, 3... */
    private Object sortTodo(Req q) {
        JsonObject t = visibleTodo(q, q.g(1));
        JsonObject b = obj(q.json(), "todos_sort");
        int box = b.has("box") ? b.get("box").getAsInt() : 0;
        String owner = s(t, "assignee_id") != null ? s(t, "assignee_id") : id(myMember(q.user, teamOfTodo(t)));
        List<JsonObject> list = boxTodos(owner, box, id(t));
        List<String> ids = ids(list);
        String prev = s(b, "prev_todo_id"), next = s(b, "next_todo_id");
        int at = prev != null && ids.contains(prev) ? ids.indexOf(prev) + 1
                : next != null && ids.contains(next) ? ids.indexOf(next)
                : prev == null || prev.isEmpty() ? 0 : list.size();
        list.add(at, t);
        t.addProperty("box", box);
        for (int i = 0; i < list.size(); i++) list.get(i).addProperty("sequence", i + 1);
        return null;
    }

    private List<JsonObject> boxTodos(String memberId, int box, String except) {
        List<JsonObject> list = where("todos", x -> memberId.equals(s(x, "assignee_id")) && !bool(x, "is_completed")
                && bool(x, "is_active") && x.get("box").getAsInt() == box && !id(x).equals(except));
        list.sort(Comparator.comparingDouble(x -> x.get("sequence").getAsDouble()));
        return list;
    }

    private Object postProject(Req q) {
        JsonObject team = team(q, q.g(1)), me = myMember(q.user, id(team));
        JsonObject in = obj(q.json(), "project");
        String name = s(in, "name");
        if (name == null || name.trim().isEmpty()) throw new Fail(422, err("invalid_request", "name is required"));
        JsonArray members = new JsonArray();
        members.add(id(me));
        for (String mid : list(in, "member_ids")) {
            JsonObject m = get("members", mid);
            if (m != null && id(team).equals(s(m, "team_id")) && !list(members).contains(mid)) members.add(mid);
        }
        int n = col("projects").size();
        JsonObject p = o("id", "p-" + hex(4), "team_id", id(team), "name", name.trim(), "desc", s(in, "desc") == null ? "" : s(in, "desc"),
                "is_pinned", false, "is_archived", false, "icon_id", n % 25 + 1, "color_id", n % 8 + 1, "group_ids", a(), "member_ids", members);
        return docOne("projects", add("projects", p), new Doc());
    }

    private Object postComment(Req q) {
        String kind = q.g(1), target = kind + "/" + q.g(2);
        JsonObject b = q.json();
        String content = s(obj(b, "comment"), "content");
        if (content == null || content.trim().isEmpty()) throw new Fail(422, err("invalid_request", "content is required"));
        List<JsonObject> atts = new ArrayList<>();
        for (String g : String.valueOf(s(b, "attach_guids") == null ? "" : s(b, "attach_guids")).split(",")) {
            if (g.trim().isEmpty()) continue;
            JsonObject a = attachments.get(g.trim());
            if (a == null || !id(q.user).equals(s(a, "user_id")) || a.has("comment_id")) {
                throw new Fail(422, err("invalid_request", "Unknown attachment " + g.trim()));
            }
            atts.add(a);
        }
        String teamId;
        if (kind.equals("todos")) {
            teamId = teamOfTodo(visibleTodo(q, q.g(2)));
        } else if (kind.equals("todolists")) {
            JsonObject l = get("todolists", q.g(2));
            JsonObject p = l == null ? null : get("projects", s(l, "project_id"));
            if (p == null || myMember(q.user, s(p, "team_id")) == null) throw notFound();
            teamId = s(p, "team_id");
        } else {
            // Pages of these kinds live on the web side only; the comment goes to the attachments' team or the first team.
            teamId = !atts.isEmpty() ? s(atts.get(0), "team_id")
                    : s(where("members", m -> id(q.user).equals(s(m, "user_id"))).get(0), "team_id");
        }
        JsonObject me = myMember(q.user, teamId);
        if (me == null) throw notFound();
        JsonObject c = o("id", "c-" + hex(4), "target", target, "creator_id", id(me), "content", content, "created_at", nowIso());
        JsonArray guids = new JsonArray();
        for (JsonObject a : atts) {
            a.addProperty("comment_id", id(c));
            guids.add(id(a));
        }
        c.add("attach_guids", guids);
        return docOne("comments", add("comments", c), new Doc());
    }

    private Object todoDoc(JsonObject t) {
        Doc d = new Doc();
        d.comments = true;
        return docOne("todos", t, d);
    }

    private static String parseDue(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        try {
            return OffsetDateTime.parse(v.trim()).format(ISO);
        } catch (DateTimeParseException ignored) {
            // not a full timestamp: try a plain date below
        }
        try {
            return dayAt(LocalDate.parse(v.trim(), DateTimeFormatter.ofPattern("u-M-d")));
        } catch (DateTimeParseException e) {
            throw new Fail(422, err("invalid_request", "Cannot read due_at " + v));
        }
    }

    // ---------------------------------------------------------------- uploads

    private Object signUpload(Req q) throws Exception {
        JsonObject team = team(q, q.g(1));
        String name = q.form().getOrDefault("name", "").trim();
        if (name.isEmpty()) throw new Fail(422, err("invalid_request", "name is required"));
        String key = "attachments/" + id(team) + "/" + hex(8) + "/" + name;
        JsonObject policy = o("expiration", Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS).toString(),
                "conditions", a(a("eq", "$key", key), a("content-length-range", 0, MAX_UPLOAD)));
        String policy64 = b64(GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));
        String callback64 = b64(GSON.toJson(o("callbackUrl", baseUrl() + "/oss/callback",
                "callbackBody", "key=${object}&size=${size}&mimeType=${mimeType}&team=" + id(team))).getBytes(StandardCharsets.UTF_8));
        pendingUploads.put(key, o("team_id", id(team), "user_id", id(q.user), "name", name, "callback", callback64));
        return o("url", baseUrl() + "/oss/upload", "key", key, "OSSAccessKeyId", ossKeyId, "policy", policy64,
                "signature", sign(policy64), "callback", callback64);
    }

    private Object upload(Req q) throws Exception {
        Map<String, Object[]> parts = multipart(q);
        String key = text(parts, "key"), policy64 = text(parts, "policy");
        JsonObject pending = key == null ? null : pendingUploads.get(key);
        if (!ossKeyId.equals(text(parts, "OSSAccessKeyId")) || policy64 == null
                || !MessageDigest.isEqual(sign(policy64).getBytes(StandardCharsets.UTF_8),
                String.valueOf(text(parts, "Signature")).getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(403, err("SignatureDoesNotMatch", "The request signature does not match"));
        }
        JsonObject policy = parse(Base64.getDecoder().decode(policy64));
        if (Instant.parse(s(policy, "expiration")).isBefore(Instant.now())) throw new Fail(403, err("AccessDenied", "Policy expired"));
        JsonArray eq = policy.getAsJsonArray("conditions").get(0).getAsJsonArray();
        // OSS accepts any key that a validly signed policy allows. Here the key must also be one
        // that signUpload issued and no upload has used yet, and the form's callback field must
        // match the one signed with it.
        if (pending == null || !eq.get(2).getAsString().equals(key) || !s(pending, "callback").equals(text(parts, "callback"))) {
            throw new Fail(403, err("AccessDenied", "Invalid according to Policy"));
        }
        Object[] file = parts.get("file");
        if (file == null) throw new Fail(400, err("InvalidArgument", "file part is missing"));
        byte[] data = (byte[]) file[2];
        if (data.length > MAX_UPLOAD) throw new Fail(400, err("EntityTooLarge", "file is too large"));
        pendingUploads.remove(key);
        String guid = hex(16);
        attachments.put(guid, o("id", guid, "key", key, "name", file[0] != null ? file[0] : s(pending, "name"),
                "content_type", file[1] != null ? file[1] : "application/octet-stream", "size", data.length,
                "team_id", s(pending, "team_id"), "user_id", s(pending, "user_id")));
        files.put(guid, data);
        // This answer is built here, and callbackUrl is never called. OSS instead posts
        // callbackBody to callbackUrl and hands that server's reply back to the uploader.
        return o("attach", guid);
    }

    /** Parts of a multipart/form-data body: name -> {file name, content type, bytes}. */
    private static Map<String, Object[]> multipart(Req q) {
        String ct = q.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
        if (!bm.find()) throw new Fail(400, err("InvalidArgument", "multipart/form-data expected"));
        String body = new String(q.body, StandardCharsets.ISO_8859_1);
        Map<String, Object[]> parts = new HashMap<>();
        for (String p : body.split(Pattern.quote("--" + bm.group(1)))) {
            int h = p.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = p.substring(0, h), data = p.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher n = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            if (!n.find()) continue;
            String fileName = f.find() ? new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
            parts.put(n.group(1), new Object[]{fileName, t.find() ? t.group(1).trim() : null, data.getBytes(StandardCharsets.ISO_8859_1)});
        }
        return parts;
    }

    private static String text(Map<String, Object[]> parts, String name) {
        Object[] p = parts.get(name);
        return p == null ? null : new String((byte[]) p[2], StandardCharsets.UTF_8);
    }

    private String sign(String policy64) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(ossSecret, "HmacSHA1"));
        return b64(mac.doFinal(policy64.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- JSON:API documents

    /** Per-document state: resources already written, and which optional relationships to add. */
    static final class Doc {
        final JsonArray included = new JsonArray();
        final Set<String> seen = new HashSet<>();
        boolean comments;
        boolean ga;
        String todosOf;
        List<String> todoIds;
    }

    private JsonObject docOne(String type, JsonObject e, Doc d) {
        d.seen.add(type + "/" + id(e));
        return o("data", resource(type, e, d), "included", d.included);
    }

    private JsonObject docList(String type, List<JsonObject> all, Doc d, Req q, boolean paged) {
        int size = Integer.parseInt(System.getProperty("apistub.pageSize", "5").trim());
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(q.query("page")));
        } catch (NumberFormatException ignored) {
            // no or bad page parameter: first page
        }
        List<JsonObject> items = paged ? all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)) : all;
        for (JsonObject e : items) d.seen.add(type + "/" + id(e));
        JsonArray data = new JsonArray();
        for (JsonObject e : items) data.add(resource(type, e, d));
        JsonObject doc = o("data", data, "included", d.included);
        if (paged) {
            String self = baseUrl() + q.ex.getRequestURI().getPath() + "?page=";
            JsonObject links = o("self", self + page);
            if (page * size < all.size()) links.addProperty("next", self + (page + 1));
            doc.add("links", links);
        }
        return doc;
    }

    private JsonObject resource(String type, JsonObject e, Doc d) {
        JsonObject a = new JsonObject(), r = new JsonObject();
        switch (type) {
            case "users":
                copy(a, e, "nickname", "email");
                a.addProperty("avatar", avatar(id(e)));
                break;
            case "teams": {
                copy(a, e, "name", "is_plus", "is_pro_trial");
                Integer remain = proRemain(e);
                a.addProperty("is_pro", remain != null);
                a.addProperty("pro_remain", remain);
                break;
            }
            case "members": {
                JsonObject u = get("users", s(e, "user_id"));
                a.add("nickname", u.get("nickname"));
                a.addProperty("gavatar", avatar(id(u)));
                a.add("mailbox", u.get("email"));
                copy(a, e, "phone", "role");
                a.addProperty("incomplete_from_wxwork", false);
                a.addProperty("locked_by_free_team_quota", false);
                if (d.ga) {
                    JsonObject t = get("teams", s(e, "team_id"));
                    a.add("member_id", e.get("num"));
                    a.add("user_id", u.get("num"));
                    a.add("team_id", t.get("num"));
                    a.add("team_name", t.get("name"));
                    a.addProperty("team_member_counts", where("members", m -> id(t).equals(s(m, "team_id"))).size());
                    a.addProperty("team_plan", bool(t, "is_plus") ? "plus" : proRemain(t) == null ? "free"
                            : bool(t, "is_pro_trial") ? "pro_trial" : "pro");
                }
                r.add("groups", many(d, "subgroups", list(e, "group_ids")));
                if (id(e).equals(d.todosOf)) r.add("todos", many(d, "todos", d.todoIds));
                break;
            }
            case "subgroups":
                copy(a, e, "name", "position");
                break;
            case "project_groups":
            case "todolists":
                copy(a, e, "name");
                if (type.equals("todolists")) r.add("project", one(d, "projects", s(e, "project_id")));
                break;
            case "projects":
                copy(a, e, "name", "desc", "is_archived", "is_pinned", "icon_id", "color_id");
                r.add("team", one(d, "teams", s(e, "team_id")));
                r.add("todolists", many(d, "todolists", ids(where("todolists", l -> id(e).equals(s(l, "project_id"))))));
                r.add("project_groups", many(d, "project_groups", list(e, "group_ids")));
                break;
            case "todos":
                copy(a, e, "content", "desc", "due_at", "is_completed", "is_active", "closed_at", "box", "sequence");
                r.add("todolist", one(d, "todolists", s(e, "todolist_id")));
                r.add("project", one(d, "projects", s(e, "project_id")));
                for (String k : new String[]{"creator", "assignee", "closer"}) r.add(k, one(d, "members", s(e, k + "_id")));
                r.add("todos_check_items", many(d, "todos_check_items",
                        ids(where("todos_check_items", c -> id(e).equals(s(c, "todo_id"))))));
                if (d.comments) {
                    List<JsonObject> cs = where("comments", c -> ("todos/" + id(e)).equals(s(c, "target")));
                    cs.sort(byTime("created_at"));
                    r.add("comments", many(d, "comments", ids(cs)));
                }
                break;
            case "todos_check_items":
                copy(a, e, "name", "is_completed", "due_at", "completed_at");
                for (String k : new String[]{"creator", "assignee", "closer"}) r.add(k, one(d, "members", s(e, k + "_id")));
                break;
            case "comments": {
                copy(a, e, "content", "created_at");
                JsonArray list = new JsonArray();
                for (String g : list(e, "attach_guids")) {
                    JsonObject at = attachments.get(g);
                    list.add(o("guid", g, "name", at.get("name"), "size", at.get("size"), "url", baseUrl() + "/oss/files/" + g));
                }
                a.add("attachments", list);
                r.add("creator", one(d, "members", s(e, "creator_id")));
                break;
            }
            case "invitations":
                copy(a, e, "nickname", "email");
                a.addProperty("gavatar", avatar(id(e)));
                break;
            case "notifications":
                copy(a, e, "notifyable_type", "read", "target_guid", "created_at", "extra_info");
                r.add("progress", one(d, "progresses", s(e, "progress_id")));
                break;
            case "progresses": {
                JsonObject u = get("users", s(get("members", s(e, "actor_id")), "user_id"));
                a.add("nickname", u.get("nickname"));
                a.addProperty("avatar", avatar(id(u)));
                copy(a, e, "subject_str", "action_str", "content_str", "progress_ty");
                break;
            }
            default:
                throw new IllegalArgumentException(type);
        }
        JsonObject res = o("type", type, "id", id(e), "attributes", a);
        if (r.size() > 0) res.add("relationships", r);
        return res;
    }

    private JsonObject one(Doc d, String type, String id) {
        include(d, type, id);
        return o("data", id == null ? JsonNull.INSTANCE : linkage(type, id));
    }

    private JsonObject many(Doc d, String type, List<String> ids) {
        JsonArray data = new JsonArray();
        for (String id : ids) {
            data.add(linkage(type, id));
            include(d, type, id);
        }
        return o("data", data);
    }

    private void include(Doc d, String type, String id) {
        JsonObject e = get(type, id);
        if (e != null && d.seen.add(type + "/" + id)) d.included.add(resource(type, e, d));
    }

    private static JsonObject linkage(String type, String id) {
        return o("type", type, "id", id);
    }

    private static void copy(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) to.add(k, from.has(k) ? from.get(k) : JsonNull.INSTANCE);
    }

    // ---------------------------------------------------------------- state lookups

    private Map<String, JsonObject> col(String type) {
        return db.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private JsonObject get(String type, String id) {
        return id == null ? null : col(type).get(id);
    }

    private List<JsonObject> where(String type, Predicate<JsonObject> p) {
        return col(type).values().stream().filter(p).collect(Collectors.toList());
    }

    private JsonObject myMember(JsonObject user, String teamId) {
        for (JsonObject m : col("members").values()) {
            if (id(user).equals(s(m, "user_id")) && teamId != null && teamId.equals(s(m, "team_id"))) return m;
        }
        return null;
    }

    private JsonObject team(Req q, String id) {
        JsonObject t = get("teams", id);
        if (t == null || myMember(q.user, id) == null) throw notFound();
        return t;
    }

    private JsonObject visibleMember(Req q, String id) {
        JsonObject m = get("members", id);
        if (m == null || myMember(q.user, s(m, "team_id")) == null) throw notFound();
        return m;
    }

    private JsonObject visibleTodo(Req q, String id) {
        JsonObject t = get("todos", id);
        if (t == null || !bool(t, "is_active") || myMember(q.user, teamOfTodo(t)) == null) throw notFound();
        return t;
    }

    private String teamOfTodo(JsonObject t) {
        return s(get("projects", s(t, "project_id")), "team_id");
    }

    private static Integer proRemain(JsonObject team) {
        if (!team.has("pro_until")) return null;
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(s(team, "pro_until")));
        return days < 0 ? null : (int) days;
    }

    private String avatar(String id) {
        return baseUrl() + "/avatars/" + id + ".png";
    }

    // ---------------------------------------------------------------- small helpers

    private static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static String id(JsonObject o) {
        return s(o, "id");
    }

    private static List<String> ids(List<JsonObject> list) {
        return list.stream().map(ApiServer::id).collect(Collectors.toList());
    }

    private static List<String> list(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? list(o.getAsJsonArray(k)) : new ArrayList<>();
    }

    private static List<String> list(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    private static Comparator<JsonObject> byTime(String k) {
        return Comparator.comparingLong(o -> s(o, k) == null ? 0 : OffsetDateTime.parse(s(o, k)).toInstant().toEpochMilli());
    }

    private static String nowIso() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(ISO);
    }

    private static String dayAt(LocalDate day) {
        return day.atTime(18, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().format(ISO);
    }

    /** A JSON object from key, value pairs (values: String, Number, Boolean, JsonElement or null). */
    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonArray a(Object... items) {
        JsonArray a = new JsonArray();
        for (Object v : items) a.add(v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        return a;
    }

    private static JsonObject err(String code, String description) {
        return o("error", code, "error_description", description);
    }

    private static Fail notFound() {
        return new Fail(404, err("not_found", "Not found"));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** A square PNG of one colour (RGB), written by hand so no image library is needed. */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
