// Stand-in for Realm's io.realm.DynamicRealm (stubs/, see README): the stored rows, untyped, as handed to a RealmMigration.
package io.realm;

import org.json.JSONObject;

public class DynamicRealm {
    private final RealmSchema schema;

    /** classes: the stored file's {"fully.qualified.Class": [row, ...]} object, edited in place. */
    DynamicRealm(JSONObject classes) {
        this.schema = new RealmSchema(classes);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
