// Stand-in for Realm's storage engine (stubs/, see README): the managed objects of one file, its transactions, JSON persistence and migration.
package io.realm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed objects are the model instances themselves, kept per class in {@link #tables}. The file
 * is {"schemaVersion":N,"classes":{"pkg.Class":[{"$id":rowId,"field":value,...}]}}: dates as epoch
 * millis, links as the target's row id, lists as arrays of row ids. Loaded when first used,
 * rewritten on each commit.
 */
final class RealmStore {
    static final int SCALAR = 0, LINK = 1, LIST = 2;

    // ---- which store is current: the one of the default configuration

    static File filesDir;
    private static RealmConfiguration defaultConfig;
    private static RealmStore current;

    /** Like a new process: drops the loaded store (and any open transaction); the next use reloads from the file. */
    static synchronized void init(File dir) {
        filesDir = dir;
        defaultConfig = new RealmConfiguration.Builder().build();
        current = null;
    }

    static synchronized void setDefaultConfiguration(RealmConfiguration config) {
        defaultConfig = config;
        if (current != null && (!current.config.file.equals(config.file)
                || current.config.schemaVersion != config.schemaVersion)) {
            current = null;
        }
    }

    /**
     * One store serves every thread, and its objects work on any of them; Realm gives each thread
     * its own instance and throws IllegalStateException when an object is used on another thread.
     */
    static synchronized RealmStore current() {
        if (defaultConfig == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        if (current == null) {
            current = new RealmStore(defaultConfig);
        }
        return current;
    }

    private static synchronized boolean isCurrent(RealmStore store) {
        return store == current;
    }

    // ---- per-class reflection info

    static final class Info {
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        final Map<String, Field> backlinks = new HashMap<>();
        Field pk;
    }

    private static final Map<Class<?>, Info> INFOS = new ConcurrentHashMap<>();

    /** Stored fields: declared ones of the class and its superclasses below RealmObject. */
    static Info info(Class<?> type) {
        Info info = INFOS.get(type);
        if (info != null) {
            return info;
        }
        info = new Info();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only static, transient, synthetic and $-named fields are skipped, so a field
                // marked @Ignore is stored and loaded here, whereas Realm leaves it out of the
                // schema.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().startsWith("$")) {
                    continue;
                }
                f.setAccessible(true);
                if (f.isAnnotationPresent(LinkingObjects.class)) {
                    // Backlink fields serve only query paths and are never filled on the objects,
                    // so reading one gives whatever the constructor left there; Realm sets it to
                    // live results of the linking objects.
                    info.backlinks.put(f.getName(), f);
                    continue;
                }
                info.fields.add(f);
                info.byName.put(f.getName(), f);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    info.pk = f;
                }
            }
        }
        INFOS.put(type, info);
        return info;
    }

    static int kind(Field f) {
        if (RealmObject.class.isAssignableFrom(f.getType())) {
            return LINK;
        }
        return RealmList.class.isAssignableFrom(f.getType()) ? LIST : SCALAR;
    }

    /** The type argument of a RealmList or RealmResults field. */
    static Class<?> elementType(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        throw new IllegalStateException("Cannot tell the element class of field " + f);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        // A null for a primitive field leaves the old value in place; Realm's JSON import throws
        // IllegalArgumentException when a non-nullable field is set to null.
        if (value == null && f.getType().isPrimitive()) {
            return;
        }
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + type.getName() + " with its no-arg constructor", e);
        }
    }

    // ---- state of one store

    final RealmConfiguration config;
    final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    /** Bumped on every structural change and commit; live results re-evaluate when it moves. */
    long modCount;
    private long nextId = 1;
    private Snapshot snapshot;
    private final List<Runnable> observers = new ArrayList<>();

    private RealmStore(RealmConfiguration config) {
        this.config = config;
        load();
    }

    List<RealmObject> table(Class<?> type) {
        List<RealmObject> t = tables.get(type);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(type, t);
        }
        return t;
    }

    RealmObject findByPk(Class<?> type, Object key) {
        Field pk = info(type).pk;
        for (RealmObject o : table(type)) {
            if (same(get(pk, o), key)) {
                return o;
            }
        }
        return null;
    }

    RealmList<Object> newList(Class<?> elementClass) {
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        list.elementClass = elementClass;
        return list;
    }

    /**
     * Returns the managed object for o: o itself, registered, or (update) the stored object with
     * the same primary key after copying o's values into it. Links and list elements are managed
     * the same way, and the list fields of a newly managed object become managed lists.
     */
    RealmObject manage(RealmObject o, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        if (o == null || o.realmStore == this) {
            return o;
        }
        RealmObject target = done.get(o);
        if (target != null) {
            return target;
        }
        Info info = info(o.getClass());
        target = o;
        if (info.pk != null) {
            Object key = get(info.pk, o);
            RealmObject existing = findByPk(o.getClass(), key);
            if (existing != null) {
                if (!update) {
                    throw new IllegalArgumentException("Primary key value already exists: " + key
                            + " in " + o.getClass().getSimpleName());
                }
                target = existing;
            }
        }
        done.put(o, target);
        // When no stored object has its key, the given instance itself becomes the managed object,
        // so the argument and the returned value are the same; Realm's copyToRealm returns a
        // separate managed copy and leaves the argument unmanaged.
        if (target == o) {
            o.realmStore = this;
            o.realmRowId = nextId++;
            table(o.getClass()).add(o);
            modCount++;
        }
        for (Field f : info.fields) {
            Object v = get(f, o);
            int kind = kind(f);
            if (kind == LINK) {
                set(f, target, manage((RealmObject) v, true, done));
            } else if (kind == LIST) {
                RealmList<Object> list = target == o ? null : asList(get(f, target));
                if (list == null || list.store != this) {
                    list = newList(elementType(f));
                }
                fill(list, (RealmList<?>) v, done);
                set(f, target, list);
            } else if (target != o) {
                set(f, target, v);
            }
        }
        return target;
    }

    /** Sets the managed list's elements to the managed versions of source's (none if source is null). */
    private RealmList<Object> fill(RealmList<Object> list, RealmList<?> source, IdentityHashMap<RealmObject, RealmObject> done) {
        List<Object> items = source == null ? Collections.emptyList() : new ArrayList<Object>(source.items);
        list.items.clear();
        for (Object e : items) {
            list.items.add(e instanceof RealmObject ? manage((RealmObject) e, true, done) : e);
        }
        list.changed();
        return list;
    }

    /** Marks an object unmanaged, with unmanaged lists. */
    private static void release(RealmObject o) {
        o.realmStore = null;
        for (Field f : info(o.getClass()).fields) {
            Object v = get(f, o);
            if (v instanceof RealmList) {
                ((RealmList<?>) v).store = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static RealmList<Object> asList(Object v) {
        return (RealmList<Object>) v;
    }

    /** At commit: links and lists assigned to managed objects since they became managed get managed too. */
    private void normalize() {
        IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (List<RealmObject> t : new ArrayList<>(tables.values())) {
            for (RealmObject o : new ArrayList<>(t)) {
                for (Field f : info(o.getClass()).fields) {
                    Object v = get(f, o);
                    int kind = kind(f);
                    if (kind == LINK && v != null && ((RealmObject) v).realmStore != this) {
                        set(f, o, manage((RealmObject) v, true, done));
                    } else if (kind == LIST && (v == null || ((RealmList<?>) v).store != this)) {
                        set(f, o, fill(newList(elementType(f)), (RealmList<?>) v, done));
                    }
                }
            }
        }
    }

    /** Deletes the objects, taking them out of every list and link of the store. */
    boolean delete(Collection<?> objects) {
        final Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (Object o : objects) {
            if (o instanceof RealmObject && ((RealmObject) o).realmStore == this) {
                dead.add(o);
            }
        }
        if (dead.isEmpty()) {
            return false;
        }
        for (List<RealmObject> t : tables.values()) {
            t.removeIf(dead::contains);
        }
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject o : t) {
                for (Field f : info(o.getClass()).fields) {
                    Object v = get(f, o);
                    if (v instanceof RealmObject && dead.contains(v)) {
                        set(f, o, null);
                    } else if (v instanceof RealmList && ((RealmList<?>) v).items.removeIf(dead::contains)) {
                        ((RealmList<?>) v).changed();
                    }
                }
            }
        }
        for (Object o : dead) {
            release((RealmObject) o);
        }
        modCount++;
        return true;
    }

    /** A detached deep copy: the same values, with unmanaged copies of linked objects and lists. */
    static RealmObject detach(RealmObject o, IdentityHashMap<RealmObject, RealmObject> done) {
        if (o == null) {
            return null;
        }
        RealmObject copy = done.get(o);
        if (copy != null) {
            return copy;
        }
        copy = newInstance(o.getClass());
        done.put(o, copy);
        for (Field f : info(o.getClass()).fields) {
            Object v = get(f, o);
            if (v instanceof RealmObject) {
                v = detach((RealmObject) v, done);
            } else if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : ((RealmList<?>) v).items) {
                    list.items.add(e instanceof RealmObject ? detach((RealmObject) e, done) : e);
                }
                v = list;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            set(f, copy, v);
        }
        return copy;
    }

    // ---- transactions

    /** What the store held at beginTransaction, by identity, for cancelTransaction. */
    private static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();
        final IdentityHashMap<RealmList<?>, List<Object>> lists = new IdentityHashMap<>();
    }

    boolean inTransaction() {
        return snapshot != null;
    }

    /** Writes need an open transaction; objects of a store replaced by a newer configuration are left alone. */
    void checkWrite() {
        // Plain field assignments on managed objects never reach this check, and objects of a
        // store that is no longer current skip the throw; Realm throws IllegalStateException for
        // any change to a managed object outside a write transaction.
        if (snapshot == null && isCurrent(this)) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private void requireTransaction() {
        if (snapshot == null) {
            throw new IllegalStateException("No write transaction is open: call beginTransaction() first.");
        }
    }

    void begin() {
        // The snapshot is shared by all threads, so a second thread's beginTransaction throws here
        // while another thread holds one open; Realm makes it wait until the other transaction
        // ends.
        if (snapshot != null) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + config.file);
        }
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            s.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject o : e.getValue()) {
                List<Field> fields = info(o.getClass()).fields;
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    Object v = get(fields.get(i), o);
                    if (v instanceof Date) {
                        v = new Date(((Date) v).getTime());
                    } else if (v instanceof RealmList) {
                        s.lists.put((RealmList<?>) v, new ArrayList<Object>(((RealmList<?>) v).items));
                    }
                    values[i] = v;
                }
                s.values.put(o, values);
            }
        }
        snapshot = s;
    }

    void commit() {
        requireTransaction();
        normalize();
        snapshot = null;
        modCount++;
        write();
        // Observers registered from any thread run here, on the committing thread and before
        // commitTransaction returns; Realm delivers change notifications to each thread through
        // its own looper.
        for (Runnable r : new ArrayList<>(observers)) {
            r.run();
        }
    }

    void cancel() {
        requireTransaction();
        Snapshot s = snapshot;
        snapshot = null;
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject o : t) {
                if (!s.values.containsKey(o)) {
                    release(o);
                }
            }
        }
        tables.clear();
        tables.putAll(s.tables);
        for (Map.Entry<RealmObject, Object[]> e : s.values.entrySet()) {
            RealmObject o = e.getKey();
            List<Field> fields = info(o.getClass()).fields;
            for (int i = 0; i < fields.size(); i++) {
                set(fields.get(i), o, e.getValue()[i]);
            }
            o.realmStore = this;
        }
        for (Map.Entry<RealmList<?>, List<Object>> e : s.lists.entrySet()) {
            RealmList<Object> list = asList(e.getKey());
            list.items.clear();
            list.items.addAll(e.getValue());
            list.store = this;
            list.changed();
        }
        modCount++;
    }

    void addObserver(Runnable r) {
        if (!observers.contains(r)) {
            observers.add(r);
        }
    }

    void removeObserver(Runnable r) {
        observers.remove(r);
    }

    // ---- queries

    /** Validates a field path ("a.b.c": links, lists and backlinks, then a value field) from a class. */
    static void checkPath(Class<?> type, String path) {
        String[] steps = path.split("\\.");
        Class<?> c = type;
        for (int i = 0; i < steps.length; i++) {
            Info info = info(c);
            Field f = info.byName.get(steps[i]);
            boolean last = i == steps.length - 1;
            if (f != null) {
                int kind = kind(f);
                if (last != (kind == SCALAR)) {
                    throw new IllegalArgumentException("Invalid query path '" + path + "' at '" + steps[i] + "'");
                }
                c = kind == LINK ? f.getType() : kind == LIST ? elementType(f) : null;
            } else if (!last && info.backlinks.containsKey(steps[i])) {
                c = elementType(info.backlinks.get(steps[i]));
            } else {
                throw new IllegalArgumentException("Invalid field name: '" + steps[i] + "' in class " + c.getSimpleName());
            }
        }
    }

    /** The values reached from o along the path; lists and backlinks fan out. */
    List<Object> follow(Object o, String[] path, Map<Field, IdentityHashMap<Object, List<Object>>> backlinkIndex) {
        List<Object> current = Collections.singletonList(o);
        for (String step : path) {
            List<Object> next = new ArrayList<>();
            for (Object x : current) {
                if (!(x instanceof RealmObject)) {
                    continue;
                }
                Info info = info(x.getClass());
                Field f = info.byName.get(step);
                if (f != null) {
                    Object v = get(f, x);
                    if (v instanceof RealmList) {
                        next.addAll(((RealmList<?>) v).items);
                    } else {
                        next.add(v);
                    }
                } else {
                    Field b = info.backlinks.get(step);
                    if (b == null) {
                        throw new IllegalArgumentException("Invalid field name: '" + step + "' in class " + x.getClass().getSimpleName());
                    }
                    IdentityHashMap<Object, List<Object>> index = backlinkIndex.get(b);
                    if (index == null) {
                        index = backlinkIndex(b);
                        backlinkIndex.put(b, index);
                    }
                    List<Object> sources = index.get(x);
                    if (sources != null) {
                        next.addAll(sources);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /** For a @LinkingObjects field: each target object mapped to the objects whose named field links to it. */
    private IdentityHashMap<Object, List<Object>> backlinkIndex(Field backlink) {
        Class<?> source = elementType(backlink);
        String name = backlink.getAnnotation(LinkingObjects.class).value();
        Field f = info(source).byName.get(name);
        if (f == null) {
            throw new IllegalStateException("@LinkingObjects(\"" + name + "\") names no field of " + source.getSimpleName());
        }
        IdentityHashMap<Object, List<Object>> index = new IdentityHashMap<>();
        for (RealmObject s : table(source)) {
            Object v = get(f, s);
            Iterable<?> targets = v instanceof RealmList ? ((RealmList<?>) v).items : Collections.singletonList(v);
            for (Object t : targets) {
                if (t != null) {
                    List<Object> list = index.get(t);
                    if (list == null) {
                        list = new ArrayList<>();
                        index.put(t, list);
                    }
                    list.add(s);
                }
            }
        }
        return index;
    }

    /** Equality for query values: numbers by value whatever their boxed type. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Sort order for query values: nulls first, numbers by value, else natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    static Number sum(Iterable<?> objects, String field) {
        long whole = 0;
        double real = 0;
        boolean floating = false;
        for (Object o : objects) {
            Field f = info(o.getClass()).byName.get(field);
            if (f == null) {
                throw new IllegalArgumentException("Invalid field name: '" + field + "' in class " + o.getClass().getSimpleName());
            }
            Object v = get(f, o);
            if (v instanceof Double || v instanceof Float) {
                floating = true;
                real += ((Number) v).doubleValue();
            } else if (v instanceof Number) {
                whole += ((Number) v).longValue();
            }
        }
        // The result type follows the values seen rather than the field type: an empty collection,
        // or one holding only nulls, gives Long 0 even for a double field, where Realm gives a
        // Double. Non-numeric values are skipped, while Realm throws IllegalArgumentException for
        // a field that isn't numeric.
        return floating ? (Number) (real + whole) : (Number) whole;
    }

    // ---- JSON import

    /** createOrUpdate from JSON: finds or creates the object by primary key, then sets the fields present. */
    RealmObject upsertJson(Class<?> type, JSONObject json) throws JSONException {
        Info info = info(type);
        if (info.pk == null) {
            throw new IllegalArgumentException(type.getSimpleName() + " has no @PrimaryKey, so it cannot be updated from JSON");
        }
        if (!json.has(info.pk.getName())) {
            throw new IllegalArgumentException("JSON for " + type.getSimpleName() + " lacks its primary key " + info.pk.getName());
        }
        Object key = convert(json.get(info.pk.getName()), info.pk.getType());
        RealmObject o = findByPk(type, key);
        if (o == null) {
            o = (RealmObject) newInstance(type);
            set(info.pk, o, key);
            manage(o, false, new IdentityHashMap<>());
        }
        applyJson(o, json);
        return o;
    }

    private void applyJson(RealmObject o, JSONObject json) throws JSONException {
        Info info = info(o.getClass());
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Field f = info.byName.get(key);
            if (f == null) {
                continue;
            }
            Object v = json.get(key);
            int kind = kind(f);
            if (kind == SCALAR) {
                set(f, o, convert(v, f.getType()));
            } else if (kind == LINK) {
                set(f, o, v == JSONObject.NULL ? null : childFromJson(f.getType(), (JSONObject) v));
            } else {
                RealmList<Object> list = asList(get(f, o));
                if (list == null || list.store != this) {
                    list = newList(elementType(f));
                    set(f, o, list);
                }
                list.items.clear();
                if (v instanceof JSONArray) {
                    JSONArray array = (JSONArray) v;
                    for (int i = 0; i < array.length(); i++) {
                        list.items.add(childFromJson(elementType(f), array.getJSONObject(i)));
                    }
                }
                list.changed();
            }
        }
    }

    private RealmObject childFromJson(Class<?> type, JSONObject json) throws JSONException {
        if (info(type).pk != null) {
            return upsertJson(type, json);
        }
        RealmObject o = manage((RealmObject) newInstance(type), false, new IdentityHashMap<>());
        applyJson(o, json);
        return o;
    }

    /** Converts a JSON or Java value to a field type (numbers, booleans, strings, dates as millis or "/Date(ms)/"). */
    static Object convert(Object v, Class<?> type) {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        String s = v instanceof String ? ((String) v).trim() : null;
        if (type == String.class) {
            return v.toString();
        } else if (type == Date.class) {
            if (v instanceof Date) {
                return v;
            }
            if (s != null && s.startsWith("/Date(")) {
                s = s.substring(6, s.indexOf(')'));
            }
            return new Date(s != null ? Long.parseLong(s) : ((Number) v).longValue());
        } else if (type == boolean.class || type == Boolean.class) {
            return s != null ? Boolean.valueOf(s) : (Boolean) v;
        }
        Number n = s != null ? (Number) Double.valueOf(s) : (Number) v;
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        } else if (type == long.class || type == Long.class) {
            return n.longValue();
        } else if (type == double.class || type == Double.class) {
            return n.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return n.floatValue();
        } else if (type == short.class || type == Short.class) {
            return n.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return n.byteValue();
        }
        throw new IllegalArgumentException("Unsupported field type " + type.getName());
    }

    // ---- persistence

    private void load() {
        File file = config.file;
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            long version = root.optLong("schemaVersion", 0);
            JSONObject classes = root.optJSONObject("classes");
            if (classes == null) {
                classes = new JSONObject();
            }
            if (version > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                        + " is less than last set version " + version + " in " + file);
            }
            boolean migrated = version < config.schemaVersion;
            if (migrated) {
                if (config.migration == null) {
                    // Realm throws RealmMigrationNeededException in this case, not
                    // IllegalStateException.
                    throw new IllegalStateException("Migration is required from schema version " + version
                            + " to " + config.schemaVersion + " in " + file + ", but no migration is configured");
                }
                config.migration.migrate(new DynamicRealm(classes), version, config.schemaVersion);
            }
            bind(classes);
            if (migrated) {
                write();
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Cannot read Realm file " + file, e);
        }
    }

    /** Makes model instances from the stored rows: values first, then links and lists by row id. */
    private void bind(JSONObject classes) throws JSONException {
        Map<Long, RealmObject> byId = new HashMap<>();
        List<RealmObject> objects = new ArrayList<>();
        List<JSONObject> rows = new ArrayList<>();
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
            JSONArray array = classes.getJSONArray(it.next());
            for (int i = 0; i < array.length(); i++) {
                nextId = Math.max(nextId, array.getJSONObject(i).optLong("$id", 0) + 1);
            }
        }
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
            String name = it.next();
            Class<?> type = loadClass(name);
            if (type == null) {
                continue;
            }
            List<RealmObject> table = table(type);
            JSONArray array = classes.getJSONArray(name);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                RealmObject o = (RealmObject) newInstance(type);
                o.realmStore = this;
                o.realmRowId = row.has("$id") ? row.getLong("$id") : nextId++;
                // Fields missing from a row keep the model's initial values, and stored keys that
                // match no field are dropped at the next write; Realm refuses a file whose schema
                // differs from the models with RealmMigrationNeededException.
                for (Field f : info(type).fields) {
                    if (kind(f) == SCALAR && row.has(f.getName())) {
                        set(f, o, convert(row.get(f.getName()), f.getType()));
                    }
                }
                table.add(o);
                byId.put(o.realmRowId, o);
                objects.add(o);
                rows.add(row);
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            RealmObject o = objects.get(i);
            JSONObject row = rows.get(i);
            for (Field f : info(o.getClass()).fields) {
                int kind = kind(f);
                if (kind == LINK) {
                    Object ref = row.opt(f.getName());
                    set(f, o, ref instanceof Number ? byId.get(((Number) ref).longValue()) : null);
                } else if (kind == LIST) {
                    RealmList<Object> list = newList(elementType(f));
                    JSONArray refs = row.optJSONArray(f.getName());
                    for (int j = 0; refs != null && j < refs.length(); j++) {
                        RealmObject e = byId.get(refs.getLong(j));
                        if (e != null) {
                            list.items.add(e);
                        }
                    }
                    set(f, o, list);
                }
            }
        }
    }

    /** The model class stored under this name, or null if there is none any more. */
    private static Class<?> loadClass(String name) {
        try {
            Class<?> c = Class.forName(name, true, RealmStore.class.getClassLoader());
            return RealmObject.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void write() {
        try {
            JSONObject classes = new JSONObject();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject o : e.getValue()) {
                    JSONObject row = new JSONObject();
                    row.put("$id", o.realmRowId);
                    for (Field f : info(o.getClass()).fields) {
                        Object v = get(f, o);
                        if (v instanceof RealmObject) {
                            v = ((RealmObject) v).realmStore == this ? (Object) ((RealmObject) v).realmRowId : null;
                        } else if (v instanceof RealmList) {
                            JSONArray refs = new JSONArray();
                            for (Object x : ((RealmList<?>) v).items) {
                                if (x instanceof RealmObject && ((RealmObject) x).realmStore == this) {
                                    refs.put(((RealmObject) x).realmRowId);
                                }
                            }
                            v = refs;
                        } else if (v instanceof Date) {
                            v = ((Date) v).getTime();
                        }
                        row.put(f.getName(), v == null ? JSONObject.NULL : v);
                    }
                    rows.put(row);
                }
                classes.put(e.getKey().getName(), rows);
            }
            JSONObject root = new JSONObject();
            root.put("schemaVersion", config.schemaVersion);
            root.put("classes", classes);
            File file = config.file;
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            File tmp = new File(dir, file.getName() + ".tmp");
            Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Cannot write Realm file " + config.file, e);
        }
    }
}
