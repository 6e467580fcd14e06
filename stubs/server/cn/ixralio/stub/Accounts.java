/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): accounts keyed by phone, salted
 * password hashes, sessions as random tokens in the __Host-ixralio cookie, and SMS challenges whose
 * codes the SMS gateway stand-in writes to the log instead of sending them.
 */
package cn.ixralio.stub;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class Accounts {
    static final String COOKIE = "__Host-ixralio";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PHONE = "1[3-9][0-9]{9}", CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final StubServer server;

    private Accounts(StubServer server) { this.server = server; }

    static Accounts install(StubServer server) throws Exception {
        Accounts accounts = new Accounts(server);
        server.route("POST", "/api/login", accounts::login);
        server.route("POST", "/api/auth/sms/send", accounts::send);
        server.route("POST", "/api/auth/sms/verify", accounts::verify);
        server.route("POST", "/api/password-appeal/check", request ->
                new JSONObject().put("exists", accounts.byPhone(request.json().optString("phone").trim()) != null));
        server.route("POST", "/api/password-appeal", accounts::appeal);
        server.route("POST", "/api/logout", accounts::logout);
        server.route("POST", "/api/profile", accounts::profile);
        server.route("POST", "/api/password", accounts::password);
        server.route("GET", "/api/me", request -> new JSONObject().put("user", view(server.user(request))));
        return accounts;
    }

    /** What the app sees of an account: id, name, identity code and whether (and which) phone is bound. */
    static JSONObject view(JSONObject user) throws Exception {
        String phone = user.optString("phone");
        return new JSONObject().put("id", user.getString("id")).put("name", user.getString("name")).put("code", user.getString("code"))
                .put("hasPhone", !phone.isEmpty()).put("phoneMasked", phone.isEmpty() ? "" : phone.substring(0, 3) + "****" + phone.substring(7));
    }

    /** A new account; phone may be "" (an account from before phones were required). */
    JSONObject create(String name, String phone, String password) throws Exception {
        JSONObject users = server.table("users");
        String id = "u" + (users.length() + 1);
        String code;
        do {
            StringBuilder value = new StringBuilder("QJ-");
            for (int i = 0; i < 10; i++) { if (i == 5) value.append('-'); value.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length()))); }
            code = value.toString();
        } while (byCode(code) != null);
        JSONObject user = new JSONObject().put("id", id).put("name", name).put("phone", phone).put("code", code).put("createdAt", System.currentTimeMillis());
        if (password != null) setPassword(user, password);
        users.put(id, user);
        return user;
    }

    JSONObject byPhone(String phone) throws Exception { return find("phone", phone); }

    JSONObject byCode(String code) throws Exception { return find("code", code); }

    private JSONObject find(String field, String value) throws Exception {
        if (value.isEmpty()) return null;
        JSONObject users = server.table("users");
        for (String id : StubServer.keys(users)) {
            JSONObject user = users.getJSONObject(id);
            if (value.equals(user.optString(field))) return user;
        }
        return null;
    }

    private Object login(StubServer.Request request) throws Exception {
        JSONObject body = request.json();
        JSONObject user = byPhone(body.optString("phone").trim());
        if (user == null || !user.has("hash") || !matches(user, body.optString("password"))) throw new StubServer.Problem(400, "手机号或密码错误");
        server.startSession(request, user.getString("id"));
        return new JSONObject().put("user", view(user));
    }

    private Object send(StubServer.Request request) throws Exception {
        if (!server.settings().getBoolean("smsEnabled")) throw new StubServer.Problem(503, "短信验证码暂未启用");
        JSONObject body = request.json();
        String purpose = body.optString("purpose"), phone = body.optString("phone").trim();
        if (purpose.equals("password") || purpose.equals("bind")) {
            JSONObject user = server.user(request);
            if (purpose.equals("password")) {
                phone = user.optString("phone");
                if (phone.isEmpty()) throw new StubServer.Problem(400, "当前账号未绑定手机号");
            } else if (!user.optString("phone").isEmpty()) throw new StubServer.Problem(400, "当前账号已绑定手机号");
        } else if (!purpose.matches("login|register|appeal|reset")) throw new StubServer.Problem(400, "验证码用途无效");
        if (!phone.matches(PHONE)) throw new StubServer.Problem(400, "请输入正确的11位手机号");
        JSONObject owner = byPhone(phone);
        if (purpose.equals("register") && owner != null) throw new StubServer.Problem(409, "该手机号已注册，请直接登录");
        if (purpose.equals("bind") && owner != null) throw new StubServer.Problem(409, "该手机号已绑定其他账号");
        if (purpose.equals("reset") && owner == null) throw new StubServer.Problem(404, "该手机号未注册");
        JSONObject sent = server.table("smsSent");
        long now = System.currentTimeMillis();
        if (now - sent.optLong(purpose + ":" + phone) < 60_000) throw new StubServer.Problem(429, "验证码发送太频繁，请稍后再试");
        sent.put(purpose + ":" + phone, now);
        String id = token(), code = String.format("%06d", RANDOM.nextInt(1_000_000));
        server.table("challenges").put(id, new JSONObject().put("phone", phone).put("purpose", purpose).put("code", code).put("expiresAt", now + 300_000).put("tries", 0));
        server.log("SMS " + phone + " " + purpose + " " + code);
        return new JSONObject().put("challengeId", id).put("expiresIn", 300).put("retryAfter", 60);
    }

    /** Uses up the challenge when the code is right; a wrong, stale or foreign code is refused. */
    void check(String purpose, String phone, String id, String code) throws Exception {
        JSONObject challenges = server.table("challenges"), challenge = challenges.optJSONObject(id);
        if (challenge == null || !challenge.getString("purpose").equals(purpose) || !challenge.getString("phone").equals(phone))
            throw new StubServer.Problem(400, "请先获取此手机号的验证码");
        if (System.currentTimeMillis() > challenge.getLong("expiresAt")) { challenges.remove(id); throw new StubServer.Problem(400, "验证码已过期，请重新获取"); }
        if (!challenge.getString("code").equals(code)) {
            challenge.put("tries", challenge.getInt("tries") + 1);
            if (challenge.getInt("tries") >= 5) challenges.remove(id);
            throw new StubServer.Problem(400, "验证码错误");
        }
        challenges.remove(id);
    }

    private Object verify(StubServer.Request request) throws Exception {
        JSONObject body = request.json();
        String purpose = body.optString("purpose"), phone = body.optString("phone").trim();
        if (purpose.equals("register")) {
            String name = body.optString("nickname").trim(), password = body.optString("password");
            if (name.isEmpty() || name.length() > 40 || password.length() < 6 || password.length() > 128) throw new StubServer.Problem(400, "请填写昵称和6–128位密码");
            if (byPhone(phone) != null) throw new StubServer.Problem(409, "该手机号已注册，请直接登录");
            check(purpose, phone, body.optString("challengeId"), body.optString("code"));
            JSONObject user = create(name, phone, password);
            server.startSession(request, user.getString("id"));
            return new JSONObject().put("user", view(user));
        }
        if (purpose.equals("reset")) {
            String password = body.optString("newPassword");
            if (password.length() < 6 || password.length() > 128) throw new StubServer.Problem(400, "新密码长度需为6–128位");
            JSONObject user = byPhone(phone);
            if (user == null) throw new StubServer.Problem(404, "该手机号未注册");
            check(purpose, phone, body.optString("challengeId"), body.optString("code"));
            setPassword(user, password);
            server.endSessions(user.getString("id"), null);
            server.startSession(request, user.getString("id"));
            return new JSONObject().put("user", view(user));
        }
        if (purpose.equals("bind")) {
            JSONObject user = server.user(request);
            if (!user.optString("phone").isEmpty()) throw new StubServer.Problem(400, "当前账号已绑定手机号");
            if (byPhone(phone) != null) throw new StubServer.Problem(409, "该手机号已绑定其他账号");
            check(purpose, phone, body.optString("challengeId"), body.optString("code"));
            user.put("phone", phone);
            // As the app tells its user, other devices must sign in again; this one stays.
            server.endSessions(user.getString("id"), request.cookie(COOKIE));
            return new JSONObject().put("user", view(user));
        }
        if (!purpose.equals("login")) throw new StubServer.Problem(400, "验证码用途无效");
        check(purpose, phone, body.optString("challengeId"), body.optString("code"));
        JSONObject user = byPhone(phone);
        if (user == null) user = create(phone.substring(5), phone, null);
        server.startSession(request, user.getString("id"));
        return new JSONObject().put("user", view(user));
    }

    /** Stored once per requestId; a repeat answers as the first did without using another code. */
    private Object appeal(StubServer.Request request) throws Exception {
        JSONObject body = request.json(), appeals = server.table("appeals");
        String requestId = body.optString("requestId");
        if (requestId.isEmpty()) throw new StubServer.Problem(400, "请求编号缺失");
        if (appeals.has(requestId)) return new JSONObject();
        if (!body.optString("phone").trim().matches(PHONE)) throw new StubServer.Problem(400, "请输入原账号绑定的11位手机号");
        check("appeal", body.optString("newPhone").trim(), body.optString("challengeId"), body.optString("code"));
        body.remove("code");
        appeals.put(requestId, body.put("at", System.currentTimeMillis()).put("status", "pending"));
        return new JSONObject();
    }

    private Object logout(StubServer.Request request) throws Exception {
        server.table("sessions").remove(request.cookie(COOKIE));
        request.cookies.add(COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
        return new JSONObject();
    }

    private Object profile(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request);
        String name = request.json().optString("nickname").trim();
        if (name.isEmpty() || name.length() > 40) throw new StubServer.Problem(400, "昵称需为1–40个字符");
        user.put("name", name);
        return new JSONObject().put("user", view(user));
    }

    /** Changes the password by the old one or by an SMS code to the bound phone; other sessions end. */
    private Object password(StubServer.Request request) throws Exception {
        JSONObject user = server.user(request), body = request.json();
        String password = body.optString("newPassword");
        if (password.length() < 6 || password.length() > 128) throw new StubServer.Problem(400, "新密码长度需为6–128位");
        if (body.optString("method").equals("sms")) {
            if (user.optString("phone").isEmpty()) throw new StubServer.Problem(400, "当前账号未绑定手机号");
            check("password", user.getString("phone"), body.optString("challengeId"), body.optString("code"));
        } else if (!user.has("hash") || !matches(user, body.optString("oldPassword"))) throw new StubServer.Problem(400, "原密码错误");
        setPassword(user, password);
        server.endSessions(user.getString("id"), request.cookie(COOKIE));
        return new JSONObject();
    }

    static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void setPassword(JSONObject user, String password) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        user.put("salt", Base64.getEncoder().encodeToString(salt)).put("hash", hash(password, salt));
    }

    private static boolean matches(JSONObject user, String password) throws Exception {
        return hash(password, Base64.getDecoder().decode(user.getString("salt"))).equals(user.getString("hash"));
    }

    private static String hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20_000, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }
}
