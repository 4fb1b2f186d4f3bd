package com.umeng.socialize.controller;

/**
 * Stand-in for Umeng social's service factory: a service for the entity that a descriptor names.
 */
public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService(descriptor);
	}
}
