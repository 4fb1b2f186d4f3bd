/*
 * Sends a password-reset request for one email off the UI thread and maps the returned status code
 * to a message key. onPostExecute then hands that key, the Boolean result and the tapped view to
 * the feedback object. When there is no connection, no request is sent and the network error key
 * is reported.
 */
package com.cyvatix.workers;

import android.os.AsyncTask;
import android.view.View;

import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.modules.async.AsyncResetPassRequest;
import com.cyvatix.modules.share.HttpCommentStatus;

public class AsyncResetPassWorker extends AsyncTask<Void, Void, Boolean> {
    /**
     * The failed, success and network-error keys use UPDATE in their string values, so callers
     * must compare against these constants, not the wording.
     */
    public static final String ASYNC_RESET_FAILED = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_FAILED";
    public static final String ASYNC_RESET_INVALID_EMAIL = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_RESET_INVALID_EMAIL";
    public static final String ASYNC_RESET_SUCCESS = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_SUCCESS";
    public static final String ASYNC_RESET_NET_ERROR = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_ERROR";
    public static final String ASYNC_RESET_NO_USER = "com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_RESET_NO_USER";

    private AsyncFeedBack asyncFeedBack;
    private String message;
    private String email;
    private View view;

    public AsyncResetPassWorker(AsyncFeedBack asyncFeedBack, String email, View view) {
        this.asyncFeedBack = asyncFeedBack;
        this.email = email;
        this.view = view;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        boolean res = false;

        if (HttpCommentStatus.isConnectingToInternet()) {
            // Calling Reset Module
            AsyncResetPassRequest asyncResetPassRequest = new AsyncResetPassRequest(email);
            asyncResetPassRequest.analyticsResponse();
            // Status codes handled: 0 success, 20023 invalid email, 20001 no such user; any other
            // value maps to the failed key.
            int ret = asyncResetPassRequest.getStatusCode();

            if (ret == 0) {
                message = ASYNC_RESET_SUCCESS;
            } else if (ret == 20023) {
                message= ASYNC_RESET_INVALID_EMAIL;
            } else if (ret == 20001) {
                message = ASYNC_RESET_NO_USER;
            } else {
                message = ASYNC_RESET_FAILED;
            }

        } else {
            message = ASYNC_RESET_NET_ERROR;
        }
        return res;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if (asyncFeedBack != null) {
            // Runs on the UI thread; a null feedback object means the outcome is not reported.
            asyncFeedBack.processFeedback(message, aBoolean, view);
        }
    }
}
