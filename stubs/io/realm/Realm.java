/*
 * Stand-in for Realm's database (io.realm:realm-android-library), whose native library is built
 * for Android's own libc and cannot load on the JVM. It keeps the objects in memory: Realm.init
 * starts it empty, copyToRealm stores an object inside a transaction, where() queries them.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    private boolean inTransaction;

    public static void init(Context context) {
        tables.clear();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) tables.getOrDefault(clazz, new ArrayList<>()));
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        if (!inTransaction) {
            throw new IllegalStateException("copyToRealm needs a transaction");
        }
        tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        return object;
    }

    public void close() {
    }
}
