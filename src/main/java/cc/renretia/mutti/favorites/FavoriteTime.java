/*
 * Realm record that holds one favorite timer length in whole seconds and prints it as minutes and
 * zero-padded seconds.
 */
package cc.renretia.mutti.favorites;

import io.realm.RealmObject;

/**
 * A saved timer length in seconds. Shown as the app shows times, so 900 gives "15:00".
 */
public class FavoriteTime extends RealmObject {
    // Queries sort by this field's name, "seconds".
    private int seconds;

    public FavoriteTime() {
    }

    public FavoriteTime(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public String toString() {
        // Minutes are not wrapped at 60, so 125 gives "2:05" and 3600 gives "60:00".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
