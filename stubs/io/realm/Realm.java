// Stand-in for Realm's io.realm.Realm (stubs/, see README): a thin per-thread handle; every call goes to the store of the current default configuration.
package io.realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {
    private static final ThreadLocal<Realm> INSTANCES = new ThreadLocal<>();

    private Realm() {
    }

    /**
     * Store files go to context.getFilesDir(). Like a new process, this drops the loaded store and
     * any open transaction (a new test's Application gets a clean start) and resets the default
     * configuration to "default.realm"; handles kept in statics follow the next configuration.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        // Each call starts over here, unlike Realm, where calls after the first do nothing.
        RealmStore.init(context.getFilesDir());
    }

    /** A configuration for another file or schema version than the loaded store's drops that store. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore.setDefaultConfiguration(configuration);
    }

    /** The same handle on each call from a thread; loads (and migrates) the store on first use. */
    public static Realm getDefaultInstance() {
        RealmStore.current();
        Realm realm = INSTANCES.get();
        if (realm == null) {
            realm = new Realm();
            INSTANCES.set(realm);
        }
        return realm;
    }

    private static RealmStore store() {
        return RealmStore.current();
    }

    /** Does nothing: handles stay usable, since services keep the one they opened. */
    public void close() {
    }

    // ---- transactions

    /** @throws IllegalStateException if a transaction is already open, as Realm does. */
    public void beginTransaction() {
        // The open transaction belongs to the store, which all threads share, so a second thread's
        // begin throws here, while Realm makes it wait.
        store().begin();
    }

    /** Writes the store file, then calls the change listeners. */
    public void commitTransaction() {
        store().commit();
    }

    /** Restores every object, list and link to what it was at beginTransaction. */
    public void cancelTransaction() {
        store().cancel();
    }

    public boolean isInTransaction() {
        return store().inTransaction();
    }

    // ---- queries

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store(), clazz, null);
    }

    // ---- writes

    /** For classes without a @PrimaryKey. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        RealmStore s = writable();
        if (RealmStore.info(clazz).pk != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName()
                    + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        return clazz.cast(s.manage(RealmStore.newInstance(clazz), false, new IdentityHashMap<>()));
    }

    /** @throws IllegalArgumentException if an object with that primary key exists. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        RealmStore s = writable();
        RealmStore.Info info = RealmStore.info(clazz);
        if (info.pk == null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has no primary key.");
        }
        E object = RealmStore.newInstance(clazz);
        RealmStore.set(info.pk, object, RealmStore.convert(primaryKeyValue, info.pk.getType()));
        return clazz.cast(s.manage(object, false, new IdentityHashMap<>()));
    }

    /** Makes the object (and the unmanaged objects it links to) managed and returns it. */
    public <E extends RealmObject> E copyToRealm(E object) {
        // A null object returns null here, unlike Realm, which throws IllegalArgumentException.
        return cast(object, writable().manage(object, false, new IdentityHashMap<>()));
    }

    /** Like copyToRealm, but an object with the same primary key gets all the given values and is returned instead. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return cast(object, writable().manage(object, true, new IdentityHashMap<>()));
    }

    public void insertOrUpdate(RealmObject object) {
        writable().manage(object, true, new IdentityHashMap<>());
    }

    /** A detached deep copy (links and lists copied too). */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        if (realmObject == null || realmObject.realmStore == null) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return cast(realmObject, RealmStore.detach(realmObject, new IdentityHashMap<>()));
    }

    public void delete(Class<? extends RealmObject> clazz) {
        RealmStore s = writable();
        s.delete(new ArrayList<>(s.table(clazz)));
    }

    public void deleteAll() {
        RealmStore s = writable();
        ArrayList<RealmObject> all = new ArrayList<>();
        for (java.util.List<RealmObject> t : s.tables.values()) {
            all.addAll(t);
        }
        s.delete(all);
    }

    // ---- JSON import

    /** Upserts by primary key, setting only the fields present in the JSON object. */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        RealmStore s = writable();
        try {
            return clazz.cast(s.upsertJson(clazz, new JSONObject(json)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create JSON object from string", e);
        }
    }

    /** Upserts each object of a JSON array, by primary key. */
    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, InputStream inputStream)
            throws IOException {
        RealmStore s = writable();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = inputStream.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                s.upsertJson(clazz, array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to read JSON array", e);
        }
    }

    private static RealmStore writable() {
        RealmStore s = store();
        s.checkWrite();
        return s;
    }

    @SuppressWarnings("unchecked")
    private static <E> E cast(E like, Object value) {
        return (E) value;
    }
}
