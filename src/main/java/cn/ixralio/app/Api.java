/*
 * Sends HTTP requests to the app origin in BuildConfig and keeps the session cookie across them.
 * open builds each connection, attaches the stored cookie and records the current generation. read
 * and downloadTo then pass the finished response to accept, which saves or clears the cookie. The
 * generation counter increases on every sign-out and every new cookie, so Set-Cookie headers from
 * requests begun before that change are ignored. call, image and upload all follow the path open,
 * then read, then disconnect, while downloadTo streams a validated update package into a file.
 */
package cn.ixralio.app;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class Api {
    /**
     * Receives bytes written so far and the expected total; downloadTo reports (0, expected) first
     * and then at most once per whole percent, plus the final byte count.
     */
    interface DownloadProgress { void update(long done, long total); }

    /**
     * Carries the HTTP status together with the server's "error" text, or a fixed fallback message
     * when the body has none.
     */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    final SessionStore sessions;
    /**
     * Maps each open connection to the generation it was opened under; the weak keys mean a
     * connection never passed to accept is not kept alive by this map.
     */
    private final WeakHashMap<HttpURLConnection, Long> requests = new WeakHashMap<>();
    private volatile String cookie;
    /**
     * Guarded by this object's lock, through the synchronized open, accept and clear.
     */
    private long generation;

    Api(SessionStore sessions) {
        this.sessions = sessions;
        cookie = sessions.load();
    }

    boolean signedIn() { return !cookie.isEmpty(); }

    /**
     * Raising generation first makes accept discard cookies from any request still in flight, so a
     * late response cannot sign the user back in.
     */
    synchronized void clear() {
        generation += 1;
        cookie = "";
        sessions.clear();
    }

    private synchronized HttpURLConnection open(String path, String method) throws Exception {
        // Only a single absolute path is allowed: "/v1/me" passes, while "v1/me", "//host/x" and
        // "/a\\b" are rejected, so appending the path to the origin cannot name another host.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\\")) throw new IOException("请求地址无效");
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.APP_ORIGIN + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        // Redirects are not followed, so a 3xx status reaches read and is reported as a Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Origin", BuildConfig.APP_ORIGIN);
        connection.setRequestProperty("X-Ixralio-Client", "1");
        connection.setRequestProperty("X-Ixralio-App", "ixralio");
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        requests.put(connection, generation);
        return connection;
    }

    private synchronized void accept(HttpURLConnection connection) throws Exception {
        // Removing the entry means each connection's cookies are applied at most once; connections
        // not made by open have no entry and are skipped.
        Long starting = requests.remove(connection);
        if (starting == null || starting != generation) return;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String value : header.getValue()) {
                // Only the name=value part before the first ';' is kept, so attributes such as
                // Path or Expires are dropped.
                String pair = value.split(";", 2)[0];
                if (!pair.startsWith("__Host-ixralio=") && !pair.matches("qingji_[a-f0-9]{12}=.*")) continue;
                // An empty value, such as "__Host-ixralio=", signs out through clear (the lock is
                // reentrant). A different pair is stored and raises generation, and an identical
                // pair changes nothing.
                if (pair.indexOf('=') == pair.length() - 1) clear(); else if (!pair.equals(cookie)) {
                    sessions.save(pair);
                    cookie = pair;
                    generation += 1;
                }
            }
        }
    }

    /**
     * Reads the status first so that cookies are applied even for error responses. It then reads
     * the body from the error stream or the input stream and caps it at limit bytes.
     */
    private byte[] read(HttpURLConnection connection, int limit) throws Exception {
        int status = connection.getResponseCode();
        accept(connection);
        try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (input == null) throw new Failure(status, "服务暂时不可用");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) {
                // The cap is checked before each write, so with a 4 MiB limit the body is rejected
                // once one more chunk would pass 4194304 bytes.
                if (output.size() + size > limit) throw new IOException("返回内容过大");
                output.write(buffer, 0, size);
            }
            byte[] body = output.toByteArray();
            if (status < 200 || status >= 300) {
                String message = "请求失败，请稍后重试";
                // A non-JSON body, or JSON without "error", keeps the default message.
                try { message = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("error", message); }
                catch (Exception ignored) { }
                throw new Failure(status, message);
            }
            return body;
        }
    }

    /**
     * A null body sends no request body; otherwise the JSON is sent as UTF-8 with its exact byte
     * length. Any non-2xx reply throws Failure, and a 2xx body must parse as a JSON object.
     */
    JSONObject call(String path, String method, JSONObject body) throws Exception {
        HttpURLConnection connection = open(path, method);
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            return new JSONObject(new String(read(connection, 6 * 1024 * 1024), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    /**
     * Returns raw response bytes for the path, up to 4 MiB.
     */
    byte[] image(String path) throws Exception {
        HttpURLConnection connection = open(path, "GET");
        try { return read(connection, 4 * 1024 * 1024); }
        finally { connection.disconnect(); }
    }

    /**
     * Accepts two forms: a relative "/downloads/name.apk" on the app origin, or an https URL on
     * one fixed host with the default port, no user info, query or fragment, and a path under
     * "/ixralio-releases/". Unparseable values return false.
     */
    static boolean validDownload(String value) {
        if (value.matches("/downloads/[A-Za-z0-9._-]+\\.apk")) return true;
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                    && "release-files.example".equals(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && uri.getRawPath().matches("/ixralio-releases/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception e) { return false; }
    }

    void downloadTo(String url, File target, long expected, long limit, DownloadProgress progress) throws Exception {
        if (!validDownload(url)) throw new IOException("更新下载地址无效");
        HttpURLConnection connection;
        // Absolute URLs bypass open, so they carry no Cookie or client headers, and accept finds
        // no entry for them.
        if (url.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
        } else {
            connection = open(url, "GET");
        }
        // Data goes to a ".part" file beside the target; the finally block deletes any leftover,
        // so target is only replaced after a complete download.
        File partial = new File(target.getPath() + ".part");
        try {
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream");
            int status = connection.getResponseCode();
            accept(connection);
            if (status < 200 || status >= 300) {
                String message = "更新包下载失败";
                try (InputStream errors = connection.getErrorStream()) {
                    if (errors != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096]; int size;
                        while ((size = errors.read(buffer)) != -1 && bytes.size() < 16384) bytes.write(buffer, 0, size);
                        try { message = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).optString("error", message); }
                        catch (Exception ignored) { }
                    }
                }
                throw new Failure(status, message);
            }
            File parent = target.getParentFile();
            // mkdirs can return false if the directory appeared in the meantime, so isDirectory is
            // checked before failing.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) throw new IOException("无法创建更新目录");
            long length = connection.getContentLengthLong();
            // expected must be positive and no larger than limit. A Content-Length the server
            // sends must equal expected, while an unknown length (-1) is allowed.
            if (expected <= 0 || expected > limit || (length > 0 && length != expected)) throw new IOException("更新包大小与版本信息不符，请重新检查更新");
            long done = 0; int lastPercent = -1;
            progress.update(0, expected);
            try (InputStream input = connection.getInputStream(); OutputStream output = new BufferedOutputStream(new FileOutputStream(partial))) {
                byte[] buffer = new byte[65536]; int size;
                while ((size = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("下载已停止");
                    // The size is checked before the write, so the file never grows past expected.
                    done += size; if (done > limit || done > expected) throw new IOException("更新包大小异常，请重新检查更新");
                    output.write(buffer, 0, size);
                    // With expected 200000 and done 65536 this gives 32, and progress fires only
                    // when that number changes or the last byte arrives.
                    int percent = (int)(done * 100 / expected);
                    if (percent != lastPercent || done == expected) { lastPercent = percent; progress.update(done, expected); }
                }
                output.flush();
                // A stream that ends early leaves done below expected.
                if (done != expected) throw new IOException("下载中断，更新包不完整，请重试");
            }
            // The old package is deleted before the rename; if renameTo fails, the finally block
            // removes the ".part" file.
            if (target.exists() && !target.delete()) throw new IOException("无法替换旧更新包");
            if (!partial.renameTo(target)) throw new IOException("无法保存更新包");
        } finally {
            connection.disconnect();
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Streams the file raw with revision and request-id headers. The 10-minute read timeout allows
     * for a long wait for the reply, which is read like call's.
     */
    JSONObject upload(String path, File file, int revision, String requestId) throws Exception {
        HttpURLConnection connection = open(path, "POST");
        try {
            connection.setReadTimeout(600000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("X-Ixralio-Revision", String.valueOf(revision));
            connection.setRequestProperty("X-Ixralio-Request-Id", requestId);
            // The length is fixed from file.length() before sending, so the file must not change
            // size during the upload.
            connection.setFixedLengthStreamingMode(file.length());
            try (FileInputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[65536]; int size;
                while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
            }
            return new JSONObject(new String(read(connection, 6 * 1024 * 1024), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }
}
