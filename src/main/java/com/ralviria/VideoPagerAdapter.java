package com.ralviria;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Two-tab pager: position 0 is the video player, any other position is the snap tab.
 */
public class VideoPagerAdapter extends FragmentStatePagerAdapter {

	CharSequence Titles[]; // Stores the titles of the tabs
	int count; // Stores the number of tabs

	/**
	 * The tab count is trusted as given; titles must hold at least that many entries or
	 * getPageTitle throws.
	 */
	public VideoPagerAdapter(FragmentManager fm, CharSequence titles[], int tabCount) {
		super(fm);

		this.Titles = titles;
		count = tabCount;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new VideoFragment();
		} else {
			return new VideoSnapFragment();
		}
	}

	// This method return the titles for the Tabs

	@Override
	public CharSequence getPageTitle(int position) {
		return Titles[position];
	}

	// This method return the Number of tabs

	@Override
	public int getCount() {
		return count;
	}
}
