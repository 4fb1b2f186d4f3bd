/*
 * Lets the user choose how "Ta" memos are displayed, with a spinner that reads and writes the
 * Setting memo mode. onCreate fills the spinner from a string array and preselects the stored mode
 * before attaching the listener. Each selection writes the mode straight to Setting, so no save
 * step is needed.
 */
package com.cyvatix;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.cyvatix.models.others.Setting;
import com.cyvatix.views.NavBar;

public class TaSettingActivity extends BaseActivity implements AdapterView.OnItemSelectedListener{ 
	
	private NavBar mNarbar;
	private Spinner mViewMode;
	
	/**
	 * Spinner positions, which must follow the order of entries in R.array.ta_view_mode.
	 */
	private static final int POS_PIC_AND_TXT = 0;
	private static final int POS_PIC = 1;
	private static final int POS_TXT = 2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ta_setting);
        
        mNarbar = new NavBar(this);
        mNarbar.setHeaderTitle(R.string.setting_ta);
        
        mViewMode = (Spinner)findViewById(R.id.ta_setting_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                                                            this, R.array.ta_view_mode,
                                                            android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mViewMode.setAdapter(adapter);
        
        // Called before the listener is attached, so this preselection does not go through
        // onItemSelected.
        selectViewMode();
        mViewMode.setOnItemSelectedListener(this);
        
        ImageButton returnBtn = (ImageButton)findViewById(R.id.nav_left_image_btn);
		returnBtn.setVisibility(View.VISIBLE);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TaSettingActivity.this.finish();				
			}
		});
    }

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
			long id) {
			// A position outside the three known ones leaves the stored mode unchanged.
			if(pos == POS_PIC_AND_TXT)
				Setting.setTaMemoMode(Setting.MemoMode.PicAndText);
			else if(POS_PIC == pos)
				Setting.setTaMemoMode(Setting.MemoMode.PicOnly);
			else if(POS_TXT == pos)
				Setting.setTaMemoMode(Setting.MemoMode.TextOnly);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void selectViewMode(){
		Setting.MemoMode mode = Setting.getTaMemoMode();
		// A mode that matches none of the three leaves the spinner at its first entry.
		if( mode == Setting.MemoMode.PicAndText)
			mViewMode.setSelection(POS_PIC_AND_TXT);
		else if(mode == Setting.MemoMode.PicOnly)
			mViewMode.setSelection(POS_PIC);
		else if(mode == Setting.MemoMode.TextOnly)
			mViewMode.setSelection(POS_TXT);
	}
	
}
