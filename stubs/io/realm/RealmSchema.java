// Stand-in for Realm's io.realm.RealmSchema (stubs/, see README): looks up a stored class by its simple name during a migration.
package io.realm;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmSchema {
    private final JSONObject classes;

    RealmSchema(JSONObject classes) {
        this.classes = classes;
    }

    /** Returns the schema of the stored class with this simple (or full) name, or null if the file has no such class. */
    public RealmObjectSchema get(String className) {
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals(className) || key.endsWith("." + className)) {
                JSONArray rows = classes.optJSONArray(key);
                return rows == null ? null : new RealmObjectSchema(rows);
            }
        }
        return null;
    }
}
