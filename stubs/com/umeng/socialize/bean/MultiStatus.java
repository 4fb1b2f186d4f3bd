package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's per-platform result of a post; the app names it only as a type.
 */
public class MultiStatus {
}
