/*
 * Stand-in for Realm Java (its native core cannot load on the JVM that Robolectric runs on): a
 * small object store kept in one file in the app's files directory, with only the members that
 * the app calls. Results read the file, so they always show what the store holds now.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A transaction edits a copy of the stored list, and the commit writes that copy back whole before
 * telling the watched results.
 */
public class Realm {
    private static File defaultFile;
    private static Realm defaultInstance;

    private final File file;
    /** The objects being written; null outside a transaction. */
    private List<RealmObject> transaction;
    /** Results whose change listeners hear of each commit. */
    final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<>());

    private Realm(File file) {
        this.file = file;
    }

    public static void init(Context context) {
        defaultFile = new File(context.getFilesDir(), "default.realm");
    }

    public static Realm getDefaultInstance() {
        if (defaultInstance == null || !defaultInstance.file.equals(defaultFile)) {
            defaultInstance = new Realm(defaultFile);
        }
        return defaultInstance;
    }

    /** Nothing to release: the store file is open only while it is read or written. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        transaction = new ArrayList<>(objects());
    }

    /**
     * Returns the very object passed, unlike Realm, whose copyToRealm returns a new managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        transaction.add(object);
        return object;
    }

    void delete(RealmObject object) {
        transaction.remove(object);
    }

    public void commitTransaction() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(transaction);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        } finally {
            transaction = null;
        }
        // Listeners run here, within the commit, unlike Realm, which delivers them later through
        // the Looper.
        for (RealmResults<?> results : new ArrayList<>(watched)) {
            results.notifyListeners();
        }
    }

    @SuppressWarnings("unchecked")
    List<RealmObject> objects() {
        if (transaction != null) {
            return transaction;
        }
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<RealmObject>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
