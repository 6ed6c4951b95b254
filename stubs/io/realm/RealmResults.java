/*
 * Stand-in for Realm Java's RealmResults (see Realm.java): a live list of the stored objects of
 * one class, read afresh from the store on each access and sorted by the named field.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each get, size and iterator call rereads the whole store and sorts it again, so an indexed loop
 * reads the file once per step, while a for-each loop reads it once.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    /** Hears of each commit. This store keeps no change set, so the second argument is null. */
    public interface ChangeListener<T> {
        void onChange(T results, Object changeSet);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final String sortField;
    private final List<ChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(Realm realm, Class<E> clazz, String sortField) {
        this.realm = realm;
        this.clazz = clazz;
        this.sortField = sortField;
    }

    public RealmResults<E> sort(String field) {
        return new RealmResults<>(realm, clazz, field);
    }

    private List<E> current() {
        List<E> list = new ArrayList<>();
        for (RealmObject object : realm.objects()) {
            if (clazz.isInstance(object)) {
                list.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            try {
                Field field = clazz.getDeclaredField(sortField);
                field.setAccessible(true);
                list.sort((a, b) -> {
                    try {
                        @SuppressWarnings("unchecked")
                        Comparable<Object> value = (Comparable<Object>) field.get(a);
                        return value.compareTo(field.get(b));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("No field " + sortField + " in " + clazz, e);
            }
        }
        return list;
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return current().iterator();
    }

    /** Must run inside a transaction, as every write does. */
    public void deleteFromRealm(int location) {
        realm.delete(get(location));
    }

    public void addChangeListener(ChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        realm.watched.add(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.watched.remove(this);
    }

    void notifyListeners() {
        for (ChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this, null);
        }
    }
}
