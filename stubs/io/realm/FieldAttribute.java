// Stand-in for Realm's io.realm.FieldAttribute (stubs/, see README): accepted by addField, ignored.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
