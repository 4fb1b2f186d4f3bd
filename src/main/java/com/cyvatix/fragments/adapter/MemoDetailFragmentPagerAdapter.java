/*
 * Supplies a view pager with one detail fragment per memo, pairing each memo with the extra record
 * at the same index of a second vector. The page count comes from the memo vector alone, so the
 * extra vector must be at least as long or getItem throws.
 */
package com.cyvatix.fragments.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvatix.fragments.MemoDetailFragment;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;

import java.util.Vector;

public class MemoDetailFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private Vector<Memo> mListMemo=new Vector<Memo>();
	private Vector<Memo_extra> mListMemoExtra=new Vector<Memo_extra>();
	
	public MemoDetailFragmentPagerAdapter(FragmentManager fm,Vector<Memo> mListMemo,Vector<Memo_extra> mListMemoExtra) {
		super(fm);
		this.mListMemo=mListMemo;
		this.mListMemoExtra=mListMemoExtra;
	}

	@Override
	public Fragment getItem(int index) {
		return MemoDetailFragment.getFragmentFromMemo(mListMemo.get(index),mListMemoExtra.get(index));
	}

	@Override
	public int getCount() {
		return mListMemo.size();
	}


	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as gone after a data change, so
		// all pages are rebuilt through getItem.
		return POSITION_NONE;
	}

}
