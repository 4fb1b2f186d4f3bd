package com.umeng.fb;

/**
 * Stand-in for Umeng feedback's notification type: how new replies would be announced.
 */
public enum NotificationType {
	NotificationBar
}
