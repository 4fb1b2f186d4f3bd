package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's comment type; the app names it only as a type.
 */
public class UMComment {
}
