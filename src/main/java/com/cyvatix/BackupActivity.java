/*
 * Lists the local backup files found in the backup directory and lets the user create, restore,
 * delete or upload them, or fetch a list of remote backups to download. Dialogs are built lazily
 * in onCreateDialog, keyed by the DIALOG_ constants; click handlers first set mClickBackupFile or
 * dialogPos, and the dialogs read those fields. Each upload or download records its file, kind and
 * progress in Setting, shows the shared progress dialog and runs an async task. The callbacks
 * iGetListFeedBackup and feedBackBeforeService close that dialog and then either show the remote
 * list or start BackupService. A broadcast receiver redraws the list whenever the service sends a
 * non-empty message.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvatix.adapter.BackupFileAdapter;
import com.cyvatix.adapter.BackupMetaAdapter;
import com.cyvatix.adapter.ShareDialogAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.backup.BackupMeta;
import com.cyvatix.models.db.BackupRec;
import com.cyvatix.models.others.Setting;
import com.cyvatix.services.BackupService;
import com.cyvatix.tasks.BackupVDiskDownLoadTask;
import com.cyvatix.tasks.BackupVDiskMetaTask;
import com.cyvatix.tasks.BackupVDiskUploadTask;
import com.cyvatix.tasks.CreateBackupTask;
import com.cyvatix.tasks.RestoreBackupTask;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.NavBar;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackupActivity extends BaseActivity { 

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; the activity caches one dialog
	 * per id until removeDialog is called, so each id must stay distinct.
	 */
	private static final int DIALOG_CREATE_BACKUP = 20;
	
	private static final int DIALOG_BACKUP_DES = 21;
	
	private static final int DIALOG_SURE_RESTORE = 22;
	
	private static final int DIALOG_SURE_DELETE = 23;
	
	private static final int DIALOG_BACKUP_PLATFORM_MENU = 24;
	
	public static final int DIALOG_GOTO_NET_RESTORE = 25;
	
	private static final int DIALOG_GET_BACKUP_PLATFORM_MENU = 26;
	
    private static final int DIALOG_BACKUP_META_LIST = 27;
    
    public static final int DIALOG_REPLACE_LOCAL_RESTORE = 28;
    
    /**
     * Message text for DIALOG_GOTO_NET_RESTORE, set through setOperateItem before that dialog is
     * rebuilt.
     */
    private String mOperateBackupItem;
    
	private NavBar mNarbar;
	
	private ListView mFileListView;
		
	/**
	 * Shared by reference with mAdapter; loadBackupFiles clears and refills this same list, so the
	 * adapter never needs a new list, only a notifyDataSetChanged.
	 */
	private List<BackupFile> mBackupFiles = new ArrayList<BackupFile>();
	
	/**
	 * Remote backup entries, shared by reference with mMetaAdapter; dialogPos and meta-list click
	 * positions index into it.
	 */
	private List<BackupMeta> mBackupMetas = new ArrayList<BackupMeta>();
	
	private BackupFileAdapter mAdapter;
	
	private BackupMetaAdapter mMetaAdapter;
	
	/**
	 * The backup the next restore, delete or upload acts on; set by the action handlers,
	 * setSelectBackupFile and gotoNetBackupMenu, and read when those dialogs are built or
	 * confirmed.
	 */
	private BackupFile mClickBackupFile;
	
	private View mDialogDesView;
	
	/**
	 * Single progress dialog; every method that shows one dismisses the previous instance first,
	 * and the task callbacks close it.
	 */
	private ProgressDialog dialog;

	/**
	 * Remote-list dialog, kept so an item click and onPause can cancel it.
	 */
	private AlertDialog mDialog;

    private ListView dialogListView;

    private View contentView;

    /**
     * Index into mBackupMetas of the remote entry waiting for the replace confirmation.
     */
    private int dialogPos;
	
    /**
     * One icon, so the platform menu has one row; its position 0 becomes which 1 in
     * goToBackupMenu.
     */
    private int[] backupImgIds = new int[]{
            R.drawable.icn_netdisk_logo,
    };
    
    /**
     * Used as the request code for the login screen and as the "tag" result meaning "upload after
     * login"; NETDISK_GET_LOGIN as the tag means "fetch the remote list after login".
     */
    public static final int NETDISK_LOGIN = 1;
	
	public static final int NETDISK_GET_LOGIN = 2;
	
	public static final String LOG_TAG = "BackupActivity";
    
    /**
     * One instance, so registerReceiver and unregisterReceiver always refer to the same object.
     */
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver(); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_activity);
		
		// Fills mBackupFiles before initView hands that list to the adapter, so the first layout
		// already shows the backups.
		loadBackupFiles();
		
		initView();
		
		initBroadReceiver();
	}

	/**
	 * The framework calls this once per id and reuses the result on later showDialog calls;
	 * dialogs whose text depends on current state are removed after use so the next show rebuilds
	 * them.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
		switch (id) {
			case DIALOG_CREATE_BACKUP: 
				dialog =  new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.str_tip)
				.setMessage(R.string.create_backup_tip_message)
				.setPositiveButton(R.string.start_backup,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						createBackup();
					}
				})
				.setNegativeButton(R.string.str_back,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						})
						.create();
				break;
				
			case DIALOG_BACKUP_DES: 
				dialog = (new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.str_des)
				.setView(mDialogDesView)   
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
							
                }
            })
            .create());
				break;
			case DIALOG_SURE_RESTORE: 
				dialog = (new AlertDialog.Builder(BackupActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.str_tip)
				.setMessage(getString(R.string.make_sure_restore, mClickBackupFile.getTime()))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						BackupActivity.this.removeDialog(DIALOG_SURE_RESTORE);
					}
				})
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clicked the 'OK' button
						BackupActivity.this.removeDialog(DIALOG_SURE_RESTORE);		
						RestoreBackupTask task = new RestoreBackupTask(BackupActivity.this,getHelper(),BackupActivity.this);
						// Restores asynchronously from the chosen file name.
						task.execute(mClickBackupFile.getFileName());
					}
				})
				.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clicked the 'Cancel' button
						BackupActivity.this.removeDialog(DIALOG_SURE_RESTORE);
					}
				})
				.create());
				break;
				
			case DIALOG_SURE_DELETE: 
				// The message is fixed, so the cached dialog can be reused; the target file is
				// read from mClickBackupFile only when OK is pressed.
				dialog = (new AlertDialog.Builder(BackupActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.str_tip)
				.setMessage(getString(R.string.backup_list_sure_delete))
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clicked the 'OK' button
						deleteBackupFile();
					}
				})
				.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clicked the 'Cancel' button
					}
				})
				.create());
				
				
				break;
				
			case DIALOG_BACKUP_PLATFORM_MENU:{
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.backup_platform_menu_title);
	                BaseAdapter adapter = new ShareDialogAdapter(this,backupImgIds,R.array.backup_platform_menu);
	                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialogInterface, int which) {
	                    	// Menu positions are zero-based while goToBackupMenu expects 1 for the
	                    	// only platform; false means upload mClickBackupFile.
	                    	goToBackupMenu(which + 1,false);
	                    }
	                };
	                builder.setAdapter(adapter, listener);
	                dialog = builder.create();
				break;
			}	
			case DIALOG_GET_BACKUP_PLATFORM_MENU:{
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.backup_platform_menu_title);
	                BaseAdapter adapter = new ShareDialogAdapter(this,backupImgIds,R.array.backup_platform_menu);
	                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialogInterface, int which) {
	                    	// Same menu, but true sends goToBackupMenu down the fetch-remote-list
	                    	// path.
	                    	goToBackupMenu(which + 1,true);
	                    }
	                };
	                builder.setAdapter(adapter, listener);
	                dialog = builder.create();
				break;
			}	
			case DIALOG_BACKUP_META_LIST:
				
				// Builds the content view on first use; later list changes reach the cached dialog
				// through mMetaAdapter.notifyDataSetChanged in iGetListFeedBackup.
				initMetaList();

				dialog = new AlertDialog.Builder(BackupActivity.this).setTitle(R.string.backup_meta_list_select).setIcon(null)
				.setView(contentView).create();
				mDialog = (AlertDialog) dialog;
				break;
			case DIALOG_GOTO_NET_RESTORE:
				// Text comes from mOperateBackupItem at build time; gotoNetBackupMenu removes this
				// dialog first so the text matches the current backup.
				dialog =  new AlertDialog.Builder(this).setTitle(R.string.str_tip).setMessage(mOperateBackupItem)
				.setPositiveButton(R.string.backup_goto_restore_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming leads to the platform menu, which uploads mClickBackupFile.
						showDialog(DIALOG_BACKUP_PLATFORM_MENU);
					}
				}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				break;
			case DIALOG_REPLACE_LOCAL_RESTORE:
				dialog =  new AlertDialog.Builder(this).setTitle(R.string.str_tip).setMessage(R.string.backup_meta_replace)
				.setPositiveButton(R.string.str_replace, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only one transfer at a time: while BackupService runs, nothing is
						// recorded or started.
						if (BackupService.isRunning()) {
							ToastUtil.showMessage(BackupActivity.this, R.string.backup_service_busy);
						} else {
							// Progress dialog first, then the task is recorded in Setting with
							// progress "0", then the download starts for the entry at dialogPos.
							showPreDownloadDialog();
							Setting.setVdiskTaskFile(mBackupMetas.get(dialogPos).getMetaName());
							Setting.setVdiskTask("download");
							Setting.setVdiskProcess("0");
							new BackupVDiskDownLoadTask(BackupActivity.this,null, true, mBackupMetas.get(dialogPos), getHelper(),BackupActivity.this).execute();
						}
					}
				}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Inflates the list layout once and binds mMetaAdapter to mBackupMetas by reference; the same
	 * view is reused by the cached dialog.
	 */
	public void initMetaList() {
		if (contentView == null) {
			LayoutInflater factory = LayoutInflater.from(this);
			contentView = factory.inflate(R.layout.backup_dialog_meta_list, null);
			dialogListView = ((ListView)contentView.findViewById(R.id.backup_meta_list));
            mMetaAdapter = new BackupMetaAdapter(this,
            		R.layout.backup_dialog_meta_list_item, mBackupMetas);
			dialogListView.setAdapter(mMetaAdapter);
			dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// If a local file already has the remote entry's name, the user must confirm
					// through DIALOG_REPLACE_LOCAL_RESTORE; otherwise the download starts at once
					// under the same busy check.
					boolean isFileExist = FileUtils.isFileExists(FileUtils.getBackupPath(),mBackupMetas.get(position).getMetaName());
					if (isFileExist) {
						dialogPos = position;
						showDialog(DIALOG_REPLACE_LOCAL_RESTORE);
					} else {
						if (BackupService.isRunning()) {
							ToastUtil.showMessage(BackupActivity.this, R.string.backup_service_busy);
						} else {
							showPreDownloadDialog();
							Setting.setVdiskTaskFile(mBackupMetas.get(position).getMetaName());
							Setting.setVdiskTask("download");
							Setting.setVdiskProcess("0");
							new BackupVDiskDownLoadTask(BackupActivity.this,null, true, mBackupMetas.get(position), getHelper(),BackupActivity.this).execute();
						}
					}
					// Runs on every branch; mDialog is assigned right after this method returns,
					// before any click can happen.
					mDialog.cancel();
				}
			});
		} else {
			dialogListView.notifyAll();
		}
	}

	public void setOperateItem(String item) {
		mOperateBackupItem = item;
	}

	/**
	 * Requires at least one entry in mBackupFiles; index 0 is the last file FileUtils.listFiles
	 * returned, because loadBackupFiles reverses the order.
	 */
	public void gotoNetBackupMenu() {
		mClickBackupFile = mBackupFiles.get(0);
		String fileNameString = mClickBackupFile.getTime();
		setOperateItem(getString(R.string.backup_goto_restore_tip, fileNameString));
		// the message is set when the dialog is made: make it anew for this backup
		removeDialog(DIALOG_GOTO_NET_RESTORE);
		showDialog(DIALOG_GOTO_NET_RESTORE);
	}
	
	/**
	 * which is a one-based menu position and only 1 is handled. When the network disk API exists
	 * and reports it is working, the action runs directly; otherwise the login screen opens and
	 * onActivityResult continues the action.
	 */
	private void goToBackupMenu(int which,boolean isFromNet) {
		switch (which) {
		case 1:
			if (isFromNet) {
				if (((JijiApp)JijiApp.getContext()).getBackupApiVDisk() != null 
						&& ((JijiApp)JijiApp.getContext()).getBackupApiVDisk().getWorkStatus()) {
					getVDiskMeta();
				} else {
					Intent intent = new Intent(BackupActivity.this, BackupLoginActivity.class);
    				// Tag 2 equals NETDISK_GET_LOGIN; if the login result carries it back,
    				// onActivityResult fetches the remote list.
    				intent.putExtra("tag", 2);
    				startActivityForResult(intent, NETDISK_LOGIN);
				}
			} else {
				// A size text of ".00B" is treated as a failed backup and is not uploaded.
				if (mClickBackupFile.size.equals(".00B")) {
					ToastUtil.showMessage(BackupActivity.this, R.string.backup_file_failed);
           		} else {
					if (((JijiApp)JijiApp.getContext()).getBackupApiVDisk() != null 
							&& ((JijiApp)JijiApp.getContext()).getBackupApiVDisk().getWorkStatus()) {
				        if (BackupService.isRunning()) {
				               ToastUtil.showMessage(BackupActivity.this, R.string.backup_service_busy);
				        } else {
				        	showPreUploadDialog();
							// The task is recorded in Setting before the upload starts, so
							// initView and the list can see it.
							Setting.setVdiskTaskFile(mClickBackupFile.fileName);
							Setting.setVdiskTask("upload");
							Setting.setVdiskProcess("0");
							new BackupVDiskUploadTask(BackupActivity.this,mClickBackupFile.fileName, 1).execute();
				        }
					} else {
						Intent intent = new Intent(BackupActivity.this, BackupLoginActivity.class);
						intent.putExtra("tag", NETDISK_LOGIN);
						startActivityForResult(intent, NETDISK_LOGIN);
					}
           		}
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Replaces any showing progress dialog; feedBackBeforeService closes this one when the
	 * download task reports back.
	 */
	private void showPreDownloadDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(BackupActivity.this);
		dialog.setMessage(getString(R.string.backup_before_service));
		dialog.show();
	}
	
	/**
	 * Same as showPreDownloadDialog, kept separate for the upload paths.
	 */
	private void showPreUploadDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(BackupActivity.this);
		dialog.setMessage(getString(R.string.backup_before_service));
		dialog.show();
	}

	/**
     * 获取微盘上的备份列表。
     */
    private void getVDiskMeta() {
    	// The result arrives in iGetListFeedBackup, which closes this progress dialog.
    	if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(BackupActivity.this);
		dialog.setMessage(getString(R.string.backup_meta_process));
		dialog.show();
		new BackupVDiskMetaTask(BackupActivity.this).execute();
    }
	
	/**
	 * Only OK results for NETDISK_LOGIN are handled. Without extras the tag defaults to
	 * NETDISK_LOGIN, which means uploading mClickBackupFile. Extras without "tag" give 0 from
	 * getInt, which matches neither branch, so nothing happens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case NETDISK_LOGIN:
			if (resultCode == RESULT_OK) {
				int tag = NETDISK_LOGIN;

                if (data != null && data.getExtras() != null) {
                    tag = data.getExtras().getInt("tag");
                }
				
				if (tag == NETDISK_LOGIN) {
					if (BackupService.isRunning()) {
			               ToastUtil.showMessage(BackupActivity.this, R.string.backup_service_busy);
			        } else {
			        	showPreUploadDialog();
						Setting.setVdiskTaskFile(mClickBackupFile.fileName);
						Setting.setVdiskTask("upload");
						Setting.setVdiskProcess("0");
						new BackupVDiskUploadTask(BackupActivity.this,mClickBackupFile.fileName, 1).execute();
			        }
				} else if (tag == NETDISK_GET_LOGIN) {
					getVDiskMeta();
				}
				
			}
			break;

		default:
			break;
		}
		
	}

	private void initView() {
		
		mNarbar = new NavBar(this);
		// The left nav button closes the screen.
		ImageButton imageBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
		imageBtn.setBackgroundResource(ThemeUtils.getHeaderReturnButton());
		imageBtn.setVisibility(View.VISIBLE);
		imageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackupActivity.this.finish();
			}
		});
		//右边按钮
		ImageButton btnRight = (ImageButton) findViewById(R.id.nav_right_image_btn);
		{
				btnRight.setImageResource(R.drawable.bg_icon_tips);
				btnRight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the help view inflated at the end of initView.
						BackupActivity.this.showDialog(DIALOG_BACKUP_DES);		
					}
				});
		}

		mNarbar.setHeaderTitle(R.string.backup_page_title);

		// A task recorded in Setting with no running service that is neither paused nor finished
		// was interrupted, so it is marked paused; later checks then see it as paused rather than
		// in progress.
		if (!BackupService.isRunning && !StringUtils.isNullOrEmpty(Setting.getVdiskTaskFile()) && !"paused".equals(Setting.getVdiskTask()) && !"finished".equals(Setting.getVdiskTask())) {
			Setting.setVdiskTask("paused");
		}
		
		mFileListView = (ListView) findViewById(R.id.listview);
		mAdapter = new BackupFileAdapter(this,R.layout.backup_file_item, mBackupFiles);
		mFileListView.setAdapter(mAdapter);
		// The empty view shows while mBackupFiles has no entries.
		mFileListView.setEmptyView(findViewById(R.id.empty_listview));
		
		LayoutInflater factory = LayoutInflater.from(this);
		// Must exist before DIALOG_BACKUP_DES is first built, since onCreateDialog passes it to
		// setView.
		mDialogDesView = factory.inflate(R.layout.backup_des, null);
	}
	
	public void setSelectBackupFile(BackupFile file) {
		mClickBackupFile = file;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes both dialogs when the screen leaves the foreground, so neither outlives the
		// visible activity.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		if (mDialog != null) mDialog.cancel();
	}
	
	/**
	 * Reloads from disk and redraws; mAdapter is null only before initView has run.
	 */
	public void refresh() {
		loadBackupFiles();
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
		initBroadReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in initBroadReceiver.
		unregisterReceiver(myBroadcastReceiver); 
	}
	
	/**
	 * Any non-empty message under the key triggers a redraw; files are not reloaded from disk.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String toastMsg = intent.getStringExtra("5jiji_vdisk_task_broadcast");//后台服务传递过来的消息
			if (!StringUtils.isNullOrEmpty(toastMsg)) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Keeps only names containing both "5jiji" and "bak". The time comes from the last
	 * dash-separated part after the extension is stripped: "5jiji-D-123.bak" gives "5jiji-D-123",
	 * split into [5jiji, D, 123], so time 123 ms. A non-numeric last part throws, and the catch
	 * skips that file.
	 */
	private void loadBackupFiles() {
		mBackupFiles.clear();
		List<String> filenames = FileUtils.listFiles(FileUtils.getBackupPath());
		List<BackupFile> temp = new ArrayList<BackupFile>();
		String realFile = null;
		int index = 0;
		Date date;
		long time;
		String dateStr;
		long length;
		File file;
		BackupRec backupRec;
		DatabaseHelper helper = getHelper();
		for (String filename : filenames) {
			try {
				realFile = filename;
				if (!FileUtils.isFileExists(FileUtils.getBackupPath(),realFile) || !filename.contains("5jiji") || !filename.contains("bak")) continue;

				index = filename.lastIndexOf(".");
				if (index != -1) {
					filename = filename.substring(0, index);
				}

				String[] strs = filename.split("-");
				file = new File(FileUtils.getBackupPath() + realFile); 
    			date = new Date();

    			if (strs.length > 0) {
    				time = Long.parseLong(strs[strs.length - 1]);
    			} else {
    				time = file.lastModified();
    			}
    			
    			date.setTime(time);
    			dateStr = DateUtils.transform(date, "yyyy-MM-dd HH:mm:ss");
    			length = file.length();

    			// A database record by file name supplies counts, type and status; files without
    			// one are shown as local with status "ready".
    			backupRec = helper.getBackupRecsByName(realFile);
    			if (backupRec != null) {
    				temp.add(new BackupFile(realFile,FileUtils.FormetFileSize(length),
    						dateStr,backupRec.getMemoNum(),backupRec.getphotoNum(),String.valueOf(backupRec.getBackType()),backupRec.getBackStatus()));
    			} else {
    				temp.add(new BackupFile(realFile,FileUtils.FormetFileSize(length),
    						dateStr,"","",String.valueOf(BackupRec.TYPE_LOCAL),"ready"));
    			}
			} catch (Exception e) {
				continue;
			}
		}
		
		// Reverses the collected order, e.g. total 3 adds temp[2], temp[1], temp[0].
		int total = temp.size();
		for (int i = 0; i < total; i++) {
			mBackupFiles.add(temp.get(total - (i + 1)));		
		}
	}
	
	/**
	 * The View parameter matches the signature Android uses for layout click handlers; this only
	 * asks for confirmation.
	 */
	public void createBackup(View v) {
		showDialog(DIALOG_CREATE_BACKUP);
	}
	
	public void createBackup() {
	    Date today = new Date();
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	    
	    // Produces "5jiji-", yyyyMMdd, "-", the epoch millis and ".bak", exactly the form
	    // loadBackupFiles parses, with the millis as the last dash field.
	    String filename = "5jiji-" + formatter.format(today) + "-" + today.getTime() + ".bak";
		CreateBackupTask task = new CreateBackupTask(this,getHelper(),this);
		task.execute(filename);
	}

	/**
	 * Only the file is removed here; the list is then rebuilt from disk and redrawn.
	 */
	private void deleteBackupFile(){
		if (FileUtils.isFileExists(FileUtils.getBackupPath(),mClickBackupFile.getFileName())) FileUtils.delete(FileUtils.getBackupPath(),mClickBackupFile.getFileName());
		loadBackupFiles();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The row position is a String tag on the view three parents above the button, so the row
	 * layout must keep that nesting and the adapter must set the tag as a String.
	 */
	public void actionRestore(View view) {
		int position = Integer.parseInt((String)(((View)(view.getParent().getParent().getParent())).getTag()));
		mClickBackupFile = mAdapter.getItem(position);
		showDialog(DIALOG_SURE_RESTORE);
	}
	
	public void actionSave(View view) {
		int position = Integer.parseInt((String)(((View)(view.getParent().getParent().getParent())).getTag()));
		mClickBackupFile = mAdapter.getItem(position);
		showDialog(DIALOG_BACKUP_PLATFORM_MENU);
	}
	
	public void actionDelete(View view) {
		int position = Integer.parseInt((String)(((View)(view.getParent().getParent().getParent())).getTag()));
		mClickBackupFile = mAdapter.getItem(position);
		showDialog(DIALOG_SURE_DELETE);
	}

	/**
	 * Marks the task paused in Setting before stopping the service, so initView later leaves it
	 * paused.
	 */
	public boolean actionPause(View view) {
		Setting.setVdiskTask("paused");
		stopService(new Intent(this, BackupService.class));
		mAdapter.notifyDataSetChanged();
		return false;
	}
	
	public boolean actionCancel(View view) {
		return false;
	}
	
	/**
	 * One row of the backup list; all values are display strings. The constructor takes size
	 * before time and memoNum before photoNum, unlike the field order, so callers must follow the
	 * parameter order.
	 */
	public class BackupFile {
		private String fileName;
		private String time;
		private String size;
		private String photoNum;
		private String memoNum;
		private String backType;
		private String backStatus;
		
		public BackupFile(String fileName,String size,String time,String memoNum,String photoNum,String backType,String backStatus) {
			this.fileName = fileName;
			this.time = time;
			this.size = size;
			this.photoNum = photoNum;
			this.memoNum = memoNum;
			this.backType = backType;
			this.backStatus = backStatus;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getPhotoNum() {
			return photoNum;
		}

		public void setPhotoNum(String photoNum) {
			this.photoNum = photoNum;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public String getMemoNum() {
			return memoNum;
		}

		public void setMemoNum(String memoNum) {
			this.memoNum = memoNum;
		}

		public String getBackType() {
			return backType;
		}

		public void setBackType(String backType) {
			this.backType = backType;
		}
		
		public String getBackStatus() {
			return backStatus;
		}

		public void setBackStatus(String backStatus) {
			this.backStatus = backStatus;
		}
	}

	/**
	 * Callback from the remote-list task. It always closes the progress dialog. On success it
	 * replaces mBackupMetas in place; a null list keeps the old entries. If the list is empty it
	 * shows a message, otherwise it opens the cached list dialog.
	 */
	public void iGetListFeedBackup(boolean result,List<BackupMeta> list) {
    	if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

    	if (result) {
    		if (list != null) {
    			mBackupMetas.clear();
    			mBackupMetas.addAll(list);
            	if (mMetaAdapter != null) {
            		mMetaAdapter.notifyDataSetChanged();
            	}
    		}
    		if (mBackupMetas == null || mBackupMetas.size() == 0) {
    			ToastUtil.showMessage(BackupActivity.this, R.string.backup_get_list_null);
    		} else {
    		    showDialog(DIALOG_BACKUP_META_LIST);
    		}
    	}
        
	}

	/**
	 * On success, a download or upload whose file has a database record is marked as a network
	 * disk backup, and the list is reloaded; BackupService starts in every success case, even when
	 * the update throws. On failure the task is marked failed.
	 */
	public void feedBackBeforeService(Boolean result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if(result) {
			if (!StringUtils.isNullOrEmpty(Setting.getVdiskTask()) && (Setting.getVdiskTask().equals("download") || Setting.getVdiskTask().equals("upload"))) {
				BackupRec backupRecs = getHelper().getBackupRecsByName(Setting.getVdiskTaskFile());
				if (backupRecs != null) {
					backupRecs.setBackType(BackupRec.TYPE_VDISK);
					try {
						getHelper().getBackupRecDao().update(backupRecs);
						loadBackupFiles();
						mAdapter.notifyDataSetChanged();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			startService(new Intent(this, BackupService.class));
		}else {
			Setting.setVdiskTask("failed");
			ToastUtil.showMessage(BackupActivity.this, R.string.backup_service_failed);
		}
	}

	/**
	 * Fetches the remote list through the platform menu.
	 */
	public void backupFromNet(View view) {
		showDialog(DIALOG_GET_BACKUP_PLATFORM_MENU);
	}
	
	/**
	 * Returns true only when Setting holds no task file.
	 */
	public boolean checkBackupTask() {
		String taskFileString = Setting.getVdiskTaskFile();
		String taskStatusString = Setting.getVdiskTask();
		String taskProcessString = Setting.getVdiskProcess();
		
		if (StringUtils.isNullOrEmpty(taskFileString)) {
			return true;
		}
		return false;
	}
	
	private void initBroadReceiver() {
		IntentFilter iFilter = new IntentFilter();
		// The action string matches the extra key MyBroadcastReceiver reads.
		iFilter.addAction("5jiji_vdisk_task_broadcast"); 
		registerReceiver(myBroadcastReceiver, iFilter); // 注册广播
	}

}
