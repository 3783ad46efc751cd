/*
 * Stand-in for the WeChat SDK's IWXAPI (a sign-in and payment service that is not served here):
 * only the member the app calls. Not the real SDK.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	/** Registers the app with WeChat; false when WeChat can't be reached. */
	boolean registerApp(String appId);
}
