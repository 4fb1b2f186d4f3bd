/*
 * Base fragment that, in onCreateView, stores the host activity as mContext and the shared
 * DatabaseHelper, then returns rootView, which subclasses assign after calling super. findViewById
 * searches only inside rootView, and the dialog helpers forward to the host activity.
 */
package com.cyvatix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvatix.JijiApp;
import com.cyvatix.db.DatabaseHelper;

public class BaseFragment extends Fragment {
	protected DatabaseHelper dbHelper;
	protected Context mContext;
	protected View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		 dbHelper = DatabaseHelper.getInstance(JijiApp.getContext());
		return rootView;
	}
	public View findViewById(int id){
		// Returns null until a subclass has assigned rootView.
		return this.rootView==null?null:this.rootView.findViewById(id);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
	}
	public void showDialog(int dialogId){
		// Needs an attached fragment, since it goes through getActivity().
		this.getActivity().showDialog(dialogId);
	}
	public void removeDialog(int dialogId){
		this.getActivity().removeDialog(dialogId);
	}
	
}
