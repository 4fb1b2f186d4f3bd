/*
 * Lets the signed-in user change their account password. A submit tap disables the button and runs
 * four checks in a fixed order: all three fields filled, both passwords of valid length, new
 * password different from old, and the typed code matching the characters shown by the CheckView,
 * ignoring case. When all pass, it shows the wait dialog and, if the cached user is valid, starts
 * AsyncUpdatePasswordWorker with the user id, the token, both passwords and the button. The worker
 * reports back through processFeedback, which shows a toast for the message, closes the dialog and
 * re-enables the button it gets back as the object.
 */
package com.cyvatix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.CheckView;
import com.cyvatix.workers.AsyncUpdatePasswordWorker;

public class AsyncUpdatePasswordActivity extends BaseActivity implements AsyncFeedBack {

    /**
     * Id of the progress dialog, passed to showDialog and built in onCreateDialog.
     */
    private static final int PROCESS_WAIT = 1;

    /**
     * Filled by checkParamters from the edit texts on each submit; the later checks read these
     * fields, so checkParamters must run first.
     */
    private String oldPassword;
    private String newPassword;
    private String verifyCode;
    private CheckView mCheckView;
    /**
     * Set by onCreateDialog the first time PROCESS_WAIT is shown and null until then, hence the
     * null checks before cancel and dismiss.
     */
    private ProgressDialog mdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.async_reset_password);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws a new code each time the activity returns to the front, so the expected code
        // changes after leaving the screen.
        mCheckView.refreshCheckChar();
    }

    private void initView() {
        // BackGroud view of check code.
        mCheckView = (CheckView) findViewById(R.id.async_checkview);

        // Right buttons.
        ImageButton btnRight = (ImageButton) findViewById(R.id.nav_right_image_btn);
        btnRight.setVisibility(View.GONE);

        // Title.
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(R.string.async_update_pass_title);

        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The nested checks stop at the first failure: with equal old and new passwords, checkPassDiff
     * shows its toast and returns false, and checkVerifyCode never runs. Every failing branch
     * re-enables the button itself.
     */
    public void onBtnClickResetPass(View view) {
        // Avoid double click.
        view.setEnabled(false);

        if (checkParamters()) {
            if (checkParamsLength()) {
                if (checkPassDiff()) {
                    if (checkVerifyCode()) {
                        // The wait dialog is shown before the cached-user check, so the
                        // invalid-cache branch has to cancel it again.
                        showDialog(PROCESS_WAIT);
                        // Get current user cache.
                        AsyncUser asyncUser = Setting.getAsyncUserCache();
                        if (asyncUser.isCachedValidate()) {
                            // The button is handed to the worker so processFeedback can re-enable
                            // it when the result arrives.
                            AsyncUpdatePasswordWorker asyncResetPasswordWorker = new AsyncUpdatePasswordWorker(
                                    this,
                                    String.valueOf(asyncUser.getUserId()),
                                    oldPassword,
                                    newPassword,
                                    String.valueOf(asyncUser.getTokenString()),
                                    view);
                            asyncResetPasswordWorker.execute();
                        } else {
                            // Enable the Submit button.
                            view.setEnabled(true);
                            if (mdialog != null) {
                                mdialog.cancel();
                            }
                        }
                    } else {
                        // Enable the Submit.
                        view.setEnabled(true);
                        // Refresh checkcode immediately.
                        mCheckView.refreshCheckChar();
                    }
                } else {
                    view.setEnabled(true);
                }
            } else {
                view.setEnabled(true);
            }
        } else {
            // Only this check leaves its toast to the caller; the other checks show their own.
            ToastUtil.showMessage(this, R.string.async_submit_cannot_null);
            // Enable the Submit.
            view.setEnabled(true);
        }
    }


    public void onBtnClickResetCode(View view) {
        mCheckView.refreshCheckChar();
    }

    /**
     * Exact, case-sensitive comparison, so passwords that differ only in letter case pass.
     */
    private boolean checkPassDiff() {
        boolean ret = true;
        // CHeck if new password is equal to old password.
        if (oldPassword.equals(newPassword)) {
            ToastUtil.showMessage(this, R.string.async_wrong_old_new);
            ret = false;
        }
        return ret;
    }

    /**
     * Compares the typed code with the characters mCheckView currently shows. A length mismatch
     * gets the same toast without running the comparison, and equalsIgnoreCase lets "ab3" match
     * "AB3".
     */
    private boolean checkVerifyCode() {
        boolean ret = false;
        // Get checkcode in checkview.
        String verifyCodeInViewString = String.valueOf(mCheckView.getCheckChar());
        // Check length and contet for verifycode.
        if (verifyCode.length() == verifyCodeInViewString.length()) {
            if (verifyCode.equalsIgnoreCase(verifyCodeInViewString)) {
                // Checkcode is Ok now.
                ret = true;
            } else {
                ToastUtil.showMessage(this, R.string.async_wrong_verify_code);
            }
        } else {
            ToastUtil.showMessage(this, R.string.async_wrong_verify_code);
        }
        return ret;
    }

    /**
     * Both passwords must pass AsyncUtils.checkPassLength; one toast covers a failure of either
     * one.
     */
    private boolean checkParamsLength() {
        boolean ret = false;
        // Check length of two passwords.
        if (AsyncUtils.checkPassLength(oldPassword) && AsyncUtils.checkPassLength(newPassword)) {
            ret = true;
        } else {
            ToastUtil.showMessage(this, R.string.async_wrong_pass_length);
        }
        return ret;
    }

    /**
     * Reads all three fields into the instance fields and returns false if any is null or empty;
     * it shows no toast itself.
     */
    private boolean checkParamters() {
        // Create EditText.
        final EditText newEditText = (EditText) findViewById(R.id.async_account_new_password);
        final EditText oldEditText = (EditText) findViewById(R.id.async_account_old_password);
        final EditText codeEditText = (EditText) findViewById(R.id.async_verify_code);

        // Sumit.
        oldPassword = oldEditText.getText().toString();
        newPassword = newEditText.getText().toString();
        verifyCode = codeEditText.getText().toString();

        // if either of the three parameters is null.
        if (StringUtils.isNullOrEmpty(oldPassword)
                || StringUtils.isNullOrEmpty(newPassword)
                || StringUtils.isNullOrEmpty(verifyCode)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the wait dialog so it does not outlive the activity's window.
        if (mdialog != null) {
            mdialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROCESS_WAIT:
                // A managed dialog is created once per id, so later showDialog calls reuse this
                // instance.
                mdialog = new ProgressDialog(this);
                mdialog.setCancelable(false);
                mdialog.setMessage(getString(R.string.async_wait));
                return mdialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public int processFeedback(String message, boolean success, Object object) {

        if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_SUCCESS")) {
            // ReSet Success.
            ToastUtil.showMessage(JijiApp.getContext(), R.string.async_update_success);
            // Return to userinfo interface.
            finish();
        } else if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_ERROR")) {
            ToastUtil.showMessage(this, R.string.async_net_error);
        } else if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_FAILED_INVAILD_TOKEN")) {
            ToastUtil.showMessage(this, R.string.async_token_expired);
        } else if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_FAILED")) {
            ToastUtil.showMessage(this, R.string.async_update_failed);
        }

        // Dissmiss the progress dialog.
        if (mdialog != null) {
            mdialog.cancel();
        }

        // object is the view passed to the worker; re-enabling it lets the user retry after a
        // failure.
        if (object != null) {
            if (object instanceof View) {
                // Enable the Submit.
                ((View) object).setEnabled(true);
            }
        }
        return 0;
    }

}
