/*
 * Stand-in for Realm Java's RealmObject (Realm's native core cannot load on the JVM that
 * Robolectric runs on). Objects are kept in the store file by Java serialization.
 */
package io.realm;

import java.io.Serializable;

/**
 * Stored subclasses need serializable fields.
 */
public abstract class RealmObject implements Serializable {
}
