/*
 * Runs once on process start: keeps the application in a static field and builds the shared static
 * IWXAPI handle that other code reads through App.api.
 */
package com.rendavik;

import android.app.Application;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class App extends Application{
	private static App appCtx;
	public static IWXAPI api;

	@Override
	public void onCreate() {
		appCtx=this;
		api = WXAPIFactory.createWXAPI(appCtx, "", true);
		api.registerApp(null);
	}

}
