/*
 * Checks the validation rules behind the health tools, outside the screens. The ingredient catalog
 * is refused when too short, when it has duplicate ids or when an address falls outside the app's
 * ingredients folder; a refused catalog leaves the accepted one in place. A method catalog with a
 * lower content revision is refused. foodValue formats nutrient values with their qualifiers.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the health tools rest on: catalog checks, food values and content addresses. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {
    /**
     * Builds an ingredient catalog with ids 001 to the count, zero-padded to three digits, covers
     * under the app origin's ingredients/images folder and empty details.
     */
    static JSONObject ingredients(int count) {
        JSONArray items = new JSONArray();
        for (int i = 1; i <= count; i++) items.put(MainActivity.obj("id", String.format("%03d", i), "name", "食材" + i, "category", "蔬菜",
                "cover", BuildConfig.APP_ORIGIN + "/ingredients/images/" + i + ".png", "detail", ""));
        return MainActivity.obj("items", items);
    }

    @Test public void ingredientCatalogRefusals() throws Exception {
        IngredientScreens screens = Harness.loginScreen().ingredients;
        // Sixty items are accepted while 59 are refused.
        screens.accept(ingredients(60));
        assertEquals(60, screens.all.size());
        assertThrows(Exception.class, () -> screens.accept(ingredients(59)));
        JSONObject duplicate = ingredients(60);
        // Item 1 takes item 0's id "001", so the catalog has a duplicate.
        duplicate.getJSONArray("items").getJSONObject(1).put("id", "001");
        assertThrows(Exception.class, () -> screens.accept(duplicate));
        // Each address breaks one rule: another host, another folder, a ".." segment, a query or a
        // fragment.
        for (String path : new String[]{"https://elsewhere.example/ingredients/a.png", BuildConfig.APP_ORIGIN + "/recipes/a.png",
                BuildConfig.APP_ORIGIN + "/ingredients/../a.png", BuildConfig.APP_ORIGIN + "/ingredients/a.png?x=1", BuildConfig.APP_ORIGIN + "/ingredients/a.png#x"}) {
            JSONObject bad = ingredients(60);
            bad.getJSONArray("items").getJSONObject(7).put("detail", path);
            assertThrows(path, Exception.class, () -> screens.accept(bad));
            assertFalse(path, SavedContent.valid(path, "ingredients"));
        }
        // After all those refusals, the first accepted catalog is still in place.
        assertEquals("食材1", screens.all.get(0).getString("name"));
        assertTrue(SavedContent.valid(BuildConfig.APP_ORIGIN + "/ingredients/images/1.png", "ingredients"));
        // The folder itself, with no file name, is not a valid address.
        assertFalse(SavedContent.valid(BuildConfig.APP_ORIGIN + "/ingredients/", "ingredients"));
    }

    @Test public void olderMethodCatalogIsRefused() throws Exception {
        MethodScreens screens = Harness.loginScreen().methods;
        JSONObject catalog = new JSONObject(new String(getClass().getResourceAsStream("/methods/catalog.json").readAllBytes(), "UTF-8"));
        // Sets revision 3 on the bundled catalog so it is the accepted baseline.
        catalog.getJSONObject("metadata").put("content_revision", 3);
        screens.accept(catalog);
        JSONObject older = new JSONObject(catalog.toString());
        older.getJSONObject("metadata").put("content_revision", 2);
        older.getJSONArray("methods").getJSONObject(0).put("title", "旧标题");
        // Revision 2 is lower than the accepted 3, so it is refused and the old title stays.
        assertThrows(Exception.class, () -> screens.accept(older));
        assertEquals("热量缺口", screens.all.get(0).getString("title"));
        older.getJSONObject("metadata").put("content_revision", 3);
        // The same revision, 3, is accepted and replaces the content.
        screens.accept(older);
        assertEquals("旧标题", screens.all.get(0).getString("title"));
    }

    /**
     * Index 0 is shown as a whole number (133.4 gives "133"). Index 1 has one decimal and a star
     * while availableCarbs is set (12.26 gives "12.3*"). A null value shows its qualifier, or "—"
     * without one. 0.04 rounds to "0.0".
     */
    @Test public void foodValues() throws Exception {
        JSONObject food = MainActivity.obj("values", new JSONArray().put(133.4).put(12.26).put(JSONObject.NULL).put(JSONObject.NULL).put(0.04),
                "qualifiers", new JSONArray().put("").put("").put("微量").put(""), "availableCarbs", true);
        assertEquals("133", ToolsScreen.foodValue(food, 0));
        assertEquals("12.3*", ToolsScreen.foodValue(food, 1));
        assertEquals("微量", ToolsScreen.foodValue(food, 2));
        assertEquals("—", ToolsScreen.foodValue(food, 3));
        assertEquals("0.0", ToolsScreen.foodValue(food, 4));
        food.remove("availableCarbs");
        assertEquals("12.3", ToolsScreen.foodValue(food, 1));
    }
}
