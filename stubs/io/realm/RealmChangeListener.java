// Stand-in for Realm's io.realm.RealmChangeListener (stubs/, see README): called synchronously after each commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
