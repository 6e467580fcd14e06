package cn.ixralio.app;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Connects PhotoScreens to the local photo vault of the signed-in account. */
final class PhotoStorage {
    final PersistentPhotos vault;

    PhotoStorage(MainActivity activity) { vault = new PersistentPhotos(new File(activity.getFilesDir(), "photos")); }

    /**
     * Opens the signed-in user's vault and records the journal owner's photos, each marked with
     * its kind ("photos" or "mealPhotos"), under the owner's name: the user's own, a partner's from
     * members, else the journal's.
     */
    void sync(JSONObject user, JSONArray members, JSONObject journal) throws Exception {
        vault.activate(BuildConfig.APP_ORIGIN, user.getString("id"));
        JSONObject owner = journal.getJSONObject("owner");
        String id = owner.getString("id"), label = owner.optString("name");
        if (id.equals(user.getString("id"))) label = user.optString("name", label);
        else if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (id.equals(member.optString("id"))) label = member.optString("name", label);
        }
        JSONArray catalog = new JSONArray();
        for (String kind : new String[]{"photos", "mealPhotos"}) {
            JSONArray photos = journal.optJSONArray(kind);
            if (photos != null) for (int i = 0; i < photos.length(); i++) catalog.put(new JSONObject(photos.getJSONObject(i).toString()).put("kind", kind));
        }
        vault.record(id, label, catalog);
    }
}
