// Stand-in for Realm's io.realm.RealmMigration (stubs/, see README): run on load when the stored schemaVersion is older.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
