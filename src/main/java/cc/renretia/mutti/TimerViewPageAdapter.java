/*
 * Pages three TimerViewFragments, one per timer slot, and uses each page position directly as the
 * slot id, titled "Timer 1" to "Timer 3".
 */
package cc.renretia.mutti;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class TimerViewPageAdapter extends FragmentPagerAdapter {
    public TimerViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Timer "+(position+1);
    }

    @Override
    public Fragment getItem(int position) {
        return TimerViewFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Matches the three entries of TimerService's slot array.
        return 3;
    }
}
