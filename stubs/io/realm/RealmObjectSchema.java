// Stand-in for Realm's io.realm.RealmObjectSchema (stubs/, see README): edits every stored row of one class during a migration.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmObjectSchema {
    /** Called once per stored row by {@link #transform}. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final JSONArray rows;

    RealmObjectSchema(JSONArray rows) {
        this.rows = rows;
    }

    /** Adds the field with the type's default (0, 0.0, false, or null for boxed and object types) to rows that lack it. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Object value = JSONObject.NULL;
        if (fieldType == boolean.class) {
            value = false;
        } else if (fieldType == double.class || fieldType == float.class) {
            value = 0.0;
        } else if (fieldType.isPrimitive()) {
            value = 0;
        }
        // A field that already exists keeps its values and the attributes are ignored, while Realm
        // throws IllegalArgumentException for an existing field and applies the attributes.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = row(i);
            if (!row.has(fieldName)) {
                put(row, fieldName, value);
            }
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (int i = 0; i < rows.length(); i++) {
            function.apply(new DynamicRealmObject(row(i)));
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = row(i);
            if (row.has(currentFieldName)) {
                put(row, newFieldName, row.remove(currentFieldName));
            }
        }
        return this;
    }

    private JSONObject row(int i) {
        try {
            return rows.getJSONObject(i);
        } catch (JSONException e) {
            throw new IllegalStateException("Malformed stored row", e);
        }
    }

    static void put(JSONObject row, String key, Object value) {
        try {
            row.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
