/*
 * Runs the main screen: three timers, either side by side or as tabbed pager pages, a drawer
 * listing saved favorite times, and entry points for settings, sharing and rating. Every timer
 * start or stop becomes an intent to TimerService carrying a timer id and a time in seconds, with
 * -1 meaning stop. Favorites come from one Realm opened in onCreate and closed in onDestroy;
 * adding or deleting one refreshes the drawer adapter and the launcher shortcuts, and each pause
 * writes their seconds to a file. External set-timer intents and shortcut taps start a timer
 * straight from onCreate.
 */
package cc.renretia.mutti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import cc.renretia.mutti.favorites.FavoriteTime;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.kobakei.ratethisapp.RateThisApp;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, TimerViewFragment.TimerFragmentListener,
            FavoriteButtonsFragment.FavoriteSelectedListener {

    /**
     * Custom action set on shortcut intents and recognised again in onCreate.
     */
    private static final String ACTION_SHORTCUT_FAVORITE = "cc.renretia.mutti.action.favorite_shortcut";

    private RealmResults<FavoriteTime> favorites;
    private FavoritesListAdapter lstFavAdapter;
    private ListView lstFav;
    private Realm realm;
    private DrawerLayout drawer;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and addFavoriteItems because Realm must be initialised and
        // favorites loaded before the drawer adapter is built.
        initializeFavoritesList();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = findViewById(R.id.pager);
        if (viewPager == null) { // Layout without a pager shows all three timers at once
            TimerViewFragment timer1 = (TimerViewFragment) getSupportFragmentManager().findFragmentById(R.id.frag_timer1);
            // Fixed ids 0 to 2 tie each on-screen fragment to its own timer slot in the service.
            timer1.setTimerId(0);
            TimerViewFragment timer2 = (TimerViewFragment) getSupportFragmentManager().findFragmentById(R.id.frag_timer2);
            timer2.setTimerId(1);
            TimerViewFragment timer3 = (TimerViewFragment) getSupportFragmentManager().findFragmentById(R.id.frag_timer3);
            timer3.setTimerId(2);
        } else {
            TimerViewPageAdapter adapter = new TimerViewPageAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            TabLayout tabs = findViewById(R.id.tabs);
            tabs.setupWithViewPager(viewPager);
            // The receiver is registered only for the pager layout, where a timer's page has to be
            // brought forward to be seen.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                    new IntentFilter("timer-info"));
        }
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();

        lstFav = findViewById(R.id.lstFav);
        addFavoriteItems();

        findViewById(R.id.llSettings).setOnClickListener(view -> {
            Intent startActivityIntent = new Intent(this, SettingsActivity.class);
            startActivity(startActivityIntent);
        });

        findViewById(R.id.llShare).setOnClickListener((view) -> {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "Get the best simple multi timer here https://play.google.com/store/apps/details?id=cc.renretia.mutti&referrer=utm_source%3Dinapp_share");
            share.setType("text/plain");
            startActivity(share);
        });

        // Ask the user to rate the app
        RateThisApp.Config config = new RateThisApp.Config(3, 5);
        RateThisApp.init(config);
        // Records this launch for the rating library; the dialog itself is only offered from
        // onTimerStart.
        RateThisApp.onStart(this);

        Intent intent = getIntent();
        // ACTION_SET_TIMER can come from other apps. EXTRA_LENGTH is in seconds, and 900 means 15
        // minutes when it is absent. EXTERNAL_TIMER_ID keeps these starts apart from favorite
        // starts. A recreated activity has a saved state and has already handled its intent.
        if(savedInstanceState == null && AlarmClock.ACTION_SET_TIMER.equals(intent.getAction())) {
            int seconds = intent.getIntExtra(AlarmClock.EXTRA_LENGTH, 900);
            onTimerStart(TimerService.EXTERNAL_TIMER_ID, seconds);
        } else if (savedInstanceState == null && ACTION_SHORTCUT_FAVORITE.equals(intent.getAction())) {
            int seconds = intent.getIntExtra(AlarmClock.EXTRA_LENGTH, 900);
            onTimerStart(TimerService.FAVORITE_TIMER_ID, seconds);
            // A shortcut launch also rebuilds the dynamic shortcuts.
            setupAppShortcuts();
        }
    }
    /**
     * Binds the drawer list to the live favorites: a tap starts a timer, a long press deletes the
     * entry.
     */
    private void addFavoriteItems() {
        lstFavAdapter = new FavoritesListAdapter(this, favorites);
        lstFav.setAdapter(lstFavAdapter);
        lstFav.setOnItemClickListener((parent, view, position, id) -> {
            // A favorite started from the drawer takes no fixed timer slot.
            onTimerStart(TimerService.FAVORITE_TIMER_ID, favorites.get(position).getSeconds());
            drawer.closeDrawer(GravityCompat.START);
        });

        lstFav.setOnItemLongClickListener((parent, view, position, id) -> {
            // Deletion goes by list position inside a transaction; positions match because the
            // adapter and this code read the same sorted results.
            realm.beginTransaction();
            favorites.deleteFromRealm(position);
            realm.commitTransaction();
            // The adapter and shortcuts are refreshed so the deleted favorite disappears from
            // both; returning true consumes the long press so it does not also count as a tap.
            lstFavAdapter.notifyDataSetChanged();
            setupAppShortcuts();
            return true;
        });

        setupAppShortcuts();
    }

    // Switches the pager to the timer named in a local broadcast
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1 and leaves the page unchanged; otherwise the id is used as
            // the page index with a smooth scroll.
            int timerId = intent.getIntExtra("timerid", -1);
            if (timerId != -1) {
                viewPager.setCurrentItem(timerId, true);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TimerService is started with no extras on each resume.
        startService(new Intent(this, TimerService.class));
        // The empty-favorites label is hidden once at least one favorite exists.
        if (favorites.size() != 0) {
            findViewById(R.id.txtEmptyFavorites).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in initializeFavoritesList.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        realm.close();
    }

    @SuppressWarnings("unchecked")
    private void initializeFavoritesList() {
        // Realm.init must run before getDefaultInstance; the results are sorted ascending by
        // seconds, the order both the drawer and the shortcuts show.
        Realm.init(MainActivity.this);
        realm = Realm.getDefaultInstance();
        favorites = realm.where(FavoriteTime.class).findAll().sort("seconds");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPause() {
        super.onPause();
        // The file is rewritten on every pause, since FileWriter truncates it, with one line per
        // favorite in seconds order; favorites of 60 and 300 seconds give the lines "60" and
        // "300".
        File targetFile = new File(getFilesDir(), "favorites");
        try (BufferedWriter favoritesWriter = new BufferedWriter(new FileWriter(targetFile))) {
            for(FavoriteTime time : favorites) {
                favoritesWriter.write(String.valueOf(time.getSeconds()));
                favoritesWriter.newLine();
            }
            favoritesWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Packs a timer id and a time in seconds into a TimerService intent; onTimerStop passes -1 as
     * the time.
     */
    private Intent getTimerIntent(int id, int time) {
        Intent intent = new Intent(this, TimerService.class);
        intent.putExtra(TimerService.EXTRA_TIMER_ID, id)
                .putExtra(TimerService.EXTRA_TIMER, time);
        return intent;
    }

    /**
     * The shortcut intent carries only the custom action and the seconds in EXTRA_LENGTH, which
     * onCreate reads back with the same 900 fallback.
     */
    private Intent getIntentForShortcut(FavoriteTime fav) {
        Intent intent = new Intent(ACTION_SHORTCUT_FAVORITE);
        intent.putExtra(AlarmClock.EXTRA_LENGTH, fav.getSeconds());
        return intent;
    }

    @Override
    public void onTimerStart(int id, int time) {
        startService(getTimerIntent(id, time));
        // The rating library decides from its own launch counts whether its dialog appears.
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    public void onTimerStop(int id) {
        startService(getTimerIntent(id, -1));
    }

    @Override
    public void addFavorite(int seconds) {
        // copyToRealm stores the new object; the live results then include it in seconds order, so
        // the adapter and shortcuts only need refreshing.
        FavoriteTime fav = new FavoriteTime(seconds);
        realm.beginTransaction();
        realm.copyToRealm(fav);
        realm.commitTransaction();
        Snackbar.make(drawer, "Added " + fav.toString() + " as a favorite", Snackbar.LENGTH_SHORT).show();
        lstFavAdapter.notifyDataSetChanged();
        findViewById(R.id.txtEmptyFavorites).setVisibility(View.GONE);
        setupAppShortcuts();
    }

    private void setupAppShortcuts() {
        // Dynamic shortcuts exist from API 25 (N_MR1); older devices skip this whole step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Vector<ShortcutInfo> shortcutInfos = new Vector<>(favorites.size());
            for(FavoriteTime fav : favorites) {
                // Each shortcut uses the favorite's text as both its id and its short label.
                shortcutInfos.add(
                        new ShortcutInfo.Builder(this, fav.toString())
                                .setShortLabel(fav.toString())
                                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                .setLongLabel("Start timer at " + fav.toString())
                                .setIntent(getIntentForShortcut(fav))
                                .build()
                );
            }
            try {
                ShortcutManager sm = getSystemService(ShortcutManager.class);
                // Favorites are sorted by seconds, so trimming keeps the shortest ones: with a
                // limit of 4 and six favorites, the first four remain.
                if (shortcutInfos.size() > sm.getMaxShortcutCountPerActivity()) {
                    shortcutInfos = new Vector<>(
                            shortcutInfos.subList(0, sm.getMaxShortcutCountPerActivity()));
                }
                sm.setDynamicShortcuts(shortcutInfos);
            } catch (Exception e) {
                Log.d("MainActivity", "Exception while adding app shortcuts", e);
            }
        }
    }

    @Override
    public void onSelected(FavoriteTime favorite) {
        // Favorite buttons use the same favorite timer slot as taps in the drawer.
        onTimerStart(TimerService.FAVORITE_TIMER_ID, favorite.getSeconds());
    }
}
