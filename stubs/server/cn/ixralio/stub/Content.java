/*
 * Part of the stand-in for 轻身笺's cloud service (see StubServer): the ingredient, recipe and method
 * catalogs (the app's bundled src/main/assets/<section>/catalog.json, their image addresses put
 * on this server's origin) and the images the catalogs name, drawn as plain placeholders: one
 * solid circle each, its colour taken from the image's name.
 */
package cn.ixralio.stub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

final class Content {
    /** The origin that the app's bundled catalogs name their images on. */
    static final String BUNDLED_ORIGIN = "https://api.example";
    private final StubServer server;

    private Content(StubServer server) { this.server = server; }

    static void install(StubServer server) throws Exception {
        Content content = new Content(server);
        server.route("GET", "/(ingredients|recipes|methods)/catalog.json", request -> content.catalog(request.groups.get(0)));
        server.route("GET", "/(ingredients|recipes)/images/([A-Za-z0-9-]+)\\.png", request -> {
            String path = "/" + request.groups.get(0) + "/images/" + request.groups.get(1) + ".png";
            if (!raw(request.groups.get(0)).contains("\"" + BUNDLED_ORIGIN + path + "\"")) throw new StubServer.Problem(404, "图片不存在");
            return png(path, path.endsWith("-thumb.png") || path.endsWith("-cover.png") ? 120 : 360);
        });
    }

    private static String raw(String section) throws Exception {
        try (InputStream input = Content.class.getResourceAsStream("/" + section + "/catalog.json")) { return new String(input.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The section's catalog with every image address moved from the app's default origin to this server's. */
    private JSONObject catalog(String section) throws Exception {
        return new JSONObject(raw(section).replace("\"" + BUNDLED_ORIGIN + "/", "\"" + server.origin() + "/"));
    }

    /** A size × size PNG: a solid circle on white, coloured from the name. */
    static byte[] png(String name, int size) throws Exception {
        int colour = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0 + .5, dy = y - size / 2.0 + .5;
                int rgb = dx * dx + dy * dy <= size * size * .16 ? colour : 0xffffff;
                pixels.write(rgb >> 16); pixels.write(rgb >> 8 & 0xff); pixels.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) { deflate.write(pixels.toByteArray()); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
