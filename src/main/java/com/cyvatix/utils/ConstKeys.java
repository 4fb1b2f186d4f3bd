/*
 * Holds shared string names and int codes as public static final fields, grouped by feature
 * through their prefixes, with no behaviour of its own. Because static final String and int fields
 * with constant initializers are compile-time constants, the compiler copies their values into
 * every class that uses them, so changing a value requires recompiling those classes as well.
 * Several int codes reuse the same small numbers in different groups, so a number only has meaning
 * next to the key it was read from.
 */
package com.cyvatix.utils;

public class ConstKeys {
    public final static String JIJI_HELP_SUPPORT = "com.cyvatix.help_support_new_async";
    public final static String AUTO_NOTIFICATION_TIME = "com.cyvatix.autonotification.time";
    public final static String AUTO_NOTIFICATION_SHOW = "com.cyvatix.autonotification.show";
    public final static String AUTO_NOTIFICATION_FREQUENCY = "com.cyvatix.autonotification.AUTO_NOTIFICATION_FREQUENCY";

    /**
     * The two request codes, 1 and 2, and the result code 3 differ from each other, but 1 is also
     * the value of PASSWD_FROM_SPLASH and MAIN_TAB_SELECT_SETTING, so a bare code does not tell
     * which group it belongs to.
     */
    public final static String EXTRA_TA_ID = "TA_LIST_CURRENT_ITEM_ID";
    public final static int REQUEST_CODE_TA_EDIT_DESC = 1;
    public final static int REQIEST_CODE_TA_CHANGE_AVA = 2;
    public final static int RESULT_CODE_TA_INFO_CHANGED = 3;

    public final static String PASSWD_CLEAR_FLAG = "com.cyvatix.message.key.passwordclear";
    public final static String PASSWD_COME_FROM = "com.cyvatix.message.key.passwordscreenfrom";
    public final static String PASSWD_JIJI_PASSWD = "5jiji_passwd_setting";
    public final static String PASSWD_JIJI_PASSWD_KEY = "5jiji_passwd";
    /**
     * Origins 1 to 3 are distinct, so a receiver reading the value stored under PASSWD_COME_FROM
     * can branch on it with a switch.
     */
    public final static int PASSWD_FROM_SPLASH = 0x1;
    public final static int PASSWD_FROM_SETTING = 0x2;
    public final static int PASSWD_FROM_RESUME = 0x3;

    /**
     * The key is the action string plus a .key suffix; TA_SETTING_MEMO_MODE_KEY follows the same
     * pattern.
     */
    public final static String COMMON_BACK_TO_MINIMAL = "com.cyvatix.common.back.minimal";
    public final static String COMMON_BACK_TO_MINIMAL_KEY = "com.cyvatix.common.back.minimal.key";

    public final static String ASYNC_STATUS_BROADRECEIVER = "async_status_broadcast";
    public final static String ASYNC_AVATAR_BROADRECEIVER = "async_avatar_broadcast";

    /**
     * Each of these three values starts with the ASYNC_STATUS_BROADRECEIVER string followed by a
     * suffix, so all four differ; they must be compared with equals, because a prefix test on the
     * base would match all of them.
     */
    public final static String ASYNC_STATUS_BROADRECEIVER_START = "async_status_broadcast_start";
    public final static String ASYNC_STATUS_BROADRECEIVER_END = "async_status_broadcast_end";
    public final static String ASYNC_STATUS_BROADRECEIVER_FAILED = "async_status_broadcast_failed";

    /**
     * These follow the same pattern as the status values, extending the avatar base with _success
     * and _failed.
     */
    public final static String ASYNC_AVATAR_BROADRECEIVER_SUCCESS = "async_avatar_broadcast_success";
    public final static String ASYNC_AVATAR_BROADRECEIVER_FAILED = "async_avatar_broadcast_failed";

    public final static String COMMON_STATUS_MESSAGE_BROADRECEIVER = "common_status_broadcast_MESAGE";
    public final static String COMMON_STATUS_WEIBO_BROADRECEIVER = "common_status_broadcast_weibo";
    public final static String COMMON_STATUS_WEIBO_BROADRECEIVER_ID = "common_status_broadcast_weibo_id";

    public final static String WEIBO_BINDER_TIP_SHOW_MORE = "weibo.binder.tip.show.more";
    public final static String WEIBO_COMMENT_SWITCH = "weibo.comment.switch";

