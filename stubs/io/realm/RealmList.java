// Stand-in for Realm's io.realm.RealmList (stubs/, see README): a list field of a model; managed once its owner is, and then adding an unmanaged object manages it.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final ArrayList<E> items = new ArrayList<>();
    /** The owning store, or null for an unmanaged list. */
    RealmStore store;
    /** Element class, known for managed lists. */
    Class<?> elementClass;
    /** Bumped on every change, so results over this list re-evaluate. */
    long version;

    public RealmList() {
    }

    void changed() {
        version++;
        if (store != null) {
            store.modCount++;
        }
    }

    @SuppressWarnings("unchecked")
    private E adopt(E element) {
        if (store == null) {
            return element;
        }
        store.checkWrite();
        if (element instanceof RealmObject && ((RealmObject) element).realmStore != store) {
            return (E) store.manage((RealmObject) element, true, new IdentityHashMap<>());
        }
        return element;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E element) {
        E old = items.set(location, adopt(element));
        changed();
        return old;
    }

    @Override
    public void add(int location, E element) {
        items.add(location, adopt(element));
        modCount++;
        changed();
    }

    /** Takes the element out of the list only; it stays in the store. */
    @Override
    public E remove(int location) {
        if (store != null) {
            store.checkWrite();
        }
        E old = items.remove(location);
        modCount++;
        changed();
        return old;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        return new RealmQuery<>(owner(), (Class<E>) elementClass, this);
    }

    private RealmStore owner() {
        // An unmanaged list falls back to the current store here, while Realm throws
        // UnsupportedOperationException from where, sort and deleteAllFromRealm on it.
        return store != null ? store : RealmStore.current();
    }

    @Override
    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(0);
    }

    @Override
    public E last() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(items.size() - 1);
    }

    /** Live results over this list's elements, sorted. */
    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    @Override
    public Number sum(String fieldName) {
        return RealmStore.sum(items, fieldName);
    }

    /** Deletes every element from the store (which also empties this list). */
    @Override
    public boolean deleteAllFromRealm() {
        RealmStore s = owner();
        s.checkWrite();
        boolean deleted = s.delete(new ArrayList<>(items));
        if (!items.isEmpty()) {
            items.clear();
            modCount++;
            changed();
        }
        return deleted;
    }
}
