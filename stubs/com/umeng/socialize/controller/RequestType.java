package com.umeng.socialize.controller;

/**
 * Stand-in for Umeng social's request type: the kind of service a descriptor is asked for.
 */
public enum RequestType {
	SOCIAL
}
