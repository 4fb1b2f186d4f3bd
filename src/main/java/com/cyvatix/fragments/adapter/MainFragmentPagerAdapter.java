package com.cyvatix.fragments.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * The home screen's pages. getItem hands back the listed fragments themselves, so the host can
 * call the live page.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public MainFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// after the activity is recreated the FragmentManager hands back the restored page; it
		// takes the place of the new one in the list
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.set(position, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
