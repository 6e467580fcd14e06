/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): daily photos (one a day, the
 * last upload wins) and meal photos (appended), their files in the data folder's photos/, served to
 * those allowed to see them.
 */
package cn.ixralio.stub;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Photos {
    private final StubServer server;
    private final Journals journals;
    private final File folder;

    private Photos(StubServer server, Journals journals) { this.server = server; this.journals = journals; folder = new File(server.data, "photos"); }

    static void install(StubServer server, Journals journals) throws Exception {
        Photos photos = new Photos(server, journals);
        server.route("POST", "/api/photos", request -> photos.upload(request, "photos"));
        server.route("POST", "/api/meal-photos", request -> photos.upload(request, "mealPhotos"));
        server.route("GET", "/api/photo-files/([^/]+)/(original|thumbnail)", photos::file);
        server.route("DELETE", "/api/photos/([^/]+)", request -> journals.once(request, request.json().optString("requestId"), photos::delete));
    }

    /** Needs an active membership unless the operator's setting says photos need none. */
    private Object upload(StubServer.Request request, String kind) throws Exception {
        JSONObject user = server.user(request);
        if (server.settings().getBoolean("photoMembershipRequired") && user.optLong("membershipExpiresAt") <= System.currentTimeMillis())
            throw new StubServer.Problem(403, "照片上传需要开通照片年会员");
        if (!image(request.body)) throw new StubServer.Problem(400, "请上传 JPG、PNG 或 WebP 图片");
        return journals.once(request, request.header("X-Ixralio-Request-Id"), (journal, ignored) -> {
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
            String id = "p" + Journals.id(journal) + "-" + Accounts.token().substring(0, 8), date = now.toLocalDate().toString();
            JSONArray list = journal.getJSONArray(kind);
            if (kind.equals("photos")) for (int i = list.length() - 1; i >= 0; i--) if (list.getJSONObject(i).getString("date").equals(date)) remove(list, i);
            folder.mkdirs();
            Files.write(new File(folder, id).toPath(), request.body);
            Files.write(new File(folder, id + ".thumbnail").toPath(), thumbnail(request.body));
            list.put(new JSONObject().put("id", id).put("date", date).put("time", now.format(DateTimeFormatter.ofPattern("HH:mm")))
                    .put("url", "/api/photo-files/" + id + "/original").put("thumbnail", "/api/photo-files/" + id + "/thumbnail"));
        });
    }

    private void delete(JSONObject journal, StubServer.Request request) throws Exception {
        String id = request.groups.get(0);
        for (String kind : new String[]{"photos", "mealPhotos"}) {
            JSONArray list = journal.getJSONArray(kind);
            for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) { remove(list, i); return; }
        }
        throw new StubServer.Problem(404, "这张照片已不存在，请刷新");
    }

    private Object file(StubServer.Request request) throws Exception {
        JSONObject viewer = server.user(request);
        String id = request.groups.get(0);
        JSONObject journals = server.table("journals");
        for (String owner : StubServer.keys(journals)) for (String kind : new String[]{"photos", "mealPhotos"}) {
            JSONArray list = journals.getJSONObject(owner).getJSONArray(kind);
            for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) {
                if (!server.partners.may(viewer.getString("id"), owner, kind.equals("photos") ? "photos" : "meals")) throw new StubServer.Problem(403, "对方未向你开放照片");
                return Files.readAllBytes(new File(folder, request.groups.get(1).equals("original") ? id : id + ".thumbnail").toPath());
            }
        }
        throw new StubServer.Problem(404, "这张照片已不存在");
    }

    private void remove(JSONArray list, int index) throws Exception {
        String id = list.getJSONObject(index).getString("id");
        new File(folder, id).delete();
        new File(folder, id + ".thumbnail").delete();
        list.remove(index);
    }

    /** JPEG, PNG or WebP, told by their first bytes. */
    private static boolean image(byte[] bytes) {
        if (bytes.length < 12) return false;
        boolean jpeg = (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean webp = bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P';
        return jpeg || png || webp;
    }

    /** At most 360 px on the longer side; an image the JDK can't read is served as it is. */
    private static byte[] thumbnail(byte[] original) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(original));
            if (image == null) return original;
            double scale = Math.min(1, 360.0 / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale)), height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", output);
            return output.toByteArray();
        } catch (Exception unreadable) { return original; }
    }
}
