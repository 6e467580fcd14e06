/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): daily photos (one a day, the
 * last upload wins) and meal photos (appended), their files in the data folder's photos/, served to
 * those allowed to see them. Each upload is stored as the service's own JPEG: re-encoded (no EXIF
 * or GPS), watermarked with the Beijing time and that day's morning weight, within its size cap.
 */
package cn.ixralio.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Photos {
    /** The most photos that one kind (daily or meal) holds. */
    private static final int LIMIT = 3000;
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
        BufferedImage picture = decode(request.body);
        if (picture == null) throw new StubServer.Problem(400, "请上传 JPG、PNG 或 WebP 图片");
        return journals.once(request, request.header("X-Ixralio-Request-Id"), (journal, ignored) -> {
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
            String id = "p" + Journals.id(journal) + "-" + Accounts.token().substring(0, 8), date = now.toLocalDate().toString();
            JSONArray list = journal.getJSONArray(kind);
            List<Integer> today = new ArrayList<>();
            if (kind.equals("photos")) for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("date").equals(date)) today.add(i);
            if (list.length() - today.size() >= LIMIT) throw new StubServer.Problem(409, "这类照片已满" + LIMIT + "张，请先删除旧照片");
            for (int i = today.size() - 1; i >= 0; i--) remove(list, today.get(i));
            JSONObject morning = journal.getJSONObject("days").optJSONObject(date) == null ? null : journal.getJSONObject("days").getJSONObject(date).optJSONObject("morning");
            String mark = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + (morning == null ? "" : String.format(Locale.ROOT, "  %.2f kg", morning.getInt("value") / 100.0));
            byte[] stored = jpeg(watermark(picture, mark), kind.equals("photos") ? 3 << 20 : 1 << 20);
            folder.mkdirs();
            Files.write(new File(folder, id).toPath(), stored);
            Files.write(new File(folder, id + ".thumbnail").toPath(), thumbnail(stored));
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

    /** JPEG, PNG or WebP, told by their first bytes and decoded (WebP by TwelveMonkeys' reader); null if it is none. */
    private static BufferedImage decode(byte[] bytes) {
        if (bytes.length < 12) return null;
        boolean jpeg = (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean webp = bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P';
        if (!jpeg && !png && !webp) return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception unreadable) { return null; }
    }

    /** The picture drawn at width × height on white, so that no transparency is left for JPEG. */
    private static BufferedImage scaled(BufferedImage picture, int width, int height) {
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(picture, 0, 0, width, height, null);
        graphics.dispose();
        return copy;
    }

    /** The picture with the mark in its lower right corner. */
    private static BufferedImage watermark(BufferedImage picture, String mark) {
        BufferedImage marked = scaled(picture, picture.getWidth(), picture.getHeight());
        Graphics2D graphics = marked.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(marked.getWidth(), marked.getHeight()) / 24)));
        FontMetrics metrics = graphics.getFontMetrics();
        int pad = metrics.getHeight() / 3, width = metrics.stringWidth(mark) + 2 * pad, height = metrics.getHeight() + pad;
        int x = marked.getWidth() - width - pad, y = marked.getHeight() - height - pad;
        graphics.setColor(new Color(0, 0, 0, 140));
        graphics.fillRect(x, y, width, height);
        graphics.setColor(Color.WHITE);
        graphics.drawString(mark, x + pad, y + pad / 2 + metrics.getAscent());
        graphics.dispose();
        return marked;
    }

    /** JPEG within cap bytes: the quality falls first, then the size, until it fits. */
    private static byte[] jpeg(BufferedImage picture, int cap) throws Exception {
        for (float quality = .9f;; quality -= .15f) {
            if (quality < .5f) {
                picture = scaled(picture, Math.max(1, picture.getWidth() * 3 / 4), Math.max(1, picture.getHeight() * 3 / 4));
                quality = .9f;
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(picture, null, null), param);
            } finally { writer.dispose(); }
            if (output.size() <= cap) return output.toByteArray();
        }
    }

    /** At most 360 px on the longer side, from the stored photo. */
    private static byte[] thumbnail(byte[] original) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(original));
        double scale = Math.min(1, 360.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale)), height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(scaled(image, width, height), "jpg", output);
        return output.toByteArray();
    }
}
