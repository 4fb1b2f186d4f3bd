/*
 * Runs a four-digit PIN keypad that either sets up a new PIN (enter it, then enter it again to
 * confirm) or checks a typed PIN against the stored one. Each digit button appends its label to
 * mPassword, and refreshInput redraws four indicator images from the list size. On the fourth
 * digit, onClick joins the digits and branches on the "from" extra and the clear flag.
 * passwordInput and passwordReinput carry the two setup entries across rounds. A wrong check shows
 * error images for SLEEP_TIME before the indicators reset.
 */
package com.cyvatix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PasswordActivity extends Activity implements View.OnClickListener {
	/**
	 * First setup entry; it stays empty until four digits are typed in setup mode, and is reset to
	 * empty after either a match or a mismatch.
	 */
	private String passwordInput = "";
	private String passwordReinput="";
	/**
	 * Caller code read from the intent, default 2. A value of 2 without the clear flag means setup
	 * mode, and back navigation works normally only for 2. A value of 3 only resets the session
	 * checker after a correct PIN; other values unlock and open MainActivity.
	 */
	private int from;

	/**
	 * Digits typed so far, one string per press; the fourth entry triggers processing in onClick.
	 */
	private List<String> mPassword = new ArrayList<String>();
	private TextView inputInfo;
	private Button input_0;
	private Button input_1;
	private Button input_2;
	private Button input_3;
	private Button input_4;
	private Button input_5;
	private Button input_6;
	private Button input_7;
	private Button input_8;
	private Button input_9;

	private ImageButton input_del;
	/**
	 * When true, the header is relabelled, and a correct PIN clears the stored one and returns
	 * RESULT_OK, even when from is 2.
	 */
	private boolean isClearPass;
	/**
	 * Milliseconds the error indicators stay visible after a wrong PIN.
	 */
	private static final int SLEEP_TIME = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView so the layout inflates with
		// it.
		ThemeUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		Intent intent = getIntent();
		from = intent.getIntExtra("com.cyvatix.message.key.passwordscreenfrom",
				2);
		isClearPass = intent.getBooleanExtra(
				"com.cyvatix.message.key.passwordclear", false);
		inputInfo = (TextView) findViewById(R.id.header_title);
		TextPaint tp = inputInfo.getPaint();
        tp.setFakeBoldText(true);
		if (isClearPass) {
			inputInfo.setText(R.string.setting_clear_passwd);
		}
		input_0 = (Button) findViewById(R.id.passwd_input_0);
		input_1 = (Button) findViewById(R.id.passwd_input_1);
		input_2 = (Button) findViewById(R.id.passwd_input_2);
		input_3 = (Button) findViewById(R.id.passwd_input_3);
		input_4 = (Button) findViewById(R.id.passwd_input_4);
		input_5 = (Button) findViewById(R.id.passwd_input_5);
		input_6 = (Button) findViewById(R.id.passwd_input_6);
		input_7 = (Button) findViewById(R.id.passwd_input_7);
		input_8 = (Button) findViewById(R.id.passwd_input_8);
		input_9 = (Button) findViewById(R.id.passwd_input_9);
		input_del = (ImageButton) findViewById(R.id.passwd_input_del);
		
		// Only the text buttons use this activity's onClick, which casts the view to Button and
		// reads its label as the digit. The delete ImageButton is not a Button, so it needs its
		// own listener.
		input_0.setOnClickListener(this);
		input_1.setOnClickListener(this);
		input_2.setOnClickListener(this);
		input_3.setOnClickListener(this);
		input_4.setOnClickListener(this);
		input_5.setOnClickListener(this);
		input_6.setOnClickListener(this);
		input_7.setOnClickListener(this);
		input_8.setOnClickListener(this);
		input_9.setOnClickListener(this);
		

		input_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete on an empty entry is ignored, so the list can't underflow.
				if (mPassword.size() > 0) {
					mPassword.remove(mPassword.size() - 1);
					refreshInput();
				}
			}
		});

	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		View view = getWindow().getDecorView();
		
		Drawable drawable = view.getBackground();
		if (drawable != null) {
			drawable.setDither(true);
		}
		
		// When the app was opened from a widget, the keypad is skipped and the home screen is
		// launched instead.
		if (JijiApp.isOpenFromWidget()) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			if (mPassword == null) {
				mPassword = new ArrayList<String>();
			}

			// Redraws the indicators so they match the current list when the screen returns to the
			// foreground.
			refreshInput();
		}

	}

	@Override
	public void onBackPressed() {
		// Only the setup screen returns to the previous activity; any other caller sends the user
		// to the home screen instead.
		if (from == 2) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Indicator i is highlighted when more than i digits are typed. For example, with two digits
	 * typed, the first two are highlighted and the last two are normal.
	 */
	private void refreshInput() {
		ImageView passwd_1_img = (ImageView) findViewById(R.id.passwd_one);
		ImageView passwd_2_img = (ImageView) findViewById(R.id.passwd_two);
		ImageView passwd_3_img = (ImageView) findViewById(R.id.passwd_three);
		ImageView passwd_4_img = (ImageView) findViewById(R.id.passwd_four);

		passwd_1_img
				.setImageResource(mPassword.size() > 0 ? ThemeUtils
						.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
		passwd_2_img
				.setImageResource(mPassword.size() > 1 ? ThemeUtils
						.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
		passwd_3_img
				.setImageResource(mPassword.size() > 2 ? ThemeUtils
						.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
		passwd_4_img
				.setImageResource(mPassword.size() > 3 ? ThemeUtils
						.getPasswordHightlight() : ThemeUtils.getPasswordNormal());

	}

    /**
     * With true, all four indicators show the error image and a redraw with false is scheduled
     * after SLEEP_TIME. With false, it draws the same as refreshInput().
     */
    private void refreshInput(boolean isBuffer) {
		ImageView passwd_1_img = (ImageView) findViewById(R.id.passwd_one);
		ImageView passwd_2_img = (ImageView) findViewById(R.id.passwd_two);
		ImageView passwd_3_img = (ImageView) findViewById(R.id.passwd_three);
		ImageView passwd_4_img = (ImageView) findViewById(R.id.passwd_four);
        if (isBuffer) {
        	passwd_1_img.setImageResource(ThemeUtils.getPasswordError());
    		passwd_2_img.setImageResource(ThemeUtils.getPasswordError());
    		passwd_3_img.setImageResource(ThemeUtils.getPasswordError());
    		passwd_4_img.setImageResource(ThemeUtils.getPasswordError());
        	Runnable showRunnable = new Runnable() {
                public void run() {
        	    	refreshInput(false);
                }
            };
            // The Handler is created on the UI thread, so the delayed reset runs there one second
            // later.
            new Handler().postDelayed(showRunnable , PasswordActivity.SLEEP_TIME);
        } else {
        	passwd_1_img
    		.setImageResource(mPassword.size() > 0 ? ThemeUtils
    				.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
        passwd_2_img
    		.setImageResource(mPassword.size() > 1 ? ThemeUtils
    				.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
        passwd_3_img
    		.setImageResource(mPassword.size() > 2 ? ThemeUtils
    				.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
        passwd_4_img
    		.setImageResource(mPassword.size() > 3 ? ThemeUtils
    				.getPasswordHightlight() : ThemeUtils.getPasswordNormal());
        }

	}
    
	public void onClick(View v) {
		Button inputButton = ((Button) v);
        String clickTxt = inputButton.getText().toString();
        mPassword.add(clickTxt);
        refreshInput();
		if (mPassword.size() == 4) {
			String pass;
			// Concatenates the digits in order; for example, presses 1, 9, 0, 5 give "1905".
			StringBuffer sb = new StringBuffer(mPassword.get(0));
			for (int i = 1; i < mPassword.size(); i++) {
				sb.append(mPassword.get(i));
			}
			pass = sb.toString();

			if (from == 2 && !isClearPass) {

				// The first completed entry fills passwordInput, and the next one fills
				// passwordReinput.
				if (StringUtils.isNullOrEmpty(passwordInput)) {
					passwordInput = pass;
				} else if (StringUtils.isNullOrEmpty(passwordReinput)) {
					passwordReinput = pass;
				}
				if (StringUtils.isNullOrEmpty(passwordInput)
						|| StringUtils.isNullOrEmpty(passwordReinput)) {
					// After the first entry only, the user is prompted to re-enter and the
					// indicators start empty for a fresh four digits.
					if (!StringUtils.isNullOrEmpty(passwordInput)) {
						inputInfo.setText(R.string.passwd_reinput_password);
						mPassword.clear();
						refreshInput();
					}
				} else {
					// If both entries match, the PIN is saved, setup state is cleared and the
					// screen closes. If they differ, setup restarts from the first entry.
					if (passwordInput.equals(passwordReinput)) {
						Setting.savePasswd(pass);
						Toast.makeText(
								this,
								getText(R.string.passwd_setup_passwd_success)
										.toString(), Toast.LENGTH_SHORT).show();
						passwordReinput = "";
						passwordInput = "";
						JijiSession.getInstance().setNeedPassword(false);
						finish();
					} else {
						passwordReinput = "";
						passwordInput = "";
						Toast.makeText(
								this,
								getText(R.string.passwd_password_inconsistent)
										.toString(), Toast.LENGTH_SHORT).show();
						inputInfo.setText(R.string.input_password);
						mPassword.clear();
						refreshInput();
					}
				}
			} else {
				// Check mode covers every caller other than 2, plus clearing from 2.
				if (Setting.checkPasswd(pass)) {
					if (from == 3) {
						JijiSession.getInstance().resetPasswordChecker();
					} else {
						if (isClearPass) {
							Setting.clearPasswd();
							setResult(RESULT_OK);
						} else {
							JijiSession.getInstance().resetPasswordChecker();
							Intent intent = new Intent(this, MainActivity.class);
							startActivity(intent);
						}
					}
					finish();
					JijiSession.getInstance().setNeedPassword(false);
				} else {
					// The list is cleared before the error flash, so the delayed redraw shows four
					// empty indicators.
					mPassword.clear();
					Toast.makeText(
							this,
							getText(R.string.passwd_invalid_passwd).toString(),
							Toast.LENGTH_SHORT).show();
					refreshInput(true);
				}
			}
		}
	}
}
