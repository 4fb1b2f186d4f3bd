/*
 * Lets the user edit one "At" record's description and avatar, then save it to the local database
 * and queue a sync. onCreate loads the record by the id in the intent and highlights whichever
 * avatar tile matches the stored path. Tile clicks and the photo dialogs only change in-memory
 * selection state (mSelectAvaIcon, mAvaBitmap and the two flags). A new picture comes from the
 * album or camera, goes through a 1:1 crop, and returns as a bitmap. Nothing is written to disk or
 * database until the save button is pressed.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.db.Photo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.PictureUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.widgets.android.camera.CropImage;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Date;

public class TaEditTaActivity extends BaseActivity implements
        View.OnClickListener {

	private static final String LOG_TAG = "TaEditTaActivity"; 
	
	/**
	 * Dialog ids for showDialog; the WITH_DEFAULT variant adds "use current" and "remove" entries
	 * ahead of album and camera.
	 */
	private static final int DIALOG_SELECT_PHOTO = 10;
	private static final int DIALOG_SELECT_PHOTO_WITH_DEFAULT = 11;
	
	private static final int PHOTO_SOURCE_ABLUM = 100;
	private static final int PHOTO_SOURCE_CAMERA = 101;
	
	/**
	 * Request code for the crop activity, whose result carries the cropped bitmap.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	
	private static final int AVA_BOY = 1;
	private static final int AVA_GIRL = 2;
	private static final int AVA_PET = 3;
	private static final int AVA_OTHERS =  4;
	
	private static final String AVA_BOY_FILE = AVA_BOY+".png";
	private static final String AVA_GIRL_FILE = AVA_GIRL+".png";
	private static final String AVA_PET_FILE = AVA_PET+".png";
	
	/**
	 * Source of the pending pick, kept across recreation by onSaveInstanceState so the camera
	 * result can still be told apart from an album result.
	 */
	private int mPhotoType = -1;
	/**
	 * Avatar choice to apply on save; 0 means no new choice, so the stored avatar is left as it
	 * is.
	 */
	private int mSelectAvaIcon =  0;
	/**
	 * True while the custom tile holds a picture; it makes the custom tile open the dialog with
	 * the extra "use" and "remove" entries.
	 */
	private boolean isDefaultIconActivited = false;
	/**
	 * Set only after a crop succeeds; save writes a new thumbnail only when this is true.
	 */
	private boolean isDefaultIconChanged = false;
	
	private EditText mIntro;
	private At mTa;
	private Button mCancelButton, mSaveButton;
	
	private ImageView mDefaultIcon;
	private RelativeLayout mBoyLayout, mGirlLayout, mPetLayout, mDefaultLayout;
	private Bitmap mAvaBitmap;
	
	private ProgressDialog dialog;
	
	private DatabaseHelper mDbHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ta_edit);
        if (savedInstanceState != null) {
            mPhotoType = savedInstanceState.getInt("photo_type", -1);
        }
        Intent intent = getIntent();
    	if(intent == null)
    		finish();
    	// An id of 0 means no record was passed.
    	int atId = intent.getIntExtra("TA_LIST_CURRENT_ITEM_ID", 0);
    	if(atId == 0)
    		this.finish();
    	else{
    		mDbHelper = getHelper();
    		mTa = mDbHelper.getAt(atId);
    		if(mTa == null)
    			finish();
    		else{
    			initViews();
    			initProgressDialog();
    			// Only an avatar file that still exists is highlighted; otherwise no tile is
    			// selected.
    			if(!StringUtils.isNullOrEmpty(mTa.getAvatar()) && FileUtils.isFileExists(mTa.getAvatar())){
    				if(mTa.getAvatar().equals(FileUtils.getAvatarPath()+AVA_BOY_FILE))
    					mBoyLayout.setBackgroundResource(R.drawable.list_border_blue);
    				else if(mTa.getAvatar().equals(FileUtils.getAvatarPath()+AVA_GIRL_FILE))
    					mGirlLayout.setBackgroundResource(R.drawable.list_border_blue);
    				else if(mTa.getAvatar().equals(FileUtils.getAvatarPath()+AVA_PET_FILE))
    					mPetLayout.setBackgroundResource(R.drawable.list_border_blue);
    				else{
    					mDefaultLayout.setBackgroundResource(R.drawable.list_border_blue);
    					// Any stored path other than the three built-in files is a custom picture,
    					// so it is shown in the custom tile.
    					mAvaBitmap = FileUtils.readAsBitmap(mTa.getAvatar());
    					mDefaultIcon.setImageBitmap(mAvaBitmap);
    					isDefaultIconActivited = true;
    				}
    			}
    		}
				 
    	}
        		
    }
    
	private void initViews(){  
		mIntro = (EditText) findViewById(R.id.ta_edit_input_tadesc);
		mIntro.setText(mTa.getDesc());
		mCancelButton = (Button) findViewById(R.id.nav_left_btn);
		mSaveButton = (Button) findViewById(R.id.nav_right_btn); 
		mCancelButton.setOnClickListener(this);
		mSaveButton.setOnClickListener(this); 
		TextView tvTitle = (TextView)findViewById(R.id.nav_top_title);
		tvTitle.setText(R.string.ta_edit_title);
		
		mDefaultIcon = (ImageView) findViewById(R.id.ta_edit_icon_default);
		mBoyLayout = (RelativeLayout) findViewById(R.id.ava_layout_boy);
		mGirlLayout = (RelativeLayout) findViewById(R.id.ava_layout_girl);
		mPetLayout = (RelativeLayout) findViewById(R.id.ava_layout_pet);
		mDefaultLayout = (RelativeLayout) findViewById(R.id.ava_layout_default);

		mBoyLayout.setOnClickListener(this);
		mGirlLayout.setOnClickListener(this);
		mPetLayout.setOnClickListener(this);
		mDefaultLayout.setOnClickListener(this);

	} 

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Entry 0 reselects the current custom picture, 1 removes it, 2 opens the album and 3
		// opens the camera.
		case DIALOG_SELECT_PHOTO_WITH_DEFAULT:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.click_add_photo_select)
					.setItems(R.array.add_photo_ways_with_default,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										mSelectAvaIcon=AVA_OTHERS;
										highlightSelection(mDefaultLayout, true);
									} else if (which == 1) {
										clearAllSelectStatus();
										mDefaultIcon.setImageBitmap(null);
										mDefaultIcon.setImageResource(R.drawable.ta_icon_add);
										mAvaBitmap = null;
										isDefaultIconActivited = false;
										// The choice falls back to 0 only if the custom picture
										// was the pending choice; a pending built-in choice is
										// kept.
										mSelectAvaIcon = (mSelectAvaIcon== AVA_OTHERS)?0:mSelectAvaIcon;
										// A stored custom picture that is cleared goes with the save.
										String av = mTa.getAvatar(), base = FileUtils.getAvatarPath();
										boolean builtIn = (base+AVA_BOY_FILE).equals(av) || (base+AVA_GIRL_FILE).equals(av) || (base+AVA_PET_FILE).equals(av);
										// The avatar is kept only when a new crop was made this
										// session and the stored avatar is one of the built-in
										// files; in every other case it is blanked in memory, and
										// the blank reaches the database on save.
										if (!isDefaultIconChanged || !builtIn) mTa.setAvatar("");
									} else if (which == 2) {
										getPhotoFromPlatfrom(PHOTO_SOURCE_ABLUM);
									} else if (which == 3) {
										getPhotoFromPlatfrom(PHOTO_SOURCE_CAMERA);
									}
								}
							}).create();
			return dialog;
		case DIALOG_SELECT_PHOTO:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.click_add_photo_select)
					.setItems(R.array.add_photo_ways,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										getPhotoFromPlatfrom(PHOTO_SOURCE_ABLUM);
									} else if (which == 1) {
										getPhotoFromPlatfrom(PHOTO_SOURCE_CAMERA);
									}
								}
							}).create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private void getPhotoFromPlatfrom(int type) {
		// The progress dialog stays up while the external picker is open and is cancelled in
		// onActivityResult.
		dialog.show();
		if (type == PHOTO_SOURCE_ABLUM) {
			mPhotoType = PHOTO_SOURCE_ABLUM;
			PictureUtils.startAlbum(this);
		} else {
			mPhotoType = PHOTO_SOURCE_CAMERA;
			PictureUtils.startCamera(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("photo_type", mPhotoType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result first closes the wait dialog opened before the launch.
		if(dialog.isShowing())
			dialog.cancel();
		JijiSession.getInstance().resetPasswordChecker(); // reset the timer for
															// password
		
		Uri uri;
		 
		switch (requestCode) {
		case 1:
			// Photo picked from the album or taken with the camera
			if (resultCode == RESULT_OK) {
				// The album returns its image uri in the intent; a camera shot is read from the
				// cache file and inserted into the media store to get a uri.
				if (mPhotoType == PHOTO_SOURCE_ABLUM) {
					uri = data.getData();
				} else {
					try {
						String inserted = MediaStore.Images.Media.insertImage(
								getContentResolver(),
								"/sdcard/5jiji/CameraCache.jpg", null, null);
						uri = (inserted != null) ? Uri.parse(inserted) : null;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						uri = null;
					}
				}
				// A null uri, from a failed insert or a missing file, makes doCropPhoto do
				// nothing.
				doCropPhoto(uri);
			}
			break;
		case PHOTO_PICKED_WITH_DATA:
			// Crop Photo
			if (data != null) {
				Bitmap photo = data.getParcelableExtra("data");
				if(photo != null){
					// A successful crop makes the custom picture the pending choice and marks it
					// as new, so save will store it.
					mSelectAvaIcon = AVA_OTHERS;
					highlightSelection(mDefaultLayout, true);
					mDefaultIcon.setImageBitmap(photo);
					mAvaBitmap = photo;
					isDefaultIconActivited = true;
					isDefaultIconChanged = true;
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void doCropPhoto(Uri data) {
		if (data != null) {
			// Shown again here because onActivityResult cancelled it; the crop result cancels it
			// once more.
			dialog.show();
			// Start the crop activity for the picked image
			Intent intent = getCropImageIntent(data);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		}
	}
	
	/**
	 * Constructs an intent for image cropping.
	 */
	public Intent getCropImageIntent(Uri data) {
		Intent intent = new Intent(this, CropImage.class);
		intent.setData(data);
		intent.putExtra("crop", "true");
		// Square 128x128 output, and return-data makes the crop activity send the bitmap back in
		// the "data" extra that onActivityResult reads.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		return intent;
	}

	public void onClick(View v) {
		
		int vId = v.getId();
		
		if(vId == R.id.nav_left_btn) {
			finish();
		}
		else if (vId == R.id.nav_right_btn){
			dialog.show();
			String desc = mIntro.getText().toString();
			// An empty field keeps the old description instead of clearing it.
			if(!StringUtils.isNullOrEmpty(desc))
				mTa.setDesc(desc);
			
			switch (mSelectAvaIcon) {
			case AVA_BOY:
				// Each built-in choice copies its raw resource to the avatar folder under a fixed
				// file name, then stores that path.
				FileUtils.saveBitmap(FileUtils.readAsBitmap(getResources().openRawResource(R.raw.ta_icon_boy)), FileUtils.getAvatarPath(), AVA_BOY_FILE);
				mTa.setAvatar(FileUtils.getAvatarPath()+AVA_BOY_FILE);
				break;
			case AVA_GIRL:
				FileUtils.saveBitmap(FileUtils.readAsBitmap(getResources().openRawResource(R.raw.ta_icon_girl)), FileUtils.getAvatarPath(), AVA_GIRL_FILE);
				mTa.setAvatar(FileUtils.getAvatarPath()+AVA_GIRL_FILE);
				break;
			case AVA_PET:
				FileUtils.saveBitmap(FileUtils.readAsBitmap(getResources().openRawResource(R.raw.ta_icon_pet)), FileUtils.getAvatarPath(), AVA_PET_FILE);
				mTa.setAvatar(FileUtils.getAvatarPath()+AVA_PET_FILE);
				break;
			case AVA_OTHERS:
				// Choosing the custom tile without a new crop leaves the stored avatar as it is.
				if(mAvaBitmap != null && isDefaultIconChanged){
					String dateInfo = DateUtils.transform(new Date(), "yyyy.MM.dd");
					// The file is named from the current time in milliseconds, with a date string
					// formatted as yyyy.MM.dd.
					Photo p = new Photo(System.currentTimeMillis(), ".jpg", dateInfo);
					if(p.saveAvaThumbnail(mAvaBitmap,false)){
						mTa.setAvatar((FileUtils.getThumbsPath() + p.getPath()));
						// Records the new thumbnail for image backup; createIfNotExists skips it
						// if the row is already there.
						Backup_images imgBackup = new Backup_images(p.getFilename(), "thumbs", "create");
						try {
							DatabaseHelper mDbHelper = getHelper();
							// A database error here is only printed, and the save goes on.
							mDbHelper.getBackupImagesDao().createIfNotExists(imgBackup);
						} catch (SQLException e) {
							e.printStackTrace();
						}	
					}
					else{
						// On a failed thumbnail write the avatar field is left unchanged, yet the
						// record is still updated below.
						Toast.makeText(this, R.string.str_save_ava_image_fail,
								Toast.LENGTH_SHORT).show();
					}
					 
				}
				break; 
			}
			
			try {
				mDbHelper.getAtDao().update(mTa);
				// A logged-in user's email is not "0" and syncs with true; otherwise only a record
				// that has its own owner email syncs, with false.
				if(!Setting.getAsyncUserCache().getEmail().equals("0") ) // logged in user
					AsyncDataUtils.updateTaFromLocal(mTa, true);
				else if(! mTa.getUseremail().equals("0"))
					AsyncDataUtils.updateTaFromLocal(mTa, false);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.v(LOG_TAG, "Error in update At : "+mTa.getName());
				if(dialog.isShowing())
					dialog.cancel();
				// On a database error the screen stays open, so the user can retry.
				return;
			}
			if(dialog.isShowing())
				dialog.cancel();
			// Result code 3 tells the caller that the record was saved.
			setResult(3);
			finish();
		}
		else if(vId == R.id.ava_layout_boy) {
			mSelectAvaIcon = AVA_BOY;
			highlightSelection(mBoyLayout, true);
		}
		else if(vId == R.id.ava_layout_girl) {
			mSelectAvaIcon = AVA_GIRL;
			highlightSelection(mGirlLayout, true);
		}
		else if(vId == R.id.ava_layout_pet) {
			mSelectAvaIcon = AVA_PET;
			highlightSelection(mPetLayout, true);
		}
		else if(vId == R.id.ava_layout_default) {
			
			// The custom tile offers "use" and "remove" only when it already holds a picture.
			if(isDefaultIconActivited)
				showDialog(DIALOG_SELECT_PHOTO_WITH_DEFAULT);
			else
				showDialog(DIALOG_SELECT_PHOTO);
			
		}
		
	}
	
	private void highlightSelection(RelativeLayout selectLayout, boolean isSelected) {
		// A null layout leaves every tile unchanged, including the other highlights.
		if(selectLayout != null){
			clearAllSelectStatus();
			if(isSelected){
				selectLayout.setBackgroundResource(R.drawable.list_border_blue);
			}
			
		}
	}

	private void clearAllSelectStatus() {
		mGirlLayout.setBackgroundResource(R.drawable.common_list_bkg_border);
		mBoyLayout.setBackgroundResource(R.drawable.common_list_bkg_border);
		mPetLayout.setBackgroundResource(R.drawable.common_list_bkg_border);
		mDefaultLayout.setBackgroundResource(R.drawable.common_list_bkg_border);
	}
    
	
    private void initProgressDialog(){
    	dialog = new ProgressDialog(this);
    	dialog.setMessage(getString(R.string.str_wait));
    }
}
