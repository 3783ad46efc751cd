/*
 * Holds shared static settings: network timeout and buffer size, the app-exit broadcast action,
 * storage subfolder paths and the HTTP success code.
 */
package com.rendavik;

/**
 * 一些公用的常量
 *
 */
public class Constant {

	public static int TIMEOUT = 30000;
	public static int SOCKET_BUFFER_SIZE = 8192;

	// 关闭所有Activity的广播Action
	public static String APP_EXIT = "com.rendavik.exit";

	public static String SDCARD_LCAIQUAN_CACHE_DIR = "/RendaVik/cache/";

	public static String SDCARD_LCAIQUAN_IMAGE_DIR = "/RendaVik/image/";
	
	public static String SDCARD_LCAIQUAN_DOWNFILE  = "/RendaVik/downfile/";

	public static int HTTP_STATUS_OK = 200;

}
