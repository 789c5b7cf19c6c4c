/*
 * Pager adapter that gives each route id its own BusStopsFragment page, titled from the parallel
 * titles array.
 */
package app.ui.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.busstops.fragments.BusStopsFragment;

public class RoutesPagerAdapter extends FragmentPagerAdapter {

	private int[] routeIds;
	private String[] titles;
	private int count;

	public RoutesPagerAdapter(FragmentManager fm, int[] routeIds,
			String[] titles) {
		super(fm);
		// The page count follows routeIds, so titles needs at least as many entries or
		// getPageTitle fails on the last pages.
		count = routeIds.length;
		this.routeIds = routeIds;
		this.titles = titles;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	/**
	 * A new fragment is built per call; the route id travels in its arguments, so it survives
	 * fragment re-creation.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new BusStopsFragment();
		Bundle args = new Bundle();
		args.putInt("com.alnoria.tus.fragments.BusStopsFragment.routeid", routeIds[position]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return count;
	}

}
