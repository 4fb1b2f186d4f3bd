/*
 * Shared base for memo editing screens. Subclasses decide how memos and drafts are stored, how
 * picture handlers start and how a photo is shown; this class handles the save and leave prompts
 * and the image intake. An image arrives in one of two ways: a system share read by
 * checkPhotoFromSysSend, or an activity result that ImageSaveTask saves off the main thread. Both
 * ways go through the current PictureHandler and end in updatePhoto. The handler kind is kept as
 * an integer code and written to the instance state, so a recreated activity can rebuild the
 * handler from the factory before saving the result.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.db.Photo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.modules.picture.CameraHandler;
import com.cyvatix.modules.picture.GalleryHandler;
import com.cyvatix.modules.picture.ImageInputHandler;
import com.cyvatix.modules.picture.PictureHandler;
import com.cyvatix.modules.picture.PictureHandlerFactory;
import com.cyvatix.utils.StringUtils;

import java.sql.SQLException;

public abstract class MemosFactoryActivity extends BaseActivity {
    public static final String KEY_MODE = "com.cyvatix.CreateMemoActivity.mode";

    public static final String KEY_IS_OPEN_FROM_WIDGET = "com.cyvatix.CreateMemoActivity.isOpenFromWidget";

    public static final String KEY_DATE = "com.cyvatix.CreateMemoActivity.date";

    /**
     * Mode codes held in mMode. cancel() branches on them; a mode it does not list, such as
     * MODE_FROM_IMAGEINPUT, simply closes the screen unless a draft exists.
     */
    public static final int MODE_CREATE = 101;

    public static final int MODE_UPDATE = 102;

    public static final int MODE_FROM_TA = 103;

    public static final int MODE_FROM_CAMERA = 104;

    public static final int MODE_FROM_IMAGEINPUT = 105;

    public static final String KEY_MEMO_ID = "com.cyvatix.CreateMemoActivity.memoId";
    
    public static final String KEY_AT_NAME = "com.cyvatix.CreateMemoActivity.at.name";

    protected static final int PHOTO_MENU_ADD = 101;

    protected static final int PHOTO_MENU_DELETE = 102;
    
    protected static final String KEY_IS_ADD_PHOTO_ACTION = "com.cyvatix.base.mPictureHandler";

    protected static final String KEY_PICTURE_HANDLER_TYPE = "com.cyvatix.base.mPictureHandler";

    private static final String TAG = "MemoFactoryActivity";
    
    /**
     * Matched in onActivityResult; results for any other request code go to the superclass.
     */
    private static final int REQUEST_CODE_ADD_PHOTO = 1;
    
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. Any id not handled there
     * falls through to the superclass.
     */
    protected static final int DIALOG_ADD_EMPTY_MEMO = 201;

    protected static final int DIALOG_SAVE_MEMO_DRAFT = 401;
    protected static final int DIALOG_CLEAR_CONTENT = 301;
    protected static final int DIALOG_IGNORE_MEMO_UP = 1001;
    
    protected int mMode = MODE_CREATE;
    
    /**
     * When true, cancel() treats the screen like a new memo and offers to keep non-empty text as a
     * draft, whatever the mode.
     */
    protected boolean mHasDraft = false;

    protected Photo mCurrentPhoto;
    protected Photo mTempPhoto;
    protected Bitmap mCurrentBitmap;
    protected String mDateString = "2011.11.09";
    
    /**
     * Set to true on every setPictureHandler call and never cleared in this class.
     */
    protected boolean mIsAddPhotoAction = false;
    
    protected PictureHandler mPictureHandler;
    
    /**
     * Handler kind code: 1 camera, 3 gallery, 4 image input, -1 none. It survives recreation
     * through the instance state and is reset to -1 after each save attempt in ImageSaveTask.
     */
    private int mPictureHandlerType = -1;
    
    protected boolean mIsOpenFromWidget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the activity is recreated, so a fresh start keeps -1.
        if(savedInstanceState != null){
            mPictureHandlerType = savedInstanceState.getInt(KEY_PICTURE_HANDLER_TYPE);
            Log.v(TAG, "KEY_PICTURE_HANDLER_TYPE : "+mPictureHandlerType);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the code lets a recreated instance rebuild the handler when the photo result
        // arrives after the activity was destroyed.
        outState.putInt(KEY_PICTURE_HANDLER_TYPE, mPictureHandlerType);
    }
    
    protected abstract void saveMemoDraft();
    
    /**
     * Non-empty text is saved at once. Text that is empty after trimming first asks for
     * confirmation, and OK in that dialog still calls saveMemoToDb.
     */
    protected void save() {
        EditText et = (EditText)findViewById(R.id.content);
        String content = et.getText().toString().trim();

        if ( StringUtils.isNullOrEmpty(content) ) {
            showDialog(DIALOG_ADD_EMPTY_MEMO);
        } else {
            saveMemoToDb();
        }
    }

    protected abstract void saveMemoToDb();

    /**
     * Example: in MODE_UPDATE with no draft, the discard dialog is shown even if the text is
     * empty. In MODE_FROM_IMAGEINPUT with no draft, the screen closes at once.
     */
    protected void cancel() {
        // 如果当前模式为创建或从TA处草稿 则进行内容为空检查 若无内容 则直接关闭页面 
        if (mHasDraft || mMode == MODE_CREATE || mMode == MODE_FROM_TA || mMode == MODE_FROM_CAMERA) {
            EditText et = (EditText)findViewById(R.id.content);
            String content = et.getText().toString().trim();

            // 如果创建或从TA处发来 输入有内容 则询保存为草稿 不输入清空 和刚打开没任何区别
            if ( !StringUtils.isNullOrEmpty(content) ) {
                showDialog(DIALOG_SAVE_MEMO_DRAFT);
            } else {
                finish();
            }
        } else if(mMode == MODE_UPDATE) {
            showDialog(DIALOG_IGNORE_MEMO_UP);
        } else {
            finish();
        }
    }
    
    /**
     * Maps the handler's class to its kind code before storing it. A handler of none of these
     * three classes leaves mPictureHandlerType unchanged.
     */
    public void setPictureHandler(PictureHandler pictureHandler){
        mIsAddPhotoAction = true;
        if(pictureHandler instanceof GalleryHandler){
            mPictureHandlerType = 3;
        }else if(pictureHandler instanceof CameraHandler){
            mPictureHandlerType = 1;
        }else if(pictureHandler instanceof ImageInputHandler){
            mPictureHandlerType = 4;
        }
        
        mPictureHandler = pictureHandler;
    }
    
    protected abstract PictureHandler startHandler(int type);

    protected abstract void updatePhoto(Photo photo);

    /**
     * Handles content shared to this screen. Only an ACTION_SEND intent carrying an EXTRA_STREAM
     * Uri is used. The photo, named from the current time with a .jpg suffix, is saved on the main
     * thread here, unlike in ImageSaveTask.
     */
    protected void checkPhotoFromSysSend() {
        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            }

            if (Intent.ACTION_SEND.equals(intent.getAction()) && uri != null) {
                Photo photo = new Photo(System.currentTimeMillis(), ".jpg", mDateString);
                // Type 3 is the code that setPictureHandler gives to GalleryHandler. The handler
                // gets its owning activity before it becomes the current handler.
                PictureHandler handler = PictureHandlerFactory.createHandler(3);
                handler.setOwnActivity(MemosFactoryActivity.this);
                setPictureHandler(handler);
                if(mPictureHandler != null){
                    if(mPictureHandler.save(intent, photo)){
                        updatePhoto(photo);
                    }else{
                        Toast.makeText(this, R.string.get_image_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    /**
     * Both the portrait and the landscape counter views are looked up and set to the same text, so
     * both ids must exist in the layout.
     */
    protected void updateContentNum(String num){
        TextView contentNumView = (TextView) findViewById(R.id.memo_content_num);
        TextView landscapeContentNumView = (TextView) findViewById(R.id.memo_landscape_content_num);
        contentNumView.setText(num);
        landscapeContentNumView.setText(num);
    }
    /**
     * Asks only when the portrait field has text; an empty field shows no dialog. The actual
     * clearing happens in the DIALOG_CLEAR_CONTENT handler.
     */
    public void clearContent(View v){
        EditText edit = (EditText)findViewById(R.id.content);
        if(edit.getText().length() != 0){
            showDialog(DIALOG_CLEAR_CONTENT);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_CODE_ADD_PHOTO:
                // Runs for every result on this request code, whether or not the user picked an
                // image.
                JijiSession.getInstance().resetPasswordChecker();
                if(resultCode == RESULT_OK){
                    new ImageSaveTask(data).execute();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Saves a returned image in the background behind a progress dialog, then records it and shows
     * it on the main thread.
     */
    private class ImageSaveTask extends AsyncTask<Void, Void, Boolean> {  
        private final ProgressDialog dialog = new ProgressDialog(MemosFactoryActivity.this); 
        private Intent mIntent;
        public ImageSaveTask(Intent data) {
            mIntent = data;
        }
        @Override  
        protected void onPreExecute() {  
            dialog.setMessage(getString(R.string.str_save_image_now));  
            dialog.show();
        }  
  
        @Override  
        protected Boolean doInBackground(final Void... args) {  
            Photo photo = new Photo(System.currentTimeMillis(), ".jpg", mDateString);
            // After recreation mPictureHandler is null, so the handler is rebuilt from the saved
            // kind code. A code of -1, or a kind the factory does not return, leaves it null and
            // the task reports failure.
            if(mPictureHandler == null){
                if(mPictureHandlerType>0){
                    PictureHandler handler = PictureHandlerFactory.createHandler(mPictureHandlerType);
                    if(handler!=null){
                        setPictureHandler(handler);
                        handler.setOwnActivity(MemosFactoryActivity.this);
                    }
                }
            }
            boolean ret = false;
            if(mPictureHandler != null){
                if(mPictureHandler.save(mIntent, photo)){
                    mTempPhoto = photo;
                    ret = true;
                }
            }
            // Cleared whatever the outcome, so a later result cannot reuse a stale kind.
            mPictureHandlerType = -1;
            return ret;
        }  
        @Override  
        protected void onPostExecute(final Boolean success) {  
            if (dialog.isShowing()) {  
                dialog.dismiss();  
            }  
            // On success, two backup rows, "photo" and "thumbs", are queued for the same filename.
            // createIfNotExists skips a row that already exists.
            if(success && mTempPhoto != null){
                Backup_images backup_images = new Backup_images(mTempPhoto.getFilename(),"photo","create");
                Backup_images backup_images2 = new Backup_images(mTempPhoto.getFilename(),"thumbs","create");
                try {
                    getHelper().getBackupImagesDao().createIfNotExists(backup_images);
                    getHelper().getBackupImagesDao().createIfNotExists(backup_images2);
                } catch (SQLException e) {
                    // A database error is only printed; the photo is still shown and the success
                    // toast still appears.
                    e.printStackTrace();
                }
                updatePhoto(mTempPhoto);
                Toast.makeText(MemosFactoryActivity.this, R.string.str_save_image_success, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(MemosFactoryActivity.this, R.string.str_save_image_fail, Toast.LENGTH_SHORT).show();
            }
            // mTempPhoto only carries the result from doInBackground to this method, so it is
            // cleared after each run.
            mTempPhoto = null;
        }  
   }  
  
    @Override 
    public void onBackPressed() {
        cancel();
    }

    /**
     * showDialog calls this only the first time each id is shown and reuses the dialog after that,
     * so the listeners must read the current state when clicked.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_ADD_EMPTY_MEMO:
            dialog = new AlertDialog.Builder(this)
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .setTitle(R.string.str_tip)
                           .setMessage(R.string.confirm_add_empty_memo)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   saveMemoToDb();
                               }
                           })
                           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   
                               }
                           })
                           .create();
            break;
        case DIALOG_CLEAR_CONTENT:
            dialog = new AlertDialog.Builder(this)
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .setTitle(R.string.str_tip)
                           .setMessage(R.string.confirm_clear_content)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               // Empties both the portrait and the landscape fields so the two
                               // orientations stay in step.
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   EditText edit = (EditText)findViewById(R.id.content);
                                   EditText editLand = (EditText)findViewById(R.id.landscape_content);
                                   edit.setText("");
                                   editLand.setText("");
                               }
                           })
                           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   
                               }
                           })
                           .create();
            break;
        case DIALOG_IGNORE_MEMO_UP:
            dialog = new AlertDialog.Builder(this)
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .setTitle(R.string.str_tip)
                           .setMessage("您的更改还未保存,确定要放弃这些更改吗?")
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   // OK discards the unsaved changes by closing the screen without
                                   // saving.
                                   finish();
                               }
                           })
                           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   
                               }
                           })
                           .create();
            break;
        case DIALOG_SAVE_MEMO_DRAFT:
            dialog = new AlertDialog.Builder(this)
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .setTitle(R.string.str_tip)
                           .setMessage("保存为草稿?")
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   // OK hands the text to the subclass's draft saver, which
                                   // decides whether the screen closes. Cancel leaves without
                                   // keeping anything.
                                   saveMemoDraft();
                               }
                           })
                           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   finish();
                               }
                           })
                           .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    @Override
    protected void onResume() {
        super.onResume();   
        // If the app was opened from the widget but this instance was not, the home screen is
        // brought to the front.
        if (JijiApp.isOpenFromWidget() && !mIsOpenFromWidget) {
            Intent it = new Intent(Intent.ACTION_MAIN);  
            it.addCategory(Intent.CATEGORY_HOME);  
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            this.startActivity(it);
        }
        
        if (!JijiApp.isOpenFromWidget()) {
            JijiSession.getInstance().setInForeground(true);
            // The password screen opens only outside widget mode, when the session asks for it and
            // a password is cached. The extra value 3 tells that screen where it was opened from.
            if (JijiSession.getInstance().isNeedPassword() && Setting.isCachedPasswd()) {
                Intent intent = new Intent(this, PasswordActivity.class);
                intent.putExtra("com.cyvatix.message.key.passwordscreenfrom", 3);
                this.startActivity(intent);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Clears the app-wide widget flag before teardown, so later screens no longer see widget
        // mode.
        JijiApp.setOpenFromWidget(false);
        super.onDestroy();
    }
}
