/*
 * Pager adapter with exactly two pages for a bus stop: position 0 shows the arrival estimates and
 * position 1 the lines serving the stop. Neither fragment receives arguments, because both read
 * the stop id from the hosting activity's intent.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.busstops.fragments.BusLinesEstimatesFragment;
import app.busstops.fragments.BusStopInfoFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	private String[] titles;

	public TabsPagerAdapter(FragmentManager fm, String[] titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new BusLinesEstimatesFragment();
		case 1:
			return new BusStopInfoFragment();
		default:
			// Any position other than 0 or 1 throws, matching the count of 2; titles also needs
			// two entries.
			throw new IllegalArgumentException("La posicion fue " + position + " y deberia ser menor a 2");
		}
	}

	@Override
	public int getCount() {
		return 2;
	}

}
