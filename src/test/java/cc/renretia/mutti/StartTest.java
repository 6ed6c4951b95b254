/*
 * Checks the first screen of the phone layout: three tabs named Timer 1 to 3, each page's timer at
 * the 15:00 default, and the drawer's favorites list, settings row and favorite button container
 * present.
 */
package cc.renretia.mutti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as the launcher does; the README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithThreeTimersAt15Minutes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Timer " + (i + 1), tabs.getTabAt(i).getText());
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i, false);
            // Page i is selected first so its fragment exists before timer looks it up by tag.
            assertEquals("15:00", TimerServiceRunner.text(TimerServiceRunner.timer(activity, i), R.id.txtTime));
        }
        assertNotNull(activity.findViewById(R.id.lstFav));
        assertNotNull(activity.findViewById(R.id.llSettings));
        assertNotNull(activity.findViewById(R.id.container));
    }
}
