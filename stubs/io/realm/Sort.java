// Stand-in for Realm's io.realm.Sort (stubs/, see README): sort direction.
package io.realm;

/**
 * Unlike Realm's Sort, these constants carry no boolean and there is no getValue().
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
