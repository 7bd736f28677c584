// Stand-in for Realm's io.realm.RealmObject (stubs/, see README): base of the model classes; a managed object is the instance itself, registered in a store.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {
    /** The store holding this object, or null while unmanaged (new, detached or deleted). */
    transient RealmStore realmStore;
    /** Row id, unique within the store; used for links in the stored file. */
    transient long realmRowId;

    /** Deletes the object and takes it out of every list and link that refers to it. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object is not managed by Realm (or was already deleted).");
        }
        realmStore.checkWrite();
        realmStore.delete(Collections.singletonList(this));
    }
}
