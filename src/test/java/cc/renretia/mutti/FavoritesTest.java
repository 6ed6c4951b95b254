/*
 * Checks favorite timer lengths end to end. Starring a time adds it to the drawer list, the button
 * row and the app shortcuts, sorted by length. Tapping a favorite starts it in a free timer slot,
 * and a long press deletes it. Favorites survive a restart and are exported when the activity
 * pauses. star sets Timer 1 and taps its star, while drawerList, buttons and shortcuts read the
 * three places favorites appear as display strings. Service starts reach the runner's TimerService
 * only when a test calls deliver or send.
 */
package cc.renretia.mutti;

import static cc.renretia.mutti.TimerServiceRunner.tap;
import static cc.renretia.mutti.TimerServiceRunner.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private final TimerServiceRunner runner = new TimerServiceRunner();

    private static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Stars Timer 1 after adding the given minutes to its 15:00. */
    private static void star(MainActivity activity, int minutes) {
        View timer = timer(activity, 0);
        // Reset comes first, so each call starts from 15:00 whatever earlier calls tapped.
        tap(timer, R.id.btnReset, 1);
        // Taps plus-five or minus-five abs(minutes)/5 times: -10 taps minus-five twice, giving
        // 5:00. Values that are not multiples of 5 are truncated, so 7 taps once.
        tap(timer, minutes < 0 ? R.id.btnMinFive : R.id.btnPlusFive, Math.abs(minutes) / 5);
        tap(timer, R.id.imgFav, 1);
        // Runs the work the star queued on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> drawerList(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lstFav);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each row directly, so rows need not be laid
            // out; each row is expected to be a TextView.
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    private static List<String> buttons(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child of container is expected to be a Button; anything else fails the cast.
            texts.add(((Button) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static List<String> shortcuts(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            labels.add(info.getShortLabel().toString());
        }
        return labels;
    }

    @Test
    public void starAddsAFavorite() {
        MainActivity activity = start();
        star(activity, 0);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Added 15:00 as a favorite", snackbar.getText().toString());
        assertEquals(List.of("15:00"), drawerList(activity));
        assertEquals(List.of("15:00"), buttons(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.txtEmptyFavorites).getVisibility());
        // 5:00 is added second but listed first, so both lists order favorites by length.
        star(activity, -10);
        assertEquals(List.of("5:00", "15:00"), drawerList(activity));
        assertEquals(List.of("5:00", "15:00"), buttons(activity));
    }

    @Test
    public void drawerFavoriteStartsATimerAndShowsItsTab() {
        MainActivity activity = start();
        star(activity, -10);
        // Occupies Timer 1 with a 60 s run so the favorite must take the next free slot.
        runner.deliver().send(0, 60);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = activity.findViewById(R.id.lstFav);
        list.performItemClick(null, 0, 0);
        runner.deliver();
        assertEquals("Timer 1 has less than 2 min reamining|Timer 2 has less than 6 min reamining", runner.lines());
        // Page 1 is Timer 2's tab, the slot the favorite took.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Gives the drawer's closing slide time to run before the next frame ends it.
        TimerServiceRunner.pass(1);
        drawer.computeScroll(); // what the next frame does: the closing slide has ended
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void favoriteButtonStartsATimer() {
        MainActivity activity = start();
        star(activity, 0);
        // Timers 1 and 2 are busy, so the 15:00 button lands in Timer 3, shown as less than 16
        // min.
        runner.deliver().send(0, 60).send(1, 60);
        ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0).performClick();
        runner.deliver();
        assertEquals("Timer 1 has less than 2 min reamining|Timer 2 has less than 2 min reamining"
                + "|Timer 3 has less than 16 min reamining", runner.lines());
    }

    @Test
    public void longPressDeletesWithoutStarting() {
        MainActivity activity = start();
        star(activity, 0);
        star(activity, -10);
        // Drains the starts made so far so the final check sees only what the long press started.
        runner.deliver();
        ListView list = activity.findViewById(R.id.lstFav);
        // Row 0 is 5:00, the shortest; the listener returns true to consume the press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("15:00"), drawerList(activity));
        assertEquals(List.of("15:00"), buttons(activity));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void favoritesOutliveARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        star(first.get(), 0);
        star(first.get(), -10);
        // Destroys the first activity so the second must read the favorites back from storage.
        first.pause().stop().destroy();
        MainActivity second = start();
        assertEquals(List.of("5:00", "15:00"), drawerList(second));
        assertEquals(List.of("5:00", "15:00"), buttons(second));
        assertEquals(View.GONE, second.findViewById(R.id.txtEmptyFavorites).getVisibility());
    }

    @Test
    public void leavingExportsTheFavorites() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        File export = new File(controller.get().getFilesDir(), "favorites");
        controller.pause();
        // length is 0 both for a missing file and for an empty one.
        assertEquals(0, export.length());
        controller.resume();
        star(controller.get(), 0);
        star(controller.get(), -10);
        controller.pause();
        // One seconds value per line, shortest first: 5:00 is 300 and 15:00 is 900.
        assertEquals(List.of("300", "900"), Files.readAllLines(export.toPath()));
    }

    @Test
    public void shortcutsStartTheirFavorite() {
        MainActivity activity = start();
        // Caps dynamic shortcuts at two, so of 15:00, 5:00 and 20:00 only the two shortest remain.
        shadowOf(activity.getSystemService(ShortcutManager.class)).setMaxShortcutCountPerActivity(2);
        star(activity, 0);
        star(activity, -10);
        star(activity, 5);
        assertEquals(List.of("5:00", "15:00"), shortcuts(activity));
        // Drains earlier starts so the only line checked below comes from the shortcut.
        runner.deliver();
        Intent shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        // setPackage limits resolution to this app, which must send the shortcut's intent to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(new Intent(shortcut).setPackage(activity.getPackageName()), 0).activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        runner.deliver();
        assertEquals("Timer 1 has less than 6 min reamining", runner.lines());
    }

    @Test
    public void buttonsStopFollowingTheStoreOnceDetached() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        star(first.get(), 0);
        ViewGroup oldButtons = first.get().findViewById(R.id.container);
        first.pause().stop().destroy();
        MainActivity second = start();
        star(second, -10);
        // The destroyed activity's row keeps its one button, so it no longer follows favorite
        // changes.
        assertEquals(1, oldButtons.getChildCount());
        assertEquals(List.of("5:00", "15:00"), buttons(second));
    }
}
