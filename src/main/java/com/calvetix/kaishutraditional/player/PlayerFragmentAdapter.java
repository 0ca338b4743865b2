package com.calvetix.kaishutraditional.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The player's pages: the story list, the cover and the detail, in that order.
 */
public class PlayerFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public PlayerFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
