// Stand-in for Realm's io.realm.RealmResults (stubs/, see README): live query results, re-evaluated when the store or source list changed.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Read-only; iterators walk a snapshot, so deleting while iterating is safe. */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final RealmQuery<E> query;
    private List<E> rows;
    private long seenStore = -1;
    private long seenList = -1;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    /**
     * This runs inside commitTransaction, on the committing thread, after every commit, even one
     * that did not change these results; Realm calls the listener later, from the looper of the
     * thread that registered it.
     */
    private final Runnable notifier = () -> {
        for (RealmChangeListener<RealmResults<E>> l : new ArrayList<>(listeners)) {
            l.onChange(this);
        }
    };

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        long listVersion = query.list == null ? 0 : query.list.version;
        if (rows == null || seenStore != query.store.modCount || seenList != listVersion) {
            rows = query.evaluate();
            seenStore = query.store.modCount;
            seenList = listVersion;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    @Override
    public E first() {
        List<E> r = rows();
        if (r.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return r.get(0);
    }

    @Override
    public E last() {
        List<E> r = rows();
        if (r.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return r.get(r.size() - 1);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query.resorted(fieldName, sortOrder));
    }

    @Override
    public Number sum(String fieldName) {
        return RealmStore.sum(rows(), fieldName);
    }

    @Override
    public boolean deleteAllFromRealm() {
        query.store.checkWrite();
        return query.store.delete(new ArrayList<>(rows()));
    }

    /** Called after each commit of the store, until removed. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        query.store.addObserver(notifier);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            query.store.removeObserver(notifier);
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        query.store.removeObserver(notifier);
    }
}
