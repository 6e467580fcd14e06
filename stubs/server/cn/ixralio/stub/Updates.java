/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): app releases. The operator puts
 * <name>.apk in the data folder's downloads/, with <name>.json beside it giving versionCode,
 * versionName and notes; size and sha256 are computed from the file itself.
 */
package cn.ixralio.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

final class Updates {
    private final File folder;

    private Updates(StubServer server) { folder = new File(server.data, "downloads"); }

    static Updates install(StubServer server) throws Exception {
        Updates updates = new Updates(server);
        server.route("GET", "/api/app/update", request -> updates.latest());
        server.route("GET", "/downloads/([A-Za-z0-9._-]+\\.apk)", request -> {
            File apk = new File(updates.folder, request.groups.get(0));
            if (!apk.isFile()) throw new StubServer.Problem(404, "更新包不存在");
            return Files.readAllBytes(apk.toPath());
        });
        return updates;
    }

    /** Operator: a release in downloads/, as <name>.apk and its <name>.json. */
    void publish(String name, byte[] apk, int versionCode, String versionName, String notes) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, name + ".apk").toPath(), apk);
        Files.write(new File(folder, name + ".json").toPath(), new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("notes", notes).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The release with the highest versionCode; 404 while there is none. */
    private Object latest() throws Exception {
        JSONObject best = null;
        File[] files = folder.listFiles((directory, name) -> name.matches("[A-Za-z0-9._-]+\\.apk"));
        if (files != null) for (File apk : files) {
            File about = new File(folder, apk.getName().replaceAll("\\.apk$", ".json"));
            if (!about.isFile()) continue;
            JSONObject release = new JSONObject(new String(Files.readAllBytes(about.toPath()), StandardCharsets.UTF_8));
            if (best != null && release.getInt("versionCode") <= best.getInt("versionCode")) continue;
            byte[] bytes = Files.readAllBytes(apk.toPath());
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
            best = new JSONObject().put("versionCode", release.getInt("versionCode")).put("versionName", release.getString("versionName"))
                    .put("notes", release.optString("notes")).put("downloadUrl", "/downloads/" + apk.getName()).put("size", bytes.length).put("sha256", sha.toString());
        }
        if (best == null) throw new StubServer.Problem(404, "暂无可用更新");
        return best;
    }
}
