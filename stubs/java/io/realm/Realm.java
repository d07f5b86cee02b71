// A stand-in of Realm's Realm for building and running under Robolectric: records live in memory,
// one list per class, shared by every instance for the life of the process.
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Records are kept in one static map shared by every instance, so they persist across
 * getDefaultInstance and close. Writes take effect at once and need no open transaction, unlike
 * Realm, which throws IllegalStateException when data is changed outside a write transaction.
 */
public class Realm {

    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();

    private boolean closed;

    private Realm() {
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * This stub returns a new instance on every call without checking init or the configuration,
     * unlike Realm, which throws IllegalStateException if Realm.init was never called.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Nothing is committed or rolled back here; changes are already in TABLES.
     */
    public void commitTransaction() {
    }

    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (TABLES) {
            TABLES.remove(clazz);
        }
    }

    /**
     * Makes one record per JSON object, setting the fields named like its keys; other keys are
     * ignored.
     */
    public <E extends RealmModel> void createAllFromJson(Class<E> clazz, JSONArray json) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Object> created = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.getJSONObject(i);
                E record = constructor.newInstance();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Field field = field(clazz, key);
                    if (field != null) {
                        Object value = object.isNull(key) ? null : object.get(key);
                        field.set(record, field.getType() == String.class && value != null ? value.toString() : value);
                    }
                }
                created.add(record);
            }
            synchronized (TABLES) {
                List<Object> table = TABLES.get(clazz);
                if (table == null) {
                    table = new ArrayList<>();
                    TABLES.put(clazz, table);
                }
                table.addAll(created);
            }
        } catch (JSONException | ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not create " + clazz.getName() + " from JSON", e);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        List<E> records = new ArrayList<>();
        synchronized (TABLES) {
            List<Object> table = TABLES.get(clazz);
            if (table != null) {
                for (Object record : table) {
                    records.add(clazz.cast(record));
                }
            }
        }
        return new RealmQuery<>(records);
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    static Object value(Object record, String fieldName) {
        Field field = field(record.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + record.getClass().getName());
        }
        try {
            return field.get(record);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
