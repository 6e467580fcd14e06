/*
 * Stand-in for 轻身笺's cloud service, the backend behind BuildConfig.APP_ORIGIN, which can't be had
 * here. Plain JDK HttpServer and org.json, listening on 127.0.0.1; state is kept in memory and saved
 * to state.json in its data folder. The outside services behind the real one are stand-ins as well:
 * the SMS gateway writes each code to this server's log (stdout) instead of sending it, and billing
 * answers unpaid. Platform notices and admin replies are its operator's: the data file and the Java
 * API below, never an endpoint the app doesn't call.
 *
 * Run on its own: java cn.ixralio.stub.StubServer <port> <data folder>. Tests: StubServer.start(0, folder).
 */
package cn.ixralio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StubServer {
    /** Answers one request: a JSONObject, or byte[] sent as a file. */
    interface Handler { Object handle(Request request) throws Exception; }

    /** A refusal: the status and the Chinese message the app shows. */
    static final class Problem extends Exception {
        final int status;
        Problem(int status, String message) { super(message); this.status = status; }
    }

    /** One request as the handlers see it. */
    final class Request {
        final String method, path; final Map<String, String> query = new HashMap<>(); final List<String> groups = new ArrayList<>();
        final byte[] body; final HttpExchange exchange; final List<String> cookies = new ArrayList<>();
        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange; this.body = body; method = exchange.getRequestMethod(); path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        JSONObject json() throws Problem {
            try { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
            catch (Exception error) { throw new Problem(400, "请求内容无效"); }
        }
        String header(String name) { String value = exchange.getRequestHeaders().getFirst(name); return value == null ? "" : value; }
        /** The value of the request's cookie of that name, "" when it has none. */
        String cookie(String name) {
            for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String pair : line.split(";")) { String[] parts = pair.trim().split("=", 2); if (parts.length == 2 && parts[0].equals(name)) return parts[1]; }
            return "";
        }
    }

    static final class Route {
        final String method; final Pattern path; final Handler handler;
        Route(String method, String path, Handler handler) { this.method = method; this.path = Pattern.compile(path); this.handler = handler; }
        /** Whether the request is for this route; if it is, the request's groups become this route's. */
        boolean matches(Request request) {
            Matcher matcher = path.matcher(request.path);
            if (!method.equals(request.method) || !matcher.matches()) return false;
            request.groups.clear();
            for (int i = 1; i <= matcher.groupCount(); i++) request.groups.add(matcher.group(i));
            return true;
        }
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    final File data;
    final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    final Accounts accounts;
    final Partners partners;
    final Messages messages;
    final Updates updates;
    /** Everything the service knows; guarded by this object. */
    JSONObject state;

    private StubServer(int port, File data) throws Exception {
        this.data = data;
        data.mkdirs();
        File file = new File(data, "state.json");
        state = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        if (!state.has("settings")) state.put("settings", new JSONObject());
        JSONObject settings = state.getJSONObject("settings");
        if (!settings.has("smsEnabled")) settings.put("smsEnabled", true);
        route("GET", "/api/auth/config", request -> new JSONObject().put("smsEnabled", settings().getBoolean("smsEnabled")));
        accounts = Accounts.install(this);
        partners = Partners.install(this);
        Photos.install(this, Journals.install(this));
        Billing.install(this);
        messages = Messages.install(this);
        updates = Updates.install(this);
        Content.install(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(threads);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port, File data) throws Exception { return new StubServer(port, data); }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stub-data"));
        System.out.println("轻身笺 stub server at " + stub.origin() + " (data: " + stub.data.getAbsolutePath() + ")");
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); threads.shutdownNow(); }

    /** The operator's settings (smsEnabled and the like); change them under this object's lock. */
    public synchronized JSONObject settings() throws Exception { return state.getJSONObject("settings"); }

    /**
     * Operator: a new account, answered as the app sees it; phone may be "" for an account from
     * before phones were required.
     */
    public synchronized JSONObject createAccount(String name, String phone, String password) throws Exception {
        JSONObject user = accounts.create(name, phone, password);
        save();
        return Accounts.view(user);
    }

    /** Operator: a session for an account, as the cookie pair a signed-in device holds. */
    public synchronized String signIn(String userId) throws Exception {
        String token = Accounts.token();
        table("sessions").put(token, userId);
        save();
        return Accounts.COOKIE + "=" + token;
    }

    /** Operator: the account behind a phone or identity code, as stored (null when none). */
    public synchronized JSONObject account(String phoneOrCode) throws Exception {
        JSONObject user = accounts.byPhone(phoneOrCode);
        return user != null ? user : accounts.byCode(phoneOrCode);
    }

    /** Operator: a platform notice for every account (category "membership" or "system"). */
    public synchronized JSONObject postNotice(String title, String text, String category) throws Exception {
        JSONObject notice = messages.notice(title, text, category);
        save();
        return notice;
    }

    /** Operator: the admin's reply in an account's conversation. */
    public synchronized JSONObject replyAsAdmin(String userId, String text) throws Exception {
        JSONObject message = messages.message(userId, "admin", text);
        save();
        return message;
    }

    /** Operator: puts a release in the downloads folder (name without ".apk"). */
    public synchronized void publishRelease(String name, byte[] apk, int versionCode, String versionName, String notes) throws Exception {
        updates.publish(name, apk, versionCode, versionName, notes);
    }

    /** Operator: a copy of everything the service holds, for looking at (appeals, orders and the like). */
    public synchronized JSONObject snapshot() throws Exception { return new JSONObject(state.toString()); }

    /** The log's lines so far (the SMS gateway stand-in writes its codes here). */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    synchronized void log(String line) { log.add(line); System.out.println(line); }

    void route(String method, String path, Handler handler) { routes.add(new Route(method, path, handler)); }

    /** A top-level object of the state, made on first use. */
    JSONObject table(String name) throws Exception {
        if (!state.has(name)) state.put(name, new JSONObject());
        return state.getJSONObject(name);
    }

    /** The signed-in account of a request; 401 without a live session. */
    JSONObject user(Request request) throws Exception {
        String id = table("sessions").optString(request.cookie(Accounts.COOKIE));
        JSONObject user = id.isEmpty() ? null : table("users").optJSONObject(id);
        if (user == null) throw new Problem(401, "登录已过期，请重新登录");
        return user;
    }

    void startSession(Request request, String userId) throws Exception {
        String token = Accounts.token();
        table("sessions").put(token, userId);
        request.cookies.add(Accounts.COOKIE + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }

    /** Ends every session of an account but the one kept (null keeps none). */
    void endSessions(String userId, String kept) throws Exception {
        JSONObject sessions = table("sessions");
        for (String token : new ArrayList<>(keys(sessions))) if (sessions.getString(token).equals(userId) && !token.equals(kept)) sessions.remove(token);
    }

    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> names = object.keys(); names.hasNext();) keys.add(names.next());
        return keys;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200; byte[] answer; String type = "application/json; charset=utf-8";
        Request request;
        try (InputStream input = exchange.getRequestBody()) { request = new Request(exchange, read(input)); }
        try {
            Object result = null; boolean found = false;
            for (Route route : routes) {
                if (!route.matches(request)) continue;
                synchronized (this) {
                    try { result = route.handler.handle(request); }
                    finally { if (!request.method.equals("GET")) save(); }
                }
                found = true; break;
            }
            if (!found) throw new Problem(404, "未找到请求的内容");
            if (result instanceof byte[]) { answer = (byte[]) result; type = "application/octet-stream"; }
            else answer = result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Problem problem) {
            status = problem.status; answer = error(problem.getMessage());
        } catch (Exception failure) {
            failure.printStackTrace();
            status = 500; answer = error("服务暂时不可用");
        }
        for (String cookie : request.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
    }

    private static byte[] error(String message) { return new JSONObject(Map.of("error", message)).toString().getBytes(StandardCharsets.UTF_8); }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }

    private void save() throws IOException {
        File next = new File(data, "state.json.tmp");
        Files.write(next.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), new File(data, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
