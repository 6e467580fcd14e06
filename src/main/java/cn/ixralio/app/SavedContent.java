package cn.ixralio.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Content catalogs and the content images they name, kept for good in the app's private files
 * (清除缓存 leaves them alone), so a catalog or picture seen once still shows offline.
 */
final class SavedContent {
    private static final Object LOCK = new Object();
    private final File root;

    SavedContent(Context context) { root = new File(context.getFilesDir(), "content"); }

    /** The saved catalog of a section; throws when none was saved. */
    JSONObject catalog(String section) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(root, section + ".json").toPath()), StandardCharsets.UTF_8));
    }

    void catalog(String section, JSONObject value) throws IOException {
        write(new File(root, section + ".json"), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The saved copy of url, else the source's bytes, which are then saved for good. */
    byte[] image(String url, Callable<byte[]> source) throws Exception {
        File file = file(url);
        synchronized (LOCK) { if (file.isFile()) return Files.readAllBytes(file.toPath()); }
        byte[] bytes = source.call();
        write(file, bytes);
        return bytes;
    }

    boolean has(String url) { return file(url).isFile(); }

    /**
     * Only content URLs of that section on the app's origin count: the origin, "/section/" and a
     * path with no "..", query or fragment.
     */
    static boolean valid(String value, String section) {
        String prefix = BuildConfig.APP_ORIGIN + "/" + section + "/";
        return value.startsWith(prefix) && value.length() > prefix.length()
                && !value.contains("..") && !value.contains("?") && !value.contains("#");
    }

    /** Downloads a content URL without the session cookie, bounded to 4 MiB as Api bounds images. */
    static byte[] direct(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Api.Failure(status, "图片下载失败");
            try (InputStream input = connection.getInputStream()) { return IngredientScreens.read(input, 4 * 1024 * 1024); }
        } finally { connection.disconnect(); }
    }

    private File file(String url) { return new File(new File(root, "images"), hash(url)); }

    /** Lowercase hex SHA-256 of a text: a file name that any id or address can safely have. */
    static String hash(String value) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) name.append(String.format("%02x", b));
            return name.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        synchronized (LOCK) { replace(file, bytes); }
    }

    /** Writes beside file and renames over it, so a reader never sees half a file; a failure leaves no ".tmp". */
    static void replace(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建保存目录");
        File next = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(next)) { output.write(bytes); }
        catch (IOException error) { next.delete(); throw error; }
        if (!next.renameTo(file)) { next.delete(); throw new IOException("无法保存内容"); }
    }
}
