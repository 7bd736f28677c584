// Stand-in for Realm's io.realm.RealmQuery (stubs/, see README): conditions on field paths over a class's objects or a list's elements.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A condition on a path ("report.session.sessionID") holds when any value the path reaches
 * through links, lists and @LinkingObjects backlinks passes it, as in Realm.
 */
public class RealmQuery<E> {
    final RealmStore store;
    private final Class<E> clazz;
    /** The list whose elements are queried, or null to query every object of clazz. */
    final RealmList<E> list;
    private final List<String[]> paths = new ArrayList<>();
    private final List<Predicate<Object>> tests = new ArrayList<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz, RealmList<E> list) {
        this.store = store;
        this.clazz = clazz;
        this.list = list;
    }

    private RealmQuery<E> add(String fieldPath, Predicate<Object> test) {
        if (clazz != null) {
            // Only the path is checked, not the value type against the field, while Realm throws
            // IllegalArgumentException on a mismatch.
            RealmStore.checkPath(clazz, fieldPath);
        }
        paths.add(fieldPath.split("\\."));
        tests.add(test);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, v -> {
            for (String value : values) {
                if (RealmStore.same(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return add(fieldName, v -> v instanceof Date && !((Date) v).before(from) && !((Date) v).after(to));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).doubleValue() >= value);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Later sort calls order the ties of earlier ones. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        if (clazz != null) {
            RealmStore.checkPath(clazz, fieldName);
        }
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    /** Live results: they show later changes of the store. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** Synchronous here; listeners still get called after each commit. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The same conditions with the given sort instead of this query's. */
    RealmQuery<E> resorted(String fieldName, Sort sortOrder) {
        RealmQuery<E> q = new RealmQuery<>(store, clazz, list);
        q.paths.addAll(paths);
        q.tests.addAll(tests);
        return q.sort(fieldName, sortOrder);
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<Object> source = list != null ? new ArrayList<Object>(list.items) : new ArrayList<Object>(store.table(clazz));
        Map<Field, IdentityHashMap<Object, List<Object>>> backlinks = new HashMap<>();
        List<E> out = new ArrayList<>();
        for (Object o : source) {
            boolean match = true;
            for (int i = 0; i < paths.size() && match; i++) {
                match = false;
                for (Object v : store.follow(o, paths.get(i), backlinks)) {
                    if (tests.get(i).test(v)) {
                        match = true;
                        break;
                    }
                }
            }
            if (match) {
                out.add((E) o);
            }
        }
        if (!sortFields.isEmpty()) {
            out.sort(comparator());
        }
        return out;
    }

    private Comparator<E> comparator() {
        Map<Field, IdentityHashMap<Object, List<Object>>> none = new HashMap<>();
        return (a, b) -> {
            for (int i = 0; i < sortFields.size(); i++) {
                String[] path = sortFields.get(i).split("\\.");
                List<Object> va = store.follow(a, path, none), vb = store.follow(b, path, none);
                int c = RealmStore.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                if (c != 0) {
                    return sortOrders.get(i) == Sort.DESCENDING ? -c : c;
                }
            }
            return 0;
        };
    }
}
