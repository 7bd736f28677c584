// Stand-in for Realm's io.realm.DynamicRealmObject (stubs/, see README): one stored row, writable by field name during a migration.
package io.realm;

import java.util.Date;

import org.json.JSONObject;

public class DynamicRealmObject {
    private final JSONObject row;

    DynamicRealmObject(JSONObject row) {
        this.row = row;
    }

    /** Writes a value (String, Number, Boolean, Date or null) into the row. */
    public void set(String fieldName, Object value) {
        Object stored = value == null ? JSONObject.NULL : value instanceof Date ? (Object) ((Date) value).getTime() : value;
        RealmObjectSchema.put(row, fieldName, stored);
    }
}