    public final static String BROADRECEIVER_RECOMMEND_NEW_ITEMS = "com.cyvatix.broadcast_recommend_new_items";
    public final static String RECOMMEND_NEW_ITEMS = "com.cyvatix.recommend_new_items";

    public final static String LAST_OPEN_APP_TIME = "com.cyvatix.LAST_OPEN_APP_TIME.time";

    public final static String NEW_JIJI_APP_KEY = "5jiji_new_extra_app";
    public final static String NEW_JIJI_VDISK_USER = "5jiji_vdisk_user";
    /**
     * Four longer task keys begin with the NEW_JIJI_VDISK_TASK value, and the error key begins
     * with the process key, so only exact comparison tells them apart.
     */
    public final static String NEW_JIJI_VDISK_TASK = "5jiji_vdisk_task";
    public final static String NEW_JIJI_VDISK_TASK_FILE = "5jiji_vdisk_task_file";
    public final static String NEW_JIJI_VDISK_TASK_PROCESS = "5jiji_vdisk_task_process";
    public final static String NEW_JIJI_VDISK_TASK_PROCESS_ERROR = "5jiji_vdisk_task_process_error";
    public final static String NEW_JIJI_VDISK_PASS = "5jiji_vdisk_pass";
    public final static String NEW_JIJI_VDISK_TASK_BROADRECEIVER = "5jiji_vdisk_task_broadcast";

    /**
     * Short direction values that, unlike the keys above, carry no namespace prefix.
     */
    public final static String NEW_JIJI_VDISK_TASK_DOWNLOAD = "download";
    public final static String NEW_JIJI_VDISK_TASK_UPLOAD = "upload";

    /**
     * Three distinct state words, none of which equals either direction value.
     */
    public final static String NEW_JIJI_VDISK_TASK_FINISHED = "finished";
    public final static String NEW_JIJI_VDISK_TASK_PAUSED = "paused";
    public final static String NEW_JIJI_VDISK_TASK_FAILED = "failed";

    public final static String ASYNC_USER_INFO = "com.cyvatix.asyncuser";
    public final static String LAST_ASYNC_USER_INFO = "com.cyvatix.lastasyncuser";

    public final static String KEY_AT_NAME = "com.cyvatix.message.key.at.name";
    public final static String KEY_AT_ID = "com.cyvatix.message.key.at.id";

    public final static String WEIBO_SINA_CACHE_NAME = "com_weibo_sdk_android";
    public final static String WEIBO_TENCENT_CACHE_NAME = "com.tencent.weibo";

    public final static String TA_SETTING_MEMO_MODE = "com.cyvatix.ta.memo.mode";
    public final static String TA_SETTING_MEMO_MODE_KEY = "com.cyvatix.ta.memo.mode.key";

    public final static String MAIN_TAB_SELECTION = "com.cyvatix.main.tab.host";
    public final static int MAIN_TAB_SELECT_SETTING = 1;
    
    public final static String SETTING_SAVE_MEMO_PROMPT_ASYNC = "com.cyvatix.setting_save_memo_prompt_async";

    /**
     * Differs from SETTING_SAVE_MEMO_PROMPT_ASYNC only by the _in_setting suffix, so the two are
     * separate keys with separate values.
     */
    public final static String SETTING_SAVE_MEMO_PROMPT_ASYNC_IN_SETTING = "com.cyvatix.setting_save_memo_prompt_async_in_setting";


    public final static String SETTING_NIGHT_DAY_MODE = "com.cyvatix.setting_night_day_mode";
    public final static String SETTING_THEME_MODE = "com.cyvatix.setting_theme_mode";
    public final static String SETTING_CREATE_MEMO_PROMPT = "com.cyvatix.setting_create_memo_prompt";
    public final static String SETTING_CREATE_SHARE_MEMO_PROMPT = "com.cyvatix.setting_create_share_memo_prompt";
    public final static String SETTING_LIST_SHARE_MEMO_PROMPT = "com.cyvatix.setting_list_share_memo_prompt";

    /**
     * Like the weibo keys above, this value has no com.cyvatix prefix, so its uniqueness rests on
     * the rest of the string alone.
     */
    public final static String SHARE_TO_JIJI_SWITCH = "share.tojiji.switch";

}
