/*
 * Queues local changes for syncing by wrapping changed records in AsyncTa, AsyncLocation or
 * AsyncNotes objects, saving each to a buffer database and then, if asked, calling startAsync on
 * the JijiApp instance. Each entity has a delete variant and an update variant that differ only in
 * the boolean passed to the wrapper constructor: true for delete, false for update. The buffer
 * write always happens before the optional trigger.
 */
package com.cyvatix.utils;

import com.cyvatix.JijiApp;
import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.async.AsyncLocation;
import com.cyvatix.models.async.AsyncNotes;
import com.cyvatix.models.async.AsyncTa;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;

public class AsyncDataUtils {

    /**
     * Passing false for need_asnyc only buffers the change and starts no sync, so a caller can
     * buffer several changes and start one sync at the end.
     */
    public static void deleteTaFromLocal(At at, boolean need_asnyc) {
        AsyncTa asyncTa = new AsyncTa(at, true);
        asyncTa.saveToBufferDb();
        triggerAsync(need_asnyc);
    }

    public static void updateTaFromLocal(At at, boolean need_asnyc) {
        AsyncTa asyncTa = new AsyncTa(at, false);
        asyncTa.saveToBufferDb();
        triggerAsync(need_asnyc);
    }

    public static void deleteLocFromLocal(Loc loc, boolean need_asnyc) {
        AsyncLocation asyncLocation = new AsyncLocation(loc, true);
        asyncLocation.saveToBufferDb();
        triggerAsync(need_asnyc);
    }

    public static void updateLocFromLocal(Loc loc, boolean need_asnyc) {
        AsyncLocation asyncLocation = new AsyncLocation(loc, false);
        asyncLocation.saveToBufferDb();
        triggerAsync(need_asnyc);
    }

    /**
     * The three note records are handed to the wrapper together, so one buffered entry covers the
     * memo and both of its companion records.
     */
    public static void deleteNoteFromLocal(Memo memo, Memo_extra memo_extra, Memo_weibo memo_weibo,
            boolean need_asnyc) {
        AsyncNotes asyncNotes = new AsyncNotes(memo, memo_extra, memo_weibo, true);
        asyncNotes.saveToBufferDb();
        triggerAsync(need_asnyc);
    }

    public static void updateNoteFromLocal(Memo memo, Memo_extra memo_extra, Memo_weibo memo_weibo,
            boolean need_asnyc) {
        AsyncNotes asyncNotes = new AsyncNotes(memo, memo_extra, memo_weibo, false);
        asyncNotes.saveToBufferDb();
        triggerAsync(need_asnyc);
    }

    /**
     * START--------------------------async settings
     */
    public static void updateWifiSettingForAsync(boolean isWifiOnly, String email) {
        AsyncDbHelper.getInstance().updateWifiSettingForAsync(isWifiOnly, email);
        triggerAsync(true);
    }

    /**
     * END--------------------------async settings
     */

    private static void triggerAsync(boolean needStartAsync) {
        if (needStartAsync) {
            JijiApp.getInstance().startAsync();
        }
    }
}
