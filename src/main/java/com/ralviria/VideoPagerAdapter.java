package com.ralviria;

import android.support.v4.app.h;
import android.support.v4.app.m;
import android.support.v4.app.r;

/**
 * Two-tab pager: position 0 is the video player, any other position is the snap tab.
 */
public class VideoPagerAdapter extends r {

	CharSequence Titles[]; // Stores the titles of the tabs
	int count; // Stores the number of tabs

	/**
	 * The tab count is trusted as given; titles must hold at least that many entries or b(int)
	 * throws.
	 */
	public VideoPagerAdapter(m fm, CharSequence titles[], int mNumbOfTabsumb) {
		super(fm);

		this.Titles = titles;
		count = mNumbOfTabsumb;
	}

	@Override
	public h a(int position) {
		if (position == 0) {
			return new VideoFragment();
		} else {
			return new VideoSnapFragment();
		}
	}

	// This method return the titles for the Tabs

	@Override
	public CharSequence b(int position) {
		return Titles[position];
	}

	// This method return the Number of tabs

	@Override
	public int b() {
		return count;
	}
}
