package cn.ixralio.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local photo vault: originals and previews of journal photos, kept per signed-in account in
 * the app's private files, with each owner's last synced catalog. A ticket names one photo of one
 * owner and stops being valid once that owner is revoked, the vault is locked or another account
 * is activated.
 */
final class PersistentPhotos {
    /** Thrown when a ticket, or the vault it came from, is no longer valid. */
    static final class Invalidated extends Exception {
        Invalidated() { super("本机照片已失效"); }
    }

    interface PreviewMaker { byte[] make(byte[] original) throws IOException; }

    static final class Ticket {
        final String owner, photo; final int generation, revision;
        Ticket(String owner, String photo, int generation, int revision) {
            this.owner = owner; this.photo = photo; this.generation = generation; this.revision = revision;
        }
    }

    /** local: read from this device; saved: the bytes are (now) stored on this device. */
    static final class Result {
        final byte[] bytes; final boolean local, saved;
        Result(byte[] bytes, boolean local, boolean saved) { this.bytes = bytes; this.local = local; this.saved = saved; }
    }

    static final class Owner {
        final String id, label, catalog; final Map<String, JSONObject> items = new LinkedHashMap<>();
        Owner(String id, String label, String catalog) throws Exception {
            this.id = id; this.label = label; this.catalog = catalog;
            JSONArray photos = new JSONArray(catalog);
            for (int i = 0; i < photos.length(); i++) items.put(photos.getJSONObject(i).getString("id"), photos.getJSONObject(i));
        }
    }

    private final File root;
    private File account;
    private boolean active;
    /** Raised by every activation of another account and by lock(), so older tickets fail. */
    private int generation;
    private final Map<String, Integer> revisions = new HashMap<>();
    private final Map<String, Owner> owners = new LinkedHashMap<>();

    PersistentPhotos(File root) { this.root = root; }

    /** Opens the vault of one account of one origin; the same account again keeps its tickets. */
    synchronized void activate(String origin, String userId) throws Exception {
        File next = new File(root, SavedContent.hash(origin + "\n" + userId));
        if (active && next.equals(account)) return;
        generation++; account = next; active = true; owners.clear();
        File index = new File(account, "index.json");
        if (!index.isFile()) return;
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        for (java.util.Iterator<String> ids = saved.keys(); ids.hasNext();) {
            String id = ids.next(); JSONObject owner = saved.getJSONObject(id);
            owners.put(id, new Owner(id, owner.getString("label"), owner.getString("catalog")));
        }
    }

    synchronized void lock() { active = false; generation++; }

    synchronized List<Owner> catalogs() { return new ArrayList<>(owners.values()); }

    /** Records an owner's catalog and label and drops the local files of photos no longer in it. */
    synchronized void record(String owner, String label, JSONArray catalog) throws Exception {
        require();
        Owner entry = new Owner(owner, label, catalog.toString());
        File folder = folder(owner);
        Set<String> keep = new HashSet<>();
        for (String photo : entry.items.keySet()) { keep.add(SavedContent.hash(photo) + ".original"); keep.add(SavedContent.hash(photo) + ".preview"); }
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) if (!keep.contains(file.getName())) file.delete();
        owners.put(owner, entry);
        saveIndex();
    }

    synchronized Ticket ticket(String owner, String photo) throws Invalidated {
        require();
        return new Ticket(owner, photo, generation, revisions.getOrDefault(owner, 0));
    }

    synchronized boolean valid(Ticket ticket) {
        return active && ticket.generation == generation && ticket.revision == revisions.getOrDefault(ticket.owner, 0);
    }

    synchronized boolean has(Ticket ticket) { return valid(ticket) && (file(ticket, true).isFile() || file(ticket, false).isFile()); }

    /** The stored original or preview, or null when this device has none. */
    synchronized byte[] cached(Ticket ticket, boolean original) throws Exception {
        check(ticket);
        File file = file(ticket, original);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * The stored bytes, else (unless localOnly) the source's, which are then stored. Nothing is
     * stored when the ticket lost its validity during the download.
     */
    Result fetch(Ticket ticket, boolean original, Callable<byte[]> source, boolean localOnly) throws Exception {
        byte[] stored = cached(ticket, original);
        if (stored != null) return new Result(stored, true, true);
        if (localOnly) throw new FileNotFoundException();
        byte[] bytes = source.call();
        synchronized (this) {
            check(ticket);
            try { SavedContent.replace(file(ticket, original), bytes); return new Result(bytes, false, true); }
            catch (IOException full) { return new Result(bytes, false, false); }
        }
    }

    synchronized void savePreview(Ticket ticket, byte[] bytes) throws Exception {
        check(ticket);
        SavedContent.replace(file(ticket, false), bytes);
    }

    /** Forgets an owner's photos and catalog; the owner's earlier tickets stop being valid. */
    synchronized void revoke(String owner) throws Exception {
        revisions.merge(owner, 1, Integer::sum);
        if (!active) return;
        delete(folder(owner));
        if (owners.remove(owner) != null) saveIndex();
    }

    synchronized void retainOwners(Set<String> ids) throws Exception {
        for (String owner : new ArrayList<>(owners.keySet())) if (!ids.contains(owner)) revoke(owner);
    }

    /** Bytes stored for the active account. */
    synchronized long size() { return active ? size(account) : 0; }

    /**
     * Removes the originals of every account on this device; each photo keeps its preview, made
     * from the original where none was stored. Throws after the pass if any original stayed.
     */
    synchronized void clearOriginals(PreviewMaker previews) throws IOException {
        boolean complete = true;
        File[] accounts = root.listFiles();
        if (accounts != null) for (File folder : accounts) {
            File[] owners = folder.listFiles(File::isDirectory);
            if (owners != null) for (File owner : owners) {
                File[] originals = owner.listFiles((directory, name) -> name.endsWith(".original"));
                if (originals != null) for (File original : originals) {
                    try {
                        File preview = new File(owner, original.getName().replace(".original", ".preview"));
                        if (!preview.isFile()) SavedContent.replace(preview, previews.make(Files.readAllBytes(original.toPath())));
                        if (!original.delete()) complete = false;
                    } catch (IOException error) { complete = false; }
                }
            }
        }
        if (!complete) throw new IOException("部分高清图尚未清除");
    }

    private void require() throws Invalidated { if (!active) throw new Invalidated(); }

    private void check(Ticket ticket) throws Invalidated { if (!valid(ticket)) throw new Invalidated(); }

    private File folder(String owner) { return new File(account, SavedContent.hash(owner)); }

    private File file(Ticket ticket, boolean original) {
        return new File(folder(ticket.owner), SavedContent.hash(ticket.photo) + (original ? ".original" : ".preview"));
    }

    private void saveIndex() throws Exception {
        JSONObject index = new JSONObject();
        for (Owner owner : owners.values()) index.put(owner.id, new JSONObject().put("label", owner.label).put("catalog", owner.catalog));
        SavedContent.replace(new File(account, "index.json"), index.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }
}
