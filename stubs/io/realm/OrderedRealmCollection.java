// Stand-in for Realm's io.realm.OrderedRealmCollection (stubs/, see README): common view of RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    /** @throws IndexOutOfBoundsException when empty, as Realm does. */
    E first();

    /** @throws IndexOutOfBoundsException when empty, as Realm does. */
    E last();

    RealmResults<E> sort(String fieldName);

    RealmResults<E> sort(String fieldName, Sort sortOrder);

    /** Long for integer fields, Double for floating point ones; nulls are skipped. */
    Number sum(String fieldName);

    /** Deletes every element from the store; returns false when there was nothing to delete. */
    boolean deleteAllFromRealm();
}
