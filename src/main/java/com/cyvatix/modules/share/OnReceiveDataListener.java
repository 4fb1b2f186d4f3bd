/*
 * Callback for a batch of fetched comments with a success flag and a type, plus a pause query.
 */
package com.cyvatix.modules.share;

import com.cyvatix.models.db.Weibo_comment;

import java.util.Vector;

public interface OnReceiveDataListener {
    public void onReceived(boolean  isSucess, Vector<Weibo_comment> weibo_comments, int  type) ;
    public boolean isNeedPaused();
}
