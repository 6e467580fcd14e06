package cn.ixralio.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the session cookie pair and the last signed-in profile in the app's no-backup folder, so
 * neither leaves the device with a system backup. "" stands for nothing stored.
 */
final class SessionStore {
    /** One lock for every instance, because the app, the job and the monitor each make their own. */
    private static final Object LOCK = new Object();
    private final File session, profile;

    SessionStore(Context context) {
        File folder = context.getNoBackupFilesDir();
        session = new File(folder, "session");
        profile = new File(folder, "profile.json");
    }

    String load() { return read(session); }

    void save(String pair) { write(session, pair); }

    /** Ending the session also forgets the profile, so nothing of the account stays readable. */
    void clear() {
        synchronized (LOCK) {
            session.delete();
            profile.delete();
        }
    }

    void saveProfile(String json) { write(profile, json); }

    String loadProfile() { return read(profile); }

    private static String read(File file) {
        synchronized (LOCK) {
            try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
            catch (IOException missing) { return ""; }
        }
    }

    /** Written beside the target and renamed over it, so a reader never sees half a value. */
    private static void write(File file, String value) {
        synchronized (LOCK) {
            File next = new File(file.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(next)) {
                output.write(value.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            } catch (IOException error) {
                next.delete();
                throw new IllegalStateException("无法保存登录状态", error);
            }
            if (!next.renameTo(file)) { next.delete(); throw new IllegalStateException("无法保存登录状态"); }
        }
    }
}
