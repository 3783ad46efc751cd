/*
 * Stand-in for the WeChat SDK's WXAPIFactory (a sign-in and payment service that is not served
 * here). WeChat is not installed on this machine, so the API it makes registers nothing and
 * answers false. Not the real SDK.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}
		};
	}
}
